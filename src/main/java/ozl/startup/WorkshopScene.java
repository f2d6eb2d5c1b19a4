/*
 * Draws the workshop download screen onto a LoadingScene.Canvas from a LoadingModel.Snapshot. draw
 * lays out a background, a heading chosen by the download phase, a name and endpoint line, a ready
 * count, the current item's title and id, a rounded progress bar, a size and speed line and an
 * animated logo. Every element is positioned from a scale factor derived from the window size. The
 * bar shows real progress only in the download phase with a total above 1; otherwise it shows a
 * moving segment unless reduced motion is on. size formats byte counts, and pill draws the rounded
 * bars.
 */
package ozl.startup;

import java.util.Locale;

final class WorkshopScene {
    /**
     * Formats bytes as MiB with two decimals and a fixed locale, so 1,572,864 becomes 1.50 MiB; it
     * is used for both sizes and the per-second rate.
     */
    static String size(final double bytes) {
        return String.format(
            Locale.ROOT,
            "%.2f MiB",
            bytes / 1_048_576.0D);
    }
    static void pill(
        final LoadingScene.Canvas canvas,
        final double x,
        final double y,
        final double width,
        final double height,
        final int color
    ) {
        // A width of zero or less draws nothing, which covers an empty progress fill.
        if (width <= 0.0D) {
            return;
        }
        // The radius is capped at half the width so a narrow pill stays within its bounds. With
        // width 10 and height 20, the radius is 5 and the middle strip shrinks to 0, leaving only
        // the end arcs.
        final double radius =
            Math.min(height / 2.0D, width / 2.0D);
        canvas.gradient(
            x + radius,
            y,
            Math.max(0.0D, width - 2.0D * radius),
            height,
            color,
            color);
        canvas.arc(
            x + radius,
            y + height / 2.0D,
            radius / 2.0D,
            radius,
            0.0D,
            Math.PI * 2.0D,
            color);
        canvas.arc(
            x + width - radius,
            y + height / 2.0D,
            radius / 2.0D,
            radius,
            0.0D,
            Math.PI * 2.0D,
            color);
    }

