/* Stand-in for the host game's Lua runtime, not the runtime itself: a Lua thread. */
package se.krka.kahlua.vm;

public class KahluaThread {
}
