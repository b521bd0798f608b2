package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthStructure;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Builds, places, and reclaims tower dungeons.
 *
 * <p>A {@link net.minecraft.world.level.levelgen.structure.StructureStart}
 * is created from the dungeon's metadata without drawing any blocks.
 * Placement then proceeds chunk by chunk in two phases:
 * <ol>
 * <li><b>Register</b> - walk the footprint and stamp the start and a structure
 *     reference into every chunk.</li>
 * <li><b>Place</b> - re-walk the footprint once per floor and paint that
 *     floor's band in each chunk.</li>
 * </ol>
 * Work is bounded by a per-tick time budget in {@link #tick}.
 */
public final class DungeonGenerator {
    /** Cached structure starts, keyed by dungeon id. */
    private static final Map<Integer, StructureStart> STARTS = new HashMap<>();
    /**
     * Ids whose footprint currently holds generation tickets. Set add/remove results make hold and
     * release run at most once per pin.
     */
    private static final Set<Integer> TICKETED = new HashSet<>();

    private DungeonGenerator() {
    }

    /** Drop the start cache and ticket bookkeeping. */
    static void reset() {
        STARTS.clear();
        TICKETED.clear();
    }

    /** Full teardown of a reclaimed dungeon: release tickets, forget the start. */
    static void forget(final MinecraftServer server, final DungeonInstance inst) {
        // The cached start is dropped before the tickets, so a later start() call goes back to the
        // anchor chunk or rebuilds from metadata.
        STARTS.remove(inst.id);
        final ServerLevel level = server.getLevel(inst.variant.dungeonLevel());
        if (level != null) release(level, inst);
    }

    /** The registered dungeon structure. */
    static Structure structure(final MinecraftServer server) {
        return server.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(DungeonRegistry.DUNGEON_STRUCTURE);
    }

    /**
     * Build a {@link StructureStart} from metadata alone (no blocks) and cache it.
     */
    static StructureStart build(final MinecraftServer server, final DungeonInstance inst) {
        final StructurePiecesBuilder builder = new StructurePiecesBuilder();
        LabyrinthStructure.build(builder, server.getStructureManager(),
                RandomSource.create(inst.seed), inst.centerX(), inst.centerZ(),
                inst.firstPlane(), inst.layout(), inst.id);
        // The start is anchored on the chunk holding the region centre. That same ChunkPos is what
        // step() matches to decide which chunk stores the start itself.
        final StructureStart start = new StructureStart(structure(server),
                new ChunkPos(inst.centerX() >> 4, inst.centerZ() >> 4), 0, builder.build());
        STARTS.put(inst.id, start);
        return start;
    }

    /**
     * The start for {@code inst} in {@code level}: the in-memory cache, else
     * the live start stored on the anchor chunk, else rebuilt from metadata.
     */
    static StructureStart start(final ServerLevel level, final DungeonInstance inst) {
        final StructureStart cached = STARTS.get(inst.id);
        if (cached != null) return cached;

        // Only after registration is the start stored on the anchor chunk. Before that it is
        // always rebuilt from the seed.
        if (inst.registered) {
            // Loads the anchor chunk only up to STRUCTURE_STARTS status, enough to read the stored
            // start.
            final ChunkAccess anchor = level.getChunk(inst.centerX() >> 4, inst.centerZ() >> 4,
                    ChunkStatus.STRUCTURE_STARTS);
            final StructureStart live = anchor.getStartForStructure(structure(level.getServer()));
            if (live != null && live.isValid()) {
                STARTS.put(inst.id, live);
                return live;
            }
        }
        return build(level.getServer(), inst);
    }

    /** True while the dungeon still wants generation work done. */
    static boolean needsWork(final DungeonInstance inst) {
        // A closed dungeon never needs work. An open one needs work until every chunk is
        // registered and the lookahead target of floors is placed.
        return inst.open()
                && (!inst.registered
                    || inst.placed < inst.target(DungeonConfig.get().generationLookahead));
    }

    /**
     * Advance generation under a wall-clock budget. {@code urgent} dungeons are
     * serviced first. Generation tickets pin the footprint so chunks cannot
     * unload mid-build.
     */
    static void tick(final MinecraftServer server, final DungeonData data,
            final Set<Integer> urgent) {
        // The budget is floored at 0.5 ms. For example, a config of 2.0 gives 2,000,000 ns.
        final long budgetNs = (long) (Math.max(0.5,
                DungeonConfig.get().generationBudgetMs) * 1_000_000.0);
        final long deadline = System.nanoTime() + budgetNs;

        final List<DungeonInstance> work = new ArrayList<>();
        for (final DungeonInstance inst : data.all()) {
            if (needsWork(inst)) {
                work.add(inst);
            } else if (TICKETED.contains(inst.id)) {
                final ServerLevel level = server.getLevel(inst.variant.dungeonLevel());
                if (level != null) release(level, inst);
            }
        }
        // The comparator is reversed (b before a) so urgent dungeons sort first. List.sort is
        // stable, so each group keeps the order of data.all().
        work.sort((a, b) -> Boolean.compare(urgent.contains(b.id), urgent.contains(a.id)));

        for (final DungeonInstance inst : work) {
            final ServerLevel level = server.getLevel(inst.variant.dungeonLevel());
            if (level == null) continue;
            // Tickets go on before any step, so chunks loaded by getChunk stay resident between
            // steps and ticks.
            hold(level, inst);
            while (System.nanoTime() < deadline && needsWork(inst)) {
                step(level, inst);
                data.setDirty();
            }
            // An unfinished dungeon keeps its tickets into the next tick.
            if (!needsWork(inst)) {
                release(level, inst);
            }
            // Once the budget is spent, the remaining dungeons wait for a later tick.
            if (System.nanoTime() >= deadline) return;
        }
    }

    /** Pin the dungeon footprint at generation level so its chunks stay resident. */
    private static void hold(final ServerLevel level, final DungeonInstance inst) {
        if (TICKETED.add(inst.id)) {
            for (final ChunkPos pos : inst.chunks()) {
                // A radius-0 region ticket for each chunk, keyed by its own ChunkPos. release()
                // must pass the same arguments to remove it.
                level.getChunkSource().addRegionTicket(DungeonRegistry.GENERATION_TICKET,
                        pos, 0, pos);
            }
        }
    }

    /**
     * This is a no-op when the dungeon holds no tickets, so callers may call it unconditionally.
     */
    static void release(final ServerLevel level, final DungeonInstance inst) {
        if (TICKETED.remove(inst.id)) {
            for (final ChunkPos pos : inst.chunks()) {
                level.getChunkSource().removeRegionTicket(DungeonRegistry.GENERATION_TICKET,
                        pos, 0, pos);
            }
        }
    }

    /** One unit of work: a chunk registration, or one floor band in one chunk. */
    private static void step(final ServerLevel level, final DungeonInstance inst) {
        final StructureStart start = start(level, inst);
        final List<ChunkPos> chunks = inst.chunks();
        // Clamps the cursor to the last chunk if the stored cursor exceeds the current chunk list.
        final ChunkPos pos = chunks.get(Math.min(inst.cursor, chunks.size() - 1));

        if (!inst.registered) {
            final ChunkAccess chunk = level.getChunk(pos.x, pos.z);
            final Structure structure = start.getStructure();
            // Only the anchor chunk stores the start. Every footprint chunk gets a reference
            // pointing at the anchor.
            if (pos.equals(start.getChunkPos())) chunk.setStartForStructure(structure, start);
            chunk.addReferenceForStructure(structure, start.getChunkPos().toLong());
            // Marks the chunk unsaved so the start and reference are written to disk.
            chunk.setUnsaved(true);
            // After the last chunk, the cursor rewinds for the first placement pass.
            if (++inst.cursor >= chunks.size()) {
                inst.registered = true;
                inst.cursor = 0;
            }
            return;
        }

        // Floors are painted strictly in order, so the next floor to paint is the count already
        // placed.
        final int floorIndex = inst.placed; // 0 = first floor
        place(level, inst, start, floorIndex, pos);

        // A floor counts as placed only after its band is painted in every footprint chunk.
        if (++inst.cursor >= chunks.size()) {
            inst.cursor = 0;
            inst.placed++;
            if (inst.placed == 1 || inst.placed == inst.floors()) {
                TRNightmare.LOGGER.info("Dungeon #{} ({}) built {}/{} floors",
                        inst.id, inst.variant.id(), inst.placed, inst.floors());
            }
        }
    }

    /** The 0-based floor index whose band a piece is placed with. */
    private static int owner(final StructurePiece piece, final int firstPlane, final int spacing) {
        // Arena pieces carry a 1-based floor number. Other pieces go by their top Y: with
        // firstPlane 100 and spacing 20, a maxY of 100..119 gives floor 0 and 80..99 gives floor
        // 1.
        if (piece instanceof DungeonArenaPiece arena) return arena.floor() - 1;
        return Math.floorDiv(firstPlane + spacing - 1 - piece.getBoundingBox().maxY(), spacing);
    }

    /** Paint one floor band in one chunk segment (fill, End spires, pieces). */
    private static void place(final ServerLevel level, final DungeonInstance inst,
            final StructureStart start, final int floorIndex, final ChunkPos pos) {
        level.getChunk(pos.x, pos.z); // blocks must target a materialised chunk

        // The box covers the whole build height of this one chunk, and every write below is
        // clipped to it.
        final BoundingBox chunkBox = new BoundingBox(
                pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());

        final LabyrinthLayout layout = inst.layout();
        // The fill goes first so that the pieces painted after it overwrite it.
        fillBand(level, inst, layout, floorIndex, chunkBox);

        if (inst.variant == DungeonVariant.END) {
            // The upward spire is painted along with floor 0, the downward one with the last
            // floor.
            if (floorIndex == 0) spire(level, inst, chunkBox, true);
            if (floorIndex == layout.floors() - 1) spire(level, inst, chunkBox, false);
        }

        // Seeded per chunk and floor, so repainting a band after a restart gives the same blocks
        // whatever order the chunks are visited in.
        final RandomSource random = RandomSource.create(inst.seed
                ^ pos.toLong() * -7046029254386353131L
                ^ floorIndex * 7146057691288625177L);
        final BlockPos pivot = start.getBoundingBox().getCenter();
        final int firstPlane = inst.firstPlane();

        for (final StructurePiece piece : start.getPieces()) {
            // A piece is drawn only in its owning floor's pass and clipped to this chunk, so each
            // block of it is written in one chunk pass.
            if (owner(piece, firstPlane, layout.spacing()) == floorIndex
                    && piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, level.structureManager(),
                        level.getChunkSource().getGenerator(), random, chunkBox, pos, pivot);
            }
        }
    }

    /** Write a block only if it lies inside the chunk segment being placed. */
    private static void set(final ServerLevel level, final BoundingBox chunk,
            final BlockPos.MutableBlockPos cursor, final BlockState state) {
        // Flag 2 sends the change to clients without neighbour block updates.
        if (chunk.isInside(cursor)) level.setBlock(cursor, state, 2);
    }

    /**
     * Fill one floor band's columns. Interior columns are filled from the band
     * bottom up to just below the plane; a 2-block ring around the footprint is
     * filled up to wall height.
     */
    private static void fillBand(final ServerLevel level, final DungeonInstance inst,
            final LabyrinthLayout layout, final int floorIndex, final BoundingBox chunk) {
        // For example, firstPlane 100, spacing 20 and floorIndex 2 give a plane at 60.
        final int plane = inst.firstPlane() - floorIndex * layout.spacing();
        // The layout's theme indices are 1-based floor numbers.
        final int ord = floorIndex + 1;
        final LabyrinthTheme theme = layout.themeOf(ord);

        final BlockState plug = theme.apply(Blocks.DEEPSLATE.defaultBlockState());
        // Nether: the interior fill is lava when the next floor uses theme 2.
        final boolean sea = inst.variant == DungeonVariant.NETHER && ord < layout.floors()
                && layout.themeIndex(ord + 1) == 2;
        final BlockState shaftSlab = sea ? Blocks.LAVA.defaultBlockState() : plug;

        final int rise = layout.rise();
        final int bottom = plane - LabyrinthLayout.bandFor(rise);
        // Inclusive footprint bounds: span blocks starting at the origin.
        final int sx0 = inst.originX, sx1 = inst.originX + inst.span() - 1;
        final int sz0 = inst.originZ, sz1 = inst.originZ + inst.span() - 1;

        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The loops extend 2 blocks past the footprint for the ring, then clip to the chunk.
        for (int x = Math.max(chunk.minX(), sx0 - 2); x <= Math.min(chunk.maxX(), sx1 + 2); x++) {
            for (int z = Math.max(chunk.minZ(), sz0 - 2); z <= Math.min(chunk.maxZ(), sz1 + 2); z++) {
                final boolean interior = x >= sx0 && x <= sx1 && z >= sz0 && z <= sz1;
                // With plane 60 and rise 2, the interior stops at 59 and the ring rises to 68.
                final int top = interior ? plane - 1 : plane + 6 + rise;
                for (int y = bottom; y <= top; y++) {
                    cursor.set(x, y, z);
                    set(level, chunk, cursor, interior ? shaftSlab : plug);
                }
            }
        }
    }

    /** Stepped obelisk above the first floor or below the last; pointing up, it ends in an End Rod. */
    private static void spire(final ServerLevel level, final DungeonInstance inst,
            final BoundingBox chunk, final boolean up) {
        // This is the deepest floor's plane, which firstPlane() fixes at BOTTOM_MARGIN.
        final int deepPlane = inst.firstPlane() - (inst.floors() - 1) * inst.layout().spacing();
        // The upward spire starts one block above floor 0's ring top (plane + 6 + rise). The
        // downward one starts 4 below the deepest plane.
        final int base = up ? inst.firstPlane() + 7 + inst.layout().rise() : deepPlane - 4;
        final int dir = up ? 1 : -1;
        // Same bounds as the 2-block ring in fillBand.
        final int x0 = inst.originX - 2, x1 = inst.originX + inst.span() + 1;
        final int z0 = inst.originZ - 2, z1 = inst.originZ + inst.span() + 1;
        final BlockState purpur = Blocks.PURPUR_BLOCK.defaultBlockState();
        final BlockState stone = Blocks.END_STONE_BRICKS.defaultBlockState();

        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int ring = 0;
        // Each layer shrinks 3 blocks per side and moves one block along dir. A 37-wide base gives
        // widths 37, 31, ..., 1, which is 7 layers.
        while (x0 + ring * 3 <= x1 - ring * 3 && z0 + ring * 3 <= z1 - ring * 3) {
            final int xa = x0 + ring * 3, xb = x1 - ring * 3;
            final int za = z0 + ring * 3, zb = z1 - ring * 3;
            final int y = base + dir * ring;
            final BlockState material = (ring & 1) == 0 ? purpur : stone;
            for (int x = Math.max(chunk.minX(), xa); x <= Math.min(chunk.maxX(), xb); x++) {
                for (int z = Math.max(chunk.minZ(), za); z <= Math.min(chunk.maxZ(), zb); z++) {
                    // d is the distance to the layer's nearest edge, so d < 3 paints a 3-block
                    // rim.
                    final int d = Math.min(Math.min(x - xa, xb - x), Math.min(z - za, zb - z));
                    if (d < 3 || (xb - xa) < 6 || (zb - za) < 6) { // ring, solid core when small
                        cursor.set(x, y, z);
                        set(level, chunk, cursor, material);
                    }
                }
            }
            ring++;
        }

        // The point itself, centred on the footprint.
        final int cx = (x0 + x1) / 2;
        final int cz = (z0 + z1) / 2;
        // The point starts one layer past the last ring.
        final int tip = base + dir * ring;
        // Ten blocks along dir. Only an upward point ends in an End Rod, and a downward one is all
        // pillars.
        for (int h = 0; h < 10; h++) {
            cursor.set(cx, tip + dir * h, cz);
            final BlockState top = h == 9 && up ? Blocks.END_ROD.defaultBlockState()
                    : Blocks.PURPUR_PILLAR.defaultBlockState();
            set(level, chunk, cursor, top);
        }
    }
}
