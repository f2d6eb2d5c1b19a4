/* Stand-in for the host game, not the game itself: its translation table. */
package zombie.core;

import java.util.HashMap;

public final class Translator {
    public static final HashMap<String, String> texts = new HashMap<>();

    /** An unknown key comes back as itself. */
    public static String getText(String key) {
        return texts.getOrDefault(key, key);
    }
}
