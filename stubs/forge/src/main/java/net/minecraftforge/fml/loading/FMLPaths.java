// Stand-in for Forge: the game's folders; the host points them at its game folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
        this.path = Path.of(relative);
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = gameDir.resolve(value.relative).toAbsolutePath();
        }
    }

    public Path get() {
        return path;
    }
}
