/*
 * Checks that StartupRuntime.failed turns the presentation off for good while the hooked game
 * keeps taking commands, and that only the first failure is reported. The server screen is made
 * active first, standard error is captured around two failures, and later server, boot and save
 * commands must not bring the screen back.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import standin.StandInGame;

/** Failure isolation. The message is printed once a process, so this is the only test that fails. */
class FailureJobTest {
    @Test
    void aFailureDisablesThePresentationOnceAndTheGameGoesOn() throws Exception {
        StandInGame game = Host.start();
        Host.run(game, "menu", "connect 127.0.0.1 1 Failing", "state TestTCP");
        assertTrue(Host.snapshot().active);
        PrintStream original = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush with UTF-8 so the captured bytes hold the whole message.
        System.setErr(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            StartupRuntime.failed(new IllegalStateException("broken"));
            Host.run(game, "state Finish", "options 10");
            // A second failure must print nothing, which the exact comparison below checks.
            StartupRuntime.failed(new IllegalArgumentException("again"));
        } finally {
            // Restored in finally so later tests write to the real standard error even if an
            // assertion fails.
            System.setErr(original);
        }
        // Only the simple class name of the first exception appears, not its message.
        assertEquals("[OZL-STARTUP-JAVA] presentation disabled: IllegalStateException" + System.lineSeparator(),
            bytes.toString(StandardCharsets.UTF_8));
        assertFalse(Host.snapshot().active);
        Host.run(game, "disconnect", "boot init", "save /saves/World Survival Map");
        assertFalse(Host.snapshot().active, "the disabled model stays off");
    }
}
