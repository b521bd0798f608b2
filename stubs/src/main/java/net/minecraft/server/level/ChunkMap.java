// Stand-in for Minecraft's ChunkMap: a level's chunk storage (an in-memory chunk IO worker).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.storage.IOWorker;

public class ChunkMap {
    private final ServerLevel level;
    private final IOWorker worker = new IOWorker();
    public ChunkMap(ServerLevel level) { this.level = level; }
    public AutoCloseable chunkScanner() { return worker; }
}
