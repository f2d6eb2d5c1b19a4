/* Stand-in for the host game, not the game itself: its main screen as Lua tables bound to UI
 * elements, with the connect page and the server workshop page, and the Lua that answers their
 * events. Each element draws through the hooked UIElement methods what such a page draws. */
package standin;

import java.util.HashMap;
import java.util.function.Consumer;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaEventManager;
import zombie.Lua.LuaManager;
import zombie.core.textures.Texture;
import zombie.gameStates.ConnectToServerState;
import zombie.ui.UIElement;
import zombie.ui.UIFont;
import zombie.ui.UIManager;

final class NativeScreens {
    static final double ROW = 44;

    final KahluaTable mainTable;
    final KahluaTable connectTable;
    final KahluaTable workshopTable;
    final HashMap<String, String> titles = new HashMap<>();
    /** The connection whose workshop items the list shows. */
    ConnectToServerState connection;
    /** The text the status label takes at the next connection state event. */
    String statusText = "";

    NativeScreens(double width, double height) {
        LuaManager.env = new KahluaTable();
        UIManager.getUI().clear();
        Texture logo = new Texture("logoTexture");
        mainTable = new KahluaTable();
        UIElement main = bind("MainScreen", mainTable, "MainScreen", 0, 0, width, height);
        mainTable.rawset("logoTexture", logo);
        mainTable.rawset("inGame", Boolean.FALSE);
        global("MainScreen", mainTable);
        main.painter = e -> e.DrawTextureScaledColor(logo, 40.0, 30.0, 320.0, 120.0, 1.0, 1.0, 1.0, 1.0);
        UIManager.getUI().add(main);

        Texture background = new Texture("loadingBackground");
        Texture arrowBG = new Texture("arrowBG");
        Texture arrowFG = new Texture("arrowFG");
        UIElement connect = add(main, mainTable, "connectToServer", "ConnectToServer", 0, 0, width, height);
        connect.visible = false;
        connectTable = connect.getTable();
        connectTable.rawset("loadingBackground", background);
        connectTable.rawset("arrowBG", arrowBG);
        connectTable.rawset("arrowFG", arrowFG);
        connect.painter = e -> {
            e.DrawTextureScaledColor(null, 0.0, 0.0, width, height, 0.0, 0.0, 0.0, 0.6);
            e.DrawTextureScaledAspect3(background, 0, 0, width, height, 1, 1, 1, 1);
            e.DrawTextureColor(arrowBG, width / 2 - 32, height - 170, 1, 1, 1, 0.5);
            e.DrawTextureColor(arrowFG, width / 2 - 32, height - 170, 1, 1, 1, 1);
        };
        label(connect, "title", "ISLabel", 60, "Connecting to server");
        label(connect, "serverName1", "ISLabel", 100, "Server");
        label(connect, "serverName", "ISLabel", 100, "");
        label(connect, "userName1", "ISLabel", 125, "User");
        label(connect, "userName", "ISLabel", 125, "player");
        label(connect, "richText", "ISRichTextPanel", 150, "Welcome");
        label(connect, "connectLabel", "ISLabel", 200, "");
        label(connect, "backBtn", "ISButton", height - 80, "Cancel");
        add(connect, connectTable, "googleAuthPopup", "ISPanel", width / 2 - 150, 250, 300, 150).visible = false;

        UIElement page = add(main, mainTable, "serverWorkshopItem", "ServerWorkshopItemScreen", 0, 0, width, height);
        page.visible = false;
        workshopTable = page.getTable();
        global("ServerWorkshopItemScreen", workshopTable);
        page.painter = e -> {
            e.DrawTextureScaledColor(null, 0.0, 0.0, width, height, 0.0, 0.0, 0.0, 0.8);
            e.DrawTextCentre(UIFont.Large, "Workshop items", width / 2, 10, 1, 1, 1, 1);
        };
        movable(label(page, "label", "ISLabel", 50, "The server needs these workshop items"));
        UIElement list = add(page, workshopTable, "listbox", "WorkshopItemList", 20, 80, width - 40, height - 160);
        movable(list.getTable());
        list.painter = this::rows;
        add(list, list.getTable(), "vscroll", "ISScrollBar", width - 56, 0, 16, height - 160);
        label(page, "installButton", "ISButton", height - 60, "Install").rawset("enable", Boolean.TRUE);
        label(page, "disconnectButton", "ISButton", height - 60, "Disconnect");

        LuaEventManager.handler = event -> {
            if ("OnConnectionStateChanged".equals(event[0])) {
                ((KahluaTable) connectTable.rawget("connectLabel")).rawset("name", statusText);
            }
        };
    }

