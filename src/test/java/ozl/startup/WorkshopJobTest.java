/*
 * Drives the game through Host's script commands to a connection that needs workshop items 2001
 * and 2002. It then checks the download page's snapshot and the list drawing that UIElement
 * records. downloading leaves item 2001 ready and 2002 at a quarter of its 4194304 bytes. The
 * first test checks the layout while downloading and that success returns to the connection; the
 * second checks that an error ends the screen.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.StandInGame;
import zombie.ui.UIElement;

/** The workshop download page, through the hooks on the stand-in's connection and workshop page. */
class WorkshopJobTest {
    private static StandInGame downloading() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "menu", "connect 127.0.0.1 1 Modded", "state WorkshopQuery", "required 2001,2002");
        // Before install the page is not active, so the game's own confirmation page stays in
        // front.
        assertFalse(Host.snapshot().active, "hidden while the native page asks to confirm");
        Host.run(game, "details 2002 A title far too long for the list row of the native workshop page to hold at all"
            + " without being cut short by the agent", "install", "item 2001 Ready", "item 2002 DownloadPending",
            "progress 2002 1048576 4194304");
        return game;
    }

    /**
     * Finds the single recorded draw call that starts with prefix; no match or several matches
     * fail the test and print every recorded call.
     */
    private static String draw(String prefix) {
        List<String> found = UIElement.drawn.stream().filter(line -> line.startsWith(prefix)).toList();
        assertEquals(1, found.size(), prefix + " in " + UIElement.drawn);
        return found.get(0);
    }

    @Test
    void installingShowsTheDownloadPageAndSuccessGoesBackToTheConnection() throws Exception {
        StandInGame game = downloading();
        LoadingModel.Snapshot page = Host.snapshot();
        assertTrue(page.active && page.downloadPage);
        assertEquals("2002", page.downloadID);
        assertTrue(page.downloadTitle.startsWith("A title far too long"));
        assertEquals(1, page.workshopReady);
        assertEquals(2, page.workshopProjects);
        assertEquals(1048576, page.downloaded);
        assertEquals(4194304, page.downloadTotal);
        assertEquals("download", page.downloadPhase);

        // The list is expected to move down to 56% of the screen height, with its label 32 above
        // it, instead of the y 80 and 50 the game's own page uses.
        double top = Host.HEIGHT * 0.56;
        assertEquals("listbox (y " + top + ") DrawTextureScaledColor null 0.0 0.0 1240.0 44.0 0.42 0.31 0.62 0.32",
            draw("listbox (y " + top + ") DrawTextureScaledColor null 0.0 0.0"), "the selection is recoloured");
        // Instead of the whole row, the ready cell keeps only the last 220 of the list's 1240
        // width, starting at 1020. Both that cell and the first-row selection get colours other
        // than the game's own.
        assertEquals("listbox (y " + top + ") DrawTextureScaledColor null 1020.0 2.0 220.0 40.0 0.12 0.32 0.25 1.0",
            draw("listbox (y " + top + ") DrawTextureScaledColor null 1020.0 2.0"), "the ready cell shrinks to the date column");
        // Fonts are one size down from the game's own rows: titles use Medium instead of Large,
        // and ids use Small instead of Medium.
        assertTrue(draw("listbox (y " + top + ") DrawText Medium \"2001\"").endsWith(" 16.0 2.0 1.0 1.0 1.0 1.0"));
        assertTrue(draw("listbox (y " + top + ") DrawText Small \"ID 2001\"").endsWith(" 16.0 22.0 0.8 0.8 0.8 1.0"));
        assertEquals("listbox (y " + top + ") DrawText Small \"Ready\" 1188.0 12.0 1.0 1.0 1.0 1.0",
            draw("listbox (y " + top + ") DrawText Small \"Ready\""), "the state is centred in the date column");
        String title = draw("listbox (y " + top + ") DrawText Medium \"A title");
        // The second row starts one row height down, at 44 + 2, and its long title ends in an
        // ellipsis.
        assertTrue(title.contains("\u2026\" 16.0 46.0"), "the long title is cut to fit: " + title);
        // The game's own rows draw progress tracks 6.0 high, and no recorded call may carry that
        // size.
        assertFalse(UIElement.drawn.stream().anyMatch(line -> line.contains(" 6.0 ")), "progress tracks are not drawn");
        assertFalse(UIElement.drawn.stream().anyMatch(line -> line.contains("Workshop items")), "the page title is not drawn");
        assertEquals("label (y " + (top - 32) + ") DrawText Medium \"The server needs these workshop items\" 0.0 0.0 1.0 1.0 1.0 1.0",
            draw("label"), "the label moves with the list");

        Host.run(game, "item 2002 Ready", "success");
        LoadingModel.Snapshot back = Host.snapshot();
        assertTrue(back.active);
        assertFalse(back.downloadPage);
        assertEquals(2, back.stageIndex, "the connection goes on to check mods");
        // Showing the page again after success must draw the list at y 80 in the Large font, as
        // the game's own rows do.
        Host.run(game, "page serverWorkshopItem show");
        assertTrue(draw("listbox (y 80.0) DrawText Large \"2001\"").endsWith(" 16.0 2.0 1.0 1.0 1.0 1.0"),
            "the list is back where it was and drawn natively");
    }

    @Test
    void aDownloadErrorEndsTheScreen() throws Exception {
        StandInGame game = downloading();
        assertTrue(Host.snapshot().downloadPage);
        Host.run(game, "error");
        assertFalse(Host.snapshot().active);
        assertFalse(Host.snapshot().downloadPage);
    }
}
