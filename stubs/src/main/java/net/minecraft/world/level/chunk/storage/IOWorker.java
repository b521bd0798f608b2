// Stand-in for Minecraft's IOWorker: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.chunk.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements AutoCloseable {
    private final Map<ChunkPos, CompoundTag> store = new HashMap<>();
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) { store.put(pos, tag); return CompletableFuture.completedFuture(null); }
    public CompletableFuture<Void> synchronize(boolean flush) { return CompletableFuture.completedFuture(null); }
    public void close() {}
}
