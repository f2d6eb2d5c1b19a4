/*
 * Decides, per thread, whether the screen shows exactly the main screen's connect-to-server page
 * or its workshop download page, and if so records a Lease that lets callers skip drawing chosen
 * native elements. resolve and statusPage build a Lease by reflective walks over Lua tables and
 * their Java elements in the supplied loader, checking types, visibility and exact child sets.
 * accept stores the Lease in a thread-local, and every skip query re-checks it through valid()
 * before answering. The workshop path also moves and shrinks the page's list and label, keeping
 * positions in a shared WorkshopGeometry that restoreWorkshop puts back.
 */
package ozl.startup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Recognises the native connection page of the main screen, or the server workshop download page,
 * by reflection through a caller-supplied ClassLoader.
 *
 * <p>Every check re-resolves the ConnectToServer -> MainScreen chain before a lease is taken or
 * continued. A stale or ambiguous value can only decline the lease.</p>
 */
public final class NativeConnectionPresentation {
    /**
     * Draw-call kinds that skipTexture tells apart: SCALED covers the main logo and null-texture
     * fills, COLOR the two arrow textures, ASPECT the loading background.
     */
    public enum Kind { SCALED, COLOR, ASPECT }

    /**
     * Keys on the ConnectToServer table whose elements must exist, be childless, and be ISLabel
     * or, for richText, ISRichTextPanel; they form the decoration set that skipElement hides.
     */
    private static final String[] DECORATION = {
        "title", "serverName1", "serverName", "userName1", "userName", "richText" };
    /**
     * Optional main screen controls: when present they are allowed as children of main, with no
     * visibility requirement.
     */
    private static final String[] CHROME = { "reportBug", "termsOfService", "versionBtn", "resetLua" };
    /**
     * Other main screen pages; each one present must be hidden for a lease to form, and it is then
     * recorded in hiddenPages and checked again on every validation.
     */
    private static final String[] PAGES = {
        "bottomPanel", "charCreationMain", "charCreationProfession", "sandOptions",
        "onlineCoopScreen", "soloScreen", "creditsScreen", "loadScreen", "worldSelect",
        "mapSpawnSelect", "modSelect", "bootstrapConnectPopup", "serverConnectPopup",
        "multiplayer", "lastStandPlayerSelect", "workshopSubmit", "serverWorkshopItem",
        "serverSettingsScreen", "mainOptions", "scoreboard", "inviteFriends",
        "modListDetail", "seedLabel", "threeD", "demoMessagePanel" };

    /**
     * Per-thread so each thread answers skip queries only from the lease it accepted itself;
     * accept sets it and clear removes it.
     */
    private final ThreadLocal<Lease> current = new ThreadLocal<>();
    /**
     * Not thread-local: one instance holds the original and applied workshop positions, and it is
     * only replaced after restoreWorkshop has nulled it.
     */
    private WorkshopGeometry workshopGeometry;

    /**
     * Identities captured at resolve time; later validation compares live state against these
     * fields by reference, so any replaced table or element ends the lease.
     */
    public static final class Lease {
        final ClassLoader loader;
        final Object environment;
        final Object mainTable;
        final Object connectTable;
        final Object main;
        final Object connect;
        final Object logo;
        final Object background;
        final Object arrowBG;
        final Object arrowFG;
        final Object queue;
        final Set<Object> decoration;
        final Set<Object> allowedMain;
        final Set<Object> allowedConnection;
        final Set<Object> hiddenPages;
        /**
         * generation and epoch come from the snapshot and must still match the runtime's snapshot;
         * frame is checked with StartupRuntime.acceptedFrame.
         */
        final long generation;
        final long epoch;
        final long frame;
        final boolean queueScope;
        final boolean workshopScope;
        /**
         * Fractions of main screen height: with connect y 100, label y 300 and height 20, screen
         * height 800, statusBottom is 420/800 = 0.525; backBtn y 500 gives cancelTop 600/800 =
         * 0.75. Workshop leases carry 0 for both.
         */
        public final double statusBottom;
        public final double cancelTop;

