/* Stand-in for the host game, not the game itself: its Lua event dispatch, with fixed overloads as
 * the agent's advice binds them. The one handler is the stand-in's own Lua. */
package zombie.Lua;

import java.util.function.Consumer;

public final class LuaEventManager {
    public static Consumer<Object[]> handler = event -> { };

    public static void triggerEvent(String name) {
        handler.accept(new Object[] {name});
    }

    public static void triggerEvent(String name, Object first) {
        handler.accept(new Object[] {name, first});
    }

    public static void triggerEvent(String name, Object first, Object second) {
        handler.accept(new Object[] {name, first, second});
    }

    public static void triggerEvent(String name, Object first, Object second, Object third) {
        handler.accept(new Object[] {name, first, second, third});
    }

    public static void triggerEvent(String name, Object first, Object second, Object third, Object fourth) {
        handler.accept(new Object[] {name, first, second, third, fourth});
    }
}
