package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjglx.opengl.Display;
import standin.StandInGame;

/** Boot screen, stall refresh, menu handoff and launcher notice, through the hooks. */
class BootJobsTest {
    /** The top left pixel of the frame last drawn and swapped, as 0xRRGGBB. */
    private static int drawnCorner() {
        // Four bytes hold one RGBA pixel.
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL11.glReadBuffer(GL11.GL_BACK);
        // OpenGL rows count from the bottom, so row HEIGHT - 1 is the top row of the window.
        GL11.glReadPixels(0, Host.HEIGHT - 1, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        // Masking with 255 undoes Java's signed bytes; bytes 0x2b, 0x20, 0x1b give 0x2b201b.
        return (pixel.get(0) & 255) << 16 | (pixel.get(1) & 255) << 8 | pixel.get(2) & 255;
    }

    private static void assertNear(int expected, int actual) {
        // Checks blue, green and red in turn (shifts 0, 8, 16), allowing at most 6 difference per
        // channel.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 6,
                Integer.toHexString(expected) + " drawn as " + Integer.toHexString(actual));
        }
    }

    @Test
    void bootPhasesMoveTheScreenAndItIsDrawnOnEachSwap() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "boot mainThreadInit", "index", "folder /game/media/textures", "mod ModA", "mod ModB",
            "text Loading mods");
        LoadingModel.Snapshot boot = Host.snapshot();
        assertTrue(boot.active);
        assertEquals(LoadingModel.Context.BOOT, boot.context);
        assertEquals(1, boot.stageIndex);
        assertEquals(2, boot.processedMods);
        assertEquals(1, boot.scannedResources);
        // The dark theme's sky colour, the same one LoadingSceneTest reads from its first
        // gradient.
        assertNear(0x2b201b, drawnCorner());

        // A Windows path to a mod's Lua file; the captured translation of UI_Loading_Scripts lets
        // the German phase text select the scripts stage.
        Host.run(game, "lua C:\\Games\\mods\\Foo\\media\\lua\\client\\a.lua", "translate UI_Loading_Scripts Skripte laden");
        LoadingModel.Snapshot scripts = Host.snapshot();
        assertEquals(3, scripts.stageIndex, "the translated text names the scripts stage");
        assertEquals(1, scripts.processedScripts);
        // Oldest line first: two mod lines, the mods phase title, the script shown as mod folder
        // and file name, then the scripts phase title.
        assertArrayEquals(new String[] {"\u6a21\u7ec4  \u00b7  ModA", "\u6a21\u7ec4  \u00b7  ModB",
            "\u6b63\u5728\u52a0\u8f7d\u6a21\u7ec4", "\u811a\u672c  \u00b7  Foo / a.lua",
            "\u6b63\u5728\u52a0\u8f7d\u811a\u672c"}, scripts.activity);

        // A second session with the light theme; its boot frame has the light sky in the corner.
        Host.run(Host.start("light", false), "boot init");
        assertNear(0xf6eee3, drawnCorner());
    }

    @Test
    void aStalledGameStillShowsTheBootScreenAtAboutSixtyHertz() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "boot init");
        long before = Display.swaps;
        Host.run(game, "stall 500");
        // The minus one drops the swap the stall command makes itself, leaving the agent's
        // refreshes; 500 ms at 60 Hz is about 30, and 10 to 32 is accepted.
        long swapped = Display.swaps - before - 1;
        assertTrue(swapped >= 10 && swapped <= 32, swapped + " swaps in 500 ms");

        Host.run(game, "menu");
        before = Display.swaps;
        Host.run(game, "stall 200");
        // Once the menu is up the agent stops refreshing, so the one swap is the game's own.
        assertEquals(1, Display.swaps - before, "after the menu only the game swaps");
    }

    @Test
    void theMenuEndsTheBootScreen() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "boot init");
        String printed = Host.printed(game, "menu");
        assertTrue(printed.contains("[OZL-STARTUP-JAVA] game-menu"), printed);
        assertFalse(Host.snapshot().active);
        assertEquals(LoadingModel.Context.NONE, Host.snapshot().context);
    }

    @Test
    void aFreshLauncherNoticeIsShownAndAStaleOneIsNot() throws Exception {
        StandInGame game = Host.start();
        // The issue file must carry the nonce of the running session, read back from the shared
        // folder.
        String nonce = Host.read(Host.folder(), System.currentTimeMillis() / 1000L).nonce;
        // Issued now, in milliseconds, with five fields.
        Host.issue(Host.folder(), nonce, System.currentTimeMillis(), "Mod failed", "Check it", "ModA", "four", "five");
        // The wait gives the agent time to pick the file up.
        Host.run(game, "boot init", "wait 300");
        assertArrayEquals(new String[] {"Mod failed", "Check it", "ModA", "four", "five"}, Host.snapshot().issue);

        game = Host.start();
        // Host.start() deletes the old file, so this one, issued 31 s ago, is the only notice and
        // is expected to be ignored.
        Host.issue(Host.folder(), nonce, System.currentTimeMillis() - 31_000L, "Old", "", "", "", "");
        Host.run(game, "wait 300");
        assertEquals(0, Host.snapshot().issue.length);
    }
}
