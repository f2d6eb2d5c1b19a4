/* Stand-in for the host game, not the game itself: the server connection state, its stages and its
 * workshop items. What the stand-in loop queues in pending runs inside update(), where the game
 * raises its connection and workshop events. */
package zombie.gameStates;

import java.util.ArrayList;

import se.krka.kahlua.vm.KahluaTable;
import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.core.network.ByteBufferReader;
import zombie.network.ServerOptions;

public class ConnectToServerState extends GameState {
    public enum State {
        Start, TestTCP, WorkshopInit, WorkshopQuery, WorkshopConfirm, ServerWorkshopItemScreen,
        WorkshopUpdate, CheckMods, Finish, Exit
    }

    public enum ItemState { Ready, CheckItemState, SubscribePending, DownloadPending }

    public static final class WorkshopItem {
        public final long id;
        public ItemState state = ItemState.CheckItemState;

        public WorkshopItem(long id) {
            this.id = id;
        }
    }

    public static final class Details {
        private final String id;
        private final String title;

        public Details(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getIDString() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    public State state = State.Start;
    public ArrayList<WorkshopItem> workshopItems = new ArrayList<>();
    public final ArrayList<Runnable> pending = new ArrayList<>();

    @Override
    public void enter() {
        state = State.Start;
    }

    @Override
    public void update() {
        ArrayList<Runnable> now = new ArrayList<>(pending);
        pending.clear();
        now.forEach(Runnable::run);
    }

    @Override
    public void exit() {
    }

    /** "install" starts the update and disables the page's install button, as its Lua does. */
    public void FromLua(String command) {
        if ("install".equals(command)) {
            state = State.WorkshopUpdate;
            KahluaTable page = (KahluaTable) ((KahluaTable) LuaManager.env.rawget("ServerWorkshopItemScreen")).rawget("instance");
            ((KahluaTable) page.rawget("installButton")).rawset("enable", Boolean.FALSE);
        }
    }

    public void receiveGameTime(ByteBufferReader reader) {
        GameTime.instance = new GameTime(reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt(),
            reader.getInt(), reader.getDouble());
    }

    public void receiveServerOptions(ByteBufferReader reader) {
        ServerOptions.instance = new ServerOptions(reader.getInt());
    }
}
