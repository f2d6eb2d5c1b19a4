/*
 * Collects loading-progress state for game boot, save loading and server connection from many
 * callbacks, and hands it to readers as immutable Snapshot objects. A context (BOOT, SAVE, SERVER,
 * NONE) and a route (FULL, BEHIND_UI, NONE) decide which callbacks are accepted. reset starts a
 * new session and clears counters, activity and download fields. Server facts live in a separate
 * ServerInfo record that can outlive a session. A generation counter, bumped whenever that record
 * is replaced, makes callbacks carrying an older owner value no-ops, and an epoch counter, bumped
 * on each reset and presentation change, does the same for presentation tokens. All public
 * instance methods lock the model, and snapshot copies the state under that lock.
 */
package ozl.startup;

import java.io.File;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class LoadingModel {

    /**
     * Kind of load being tracked; reset sets it, and the server callbacks accept data only while
     * it is SERVER.
     */
    public enum Context {
        BOOT,
        SAVE,
        SERVER,
        NONE
    }

    /**
     * How the load is presented: serverBegin, serverResume and queue use BEHIND_UI, worldBegin and
     * a Lua reload use FULL, and snapshot reports active only when this is not NONE.
     */
    public enum Route {
        FULL,
        BEHIND_UI,
        NONE
    }

    /**
     * True only in the BOOT context; early and resource accept input only while it holds, and
     * phase uses it to decide whether stageIndex moves.
     */
    private boolean boot = true;
    private boolean world;
    private boolean waiting;
    private boolean disabled;
    private boolean nativeInteraction;
    private boolean reloadingLua;
    private Context context = Context.BOOT;
    private Route route = Route.FULL;
    /**
     * Bumped by reset and by every presentation change (download page toggle, native interaction,
     * Lua reload), so a token taken earlier stops matching in presentationCurrent and
     * serverLuaReloadEnd.
     */
    private long epoch = 1L;
    private long scannedResources;
    private long lastResourceLabel;
    private String name = "";
    private String mode = "";
    private String map = "";
    private String lastWorldStatus = "";
    private String lastConversion = "";
    /**
     * Counts and progress values below use -1 to mean not yet known.
     */
    private int workshopProjects = -1;
    private int requestedMods = -1;
    private int queuePosition = -1;
    private long downloaded = -1L;
    private long downloadTotal = -1L;
    private String downloadPhase = "download";
    private boolean downloadPage;
    private String downloadID = "";
    private String downloadTitle = "";
    private int workshopReady = -1;
    private double downloadRate = -1;
    /**
     * Identifies the current ServerInfo record; clearServer bumps it, so callbacks passing an
     * older owner value are ignored.
     */
    private long generation = 1L;
    /**
     * True while a server connection record is live; currentServer requires it in addition to a
     * matching generation.
     */
    private boolean serverOperation;

    /**
     * Server facts gathered from several sources. Each rank field holds the priority of the source
     * that last set the matching value, so a lower-ranked source cannot overwrite a higher one.
     */
    private static final class ServerInfo {
        String name = "";
        String host = "";
        String map = "";
        String clock = "";
        String date = "";
        int port;
        int online = -1;
        int maximum = -1;
        int mods = -1;
        int projects = -1;
        int populationRank;
        int maxRank;
        int mapRank;
        int timeRank;
        long day = -1L;
        boolean clockObserved;

        /**
         * Returns host:port, wrapping hosts that contain ':' in brackets, e.g. host "::1" and port
         * 16261 give "[::1]:16261"; returns empty when host or port is unset.
         */
        String endpoint() {
            if (host.isEmpty() || port < 1) {
                return "";
            }
            return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        }
    }

    private ServerInfo server = new ServerInfo();

    /**
     * Replaces the server record and bumps generation, which invalidates every owner value handed
     * out for the old record.
     */
    private void clearServer() {
        generation++;
        serverOperation = false;
        server = new ServerInfo();
    }

    private boolean currentServer(long owner) {
        return serverOperation && owner == generation;
    }

    /**
     * Rejects stale owners, hosts over 253 characters, ports outside 1..65535 and hosts with
     * characters other than letters, digits and . _ : % [ ] -.
     */
    public synchronized void endpoint(long owner, String host, int port) {
        if (!currentServer(owner) || host == null || host.length() > 253 || port < 1 || port > 65535) {
            return;
        }
        String clean = safe(host, 254);
        if (!clean.matches("[a-zA-Z0-9._:%\\[\\]-]+")) {
            return;
        }
        // Surrounding brackets are stripped here and added back by ServerInfo.endpoint, so "[::1]"
        // is stored as "::1".
        server.host = clean.startsWith("[") && clean.endsWith("]") ? clean.substring(1, clean.length() - 1) : clean;
        server.port = port;
    }

    /**
     * Lowest-priority source: the name is taken only if none is set yet and the map only if no
     * source has set one (mapRank 0). Both are mirrored into the visible fields when in the SERVER
     * context.
     */
    public synchronized void publicInfo(long owner, String name, String map, int online, int maximum) {
        if (!currentServer(owner)) {
            return;
        }
        if (server.name.isEmpty()) {
            server.name = safe(name, 96);
            if (context == Context.SERVER) {
                this.name = server.name;
            }
        }
        if (server.mapRank < 1 && map != null && !map.isBlank()) {
            server.map = safe(map, 120);
            server.mapRank = 1;
            if (context == Context.SERVER) {
                this.map = server.map;
            }
        }
        population(online, maximum, 1);
    }

    /**
     * Applies a player count only if 0 <= online <= maximum <= 65535 and maximum > 0, and only
     * when rank is at least the stored rank. For example, after queueInformation (rank 3) stores
     * 10/32, a later publicInfo (rank 1) with 12/40 changes nothing.
     */
    private void population(int online, int maximum, int rank) {
        if (online < 0 || maximum <= 0 || online > maximum || maximum > 65535) {
            return;
        }
        if (rank >= server.populationRank) {
            server.online = online;
            server.populationRank = rank;
        }
        if (rank >= server.maxRank) {
            server.maximum = maximum;
            server.maxRank = rank;
        }
    }

    /**
     * Rank 4 is the highest used, so this overrides every other source for the maximum, and a
     * later call with rank 4 can still replace it.
     */
    public synchronized void maximum(long owner, int maximum) {
        if (!currentServer(owner) || maximum <= 0 || maximum > 65535 || server.maxRank > 4) {
            return;
        }
        server.maximum = maximum;
        server.maxRank = 4;
    }

    /**
     * Ignores sources ranked below the last one and out-of-range fields; an impossible date such
     * as 2023-02-30 makes LocalDate.of throw, and the catch leaves date, clock and rank unchanged.
     */
    private void clock(int year, int month, int day, int hour, int minute, int rank) {
        if (rank < server.timeRank || hour < 0 || hour > 23 || minute < 0 || minute > 59 || year < 1 || year > 9999) {
            return;
        }
        try {
            LocalDate date = LocalDate.of(year, month, day);
            server.date = date.toString();
            server.clock = String.format(Locale.ROOT, "%02d:%02d", hour, minute);
            server.timeRank = rank;
        } catch (DateTimeException ignored) {
        }
    }

    /**
     * Queue data ranks 3 for population but only 1 for the clock, so a later serverClock value
     * takes precedence.
     */
    public synchronized void queueInformation(long owner, int online, int maximum, int year, int month, int day, int hour, int minute) {
        if (!currentServer(owner)) {
            return;
        }
        population(online, maximum, 3);
        clock(year, month, day, hour, minute, 1);
    }

    public synchronized void serverClock(long owner, int year, int month, int day, int hour, int minute, double totalHours) {
        if (!currentServer(owner)) {
            return;
        }
        // This source gives month and day counted from zero, so +1 turns month 0, day 0 into
        // January 1.
        clock(year, month + 1, day + 1, hour, minute, 2);
        server.clockObserved = true;
        if (Double.isFinite(totalHours) && totalHours >= 0 && totalHours < 24_000_000_000D) {
            // Day number counts from 1: totalHours 30 gives floor(30 / 24) + 1 = 2. Non-finite,
            // negative or very large values leave the previous day.
            server.day = (long) Math.floor(totalHours / 24D) + 1L;
        }
    }
    /**
     * Initial boot title; reset does not touch title or stage, so each session start sets its own.
     */
    private String title = "\u6b63\u5728\u542f\u52a8\u6e38\u620f";
    private String detail = "";
    private String stage = "\u51c6\u5907";
    /**
     * Most recent activity lines, oldest first, capped at five by append.
     */
    private final ArrayDeque<String> activity = new ArrayDeque<>();
    private final Set<String> mods = new HashSet<>();
    private final Set<String> scripts = new HashSet<>();
    /**
     * Maps localized phase messages, captured by translation, to stage indexes in insertion order
     * so the oldest entry can be evicted.
     */
    private final LinkedHashMap<String, Integer> translatedPhases = new LinkedHashMap<>();
    private String[] issue = new String[0];
    private int stageIndex;
    /**
     * Start of the current session in nanoTime; snapshot derives elapsed seconds from it.
     */
    private long began = System.nanoTime();

    /**
     * Matches key=value or key: value pairs for credential-like keys, case-insensitive, up to the
     * next whitespace, comma or semicolon.
     */
    private static final Pattern CREDENTIAL =
            Pattern.compile("(?i)(password|access_token|token|secret)\\s*[:=]\\s*[^\\s,;]+");

    /**
     * Masks credential values, turns control characters into spaces, trims, then truncates.
     * Expects maximum of at least 1; null input becomes an empty string.
     */
    public static String safe(String value, int maximum) {
        String text = CREDENTIAL.matcher(value == null ? "" : value).replaceAll("$1=\u2022\u2022\u2022");
        text = text.replaceAll("[\\r\\n\\t\\p{Cntrl}]", " ").trim();
        // Truncation keeps maximum - 1 characters plus a one-character suffix, so the result is
        // exactly maximum long: 100 characters with maximum 96 give 95 plus the suffix.
        return text.length() > maximum ? text.substring(0, maximum - 1) + "\u2026" : text;
    }

    /**
     * Skips empty entries and an exact repeat of the last line, then drops the oldest lines until
     * at most five remain.
     */
    private void append(String value) {
        String entry = safe(value, 180);
        if (entry.isEmpty() || entry.equals(activity.peekLast())) {
            return;
        }
        activity.addLast(entry);
        while (activity.size() > 5) {
            activity.removeFirst();
        }
    }

    /**
     * Boot-only early phases; unknown phase names are ignored, and a recognised one restarts the
     * stage at index 0 and clears detail.
     */
    public synchronized void early(String phase) {
        if (!boot || disabled || waiting) {
            return;
        }
        String next = switch (phase) {
            case "mainThreadInit" -> "\u6b63\u5728\u521d\u59cb\u5316\u6e38\u620f";
            case "index" -> "\u6b63\u5728\u7d22\u5f15\u6e38\u620f\u8d44\u6e90";
            case "fonts" -> "\u6b63\u5728\u51c6\u5907\u5b57\u4f53";
            case "init" -> "\u6b63\u5728\u51c6\u5907\u5e73\u53f0\u4e0e\u8d44\u6e90";
            default -> "";
        };
        if (next.isEmpty()) {
            return;
        }
        title = next;
        stage = "\u521d\u59cb\u5316";
        stageIndex = 0;
        detail = "";
        append(next);
    }

    /**
     * Counts every scanned resource but changes the label at most once per 250 ms. A zero
     * lastResourceLabel means no label has been shown yet, so the first file always shows.
     */
    public synchronized void resource(File file, long nanoTime) {
        if (!boot || disabled || waiting) {
            return;
        }
        // Saturates instead of wrapping past Long.MAX_VALUE.
        if (scannedResources < Long.MAX_VALUE) {
            scannedResources++;
        }
        if (file == null
                || (lastResourceLabel != 0L && nanoTime - lastResourceLabel < 250_000_000L)) {
            return;
        }
        lastResourceLabel = nanoTime;
        detail = safe(file.getName(), 100);
        if (!detail.isEmpty()) {
            append("\u8d44\u6e90  \u00b7  " + detail);
        }
    }

    /**
     * Records which localized message stands for which boot stage so phase can recognise it even
     * when it is not English.
     */
    public synchronized void translation(String key, String message) {
        int index = switch (key == null ? "" : key) {
            case "UI_Loading_ModelsAnimations", "UI_Loading_Clothing", "UI_Loading_Texturepack" -> 2;
            case "UI_Loading_Scripts" -> 3;
            case "UI_Loading_Lua" -> 4;
            case "UI_Loading_OnGameBoot" -> 5;
            default -> -1;
        };
        if (index < 0 || message == null || message.isBlank() || message.length() > 2048) {
            return;
        }
        // Removing first moves a re-sent message to the end of the insertion order; the loop then
        // evicts the oldest entries beyond 64.
        translatedPhases.remove(message);
        translatedPhases.put(message, index);
        while (translatedPhases.size() > 64) {
            translatedPhases.remove(translatedPhases.keySet().iterator().next());
        }
    }

    /**
     * Accepted during boot, world load or Lua reload. The approval-wait message sets waiting,
     * which mutes early, resource and script and makes snapshot inactive until a recognised phase
     * clears it.
     */
    public synchronized void phase(String message) {
        if (disabled || (!boot && !world && !reloadingLua)) {
            return;
        }
        String value = safe(message, 160).toLowerCase(Locale.ROOT);
        if (value.contains("waiting for java mods approval")) {
            waiting = true;
            return;
        }
        String label = null;
        int index = stageIndex;
        // Lookup uses the raw message, matching the keys stored by translation, while the English
        // fallbacks below test the sanitized lower-case copy.
        Integer translated = translatedPhases.get(message);
        if (translated != null) {
            index = translated;
            label = switch (index) {
                case 2 -> "\u8d44\u6e90";
                case 3 -> "\u811a\u672c";
                case 4 -> "\u754c\u9762";
                case 5 -> "\u5c31\u7eea";
                default -> null;
            };
        } else if (value.equals("loading mods")) {
            label = "\u6a21\u7ec4";
            index = 1;
        } else if (value.contains("texture pack") || value.contains("models and animations") || value.contains("clothing")) {
            label = "\u8d44\u6e90";
            index = 2;
        } else if (value.contains("loading scripts")) {
            label = "\u811a\u672c";
            index = 3;
        } else if (value.contains("loading lua")
                || value.contains("reloading lua")
                || value.contains("\u8f7d\u5165lua")
                || value.contains("\u52a0\u8f7dlua")) {
            label = "\u754c\u9762";
            index = 4;
        } else if (value.equals("game booting")) {
            label = "\u5c31\u7eea";
            index = 5;
        } else if (value.contains("translation")) {
            label = "\u8bed\u8a00";
            index = 2;
        }
        // Unrecognised messages leave everything unchanged, including waiting.
        if (label == null) {
            return;
        }
        waiting = false;
        stage = label;
        // The stage index only advances during boot.
        if (boot) {
            stageIndex = index;
        }
        title = "\u6b63\u5728\u52a0\u8f7d" + label;
        detail = "";
        append(title);
    }

    /**
     * Counts distinct mod names up to 16,384; past the cap, detail and activity still update.
     */
    public synchronized void mod(String name) {
        if (disabled || (!boot && !world && !reloadingLua)) {
            return;
        }
        String current = safe(name, 120);
        if (current.isEmpty()) {
            return;
        }
        if (mods.size() < 16_384) {
            mods.add(current);
        }
        detail = current;
        append("\u6a21\u7ec4  \u00b7  " + current);
    }

    /**
     * Only .lua paths count. For example "C:\Games\mods\Foo\media\lua\a.lua" becomes
     * ".../mods/Foo/media/lua/a.lua", giving detail "Foo / a.lua".
     */
    public synchronized void script(String name) {
        if (disabled || waiting || (!boot && !world && !reloadingLua)) {
            return;
        }
        String value = (name == null ? "" : name).replace('\\', '/');
        if (!value.toLowerCase(Locale.ROOT).endsWith(".lua")) {
            return;
        }
        String file = value.substring(value.lastIndexOf('/') + 1);
        // Show the owning mod folder and file name rather than the complete path.
        String mod = "";
        int index = value.indexOf("/mods/");
        if (index >= 0) {
            String rest = value.substring(index + 6);
            int slash = rest.indexOf('/');
            // slash > 0 requires a non-empty folder name right after /mods/.
            if (slash > 0) {
                mod = rest.substring(0, slash);
            }
        }
        if (scripts.size() < 65_536) {
            // Counted by full path so each file is counted once.
            scripts.add(value);
        }
        detail = safe((mod.isEmpty() ? "" : mod + " / ") + file, 120);
        append("\u811a\u672c  \u00b7  " + detail);
    }

    /**
     * Starts a new session. It bumps epoch and clears per-session counters, activity, issue and
     * download fields, but keeps the server record, generation, translatedPhases, downloadPhase,
     * disabled, title and stage, so callers set their own title and stage afterwards.
     */
    private void reset(Context nextContext, Route nextRoute) {
        lastNativeStatus = "";
        downloadPage = false;
        downloadTitle = "";
        downloadID = "";
        workshopReady = -1;
        downloadRate = -1;
        epoch++;
        boot = nextContext == Context.BOOT;
        world = false;
        waiting = false;
        nativeInteraction = false;
        reloadingLua = false;
        context = nextContext;
        route = nextRoute;
        name = "";
        mode = "";
        map = "";
        detail = "";
        lastConversion = "";
        lastWorldStatus = "";
        stageIndex = 0;
        scannedResources = 0L;
        lastResourceLabel = 0L;
        queuePosition = -1;
        requestedMods = -1;
        workshopProjects = -1;
        downloadTotal = -1L;
        downloaded = -1L;
        mods.clear();
        scripts.clear();
        activity.clear();
        issue = new String[0];
        began = System.nanoTime();
    }

    /**
     * Switches a live server connection to the full loading route while Lua reloads.
     * Returns the epoch to pass to serverLuaReloadEnd(), or 0 when not applicable.
     */
    synchronized long serverLuaReloadBegin() {
        // Only a live server connection currently on BEHIND_UI can switch; the returned epoch must
        // still be current when serverLuaReloadEnd is called.
        if (disabled || !serverOperation || context != Context.SERVER || route != Route.BEHIND_UI) {
            return 0L;
        }
        reloadingLua = true;
        route = Route.FULL;
        waiting = false;
        nativeInteraction = false;
        downloadPage = false;
        epoch++;
        title = "\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d Lua";
        stage = "\u754c\u9762";
        detail = "";
        append(title);
        return epoch;
    }

    synchronized void serverLuaReloadEnd(long owner, long token, boolean success) {
        // Ignored if the server record was replaced or any later epoch change happened since
        // serverLuaReloadBegin.
        if (!reloadingLua || generation != owner || epoch != token) {
            return;
        }
        if (!success) {
            // A failed reload ends the loading screen and drops the connection record.
            handoff(false);
            return;
        }
        // On success the connection returns to BEHIND_UI with a new epoch, which makes tokens
        // issued during the reload stale.
        reloadingLua = false;
        route = Route.BEHIND_UI;
        epoch++;
        title = "\u6b63\u5728\u63a5\u6536\u8fde\u63a5\u4fe1\u606f";
        stage = "\u540c\u6b65";
        detail = "";
        append(title);
    }

    /**
     * Marks whether the native UI is being interacted with during a server connection.
     */
    public synchronized void nativeInteraction(boolean interactive) {
        // Only a real change counts; the epoch bump makes outstanding presentationCurrent tokens
        // fail, and snapshot reports inactive while interaction is on.
        if (!serverOperation || context != Context.SERVER || route != Route.BEHIND_UI || nativeInteraction == interactive) {
            return;
        }
        nativeInteraction = interactive;
        epoch++;
    }

    /**
     * Leaves the menu with no loading context and discards the server record.
     */
    public synchronized void menuReady() {
        reset(Context.NONE, Route.NONE);
        clearServer();
    }

    public synchronized void serverBegin(String name) {
        serverBegin(name, "", 0);
    }

    public synchronized void serverBegin(String name, String address, int port) {
        if (disabled) {
            return;
        }
        // Order matters: clearServer first gives a fresh record and generation, serverOperation
        // must be true before endpoint passes currentServer, and reset does not clear either.
        clearServer();
        serverOperation = true;
        reset(Context.SERVER, Route.BEHIND_UI);
        this.name = safe(name, 96);
        server.name = this.name;
        endpoint(generation, address, port);
        title = "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
        stage = "\u8fde\u63a5";
        append(title);
    }

    /**
     * No-op if already connecting behind the UI. Otherwise it keeps an existing server record and
     * its generation, starting a new one only when none is live.
     */
    public synchronized void serverResume() {
        if (disabled) {
            return;
        }
        if (context == Context.SERVER && route == Route.BEHIND_UI) {
            return;
        }
        if (!serverOperation) {
            clearServer();
            serverOperation = true;
        }
        reset(Context.SERVER, Route.BEHIND_UI);
        // reset wiped the visible fields, so name, map and counts are restored from the server
        // record.
        this.name = server.name;
        this.map = server.map;
        requestedMods = server.mods;
        workshopProjects = server.projects;
        title = "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
        stage = "\u8fde\u63a5";
        append(title);
    }

    /**
     * Last status shown by nativeStatus, used to skip repeats; reset clears it.
     */
    private String lastNativeStatus = "";

    /**
     * Accepts only the current generation while behind the UI and not interacting, and skips an
     * empty status or one equal to the previous status.
     */
    public synchronized void nativeStatus(long owner, String status) {
        if (owner != generation || disabled || nativeInteraction || context != Context.SERVER
                || route != Route.BEHIND_UI || status.isEmpty() || status.equals(lastNativeStatus)) {
            return;
        }
        lastNativeStatus = status;
        detail = status;
        append(status);
    }

    /**
     * Counts are stored even for unknown phases or an unchanged title; only a new, known title
     * changes stage, stageIndex and activity.
     */
    public synchronized void serverStage(String phase, int workshopCount, int modCount) {
        if (disabled || context != Context.SERVER || route != Route.BEHIND_UI) {
            return;
        }
        String next = switch (phase == null ? "" : phase) {
            case "Start", "TestTCP" -> "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
            case "WorkshopInit", "WorkshopQuery" -> "\u6b63\u5728\u68c0\u67e5\u521b\u610f\u5de5\u574a\u9879\u76ee";
            case "WorkshopConfirm", "ServerWorkshopItemScreen" -> "\u521b\u610f\u5de5\u574a\u9879\u76ee\u786e\u8ba4";
            case "WorkshopUpdate" -> "\u6b63\u5728\u540c\u6b65\u521b\u610f\u5de5\u574a\u9879\u76ee";
            case "CheckMods" -> "\u6b63\u5728\u68c0\u67e5\u670d\u52a1\u5668\u6a21\u7ec4";
            case "Finish" -> "\u6b63\u5728\u63a5\u6536\u8fde\u63a5\u4fe1\u606f";
            case "Loading" -> "\u6b63\u5728\u540c\u6b65\u670d\u52a1\u5668\u6570\u636e";
            default -> "";
        };
        if (workshopCount >= 0) {
            workshopProjects = workshopCount;
            server.projects = workshopCount;
        }
        if (modCount >= 0) {
            requestedMods = modCount;
            server.mods = modCount;
        }
        if (next.isEmpty() || next.equals(title)) {
            return;
        }
        title = next;
        stage = "\u540c\u6b65";
        // phase is non-null here because a null phase maps to an empty title and returns above.
        stageIndex = switch (phase) {
            case "Start", "TestTCP" -> 0;
            case "WorkshopInit", "WorkshopQuery", "WorkshopConfirm", "ServerWorkshopItemScreen", "WorkshopUpdate" -> 1;
            case "CheckMods" -> 2;
            case "Finish", "Loading" -> 3;
            default -> stageIndex;
        };
        detail = "";
        append(next);
    }

    /**
     * Unlike publicInfo, a map given here always takes rank 2, overriding a rank-1 map.
     */
    public synchronized void serverStats(String serverMap, int modCount) {
        if (context != Context.SERVER || disabled) {
            return;
        }
        if (serverMap != null && !serverMap.isBlank()) {
            map = safe(serverMap, 120);
            server.map = map;
            server.mapRank = 2;
        }
        if (modCount >= 0) {
            requestedMods = modCount;
            server.mods = modCount;
        }
    }

    /**
     * Progress is stored only when 0 <= received <= total and total > 0; otherwise the previous
     * values remain.
     */
    public synchronized void workshop(int projectCount, long received, long total) {
        if (context != Context.SERVER || route != Route.BEHIND_UI || disabled) {
            return;
        }
        if (projectCount >= 0) {
            workshopProjects = projectCount;
            server.projects = projectCount;
        }
        if (received >= 0L && total > 0L && received <= total) {
            downloaded = received;
            downloadTotal = total;
        }
    }

    public synchronized void downloadPhase(String phase) {
        downloadPhase = phase;
    }

    /**
     * Values are stored as given. The epoch changes only when the page flag flips, and showing the
     * page clears native interaction.
     */
    public synchronized void download(
            boolean page,
            String id,
            String title,
            int ready,
            long received,
            long total,
            double rate) {
        if (disabled) {
            return;
        }
        if (downloadPage != page) {
            downloadPage = page;
            epoch++;
        }
        this.downloadID = id;
        this.downloadTitle = title;
        this.workshopReady = ready;
        this.downloaded = received;
        this.downloadTotal = total;
        this.downloadRate = rate;
        if (page) {
            nativeInteraction = false;
        }
    }

    /**
     * Shows the queue state without a known position.
     */
    public synchronized void queueWaiting() {
        // Changes only the visible text; unlike queue it neither adds an activity line nor changes
        // the route.
        if (context != Context.SERVER || disabled) {
            return;
        }
        title = "\u6b63\u5728\u6392\u961f\u8fde\u63a5";
        stage = "\u6392\u961f";
        detail = "Esc / \u624b\u67c4 A \u53d6\u6d88\u6392\u961f";
    }

    /**
     * Forces BEHIND_UI; because the position is part of detail, each new position adds a separate
     * activity line.
     */
    public synchronized void queue(int position) {
        if (context != Context.SERVER || disabled || position < 0) {
            return;
        }
        route = Route.BEHIND_UI;
        queuePosition = position;
        title = "\u6b63\u5728\u6392\u961f\u8fde\u63a5";
        stage = "\u6392\u961f";
        detail = "\u6392\u961f\u4f4d\u7f6e  " + position + "  \u00b7  Esc / \u624b\u67c4 A \u53d6\u6d88\u6392\u961f";
        append(detail);
    }

    /**
     * Ends the session; with keepServer the record and generation survive, so owner values already
     * handed out stay valid.
     */
    public synchronized void handoff(boolean keepServer) {
        reset(Context.NONE, Route.NONE);
        if (!keepServer) {
            clearServer();
        }
    }

    public synchronized void worldBegin() {
        worldBegin(false, "", "", "");
    }

    /**
     * Server name and mod count are read before reset, which clears the visible copies. A save
     * load discards the server record, and a server load keeps it or starts one if none is live.
     */
    public synchronized void worldBegin(boolean server, String worldName, String worldMode, String worldMap) {
        if (disabled) {
            return;
        }
        String joinedName = server ? this.server.name : "";
        if (!server) {
            clearServer();
        } else if (!serverOperation) {
            clearServer();
            serverOperation = true;
        }
        int modCount = server ? this.server.mods : -1;
        reset(server ? Context.SERVER : Context.SAVE, Route.FULL);
        world = true;
        this.name = server ? joinedName : basename(worldName);
        this.mode = server ? "" : safe(worldMode, 80);
        this.map = safe(worldMap, 120);
        requestedMods = modCount;
        if (server) {
            workshopProjects = this.server.projects;
            // Fall back to the server's known map when no world map is given.
            if (this.map.isEmpty()) {
                this.map = this.server.map;
            } else {
                this.server.map = this.map;
                this.server.mapRank = 2;
            }
        }
        stage = "\u4e16\u754c";
        // Server loads start at stage 4 after the connection stages, save loads at 1.
        stageIndex = server ? 4 : 1;
        title = server ? "\u6b63\u5728\u52a0\u8f7d\u670d\u52a1\u5668\u4e16\u754c" : "\u6b63\u5728\u8f7d\u5165\u5b58\u6863";
        append(title);
    }

    /**
     * Last path segment after normalising backslashes, e.g. "C:\saves\World1" gives "World1".
     */
    private static String basename(String value) {
        String text = value == null ? "" : value.replace('\\', '/');
        return safe(text.substring(text.lastIndexOf('/') + 1), 96);
    }

    /**
     * Only while a world loads and not waiting; progress must satisfy 0 <= current <= total with
     * total > 0, and a repeat of the last line is not logged again.
     */
    public synchronized void conversion(boolean converting, int current, int total) {
        if (!world || waiting) {
            return;
        }
        if (!converting || current < 0 || total <= 0 || current > total) {
            return;
        }
        detail = "\u6b63\u5728\u8f6c\u6362\u4e16\u754c  " + current + " / " + total;
        if (detail.equals(lastConversion)) {
            return;
        }
        lastConversion = detail;
        append(detail);
    }

    /**
     * Same as handoff(false): no context and no server record.
     */
    public synchronized void worldEnd() {
        handoff(false);
    }

    public synchronized void waitingForInput() {
        handoff(false);
    }

    /**
     * Sanitizes to 140 characters and logs only when the text differs from the previous status.
     */
    public synchronized void worldStatus(String message) {
        if (!world || waiting || disabled || message == null || message.isBlank()) {
            return;
        }
        detail = safe(message, 140);
        if (detail.equals(lastWorldStatus)) {
            return;
        }
        lastWorldStatus = detail;
        append(detail);
    }

    /**
     * Null, empty, or a five-element array with a blank first entry clears the issue; any other
     * five-element array is copied; arrays of other lengths leave it unchanged.
     */
    public synchronized void issue(String[] value) {
        if (value == null || value.length == 0 || value.length == 5 && value[0].isBlank()) {
            issue = new String[0];
        } else if (value.length == 5) {
            issue = value.clone();
        }
    }

    /**
     * No method clears this flag, so once set most callbacks are ignored and snapshot stays
     * inactive.
     */
    public synchronized void disable() {
        disabled = true;
    }

    /**
     * True while the server download page is shown for the given generation and epoch.
     */
    synchronized boolean presentationCurrent(long owner, long token) {
        // Holds only if both the generation and epoch match, so any reset, page toggle or
        // interaction change since the token was taken makes it false.
        return route == Route.BEHIND_UI && context == Context.SERVER
                && !waiting && !disabled && !nativeInteraction
                && generation == owner && epoch == token && downloadPage;
    }

    /**
     * The server record is read inside the Snapshot constructor while this lock is still held, and
     * activity and issue are copied, so the result does not change when the model later changes.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(
                route != Route.NONE && !waiting && !disabled && !nativeInteraction,
                world,
                title,
                detail,
                stage,
                stageIndex,
                mods.size(),
                scripts.size(),
                activity.toArray(String[]::new),
                issue.clone(),
                (System.nanoTime() - began) / 1_000_000_000D,
                context,
                route,
                epoch,
                scannedResources,
                name,
                mode,
                map,
                workshopProjects,
                requestedMods,
                queuePosition,
                downloaded,
                downloadTotal,
                generation,
                server,
                downloadPage,
                downloadID,
                downloadTitle,
                workshopReady,
                downloadRate,
                downloadPhase);
    }

    /**
     * Immutable view of one moment. Count and progress fields use -1 for unknown, as in the model,
     * and worldDay, online and maxPlayers are -1 until known.
     */
    public static final class Snapshot {
        public final boolean active;
        public final boolean world;
        public final boolean downloadPage;
        public final String downloadID;
        public final String downloadTitle;
        public final String downloadPhase;
        public final int workshopReady;
        public final double downloadRate;
        public final String title;
        public final String detail;
        public final String stage;
        public final int stageIndex;
        public final int processedMods;
        public final int processedScripts;
        public final String[] activity;
        public final String[] issue;
        public final double elapsed;
        public final Context context;
        public final Route route;
        public final long epoch;
        public final long scannedResources;
        public final long downloaded;
        public final long downloadTotal;
        public final String name;
        public final String mode;
        public final String map;
        public final int workshopProjects;
        public final int requestedMods;
        public final int queuePosition;
        public final long generation;
        public final long worldDay;
        /** host:port of the server; empty when unknown. */
        public final String endpoint;
        public final String gameClock;
        /** In-game date as YYYY-MM-DD; empty until known. */
        public final String gameDate;
        public final int online;
        public final int maxPlayers;
        /** True once a server clock update has been received. */
        public final boolean clockObserved;

        Snapshot(
                boolean active,
                boolean world,
                String title,
                String detail,
                String stage,
                int stageIndex,
                int processedMods,
                int processedScripts,
                String[] activity,
                String[] issue,
                double elapsed,
                Context context,
                Route route,
                long epoch,
                long scannedResources,
                String name,
                String mode,
                String map,
                int workshopProjects,
                int requestedMods,
                int queuePosition,
                long downloaded,
                long downloadTotal,
                long generation,
                ServerInfo server,
                boolean downloadPage,
                String downloadID,
                String downloadTitle,
                int workshopReady,
                double downloadRate,
                String downloadPhase) {
            this.downloadPhase = downloadPhase;
            this.downloadPage = downloadPage;
            this.downloadID = downloadID;
            this.downloadTitle = downloadTitle;
            this.workshopReady = workshopReady;
            this.downloadRate = downloadRate;
            this.active = active;
            this.world = world;
            this.title = title;
            this.detail = detail;
            this.stage = stage;
            this.stageIndex = stageIndex;
            this.processedMods = processedMods;
            this.processedScripts = processedScripts;
            this.activity = activity;
            this.issue = issue;
            this.elapsed = elapsed;
            this.context = context;
            this.route = route;
            this.epoch = epoch;
            this.scannedResources = scannedResources;
            this.name = name;
            this.mode = mode;
            this.map = map;
            this.workshopProjects = workshopProjects;
            this.requestedMods = requestedMods;
            this.queuePosition = queuePosition;
            this.downloaded = downloaded;
            this.downloadTotal = downloadTotal;
            this.generation = generation;
            // Server fields are flattened here so callers never reach the mutable ServerInfo.
            this.endpoint = server.endpoint();
            this.online = server.online;
            this.maxPlayers = server.maximum;
            this.gameClock = server.clock;
            this.gameDate = server.date;
            this.worldDay = server.day;
            this.clockObserved = server.clockObserved;
        }
    }
}
