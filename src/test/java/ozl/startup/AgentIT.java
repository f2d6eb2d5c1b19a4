package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Activation: the stand-in game started with the packaged agent jar, as the launcher starts it. */
class AgentIT {
    /** Starts the stand-in game in the folder with -javaagent on the jar, types the commands, returns its output. */
    private static String play(Path game, Path jar, String commands) throws Exception {
        // The child runs with the game folder as its working directory, so the classpath must be
        // absolute or it would resolve inside that folder.
        Path top = Path.of("").toAbsolutePath();
        // Uses the same java as the test JVM; the classpath is the test classes plus every jar in
        // target/game-lib through the * wildcard, and stderr is merged into stdout.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-javaagent:" + jar, "-cp", top.resolve("target/test-classes") + File.pathSeparator
            + top.resolve("target/game-lib") + File.separator + "*", "standin.StandInGame")
            .directory(game.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the game end of input after the listed commands.
        process.getOutputStream().close();
        // Reading all output to end of stream before waiting keeps the child from blocking on a
        // full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the game has not ended within 60 seconds, which fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private static Path installed(long created) throws Exception {
        Path game = Host.game();
        // REPLACE_EXISTING is needed because Host.game() already writes an empty jar at this path.
        Files.copy(Path.of("target/OrangeStartup.jar"), Host.startup(game).resolve("OrangeStartup.jar"),
            StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> keys = Host.session(game, created);
        Host.write(game, keys);
        return game;
    }

    @Test
    void aValidSessionActivatesTheAgentAndABadOneLeavesTheGameAlone() throws Exception {
        // Session times are whole seconds, so milliseconds are divided down.
        long now = System.currentTimeMillis() / 1000L;
        Path game = installed(now);
        Path jar = Host.startup(game).resolve("OrangeStartup.jar");
        String output = play(game, jar, "boot init\nmenu\nquit\n");
        assertTrue(output.contains("[OZL-STARTUP-JAVA] component active\n"), output);
        assertTrue(output.contains("[OZL-STARTUP-JAVA] game-menu\n"), output);

        // Created 700 s ago with expires at created + 600, so the session ran out 100 s ago.
        game = installed(now - 700);
        output = play(game, Host.startup(game).resolve("OrangeStartup.jar"), "boot init\nmenu\nbogus\nquit\n");
        assertFalse(output.contains("[OZL-STARTUP-JAVA]"), "expired: " + output);
        // The unknown-command reply shows the game still ran its commands without the agent.
        assertTrue(output.contains("stand-in: unknown command: bogus"), "the game ran: " + output);

        game = installed(now);
        // The session is fresh here; only the jar's location differs from the first case.
        Path copy = Files.copy(Host.startup(game).resolve("OrangeStartup.jar"), game.resolve("OrangeStartup.jar"));
        output = play(game, copy, "menu\nquit\n");
        assertFalse(output.contains("[OZL-STARTUP-JAVA]"), "jar elsewhere: " + output);
    }
}
