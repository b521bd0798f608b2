/*
 * A first-floor labyrinth cell that builds a dungeon's entrance room with its gate and carries the
 * whole dungeon grid's origin, size and layout parameters. A new piece is made from a
 * LabyrinthLayout. A reloaded piece is rebuilt from NBT, where the layout is not saved and is
 * recreated lazily by layout(). postProcess carves an 11 by 11 room, opens side walls according to
 * mask, and then overwrites row GATE_ROW with the framed gate.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthCellPiece;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The entrance room of a dungeon instance: the first floor's cell holding the gate, which also
 * records the origin and span of the whole dungeon grid.
 */
public class DungeonEntrancePiece extends LabyrinthCellPiece {

    /** The z row of the gate (columns 4..6). */
    public static final int GATE_ROW = 8;

    /**
     * Stored as the enum ordinal so it fits in NBT; layout() clamps it back into range.
     */
    private final int variant;
    private final int instance;
    /**
     * Cells per side of the grid; span() multiplies it by 11 blocks.
     */
    private final int grid;
    private final int perTheme;
    private final int originX;
    private final int originZ;
    private final int firstPlane;
    /** Opening bitmask: bit0 -Z, bit1 +X, bit2 +Z, bit3 -X. */
    private int mask;
    /**
     * Not written to NBT, so it is null after reload until layout() rebuilds it.
     */
    private LabyrinthLayout layout;

    public DungeonEntrancePiece(LabyrinthLayout layout, int instance, int originX, int originZ,
            int cellX, int cellZ, int firstPlane) {
        // Tier and theme are taken for floor 1, and the band comes from the layout's rise.
        super(DungeonRegistry.ENTRANCE_PIECE.get(), cellX, cellZ, firstPlane, layout.tierOf(1), 1,
                true, LabyrinthLayout.bandFor(layout.rise()), layout.themeOrdinal(1), layout.rise());
        this.variant = layout.variant().ordinal();
        this.instance = instance;
        this.grid = layout.grid();
        this.perTheme = layout.floorsPerTheme();
        this.originX = originX;
        this.originZ = originZ;
        this.firstPlane = firstPlane;
        this.layout = layout;
    }

