/* Stand-in for the host game, not the game itself: a game state and the one that is current. */
package zombie.gameStates;

public abstract class GameState {
    public static GameState current;

    public static void switchTo(GameState next) {
        GameState previous = current;
        current = next;
        if (previous != null) previous.exit();
        if (next != null) next.enter();
    }

    public void enter() {
    }

    public void exit() {
    }

    public void update() {
    }

    public void render() {
    }
}
