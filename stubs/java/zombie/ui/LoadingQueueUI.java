/* Stand-in for the host game, not the game itself: the login queue's own UI. */
package zombie.ui;

public class LoadingQueueUI {
    public int place = -1;

    public void render() {
        UIElement.drawn.add("LoadingQueueUI render place " + place);
    }
}