        Lease(ClassLoader loader, Object environment, Object mainTable, Object connectTable,
            Object main, Object connect, Object logo, Object background, Object arrowBG, Object arrowFG, Object queue,
            Set<Object> decoration, Set<Object> allowedMain, Set<Object> allowedConnection,
            Set<Object> hiddenPages, LoadingModel.Snapshot snapshot, long frame, boolean queueScope,
            double statusBottom, double cancelTop) {
            this.loader = loader; this.environment = environment; this.mainTable = mainTable;
            this.connectTable = connectTable; this.main = main; this.connect = connect;
            this.logo = logo; this.background = background; this.arrowBG = arrowBG; this.arrowFG = arrowFG;
            this.queue = queue; this.decoration = decoration; this.allowedMain = allowedMain;
            this.allowedConnection = allowedConnection; this.hiddenPages = hiddenPages;
            this.generation = snapshot.generation; this.epoch = snapshot.epoch;
            this.frame = frame; this.queueScope = queueScope; this.workshopScope = snapshot.downloadPage;
            this.statusBottom = statusBottom; this.cancelTop = cancelTop;
        }
    }

    private static Class<?> type(String name, ClassLoader loader) throws Exception {
        // Passing false for initialisation means looking up a class never runs its static
        // initialisers.
        return Class.forName(name, false, loader);
    }

