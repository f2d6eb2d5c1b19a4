/* Stand-in for the host game, not the game itself: its Lua manager, with the UI environment and a
 * caller whose functions are Java consumers of their arguments. */
package zombie.Lua;

import java.util.function.Consumer;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

public final class LuaManager {
    public static KahluaTable env;
    public static final Caller caller = new Caller();

    public static void RunLua(String file) {
    }

    public static final class Caller {
        @SuppressWarnings("unchecked")
        public void pcallvoid(KahluaThread thread, Object function, Object[] arguments) {
            ((Consumer<Object[]>) function).accept(arguments);
        }
    }
}
