/*
 * Unit tests of LoadingModel on its own, without hooks or drawing: boot phases and the activity
 * list, which source of a server fact wins, endpoint checks, and keeping or dropping server facts
 * across a handoff. server() returns a model with a connection begun; its snapshot's generation is
 * the owner token later calls pass, and a call with another token changes nothing.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoadingModelTest {
    private static LoadingModel server(String host, int port) {
        LoadingModel model = new LoadingModel();
        model.serverBegin("Name", host, port);
        return model;
    }

    @Test
    void bootPhasesAdvanceAndTheActivityKeepsTheLastFiveDistinctLines() {
        LoadingModel model = new LoadingModel();
        // The translation is captured before the phase, so the translated text maps to the stage
        // of that key.
        model.translation("UI_Loading_Lua", "loading mods");
        model.phase("loading mods");
        assertEquals(4, model.snapshot().stageIndex, "a captured translation wins over the English text");
        // The Java mods approval prompt hides the screen; the next known phase shows it again.
        model.phase("Waiting for Java mods approval");
        assertFalse(model.snapshot().active, "the approval prompt hides the screen");
        model.phase("Loading scripts");
        assertTrue(model.snapshot().active);
        assertEquals(3, model.snapshot().stageIndex);
        // Unknown phase text leaves the stage where it was.
        model.phase("something else");
        assertEquals(3, model.snapshot().stageIndex);
        // Six calls with B repeated: five are counted, and the five distinct lines A to E fill the
        // activity, so A is still first.
        for (String mod : new String[] {"A", "B", "B", "C", "D", "E"}) model.mod(mod);
        assertEquals(5, model.snapshot().processedMods);
        assertEquals("\u6a21\u7ec4  \u00b7  A", model.snapshot().activity[0], "a repeat is not added");
        model.script("C:\\Games\\mods\\Foo\\media\\lua\\shared\\b.lua");
        // A file that is not a .lua script is not counted.
        model.script("/game/media/lua/readme.txt");
        assertEquals(1, model.snapshot().processedScripts);
        assertEquals("Foo / b.lua", model.snapshot().detail);

        model.menuReady();
        // After menuReady the counters read zero and later boot calls add nothing.
        model.early("init");
        model.mod("F");
        assertFalse(model.snapshot().active);
        assertEquals(0, model.snapshot().processedMods, "boot events after the menu are ignored");
        // The value after password is masked, ": " becomes "=", and the result is cut to 17
        // characters: 8 + 1 + 3 dots + " and" gives 16, plus the ellipsis.
        assertEquals("password=\u2022\u2022\u2022 and\u2026", LoadingModel.safe("password: hunter2 and more", 17));
    }

    @Test
    void betterSourcesOfServerFactsAreNotOverwrittenByWeakerOnes() {
        LoadingModel model = server("", 0);
        long owner = model.snapshot().generation;
        // The query reply fills the map but cannot replace the name given at serverBegin.
        model.publicInfo(owner, "Public", "Eastvale", 5, 10);
        assertEquals("Name", model.snapshot().name, "the name is written once");
        assertEquals("Eastvale", model.snapshot().map);
        // Server stats outrank the query: the map stays Ashford, though the query's online count
        // of 6 is still taken.
        model.serverStats("Ashford", 3);
        model.publicInfo(owner, "Public", "Oakridge", 6, 12);
        assertEquals("Ashford", model.snapshot().map);
        assertEquals(6, model.snapshot().online);
        // Queue information outranks the query for online and maximum, so 8 and 20 survive the
        // later reply of 1 and 2.
        model.queueInformation(owner, 8, 20, 2000, 5, 20, 8, 30);
        model.publicInfo(owner, "Public", "", 1, 2);
        assertEquals(8, model.snapshot().online);
        assertEquals(20, model.snapshot().maxPlayers);
        // An explicit maximum outranks the queue's 30, while the queue's online count and date
        // still update.
        model.maximum(owner, 64);
        model.queueInformation(owner, 9, 30, 2000, 5, 21, 9, 0);
        assertEquals(9, model.snapshot().online);
        assertEquals(64, model.snapshot().maxPlayers);
        assertEquals("2000-05-21", model.snapshot().gameDate);
        // A server clock shows as 2000-05-20 14:05, world day 3, and the queue's later date of
        // June does not replace it.
        model.serverClock(owner, 2000, 4, 19, 14, 5, 49.5);
        model.queueInformation(owner, 9, 30, 2000, 6, 1, 1, 0);
        assertEquals("2000-05-20 14:05 3", model.snapshot().gameDate + " " + model.snapshot().gameClock + " " + model.snapshot().worldDay);
        // An impossible clock date, 31 online against a maximum of 30, and a maximum from owner +
        // 1 are all ignored.
        model.serverClock(owner, 2000, 1, 29, 0, 0, 1);
        model.queueInformation(owner, 31, 30, 2000, 5, 20, 8, 30);
        model.maximum(owner + 1, 5);
        assertEquals("2000-05-20 9 64", model.snapshot().gameDate + " " + model.snapshot().online + " " + model.snapshot().maxPlayers,
            "impossible dates, counts and stale owners change nothing");
    }

    @Test
    void endpointsAreCheckedAndBracketedOnce() {
        // An already bracketed IPv6 host is not bracketed again.
        assertEquals("[::1]:16261", server("[::1]", 16261).snapshot().endpoint);
        assertEquals("example.org:1", server("example.org", 1).snapshot().endpoint);
        // Hosts with a space or '=', a 254-character host and port 65536 all give an empty
        // endpoint.
        assertEquals("", server("bad host", 16261).snapshot().endpoint);
        assertEquals("", server("a=b", 16261).snapshot().endpoint);
        assertEquals("", server("h".repeat(254), 16261).snapshot().endpoint);
        assertEquals("", server("127.0.0.1", 65536).snapshot().endpoint);
        LoadingModel model = server("", 0);
        // generation - 1 is an owner that no longer matches, so its endpoint is dropped.
        model.endpoint(model.snapshot().generation - 1, "127.0.0.1", 16261);
        assertEquals("", model.snapshot().endpoint, "a stale connection");
    }

    @Test
    void aSummaryHandoffKeepsTheServerForTheQueueAndAFailureDropsIt() {
        LoadingModel model = server("127.0.0.1", 16261);
        long owner = model.snapshot().generation;
        model.maximum(owner, 32);
        model.serverStats("Ashford", 2);
        // A successful handoff hides the screen but keeps the server for the queue.
        model.handoff(true);
        assertFalse(model.snapshot().active);
        model.serverResume();
        model.queueWaiting();
        // Resuming and waiting in the queue shows the same generation with name, map, mod count,
        // maximum and endpoint kept.
        LoadingModel.Snapshot resumed = model.snapshot();
        assertTrue(resumed.active);
        assertEquals(owner, resumed.generation);
        assertEquals("Name Ashford 2 32 127.0.0.1:16261", resumed.name + " " + resumed.map + " "
            + resumed.requestedMods + " " + resumed.maxPlayers + " " + resumed.endpoint);

        model.nativeInteraction(true);
        assertFalse(model.snapshot().active, "the native page takes over");
        long epoch = model.snapshot().epoch;
        // Reporting the native page a second time does not start a new epoch.
        model.nativeInteraction(true);
        assertEquals(epoch, model.snapshot().epoch);
        model.nativeInteraction(false);
        long reload = model.serverLuaReloadBegin();
        assertEquals(LoadingModel.Route.FULL, model.snapshot().route);
        model.download(true, "1", "", 0, -1, -1, -1);
        // After the download call, ending the reload with its earlier token leaves the full route
        // in place.
        model.serverLuaReloadEnd(owner, reload, true);
        assertEquals(LoadingModel.Route.FULL, model.snapshot().route, "a stale reload ends nothing");

        // A failed handoff drops the server: resuming gets a new generation, an empty endpoint and
        // maximum -1.
        model.handoff(false);
        model.serverResume();
        assertNotEquals(owner, model.snapshot().generation);
        assertEquals("", model.snapshot().endpoint);
        assertEquals(-1, model.snapshot().maxPlayers);
    }
}
