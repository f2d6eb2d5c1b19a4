/*
 * Loads and checks a short-lived startup session stored in a properties file beside the jar, then
 * reads a separate issue file tied to that session. read resolves the jar and game folder to their
 * real paths and requires the jar to sit at a fixed place under the game folder. It validates
 * every field of session.properties and returns null on any mismatch or exception. The returned
 * object keeps the nonce, theme, motion flag and a fixed issue path. readIssue re-checks that path
 * on each call and accepts only an eight-line record that carries the same nonce and a recent
 * timestamp; anything else gives an empty array.
 */
package ozl.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

public final class Session {
    /**
     * After read succeeds, nonce is 32 lowercase hex characters and theme is either dark or light.
     */
    public final String nonce;
    public final String theme;
    public final boolean reducedMotion;
    public final Path folder;
    public final Path issues;

    private Session(
            final String nonce,
            final String theme,
            final boolean reducedMotion,
            final Path folder,
            final Path issues) {
        this.nonce = nonce;
        this.theme = theme;
        this.reducedMotion = reducedMotion;
        this.folder = folder;
        this.issues = issues;
    }

    /**
     * Reads a Base64 property as UTF-8 text; invalid Base64 throws IllegalArgumentException, which
     * read turns into null.
     */
    private static String decode(final Properties p, final String key) {
        return new String(
                Base64.getDecoder().decode(p.getProperty(key, "")),
                StandardCharsets.UTF_8);
    }

    // Absolute, normalized, and no existing component is a link or differs from its real path.
    private static boolean canonical(final Path path) throws IOException {
        if (!path.isAbsolute()
                || !path.normalize().equals(path)) {
            return false;
        }
        // Parents are tested as well as the leaf, so a link anywhere higher up fails the check:
        // /a/b/c is rejected if /a is a symbolic link.
        Path current = path;
        while (current != null) {
            if (Files.isSymbolicLink(current)) {
                return false;
            }
            // toRealPath throws for a missing entry, so it runs only on entries that exist; a
            // mismatch here also catches a differently cased name on a case-insensitive file
            // system.
            if (Files.exists(
                    current,
                    LinkOption.NOFOLLOW_LINKS)
                    && !current.toRealPath()
                            .equals(current)) {
                return false;
            }
            current = current.getParent();
        }
        return true;
    }

