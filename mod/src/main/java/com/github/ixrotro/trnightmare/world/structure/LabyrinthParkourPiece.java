/*
 * Carves a seeded parkour pit into a labyrinth cell, after hall() has laid the base. seed() drives
 * every choice: bits from bit 3 up pick one of five step patterns, bit 11 picks mirroring, and the
 * whole seed hashes the spike layout. The steps are recorded in a grid first, so the pit pass
 * leaves spikes off them; steps are then placed over the carved pit, and ladders go in last.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.block.LabyrinthCrumbleBlock;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Parkour: a hazard pit crossed by seeded stepping stones — pillars, slime blocks and
 * crumbling blocks. Pointed dripstone spikes stand on the pit floor, never on a jump
 * line, and ladders at the pit corners lead back out.
 */
public class LabyrinthParkourPiece extends LabyrinthCellPiece {

    /**
     * Step kind codes for the third field of PATTERNS; the switch in postProcess treats any value
     * other than SLIME or CRUMBLE as a pillar.
     */
    private static final int PILLAR = 0;
    private static final int SLIME = 1;
    private static final int CRUMBLE = 2;

    /** The pit spans rows 2 to 8, and one column further than that on each side. */
    private static final int PIT_START = 2;
    private static final int PIT_END = 8;

    /** {col, row, kind, top height} steps across the pit; mirrored by seed when rendered. */
    private static final int[][][] PATTERNS = {
            {{5, 3, PILLAR, 0}, {3, 5, SLIME, 1}, {5, 7, PILLAR, 0}},
            {{5, 3, PILLAR, 0}, {5, 5, SLIME, -1}, {5, 7, PILLAR, 0}},
            {{5, 3, CRUMBLE, 0}, {5, 4, CRUMBLE, 0}, {5, 5, CRUMBLE, 0}, {5, 6, CRUMBLE, 0}, {5, 7, CRUMBLE, 0}},
            {{3, 3, PILLAR, 0}, {5, 4, CRUMBLE, 0}, {7, 5, PILLAR, 1}, {5, 7, CRUMBLE, 0}},
            {{4, 3, PILLAR, 0}, {6, 4, PILLAR, 1}, {4, 5, SLIME, -1}, {6, 7, CRUMBLE, 0}},
    };

