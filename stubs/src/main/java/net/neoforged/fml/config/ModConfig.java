// Stand-in for FML's ModConfig: one registered config (type, spec, file name) that loads from and writes to its TOML file.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type; this.spec = spec; this.modId = modId; this.fileName = fileName;
    }

    public Type getType() { return type; }
    public String getFileName() { return fileName; }
    public String getModId() { return modId; }
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    /** Reads the file (creating it with defaults when missing), corrects bad values and writes it back. */
    public void load() { spec.load(getFullPath()); }
}
