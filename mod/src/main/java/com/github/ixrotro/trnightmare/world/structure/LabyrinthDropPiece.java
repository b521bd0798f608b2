package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.block.LabyrinthTrapBlock;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The chamber under a drop trap: trapped tiles on the floor plane, a walled pit below them with a
 * chest on its floor, and a stair climbing back up to a sealed hatch.
 */
public class LabyrinthDropPiece extends LabyrinthCellPiece {
    /** Base pit depth; deeper pits get an extra stair run. */
    public static final int DEPTH = 10;

    /** Pit depth below the floor plane: the piece's spacing. */
    private int depth() { return spacing(); }

    /** Local range of trapped tiles on each axis. */
    private static final int ZONE_MIN = 2, ZONE_MAX = 8;
    /** Number of sealed hatch blocks along the x=1 edge. */
    private static final int HATCH_LENGTH = 6;

    public LabyrinthDropPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean horizontal) {
        // Defaults are voidTheme -1 and rise 0.
        this(cellX, cellZ, plane, tier, floor, horizontal, -1);
    }

    public LabyrinthDropPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean horizontal, int voidTheme) {
        this(cellX, cellZ, plane, tier, floor, horizontal, voidTheme, 0);
    }

    public LabyrinthDropPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean horizontal, int voidTheme, int rise) {
        // spacingFor(rise) sets the spacing, which is also the pit depth.
        super(LabyrinthStructures.LABYRINTH_DROP.get(), cellX, cellZ, plane, tier, floor, horizontal,
                LabyrinthLayout.spacingFor(rise), voidTheme, rise);
    }

    public LabyrinthDropPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(LabyrinthStructures.LABYRINTH_DROP.get(), tag);
    }

    /** Trap id: the piece's origin position. */
    public long key() { return at(0, 0, 0).asLong(); }

    /** Trapped drop tile, with the tile variant alternating in a checkerboard. */
    public BlockState dropTile(int x, int z) {
        return NightmareBlocks.LABYRINTH_TRAP.get().defaultBlockState()
                .setValue(LabyrinthTrapBlock.THEME, theme().ordinal())
                .setValue(LabyrinthTrapBlock.TILE, ((x + z) & 1) == 1)
                .setValue(LabyrinthTrapBlock.KIND, 11);
    }

    /** Every trapped tile in the chamber, as local (x, z). */
    public java.util.List<int[]> zone() {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        // Covers 2 to 8 on both axes, 49 tiles, in a fresh list on each call.
        for (int x = ZONE_MIN; x <= ZONE_MAX; x++) for (int z = ZONE_MIN; z <= ZONE_MAX; z++) {
            out.add(new int[]{x, z});
        }
        return out;
    }

    /** Plain floor tile at the same spot. */
    public BlockState plainTile(int x, int z) { return floorTile(x, z); }

    /** Hatch positions on the floor plane above the top of the stair, plugged with seals. */
    public java.util.List<BlockPos> hatch() {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (int z = 1; z <= HATCH_LENGTH; z++) out.add(at(1, 0, z));
        return out;
    }

    /** Chest spot in the middle of the pit floor. */
    public BlockPos chestPos() {
        // y = 1 - depth() is the first layer above the pit floor, at the chamber's centre column.
        return at(5, 1 - depth(), 5);
    }

    /** The pit's interior volume, from its floor up to just under the floor plane. */
    public net.minecraft.world.phys.AABB arena() {
        BlockPos min = at(1, 1 - depth(), 1);
        BlockPos max = at(9, -1, 9);
        // at() may flip local x and z, so each axis is sorted. The +1 makes the box cover whole
        // blocks.
        return new net.minecraft.world.phys.AABB(
                Math.min(min.getX(), max.getX()), min.getY(), Math.min(min.getZ(), max.getZ()),
                Math.max(min.getX(), max.getX()) + 1, max.getY() + 1, Math.max(min.getZ(), max.getZ()) + 1);
    }

    /** The pit's footprint, extended up to a few blocks above the floor plane. */
    public net.minecraft.world.phys.AABB shaft() {
        net.minecraft.world.phys.AABB a = arena();
        return new net.minecraft.world.phys.AABB(a.minX, a.minY, a.minZ,
                a.maxX, plane + 4 + rise, a.maxZ);
    }

    /** A random spot on the pit floor, away from the walls. [server] */
    public net.minecraft.core.BlockPos spawnSpot(net.minecraft.util.RandomSource random) {
        // nextInt(6) gives 0 to 5, so x and z fall in 3 to 8, one layer above the pit floor.
        return at(3 + random.nextInt(6), 1 - depth(), 3 + random.nextInt(6));
    }

    @Override
    public void postProcess(net.minecraft.world.level.WorldGenLevel level,
                            net.minecraft.world.level.StructureManager manager,
                            net.minecraft.world.level.chunk.ChunkGenerator generator,
                            net.minecraft.util.RandomSource random,
                            net.minecraft.world.level.levelgen.structure.BoundingBox chunkBounds,
                            net.minecraft.world.level.ChunkPos chunkPos,
                            net.minecraft.core.BlockPos pivot) {
        // The hall is built first, and the pit then overwrites its blocks below the floor plane.
        hall(level, chunkBounds);
        net.minecraft.world.level.block.state.BlockState open =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState frame =
                block("tensura:medium_quality_magic_crystal_bricks", net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK);
        net.minecraft.world.level.block.state.BlockState lamp = theme().apply(
                net.minecraft.world.level.block.Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        int hi = 10;
        for (int x = 0; x <= hi; x++) for (int z = 0; z <= hi; z++) {
            boolean endX = x == 0 || x == hi, endZ = z == 0 || z == hi;
            // The floor tile is at y = -depth(), with open space up to -1. Lamps stay at y = -5
            // and only at the middle of each wall, whatever the depth.
            for (int y = -depth(); y <= -1; y++) {
                BlockPos p = at(x, y, z);
                // Pieces are built chunk by chunk; blocks outside this chunk's bounds are left for
                // that chunk's own pass.
                if (!chunkBounds.isInside(p)) continue;
                net.minecraft.world.level.block.state.BlockState s;
                if (y == -depth()) s = floorTile(x, z);
                else if (endX && endZ) s = frame;                 // crystal corner pillars
                else if ((endX || endZ) && y == -5 && (x == 5 || z == 5)) s = lamp;
                else s = (endX || endZ) ? wall(p) : open;
                put(level, chunkBounds, p, s);
            }
        }
        // Trapped tiles on the floor plane above the pit.
        for (int[] t : zone()) put(level, chunkBounds, t[0], 0, t[1], dropTile(t[0], t[1]));
        net.minecraft.world.level.block.state.BlockState step = theme().apply(
                net.minecraft.world.level.block.Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState());
        // Main stair along the x=1 wall, climbing from the far side up toward the hatch.
        for (int k = 1; k < 10; k++) {
            // Step k sits at y = k - 10, z = 10 - k. Step 1 is at y -9, z 9, just above a depth-10
            // floor; step 9 is at y -1, z 1, just under the hatch.
            put(level, chunkBounds, 1, k - 10, 10 - k,
                    step.setValue(net.minecraft.world.level.block.StairBlock.FACING, along(-1)));
        }
        // Pits deeper than DEPTH get an extra run along the far wall leading to the main stair.
        int extra = depth() - DEPTH;
        for (int e = 0; e < extra; e++) {
            put(level, chunkBounds, 1 + extra - e, 1 + e - depth(), 9,
                    step.setValue(net.minecraft.world.level.block.StairBlock.FACING, across(-1)));
        }
        // A single stair on the floor plane at (2, 0, 1), beside the first hatch block.
        put(level, chunkBounds, 2, 0, 1,
                step.setValue(net.minecraft.world.level.block.StairBlock.FACING, across(1)));
        net.minecraft.world.level.block.state.BlockState seal =
                NightmareBlocks.LABYRINTH_SEAL.get().defaultBlockState();
        // The seals are placed after every other block of this piece.
        for (BlockPos pos : hatch()) put(level, chunkBounds, pos, seal);
    }
}
