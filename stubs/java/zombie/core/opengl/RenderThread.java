/* Stand-in for the host game, not the game itself: its render thread's invoke queue, empty here. */
package zombie.core.opengl;

public final class RenderThread {
    public static void flushInvokeQueue() {
    }
}
