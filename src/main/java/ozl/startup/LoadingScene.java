/*
 * Renders the loading screen for boot, server-join and save-load contexts through the abstract
 * Canvas, so any drawing backend can show it. The public draw picks colours and a layout scale
 * from the snapshot's context and the window size, then paints back to front: background gradient,
 * title and heap bar, stage stepper, a context backdrop, the growing logo, facts or name text, a
 * humor caption, and the activity and issue footers. Snapshots flagged as a download page go to
 * WorkshopScene instead. The text helpers clamp font sizes and trim strings with an ellipsis so
 * labels stay inside their column widths.
 */
package ozl.startup;

import java.util.Locale;
import java.util.stream.Stream;

/** Draws the animated startup/progress scene onto a platform-independent canvas. */
public final class LoadingScene {
    /**
     * Colors passed to a Canvas are ARGB ints, with alpha in the top byte as built by alpha().
     * Only the abstract methods must be implemented; the growingLogo overloads fall back step by
     * step to a plain logo.
     */
    public interface Canvas {
        void gradient(double x, double y, double width, double height, int top, int bottom);
        void glow(double cx, double cy, double radius, int inner, int outer);
        void arc(double cx, double cy, double radius, double thickness, double start, double sweep, int color);
        void line(double x1, double y1, double x2, double y2, double width, int color);
        void logo(double cx, double cy, double height, double opacity, double angle);
        /**
         * Fallback drops the leaf scale and angle, so a backend that only implements logo still
         * draws a static logo.
         */
        default void growingLogo(double cx, double cy, double height, double opacity, double angle,
                double leafScale, double leafAngle) {
            logo(cx, cy, height, opacity, angle);
        }
        /**
         * Fallback drops the stretch factors and forwards to the seven-argument overload, which
         * draw calls with all nine values.
         */
        default void growingLogo(double cx, double cy, double height, double opacity, double angle,
                double leafScale, double leafAngle, double stretchX, double stretchY) {
            growingLogo(cx, cy, height, opacity, angle, leafScale, leafAngle);
        }
        double measure(String text, double size);
        void text(String text, double x, double y, double size, int color, boolean rightAligned);
    }

    /**
     * Clamps a font size to 9..64, so font(5) gives 9 and font(100) gives 64; layout code passes
     * scaled sizes through this so tiny or huge windows keep readable text.
     */
    public static double font(double size) {
        return Math.max(9, Math.min(64, size));
    }

