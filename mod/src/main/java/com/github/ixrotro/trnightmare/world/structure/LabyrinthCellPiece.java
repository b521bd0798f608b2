package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Shared base of a labyrinth cell piece: a square cell spanning {@code [0, LAST]} on both local axes, sitting on a floor
 * plane, oriented along X or Z, painted in a theme palette and optionally given a taller ceiling through {@code rise}.
 *
 * <p>Coordinates: {@link #at(int, int, int)} takes (across, y, along) and maps them through the cell's orientation onto
 * world space, with the floor at {@code y = 0}. {@link #under()} gives the fill depth below the floor and
 * {@link #spacing()} the vertical spacing for the piece's rise.
 */
public abstract class LabyrinthCellPiece extends StructurePiece implements LabyrinthFloorPiece {

    /** Last local index of a cell on either axis. */
    protected static final int LAST = 10;

    protected final int cellX;
    protected final int cellZ;
    protected final int plane;
    protected final int tier;
    protected final int floor;
    /** Whether the piece's along axis runs on Z rather than X. */
    protected final int themeIdPlaceholderUnused = 0;
    /**
     * When true, at() maps across to X and along to Z; when false, they swap.
     */
    protected final boolean alongZ;
    /** Theme ordinal baked in at generation, or {@code -1} to use the tier's palette. */
    protected final int themeId;
    /**
     * Extra ceiling height above the floor plane — zero on a flat hall. The floor stays flush on the plane: only the ceiling rises.
     */
    protected final int rise;

    protected LabyrinthCellPiece(StructurePieceType type, int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int under) {
        this(type, cellX, cellZ, plane, tier, floor, alongZ, under, -1);
    }

    /** Themed constructor (flat): a theme {@code < 0} means "not themed" and falls back to the tier palette. */
    protected LabyrinthCellPiece(StructurePieceType type, int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int under, int themeId) {
        this(type, cellX, cellZ, plane, tier, floor, alongZ, under, themeId, 0);
    }

    /** Themed constructor with a rise; {@code under} is how far the bounding box reaches below the floor plane. */
    protected LabyrinthCellPiece(StructurePieceType type, int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int under, int themeId, int rise) {
        // The box covers the 11 x 11 cell (cellX..cellX + 10) and runs from under blocks below the
        // plane up to the ceiling at 6 + rise. Rise is clamped here just as it is in the field.
        this(type, new BoundingBox(cellX, plane - under, cellZ, cellX + LAST, plane + 6 + Math.max(0, rise), cellZ + LAST), cellX, cellZ, plane, tier, floor, alongZ, themeId, rise);
    }

    /** Flat constructor with a caller-supplied bounding box — for pieces whose geometry isn't the plain hall box. */
    protected LabyrinthCellPiece(StructurePieceType type, BoundingBox box, int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int themeId) {
        this(type, box, cellX, cellZ, plane, tier, floor, alongZ, themeId, 0);
    }

    /** Fully-specified constructor: a caller-supplied bounding box AND an explicit rise. */
    protected LabyrinthCellPiece(StructurePieceType type, BoundingBox box, int cellX, int cellZ, int plane, int tier, int floor, boolean alongZ, int themeId, int rise) {
        super(type, 0, box);
        this.cellX = cellX;
        this.cellZ = cellZ;
        this.plane = plane;
        this.tier = tier;
        this.floor = floor;
        this.alongZ = alongZ;
        this.themeId = themeId;
        // Negative rises clamp to zero, so every ceiling at 6 + rise stays at or above the flat
        // height.
        this.rise = Math.max(0, rise);
    }

    protected LabyrinthCellPiece(StructurePieceType type, CompoundTag tag) {
        super(type, tag);
        this.cellX = tag.getInt("CellX");
        this.cellZ = tag.getInt("CellZ");
        this.plane = tag.getInt("Plane");
        // A missing or zero tier or floor loads as 1. The constructors store these values
        // unclamped.
        this.tier = Math.max(1, tag.getInt("Tier"));
        this.floor = Math.max(1, tag.getInt("Floor"));
        this.alongZ = tag.getBoolean("AlongZ");
        // Theme and Rise are written only when non-default, so absent tags read back as -1 and 0.
        this.themeId = tag.contains("Theme") ? tag.getInt("Theme") : -1;
        this.rise = Math.max(0, tag.getInt("Rise"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("CellX", this.cellX);
        tag.putInt("CellZ", this.cellZ);
        tag.putInt("Plane", this.plane);
        tag.putInt("Tier", this.tier);
        tag.putInt("Floor", this.floor);
        tag.putBoolean("AlongZ", this.alongZ);
        if (this.themeId >= 0) tag.putInt("Theme", this.themeId);
        if (this.rise > 0) tag.putInt("Rise", this.rise);
    }

    /** A cell belongs wholly to its own floor, whatever height is asked about. */
    @Override
    public int floorAt(int plane) {
        // The plane argument is ignored.
        return this.floor;
    }

    /** Extra ceiling height above the shared floor plane — see the {@code rise} field. */
    public int rise() {
        return this.rise;
    }

    /** Fill depth below this piece's floor for its rise, from {@link LabyrinthLayout#bandFor}. */
    protected int under() {
        return LabyrinthLayout.bandFor(this.rise);
    }

    /** Vertical spacing for this piece's rise, from {@link LabyrinthLayout#spacingFor}. */
    public int spacing() {
        return LabyrinthLayout.spacingFor(this.rise);
    }

    public int floor() {
        return this.floor;
    }

    public int tier() {
        return this.tier;
    }

    public int plane() {
        return this.plane;
    }

    public LabyrinthTheme theme() {
        // A negative themeId falls back to the tier's palette.
        return this.themeId >= 0 ? LabyrinthTheme.byOrdinal(this.themeId) : LabyrinthTheme.forTier(this.tier);
    }

    /** The plane-local coordinates, mapped through the cell's orientation onto the global (x,y,z) the piece writes. */
    public BlockPos at(int across, int y, int along) {
        // Parameter order is (across, y, along). With alongZ false, at(2, 0, 7) in the cell at
        // (16, 32) gives (23, plane, 34).
        return alongZ
                ? new BlockPos(cellX + across, plane + y, cellZ + along)
                : new BlockPos(cellX + along, plane + y, cellZ + across);
    }

    /** The world direction of the local along axis for the given sign. */
    protected Direction along(int sign) {
        // Any sign <= 0, including zero, gives the negative direction, NORTH or WEST.
        return alongZ ? (sign > 0 ? Direction.SOUTH : Direction.NORTH) : (sign > 0 ? Direction.EAST : Direction.WEST);
    }

    /** The world direction of the local across axis for the given sign. */
    protected Direction across(int sign) {
        // As with along(), a zero sign gives the negative direction.
        return alongZ ? (sign > 0 ? Direction.EAST : Direction.WEST) : (sign > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Deterministic per cell, so any decoration a piece paints re-seeds identically whatever order chunks generate in. */
    protected long seed() {
        // Only the cell origin and plane feed the seed, so every piece in the same cell and plane
        // shares it.
        return Mth.getSeed(cellX, plane, cellZ);
    }

    protected static void put(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        // Flag 2 sends the change to clients without neighbour updates. Positions outside the
        // current chunk are skipped because postProcess runs per chunk.
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, 2);
    }

    protected void put(WorldGenLevel level, BoundingBox chunkBox, int across, int y, int along, BlockState state) {
        put(level, chunkBox, at(across, y, along), state);
    }

    /** Block by registry id, with the fallback on a missing id. */
    protected static BlockState block(String id, Block fallback) {
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id))
                .orElse(fallback)
                .defaultBlockState();
    }

    /** Checkerboarded floor tile in the theme palette. */
    protected BlockState floorTile(int i, int j) {
        // Uses the parity of i + j: (0,0) and (1,1) get polished deepslate, while (0,1) gets
        // tiles. The & 1 keeps the parity right for negative sums too.
        return theme().apply(((i + j) & 1) == 0
                ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                : Blocks.DEEPSLATE_TILES.defaultBlockState());
    }

    /**
     * One position-seeded wall block, so the same spot gets the same block whatever order chunks generate in: mostly
     * stone bricks, with crystal, cracked, mossy and chiseled variants mixed in.
     */
    protected BlockState wall(BlockPos pos) {
        // Out of 40: 0-3 give crystal (10%), 4-9 cracked and 10-15 mossy (15% each), 16-18
        // chiseled (7.5%), and 19-39 stone (52.5%). The crystal is not passed through the theme.
        int roll = (int) Math.floorMod(Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()), 40L);
        if (roll < 4) return block("tensura:low_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);
        if (roll < 10) return theme().apply(Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        if (roll < 16) return theme().apply(Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
        if (roll < 19) return theme().apply(Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        return theme().apply(Blocks.STONE_BRICKS.defaultBlockState());
    }

    /**
     * Builds the plain hall: a tiled floor, a lit ceiling at {@code 6 + rise}, crystal corner pillars, seeded walls with a
     * 3-wide doorway in the middle of each end wall, and an air interior.
     */
    protected void hall(WorldGenLevel level, BoundingBox chunkBox) {
        BlockState band = block("tensura:medium_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);
        BlockState ceiling = theme().apply(Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        BlockState light = theme().apply(Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        BlockState air = Blocks.AIR.defaultBlockState();

        // i is the across index and j the along index, matching at(across, y, along).
        for (int i = 0; i <= LAST; i++) {
            for (int j = 0; j <= LAST; j++) {
                // sideA marks the two across edges and sideB the two along ends. Where both hold
                // is a corner column.
                boolean sideA = i == 0 || i == LAST;
                boolean sideB = j == 0 || j == LAST;
                //Rise lifts the ceiling only; the floor stays on the base plane.
                int cap = 6 + this.rise;
                for (int y = 0; y <= cap; y++) {
                    BlockPos pos = at(i, y, j);
                    if (!chunkBox.isInside(pos)) continue;

                    BlockState state;
                    // Floor and ceiling are tested first, so neither pillars nor doorway cut
                    // through them. The doorway spans i = 4..6, centred on 5, and stops at y = 4 +
                    // rise, leaving one wall block under the ceiling at 6 + rise.
                    if (y == 0) state = floorTile(i, j);
                    else if (y == cap) state = (i == LAST / 2 && (j == 3 || j == LAST / 2 || j == LAST - 3))
                    		? light : ceiling;
                    //Crystal pillars at the four corners
                    else if (sideA && sideB) state = band;
                    //Doorway in the middle of each end wall; its height lifts with rise like the ceiling
                    else if (sideB && i >= LAST - 6 && i <= LAST - 4 && y <= 4 + this.rise) state = air;
                    else if (sideA || sideB) state = wall(pos);
                    else state = air;

                    // Every position in the cell is written, interior air included, so the hall
                    // replaces whatever occupied that space before.
                    level.setBlock(pos, state, 2);
                }
            }
        }
    }

}
