/*
 * Checks how Session reads the session file that Host writes into a temporary game folder, against
 * the fixed clock NOW. The first test writes one valid session and then, through with, rewrites it
 * with a single key changed. It expects each bad value, a jar at another place and a linked game
 * folder to give null. The second test writes issue lines under the session's nonce and expects
 * readIssue to keep only fresh, well-formed ones from the same session.
 */
package ozl.startup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SessionTest {
    private static final long NOW = 1_800_000_000L;

    /**
     * Starts from a fresh valid session on each call, so only the one key given differs; each call
     * overwrites the file the previous call wrote.
     */
    private static Session with(Path game, String key, String value) throws Exception {
        Map<String, String> keys = Host.session(game, NOW);
        keys.put(key, value);
        Host.write(game, keys);
        return Host.read(game, NOW);
    }

    @Test
    void acceptsTheLaunchersSessionAndRefusesEveryBadOne() throws Exception {
        Path game = Host.game();
        Host.write(game, Host.session(game, NOW));
        Session session = Host.read(game, NOW);
        assertNotNull(session);
        assertEquals("dark", session.theme);
        assertEquals(Host.startup(game).resolve("issues.txt"), session.issues);

        assertNotNull(with(game, "reducedMotion", "true"));
        assertTrue(with(game, "reducedMotion", "true").reducedMotion);
        // An expiry equal to now already counts as expired, so the reader needs expires to be
        // later than now.
        assertNull(with(game, "expires", Long.toString(NOW)), "expired");
        assertNull(with(game, "created", Long.toString(NOW + 6)), "created in the future");
        // Moving created back by one is enough to fail, so by its message the valid session
        // already spans exactly the 600 allowed.
        assertNull(with(game, "created", Long.toString(NOW - 1)), "lives longer than 600");
        assertNull(with(game, "version", "OZL2"));
        assertNull(with(game, "session", "0123456789ABCDEF0123456789ABCDEF"), "nonce");
        assertNull(with(game, "theme", "blue"));
        assertNull(with(game, "reducedMotion", "yes"));
        assertNull(with(game, "created", null));
        // Paths are stored base64-encoded; these point at a wrong place, or at the right place
        // spelled through "..", and each must be refused.
        assertNull(with(game, "game", Host.base64(game.resolve("user"))), "game path mismatch");
        assertNull(with(game, "user", Host.base64(game.resolve("user/../user"))), "path not canonical");
        assertNull(with(game, "issues", Host.base64(game.resolve("issues.txt"))), "issues elsewhere");

        Host.write(game, Host.session(game, NOW));
        Path copy = game.resolve("OrangeStartup.jar");
        Files.write(copy, new byte[0]);
        // Session.read also takes the jar's own path; an empty jar inside the game folder is not
        // at the place the session pins, so the read fails even though the session file is valid.
        assertNull(Session.read(copy, game, NOW), "jar not at the pinned place");
        // The game folder reached through a symbolic link is refused, although it names the same
        // folder.
        Path link = Files.createSymbolicLink(game.getParent().resolve(game.getFileName() + "-link"), game);
        assertNull(Host.read(link, NOW), "game folder through a link");
    }

    @Test
    void readsAFreshIssueAndIgnoresAStaleFutureOrForeignOne() throws Exception {
        Path game = Host.game();
        Host.write(game, Host.session(game, NOW));
        Session session = Host.read(game, NOW);
        String nonce = session.nonce;
        // Issue times use their own clock: 30_000 back is still fresh and 30_001 back is stale,
        // while 5_001 ahead is refused.
        long now = 100_000L;
        String[] fields = {"Title", "Line\ttwo", "ModA", "four", "five"};

        Host.issue(game, nonce, now - 30_000, fields);
        // The tab inside the second field comes back as a space.
        assertArrayEquals(new String[] {"Title", "Line two", "ModA", "four", "five"}, session.readIssue(now));
        // The second argument is a floor: an issue stamped exactly at it is not newer, so nothing
        // is returned.
        assertEquals(0, session.readIssue(now, now - 30_000).length, "not after the floor");
        Host.issue(game, nonce, now - 30_001, fields);
        assertEquals(0, session.readIssue(now).length, "stale");
        Host.issue(game, nonce, now + 5_001, fields);
        assertEquals(0, session.readIssue(now).length, "future");
        Host.issue(game, "fedcba9876543210fedcba9876543210", now, fields);
        assertEquals(0, session.readIssue(now).length, "another session");
        Host.issue(game, nonce, now, "one", "two", "three", "four");
        assertEquals(0, session.readIssue(now).length, "four fields");
        // A field of 2049 characters voids the whole issue, while the 600-character field below is
        // kept but cut to 512.
        Host.issue(game, nonce, now, "x".repeat(2049), "two", "three", "four", "five");
        assertEquals(0, session.readIssue(now).length, "oversized field");
        Host.issue(game, nonce, now, "x".repeat(600), "two", "three", "four", "five");
        assertEquals(512, session.readIssue(now)[0].length(), "long field shortened");
    }
}
