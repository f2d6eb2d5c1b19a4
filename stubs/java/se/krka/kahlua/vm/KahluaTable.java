/* Stand-in for the host game's Lua runtime, not the runtime itself: a Lua table. */
package se.krka.kahlua.vm;

import java.util.HashMap;

public class KahluaTable {
    private final HashMap<Object, Object> values = new HashMap<>();

    public Object rawget(Object key) {
        return values.get(key);
    }

    public void rawset(Object key, Object value) {
        values.put(key, value);
    }
}