    /**
     * Keeps the low 24 RGB bits of color and puts the clamped alpha in the top byte, so alpha(c,
     * 300) is fully opaque and alpha(c, -5) fully transparent.
     */
    static int alpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00ffffff);
    }

    /**
     * The value first goes through LoadingModel.safe with a limit of 512, and measuring uses the
     * clamped font size so the result matches what text() draws.
     */
    static String fit(Canvas canvas, String value, double size, double width) {
        String text = LoadingModel.safe(value, 512);
        double fontSize = font(size);
        if (canvas.measure(text, fontSize) <= width) return text;
        // Drops one trailing character at a time and re-measures with the ellipsis appended, so
        // cost grows with the text length; if not even a single character plus the ellipsis fits,
        // an empty string is returned.
        int end = text.length();
        while (end > 0 && canvas.measure(text.substring(0, end) + '\u2026', fontSize) > width) --end;
        return end == 0 ? "" : text.substring(0, end) + '\u2026';
    }

    /**
     * The value must be non-null; empty values are skipped without any measuring, and right
     * alignment is left to the canvas.
     */
    static void text(Canvas canvas, String value, double x, double y,
                     double size, int color, boolean rightAligned, double width) {
        if (!value.isEmpty()) canvas.text(fit(canvas, value, size, width), x, y, font(size), color, rightAligned);
    }

    /**
     * Eases from 0 at age 0 to 1 at 1.1 seconds with a slight overshoot: at 0.55 s progress is
     * -0.5, giving 1 - 0.3 + 0.35 = 1.05.
     */
    static double entrance(double ageSeconds) {
        double progress = Math.max(0, Math.min(1, ageSeconds / 1.1)) - 1;
        return 1 + 2.4 * progress * progress * progress + 1.4 * progress * progress;
    }

    /**
     * Passing both band fractions as 0 makes banded false in the full overload, so this gives the
     * unbanded layout for every context.
     */
    public static void draw(Canvas canvas, int width, int height, LoadingModel.Snapshot snapshot,
                            double animationSeconds, boolean light, boolean reducedMotion,
                            long heapUsedBytes, long heapMaxBytes) {
        draw(canvas, width, height, snapshot, animationSeconds, light, reducedMotion,
                heapUsedBytes, heapMaxBytes, 0, 0);
    }

    /** For server scenes, lays the logo and facts out inside a vertical band given as fractions of the height. */
    public static void draw(Canvas canvas, int width, int height, LoadingModel.Snapshot snapshot,
                            double animationSeconds, boolean light, boolean reducedMotion,
                            long heapUsedBytes, long heapMaxBytes,
                            double contentTopFraction, double contentBottomFraction) {
        // Download pages use an entirely separate scene and ignore heap figures, theme and band.
        if (snapshot.downloadPage) {
            WorkshopScene.draw(canvas, width, height, snapshot, animationSeconds, reducedMotion);
            return;
        }
        // Banding needs a server context and a valid band with 0 < top < bottom, for example 0.2
        // and 0.8; otherwise the full-window layout is used.
        boolean banded = snapshot.context == LoadingModel.Context.SERVER
                && contentTopFraction > 0 && contentBottomFraction > contentTopFraction;
        // A banded scene always uses the dark palette, whatever light says.
        boolean lightMode = !banded && light;
        // Scale follows the tighter of the two axes against a 1440 by 900 reference, clamped to
        // 0.6..2.5; for 1920 by 1080 that is min(1.333, 1.2) = 1.2.
        double scale = Math.max(.6, Math.min(2.5, Math.min(width / 1440.0, height / 900.0)));
        // Banded text is capped at 1.3 so a large window does not crowd the narrower band.
        double textScale = banded ? Math.min(1.3, scale) : scale;
        // Side margin used by every column below; at scale 1.2 it is max(22, 57.6) = 57.6.
        double gutter = Math.max(22, 48 * textScale);
        int accent = switch (snapshot.context) {
            case BOOT, NONE -> 0xffffbd76;
            case SERVER -> 0xff67d8f0;
            case SAVE -> 0xff73dfa8;
        };
        // Ink is the primary text colour and muted the secondary one; water doubles as the
        // check-mark colour on finished stages.
        int ink = lightMode ? 0xff29343e : 0xffe9edf2;
        int muted = lightMode ? 0xff52616a : 0xffa4b5c1;
        int sky = switch (snapshot.context) {
            case BOOT, NONE -> lightMode ? 0xfff6eee3 : 0xff2b201b;
            case SERVER -> lightMode ? 0xffe7f2f8 : 0xff0c263d;
            case SAVE -> lightMode ? 0xffe7f3e9 : 0xff122f27;
        };
        int water = switch (snapshot.context) {
            case BOOT, NONE -> lightMode ? 0xffe8ddd1 : 0xff130f10;
            case SERVER -> lightMode ? 0xffd0e4ee : 0xff07121f;
            case SAVE -> lightMode ? 0xffd3e5d6 : 0xff071812;
        };

        // The background runs from sky at the top to water at the bottom and must come first,
        // since every later call draws over it.
        canvas.gradient(0, 0, width, height, sky, water);
        double right = width - gutter;
        double span = width - 2 * gutter;

        // Title takes at most about half the content width so it does not run into the
        // right-aligned memory readout.
        double top = Math.max(28, 42 * textScale);
        double title = font(15 * textScale);
        double detail = font(12 * textScale);
        text(canvas, snapshot.title, gutter, top, title, ink, false, span * .52);
        // Only boot scenes get a fallback status, preferring scripts over mods over resources:
        // with 3 scripts and 10 mods it reports the script count.
        String bootStatus = snapshot.context == LoadingModel.Context.BOOT
                ? (snapshot.processedScripts > 0 ? "已读取 " + snapshot.processedScripts + " 个脚本"
                : snapshot.processedMods > 0 ? "已处理 " + snapshot.processedMods + " 个模组"
                : snapshot.scannedResources > 0 ? "已索引 " + snapshot.scannedResources + " 项资源" : "")
                : "";
        // The memory readout and bar appear only when a positive heap maximum is known, which also
        // keeps the ratio division away from zero.
        if (heapMaxBytes > 0) {
            double ratio = Math.max(0, Math.min(1, heapUsedBytes / (double) heapMaxBytes));
            double memoryWidth = Math.min(span * .25, 160 * textScale);
            double y = top + 9 * textScale;
            // Byte counts become MiB by shifting right 20 bits, so 536870912 bytes prints as 512;
            // Locale.ROOT keeps the grouping separator fixed.
            String memory = String.format(Locale.ROOT, "Java 内存  %,d / %,d MiB",
                    Math.max(0, heapUsedBytes) >> 20, heapMaxBytes >> 20);
            text(canvas, memory, right, top, font(10 * textScale), muted, true,
                    span * .46);
            // Both gradients use one colour at each end, so they are flat fills: a faint
            // full-width track, then the accent part scaled by the heap ratio.
            canvas.gradient(right - memoryWidth, y, memoryWidth, Math.max(1, 2 * textScale),
                    alpha(muted, 40), alpha(muted, 40));
            canvas.gradient(right - memoryWidth, y, memoryWidth * ratio, Math.max(1, 2 * textScale),
                    alpha(accent, 145), alpha(accent, 145));
        }

        // The stage labels depend on context; snapshot.stageIndex indexes this list.
        String[] stages = switch (snapshot.context) {
            case SERVER -> new String[]{"连接", "创意工坊", "模组", "同步", "世界", "就绪"};
            case SAVE -> new String[]{"准备", "世界", "就绪"};
            default -> new String[]{"初始化", "模组", "资源", "脚本", "界面", "就绪"};
        };
        int count = stages.length;
        // An out-of-range stage index is clamped, so a negative index highlights the first stage
        // and a large one the last.
        int active = Math.max(0, Math.min(count - 1, snapshot.stageIndex));
        double gap = 8 * textScale;
        // Slot width shares the row between count slots and count-1 gaps; at scale 1 and width
        // 1440 with six stages it is (1344 - 40) / 6 ≈ 217.3, giving a first centre at 48 + 108.7
        // ≈ 156.7.
        double step = (right - gutter - gap * (count - 1)) / count;
        double stepY = top + 29 * textScale;
        double node = Math.max(4, 6 * textScale);
        // Connectors are drawn before the nodes and stop node + 4 units short of each centre, so
        // they never cut through a marker.
        for (int i = 0; i < count - 1; ++i) {
            double leftCenter = gutter + i * (step + gap) + step / 2;
            double rightCenter = gutter + (i + 1) * (step + gap) + step / 2;
            canvas.line(leftCenter + node + 4 * textScale, stepY, rightCenter - node - 4 * textScale,
                    stepY, Math.max(1, textScale), alpha(muted, 40));
        }
        for (int i = 0; i < count; ++i) {
            double cx = gutter + i * (step + gap) + step / 2;
            // Finished stages use a dimmed accent, the active one the full accent, and later ones
            // a faint muted colour.
            int color = i < active ? alpha(accent, 160) : i == active ? accent : alpha(muted, 75);
            // The active node gets a larger, thin ring; finished nodes a small radius with
            // thickness equal to node, drawn as a solid dot; pending nodes a thin ring of the base
            // radius.
            canvas.arc(cx, stepY, i < active ? node * .5 : i == active ? node + 1.5 * textScale : node,
                    i < active ? node : Math.max(1, 1.5 * textScale), 0, Math.PI * 2, color);
            // Finished nodes get a two-stroke check mark in the background colour so it shows
            // against the filled dot; the active node shows its 1-based number instead.
            if (i < active) {
                canvas.line(cx - node * .45, stepY, cx - node * .08, stepY + node * .35,
                        Math.max(1, textScale), water);
                canvas.line(cx - node * .08, stepY + node * .35, cx + node * .48,
                        stepY - node * .35, Math.max(1, textScale), water);
            } else if (i == active) centered(canvas, Integer.toString(i + 1), cx, stepY + 3 * textScale,
                    font(9 * textScale), accent, node * 2);
            centered(canvas, stages[i], cx, stepY + 20 * textScale,
                    font(i == active ? 11 * textScale : 10 * textScale), i == active ? ink : muted, step);
        }

        // An explicit detail wins over the boot status; in a banded layout neither is drawn here.
        String detailText = snapshot.detail.isEmpty() ? bootStatus : snapshot.detail;
        if (!detailText.isEmpty() && !banded) {
            text(canvas, detailText, gutter, stepY + 42 * textScale, detail, muted, false,
                    span * .75);
        }

        double logoScale = textScale;
        // These defaults matter for boot and other contexts; save scenes, and server scenes in
        // either layout, get their focus replaced below.
        double focusX = width * .5;
        double focusY = height * (snapshot.context == LoadingModel.Context.SERVER ? .40
                : snapshot.context == LoadingModel.Context.SAVE ? .37 : .42);
        // With reduced motion, progress is pinned to 2, past every reveal ramp in map().
        double animationProgress = reducedMotion ? 2 : Math.max(0, animationSeconds);
        // The logo growth frame is taken from the raw animation time; reduced motion is passed on
        // for LogoGrowth to handle.
        LogoGrowth.Frame growth = LogoGrowth.at(animationSeconds, reducedMotion);
        if (snapshot.context == LoadingModel.Context.SAVE) { focusX = width * .29; focusY = height * .40; }
        else if (snapshot.context == LoadingModel.Context.SERVER && !banded) { focusX = width * .25; focusY = height * .40; }
        // In a band the inset terms cancel, so the focus sits at the band's vertical midpoint, and
        // the logo scale fits the band minus 48 units into a 260-unit reference, between 0.1 and
        // scale; for a 540-pixel band at textScale 1 that is 492 / 260 ≈ 1.89, capped to the
        // window scale.
        if (banded) {
            focusY = (contentTopFraction * height + 24 * textScale + contentBottomFraction * height - 24 * textScale) / 2;
            logoScale = Math.min(scale, Math.max(.1, (contentBottomFraction * height - contentTopFraction * height
                    - 48 * textScale) / 260.0));
        }
        double orbit = 107 * textScale;
        // The glow fades from a faint accent to fully transparent, and its radius is capped at 46%
        // of the width so it never fills a narrow window.
        canvas.glow(focusX, focusY, Math.min(310 * logoScale, width * .46), alpha(accent, lightMode ? 35 : 24), alpha(accent, 0));

        // Each context gets its own backdrop behind the logo: a tile grid for saves, spokes for
        // servers, and orbit arcs with two accent segments half a turn apart for everything else.
        if (snapshot.context == LoadingModel.Context.SAVE) map(canvas, focusX, focusY, textScale, animationProgress,
                reducedMotion, accent, lightMode);
        else if (snapshot.context == LoadingModel.Context.SERVER) network(canvas, focusX, focusY, logoScale,
                animationProgress, reducedMotion, accent, lightMode);
        else {
            canvas.arc(focusX, focusY, orbit, 1.1 * textScale, 0, Math.PI * 2,
                    lightMode ? 0x38757e71 : 0x343e5261);
            canvas.arc(focusX, focusY, orbit, 1.7 * textScale, Math.PI * .18,
                    Math.PI * .34, alpha(accent, 125));
            canvas.arc(focusX, focusY, orbit, 1.7 * textScale, Math.PI * 1.18,
                    Math.PI * .34, alpha(accent, 65));
        }

        // Base logo heights are 174, 130 and 150 reference units by context, scaled like the
        // backdrop; growth then scales the body and lifts it by a fraction of the full height.
        double logoHeight = (snapshot.context == LoadingModel.Context.BOOT ? 174
                : snapshot.context == LoadingModel.Context.SAVE ? 130 : 150) * logoScale;
        double bodyHeight = logoHeight * growth.bodyScale();
        canvas.growingLogo(focusX, focusY + logoHeight * growth.lift(), bodyHeight, 1,
                growth.angle(), growth.leafScale(), growth.leafAngle(),
                growth.stretchX(), growth.stretchY());

        // Boot scenes put the name under the logo; other contexts start their text block at 31% of
        // the height.
        double info = snapshot.context == LoadingModel.Context.BOOT ? focusY + 157 * textScale
                : height * .31;
        // Server facts sit in a right-hand column, or across the full content width above the band
        // when banded.
        if (snapshot.context == LoadingModel.Context.SERVER) {
            serverFacts(canvas, snapshot, banded ? gutter : width * .46,
                    banded ? top + 98 * textScale : height * .28,
                    banded ? span : width * .49, textScale,
                    ink, muted, accent, banded);
            // Only in the 排队 stage is the detail repeated under the logo, kept inside the band's
            // bottom edge when banded.
            if ("排队".equals(snapshot.stage)) centered(canvas, snapshot.detail, width * .5,
                    banded ? Math.min(contentBottomFraction * height - 12 * textScale, focusY + 120 * logoScale)
                            : height * .69,
                    detail, ink, width * .78);
        } else {
            String name = snapshot.context == LoadingModel.Context.BOOT ? "O Z L" : snapshot.name;
            double textX = snapshot.context == LoadingModel.Context.BOOT ? width * .5 : width * .68;
            double maxWidth = snapshot.context == LoadingModel.Context.BOOT ? width * .84 : width * .49;
            centered(canvas, name, textX, info, font(21 * textScale), ink, maxWidth);
            // Sandbox and Survival get fixed labels; any other mode string is shown unchanged.
            String mode = switch (snapshot.mode) { case "Sandbox" -> "沙盒"; case "Survival" -> "生存"; default -> snapshot.mode; };
            // Empty parts are dropped before joining, so a snapshot without a map shows just the
            // mode, with no dangling separator.
            String stats = String.join("  ·  ", Stream.of(mode, snapshot.map).filter(value -> !value.isEmpty()).toList());
            centered(canvas, stats, textX, info + 25 * textScale, detail, muted, maxWidth);
            if (snapshot.context == LoadingModel.Context.SAVE) {
                centered(canvas, snapshot.detail, textX, info + 56 * textScale, detail, muted, maxWidth);
            }
        }
        // The caption's text and opacity come from LoadingHumor for the current time, epoch and
        // context; its opacity feeds alpha() as the muted colour's alpha.
        LoadingHumor.Caption humor = LoadingHumor.at(animationSeconds, snapshot.epoch,
                snapshot.context, reducedMotion);
        // In a band the caption is held above the band's bottom edge; boot scenes place it just
        // under the stats line.
        double humorY = banded
                ? Math.min(focusY + 150 * logoScale, contentBottomFraction * height - 15 * textScale)
                : snapshot.context == LoadingModel.Context.BOOT ? info + 28 * textScale
                : focusY + 153 * textScale;
        centered(canvas, humor.text(), focusX, humorY, Math.max(10, 12 * textScale),
                alpha(muted, humor.opacity()), Math.min(width * .52, 300 * textScale));

        // Footer rows are spaced at least 16 units apart, and the baseline y is the bottom row
        // shared by the activity list and the issue block.
        double footer = Math.max(16, 23 * textScale);
        double y = height - Math.max(23, 45 * textScale);
        double activityDetail = font(13 * textScale);
        double leftWidth = width * .46 - gutter;
        double rightColumnWidth = width * .42 - gutter;
        // In a band both footer columns stop 75 pixels short of the centre line, leaving room for
        // whatever occupies the middle of the band.
        if (banded) {
            double safe = width * .5 - 75 - gutter;
            leftWidth = Math.min(leftWidth, safe); rightColumnWidth = Math.min(rightColumnWidth, safe);
        }
        // Shows the newest five activity entries, oldest at the top: with 8 entries, indices 3 to
        // 7 are drawn, and index 7 sits on the baseline in ink.
        int visibleActivity = Math.min(5, snapshot.activity.length);
        for (int i = 0; i < visibleActivity; ++i) {
            text(canvas, snapshot.activity[snapshot.activity.length - visibleActivity + i],
                    gutter, y - (visibleActivity - 1 - i) * footer, activityDetail,
                    i == visibleActivity - 1 ? ink : muted, false, leftWidth);
        }
        // The issue block is drawn only when the array has exactly five entries; its heading
        // shares the top activity row and its four rows run down to the baseline.
        if (snapshot.issue.length == 5) {
            double issueRight = width - gutter;
            double issueY = y - 4 * footer;
            text(canvas, snapshot.issue[0], issueRight, issueY, activityDetail, accent, true, rightColumnWidth);
            // The mod scope row stays empty, and is then skipped by text(), when issue[2] is
            // empty.
            String scope = snapshot.issue[2].isEmpty() ? "" : "模组  ·  " + snapshot.issue[2];
            String[] issueRows = {scope, snapshot.issue[1], snapshot.issue[3], snapshot.issue[4]};
            for (int i = 0; i < issueRows.length; ++i) text(canvas, issueRows[i], issueRight,
                    issueY + (i + 1) * footer, activityDetail, i == 0 ? ink : muted,
                    true, rightColumnWidth);
        }
    }

    /**
     * Lays out the server name, a wrapped endpoint, a three-column row of live figures and a
     * three-column metadata row, each column a third of the width with 8 units of padding.
     */
    private static void serverFacts(Canvas canvas, LoadingModel.Snapshot snapshot, double left,
                                     double top, double width, double textScale, int ink,
                                     int muted, int accent, boolean compact) {
        double body = Math.max(12, font(12 * textScale));
        double label = font(10 * textScale);
        double value = font(21 * textScale);
        // Compact mode tightens the line pitch from 22 to 18 units, with 16 as the floor.
        double line = Math.max(16, (compact ? 18 : 22) * textScale);
        text(canvas, snapshot.name, left, top, font(22 * textScale), ink, false, width);
        double address = leftWrapped(canvas, snapshot.endpoint, left,
                top + line, body, muted, width, line);
        // The figure row starts below however many lines the endpoint wrapped to, so a two-line
        // address pushes everything down by one line.
        double separatorY = top + line * (address + 1) + 16 * textScale;
        double column = width / 3;
        // Player counts show "online / max" when both are known, only online when the maximum is
        // not positive, and a dash where the online count is negative.
        String online = snapshot.online >= 0
                ? (snapshot.maxPlayers > 0 ? snapshot.online + " / " + snapshot.maxPlayers : Integer.toString(snapshot.online))
                : snapshot.maxPlayers > 0 ? "— / " + snapshot.maxPlayers : "—";
        String gameTime = snapshot.gameClock.isEmpty() ? "—" : snapshot.gameClock;
        // Day counts of zero or less show a dash.
        String days = snapshot.worldDay > 0 ? "第 " + snapshot.worldDay + " 天" : "—";
        String[] labels = {"在线玩家", "游戏时间", "世界天数"};
        String[] values = {online, gameTime, days};
        for (int index = 0; index < labels.length; ++index) {
            text(canvas, labels[index], left + index * column, separatorY, label,
                    muted, false, column - 8 * textScale);
            text(canvas, values[index], left + index * column, separatorY + line, value,
                    index == 0 ? accent : ink, false, column - 8 * textScale);
        }

        double rowY = separatorY + 2 * line + 12 * textScale;
        String[] metaLabels = {"地图", "模组", "创意工坊"};
        String[] metaValues = {
                snapshot.map.isEmpty() ? "—" : snapshot.map,
                snapshot.requestedMods >= 0 ? snapshot.requestedMods + " 个" : "—",
                snapshot.workshopProjects >= 0 ? snapshot.workshopProjects + " 项" : "—"};
        for (int index = 0; index < metaLabels.length; ++index) {
            text(canvas, metaLabels[index], left + index * column, rowY, label, muted,
                    false, column - 8 * textScale);
            text(canvas, metaValues[index], left + index * column, rowY + line, body, ink,
                    false, column - 8 * textScale);
        }
        // The game date goes under the middle column's value, at label size with a floor of 12.
        if (!snapshot.gameDate.isEmpty()) text(canvas, snapshot.gameDate, left + column,
                separatorY + line + Math.max(14, 17 * textScale), Math.max(12, label), muted,
                false, column - 8 * textScale);
    }

    /**
     * Greedy character wrap, left aligned; returns the number of lines drawn, 0 for an empty
     * value, which serverFacts uses to place the following rows.
     */
    private static int leftWrapped(Canvas canvas, String value, double left, double y,
                                    double size, int color, double width, double line) {
        if (value.isEmpty()) return 0;
        int lines = 0;
        while (!value.isEmpty()) {
            // The inner loop stops at one character, so each line consumes at least one character
            // even if it is wider than width, and the outer loop always ends.
            int end = value.length();
            while (end > 1 && canvas.measure(value.substring(0, end), font(size)) > width) --end;
            canvas.text(value.substring(0, end), left, y + lines * line, font(size), color, false);
            value = value.substring(end);
            ++lines;
        }
        return lines;
    }

    /**
     * Trims with fit, then centres by subtracting half the measured width, so the canvas is always
     * asked for left-aligned text.
     */
    private static void centered(Canvas canvas, String value, double centerX, double y,
                                 double size, int color, double width) {
        if (value.isEmpty()) return;
        String shown = fit(canvas, value, size, width);
        canvas.text(shown, centerX - canvas.measure(shown, font(size)) / 2, y,
                font(size), color, false);
    }

    private static int wrapped(Canvas canvas, String value, double centerX, double y,
                                double size, int color, double width, double line) {
        if (value.isEmpty()) return 0;
        int lines = 0;
        while (!value.isEmpty()) {
            int end = value.length();
            while (end > 1 && canvas.measure(value.substring(0, end), font(size)) > width) --end;
            String part = value.substring(0, end);
            canvas.text(part, centerX - canvas.measure(part, font(size)) / 2, y + lines * line,
                    font(size), color, false);
            value = value.substring(end);
            ++lines;
        }
        return lines;
    }

    /**
     * Draws a 7 by 5 tile grid around the focus in which tiles slide up and fade in by Manhattan
     * distance from the centre tile.
     */
    private static void map(Canvas canvas, double centerX, double centerY, double textScale,
                            double progress, boolean reducedMotion, int color, boolean light) {
        double gap = 7 * textScale;
        double tile = 32 * textScale;
        for (int y = -2; y <= 2; ++y) for (int x = -3; x <= 3; ++x) {
            int distance = Math.abs(x) + Math.abs(y);
            // Each ring of distance starts 0.065 s later and fades over about 0.45 s: the centre
            // is full at 0.45 s, a corner tile at distance 5 at 0.325 + 0.455 ≈ 0.78 s.
            double reveal = reducedMotion ? 1
                    : Math.max(0, Math.min(1, (progress - distance * .065) * 2.2));
            // Tiles are spaced tile + gap apart and, while revealing, sit up to 18 units lower,
            // rising as reveal reaches 1.
            double tileX = centerX + x * (tile + gap) - tile / 2;
            double tileY = centerY + y * (tile + gap) - tile / 2
                    + (1 - reveal) * 18 * textScale;
            // Inner tiles, with distance below 2, are fainter than outer ones; the bottom of each
            // fill gets half the top alpha.
            int fill = (int)((distance < 2 ? 15 : 34) * reveal);
            canvas.gradient(tileX, tileY, tile, tile, alpha(color, fill), alpha(color, fill / 2));
            int line = alpha(color, (int)((distance < 2 ? 45 : 95) * reveal));
            canvas.line(tileX, tileY, tileX + tile, tileY, 1 * textScale, line);
            canvas.line(tileX, tileY, tileX, tileY + tile, 1 * textScale, line);
            if (!reducedMotion) {
                // The double modulo keeps the fraction in [0, 1) for negative offsets: at progress
                // 0 and x = -3, -0.27 % 1 is -0.27, and adding 1 gives 0.73; each tile's underline
                // then grows across its width in a staggered loop.
                double cycle = ((progress * .17 + x * .09 + y * .07) % 1 + 1) % 1;
                canvas.gradient(tileX + 2 * textScale, tileY + tile - 3 * textScale,
                        Math.max(0, (tile - 4 * textScale) * cycle), 1 * textScale,
                        alpha(color, (int)(55 * reveal)), alpha(color, (int)(55 * reveal)));
            }
        }
    }

    /**
     * Draws seven spokes from the focus to small ring nodes, then a ring around the focus.
     */
    private static void network(Canvas canvas, double centerX, double centerY, double logoScale,
                                double progress, boolean reducedMotion, int color, boolean light) {
        // Node offsets are in reference pixels, scaled by logoScale.
        double[][] nodes = {{-160,-44},{-99,-101},{21,-121},{142,-62},{158,58},{49,114},{-89,95}};
        for (int i = 0; i < nodes.length; ++i) {
            double x = centerX + nodes[i][0]*logoScale;
            double y = centerY + nodes[i][1]*logoScale;
            canvas.line(centerX,centerY,x,y,1*logoScale, alpha(color,60));
            canvas.arc(x,y,5*logoScale,2*logoScale,0,Math.PI*2, alpha(color,180));
        }
        // The ring is drawn last so it lies over the inner ends of the spokes.
        canvas.arc(centerX,centerY,48*logoScale,1*logoScale,0,Math.PI*2, alpha(color,85));
    }
}
