/* Stand-in for the host game, not the game itself: a texture, known by name only. */
package zombie.core.textures;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
