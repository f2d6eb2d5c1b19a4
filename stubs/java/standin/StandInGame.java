/* Stand-in for the host game, not the game itself: its main, a window, one frame loop on the GL
 * thread and a reader thread that hands it typed commands, one a line (see the README). Each
 * command plays the host's part by calling the game classes the agent hooks, then one frame runs. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.lwjgl.opengl.GL11;
import org.lwjglx.opengl.Display;

import se.krka.kahlua.vm.KahluaTable;
import zombie.GameWindow;
import zombie.Lua.LuaEventManager;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.core.SpriteRenderer;
import zombie.core.Translator;
import zombie.core.network.ByteBufferReader;
import zombie.core.opengl.RenderThread;
import zombie.gameStates.ConnectToServerState;
import zombie.gameStates.GameLoadingState;
import zombie.gameStates.GameState;
import zombie.gameStates.LoadingQueueState;
import zombie.gameStates.MainScreenState;
import zombie.network.GameClient;
import zombie.ui.UIElement;

public final class StandInGame {
    final NativeScreens screens;
    private final MainScreenState mainScreen = new MainScreenState();
    private ConnectToServerState connection;
    private LoadingQueueState queue;
    private boolean running = true;

    public StandInGame(int width, int height) {
        GameState.current = null;
        GameClient.client = false;
        GameClient.gameMap = GameClient.ip = "";
        GameClient.port = 0;
        GameClient.instance = new GameClient();
        SpriteRenderer.instance = new SpriteRenderer();
        Translator.texts.clear();
        screens = new NativeScreens(width, height);
    }

    public static void main(String[] arguments) throws Exception {
        Display.create(1280, 720, "Stand-in game");
        StandInGame game = new StandInGame(Display.getWidth(), Display.getHeight());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stand-in commands");
        reader.setDaemon(true);
        reader.start();
        while (game.running && !Display.isCloseRequested()) {
            String line = lines.poll(16, TimeUnit.MILLISECONDS);
            if (line != null) game.command(line);
            else game.frame();
        }
        System.exit(0);
    }

    /** One frame: update and render the current state, run the queued drawers, swap, flush. */
    public void frame() {
        if (Display.isCreated()) {
            GL11.glClearColor(0.08f, 0.08f, 0.1f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }
        UIElement.drawn.clear();
        GameState state = GameState.current;
        if (state != null) {
            state.update();
            // The connect page lives on the main screen, which draws while the game connects.
            if (state == GameState.current) (state instanceof ConnectToServerState ? mainScreen : state).render();
        }
        SpriteRenderer.instance.render();
        Display.swapBuffers();
        RenderThread.flushInvokeQueue();
    }

    /** Repeats a step for the given time, pausing between steps. */
    private static void repeat(long millis, Runnable step, long pause) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            step.run();
            Thread.sleep(pause);
        }
    }

    /** Runs one command and then one frame; false when the command was refused. */
    public boolean command(String line) {
        String[] word = line.trim().split("\\s+");
        try {
            if (!run(word)) System.out.println("stand-in: unknown command: " + word[0]);
            else {
                frame();
                return true;
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            System.out.println("stand-in: missing argument for " + word[0]);
        } catch (IllegalArgumentException | IllegalStateException wrong) {
            System.out.println("stand-in: " + word[0] + ": " + wrong.getMessage());
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private static String rest(String[] word, int from) {
        if (word.length <= from) throw new ArrayIndexOutOfBoundsException(from);
        return String.join(" ", Arrays.copyOfRange(word, from, word.length));
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }

    /** A new connection starts from the menu, not from inside another one. */
    private static void idle() {
        if (GameState.current instanceof ConnectToServerState) throw new IllegalStateException("still connecting; disconnect first");
    }

    /** The given state, when it is the current one. */
    private static <T extends GameState> T current(T state, String refusal) {
        if (state == null || GameState.current != state) throw new IllegalStateException(refusal);
        return state;
    }

    /** Queues work that the game does inside the connection's update(). */
    private void inUpdate(Runnable work) {
        current(connection, "no server connection").pending.add(work);
    }

    private ConnectToServerState.WorkshopItem item(String id) {
        if (connection != null) {
            for (ConnectToServerState.WorkshopItem item : connection.workshopItems) {
                if (Long.toUnsignedString(item.id).equals(id)) return item;
            }
        }
        throw new IllegalArgumentException("no workshop item " + id);
    }

    private void connectTo(ConnectToServerState next) {
        screens.show("connectToServer");
        ((KahluaTable) screens.connectTable.rawget("connectLabel")).rawset("name", "");
        screens.connection = connection = next;
        GameState.switchTo(next);
    }

    private boolean run(String[] word) throws InterruptedException {
        switch (word[0]) {
            // Boot
            case "boot" -> {
                switch (word[1]) {
                    case "mainThreadInit" -> GameWindow.mainThreadInit();
                    case "init" -> GameWindow.init();
                    case "initFonts" -> GameWindow.initFonts();
                    default -> throw new IllegalArgumentException("no boot step " + word[1]);
                }
            }
            case "index" -> ZomboidFileSystem.init();
            case "text" -> GameWindow.DoLoadingText(rest(word, 1));
            case "translate" -> {
                Translator.texts.put(word[1], rest(word, 2));
                GameWindow.DoLoadingText(Translator.getText(word[1]));
            }
            case "folder" -> ZomboidFileSystem.searchFolders(new File(rest(word, 1)));
            case "mod" -> ZomboidFileSystem.loadMod(word[1]);
            case "lua" -> LuaManager.RunLua(rest(word, 1));
            case "menu" -> GameState.switchTo(mainScreen);
            // Save loading
            case "save" -> {
                String map = rest(word, 3);
                Core.gameSaveWorld = word[1];
                Core.gameMode = word[2];
                Core.gameMap = map;
                GameClient.client = false;
                GameState.switchTo(new GameLoadingState());
            }
            case "loading" -> GameLoadingState.gameLoadingString = rest(word, 1);
            case "convert" -> {
                int count = number(word[1]), maximum = number(word[2]);
                GameLoadingState.convertingWorld = true;
                GameLoadingState.convertingFileCount = count;
                GameLoadingState.convertingFileMax = maximum;
            }
            case "flag" -> {
                switch (word[1]) {
                    case "worldVersionError" -> GameLoadingState.worldVersionError = true;
                    case "unexpectedError" -> GameLoadingState.unexpectedError = true;
                    case "playerWrongIP" -> GameLoadingState.playerWrongIP = true;
                    case "serverDisconnected" -> GameWindow.serverDisconnected = true;
                    default -> throw new IllegalArgumentException("no flag " + word[1]);
                }
            }
            case "event" -> LuaEventManager.triggerEvent(word[1]);
            case "done" -> {
                GameLoadingState.done = true;
                GameLoadingState.SendDone();
            }
            // Server connection
            case "connect" -> {
                String name = rest(word, 3);
                idle();
                GameClient.instance.doConnect("player", "", word[1], "", word[2], "", name, false, 1, "");
                ((KahluaTable) screens.connectTable.rawget("serverName")).rawset("name", name);
                connectTo(new ConnectToServerState());
            }
            case "coop" -> {
                int port = number(word[2]);
                idle();
                GameClient.ip = word[1];
                GameClient.port = port;
                GameClient.instance.doConnectCoop(word[1]);
                connectTo(new ConnectToServerState());
            }
            case "state" -> {
                ConnectToServerState.State state = ConnectToServerState.State.valueOf(word[1]);
                inUpdate(() -> connection.state = state);
            }
            case "status" -> {
                String label = rest(word, 4);
                Object state = word[2].equals("-") ? null : word[2];
                Object select = word[3].equals("-") ? null : (Object) number(word[3]);
                inUpdate(() -> {
                    screens.statusText = label;
                    LuaEventManager.triggerEvent("OnConnectionStateChanged", word[1], state, select);
                });
            }
            case "time" -> {
                ByteBuffer packet = ByteBuffer.allocate(28);
                for (int index = 1; index <= 5; index++) packet.putInt(number(word[index]));
                ByteBufferReader reader = new ByteBufferReader(packet.putDouble(Double.parseDouble(word[6])).flip());
                inUpdate(() -> connection.receiveGameTime(reader));
            }
            case "options" -> {
                ByteBufferReader reader = new ByteBufferReader(ByteBuffer.allocate(4).putInt(number(word[1])).flip());
                inUpdate(() -> connection.receiveServerOptions(reader));
            }
            case "server" -> {
                String mods = word[2];
                GameClient.gameMap = word[1];
                GameClient.instance.serverMods = mods.equals("-") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(mods.split(",")));
            }
            case "request" -> GameClient.instance.GameLoadingRequestData();
            case "connected" -> inUpdate(() -> LuaEventManager.triggerEvent("OnConnected"));
            case "disconnect" -> {
                GameClient.instance.doDisconnect("disconnect");
                screens.show("");
                GameState.switchTo(mainScreen);
            }
            case "reload" -> {
                boolean fails = word[1].equals("fail");
                if (!fails && !word[1].equals("ok")) throw new IllegalArgumentException("ok or fail");
                long millis = word.length > 2 ? number(word[2]) : 500;
                inUpdate(() -> {
                    Core.luaReset = () -> {
                        GameWindow.DoLoadingText("Reloading Lua");
                        try {
                            repeat(millis, () -> {
                                Display.swapBuffers();
                                RenderThread.flushInvokeQueue();
                            }, 16);
                        } catch (InterruptedException stopped) {
                            Thread.currentThread().interrupt();
                        }
                        if (fails) throw new IllegalStateException("Lua reload failed");
                    };
                    try {
                        Core.ResetLua("default", "ConnectedToServer");
                    } catch (IllegalStateException failure) {
                        System.out.println("stand-in: " + failure.getMessage());
                    }
                });
            }
            case "world" -> {
                GameClient.client = true;
                screens.show("");
                GameState.switchTo(new GameLoadingState());
            }
            // Login queue
            case "queue" -> {
                screens.show("");
                GameState.switchTo(queue = new LoadingQueueState());
            }
            case "place" -> {
                int place = number(word[1]);
                HashMap<String, Object> information = new HashMap<>();
                String[] keys = {"countPlayers", "maxPlayers", "Year", "Month", "Day", "Hour", "Minutes"};
                for (int index = 0; index < keys.length; index++) information.put(keys[index], number(word[index + 2]));
                current(queue, "not in the queue").onPlaceInQueue(place, information);
            }
            case "cancel" -> {
                current(queue, "not in the queue");
                LoadingQueueState.cancel = true;
                frame();
                GameState.switchTo(mainScreen);
            }
            case "redirect" -> {
                GameState.switchTo(current(queue, "not in the queue").redirectState());
            }
            // Workshop download
            case "required" -> {
                ArrayList<String> ids = new ArrayList<>(Arrays.asList(word[1].split(",")));
                ArrayList<ConnectToServerState.WorkshopItem> items = new ArrayList<>();
                for (String id : ids) items.add(new ConnectToServerState.WorkshopItem(Long.parseUnsignedLong(id)));
                inUpdate(() -> {
                    connection.workshopItems = items;
                    connection.state = ConnectToServerState.State.ServerWorkshopItemScreen;
                    ((KahluaTable) screens.workshopTable.rawget("installButton")).rawset("enable", Boolean.TRUE);
                    screens.show("serverWorkshopItem");
                    LuaEventManager.triggerEvent("OnServerWorkshopItems", "Required", ids);
                });
            }
            case "details" -> {
                String id = word[1], title = rest(word, 2);
                inUpdate(() -> {
                    screens.titles.put(id, title);
                    ArrayList<Object> details = new ArrayList<>();
                    details.add(new ConnectToServerState.Details(id, title));
                    LuaEventManager.triggerEvent("OnServerWorkshopItems", "Details", details);
                });
            }
            case "install" -> {
                current(connection, "no server connection").FromLua("install");
            }
            case "item" -> {
                ConnectToServerState.ItemState state = ConnectToServerState.ItemState.valueOf(word[2]);
                item(word[1]).state = state;
            }
            case "progress" -> {
                Long received = Long.parseLong(word[2]), total = Long.parseLong(word[3]);
                inUpdate(() -> LuaEventManager.triggerEvent("OnServerWorkshopItems", "Progress", word[1], received, total));
            }
            case "success" -> inUpdate(() -> {
                LuaEventManager.triggerEvent("OnServerWorkshopItems", "Success");
                connection.state = ConnectToServerState.State.CheckMods;
                screens.show("connectToServer");
            });
            case "error" -> inUpdate(() -> {
                LuaEventManager.triggerEvent("OnServerWorkshopItems", "Error", "download failed");
                screens.show("connectToServer");
            });
            // Screens, timing, output
            case "page" -> {
                UIElement page = screens.element(word[1]);
                boolean shown = word[2].equals("show");
                if (page == null || !shown && !word[2].equals("hide")) throw new IllegalArgumentException("page KEY show|hide");
                page.visible = shown;
            }
            case "wait" -> repeat(number(word[1]), this::frame, 16);
            case "stall" -> repeat(number(word[1]), RenderThread::flushInvokeQueue, 1);
            case "draws" -> {
                System.out.println("draws: " + UIElement.drawn.size());
                UIElement.drawn.forEach(System.out::println);
            }
            case "quit" -> running = false;
            default -> {
                return false;
            }
        }
        return true;
    }
}
