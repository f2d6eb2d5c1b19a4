/* Stand-in for the host game, not the game itself: its sprite renderer's queue of generic drawers,
 * which the frame loop runs on the GL thread. */
package zombie.core;

import java.util.ArrayList;

import zombie.core.textures.TextureDraw;

public class SpriteRenderer {
    public static SpriteRenderer instance = new SpriteRenderer();
    public final ArrayList<TextureDraw> queued = new ArrayList<>();

    public TextureDraw drawGeneric(TextureDraw.GenericDrawer drawer) {
        TextureDraw draw = new TextureDraw(drawer);
        queued.add(draw);
        return draw;
    }

    public void render() {
        for (TextureDraw draw : queued) draw.drawer.render();
        queued.clear();
    }
}
