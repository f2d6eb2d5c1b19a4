/* Stand-in for the host game, not the game itself: its UI fonts, each with a fixed glyph width. */
package zombie.ui;

public enum UIFont {
    Small(7), Medium(9), Large(11);

    final int glyph;

    UIFont(int glyph) {
        this.glyph = glyph;
    }
}
