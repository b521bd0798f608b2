// Stand-in for Minecraft's ServerChunkCache: a level's chunks, chunk tickets and packet broadcasting to players.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import java.util.HashMap;
import java.util.Map;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<TicketType<?>, Map<Long, Integer>> tickets = new HashMap<>();
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;
    private final net.minecraft.world.level.levelgen.RandomState randomState;
    public final ChunkMap chunkMap;
    /** A null generator means a flat one that reads the level's own blocks. */
    public ServerChunkCache(ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator) {
        this.level = level; this.chunkMap = new ChunkMap(level);
        this.randomState = new net.minecraft.world.level.levelgen.RandomState(level.getSeed());
        this.generator = generator != null ? generator : new net.minecraft.world.level.chunk.ChunkGenerator(new net.minecraft.world.level.biome.BiomeSource() {
            @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z, net.minecraft.world.level.biome.Climate.Sampler s) { return level.getBiome(new net.minecraft.core.BlockPos(x << 2, y << 2, z << 2)); }
        }) {
            @Override public int getBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.world.level.LevelHeightAccessor h, net.minecraft.world.level.levelgen.RandomState r) { return level.getHeight(type, x, z); }
            @Override public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z, net.minecraft.world.level.LevelHeightAccessor h, net.minecraft.world.level.levelgen.RandomState r) {
                int min = level.getMinBuildHeight(); net.minecraft.world.level.block.state.BlockState[] col = new net.minecraft.world.level.block.state.BlockState[level.getHeight()];
                for (int i = 0; i < col.length; i++) col[i] = level.getBlockState(new net.minecraft.core.BlockPos(x, min + i, z));
                return new net.minecraft.world.level.NoiseColumn(min, col);
            }
        };
    }
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }
    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }
    public ServerLevel getLevel() { return level; }
    /** A chunk counts as loaded while it is forced, ticketed, or within 8 chunks of a player. */
    public LevelChunk getChunkNow(int x, int z) {
        long k = ChunkPos.asLong(x, z);
        boolean loaded = level.getForcedChunks().contains(k) || tickets.values().stream().anyMatch(m -> m.containsKey(k));
        for (ServerPlayer p : level.players()) if (Math.abs(p.chunkPosition().x - x) <= 8 && Math.abs(p.chunkPosition().z - z) <= 8) loaded = true;
        return loaded ? level.getChunk(x, z) : null;
    }
    /**
     * The load flag is ignored and the chunk is always returned; the game gives null for an
     * unloaded chunk when load is false.
     */
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    /**
     * Radius and value are ignored, so a ticket keeps only its own chunk loaded, where the game
     * loads the whole radius.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { tickets.computeIfAbsent(type, k -> new HashMap<>()).put(pos.toLong(), radius); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { Map<Long, Integer> m = tickets.get(type); if (m != null) m.remove(pos.toLong()); }
    /** Sends to every player of the level but the entity itself. */
    public void broadcast(Entity entity, Packet<?> packet) { for (ServerPlayer p : level.players()) if (p != entity) p.connection.send(packet); }
    /** Sends to every player of the level, the entity included. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) { for (ServerPlayer p : level.players()) p.connection.send(packet); }
}