    static void draw(
        final LoadingScene.Canvas canvas,
        final int width,
        final int height,
        final LoadingModel.Snapshot model,
        final double motion,
        final boolean reducedMotion
    ) {
        canvas.gradient(
            0.0D,
            0.0D,
            width,
            height,
            0xFF211A3D,
            0xFF0D1027);

        // Scale follows the tighter of width/1440 and height/900, clamped to 0.75..1.4; a
        // 1920×1080 window gives min(1.333, 1.2) = 1.2.
        final double scale = Math.max(
            0.75D,
            Math.min(
                1.4D,
                Math.min(width / 1440.0D, height / 900.0D)));

        // The side margin is 12% of the width but at least 28, and all rows share the span from
        // left to right.
        final double left = Math.max(
            28.0D,
            width * 0.12D);
        final double right = width - left;
        final double y = height * 0.08D;
        // Font sizes grow with scale but never drop below their base values.
        final double small = Math.max(14.0D, 14.0D * scale);
        final double title = Math.max(22.0D, 26.0D * scale);
        final double item = Math.max(19.0D, 22.0D * scale);

        canvas.glow(
            width * 0.80D,
            height * 0.23D,
            170.0D * scale,
            0x299C74FF,
            0x009C74FF);
        // The heading depends on downloadPhase: prepare and validate each get their own text, and
        // any other phase uses the download heading.
        LoadingScene.text(
            canvas,
            model.downloadPhase.equals("prepare")
                ? "正在准备下一个工坊项目"
                    : model.downloadPhase.equals("validate")
                        ? "正在验证工坊项目"
                    : "正在下载工坊模组",
                left,
            y,
            title,
            0xFFF0EAFA,
            false,
            right - left - 65.0D * scale);

        LoadingScene.text(
            canvas,
            model.name + (
                model.endpoint.isEmpty()
                    ? ""
                    : "  ·  " + model.endpoint
            ),
            left,
            y + 31.0D,
            small,
            0xFFBCB2CE,
            false,
            (right - left) * 0.56D);

        // The ready count is right-aligned to the right edge, and a negative count is shown as 0.
        LoadingScene.text(
            canvas,
            "已就绪 "
                + Math.max(0, model.workshopReady)
                + " / "
                + model.workshopProjects
                + " 工坊项目",
            right,
            y + 31.0D,
            small,
            0xFFD3C6F0,
            true,
            (right - left) * 0.42D);

        // The item line falls back from the title to the id, and then to a fixed checking message
        // when neither is known.
        LoadingScene.text(
            canvas,
            model.downloadTitle.isEmpty()
                ? model.downloadID.isEmpty()
                    ? "正在校验已安装项目"
                    : model.downloadID
                : model.downloadTitle,
            left,
            y + 99.0D,
            item,
            0xFFFAF7FF,
            false,
            right - left - 80.0D * scale);

        LoadingScene.text(
            canvas,
            model.downloadID.isEmpty()
                ? ""
                : "工坊项目 " + model.downloadID,
            left,
            y + 127.0D,
            small,
            0xFFB9AECB,
            false,
            (right - left) * 0.70D);

        // Percent and a filled bar need the download phase, a non-negative byte count and a total
        // above 1. For example, 3,145,728 of 12,582,912 bytes shows 25% and fills a quarter of the
        // bar.
        final boolean measured =
            model.downloadPhase.equals("download")
                && model.downloaded >= 0L
                && model.downloadTotal > 1L;
        if (measured) {
            LoadingScene.text(
                canvas,
                String.format(
                    Locale.ROOT,
                    "%.0f%%",
                    model.downloaded * 100.0D
                        / model.downloadTotal),
                right,
                y + 127.0D,
                small,
                0xFFE5D8FF,
                true,
                (right - left) * 0.25D);
        }

        final double barY = y + 149.0D;
        final double barWidth = right - left;
        final double barHeight =
            Math.max(20.0D, 20.0D * scale);

        pill(
            canvas,
            left,
            barY,
            barWidth,
            barHeight,
            0xFF413554);

        // The fill ratio is clamped to 0..1, so a count above the total cannot overflow the track.
        if (measured) {
            pill(
                canvas,
                left,
                barY,
                barWidth * Math.max(
                    0.0D,
                    Math.min(
                        1.0D,
                        model.downloaded
                            / (double) model.downloadTotal)),
                barHeight,
                0xFFAD8DE8);
        } else if (!reducedMotion) {
            // travel cycles from 0 to 1 every 1/0.24 ≈ 4.17 motion units, sliding an 18%-wide
            // segment across the rest of the track; with reduced motion, no segment is drawn.
            final double segment =
                barWidth * 0.18D;
            final double travel =
                motion * 0.24D % 1.0D;

            pill(
                canvas,
                left + travel * (barWidth - segment),
                barY,
                segment,
                barHeight,
                0xFF9676CF);
        }

        // Below the bar go the phase text for prepare and validate, a waiting message before any
        // byte count, and otherwise the downloaded size, with the total added only when it is
        // above 1.
        LoadingScene.text(
            canvas,
            model.downloadPhase.equals("prepare")
                ? "正在准备项目"
                  : model.downloadPhase.equals("validate")
                      ? "正在校验安装状态"
                  : model.downloaded < 0L
                      ? "等待下载进度"
                      : size(model.downloaded)
                          + (
                              model.downloadTotal > 1L
                                  ? " / "
                                      + size(model.downloadTotal)
                                  : ""
                          ),
            left,
            barY + barHeight + 25.0D,
            small,
            0xFFD8CEE9,
            false,
            barWidth * 0.68D);

        // Speed is shown only in the download phase and only when the rate is non-negative.
        if (model.downloadRate >= 0.0D
            && model.downloadPhase.equals("download")) {
            LoadingScene.text(
                canvas,
                size(model.downloadRate) + "/s",
                right,
                barY + barHeight + 25.0D,
                small,
                0xFFC3ACEE,
                true,
                barWidth * 0.30D);
        }

        // The logo's sizes and angles come from LogoGrowth.at for the current motion value, and
        // its body size also follows the scale.
        final LogoGrowth.Frame frame =
            LogoGrowth.at(
                motion,
                reducedMotion);
        canvas.growingLogo(
            right - 25.0D * scale,
            y + 83.0D,
            54.0D * scale * frame.bodyScale(),
            1.0D,
            frame.angle(),
            frame.leafScale(),
            frame.leafAngle());
    }
}
