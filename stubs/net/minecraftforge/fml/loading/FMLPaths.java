// Stand-in for Forge: the game's folders, below the game dir that the host sets.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public static Path gameDir;

    public Path get() {
        return gameDir.resolve("config");
    }
}
