/* Stand-in for the host game, not the game itself: its UI roots and Lua table access. */
package zombie.ui;

import java.util.ArrayList;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

public class UIManager {
    public static boolean useUiFbo;
    private static final ArrayList<UIElement> ui = new ArrayList<>();
    private static final KahluaThread thread = new KahluaThread();

    public static ArrayList<UIElement> getUI() {
        return ui;
    }

    public static Object tableget(KahluaTable table, Object key) {
        return table.rawget(key);
    }

    public static KahluaThread getDefaultThread() {
        return thread;
    }

    public static void render() {
        for (UIElement element : ui) element.render();
    }
}
