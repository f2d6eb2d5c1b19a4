/* Stand-in for the host game, not the game itself: the main menu state, which draws its background
 * and then the UI. */
package zombie.gameStates;

import zombie.ui.UIManager;

public class MainScreenState extends GameState {
    @Override
    public void enter() {
    }

    @Override
    public void render() {
        renderBackground();
        UIManager.render();
    }

    public void renderBackground() {
    }
}
