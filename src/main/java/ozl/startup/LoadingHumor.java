/*
 * Chooses which caption, if any, appears at a given scene time and how opaque it is. at() derives
 * a starting phrase from the cycle and context, then waits 6 or 7 seconds. After that it runs
 * 22.2-second periods of three slots, each showing a phrase for 5 seconds with 0.32-second fades
 * in and out. Empty text with opacity 0 is returned whenever nothing should show, and reduced mode
 * shows one steady phrase at 155.
 */
package ozl.startup;

final class LoadingHumor {
    static record Caption(String text, int opacity) {
    }

    private static final double APPEAR = 0.32;
    private static final double READABLE = 5.0;
    private static final String[] PHRASES = {
            "\u72d7\u6b63\u5728\u8de8\u8d8a\u6805\u680f",
            "\u6b63\u5728\u6467\u6bc1\u6a21\u7ec4",
            "\u6b63\u5728\u6dfb\u52a0bug",
            "\u6b63\u5728\u97ad\u7b56\u6d63\u718a",
            "\u6b63\u5728\u7ed9\u50f5\u5c38\u7cfb\u978b\u5e26",
            "\u6b63\u5728\u8bf4\u670d\u76f4\u5347\u673a\u7ed5\u8def",
            "\u6b63\u5728\u628a\u7f50\u5934\u85cf\u5230\u6700\u540e\u4e00\u683c",
            "\u6b63\u5728\u68c0\u67e5\u70e4\u7bb1\u6709\u6ca1\u6709\u5173",
            "\u6b63\u5728\u6559\u50f5\u5c38\u793c\u8c8c\u6572\u95e8",
            "\u6b63\u5728\u7ed9\u64ac\u68cd\u529e\u7406\u9000\u4f11\u8fd4\u8058",
            "\u6b63\u5728\u5bfb\u627e\u90a3\u628a\u5341\u6beb\u7c73\u6273\u624b",
            "\u6b63\u5728\u628a\u53d1\u7535\u673a\u642c\u79bb\u5367\u5ba4",
            "\u6b63\u5728\u7ed9\u7a97\u5e18\u5b89\u6392\u591c\u73ed",
            "\u6b63\u5728\u529d\u89d2\u8272\u522b\u559d\u6f02\u767d\u6c34",
            "\u6b63\u5728\u628a\u6d88\u9632\u65a7\u501f\u7ed9\u4f10\u6728\u5de5",
            "\u6b63\u5728\u5bfb\u627e\u6700\u540e\u4e00\u74f6\u756a\u8304\u9171",
            "\u6b63\u5728\u4e3a\u6c34\u9f99\u5934\u9884\u7559\u6700\u540e\u4e00\u6ef4\u6c34",
            "\u6b63\u5728\u8ba9\u8b66\u62a5\u5668\u4fdd\u6301\u51b7\u9759",
            "\u6b63\u5728\u5f80\u540e\u5907\u7bb1\u585e\u7b2c\u4e94\u5f20\u6905\u5b50",
            "\u6b63\u5728\u7ed9\u85af\u7247\u8ba1\u7b97\u4fdd\u8d28\u671f",
            "\u6b63\u5728\u5411\u6811\u679d\u89e3\u91ca\u8f66\u8f86\u4fdd\u9669",
            "\u6b63\u5728\u4e3a\u5b89\u5168\u5c4b\u8865\u4e0a\u7b2c\u4e03\u628a\u9501",
            "\u6b63\u5728\u628a\u889c\u5b50\u914d\u6210\u4e00\u5bf9",
            "\u6b63\u5728\u8bf4\u670d\u50f5\u5c38\u6392\u961f\u9886\u53f7",
            "\u6b63\u5728\u7ed9\u4e4c\u9e26\u66f4\u65b0\u5bfc\u822a",
            "\u6b63\u5728\u786e\u8ba4\u8fd9\u53e3\u8611\u83c7\u80fd\u4e0d\u80fd\u5403",
            "\u6b63\u5728\u628a\u4e66\u7b7e\u5939\u56de\u6728\u5de5\u7b2c\u4e8c\u5377",
            "\u6b63\u5728\u7ed9\u68d2\u7403\u68cd\u8865\u4e00\u9897\u9489\u5b50",
            "\u6b63\u5728\u88c5\u4f5c\u6ca1\u542c\u89c1\u8fdc\u5904\u7684\u67aa\u58f0",
            "\u6b63\u5728\u4e3a\u4e0b\u6b21\u505c\u7535\u7ec3\u4e60\u6478\u9ed1",
    };

    static Caption at(double seconds, long cycle, LoadingModel.Context context, boolean reduced) {
        // The cycle and context pick a reproducible starting phrase.
        int start = Math.floorMod(cycle * 31 + context.ordinal() * 17, PHRASES.length);
        // Reduced mode is checked before the time, so it returns its phrase even for a non-finite
        // time.
        if (reduced) return new Caption(PHRASES[start], 155);
        if (!Double.isFinite(seconds)) return new Caption("", 0);
        // Odd starts wait 7 seconds and even ones 6.
        double entrance = 6.0 + start % 2;
        double active = Math.max(0.0, seconds) - entrance;
        if (active < 0) return new Caption("", 0);
        // Each 22.2s period holds three captions, starting 7.0s and 7.4s apart.
        long slot = (long) Math.floor(active / 22.2);
        double local = active % 22.2;
        double[] holds = {7.0, 7.4, 7.8};
        int step = 0;
        // For example, local 16.0 drops by 7.0 to 9.0 (step 1), then by 7.4 to 1.6 (step 2); the
        // third slot's 7.8 is never subtracted because it ends the period.
        while (step < 2 && local >= holds[step]) {
            local -= holds[step++];
        }
        // Only the first 5 seconds of each slot are visible; the remainder is a gap.
        if (local >= READABLE) return new Caption("", 0);
        // Opacity rises over the first 0.32 seconds and falls over the last 0.32 before 5; local
        // 0.16 gives 0.5.
        double opacity = Math.min(local / APPEAR, (READABLE - local) / APPEAR);
        // Quantise opacity into 13 levels.
        int alpha = (int) Math.round(Math.min(1, opacity) * 12) * 13;
        // Near either slot edge, alpha rounds to 0, which shows nothing.
        if (alpha == 0) return new Caption("", 0);
        // Each later slot moves 13 phrases on from start; start 19, slot 0, step 1 gives (19 + 13)
        // mod 30 = 2.
        int index = Math.floorMod(start + (slot * 3 + step) * 13, PHRASES.length);
        return new Caption(PHRASES[index], alpha);
    }
}