    private static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Checks access against null because only static fields are read; private ones are opened
        // before reading.
        if (!field.canAccess(null)) field.setAccessible(true);
        return field.get(null);
    }

    private static Object raw(Object table, String key) throws Exception {
        // Uses the table's own rawget, so the read bypasses any metatable lookup.
        return table.getClass().getMethod("rawget", Object.class).invoke(table, key);
    }

    private static Object element(Object table) throws Exception {
        if (table == null) return null;
        Object element = raw(table, "javaObject");
        // The element's getTable must return this very table by reference; a mismatch throws,
        // which every caller's catch turns into a decline. A null table gives null, not an error.
        if (element == null || element.getClass().getMethod("getTable").invoke(element) != table) {
            throw new IllegalStateException("native identity");
        }
        return element;
    }

    private static boolean visible(Object element) throws Exception {
        Object value = element.getClass().getMethod("isVisible").invoke(element);
        // Anything other than a Boolean throws rather than being read as hidden.
        if (!(value instanceof Boolean)) throw new IllegalStateException("visibility");
        return Boolean.TRUE.equals(value);
    }

    private static Set<Object> identities() {
        // Identity-based so two distinct controls are never merged by an overridden equals.
        return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    }

    private static double number(Object table, String key) throws Exception {
        Object value = raw(table, key);
        // Rejects non-numbers, NaN and infinities, so later arithmetic and comparisons only see
        // finite values.
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
            throw new IllegalStateException("native geometry");
        }
        return ((Number) value).doubleValue();
    }

    private static List<?> children(Object element) throws Exception {
        Object value = element.getClass().getMethod("getControls").invoke(element);
        // Requires the controls list to be an ArrayList instance; any other result throws.
        if (!(value instanceof ArrayList)) throw new IllegalStateException("native controls");
        return (List<?>) value;
    }

    private static void exactChildren(Object element, Set<Object> allowed, boolean visibleOnly) throws Exception {
        for (Object child : children(element)) {
            // Every child must be in allowed; visibleOnly would exempt hidden children, but each
            // call here passes false, so every child is checked.
            if (!(visibleOnly && !visible(child)) && !allowed.contains(child)) {
                throw new IllegalStateException("unknown native control");
            }
        }
    }

    private static void namedType(ClassLoader loader, Object table, String name) throws Exception {
        Class<?> tableType = type("se.krka.kahlua.vm.KahluaTable", loader);
        // Reads the table's "Type" through UIManager.tableget and requires an exact string match.
        Object value = type("zombie.ui.UIManager", loader).getMethod("tableget", tableType, Object.class)
            .invoke(null, table, "Type");
        if (!name.equals(value)) throw new IllegalStateException("native page type");
    }

    public Lease resolve(ClassLoader loader, LoadingModel.Snapshot snapshot, long frame, boolean queueScope) {
        // The public entry also requires the UI back-buffer flag to be exactly false.
        return resolve(loader, snapshot, frame, queueScope, true);
    }

    public Lease statusPage(ClassLoader loader, LoadingModel.Snapshot snapshot) {
        // Used by statusAfter: frame 0, no queue scope, and the useUiFbo check is skipped.
        return resolve(loader, snapshot, 0, false, false);
    }

    private Lease resolve(ClassLoader loader, LoadingModel.Snapshot snapshot, long frame, boolean queueScope,
        boolean requireBackBuffer) {
        try {
            // useUiFbo must be exactly Boolean.FALSE; true, null or a non-Boolean declines.
            if (requireBackBuffer && !Boolean.FALSE.equals(
                field(type("zombie.ui.UIManager", loader), "useUiFbo"))) {
                return null;
            }
            // The workshop download page takes its own path and builds a differently shaped lease.
            if (snapshot.downloadPage) return resolveWorkshop(loader, snapshot, frame, requireBackBuffer);
            Object env = field(type("zombie.Lua.LuaManager", loader), "env");
            if (env == null) return null;
            Object mainTable = raw(raw(env, "MainScreen"), "instance");
            Object main = element(mainTable);
            // A null, hidden or in-game main screen declines before any type check runs.
            if (main == null || !visible(main) || Boolean.TRUE.equals(raw(mainTable, "inGame"))) return null;
            namedType(loader, mainTable, "MainScreen");
            Object connectTable = raw(mainTable, "connectToServer");
            Object connect = element(connectTable);
            if (connect == null) return null;
            namedType(loader, connectTable, "ConnectToServer");
            // queueScope picks the expected state: in queue scope connect must be hidden,
            // otherwise visible; any fail message also declines.
            if (visible(connect) == queueScope || raw(connectTable, "failMessage") != null) return null;
            Object logo = raw(mainTable, "logoTexture");
            if (logo == null) return null;
            Set<Object> decoration = identities();
            Set<Object> allowedConnection = identities();
            Set<Object> allowedMain = identities();
            Set<Object> hiddenPages = identities();
            // Each decoration control must exist, have its expected type and no children, and is
            // allowed as a child of connect.
            for (String key : DECORATION) {
                Object table = raw(connectTable, key);
                Object element = element(table);
                if (element == null) return null;
                namedType(loader, table, key.equals("richText") ? "ISRichTextPanel" : "ISLabel");
                if (!children(element).isEmpty()) return null;
                decoration.add(element);
                allowedConnection.add(element);
            }
            // These three controls are required; a visible auth popup declines the lease.
            for (String key : new String[] { "connectLabel", "backBtn", "googleAuthPopup" }) {
                Object table = raw(connectTable, key);
                Object element = element(table);
                if (element == null) return null;
                namedType(loader, table, key.equals("connectLabel") ? "ISLabel"
                    : key.equals("backBtn") ? "ISButton" : "ISPanel");
                allowedConnection.add(element);
                if (key.equals("googleAuthPopup") && visible(element)) return null;
            }
            // Connect's children must all be decoration or the three controls above.
            exactChildren(connect, allowedConnection, false);
            allowedMain.add(connect);
            for (String key : CHROME) {
                Object element = element(raw(mainTable, key));
                if (element != null) allowedMain.add(element);
            }
            for (String key : PAGES) {
                Object element = element(raw(mainTable, key));
                if (element == null) continue;
                if (visible(element)) return null;
                allowedMain.add(element);
                hiddenPages.add(element);
            }
            // Main may only hold connect, present chrome and the hidden pages.
            exactChildren(main, allowedMain, false);
            Object ui = type("zombie.ui.UIManager", loader).getMethod("getUI").invoke(null);
            // The UI root list must contain main, and every other root element must be hidden.
            if (!(ui instanceof ArrayList) || !((ArrayList<?>) ui).contains(main)) return null;
            for (Object element : (ArrayList<?>) ui) {
                if (element != main && visible(element)) return null;
            }
            Object queue = null;
            // Queue scope also requires the loading-queue UI object to be exactly of class
            // LoadingQueueUI.
            if (queueScope) {
                queue = field(type("zombie.gameStates.LoadingQueueState", loader), "ui");
                if (queue == null || queue.getClass() != type("zombie.ui.LoadingQueueUI", loader)) return null;
            }
            Object status = raw(connectTable, "connectLabel");
            Object cancel = raw(connectTable, "backBtn");
            double y = number(connectTable, "y");
            double height = number(mainTable, "height");
            // Fractions of the main screen height.
            double statusBottom = (y + number(status, "y") + number(status, "height")) / height;
            double cancelTop = (y + number(cancel, "y")) / height;
            // Height must be positive and the status bottom must sit strictly between 0 and the
            // cancel top, which must stay below 1; the example above passes.
            if (!(height > 0) || statusBottom <= 0 || statusBottom >= cancelTop || cancelTop >= 1) return null;
            // Background and arrow textures are stored as read, possibly null.
            return new Lease(loader, env, mainTable, connectTable, main, connect, logo,
                raw(connectTable, "loadingBackground"), raw(connectTable, "arrowBG"),
                raw(connectTable, "arrowFG"), queue, decoration, allowedMain,
                allowedConnection, hiddenPages, snapshot, frame, queueScope, statusBottom, cancelTop);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * A null lease leaves any lease already stored for this thread in place.
     */
    public void accept(Lease lease) { if (lease != null) current.set(lease); }

    public Object statusIdentity(Lease lease) {
        // Returns the connectLabel table itself so statusAfter can prove the same label still
        // exists later.
        try { return lease == null ? null : raw(lease.connectTable, "connectLabel"); }
        catch (Throwable ignored) { return null; }
    }

    public String statusAfter(Lease lease, LoadingModel.Snapshot snapshot, Object before) {
        // Only an active snapshot with the lease's generation and epoch may read the status; every
        // failure returns an empty string.
        if (lease == null || snapshot == null || !snapshot.active || snapshot.generation != lease.generation
            || snapshot.epoch != lease.epoch) return "";
        Lease after = statusPage(lease.loader, snapshot);
        // Re-resolving must find the same environment, main, connect tables and the same label
        // table passed in as before.
        if (after == null || lease.environment != after.environment || lease.mainTable != after.mainTable
                || lease.connectTable != after.connectTable || before != statusIdentity(after)) return "";
        try {
            Object value = raw(before, "name");
            // Text longer than 256 characters gives an empty string; shorter text goes through
            // LoadingModel with the same 256 cap.
            return value instanceof String && ((String) value).length() <= 256
                ? LoadingModel.safe((String) value, 256) : "";
        } catch (Throwable ignored) { return ""; }
    }

    public void clear() { current.remove(); }

    private Lease valid() {
        // Connection-page failures only return null; the stored lease stays until clear is called.
        Lease lease = current.get();
        if (lease == null) return null;
        if (lease.workshopScope) return validWorkshop(lease);
        try {
            LoadingModel.Snapshot snapshot = StartupRuntime.snapshot();
            // A removed auth popup makes element return null, visible then throws, and the catch
            // declines.
            if (snapshot == null || !snapshot.active || snapshot.generation != lease.generation
                    || snapshot.epoch != lease.epoch
                    || !StartupRuntime.acceptedFrame(lease.frame)
                    || !Boolean.FALSE.equals(field(type("zombie.ui.UIManager", lease.loader), "useUiFbo"))
                    || field(type("zombie.Lua.LuaManager", lease.loader), "env") != lease.environment
                    || raw(raw(lease.environment, "MainScreen"), "instance") != lease.mainTable
                    || element(raw(lease.mainTable, "connectToServer")) != lease.connect
                    || !visible(lease.main) || visible(lease.connect) == lease.queueScope
                    || raw(lease.mainTable, "logoTexture") != lease.logo
                    || raw(lease.connectTable, "failMessage") != null
                    || visible(element(raw(lease.connectTable, "googleAuthPopup")))) return null;
            // Child sets are re-checked so a control added after resolve ends the lease.
            exactChildren(lease.main, lease.allowedMain, false);
            exactChildren(lease.connect, lease.allowedConnection, false);
            for (Object page : lease.hiddenPages) if (visible(page)) return null;
            // Each decoration key must still map to an element recorded at resolve and stay
            // childless.
            for (String key : DECORATION) {
                Object element = element(raw(lease.connectTable, key));
                if (!lease.decoration.contains(element) || !children(element).isEmpty()) return null;
            }
            Object ui = type("zombie.ui.UIManager", lease.loader).getMethod("getUI").invoke(null);
            if (!(ui instanceof ArrayList) || !((ArrayList<?>) ui).contains(lease.main)) return null;
            for (Object element : (ArrayList<?>) ui) if (element != lease.main && visible(element)) return null;
            return lease;
        } catch (Throwable ignored) { return null; }
    }

    private Lease validWorkshop(Lease lease) {
        try {
            // Workshop validation also needs the runtime to report the presentation current and
            // owned by this loader, the geometry to still sit at its applied positions, and the
            // install button to stay disabled.
            if (!StartupRuntime.workshopPresentationCurrent(lease.generation, lease.epoch)
                    || !StartupRuntime.acceptedFrame(lease.frame)
                    || !StartupRuntime.ownsWorkshop(lease.loader, lease.generation)
                    || !Boolean.FALSE.equals(field(
                        type("zombie.ui.UIManager", lease.loader), "useUiFbo"))
                    || field(type("zombie.Lua.LuaManager", lease.loader), "env") != lease.environment
                    || raw(raw(lease.environment, "MainScreen"), "instance") != lease.mainTable
                    || raw(lease.mainTable, "serverWorkshopItem") != lease.connectTable
                    || raw(raw(lease.environment, "ServerWorkshopItemScreen"), "instance") != lease.connectTable
                    || raw(lease.mainTable, "logoTexture") != lease.logo
                    || !visible(lease.main) || !visible(lease.connect)
                    || workshopGeometry == null
                    || workshopGeometry.environment != lease.environment
                    || workshopGeometry.page != lease.connectTable
                    || !workshopGeometry.matches()
                    || !Boolean.FALSE.equals(raw(workshopGeometry.install, "enable"))) {
                // declineWorkshop restores the moved widgets and clears this thread's lease before
                // returning null.
                return declineWorkshop();
            }
            exactChildren(lease.main, lease.allowedMain, false);
            exactChildren(lease.connect, lease.allowedConnection, false);
            for (Object page : lease.hiddenPages) if (visible(page)) return declineWorkshop();
            // Label, install, disconnect and the scrollbar must stay childless.
            if (!children(element(workshopGeometry.label)).isEmpty()
                    || !children(element(workshopGeometry.install)).isEmpty()
                    || !children(element(workshopGeometry.disconnect)).isEmpty()
                    || !children(element(workshopGeometry.scroll)).isEmpty()) {
                return declineWorkshop();
            }
            List<?> controls = children(element(workshopGeometry.list));
            // The list's only child must be its vertical scrollbar.
            if (controls.size() != 1 || controls.get(0) != element(workshopGeometry.scroll)) {
                return declineWorkshop();
            }
            Object ui = type("zombie.ui.UIManager", lease.loader).getMethod("getUI").invoke(null);
            if (!(ui instanceof ArrayList) || !((ArrayList<?>) ui).contains(lease.main)) {
                return declineWorkshop();
            }
            for (Object element : (ArrayList<?>) ui) {
                if (element != lease.main && visible(element)) return declineWorkshop();
            }
            return lease;
        }
        catch (Throwable ignored) { return declineWorkshop(); }
    }

    /**
     * Restores before clearing so no thread keeps a lease whose widgets were moved.
     */
    private Lease declineWorkshop() { restoreWorkshop(); clear(); return null; }

    public boolean skipWorkshopTitle(Object element, String title, double centerX, double y) {
        Lease lease = valid();
        try {
            // Matches only the page's title draw at y 10 centred on half the page width, with
            // exact equality: width 600 needs centerX 300.
            return lease != null && lease.workshopScope && element == lease.connect
                && title != null && y == 10 && centerX == number(lease.connectTable, "width") / 2;
        } catch (Exception ignored) { return false; }
    }

    private Lease resolveWorkshop(ClassLoader loader, LoadingModel.Snapshot snapshot,
            long frame, boolean requireBackBuffer) {
        try {
            // The runtime must report this loader as owning the workshop for the snapshot's
            // generation.
            if (!StartupRuntime.ownsWorkshop(loader, snapshot.generation)) return null;
            Class<?> uiFont = type("zombie.ui.UIFont", loader);
            Class<?> text = type("zombie.ui.TextManager", loader);
            // getMethod throws if MeasureStringX is absent, and the catch turns that into null.
            text.getMethod("MeasureStringX", uiFont, String.class);
            if (text.getField("instance").get(null) == null) return null;
            if (!Boolean.FALSE.equals(field(type("zombie.ui.UIManager", loader), "useUiFbo"))) return null;
            Object env = field(type("zombie.Lua.LuaManager", loader), "env");
            Object mainTable = raw(raw(env, "MainScreen"), "instance");
            // A null main table or element makes visible throw below, which declines.
            Object main = element(mainTable);
            namedType(loader, mainTable, "MainScreen");
            if (!visible(main) || Boolean.TRUE.equals(raw(mainTable, "inGame"))) return null;
            Object page = raw(mainTable, "serverWorkshopItem");
            Object pageElement = element(page);
            namedType(loader, page, "ServerWorkshopItemScreen");
            // The page must be both main's serverWorkshopItem and the global
            // ServerWorkshopItemScreen instance.
            if (!visible(pageElement) || raw(raw(env, "ServerWorkshopItemScreen"), "instance") != page) return null;
            Set<Object> allowedConnection = identities();
            Set<Object> allowedMain = identities();
            Set<Object> hiddenPages = identities();
            allowedMain.add(pageElement);
            // All four widgets must be visible with their expected types; all but the list must be
            // childless.
            for (String key : new String[] { "label", "listbox", "installButton", "disconnectButton" }) {
                Object table = raw(page, key);
                Object element = element(table);
                namedType(loader, table, key.equals("label") ? "ISLabel"
                    : key.equals("listbox") ? "WorkshopItemList" : "ISButton");
                if (!visible(element)) return null;
                allowedConnection.add(element);
                if (!key.equals("listbox") && !children(element).isEmpty()) return null;
            }
            exactChildren(pageElement, allowedConnection, false);
            Object list = raw(page, "listbox");
            Object listElement = element(list);
            Object scrollTable = raw(list, "vscroll");
            Object scrollElement = element(scrollTable);
            // The list must have a vertical scrollbar and no horizontal one.
            if (scrollElement == null || raw(list, "hscroll") != null) return null;
            namedType(loader, scrollTable, "ISScrollBar");
            if (!children(scrollElement).isEmpty()) return null;
            Set<Object> listChildren = identities();
            listChildren.add(scrollElement);
            exactChildren(listElement, listChildren, false);
            for (String key : CHROME) {
                Object element = element(raw(mainTable, key));
                if (element != null) allowedMain.add(element);
            }
            Object connect = element(raw(mainTable, "connectToServer"));
            // The connect page must exist but be hidden, without a fail message or visible auth
            // popup; it is then treated as a hidden page.
            if (connect == null || visible(connect) || raw(raw(mainTable, "connectToServer"), "failMessage") != null
                    || visible(element(raw(raw(mainTable, "connectToServer"), "googleAuthPopup")))) return null;
            allowedMain.add(connect);
            hiddenPages.add(connect);
            for (String key : PAGES) {
                // Skipped because this is the visible workshop page itself.
                if (key.equals("serverWorkshopItem")) continue;
                Object element = element(raw(mainTable, key));
                if (element == null) continue;
                if (visible(element)) return null;
                allowedMain.add(element);
                hiddenPages.add(element);
            }
            exactChildren(main, allowedMain, false);
            Object ui = type("zombie.ui.UIManager", loader).getMethod("getUI").invoke(null);
            if (!(ui instanceof ArrayList) || !((ArrayList<?>) ui).contains(main)) return null;
            for (Object element : (ArrayList<?>) ui) if (element != main && visible(element)) return null;
            // The install button must be exactly disabled.
            if (!Boolean.FALSE.equals(raw(raw(page, "installButton"), "enable"))) return null;
            // Geometry tied to another page, environment or widget set is restored and this call
            // declines; the next call builds fresh geometry.
            if (workshopGeometry != null && (workshopGeometry.page != page
                    || workshopGeometry.environment != env
                    || !workshopGeometry.sameWidgets())) {
                restoreWorkshop();
                return null;
            }
            if (workshopGeometry == null) {
                workshopGeometry = new WorkshopGeometry(loader, env, page);
            }
            // Only the back-buffer path moves widgets; statusPage needs them to already sit at the
            // applied positions.
            if (requireBackBuffer) {
                if (!workshopGeometry.apply(number(mainTable, "height"))) return null;
            } else if (!workshopGeometry.matches()) {
                return null;
            }
            Object logo = raw(mainTable, "logoTexture");
            if (logo == null) return null;
            // The page fills the connectTable and connect slots; decoration is empty, queue and
            // textures are null, and the status fractions are 0.
            return new Lease(loader, env, mainTable, page, main, pageElement, logo, null, null,
                null, null, identities(), allowedMain, allowedConnection, hiddenPages,
                snapshot, frame, false, 0, 0);
        } catch (Throwable ignored) { return null; }
    }

    public void restoreWorkshop() {
        // The field is nulled before restoring so the stale geometry is dropped even if restore
        // fails.
        WorkshopGeometry base = workshopGeometry;
        workshopGeometry = null;
        if (base != null) base.restore();
    }

    /**
     * Widget identities and positions captured when the page was first resolved, plus the
     * positions this code last set.
     */
    private static final class WorkshopGeometry {
        final ClassLoader loader;
        final Object environment;
        final Object page;
        final Object list;
        final Object label;
        final Object install;
        final Object disconnect;
        final Object scroll;
        final double originalY;
        final double originalLabelY;
        double appliedY;
        double appliedLabelY;

        WorkshopGeometry(ClassLoader loader, Object environment, Object page) throws Exception {
            this.loader = loader; this.environment = environment; this.page = page;
            list = raw(page, "listbox"); label = raw(page, "label");
            install = raw(page, "installButton"); disconnect = raw(page, "disconnectButton");
            scroll = raw(list, "vscroll"); originalY = number(list, "y");
            // Applied positions start at the originals so the first apply sees unmoved widgets as
            // expected.
            originalLabelY = number(label, "y"); appliedY = originalY; appliedLabelY = originalLabelY;
        }

        // Calls the Lua setter on the table, then checks both the Lua field and the Java getter.
        void set(Object table, String method, double value) throws Exception {
            // Arguments are table and value, as a method call on the table; any name other than
            // setY is verified against height, with 0.01 tolerance and a Double getter result.
            Class<?> tableType = type("se.krka.kahlua.vm.KahluaTable", loader);
            Class<?> ui = type("zombie.ui.UIManager", loader);
            Object function = ui.getMethod("tableget", tableType, Object.class).invoke(null, table, method);
            if (function == null) throw new IllegalStateException("native setter");
            Object caller = field(type("zombie.Lua.LuaManager", loader), "caller");
            Object thread = ui.getMethod("getDefaultThread").invoke(null);
            caller.getClass().getMethod("pcallvoid", type("se.krka.kahlua.vm.KahluaThread", loader),
                Object.class, Object[].class).invoke(caller, thread, function, new Object[] { table, value });
            String rawField = method.equals("setY") ? "y" : "height";
            String getter = method.equals("setY") ? "getY" : "getHeight";
            Object actual = element(table).getClass().getMethod(getter).invoke(element(table));
            if (Math.abs(number(table, rawField) - value) > 0.01
                    || !(actual instanceof Double) || Math.abs(((Double) actual) - value) > 0.01) {
                throw new IllegalStateException("native setter mismatch");
            }
        }

        boolean sameWidgets() throws Exception {
            // Compares by reference, so a rebuilt widget with equal content still fails.
            return raw(page, "listbox") == list && raw(page, "label") == label
                && raw(page, "installButton") == install
                && raw(page, "disconnectButton") == disconnect && raw(list, "vscroll") == scroll;
        }
        boolean matches() throws Exception {
            // Exact equality: any move by other code since the last apply fails.
            return sameWidgets() && number(list, "y") == appliedY && number(label, "y") == appliedLabelY;
        }
        // Moves the list top down and shrinks it so its bottom stays 20 above the install button.
        boolean apply(double screenHeight) throws Exception {
            double y = number(list, "y"), labelY = number(label, "y");
            // Refuses if another party moved the list or label since the last apply.
            if (y != appliedY || labelY != appliedLabelY) return false;
            double bottom = y + number(list, "height");
            double install = number(raw(page, "installButton"), "y");
            // The list bottom must sit 20 above the install button, as apply keeps it.
            if (Math.abs(bottom + 20 - install) > 0.01) return false;
            // Screen height 720 and page y 100 give 403.2 - 100 = 303.2; with originalY 50 the top
            // is 303.2. A list at y 50, height 400 ends at 450, leaving height 146.8.
            double top = Math.max(originalY, screenHeight * 0.56 - number(page, "y"));
            // Needs a list at least 90 tall and a screen at least 480 high.
            if (bottom - top < 90 || screenHeight < 480) return false;
            double priorY = appliedY, priorLabel = appliedLabelY, priorHeight = number(list, "height");
            // Applied values are set before the setters run; with label height 20 the label moves
            // to 303.2 - 28 = 275.2.
            appliedY = top;
            appliedLabelY = top - number(label, "height") - 8;
            try {
                set(list, "setY", top); set(list, "setHeight", bottom - top);
                set(label, "setY", appliedLabelY); return true;
            } catch (Exception error) {
                // On failure the prior positions and height are set back and the applied fields
                // reset, then the error is rethrown, which resolveWorkshop turns into null.
                try {
                    set(list, "setY", priorY); set(list, "setHeight", priorHeight); set(label, "setY", priorLabel);
                } finally { appliedY = priorY; appliedLabelY = priorLabel; }
                throw error;
            }
        }
        void restore() {
            try {
                // The list moves back only if it still sits at the applied y with its bottom 20
                // above install; the current bottom is kept and the height grows back to it.
                if (number(list, "y") == appliedY && Math.abs(number(list, "y")
                        + number(list, "height") + 20 - number(raw(page, "installButton"), "y")) < 0.01) {
                    double bottom = number(list, "y") + number(list, "height");
                    set(list, "setY", originalY); set(list, "setHeight", bottom - originalY);
                }
                // The label moves back only if it still sits where apply put it; any error is
                // ignored.
                if (number(label, "y") == appliedLabelY) set(label, "setY", originalLabelY);
            } catch (Throwable ignored) { }
        }
    }

    public boolean workshopList(Object element) {
        Lease lease = valid();
        try {
            // Compares against the page's live listbox element, not a stored one.
            return lease != null && lease.workshopScope && element == element(raw(lease.connectTable, "listbox"));
        } catch (Throwable ignored) { return false; }
    }

    public boolean skipElement(Object element) {
        Lease lease = valid();
        // Workshop leases have an empty decoration set, so this is then false.
        return lease != null && lease.decoration.contains(element);
    }

    public boolean skipQueue(Object element) {
        Lease lease = valid();
        // Only queue-scope leases hold a queue object.
        return lease != null && lease.queueScope && element == lease.queue;
    }

    public boolean skipTexture(Object element, Object texture, Kind kind) {
        Lease lease = valid();
        if (lease == null) return false;
        // On main, only the scaled logo draw is skipped.
        if (element == lease.main) return kind == Kind.SCALED && texture == lease.logo;
        // In queue scope no connect-page texture is skipped.
        if (element != lease.connect || lease.queueScope) return false;
        // On the workshop page only scaled draws with no texture are skipped.
        if (lease.workshopScope) return kind == Kind.SCALED && texture == null;
        switch (kind) {
            case SCALED: return texture == null;
            case COLOR: return texture != null && (texture == lease.arrowBG || texture == lease.arrowFG);
            case ASPECT: return texture != null && texture == lease.background;
            default: throw new IncompatibleClassChangeError();
        }
    }
}
