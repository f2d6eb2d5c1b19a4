/* Stand-in for the host game, not the game itself: the login queue state. Its render goes through
 * Core.EndFrameUI, then draws the queue's own UI. */
package zombie.gameStates;

import java.util.HashMap;

import zombie.core.Core;
import zombie.ui.LoadingQueueUI;

public class LoadingQueueState extends GameState {
    public static LoadingQueueUI ui;
    public static boolean cancel;

    @Override
    public void enter() {
        ui = new LoadingQueueUI();
        cancel = false;
    }

    @Override
    public void render() {
        Core.getInstance().EndFrameUI();
        ui.render();
    }

    @Override
    public void update() {
    }

    public GameState redirectState() {
        return new GameLoadingState();
    }

    public void onPlaceInQueue(int place, HashMap<String, Object> information) {
        ui.place = place;
    }
}
