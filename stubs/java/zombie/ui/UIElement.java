/* Stand-in for the host game, not the game itself: a UI element bound to its Lua table. Its draw
 * methods record their final arguments in the frame's list instead of drawing; a draw that the
 * agent skips never runs its body, so it is never recorded. Each record names the element and its y. */
package zombie.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

import se.krka.kahlua.vm.KahluaTable;
import zombie.core.textures.Texture;

public class UIElement {
    /** What the native UI drew in the current frame. */
    public static final ArrayList<String> drawn = new ArrayList<>();

    public final String name;
    private final KahluaTable table;
    private final ArrayList<UIElement> controls = new ArrayList<>();
    public boolean visible = true;
    public double scrollHeight;
    /** What this element draws before its children. */
    public Consumer<UIElement> painter = element -> { };

    public UIElement(String name, KahluaTable table) {
        this.name = name;
        this.table = table;
    }

    public KahluaTable getTable() {
        return table;
    }

    public boolean isVisible() {
        return visible;
    }

    public ArrayList<UIElement> getControls() {
        return controls;
    }

    public Double getY() {
        return (Double) table.rawget("y");
    }

    public Double getHeight() {
        return (Double) table.rawget("height");
    }

    public double getScrollHeight() {
        return scrollHeight;
    }

    public void render() {
        if (!visible) return;
        painter.accept(this);
        for (UIElement child : controls) child.render();
    }

    private void record(String method, Object... arguments) {
        StringBuilder line = new StringBuilder(name).append(" (y ").append(getY()).append(") ").append(method);
        for (Object argument : arguments) {
            line.append(' ').append(argument instanceof String ? "\"" + argument + "\"" : argument);
        }
        drawn.add(line.toString());
    }

    public void DrawText(UIFont font, String text, double x, double y, double r, double g, double b, double a) {
        record("DrawText", font, text, x, y, r, g, b, a);
    }

    public void DrawTextCentre(UIFont font, String text, double x, double y, double r, double g, double b, double a) {
        record("DrawTextCentre", font, text, x, y, r, g, b, a);
    }

    public void DrawTextureScaledColor(Texture texture, Double x, Double y, Double width, Double height,
            Double r, Double g, Double b, Double a) {
        record("DrawTextureScaledColor", texture, x, y, width, height, r, g, b, a);
    }

    public void DrawTextureColor(Texture texture, double x, double y, double r, double g, double b, double a) {
        record("DrawTextureColor", texture, x, y, r, g, b, a);
    }

    public void DrawTextureScaledAspect3(Texture texture, double x, double y, double width, double height,
            double r, double g, double b, double a) {
        record("DrawTextureScaledAspect3", texture, x, y, width, height, r, g, b, a);
    }
}
