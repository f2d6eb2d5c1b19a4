/* Stand-in for the host game, not the game itself: the options a server sent. */
package zombie.network;

public class ServerOptions {
    public static ServerOptions instance;
    private final int maxPlayers;

    public ServerOptions(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
