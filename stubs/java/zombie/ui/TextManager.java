/* Stand-in for the host game, not the game itself: text measuring, one glyph width a character. */
package zombie.ui;

public class TextManager {
    public static final TextManager instance = new TextManager();

    public int MeasureStringX(UIFont font, String text) {
        return text.length() * font.glyph;
    }
}
