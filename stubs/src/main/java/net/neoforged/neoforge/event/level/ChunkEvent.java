// Stand-in for NeoForge's ChunkEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;

public class ChunkEvent extends LevelEvent {
    private final net.minecraft.world.level.chunk.ChunkAccess chunk;
    public ChunkEvent(net.minecraft.world.level.chunk.ChunkAccess chunk, LevelAccessor level) { super(level); this.chunk = chunk; }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;
        public Load(net.minecraft.world.level.chunk.ChunkAccess chunk, LevelAccessor level, boolean newChunk) { super(chunk, level); this.newChunk = newChunk; }
        public boolean isNewChunk() { return newChunk; }
    }

    public static class Unload extends ChunkEvent {
        public Unload(net.minecraft.world.level.chunk.ChunkAccess chunk, LevelAccessor level) { super(chunk, level); }
    }
}
