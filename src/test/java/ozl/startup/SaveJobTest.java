package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.StandInGame;

/** Save loading, through the hooks on the stand-in game's loading state. */
class SaveJobTest {
    private static StandInGame loading() throws Exception {
        StandInGame game = Host.start();
        // The words after the mode form the map name, so the map is "Ashford Valley".
        Host.run(game, "menu", "save C:\\Saves\\Sandbox\\MyWorld Sandbox Ashford Valley");
        return game;
    }

    @Test
    void theSaveSceneShowsTheWorldAndEndsWhenDone() throws Exception {
        StandInGame game = loading();
        // Loading text, a world conversion of 3 of 10 and the map-zones event fill the activity
        // list.
        Host.run(game, "loading Loading chunks", "convert 3 10", "event OnLoadedMapZones");
        LoadingModel.Snapshot save = Host.snapshot();
        assertTrue(save.active);
        assertEquals(LoadingModel.Context.SAVE, save.context);
        assertEquals(LoadingModel.Route.FULL, save.route);
        // The name is the last folder of the save path.
        assertEquals("MyWorld", save.name, "the world's folder name, not its path");
        assertEquals("Sandbox", save.mode);
        assertEquals("Ashford Valley", save.map);
        // The conversion line is third in the activity and the map-zones line fourth.
        assertEquals("\u6b63\u5728\u8f6c\u6362\u4e16\u754c  3 / 10", save.activity[2]);
        assertEquals("\u5df2\u8bfb\u53d6\u5730\u56fe\u533a\u57df", save.activity[3]);

        Host.run(game, "done");
        assertFalse(Host.snapshot().active);
        assertEquals(LoadingModel.Context.NONE, Host.snapshot().context);
    }

    @Test
    void anErrorFlagOrADisconnectEndsIt() throws Exception {
        for (String flag : new String[] {"worldVersionError", "unexpectedError", "playerWrongIP", "serverDisconnected"}) {
            // A new session for each flag, so every flag is tested on an active save scene.
            StandInGame game = loading();
            assertTrue(Host.snapshot().active, flag);
            Host.run(game, "flag " + flag);
            assertFalse(Host.snapshot().active, flag);
        }
    }
}
