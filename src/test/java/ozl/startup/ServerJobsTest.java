package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.QueryServer;
import standin.StandInGame;
import zombie.core.SpriteRenderer;
import zombie.gameStates.MainScreenState;
import zombie.ui.UIElement;

/** Server connection, coop, login queue, Lua reload and server world, through the hooks. */
class ServerJobsTest {
    private static QueryServer query;

    @BeforeAll
    static void queryPort() throws Exception {
        // Port 0 lets the system choose a free port, read back later through query.port().
        query = new QueryServer(0, "Public Name", "Eastvale Hills", 7, 32);
        Thread thread = new Thread(query, "query port");
        // A daemon thread does not keep the JVM alive when the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void close() {
        query.close();
    }

    /** Runs frames until the snapshot shows what is awaited from the query port. */
    private static LoadingModel.Snapshot await(StandInGame game, Predicate<LoadingModel.Snapshot> done) {
        // At most 150 frames of 20 ms, about three seconds; the last snapshot is returned whether
        // or not the predicate held.
        for (int frame = 0; frame < 150 && !done.test(Host.snapshot()); frame++) Host.run(game, "wait 20");
        return Host.snapshot();
    }

    private static StandInGame connected(String name) throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "menu", "connect 127.0.0.1 " + query.port() + " " + name);
        return game;
    }

    @Test
    void aConnectionShowsTheServerBehindTheNativePage() throws Exception {
        StandInGame game = connected("My Server");
        // Native connection states and facts as the game would report them; the clock values give
        // the date, time and world day checked below.
        Host.run(game, "state TestTCP", "status Connecting - - Connecting to server", "state WorkshopQuery",
            "state CheckMods", "time 2000 4 19 14 5 49.5", "options 64", "server Ashford,Brook ModA,ModB", "state Finish");
        // Seven online can only come from the query port's reply.
        LoadingModel.Snapshot server = await(game, snapshot -> snapshot.online == 7);
        assertTrue(server.active);
        assertEquals(LoadingModel.Route.BEHIND_UI, server.route);
        assertEquals("My Server", server.name);
        assertEquals("127.0.0.1:" + query.port(), server.endpoint);
        assertEquals(3, server.stageIndex);
        // The server's map list and its two mods outrank the query's map, and the options maximum
        // of 64 outranks its 32.
        assertEquals("Ashford,Brook", server.map);
        assertEquals(2, server.requestedMods);
        assertEquals(64, server.maxPlayers);
        assertEquals("2000-05-20", server.gameDate);
        assertEquals("14:05", server.gameClock);
        assertEquals(3, server.worldDay);
        assertTrue(Arrays.asList(server.activity).contains("Connecting to server"), "the status label is mirrored");

        // UIElement.drawn lists what native elements drew; the connect label and back button must
        // draw, the rest must be skipped.
        String draws = String.join("\n", UIElement.drawn);
        assertTrue(draws.contains("connectLabel") && draws.contains("backBtn"), draws);
        for (String skipped : new String[] {"title", "serverName", "userName", "richText", "logoTexture",
                "loadingBackground", "arrowBG", "arrowFG", "connectToServer (y 0.0) DrawTextureScaledColor null"}) {
            assertFalse(draws.contains(skipped), skipped + " is drawn:\n" + draws);
        }

        // Rendering the main screen queues the agent's backdrop drawer, whose private ticket holds
        // the band bounds.
        new MainScreenState().render();
        Object drawer = SpriteRenderer.instance.queued.get(0).drawer;
        Field field = drawer.getClass().getDeclaredField("ticket");
        field.setAccessible(true);
        QueuedBackdrop.Ticket ticket = (QueuedBackdrop.Ticket) field.get(drawer);
        // Bounds are fractions of the 720-pixel height: the status label ends at 224 and the
        // cancel button starts at 640.
        assertEquals(224.0 / Host.HEIGHT, ticket.statusBottom, 1e-9, "below the status label");
        assertEquals(640.0 / Host.HEIGHT, ticket.cancelTop, 1e-9, "above the cancel button");
        // Runs the queued drawer so the queue is emptied.
        SpriteRenderer.instance.render();

        // A successful connection hides the scene but keeps the server summary.
        Host.run(game, "connected");
        assertFalse(Host.snapshot().active);
        assertEquals(64, Host.snapshot().maxPlayers, "success keeps the summary");
        game = connected("Other");
        // A failed status on a new connection hides it and drops the facts, so the maximum is -1
        // again.
        Host.run(game, "status Failed - - Failed");
        assertFalse(Host.snapshot().active);
        assertEquals(-1, Host.snapshot().maxPlayers);
    }

    @Test
    void aCoopConnectionTakesItsEndpointFromTheClient() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "menu", "coop 127.0.0.1 " + query.port());
        // Coop gives no name, so waiting for a non-empty name waits for the query reply.
        LoadingModel.Snapshot coop = await(game, snapshot -> !snapshot.name.isEmpty());
        assertTrue(coop.active);
        assertEquals("127.0.0.1:" + query.port(), coop.endpoint);
        assertEquals("Public Name", coop.name);
        assertEquals("Eastvale Hills", coop.map);
        assertEquals(32, coop.maxPlayers);
    }

    @Test
    void theQueueShowsItsPlaceAndEndsOnCancelOrGoesOnToTheWorld() throws Exception {
        StandInGame game = connected("Queued");
        // Place 3, 10 online, 20 maximum, date 2000 5 20 and time 8 30, read as 2000-05-20 and
        // 08:30.
        Host.run(game, "state Finish", "queue", "place 3 10 20 2000 5 20 8 30");
        LoadingModel.Snapshot queue = Host.snapshot();
        assertTrue(queue.active);
        assertEquals(3, queue.queuePosition);
        assertEquals(10, queue.online);
        assertEquals(20, queue.maxPlayers);
        assertEquals("2000-05-20", queue.gameDate);
        assertEquals("08:30", queue.gameClock);
        // The agent draws the queue in place of the game's own queue page.
        assertFalse(String.join("\n", UIElement.drawn).contains("LoadingQueueUI"), "the native queue is not drawn");
        Host.run(game, "cancel");
        assertFalse(Host.snapshot().active);

        game = connected("Queued");
        // From the head of the queue a redirect goes on to the world, shown full screen.
        Host.run(game, "state Finish", "queue", "place 1 10 20 2000 5 20 8 30", "redirect");
        LoadingModel.Snapshot world = Host.snapshot();
        assertTrue(world.active && world.world);
        assertEquals(LoadingModel.Route.FULL, world.route);
        assertEquals("Queued", world.name);
        assertEquals(20, world.maxPlayers, "the server's facts are kept");
    }

    @Test
    void aLuaReloadShowsTheFullSceneAndReturnsOrEnds() throws Exception {
        StandInGame game = connected("Reload");
        // A successful reload returns to the scene behind the native page with a Lua reload line
        // in the activity.
        Host.run(game, "state Finish", "reload ok 50");
        LoadingModel.Snapshot back = Host.snapshot();
        assertTrue(back.active);
        assertEquals(LoadingModel.Route.BEHIND_UI, back.route);
        assertTrue(Arrays.asList(back.activity).contains("\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d Lua"));
        // A failed reload ends the scene.
        Host.run(game, "reload fail 50");
        assertFalse(Host.snapshot().active);
    }

    @Test
    void aMultiplayerWorldLoadShowsTheServerFullScreen() throws Exception {
        StandInGame game = connected("World");
        // The options maximum of 40 is set before Finish and kept into the world load, which
        // reaches stage 4.
        Host.run(game, "options 40", "state Finish", "world");
        LoadingModel.Snapshot world = Host.snapshot();
        assertTrue(world.active && world.world);
        assertEquals(LoadingModel.Context.SERVER, world.context);
        assertEquals(LoadingModel.Route.FULL, world.route);
        assertEquals("World", world.name);
        assertEquals(40, world.maxPlayers);
        assertEquals(4, world.stageIndex);
    }
}