    private static void global(String name, KahluaTable instance) {
        KahluaTable holder = new KahluaTable();
        holder.rawset("instance", instance);
        LuaManager.env.rawset(name, holder);
    }

    private static UIElement bind(String name, KahluaTable table, String type, double x, double y,
            double width, double height) {
        UIElement element = new UIElement(name, table);
        table.rawset("javaObject", element);
        table.rawset("Type", type);
        table.rawset("x", x);
        table.rawset("y", y);
        table.rawset("width", width);
        table.rawset("height", height);
        return element;
    }

    private static UIElement add(UIElement parent, KahluaTable parentTable, String key, String type,
            double x, double y, double width, double height) {
        KahluaTable table = new KahluaTable();
        UIElement element = bind(key, table, type, x, y, width, height);
        parentTable.rawset(key, table);
        parent.getControls().add(element);
        return element;
    }

    /** A label, button or text panel: one line of text, its "name". */
    private static KahluaTable label(UIElement parent, String key, String type, double y, String text) {
        UIElement element = add(parent, parent.getTable(), key, type, 40, y, 400, 24);
        KahluaTable table = element.getTable();
        table.rawset("name", text);
        element.painter = e -> e.DrawText(UIFont.Medium, String.valueOf(table.rawget("name")), 0, 0, 1, 1, 1, 1);
        return table;
    }

    /** Gives a table the Lua setters setY and setHeight. */
    private static void movable(KahluaTable table) {
        table.rawset("setY", (Consumer<Object[]>) arguments -> table.rawset("y", arguments[1]));
        table.rawset("setHeight", (Consumer<Object[]>) arguments -> table.rawset("height", arguments[1]));
    }

    UIElement element(String key) {
        KahluaTable table = (KahluaTable) mainTable.rawget(key);
        return table == null ? null : (UIElement) table.rawget("javaObject");
    }

    /** Shows one page of the main screen and hides the others. */
    void show(String key) {
        element("connectToServer").visible = "connectToServer".equals(key);
        element("serverWorkshopItem").visible = "serverWorkshopItem".equals(key);
    }

    /** One row an item: selection, status cell, title, id, state, and a progress track. */
    private void rows(UIElement list) {
        double width = (Double) list.getTable().rawget("width");
        int index = 0;
        list.scrollHeight = connection == null ? 0 : connection.workshopItems.size() * ROW;
        if (connection == null) return;
        for (ConnectToServerState.WorkshopItem item : connection.workshopItems) {
            double y = index * ROW;
            String id = Long.toUnsignedString(item.id);
            boolean ready = item.state == ConnectToServerState.ItemState.Ready;
            if (index++ == 0) list.DrawTextureScaledColor(null, 0.0, y, width, ROW, 0.7, 0.35, 0.15, 0.3);
            list.DrawTextureScaledColor(null, 0.0, y + 2, width, ROW - 4, 0.0, ready ? 0.6 : 0.0, ready ? 0.0 : 0.6, 1.0);
            list.DrawText(UIFont.Large, titles.getOrDefault(id, id), 16, y + 2, 1, 1, 1, 1);
            list.DrawText(UIFont.Medium, "ID " + id, 16, y + 22, 0.8, 0.8, 0.8, 1);
            list.DrawText(UIFont.Medium, item.state.name(), width - 160, y + 12, 1, 1, 1, 1);
            list.DrawTextureScaledColor(null, 16.0, y + ROW - 8, width - 32, 6.0, 0.15, 0.15, 0.15, 1.0);
            list.DrawTextureScaledColor(null, 16.0, y + ROW - 8, ready ? width - 32 : 0.0, 6.0, 1.0, 1.0, 1.0, 0.5);
        }
    }
}
