/*
 * Builds a colour map of chunks already loaded around a player, streams it to that player's client
 * over several ticks, and finds standing heights for teleports on the map. open records the loaded
 * chunks within the configured radius, sorts them by distance, stores them as the player's job in
 * JOBS and sends an open packet with their count. tick drains each job by a per-tick budget,
 * sending chunk colours and structure landmarks, and drops jobs that are finished or whose player
 * has left or changed level. teleport and footing look for a standing height in a loaded column,
 * with a separate downward search in dimensions that have a ceiling.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.WorldMapSkill;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapChunksPacket;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapOpenPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side scans of the "World Map".
 *
 * <p>Scanning only ever touches chunks the server already has loaded
 * ({@code getChunkNow} — no generation, no force-loading) and spreads the
 * work over ticks.
 */
public final class WorldMapService {
    /** Surface chunks scanned per tick — keeps tick time bounded. */
    private static final int SURFACE_BATCH = 48;
    /** Cavern columns are slower to scan (floor search), so fewer per tick. */
    private static final int CAVERN_BATCH = 12;

    /**
     * One job per player UUID; a new open replaces the old job. The map is concurrent, and tick
     * removes entries through removeIf while iterating.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();

    /**
     * The level is recorded so tick can drop the job if the player changes dimension; pending is
     * consumed from the front in distance order.
     */
    private record Job(ServerLevel level, Deque<ChunkPos> pending) {}

    private WorldMapService() {}

