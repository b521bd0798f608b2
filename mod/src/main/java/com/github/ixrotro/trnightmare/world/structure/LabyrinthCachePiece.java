package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

//Spur pushed off one side of a labyrinth cell: a narrow tunnel ending in a wider vault room that holds three
//tier-keyed loot chests
public class LabyrinthCachePiece extends StructurePiece {
    // Length of the narrow tunnel before the vault room opens up
    static final int TUNNEL = 5;

    // Total length of the spur, tunnel plus vault
    private static final int DEPTH = 14;

    /**
     * Indexed by side, so SIDES[side] is the direction the spur runs and SIDES[(side + 2) % 4] is
     * the direction back toward the cell.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private final int side;
    private final int tier;
    private final int edge;
    private final int middle;
    private final int plane;
    private final int theme;
    //Extra ceiling height above the floor plane; zero keeps the spur at its base height
    private final int rise;

    public LabyrinthCachePiece(int side, int tier, int cellX, int cellZ, int plane) {
        this(side, tier, cellX, cellZ, plane, -1);
    }

    //Themed constructor (no rise): a theme below zero falls back to the tier palette
    public LabyrinthCachePiece(int side, int tier, int cellX, int cellZ, int plane, int theme) {
        this(side, tier, cellX, cellZ, plane, theme, 0);
    }

    //Themed constructor with an explicit rise; negative rises are treated as zero
    public LabyrinthCachePiece(int side, int tier, int cellX, int cellZ, int plane, int theme, int rise) {
        // Rise is clamped before box() as well, so the bounding box and the rise field always
        // agree. The box top is plane + 6 + rise, the vault ceiling.
        super(LabyrinthStructures.LABYRINTH_CACHE.get(), 0, box(side, cellX, cellZ, plane, Math.max(0, rise)));
        this.side = side;
        this.tier = tier;
        // World coordinate of the cell boundary the spur leaves from. The cell spans cell to cell
        // + 10, so an east spur starts from cellX + 10 and its first row, i = 1, sits at cellX +
        // 11, matching box().
        this.edge = side == 0 ? cellZ : side == 1 ? cellX + 10 : side == 2 ? cellZ + 10 : cellX;
        // Centre line across the spur, the middle of the cell's 0..10 span. For example, cellX =
        // 32 gives 37, so the tunnel interior (j = -1..1) covers x 36..38.
        this.middle = (side == 0 || side == 2 ? cellX : cellZ) + 5;
        this.plane = plane;
        this.theme = theme;
        this.rise = Math.max(0, rise);
    }

    public LabyrinthCachePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(LabyrinthStructures.LABYRINTH_CACHE.get(), tag);
        this.side = tag.getInt("Side");
        // A missing or zero tier loads as 1, so the loot table name built from it never reads
        // tier0.
        this.tier = Math.max(1, tag.getInt("Tier"));
        this.edge = tag.getInt("Edge");
        this.middle = tag.getInt("Middle");
        this.plane = tag.getInt("Plane");
        // Theme and Rise are written only when non-default, so a missing tag loads back as -1 or
        // 0.
        this.theme = tag.contains("Theme") ? tag.getInt("Theme") : -1;
        this.rise = Math.max(0, tag.getInt("Rise"));
    }

    private static BoundingBox box(int side, int cellX, int cellZ, int plane, int rise) {
        int width = 5;
        int top = plane + 6 + rise;

        // Across the spur the box covers middle - 4 to middle + 4, which are the vault walls.
        // Along it, the box covers the DEPTH rows just outside the cell.
        return switch (side) {
            case 0 -> new BoundingBox(cellX + width - 4, plane, cellZ - DEPTH, cellX + width + 4, top, cellZ - 1);
            case 1 -> new BoundingBox(cellX + 11, plane, cellZ + width - 4, cellX + 10 + DEPTH, top, cellZ + width + 4);
            case 2 -> new BoundingBox(cellX + width - 4, plane, cellZ + 11, cellX + width + 4, top, cellZ + 10 + DEPTH);
            default -> new BoundingBox(cellX - DEPTH, plane, cellZ + width - 4, cellX - 1, top, cellZ + width + 4);
        };
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Side", this.side);
        tag.putInt("Tier", this.tier);
        tag.putInt("Edge", this.edge);
        tag.putInt("Middle", this.middle);
        tag.putInt("Plane", this.plane);
        if (this.theme >= 0) tag.putInt("Theme", this.theme);
        if (this.rise > 0) tag.putInt("Rise", this.rise);
    }

    //Maps spur coordinates to world space: i runs out from the cell edge (1 at the threshold, DEPTH at the far wall),
    //j runs across the spur centred on 0, y is height relative to the floor plane
    private BlockPos at(int i, int j, int y) {
        return switch (this.side) {
            case 0 -> new BlockPos(this.middle + j, this.plane + y, this.edge - i);
            case 1 -> new BlockPos(this.edge + i, this.plane + y, this.middle + j);
            case 2 -> new BlockPos(this.middle + j, this.plane + y, this.edge + i);
            default -> new BlockPos(this.edge - i, this.plane + y, this.middle + j);
        };
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
    	LabyrinthTheme theme = this.theme >= 0 ? LabyrinthTheme.byOrdinal(this.theme) : LabyrinthTheme.forTier(this.tier);
        BlockState floor = theme.apply(Blocks.DEEPSLATE_TILES.defaultBlockState());
        BlockState ceiling = theme.apply(Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        BlockState stone = theme.apply(Blocks.STONE_BRICKS.defaultBlockState());
        BlockState cracked = theme.apply(Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        BlockState mossy = theme.apply(Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
        BlockState rubble = theme.apply(Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        BlockState frogLight = theme.apply(Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        BlockState crystal = block("tensura:medium_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);
        BlockState dimCrystal = block("tensura:low_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);

        //Shell: a 5-wide tunnel up to the vault, then a 9-wide vault room from i = dome out to DEPTH. Shell blocks get
        //the palette, everything inside is cleared, and a doorway opens from the tunnel into the vault. Ceilings lift with rise
        int dome = 6;
        // Rows start at i = 1, so the cell's own boundary row is never written. Rows 1..5 are the
        // tunnel and rows 6..14 are the vault.
        for (int i = 1; i <= DEPTH; i++) {
            boolean vault = i >= dome;
            int half = vault ? 4 : 2;
            // The tunnel ceiling is one block lower than the vault ceiling, so it meets the vault
            // front wall below the vault ceiling.
            int top = (vault ? 6 : 5) + this.rise;
            for (int j = -half; j <= half; j++) {
                for (int y = 0; y <= top; y++) {
                    BlockPos pos = at(i, j, y);
                    // postProcess runs once per chunk the piece overlaps, so each call writes only
                    // that chunk's share.
                    if (!chunkBox.isInside(pos)) continue;

                    // The tunnel has side walls but no end walls. It stays open at i = 1 toward
                    // the cell and at i = 5 into the vault front wall.
                    boolean shell = y == 0
                            || y == top
                            || Math.abs(j) == half
                            || (vault && (i == dome || i == DEPTH));
                    // A 3-wide opening through the vault front wall from y = 1 to 4 + rise, which
                    // is the full interior height of the tunnel, since its ceiling sits at 5 +
                    // rise.
                    boolean mouth = i == dome && Math.abs(j) <= 1 && y >= 1 && y <= 4 + this.rise;
                    BlockState state;
                    if (!shell || mouth) {
                        state = Blocks.AIR.defaultBlockState();
                    } else {
                        // Picked from a position hash rather than the random source, so a spot
                        // gets the same block whichever chunk runs first. floorMod keeps roll in
                        // 0..19 for negative hashes.
                        long hash = Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
                        // Out of 20: 0-2 give cracked, 3-4 give mossy, 5 gives dim crystal in the
                        // vault but plain stone in the tunnel, and 6-19 give stone.
                        int roll = (int) Math.floorMod(hash, 20L);
                        if (y == 0) {
                            state = floor;
                        } else if (y == top) {
                            // One light, centred across the vault at i = 10, halfway between its
                            // front wall (6) and back wall (14).
                            state = vault && i == dome + 4 && j == 0 ? frogLight : ceiling;
                        } else if (vault && Math.abs(j) == half && (i == dome + 2 || i == DEPTH - 2)) {
                            // Crystal inlays sit on both vault side walls at i = 8 and i = 12.
                            state = crystal;
                        } else if (roll < 3) state = cracked;
                        else if (roll < 5) state = mossy;
                        else if (roll < 6 && vault) state = dimCrystal;
                        else state = stone;
                    }
                    // Flag 2 sends the change to clients without neighbour updates. Air is written
                    // too, so the interior is carved out of whatever was there.
                    level.setBlock(pos, state, 2);
                }
            }
        }

        //Treasure at the back of the vault: a pedestal under the secret chest and two more chests beside it, all
        //facing back toward the tunnel
        Direction facing = SIDES[(this.side + 2) % 4];
        // The treasure must be placed after the shell loop, or the loop would overwrite it. The
        // pedestal replaces the floor block at i = 12, and the chests at y = 1 would be cleared to
        // air.
        place(level, chunkBox, at(DEPTH - 2, 0, 0), rubble);
        chest(level, chunkBox, random, at(DEPTH - 2, 0, 1), facing, "labyrinth_tier" + this.tier + "_secret");
        // The side chests sit one row nearer the tunnel, at i = 11, one block in from the vault
        // walls at j = ±4.
        chest(level, chunkBox, random, at(DEPTH - 3, -3, 1), facing, "labyrinth_tier" + this.tier + "_vault");
        chest(level, chunkBox, random, at(DEPTH - 3, 3, 1), facing, "labyrinth_tier" + this.tier + "_hall");
        //Lanterns just inside the vault doorway
        place(level, chunkBox, at(dome + 1, -3, 1), Blocks.SOUL_LANTERN.defaultBlockState());
        place(level, chunkBox, at(dome + 1, 3, 1), Blocks.SOUL_LANTERN.defaultBlockState());
    }

    private static BlockState block(String id, Block fallback) {
        // Falls back when the id is not in the block registry.
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id))
                .orElse(fallback)
                .defaultBlockState();
    }

    private static void place(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, 2);
    }

    //Places a loot chest only when its position lies in the chunk currently being processed
    private static void chest(WorldGenLevel level, BoundingBox chunkBox, RandomSource random, BlockPos pos, Direction facing, String loot) {
    	// Only the chunk that contains pos places the chest; every other chunk's call skips it.
    	if (!chunkBox.isInside(pos)) return;
        LabyrinthPiece.chest(level, pos, random, facing, false, loot);
    }
}
