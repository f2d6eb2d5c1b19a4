/*
 * Tracks the state of one startup session in a shared LoadingModel and decides when and how to
 * draw a loading presentation over the game. Static entry points are called from game hooks for
 * phases, resources, mods, server connection, queue, world loading, workshop downloads, Lua
 * reloads, UI frames and buffer swaps; each reads the volatile model once, forwards to it and
 * usually does nothing when it is null. Game values are read by reflection, by field or getter
 * name, through the caller's class loader, and values that are missing or of the wrong type become
 * -1, "" or null. The generation from the model's snapshot, along with the connection owner, gates
 * asynchronous results and workshop state so work from an earlier connection is dropped. Drawing
 * happens before the buffer swap for the FULL route, or through queued backdrop tickets for a
 * SERVER context on the BEHIND_UI route, and any drawing failure disables the model through
 * failed.
 */
package ozl.startup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class StartupRuntime {
    /**
     * Replaced only by begin; every method copies it into a local first, so one call works against
     * a single model even if begin runs on another thread meanwhile.
     */
    private static volatile LoadingModel model;
    private static Session session;
    private static GameRenderer renderer;
    /**
     * nanoTime of the latest beforeSwap call, which idle uses to decide whether a swap is overdue.
     */
    private static long lastSwap;
    /**
     * Millisecond time of the last session issue read, used to throttle those reads in draw to one
     * per 250 ms.
     */
    private static long lastIssueRead;
    /**
     * Integer division gives 16_666_666 ns, about one 60 Hz frame.
     */
    private static final long IDLE_FRAME_NANOS = 1_000_000_000L / 60;
    /**
     * Millisecond timestamp handed to session.readIssue; menuReady, serverBegin, handoff and
     * worldBegin raise it to the current time, and begin sets it back to 0.
     */
    private static volatile long issueFloor;
    /**
     * Set only while draw runs, so beforeSwap, idle and queuedDraw do not start a second draw from
     * inside the first.
     */
    private static boolean drawing;
    private static boolean reportedFailure;
    /**
     * Per-thread scope of the UI state being rendered: "MENU", "QUEUE" or "" (no backdrop);
     * enterFrame saves it and exitFrame restores it.
     */
    private static final ThreadLocal<String> frame = new ThreadLocal<>();
    private static final NativeConnectionPresentation presentation = new NativeConnectionPresentation();
    /**
     * Per-thread pair: [0] is this frame's id from frameSequence and [1] becomes 1 once background
     * has queued a backdrop, which keeps it to at most one queued backdrop per frame.
     */
    private static final ThreadLocal<long[]> cpuFrame = new ThreadLocal<>();
    private static final AtomicLong frameSequence = new AtomicLong();
    /**
     * Connection object that last entered with phase "enter"; workshop, status and command
     * callbacks that do not come from this object are ignored.
     */
    private static volatile Object connectionOwner;
    /**
     * Connection whose handler is running on this thread; enterConnection and exitConnection push
     * and pop it, so nested dispatches restore the outer value.
     */
    private static final ThreadLocal<Object> connectionDispatch = new ThreadLocal<>();
    private static volatile WorkshopInteraction workshopInteraction;
    /**
     * Created when a workshop download becomes required; success is set by a matching Success
     * event, and background drops the record once the MENU page resolves after that.
     */
    private static final class WorkshopInteraction {
        final Object owner; final long generation; volatile boolean success;
        WorkshopInteraction(Object o,long g){owner=o;generation=g;}
    }
    private static WorkshopDownload download;
    /**
     * Set by queuedDraw when a download-page ticket meets a non-default framebuffer; the next
     * enterFrame consumes it and calls rejectWorkshop.
     */
    private static volatile boolean workshopRestorePending;
    
    /**
     * Undoes the workshop presentation and, if the model is showing the download page, clears the
     * download fields with blank and -1 values, turns native interaction back on and invalidates
     * the download, so a later install command cannot mark it installed.
     */
    private static void rejectWorkshop() {
        presentation.restoreWorkshop();
        LoadingModel current=model;
        if(current!=null && current.snapshot().downloadPage){
            current.download(false,"","",-1,-1L,-1L,-1D);
            current.nativeInteraction(true);
            if(download!=null)download.valid=false;
        }
    }

    /**
     * Results are tagged with the generation passed to request, and they go to whatever model is
     * current when the callback runs; nothing happens if there is no model.
     */
    private static final ServerQuery publicQuery = new ServerQuery((g, r) -> {
        LoadingModel m = model;
        if (m != null) m.publicInfo(g, r.name, r.map, r.players, r.maximum);
    });

    /**
     * Starts a fresh session: it cancels any pending server query, drops workshop, presentation
     * and owner state, then installs a new model, so results tied to the old model have nowhere to
     * land.
     */
    public static void begin(Session value) {
        publicQuery.cancel();
        presentation.restoreWorkshop();
        presentation.clear();
        download=null;workshopInteraction=null;connectionOwner=null;
        session = value;
        model = new LoadingModel();
        issueFloor = 0L;
    }

    /**
     * Returns null until begin has run.
     */
    public static LoadingModel.Snapshot snapshot() {
        LoadingModel current = model;
        return current == null ? null : current.snapshot();
    }

    public static void phase(String value) {
        LoadingModel current = model;
        if (current != null) {
            current.phase(value);
        }
    }

    /**
     * The hook name "initFonts" is recorded as "fonts"; value must be non-null because equals is
     * called on it.
     */
    public static void early(String value) {
        LoadingModel current = model;
        if (current != null) {
            current.early(value.equals("initFonts") ? "fonts" : value);
        }
    }

    /**
     * Each resource is stamped with the nanoTime of this call.
     */
    public static void resource(File file) {
        LoadingModel current = model;
        if (current != null) {
            current.resource(file, System.nanoTime());
        }
    }

    public static void translation(String folder, String localeCode) {
        LoadingModel current = model;
        if (current != null) {
            current.translation(folder, localeCode);
        }
    }

    public static void mod(String id) {
        LoadingModel current = model;
        if (current != null) {
            current.mod(id);
        }
    }

    public static void script(String file) {
        LoadingModel current = model;
        if (current != null) {
            current.script(file);
        }
    }

    /**
     * 0 when there is no model yet.
     */
    public static long generation() {
        LoadingModel.Snapshot current = snapshot();
        return current == null ? 0L : current.generation;
    }

    /**
     * Stops any server query; the floor timestamp and the marker line on standard output happen
     * only when a model exists.
     */
    public static void menuReady() {
        publicQuery.cancel();
        LoadingModel current = model;
        if (current != null) {
            issueFloor = System.currentTimeMillis();
            current.menuReady();
            System.out.println("[OZL-STARTUP-JAVA] game-menu");
        }
    }

    public static void serverBegin(String name) {
        serverBegin(name, "", "");
    }

    /**
     * Clears per-connection state as begin does but keeps the model. The port is parsed only when
     * shorter than 8 characters: " 16261 " trims to 16261, while null, "abc" or a longer string
     * leave 0.
     */
    public static void serverBegin(String name, String address, String port) {
        publicQuery.cancel();presentation.restoreWorkshop();presentation.clear();download=null;workshopInteraction=null;connectionOwner=null;
        LoadingModel current = model;
        if (current == null) return;
        issueFloor = System.currentTimeMillis();
        int parsed = 0;
        try {
            if (port != null && port.length() < 8) {
                parsed = Integer.parseInt(port.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        current.serverBegin(name, address == null ? "" : address.trim(), parsed);
        // A query starts only if the model recorded an endpoint for this server.
        startQuery(current, address, parsed);
    }

    /**
     * Skips when the address is null or the snapshot has no endpoint. A bracketed IPv6 literal
     * such as "[::1]" is sent as "::1", and the request carries the current generation.
     */
    private static void startQuery(LoadingModel current, String address, int port) {
        if (address == null || current.snapshot().endpoint.isEmpty()) {
            return;
        }
        String clean = address.trim();
        if (clean.startsWith("[") && clean.endsWith("]")) {
            clean = clean.substring(1, clean.length() - 1);
        }
        publicQuery.request(current.snapshot().generation, clean, port);
    }

    /**
     * Reads the static fields "ip" and "port" from the connection's class; if they are missing
     * they arrive as "" and -1, and the endpoint is recorded under the current generation before a
     * query is tried.
     */
    public static void coopConnected(Object connection) {
        LoadingModel current = model;
        if (current == null || connection == null) return;
        Class<?> type = connection.getClass();
        String address = string(type, "ip");
        int port = number(type, null, "port");
        current.endpoint(current.snapshot().generation, address, port);
        startQuery(current, address, port);
    }

    /**
     * With summary true the public query keeps running, and only a non-summary handoff cancels it;
     * workshop and owner state are cleared either way.
     */
    public static void handoff(boolean summary) {
        if (!summary) publicQuery.cancel();
        presentation.restoreWorkshop();
        presentation.clear();
        download=null;workshopInteraction=null;connectionOwner=null;
        LoadingModel current = model;
        if (current != null) {
            issueFloor = System.currentTimeMillis();
            current.handoff(summary);
        }
    }

    /**
     * Order matters here: the server stage is resumed before the model enters the queue-waiting
     * state.
     */
    public static void queueBegin() {
        LoadingModel current = model;
        if (current != null) {
            current.serverResume();
            current.queueWaiting();
        }
    }

    public static void queue(int position) {
        LoadingModel current = model;
        if (current != null) {
            current.queue(position);
        }
    }

    /**
     * Accepts only boxed integral types, and Long values outside int range become -1
     * (3_000_000_000L gives -1); null, Double and anything else also give -1.
     */
    private static int integer(Object value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            long number = ((Number) value).longValue();
            return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : -1;
        }
        return -1;
    }

    /**
     * Dropped if the model moved to another generation. The position is applied even when the map
     * is null, and missing keys reach the model as -1.
     */
    public static void queueInformation(long generation, int position, HashMap<?, ?> source) {
        LoadingModel current = model;
        if (current == null || current.snapshot().generation != generation) return;
        current.queue(position);
        if (source == null) return;
        current.queueInformation(generation,integer(source.get("countPlayers")),integer(source.get("maxPlayers")),
            integer(source.get("Year")),integer(source.get("Month")),integer(source.get("Day")),
            integer(source.get("Hour")),integer(source.get("Minutes")));
    }

    /**
     * Resolves game classes through the server object's loader; reflection failures are ignored
     * and leave the model unchanged.
     */
    public static void serverTime(Object server, long generation) {
        if (server == null) return;
        try { readClock(server.getClass().getClassLoader(), generation); } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * Calls a public no-argument method by name; a non-integral result becomes -1.
     */
    private static int getter(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        return integer(type.getMethod(name).invoke(target));
    }

    /**
     * Needs the static "instance" of the time class and a Double world age; otherwise it returns
     * quietly. Both lookups happen before the model is updated, and all five calendar getters run
     * before serverClock.
     */
    private static void readClock(ClassLoader loader, long generation) throws ReflectiveOperationException {
        LoadingModel current = model;
        if (current == null || current.snapshot().generation != generation) return;
        Class<?> time = gameType("zombie.GameTime", loader);
        Object instance = read(time, null, "instance");
        if (instance == null) return;
        Object age = time.getMethod("getWorldAgeHours").invoke(instance);
        if (!(age instanceof Double)) return;
        current.serverClock(generation,getter(time,instance,"getYear"),getter(time,instance,"getMonth"),getter(time,instance,"getDay"),getter(time,instance,"getHour"),getter(time,instance,"getMinutes"),(Double)age);
    }

    /**
     * Refreshes only after the snapshot reports the clock was observed at least once.
     */
    private static void refreshClock(ClassLoader loader) throws ReflectiveOperationException {
        LoadingModel.Snapshot current = snapshot();
        if (current == null || !current.clockObserved) return;
        readClock(loader, current.generation);
    }

    /**
     * Stores the server's maximum player count under the given generation; stale generations, a
     * missing instance or reflection failures change nothing.
     */
    public static void serverOptions(Object options, long generation) {
        LoadingModel current = model;
        if (current == null || options == null || current.snapshot().generation != generation) return;
        try {
            Class<?> type = gameType("zombie.network.ServerOptions", options.getClass().getClassLoader());
            Object instance = read(type, null, "instance");
            if (instance == null) return;
            current.maximum(generation, getter(type, instance, "getMaxPlayers"));
        } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * Looks only at fields declared on the given class itself, not inherited ones; instance is
     * null for static fields. Any reflective or runtime failure yields null, which callers treat
     * as missing.
     */
    private static Object read(Class<?> type, Object instance, String name) {
        try {
            Field field = type.getDeclaredField(name);
            if (!field.canAccess(instance)) field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * True only for a Boolean TRUE value, so a missing field reads as false.
     */
    private static boolean flag(Class<?> type, String name) {
        return Boolean.TRUE.equals(read(type, null, name));
    }

    /**
     * Only an Integer counts; a Long or missing field gives -1.
     */
    private static int number(Class<?> type, Object instance, String name) {
        Object value = read(type, instance, name);
        return value instanceof Integer ? (Integer) value : -1;
    }

    private static String string(Class<?> type, String name) {
        Object value = read(type, null, name);
        return value instanceof String ? (String) value : "";
    }

    /**
     * -1 for null or anything that is not an ArrayList, which keeps it apart from a real empty
     * list (0).
     */
    @SuppressWarnings("unchecked")
    private static int listSize(Object value) {
        return value instanceof ArrayList ? ((ArrayList<Object>) value).size() : -1;
    }

    /**
     * Loads without initializing, so a lookup alone does not run the game class's static
     * initializers.
     */
    private static Class<?> gameType(String name, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    /**
     * The static "client" flag has to be a Boolean; otherwise the startup presentation is handed
     * off. Single player cancels the query and passes save world, mode and core map, while
     * multiplayer passes blanks and the client's map.
     */
    public static void worldBegin(Object loading) {
        LoadingModel current = model;
        if (current == null || loading == null) return;
        issueFloor = System.currentTimeMillis();
        try {
            ClassLoader loader = loading.getClass().getClassLoader();
            Class<?> client = gameType("zombie.network.GameClient", loader);
            Class<?> core = gameType("zombie.core.Core", loader);
            Object raw = read(client, null, "client");
            if (!(raw instanceof Boolean)) {
                current.handoff(false);
                return;
            }
            boolean multi = (Boolean) raw;
            if (!multi) publicQuery.cancel();
            current.worldBegin(
                multi,
                multi ? "" : string(core, "gameSaveWorld"),
                multi ? "" : string(core, "gameMode"),
                multi ? string(client, "gameMap") : string(core, "gameMap"));
            refreshServer(loader);
            refreshClock(loader);
        } catch (ReflectiveOperationException e) {
            // Any missing game class ends the presentation instead of leaving it half updated.
            handoff(false);
        }
    }

    public static void worldEnd() {
        publicQuery.cancel();
        LoadingModel current = model;
        if (current != null) {
            current.worldEnd();
        }
    }

    /**
     * Ends the world phase unless "done" reads as Boolean false, so a missing field also ends it.
     */
    public static void worldSent(Class<?> loading) {
        Object raw = read(loading, null, "done");
        if (!(raw instanceof Boolean) || Boolean.TRUE.equals(raw)) worldEnd();
    }

    /**
     * Runs only during the world phase. If any of the four static flags is true or unreadable the
     * presentation is handed off, and "done" being true is also treated as the end.
     */
    public static void worldFrame(Object loading) {
        LoadingModel current = model;
        if (current == null || loading == null || !current.snapshot().world) return;
        Class<?> type = loading.getClass();
        for (String flag : new String[]{"worldVersionError", "unexpectedError", "playerWrongIP", "done"}) {
            Object value = read(type, null, flag);
            if (!(value instanceof Boolean) || Boolean.TRUE.equals(value)) {
                handoff(false);
                return;
            }
        }
        try {
            ClassLoader loader = type.getClassLoader();
            // A server disconnect, or a flag that cannot be read, also ends the presentation.
            Object disconnected = read(gameType("zombie.GameWindow", loader), null, "serverDisconnected");
            if (!(disconnected instanceof Boolean) || Boolean.TRUE.equals(disconnected)) {
                handoff(false);
                return;
            }
            current.worldStatus(string(type, "gameLoadingString"));
            current.conversion(flag(type, "convertingWorld"), number(type, null, "convertingFileCount"),
                number(type, null, "convertingFileMax"));
            refreshServer(loader);
            refreshClock(loader);
        } catch (ReflectiveOperationException e) {
            handoff(false);
        }
    }

    /**
     * Only in the SERVER context; the map falls back to the core's value when the client's is
     * blank, and the mod count is -1 without a client instance.
     */
    private static void refreshServer(ClassLoader loader) throws ReflectiveOperationException {
        LoadingModel current = model;
        if (current == null || current.snapshot().context != LoadingModel.Context.SERVER) return;
        Class<?> client = gameType("zombie.network.GameClient", loader);
        Class<?> core = gameType("zombie.core.Core", loader);
        Object instance = read(client, null, "instance");
        String map = string(client, "gameMap");
        if (map.isBlank()) map = string(core, "gameMap");
        current.serverStats(map, instance == null ? -1 : listSize(read(client, instance, "serverMods")));
    }

    /**
     * Acts only for the owning connection. "Exit" hands off with a summary. The four workshop
     * states also report the item list size, a pending download of this owner and generation is
     * published, and the workshop presentation is undone once the download page is gone.
     */
    public static void connectionState(Object connection) {
        LoadingModel current = model;
        if (current == null || connection == null || connection != connectionOwner) return;
        Class<?> connectionType = connection.getClass();
        Object raw = read(connectionType, connection, "state");
        if (!(raw instanceof Enum<?>)) return;
        String state = ((Enum<?>) raw).name();
        if (state.equals("Exit")) {
            handoff(true);
            return;
        }
        int items = (state.equals("WorkshopQuery")||state.equals("WorkshopConfirm")||state.equals("ServerWorkshopItemScreen")||state.equals("WorkshopUpdate")) ? listSize(read(connectionType,connection,"workshopItems")) : -1;
        current.serverStage(state, items, -1);
        WorkshopDownload pending=download;
        if(pending!=null && pending.owner==connection && pending.generation==current.snapshot().generation){
            pending.publish(current,System.nanoTime());
            if(!current.snapshot().downloadPage)presentation.restoreWorkshop();
        }
        // Start and TestTCP stop before stats are gathered; the mod count is read only at Finish.
        if (state.equals("Start") || state.equals("TestTCP")) return;
        try {
            Class<?> client = gameType("zombie.network.GameClient", connectionType.getClassLoader());
            Object instance = read(client, null, "instance");
            current.serverStats(string(client, "gameMap"),
                state.equals("Finish") && instance != null ? listSize(read(client, instance, "serverMods")) : -1);
        } catch (ReflectiveOperationException ignored) {}
    }
    /**
     * Returns the previous dispatch value for exitConnection to restore. On "enter", a new owner
     * different from the old one drops the old owner's workshop state before taking over.
     */
    public static Object enterConnection(Object connection,String phase){
        Object old=connectionDispatch.get();
        if(phase.equals("enter")){
            if(connectionOwner!=null && connectionOwner!=connection){rejectWorkshop();download=null;workshopInteraction=null;}
            connectionOwner=connection;
        }
        connectionDispatch.set(connection);
        return old;
    }
    /**
     * A failure from the owner ends the presentation; the finally block restores the outer
     * dispatch, or removes the entry so the thread keeps no reference.
     */
    public static void exitConnection(Object connection,Object old,Throwable failure){
        try{
            if(failure==null)connectionState(connection);
            else if(connection==connectionOwner)handoff(false);
        }finally{
            if(old==null)connectionDispatch.remove();else connectionDispatch.set(old);
        }
    }
    public static void sync(){LoadingModel c=model;if(c!=null)c.serverStage("Loading",-1,-1);}
    /**
     * Token carried from luaReloadBegin to luaReloadEnd.
     */
    private static final class LuaReload{final LoadingModel model;final long generation;final long epoch;LuaReload(LoadingModel m,long g,long e){model=m;generation=g;epoch=e;}}

    /**
     * Only while this thread is dispatching the owning connection in "ConnectedToServer". An epoch
     * of 0 means the model declined, and then no workshop state is cleared.
     */
    public static Object luaReloadBegin(String state){
        LoadingModel current=model;Object owner=connectionOwner;
        if(current==null||owner==null||connectionDispatch.get()!=owner||!"ConnectedToServer".equals(state))return null;
        long generation=current.snapshot().generation;long epoch=current.serverLuaReloadBegin();
        if(epoch==0L)return null;
        presentation.restoreWorkshop();presentation.clear();download=null;workshopInteraction=null;
        return new LuaReload(current,generation,epoch);
    }
    /**
     * Ignored if begin replaced the model since the reload started; success means nothing was
     * thrown.
     */
    public static void luaReloadEnd(Object context,Throwable thrown){
        if(!(context instanceof LuaReload reload)||model!=reload.model)return;
        reload.model.serverLuaReloadEnd(reload.generation,reload.epoch,thrown==null);
    }

    public static void queueUpdate(Object interaction) {
        // Reads "cancel" as a static field of the interaction's class.
        if (interaction != null && flag(interaction.getClass(), "cancel")) handoff(false);
    }

    public static void queueRedirect(Object state) {
        // A summary handoff only when redirected to the game loading state.
        handoff(state != null && state.getClass().getName().equals("zombie.gameStates.GameLoadingState"));
    }

    public static void connectionEvent(String event) {
        switch (event) {
            case "Failed":
            case "Disconnected":
            case "Disconnecting":
            case "ClientVersionMismatch":
                handoff(false);
                break;
            default:
                break;
        }
    }

    /**
     * Carried from statusBefore to statusAfter so the status is read from the same page lease and
     * label.
     */
    private static final class StatusObservation {
        final Object owner; final NativeConnectionPresentation.Lease page; final Object label;
        StatusObservation(Object owner,NativeConnectionPresentation.Lease page,Object label){this.owner=owner;this.page=page;this.label=label;}
    }

    private static boolean passiveState(String state) {
        switch (state) {
            case "Connecting":case "GettingServerInfo":case "UDPConnecting":
            case "SteamConnecting":case "AuthPending":case "ConnectionPending":
            case "TestTCP":case "Connected":case "ConnectionImmediately":
            case "ApplyRequest":return true;
            default:return false;
        }
    }

    /**
     * Only calls from the Lua event manager count. A passive event name qualifies, a "Message"
     * qualifies when its state is passive, and a "FormatMessage" qualifies for "PlaceInQueue" with
     * select in 0..255, e.g. 300 fails. The snapshot must be active SERVER/BEHIND_UI and any owner
     * must share the caller's loader.
     */
    public static Object statusBefore(Class<?> caller,Object name,Object state,Object select) {
        if (caller == null || !caller.getName().equals("zombie.Lua.LuaEventManager")
                || !(name instanceof String)) return null;
        String event = (String) name; Object owner=connectionOwner;
        boolean eligible = passiveState(event);
        if(event.equals("Message"))eligible=state instanceof String&&passiveState((String)state);
        if(event.equals("FormatMessage"))eligible="PlaceInQueue".equals(state)&&integer(select)>=0&&integer(select)<=255;
        LoadingModel.Snapshot current = snapshot(); ClassLoader loader=caller.getClassLoader();
        if (eligible && current != null && current.active
                && current.context == LoadingModel.Context.SERVER
                && current.route == LoadingModel.Route.BEHIND_UI
                && loader!=null && (owner==null || owner.getClass().getClassLoader()==loader)) {
            NativeConnectionPresentation.Lease page=presentation.statusPage(loader,current);
            Object label=presentation.statusIdentity(page);
            return page!=null&&label!=null?new StatusObservation(owner,page,label):null;
        }
        return null;
    }

    /**
     * Dropped if the owner changed since statusBefore; only a non-empty status reaches the model,
     * tagged with the snapshot generation.
     */
    public static void statusAfter(Object observation) {
        if(!(observation instanceof StatusObservation)||((StatusObservation)observation).owner!=connectionOwner)return;
        LoadingModel current=model;if(current==null)return;
        LoadingModel.Snapshot snapshot=current.snapshot();
        String status=presentation.statusAfter(((StatusObservation)observation).page,snapshot,((StatusObservation)observation).label);
        if(!status.isEmpty())current.nativeStatus(snapshot.generation,status);
    }

    /**
     * The generation captured here lets commandAfter drop commands that outlived their connection.
     */
    public static long commandBefore(){return generation();}

    /**
     * A failed command from the owner undoes the workshop view and "disconnect" ends the
     * presentation. "install" sets installed only when the download is still valid, belongs to
     * this owner and generation, and is in WorkshopUpdate.
     */
    public static void commandAfter(Object owner,String command,long generation,Throwable failure) {
        if (failure!=null){
            if(owner==connectionOwner) rejectWorkshop();
            return;
        }
        if ("disconnect".equals(command)) {
            handoff(false);
            return;
        }
        WorkshopDownload pending=download;
        if (failure==null && "install".equals(command) && pending!=null && pending.valid
                && pending.owner == owner && owner == connectionOwner
                && pending.generation == generation
                && generation() == generation && pending.state("WorkshopUpdate"))
            pending.installed=true;
    }

    /**
     * "Required" starts a new download, owned only if the owner is dispatching, plus an
     * interaction record. "Details" and "Progress" need the dispatching owner and current
     * generation. "Success" needs the owner's live state to be WorkshopUpdate, then clears the
     * download and moves to CheckMods. Other events are ignored.
     */
    public static void workshopEvent(Object event,Object items,Object received,Object total) {
        LoadingModel current=model; if(current==null||!(event instanceof String))return;
        switch((String)event){
            case "Required":
                presentation.restoreWorkshop();download=new WorkshopDownload(connectionDispatch.get()==connectionOwner?connectionOwner:null,current.snapshot().generation,items);
                current.workshop(listSize(items),-1L,-1L);workshopInteraction=new WorkshopInteraction(connectionOwner,current.snapshot().generation);presentation.clear();current.nativeInteraction(true);break;
            case "Details":
                WorkshopDownload pending=download;if(pending!=null && pending.owner==connectionDispatch.get() && pending.owner==connectionOwner && pending.generation==generation())pending.details(items);break;
            case "Progress":
                WorkshopDownload active=download;if(active!=null && active.owner==connectionDispatch.get() && active.owner==connectionOwner && active.generation==generation())active.progress(items,received,total,System.nanoTime());break;
            case "Success":
                WorkshopInteraction success=workshopInteraction;if(success!=null&&success.owner!=null&&success.owner==connectionOwner&&success.owner==connectionDispatch.get()&&success.generation==current.snapshot().generation&&read(connectionOwner.getClass(),connectionOwner,"state") instanceof Enum<?> state&&state.name().equals("WorkshopUpdate")){success.success=true;download=null;current.download(false,"","",-1,-1L,-1L,-1D);presentation.restoreWorkshop();current.nativeInteraction(true);current.serverStage("CheckMods",-1,-1);}break;
            case "Error":handoff(false);break;
        }
    }

    /**
     * The three listed events map to fixed status texts; any other event passes an empty text to
     * worldStatus.
     */
    public static void worldEvent(String event) {
        LoadingModel current = model;
        if (current == null) return;
        String text = "";
        switch (event) {
            case "OnLoadedTileDefinitions":
                text = "\u5df2\u8bfb\u53d6\u5730\u5f62\u5b9a\u4e49";
                break;
            case "OnLoadedMapZones":
                text = "\u5df2\u8bfb\u53d6\u5730\u56fe\u533a\u57df";
                break;
            case "OnGameTimeLoaded":
                text = "\u5df2\u8bfb\u53d6\u4e16\u754c\u65f6\u95f4";
                break;
            default:
                break;
        }
        current.worldStatus(text);
    }

    /**
     * Consumes a pending restore first, then undoes the workshop view unless an active download
     * page is shown. Each frame gets a new id with nothing accepted yet, and only the main screen
     * and queue states get a backdrop scope.
     */
    public static String enterFrame(String name) {
        String previous = frame.get();
        if(workshopRestorePending){workshopRestorePending=false;rejectWorkshop();}
        if((snapshot()==null||!snapshot().active||!snapshot().downloadPage))presentation.restoreWorkshop();
        presentation.clear();cpuFrame.set(new long[]{frameSequence.incrementAndGet(),0L});
        frame.set(name.equals("zombie.gameStates.MainScreenState") ? "MENU" :
            name.equals("zombie.gameStates.LoadingQueueState") ? "QUEUE" : "");
        return previous;
    }

    /**
     * Clears the frame id, so acceptedFrame is false outside a frame, and restores the outer scope
     * or removes it.
     */
    public static void exitFrame(String previous) {
        presentation.clear();cpuFrame.remove();
        if (previous == null) {
            frame.remove();
        } else {
            frame.set(previous);
        }
    }

    /**
     * True only for this thread's current frame id after background queued its backdrop.
     */
    static boolean acceptedFrame(long id){long[] f=cpuFrame.get();return f!=null&&f[0]==id&&f[1]!=0L;}

    public static boolean skipElement(Object element) {
        return presentation.skipElement(element);
    }

    /**
     * Also clears per-frame presentation state after undoing the workshop view.
     */
    static void rejectWorkshopRows(){rejectWorkshop();presentation.clear();}
    static boolean workshopList(Object element){return presentation.workshopList(element);}
    static boolean workshopPresentationCurrent(long generation,long epoch){LoadingModel m=model;return m!=null&&m.presentationCurrent(generation,epoch);}
    /**
     * Requires the download to belong to the current owner and generation, to come from the given
     * loader and to report itself as present.
     */
    static boolean ownsWorkshop(ClassLoader loader,long generation){WorkshopDownload d=download;return d!=null&&d.owner==connectionOwner&&d.generation==generation&&d.owner.getClass().getClassLoader()==loader&&d.present();}
    public static boolean skipWorkshopTitle(Object element,String text,double x,double y){return presentation.skipWorkshopTitle(element,text,x,y);}
    public static boolean skipQueue(Object element) {
        return presentation.skipQueue(element);
    }

    /**
     * kind must name a Kind constant; valueOf throws IllegalArgumentException otherwise.
     */
    public static boolean skipTexture(Object image, Object texture, String kind) {
        return presentation.skipTexture(image, texture, NativeConnectionPresentation.Kind.valueOf(kind));
    }

    public static void endFrameUI(Object core) {
        // At this hook, only the QUEUE scope draws its backdrop.
        if ("QUEUE".equals(frame.get())) {
            background(core);
        }
    }

    /**
     * Only for an active SERVER/BEHIND_UI snapshot with a non-empty scope, and at most once per
     * frame. A pending download is published and the snapshot re-read. A finished interaction is
     * cleared once the MENU page resolves. A UI FBO flag that is not exactly false, or a download
     * page without a lease, undoes the workshop view; otherwise a ticket is queued and the frame
     * is marked accepted.
     */
    public static void background(Object api) {
        LoadingModel.Snapshot current = snapshot();
        String active = frame.get();
        if (current == null || current.context != LoadingModel.Context.SERVER
                || current.route != LoadingModel.Route.BEHIND_UI || active == null || active.isEmpty() || api == null) {
            return;
        }
        long[] cpuState=cpuFrame.get();if(cpuState==null||cpuState[1]!=0L)return;
        WorkshopDownload pending = download;
        if (current.downloadPage && pending != null && pending.owner == connectionOwner
                && pending.generation==current.generation) {
            pending.publish(model, System.nanoTime());
            current = snapshot();
        }
        WorkshopInteraction success=workshopInteraction;
        if(success!=null&&success.success&&success.owner==connectionOwner&&success.generation==current.generation&&active.equals("MENU")&&presentation.resolve(api.getClass().getClassLoader(),current,0L,false)!=null){model.nativeInteraction(false);workshopInteraction=null;current=snapshot();}
        if (!current.active) return;
        try {
            ClassLoader loader = api.getClass().getClassLoader();
            Class<?> ui = gameType("zombie.ui.UIManager", loader);
            Object raw = read(ui, null, "useUiFbo");
            if (!Boolean.FALSE.equals(raw)) { rejectWorkshop(); return; }
            NativeConnectionPresentation.Lease page=presentation.resolve(loader,current,cpuState[0],active.equals("QUEUE"));
            if(current.downloadPage&&page==null){rejectWorkshop();return;}
            if(QueuedBackdrop.enqueue(loader,new QueuedBackdrop.Ticket(current,active,page))){cpuState[1]=1L;presentation.accept(page);}else rejectWorkshop();
        } catch (Throwable e) {
            failed(e);
        }
    }

    /**
     * True when the game display exists and this thread has GL capabilities; any error counts as
     * no context.
     */
    private static boolean currentContext() {
        try {
            return GameDisplay.created() && GL.getCapabilities() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A ticket is drawn only if generation and epoch still match the live snapshot, the route is
     * still BEHIND_UI and no draw is in progress, so tickets queued before a reset or reload are
     * discarded.
     */
    public static void queuedDraw(QueuedBackdrop.Ticket ticket) {
        try {
            LoadingModel.Snapshot current = snapshot();
            if (ticket == null || current == null || !current.active ||
                current.generation != ticket.state.generation ||
                current.epoch != ticket.state.epoch ||
                current.context != LoadingModel.Context.SERVER ||
                current.route != LoadingModel.Route.BEHIND_UI ||
                (!ticket.scope.equals("MENU") && !ticket.scope.equals("QUEUE")) ||
                drawing || !currentContext()) return;
            // Only draw into the default framebuffer.
            if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != 0) { if(ticket.state.downloadPage)workshopRestorePending=true; return; }
            // statusBottom and cancelTop come from the ticket, so the drawing keeps out of the
            // native status and cancel areas.
            draw(ticket.state, ticket.statusBottom, ticket.cancelTop);
        } catch (Throwable e) {
            failed(e);
        }
    }

    private static void draw(LoadingModel.Snapshot snapshot) throws Exception { draw(snapshot,0D,0D); }

    /**
     * Issue reads are throttled: calls at 0, 100 and 260 ms read at 0 and 260. The renderer is
     * made on first use, used memory is total minus free heap, and finally clears drawing even if
     * rendering throws.
     */
    private static void draw(LoadingModel.Snapshot snapshot, double statusBottom, double cancelTop) throws Exception {
        drawing = true;
        try {
            LoadingModel current = model;
            long now = System.currentTimeMillis();
            if (now - lastIssueRead >= 250L) {
                lastIssueRead = now;
                current.issue(session.readIssue(now, issueFloor));
            }
            if (renderer == null) {
                renderer = new GameRenderer();
            }
            Runtime runtime = Runtime.getRuntime();
            renderer.draw(snapshot, session, runtime.totalMemory() - runtime.freeMemory(),
                runtime.maxMemory(), statusBottom, cancelTop);
        } finally {
            drawing = false;
        }
    }

    /**
     * Records the swap time even when nothing is drawn; drawing here is only for the FULL route.
     */
    public static void beforeSwap() {
        lastSwap = System.nanoTime();
        LoadingModel.Snapshot current = snapshot();
        if (current == null || drawing ||
            !current.active || current.route != LoadingModel.Route.FULL || !currentContext()) return;
        try {
            draw(current);
        } catch (Throwable e) {
            failed(e);
        }
    }

    /**
     * If the game has not swapped for a frame interval, swaps itself to keep the FULL presentation
     * moving: a swap 10 ms ago skips, one 20 ms ago swaps.
     */
    public static void idle() {
        LoadingModel.Snapshot current = snapshot();
        if (current == null || drawing ||
            !current.active || current.route != LoadingModel.Route.FULL) {
            return;
        }
        if (System.nanoTime() - lastSwap < IDLE_FRAME_NANOS || !currentContext()) return;
        try {
            GameDisplay.swap();
        } catch (Throwable e) {
            failed(e);
        }
    }

    /**
     * Turns the presentation off for the model and cancels queries; only the first failure is
     * printed, by exception class name.
     */
    public static void failed(Throwable thrown) {
        publicQuery.cancel();
        LoadingModel current = model;
        if (current != null) {
            current.disable();
        }
        if (!reportedFailure) {
            reportedFailure = true;
            System.err.println("[OZL-STARTUP-JAVA] presentation disabled: " +
                thrown.getClass().getSimpleName());
        }
    }

}
