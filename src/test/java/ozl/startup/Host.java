package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.lwjglx.opengl.Display;
import standin.StandInGame;

/** Lays out a game folder as the launcher does and runs the stand-in game with the agent's hooks. */
final class Host {
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;
    private static Path shared;

    /** A game folder with the startup folder and the pinned jar in it, by its real path. */
    static Path game() throws Exception {
        Path game = Files.createTempDirectory("ozl-game").toRealPath();
        Files.createDirectories(game.resolve("user"));
        Files.createDirectories(startup(game));
        Files.write(startup(game).resolve("OrangeStartup.jar"), new byte[0]);
        return game;
    }

    static Path startup(Path game) {
        return game.resolve("OrangeLauncherRuntime/startup");
    }

    static String base64(Object text) {
        return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The session a launcher writes, with some keys replaced (a null value leaves the key out). */
    static Map<String, String> session(Path game, long now) {
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("version", "OZL1");
        keys.put("session", "0123456789abcdef0123456789abcdef");
        keys.put("theme", "dark");
        keys.put("reducedMotion", "false");
        keys.put("created", Long.toString(now));
        keys.put("expires", Long.toString(now + 600));
        keys.put("game", base64(game));
        keys.put("user", base64(game.resolve("user")));
        keys.put("issues", base64(startup(game).resolve("issues.txt")));
        return keys;
    }

    static void write(Path game, Map<String, String> keys) throws Exception {
        StringBuilder text = new StringBuilder();
        keys.forEach((key, value) -> {
            if (value != null) text.append(key).append('=').append(value).append('\n');
        });
        Files.writeString(startup(game).resolve("session.properties"), text);
    }

    static Session read(Path game, long now) {
        return Session.read(startup(game).resolve("OrangeStartup.jar"), game, now);
    }

    /** An issue file in the launcher's layout, issued at the given time in milliseconds. */
    static void issue(Path game, String nonce, long issued, String... fields) throws Exception {
        StringBuilder text = new StringBuilder("OZL1\n" + nonce + "\n" + issued + "\n");
        for (String field : fields) text.append(base64(field)).append('\n');
        Files.writeString(startup(game).resolve("issues.txt"), text);
    }

    /**
     * Installs the hooks and opens the window once, then begins a fresh session on a new stand-in
     * game, as the agent's premain does with a session it accepted.
     */
    static StandInGame start(String theme, boolean reducedMotion) throws Exception {
        if (shared == null) {
            Hooks.install(ByteBuddyAgent.install());
            Display.create(WIDTH, HEIGHT, "OZL tests");
            shared = game();
        }
        long now = System.currentTimeMillis() / 1000L;
        Map<String, String> keys = session(shared, now);
        keys.put("theme", theme);
        keys.put("reducedMotion", Boolean.toString(reducedMotion));
        write(shared, keys);
        Files.deleteIfExists(startup(shared).resolve("issues.txt"));
        Session session = read(shared, now);
        assertNotNull(session);
        StartupRuntime.begin(session);
        return new StandInGame(WIDTH, HEIGHT);
    }

    static StandInGame start() throws Exception {
        return start("dark", false);
    }

    static Path folder() {
        return shared;
    }

    static void run(StandInGame game, String... commands) {
        for (String command : commands) assertTrue(game.command(command), command);
    }

    /** What the commands print to standard output. */
    static String printed(StandInGame game, String... commands) {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            run(game, commands);
        } finally {
            System.setOut(original);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static LoadingModel.Snapshot snapshot() {
        return StartupRuntime.snapshot();
    }
}
