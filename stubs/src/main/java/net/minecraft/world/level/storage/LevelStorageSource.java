// Stand-in for Minecraft's LevelStorageSource: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;
    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }
    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory; private final String levelId;
        public LevelStorageAccess(Path dir, String id) { this.levelDirectory = dir; this.levelId = id; }
        public void close() {}
    }
}
