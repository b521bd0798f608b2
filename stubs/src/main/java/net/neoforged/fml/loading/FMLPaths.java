// Stand-in for FML's FMLPaths: game and config folders under the run folder (the current directory).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String sub;
    FMLPaths(String sub) { this.sub = sub; }

    public Path get() {
        Path p = Path.of("").toAbsolutePath().resolve(sub);
        try { Files.createDirectories(p); } catch (IOException e) { throw new UncheckedIOException(e); }
        return p;
    }
}
