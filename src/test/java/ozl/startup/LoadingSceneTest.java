/*
 * Draws LoadingScene onto a recording canvas at 1440 by 900 and checks the texts and sky colour of
 * the boot, server and download scenes. Recording keeps every text drawn and the top colour of the
 * first gradient at the origin, ignores the other shapes and measures each glyph as 8 wide. draw()
 * takes a new snapshot each call and passes 100 MiB used, a given heap maximum, the theme flag and
 * the top and bottom band fractions.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoadingSceneTest {
    /** Records the texts drawn and the first gradient's colours; every glyph is 8 wide. */
    private static final class Recording implements LoadingScene.Canvas {
        final List<String> texts = new ArrayList<>();
        int sky;

        @Override public void gradient(double x, double y, double width, double height, int top, int bottom) {
            // The sky == 0 check keeps only the first origin gradient; drawn colours carry alpha
            // ff and so are never zero.
            if (x == 0 && y == 0 && sky == 0) sky = top;
        }
        @Override public void glow(double cx, double cy, double radius, int inner, int outer) { }
        @Override public void arc(double cx, double cy, double radius, double thickness, double start, double sweep, int color) { }
        @Override public void line(double x1, double y1, double x2, double y2, double width, int color) { }
        @Override public void logo(double cx, double cy, double height, double scale, double angle) { }
        @Override public double measure(String text, double size) { return text.length() * 8; }
        @Override public void text(String text, double x, double y, double size, int color, boolean rightAligned) {
            texts.add(text);
        }
    }

    private static Recording draw(LoadingModel model, boolean light, long heapMax, double top, double bottom) {
        Recording canvas = new Recording();
        // 100L << 20 is 104,857,600 bytes, the 100 MiB of used memory every drawing reports.
        LoadingScene.draw(canvas, 1440, 900, model.snapshot(), 0, light, true, 100L << 20, heapMax, top, bottom);
        return canvas;
    }

    @Test
    void theBootSceneShowsItsStagesCountersMemoryAndOnlyAWholeIssue() {
        LoadingModel model = new LoadingModel();
        model.resource(new File("/game/media/textures"), 1L);
        model.phase("Loading mods");
        // A 1024 MiB maximum shows as "100 / 1,024 MiB" with a thousands separator.
        Recording boot = draw(model, false, 1024L << 20, 0, 0);
        assertTrue(boot.texts.contains("\u6b63\u5728\u52a0\u8f7d\u6a21\u7ec4"), "title");
        assertTrue(boot.texts.contains("Java \u5185\u5b58  100 / 1,024 MiB"), boot.texts.toString());
        assertTrue(boot.texts.contains("\u5df2\u7d22\u5f15 1 \u9879\u8d44\u6e90"), "the resource counter");
        assertTrue(boot.texts.contains("O Z L"));
        for (String stage : new String[] {"\u521d\u59cb\u5316", "\u6a21\u7ec4", "\u8d44\u6e90", "\u811a\u672c",
                "\u754c\u9762", "\u5c31\u7eea"}) assertTrue(boot.texts.contains(stage), stage);
        // Opaque ARGB sky of the dark theme; the light theme gives the paler one below.
        assertEquals(0xff2b201b, boot.sky);
        assertEquals(0xfff6eee3, draw(model, true, 0, 0, 0).sky);

        model.mod("ModA");
        model.script("/mods/Foo/media/lua/a.lua");
        model.phase("Loading scripts");
        model.issue(new String[] {"Headline", "Message", "ModA", "Four", "Five"});
        Recording later = draw(model, false, 0, 0, 0);
        // The scripts counter is shown rather than the mods counter once the scripts stage is
        // reached.
        assertTrue(later.texts.contains("\u5df2\u8bfb\u53d6 1 \u4e2a\u811a\u672c"), "scripts count before mods");
        // A heap maximum of 0 leaves the memory line out.
        assertFalse(later.texts.stream().anyMatch(text -> text.startsWith("Java")), "no memory bar without a maximum");
        // All five issue fields are drawn, the third as a mod line.
        assertTrue(later.texts.containsAll(List.of("Headline", "Message", "\u6a21\u7ec4  \u00b7  ModA", "Four", "Five")));
        // An issue of four fields is not whole, so the earlier five-field issue stays on screen.
        model.issue(new String[] {"Headline", "Message", "ModA", "Four"});
        assertTrue(draw(model, false, 0, 0, 0).texts.contains("Headline"), "a partial issue keeps the last one");
        // A blank headline removes the issue entirely.
        model.issue(new String[] {" ", "Message", "ModA", "Four", "Five"});
        assertFalse(draw(model, false, 0, 0, 0).texts.contains("Message"), "a blank headline clears it");
    }

    @Test
    void aBandedServerSceneIsDarkAndLeavesTheDetailToTheNativePage() {
        LoadingModel model = new LoadingModel();
        model.serverBegin("Server", "127.0.0.1", 16261);
        model.nativeStatus(model.snapshot().generation, "Connecting");
        // With a band from 0.3 to 0.9 the server sky is dark even though the light theme is asked
        // for.
        Recording banded = draw(model, true, 0, 0.3, 0.9);
        assertEquals(0xff0c263d, banded.sky);
        assertTrue(banded.texts.containsAll(List.of("Server", "127.0.0.1:16261")));
        // In the band the status appears once, as an activity line; full screen also draws it as
        // the detail, hence twice.
        assertEquals(1, Collections.frequency(banded.texts, "Connecting"), "an activity line, no detail line");
        Recording full = draw(model, true, 0, 0, 0);
        assertEquals(0xffe7f2f8, full.sky);
        assertEquals(2, Collections.frequency(full.texts, "Connecting"));
    }

    @Test
    void theDownloadPageShowsSizeShareAndRateOnlyWhileDownloading() {
        LoadingModel model = new LoadingModel();
        model.serverBegin("Server", "127.0.0.1", 16261);
        model.workshop(3, -1, -1);
        // 1 MiB of 4 MiB gives 25%, and 5,242,880 bytes per second is 5.00 MiB/s; the ready line
        // counts 1 of the 3 items from workshop().
        model.download(true, "2002", "Hats", 1, 1L << 20, 4L << 20, 5_242_880);
        Recording page = draw(model, false, 0, 0, 0);
        assertTrue(page.texts.containsAll(List.of("\u6b63\u5728\u4e0b\u8f7d\u5de5\u574a\u6a21\u7ec4", "Hats",
            "\u5de5\u574a\u9879\u76ee 2002", "25%", "1.00 MiB / 4.00 MiB", "5.00 MiB/s",
            "\u5df2\u5c31\u7eea 1 / 3 \u5de5\u574a\u9879\u76ee")), page.texts.toString());
        // In the prepare phase the share and the rate are no longer drawn.
        model.downloadPhase("prepare");
        Recording prepare = draw(model, false, 0, 0, 0);
        assertFalse(prepare.texts.contains("25%") || prepare.texts.contains("5.00 MiB/s"), prepare.texts.toString());
    }
}
