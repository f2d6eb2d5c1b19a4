/* Stand-in for the host game, not the game itself: its window's boot steps and loading text. */
package zombie;

public final class GameWindow {
    public static boolean serverDisconnected;

    public static void DoLoadingText(String text) {
    }

    public static void mainThreadInit() {
    }

    public static void init() {
    }

    public static void initFonts() {
    }
}
