/* Stand-in for the host game, not the game itself: the core's save facts, its end of UI frame and
 * its Lua reset, whose work is handed in by the stand-in loop. */
package zombie.core;

import zombie.ui.UIManager;

public class Core {
    private static final Core instance = new Core();
    public static String gameSaveWorld = "";
    public static String gameMode = "";
    public static String gameMap = "";
    public static Runnable luaReset = () -> { };

    public static Core getInstance() {
        return instance;
    }

    public void EndFrameUI() {
        UIManager.render();
    }

    public static void ResetLua(String mode, String reason) {
        luaReset.run();
    }
}