    /** Starts (or restarts) a scan for {@code player}. */
    public static void open(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ChunkPos center = player.chunkPosition();
        // The radius is at least 1; a radius of 2 checks a 5 by 5 square of 25 chunks centred on
        // the player.
        int radius = Math.max(1, WorldMapSkill.cfg().mapChunkRadius);
        List<ChunkPos> loaded = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (level.getChunkSource().getChunkNow(center.x + dx, center.z + dz) != null) {
                    loaded.add(new ChunkPos(center.x + dx, center.z + dz));
                }
            }
        }
        // Nearest chunks stream in first, so the map fills outward from the player.
        loaded.sort(Comparator.comparingInt(pos -> pos.getChessboardDistance(center)));
        // put overwrites any running job, so reopening restarts the scan from the nearest chunks.
        JOBS.put(player.getUUID(), new Job(level, new ArrayDeque<>(loaded)));
        PacketDistributor.sendToPlayer(player,
                new WorldMapOpenPacket(level.dimension().location().toString(), loaded.size()));
        WorldMapWaypoints.sync(player);
    }

    public static void cancel(UUID player) {
        JOBS.remove(player);
    }

    /** Streams the pending chunks for every open map. */
    public static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        // Returning true from the lambda removes the job, and this happens when the player is
        // gone, has changed level, or the queue is empty.
        JOBS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Job job = entry.getValue();
            if (player == null || player.serverLevel() != job.level) return true;
            boolean cavern = job.level.dimensionType().hasCeiling();
            int budget = cavern ? CAVERN_BATCH : SURFACE_BATCH;
            List<WorldMapChunksPacket.Chunk> chunks = new ArrayList<>();
            List<WorldMapChunksPacket.Landmark> landmarks = new ArrayList<>();
            // The budget counts every chunk polled, including ones skipped because they have
            // unloaded, so one tick never scans more than the batch size.
            while (budget-- > 0 && !job.pending.isEmpty()) {
                ChunkPos pos = job.pending.poll();
                LevelChunk chunk = job.level.getChunkSource().getChunkNow(pos.x, pos.z);
                if (chunk == null) continue; // unloaded since the snapshot
                chunks.add(new WorldMapChunksPacket.Chunk(pos.x, pos.z, colours(job.level, chunk, cavern)));
                collectLandmarks(job.level, chunk, landmarks);
            }
            // No packet is sent on a tick where every polled chunk had unloaded.
            if (!chunks.isEmpty()) {
                PacketDistributor.sendToPlayer(player, new WorldMapChunksPacket(chunks, landmarks));
            }
            return job.pending.isEmpty();
        });
    }

    // ------------------------------------------------------------------
    //  Scanning
    // ------------------------------------------------------------------

    /** 256 map colour bytes for one chunk (index = {@code z * 16 + x}). */
    private static byte[] colours(ServerLevel level, LevelChunk chunk, boolean cavern) {
        byte[] out = new byte[256];
        int[] heights = new int[256];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Cavern dimensions use the floor search; others use the WORLD_SURFACE heightmap.
                // If the block found there has no map colour, the loop below steps down.
                int y = cavern
                        ? cavernFloor(chunk, baseX + x, baseZ + z, pos)
                        : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState state = chunk.getBlockState(pos.set(baseX + x, y, baseZ + z));
                MapColor colour = state.getMapColor(level, pos);
                // The descent stops at the minimum build height, so a column with no coloured
                // block keeps MapColor.NONE.
                while (colour == MapColor.NONE && y > chunk.getMinBuildHeight()) {
                    state = chunk.getBlockState(pos.set(baseX + x, --y, baseZ + z));
                    colour = state.getMapColor(level, pos);
                }
                heights[z * 16 + x] = y;
                // Shading compares with the northern neighbour in the same chunk. The first row
                // has none and compares with itself, so it is NORMAL; y 70 against a northern 68
                // is HIGH.
                int north = z > 0 ? heights[(z - 1) * 16 + x] : y;
                MapColor.Brightness brightness = y > north ? MapColor.Brightness.HIGH
                        : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                out[z * 16 + x] = colour.getPackedId(brightness);
            }
        }
        return out;
    }

    /** First non-air block below the first air gap, scanning down from 120 above the bottom. */
    private static int cavernFloor(LevelChunk chunk, int x, int z, BlockPos.MutableBlockPos pos) {
        // The search starts at most 120 blocks above the bottom and never above the top buildable
        // block.
        int top = Math.min(chunk.getMaxBuildHeight() - 1, chunk.getMinBuildHeight() + 120);
        int y = top;
        // Skip the ceiling rock, then the open air below it.
        while (y > chunk.getMinBuildHeight() && !chunk.getBlockState(pos.set(x, y, z)).isAir()) y--;
        while (y > chunk.getMinBuildHeight() && chunk.getBlockState(pos.set(x, y, z)).isAir()) y--;
        return y;
    }

    /** Centres of the given chunk's valid structure starts, by resource id. */
    private static void collectLandmarks(ServerLevel level, LevelChunk chunk,
                                         List<WorldMapChunksPacket.Landmark> landmarks) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Starts that are null or invalid, and structures with no registry key, are skipped.
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            StructureStart start = entry.getValue();
            if (start == null || !start.isValid()) continue;
            ResourceLocation id = registry.getKey(entry.getKey());
            if (id == null) continue;
            BlockPos centre = start.getBoundingBox().getCenter();
            // Only the X and Z of the bounding box centre are sent, since the map is top-down.
            landmarks.add(new WorldMapChunksPacket.Landmark(id.toString(), centre.getX(), centre.getZ()));
        }
    }

    // ------------------------------------------------------------------
    //  Teleport
    // ------------------------------------------------------------------

    public static void teleport(ServerPlayer player, int x, int z) {
        ServerLevel level = player.serverLevel();
        // x >> 4 turns a block coordinate into a chunk coordinate and rounds toward negative
        // infinity, so block -1 lies in chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.unloaded")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        int y = footing(level, x, z);
        if (y == Integer.MIN_VALUE) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.no_footing")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The +0.5 offsets place the player at the centre of the block column.
        WorldMapSkill.mapTeleport(player, x + 0.5, y, z + 0.5);
    }

    /** Safe Y to stand at for a loaded column, or {@link Integer#MIN_VALUE}. */
    public static int footing(ServerLevel level, int x, int z) {
        // footing is public, so it checks for a loaded chunk itself and never loads or generates
        // one.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return Integer.MIN_VALUE;
        if (level.dimensionType().hasCeiling()) {
            return safeCavernY(level, x, z); // top of a floor with 2 air blocks above it
        }
        // Outside caverns the standing height comes from the MOTION_BLOCKING_NO_LEAVES heightmap.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    private static int safeCavernY(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The top is capped at max build height - 3, so the y + 1 check below always stays inside
        // the build range.
        int top = Math.min(level.getMaxBuildHeight() - 3, level.getMinBuildHeight() + 120);
        for (int y = top; y > level.getMinBuildHeight(); y--) {
            // Scanning downward, the first match is the highest solid block with two air blocks
            // above it, at or below 120 above the bottom.
            boolean floor = level.getBlockState(pos.set(x, y - 1, z)).isSolid();
            if (floor && level.getBlockState(pos.set(x, y, z)).isAir()
                    && level.getBlockState(pos.set(x, y + 1, z)).isAir()) {
                return y;
            }
        }
        // Integer.MIN_VALUE means no footing; teleport checks for it and shows the no_footing
        // message.
        return Integer.MIN_VALUE;
    }
}
