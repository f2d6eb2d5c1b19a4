/* Stand-in for the host game, not the game itself: a queued draw and its generic drawer. */
package zombie.core.textures;

public class TextureDraw {
    public final GenericDrawer drawer;

    public TextureDraw(GenericDrawer drawer) {
        this.drawer = drawer;
    }

    public abstract static class GenericDrawer {
        public GenericDrawer() {
        }

        public abstract void render();
    }
}
