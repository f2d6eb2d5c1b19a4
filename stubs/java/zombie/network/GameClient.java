/* Stand-in for the host game, not the game itself: the network client's connection facts. */
package zombie.network;

import java.util.ArrayList;

public class GameClient {
    public enum RequestState { Loading }

    public static boolean client;
    public static String gameMap = "";
    public static String ip = "";
    public static int port;
    public static GameClient instance = new GameClient();
    public ArrayList<String> serverMods = new ArrayList<>();

    /** A port text that is not a number fails the connection. */
    public void doConnect(String user, String password, String address, String localAddress, String port,
            String serverPassword, String serverName, boolean relay, int mode, String token) {
        GameClient.port = Integer.parseInt(port);
        ip = address;
        client = true;
    }

    public void doConnectCoop(String address) {
        client = true;
    }

    public void disconnect(boolean quit) {
        client = false;
    }

    public void doDisconnect(String reason) {
        disconnect(false);
    }

    public void GameLoadingRequestData() {
        setRequest(RequestState.Loading);
    }

    public void setRequest(RequestState request) {
    }
}