    public DungeonEntrancePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(DungeonRegistry.ENTRANCE_PIECE.get(), tag);
        this.variant = tag.getInt("Variant");
        this.instance = tag.getInt("Instance");
        this.grid = tag.getInt("Grid");
        this.perTheme = tag.getInt("PerTheme");
        this.originX = tag.getInt("OriginX");
        this.originZ = tag.getInt("OriginZ");
        this.firstPlane = tag.getInt("FirstPlane");
        // layout stays null here; mask is the only field that may differ from the
        // construction-time values.
        this.mask = tag.getInt("Mask");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // The keys must match those read by the NBT constructor.
        super.addAdditionalSaveData(ctx, tag);
        tag.putInt("Variant", variant);
        tag.putInt("Instance", instance);
        tag.putInt("Grid", grid);
        tag.putInt("PerTheme", perTheme);
        tag.putInt("OriginX", originX);
        tag.putInt("OriginZ", originZ);
        tag.putInt("FirstPlane", firstPlane);
        tag.putInt("Mask", mask);
    }

    public LabyrinthLayout layout() {
        // The ordinal is clamped to a valid index: with 3 variants a stored 7 maps to index 2 and
        // a negative value maps to 0. rise comes from the superclass.
        if (layout == null)
            layout = LabyrinthLayout.dungeon(DungeonVariant.values()[Math.max(0, Math.min(
                            DungeonVariant.values().length - 1, variant))], grid, perTheme, rise);
        return layout;
    }

    public void setMask(int mask) { this.mask = mask; }

    public int instance() { return instance; }
    public int originX() { return originX; }
    public int originZ() { return originZ; }
    public int firstPlane() { return firstPlane; }

    /** Full footprint edge length in blocks. */
    public int span() { return grid * 11; }

    /** Where arriving players are placed. */
    public BlockPos arrival() {
        // Local (5, 1, 3) is the centre column, one block above the floor tile, five rows in front
        // of the gate row.
        return at(5, 1, 3);
    }

    /** The whole grid footprint, flat at y = 0. */
    public BoundingBox footprint() {
        // Both bounds are inclusive: originX 100 with grid 5 gives span 55 and x from 100 to 154.
        return new BoundingBox(originX, 0, originZ,
                originX + span() - 1, 0, originZ + span() - 1);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator cg, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        var theme = theme();
        var floor = theme.apply(Blocks.DEEPSLATE.defaultBlockState());
        var ceiling = theme.apply(Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        var heart = theme.apply(Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        var rim = theme.apply(Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        var column = block("tensura:medium_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);
        var open = Blocks.AIR.defaultBlockState();

        // Coordinates run 0 to 10 inclusive, 11 blocks a side, matching the 11-block cell width
        // used by span().
        int size = 10;
        // The ceiling sits at 6 + rise.
        int top = 6 + rise;
        int gateRow = GATE_ROW;
        for (int x = 0; x <= size; x++) for (int z = 0; z <= size; z++) {
            boolean xEdge = x == 0 || x == size, zEdge = z == 0 || z == size;
            boolean centerX = x >= 4 && x <= 6, centerZ = z >= 4 && z <= 6;
            // Layers from -under() up to just below 0 are solid floor fill under the patterned
            // tile at y = 0.
            for (int y = -under(); y <= top; y++) {
                BlockState block;
                if (y < 0) {
                    block = floor;
                } else if (y == 0) {
                    block = floorTile(x, z);
                } else if (y == top) {
                    // Two froglights set into the ceiling.
                    block = (x == 5 && (z == 2 || z == 8)) ? heart : ceiling;
                } else if (xEdge && zEdge) {
                    // The four corners are full-height columns between floor and ceiling.
                    block = column;
                } else {
                    // Openings reach only up to 4 + rise, leaving wall between each arch and the
                    // ceiling.
                    boolean rarch = y <= 4 + rise;
                    // Each set bit opens the middle three blocks of one wall. Example: mask 5
                    // (bits 0 and 2) opens x 4 to 6 on both z = 0 and z = 10.
                    boolean opening = (rarch && z == 0 && centerX && (mask & 1) != 0)
                            || (rarch && z == size && centerX && (mask & 4) != 0)
                            || (rarch && x == size && centerZ && (mask & 2) != 0)
                            || (rarch && x == 0 && centerZ && (mask & 8) != 0);
                    if (opening) block = open;
                    else if (xEdge || zEdge) block = wall(at(x, y, z));
                    else block = open;
                }
                put(level, chunkBox, x, y, z, block);
            }
        }

        // The gate: three blocks wide in row GATE_ROW, framed on both sides and above.
        for (int y = 1; y <= 5 + rise; y++) {
            // Side posts at x = 3 and x = 7 rise to 5 + rise, the same height as the lintel.
            put(level, chunkBox, 3, y, gateRow, rim);
            put(level, chunkBox, 7, y, gateRow, rim);
        }
        // The gate is placed after the room, so it overwrites the air the room loop left in row
        // GATE_ROW.
        BlockState gate = DungeonRegistry.GATE.get().defaultBlockState();
        for (int x = 4; x <= 6; x++) {
            // The lintel sits at 5 + rise, directly above gate blocks that fill heights 1 to 4 +
            // rise, the same height as the side-wall arches.
            put(level, chunkBox, x, 5 + rise, gateRow, rim);
            for (int y = 1; y <= 4 + rise; y++) put(level, chunkBox, x, y, gateRow, gate);
        }
        // Frame block set into the floor in front of the gate.
        put(level, chunkBox, 5, 0, gateRow - 1, rim);
    }
}
