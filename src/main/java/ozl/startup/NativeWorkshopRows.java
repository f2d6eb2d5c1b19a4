/*
 * Restyles list-panel drawing through reflection: text and rect get the arguments of a pending
 * draw and return null to leave it unchanged, or replacement values. text returns a fitted string,
 * x and font, and rect returns an empty array or a new rectangle with its colour. Panel size is
 * read with getTable and rawget, and text width with the text measurer found through the panel's
 * class loader. Any failure calls StartupRuntime.rejectWorkshopRows and returns null.
 */
package ozl.startup;

import java.lang.reflect.Method;

public final class NativeWorkshopRows {
  private static double width(Object panel) throws Exception {
    Object table = panel.getClass().getMethod("getTable").invoke(panel);
    return ((Number) table.getClass().getMethod("rawget", Object.class).invoke(table, "width")).doubleValue();
  }

  /**
   * Usable right edge: width less an 8 px margin, and less the vscroll width only when content is
   * taller than the table height. E.g. width 600 with a 17 px scrollbar gives 575.
   */
  private static double right(Object panel) throws Exception {
    double outer = width(panel);
    Object table = panel.getClass().getMethod("getTable").invoke(panel);
    Method rawget = table.getClass().getMethod("rawget", Object.class);
    double innerHeight = ((Number) rawget.invoke(table, "height")).doubleValue();
    double contentHeight = ((Number) panel.getClass().getMethod("getScrollHeight").invoke(panel)).doubleValue();
    Object scroll = rawget.invoke(table, "vscroll");
    double scrollWidth = contentHeight > innerHeight
        ? ((Number) scroll.getClass().getMethod("rawget", Object.class).invoke(scroll, "width")).doubleValue() : 0;
    return outer - 8 - scrollWidth;
  }

  private static int measure(Object panel, Object font, String text) throws Exception {
    ClassLoader loader = panel.getClass().getClassLoader();
    // Loaded through the panel's loader so the font argument matches the UIFont parameter type.
    Class<?> textClass = Class.forName("zombie.ui.TextManager", false, loader);
    Class<?> fontClass = Class.forName("zombie.ui.UIFont", false, loader);
    Object shared = textClass.getField("instance").get(null);
    return (Integer) textClass.getMethod("MeasureStringX", fontClass, String.class).invoke(shared, font, text);
  }

  /**
   * Drops one character at a time until the prefix plus "…" fits, measuring once per step. It
   * returns "" when not even one character fits.
   */
  private static String fit(Object panel, Object font, String text, double limit) throws Exception {
    if (measure(panel, font, text) <= limit) return text;
    int end = text.length();
    while (end > 0 && measure(panel, font, text.substring(0, end) + "…") > limit) end--;
    return end == 0 ? "" : text.substring(0, end) + "…";
  }

  public static Object[] text(Object panel, Object font, String value, double x, double y,
                              double red, double green, double blue, double alpha) {
    try {
      if (!StartupRuntime.workshopList(panel) || !(font instanceof Enum<?> size)) return null;
      double outer = width(panel);
      double tableRight = right(panel);
      // Right-hand column, 34% of the width capped at 220: width 500 gives 170, width 800 gives
      // 220.
      double dateWidth = Math.min(220, outer * 0.34);
      // Exact double matches pick out specific draws. Large text at x 16 is redrawn in Medium, cut
      // to the space left of the column less 40.
      if (size.name().equals("Large") && x == 16) {
        Object medium = font.getClass().getField("Medium").get(null);
        return new Object[]{fit(panel, medium, value, tableRight - dateWidth - 40), x, medium};
      }
      if (size.name().equals("Medium") && x == 16 && red == 0.8 && green == 0.8 && blue == 0.8 && alpha == 1) {
        Object small = font.getClass().getField("Small").get(null);
        return new Object[]{fit(panel, small, value, tableRight - dateWidth - 40), x, small};
      }
      // White Medium text is boxed at most the column width wide, or its Medium width plus 8, then
      // drawn in Small and centred. With a 170 column, a 100 px text and an 80 px Small result,
      // the box is 108 and x is tableRight - 108 + 14.
      if (size.name().equals("Medium") && red == 1 && green == 1 && blue == 1 && alpha == 1) {
        double maximum = Math.min(dateWidth, measure(panel, font, value) + 8);
        Object small = font.getClass().getField("Small").get(null);
        String shown = fit(panel, small, value, maximum - 8);
        double centre = tableRight - maximum + (maximum - measure(panel, small, shown)) / 2;
        return new Object[]{shown, centre, small};
      }
      return null;
    } catch (Throwable ignored) {
      StartupRuntime.rejectWorkshopRows();
      return null;
    }
  }

  public static double[] rect(Object panel, Object stencil, double left, double top,
                              double width, double height, double red, double green,
                              double blue, double alpha) {
    try {
      // Stencilled draws, and panels that workshopList rejects, are left unchanged.
      if (stencil != null || !StartupRuntime.workshopList(panel)) return null;
      // The empty array is returned only for bars 4–24 px tall in half-transparent white or opaque
      // dark grey.
      if (height > 4 && height <= 24
          && ((red == 1 && green == 1 && blue == 1 && alpha == 0.5)
            || (red == 0.15 && green == 0.15 && blue == 0.15 && alpha == 1))) {
        return new double[0];
      }
      // This exact translucent orange is recoloured purple at 0.32 alpha, keeping its rectangle.
      if (red == 0.7 && green == 0.35 && blue == 0.15 && alpha == 0.3) {
        return new double[]{left, top, width, height, 0.42, 0.31, 0.62, 0.32};
      }
      // Opaque pure green or blue bars 4–40 px tall are cut to the column at the bar's right end,
      // never wider than the bar itself. Green becomes (0.12, 0.32, 0.25) and blue becomes (0.24,
      // 0.19, 0.39).
      if (height > 4 && height <= 40 && alpha == 1 && red == 0 && ((green == 0 && blue == 0.6) || (green == 0.6 && blue == 0))) {
        double dateWidth = Math.min(width, Math.min(220, width(panel) * 0.34));
        return new double[]{left + width - dateWidth, top, dateWidth, height,
          green == 0.6 ? 0.12 : 0.24, green == 0.6 ? 0.32 : 0.19, green == 0.6 ? 0.25 : 0.39, 1};
      }
      return null;
    } catch (Throwable ignored) {
      StartupRuntime.rejectWorkshopRows();
      return null;
    }
  }
}