    /**
     * Chains to the full constructor with theme -1 and rise 0.
     */
    public LabyrinthParkourPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ) {
        this(cellX, cellZ, plane, tier, floor, alongZ, -1);
    }

    public LabyrinthParkourPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int theme) {
        this(cellX, cellZ, plane, tier, floor, alongZ, theme, 0);
    }

    public LabyrinthParkourPiece(int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ,
                                 int theme, int rise) {
        // The band is not passed in but derived from rise by LabyrinthLayout.bandFor.
        super(LabyrinthStructures.LABYRINTH_PARKOUR.get(), cellX, cellZ, plane, tier, floor, alongZ,
                LabyrinthLayout.bandFor(rise), theme, rise);
    }

    /**
     * Rebuilds the piece from its saved tag; every field is restored by the superclass.
     */
    public LabyrinthParkourPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LabyrinthStructures.LABYRINTH_PARKOUR.get(), tag);
    }

    /** Hazard cells of the pit in local (col, row) grid units. */
    private static boolean inPit(int col, int row) {
        // With PIT_START 2 and PIT_END 8 this accepts columns 1 to 9 and rows 2 to 8, a 9 by 7
        // block inside the 11 by 11 cell.
        return col >= PIT_START - 1 && col <= PIT_END + 1 && row >= 2 && row <= 8;
    }

    /** The floor bed of the pit — magma, swapped per theme. */
    private BlockState hazard() {
        BlockState state = theme().apply(Blocks.MAGMA_BLOCK.defaultBlockState());
        // Powder snow is not solid, so fall back to the theme's deepslate.
        return state.is(Blocks.POWDER_SNOW)
                ? theme().apply(Blocks.DEEPSLATE.defaultBlockState())
                : state;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos pivotPos) {
        hall(level, chunkBounds);

        long seed = seed();
        // floorMod keeps the index in 0 to 4 even for a negative seed: if seed >> 3 is -7, the
        // index is 3.
        int[][] pattern = PATTERNS[Math.floorMod(seed >> 3, PATTERNS.length)];
        // Mirroring maps column c to 10 - c and leaves rows alone, so a step at column 3 moves to
        // column 7.
        boolean mirror = ((seed >> 11) & 1) == 0;

        // Indexed [col][row] over 0 to 10; marks the step cells so no spike is placed where a step
        // stands.
        boolean[][] used = new boolean[11][11];
        for (int[] step : pattern) {
            int col = mirror ? (10 - step[0]) : step[0];
            used[col][step[1]] = true;
        }

        BlockState cobble = theme().apply(Blocks.DEEPSLATE.defaultBlockState());
        BlockState lava = hazard();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState dripstone = theme().apply(Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                .setValue(PointedDripstoneBlock.THICKNESS, DripstoneThickness.TIP));

        for (int col = 0; col <= 10; col++) {
            for (int row = 0; row <= 10; row++) {
                boolean pitCell = inPit(col, row);

                // The bottom layer, y -3, is hazard inside the pit and solid deepslate outside it.
                put(level, chunkBounds, col, -3, row, pitCell ? lava : cobble);
                // Seeded dripstone spikes stand on the pit floor, off the jump line and ladders.
                boolean isLadderCell = (col == 1 || col == 9) && (row == 2 || row == 8);
                // Roughly one pit cell in five gets a spike. With seed 0 the hash is col*7 +
                // row*13, and cell (5,5) gives 100, so it gets a spike. That cell is free because
                // pattern 0 mirrored puts its steps at (5,3), (7,5) and (5,7).
                boolean spike = pitCell && !isLadderCell && !used[col][row]
                        && Math.floorMod(seed * 31 + col * 7 + row * 13, 5) == 0;
                put(level, chunkBounds, col, -2, row, pitCell ? (spike ? dripstone : air) : cobble);
                // Pit cells are cleared at y -1 and y 0, leaving the walking level open above the
                // pit; outside the pit only y -1 is filled and y 0 is left as the hall made it.
                put(level, chunkBounds, col, -1, row, pitCell ? air : cobble);
                if (pitCell) {
                    put(level, chunkBounds, col, 0, row, air);
                }
            }
        }

        BlockState stone = theme().apply(Blocks.STONE_BRICKS.defaultBlockState());
        BlockState mossy = theme().apply(Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        BlockState slime = Blocks.SLIME_BLOCK.defaultBlockState();
        BlockState crumble = NightmareBlocks.LABYRINTH_CRUMBLE.get().defaultBlockState()
                .setValue(LabyrinthCrumbleBlock.THEME, theme().ordinal());
        // Steps are placed after carving, so they overwrite the air and hazard just written.
        for (int[] step : pattern) {
            int col = mirror ? (10 - step[0]) : step[0];
            int row = step[1];
            int kind = step[2];
            int top = step[3];
            switch (kind) {
                // A crumble block is a single block with nothing under it; with top 0 it floats at
                // walking height over the pit.
                case CRUMBLE -> put(level, chunkBounds, col, top, row, crumble);
                case SLIME -> {
                    // Fills stone from y -3 up to top - 1 under the slime. With top -1 that is
                    // stone at y -3 and -2 and slime at -1, one below walking height.
                    for (int y = -3; y < top; y++) {
                        put(level, chunkBounds, col, y, row, stone);
                    }
                    put(level, chunkBounds, col, top, row, slime);
                }
                // Pillars are capped with the chiseled block at top, so top 1 stands one block
                // above walking height.
                default -> {
                    for (int y = -3; y < top; y++) {
                        put(level, chunkBounds, col, y, row, stone);
                    }
                    put(level, chunkBounds, col, top, row, mossy);
                }
            }
        }

        // Solid footing and a ladder at each pit corner, so nobody is marooned in the pit.
        for (int ladderCol : new int[]{1, 9}) {
            // Solid footing at y -3 replaces the hazard under each ladder, at columns 1 and 9 on
            // rows 2 and 8.
            put(level, chunkBounds, ladderCol, -3, 2, cobble);
            put(level, chunkBounds, ladderCol, -3, 8, cobble);
            for (int y = -2; y <= 0; y++) {
                // Ladders fill y -2 to 0. Rows 2 and 8 face opposite ways along the piece's axis,
                // one per end of the pit.
                put(level, chunkBounds, ladderCol, y, 2,
                        Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, along(1)));
                put(level, chunkBounds, ladderCol, y, 8,
                        Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, along(-1)));
            }
        }
    }
}
