/* Stand-in for the host game, not the game itself: its file system indexing and mod loading. */
package zombie;

import java.io.File;

public final class ZomboidFileSystem {
    public static void init() {
    }

    public static void searchFolders(File base) {
    }

    public static void loadMod(String id) {
    }
}