    /**
     * Every failure returns null, including exceptions from parsing, Base64 or file access, so
     * callers get either a fully checked session or nothing.
     */
    public static Session read(
            final Path jar,
            final Path game,
            final long now) {
        try {
            final Path identity =
                    jar.toAbsolutePath().normalize();
            final Path gameFolder =
                    game.toAbsolutePath().normalize();

            // Both inputs must already be their own real paths; toRealPath also throws if either
            // does not exist, and the catch turns that into null.
            if (!identity.toRealPath().equals(identity)
                    || !gameFolder.toRealPath().equals(
                            gameFolder)) {
                return null;
            }

            final Path folder = gameFolder.resolve(
                    "OrangeLauncherRuntime/startup");
            // The running jar must be exactly the fixed jar name inside the startup subfolder of
            // this game folder.
            if (!folder
                    .resolve("OrangeStartup.jar")
                    .equals(identity)) {
                return null;
            }

            final Path file = folder.resolve("session.properties");
            // The 8192-byte limit is checked before loading, so an oversized file is never parsed.
            if (!file.toRealPath().equals(file)
                    || Files.size(file) > 8192) {
                return null;
            }

            final Properties p = new Properties();
            try (Reader input = Files.newBufferedReader(
                    file,
                    StandardCharsets.UTF_8)) {
                p.load(input);
            }

            final String nonce = p.getProperty("session", "");
            final String palette = p.getProperty("theme", "");
            // A missing or non-numeric time throws NumberFormatException and ends in null.
            final long created = Long.parseLong(
                    p.getProperty("created", ""));
            final long expires = Long.parseLong(
                    p.getProperty("expires", ""));

            // With now = 1000, created may be at most 1005, and expires must exceed both now and
            // created. The lifetime expires - created may be at most 600, so created 990 with
            // expires 1500 passes, while expires 1600 fails.
            if (!"OZL1".equals(
                    p.getProperty("version"))
                    || !nonce.matches("[a-f0-9]{32}")
                    || created > now + 5L
                    || expires <= now
                    || expires <= created
                    || expires - created > 600L
                    || !("dark".equals(palette)
                            || "light".equals(palette))) {
                return null;
            }

            final String motion =
                    p.getProperty("reducedMotion", "");
            // Only these exact lowercase strings are accepted; Boolean.parseBoolean alone would
            // quietly map anything else to false.
            if (!"true".equals(motion)
                    && !"false".equals(motion)) {
                return null;
            }

            final Path gamePath = Path.of(
                    decode(p, "game"));
            final Path user = Path.of(
                    decode(p, "user"));
            final Path issues = Path.of(
                    decode(p, "issues"));

            // The decoded game path must equal the real game folder exactly, and the user and
            // issue paths must pass the same link checks.
            if (!canonical(gamePath)
                    || !gamePath.equals(gameFolder)
                    || !canonical(user)
                    || !canonical(issues)) {
                return null;
            }

            // The issue location cannot be chosen freely by the file: it must equal issues.txt in
            // the startup folder.
            final Path bridge = folder.resolve("issues.txt");
            if (!issues.equals(bridge)) {
                return null;
            }
            // The issue file may not exist yet; if it does, it must be its own real path.
            if (Files.exists(issues)
                    && !issues.toRealPath()
                            .equals(issues)) {
                return null;
            }

            return new Session(
                    nonce,
                    palette,
                    Boolean.parseBoolean(motion),
                    folder,
                    issues);
        } catch (final Exception ignored) {
            return null;
        }
    }

    public String[] readIssue(final long now) {
        // Passing 0 as the lower bound accepts any issue time above zero.
        return readIssue(now, 0L);
    }

    public String[] readIssue(
            final long now,
            final long after) {
        try {
            // The path is checked again on every call because the file can be replaced after the
            // session was read.
            if (!Files.isRegularFile(issues)
                    || Files.size(issues) > 16384L
                    || !issues.toRealPath()
                            .equals(issues)) {
                return new String[0];
            }

            final byte[] raw;
            try (InputStream input = Files.newInputStream(issues)) {
                // Reading one byte past the limit detects a file that grew between the size check
                // and the read.
                raw = input.readNBytes(16385);
            }
            if (raw.length > 16384) {
                return new String[0];
            }

            final String text = new String(
                    raw,
                    StandardCharsets.UTF_8);
            // The record is exactly eight lines: the version marker, the nonce, the issue time,
            // then five Base64 values.
            final List<String> lines = text.lines().toList();
            if (lines.size() != 8
                    || !"OZL1".equals(lines.get(0))
                    || !nonce.equals(lines.get(1))) {
                return new String[0];
            }

            final long issued = Long.parseLong(lines.get(2));
            // With now = 100000 and after = 0, issued must lie in 70000..105000. Passing a
            // previously accepted time as after rejects any record that is not newer than it.
            if (issued <= after
                    || issued > now + 5000L
                    || now - issued > 30000L) {
                return new String[0];
            }

            final String[] values = new String[5];
            for (int item = 0; item < 5; item++) {
                values[item] = new String(
                        Base64.getDecoder()
                                .decode(lines.get(item + 3)),
                        StandardCharsets.UTF_8);
                // Each decoded value is capped at 2048 characters before it goes through
                // LoadingModel.safe with a limit of 512. One bad value empties the whole result
                // rather than returning a partial array.
                if (values[item].length() > 2048) {
                    return new String[0];
                }
                values[item] = LoadingModel.safe(
                        values[item],
                        512);
            }
            return values;
        } catch (final Exception ignored) {
            return new String[0];
        }
    }
}
