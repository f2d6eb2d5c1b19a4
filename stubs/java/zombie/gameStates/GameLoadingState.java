/* Stand-in for the host game, not the game itself: the world loading state and its flags. */
package zombie.gameStates;

import zombie.GameWindow;

public class GameLoadingState extends GameState {
    public static boolean done;
    public static boolean worldVersionError;
    public static boolean unexpectedError;
    public static boolean playerWrongIP;
    public static boolean convertingWorld;
    public static int convertingFileCount;
    public static int convertingFileMax;
    public static String gameLoadingString = "";

    @Override
    public void enter() {
        done = worldVersionError = unexpectedError = playerWrongIP = convertingWorld = false;
        GameWindow.serverDisconnected = false;
        convertingFileCount = convertingFileMax = 0;
        gameLoadingString = "";
    }

    @Override
    public void exit() {
    }

    @Override
    public void update() {
        if (done) Done();
    }

    @Override
    public void render() {
    }

    public static void SendDone() {
    }

    public void Done() {
        GameState.switchTo(null);
    }
}
