/*
 * Generates a square, roofed arena room of cells × 11 blocks per side as a chunk-by-chunk
 * structure piece. Its constructor or its saved tag fixes the position, size, theme and door side.
 * postProcess then fills each column of the arena in the current chunk from the foundation up to
 * the roof, choosing blocks by theme and kind. Guardian arenas get a central pit with no
 * foundation whose inner 5 × 5 core also has no floor. Sanctum arenas then add a gate wall, bosses
 * and a reward chest.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthFloorPiece;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthPiece;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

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

/**
 * A large roofed arena room built as a structure piece. Guardian arenas get a central pit; sanctum arenas
 * get a boss-gate door, a boss spawn, and a reward chest.
 */
public class DungeonArenaPiece extends StructurePiece implements LabyrinthFloorPiece {
    /**
     * Values of kind: GUARDIAN adds the pit and theme rings, SANCTUM the gate, bosses and chest.
     */
    public static final int GUARDIAN = 0;
    public static final int SANCTUM = 1;

    private final int kind;  // GUARDIAN / SANCTUM
    /**
     * x and z are the arena's minimum corner in world coordinates, and size is its side length in
     * blocks.
     */
    private final int x, z, size;
    /**
     * plane is the world Y of the floor layer, and local Y 0 maps onto it. rise raises the doorway
     * opening and sets the foundation depth through LabyrinthLayout.bandFor.
     */
    private final int plane, tier, floor, theme, door, height, rise;

    /**
     * Builds the arena with no rise.
     */
    public DungeonArenaPiece(int kind, int x, int z, int cells, int plane, int tier, int floor, int theme, int door, int height) {
        this(kind, x, z, cells, plane, tier, floor, theme, door, height, 0);
    }

    public DungeonArenaPiece(int kind, int x, int z, int cells, int plane, int tier, int floor, int theme,
                             int door, int height, int rise) {
        // The box runs from bandFor(rise) blocks below the floor to the roof at plane + height;
        // for example, cells = 3 spans x to x + 32.
        super(DungeonRegistry.ARENA_PIECE.get(), 0,
                new BoundingBox(x, plane - LabyrinthLayout.bandFor(rise), z,
                        x + cells * 11 - 1, plane + height, z + cells * 11 - 1));
        this.kind = kind;
        this.x = x;
        this.z = z;
        this.size = cells * 11;
        this.plane = plane;
        this.tier = tier;
        this.floor = floor;
        this.theme = theme;
        this.door = door;
        this.height = height;
        // A negative rise is stored as 0.
        this.rise = Math.max(0, rise);
    }

    /**
     * Rebuilds a saved piece; the keys must match addAdditionalSaveData.
     */
    public DungeonArenaPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(DungeonRegistry.ARENA_PIECE.get(), tag);
        this.kind = tag.getInt("Kind");
        this.x = tag.getInt("AX");
        this.z = tag.getInt("AZ");
        this.size = tag.getInt("Size");
        this.plane = tag.getInt("Plane");
        this.tier = tag.getInt("Tier");
        this.floor = tag.getInt("Floor");
        this.theme = tag.getInt("Theme");
        this.door = tag.getInt("Door");
        this.height = tag.getInt("Height");
        // A missing Rise key reads as 0, matching the save side, which omits it when zero.
        this.rise = Math.max(0, tag.getInt("Rise"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("Kind", kind);
        tag.putInt("AX", x);
        tag.putInt("AZ", z);
        tag.putInt("Size", size);
        tag.putInt("Plane", plane);
        tag.putInt("Tier", tier);
        tag.putInt("Floor", floor);
        tag.putInt("Theme", theme);
        tag.putInt("Door", door);
        tag.putInt("Height", height);
        // Rise is written only when positive.
        if (rise > 0) tag.putInt("Rise", rise);
    }

    /**
     * The whole arena reports one floor index, whatever the Y.
     */
    @Override public int floorAt(int blockY) { return floor; }
    public int floor() { return floor; }
    public LabyrinthTheme theme() { return LabyrinthTheme.byOrdinal(theme); }
    /**
     * The boss spot is one block above the floor at the middle column; for size 33 it sits at x +
     * 16, z + 16.
     */
    public BlockPos center() { return new BlockPos(x + size / 2, plane + 1, z + size / 2); }

    private BlockPos at(int lx, int ly, int lz) { return new BlockPos(x + lx, plane + ly, z + lz); }

    private void put(WorldGenLevel level, BoundingBox chunkBox, int lx, int ly, int lz, BlockState state) {
        BlockPos pos = at(lx, ly, lz);
        // Blocks outside the chunk being generated are dropped, so each chunk pass writes only its
        // own share. Flag 2 sends the change to clients without neighbour block updates.
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, 2);
    }

    /**
     * Falls back to the given vanilla block when the id is not registered.
     */
    private static BlockState block(String id, Block fallback) {
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id))
                .orElse(fallback).defaultBlockState();
    }

    /** Seeded per-position wall variation: cracked, mossy or plain stone bricks. */
    private BlockState wall(LabyrinthTheme theme, int lx, int ly, int lz) {
        // The roll depends only on the world position, so it gives 0..19 the same way in every
        // chunk pass. 0–2 gives cracked (15%), 3–4 mossy (10%) and 5–19 plain bricks.
        int roll = (int) Math.floorMod(Mth.getSeed(x + lx, plane + ly, z + lz), 20L);
        Block base = roll < 3 ? Blocks.CRACKED_STONE_BRICKS
                : roll < 5 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS;
        return theme.apply(base.defaultBlockState());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        LabyrinthTheme theme = theme();
        boolean sand = theme == LabyrinthTheme.UNDERWORLD_SAND_SEA;
        // The soul-soil rings and lantern circle appear only in guardian arenas of the soul
        // catacombs theme.
        boolean soulBank = kind == GUARDIAN && theme == LabyrinthTheme.SOUL_CATACOMBS;
        // The obsidian sluice ring appears only in guardian arenas of the sunken halls theme.
        boolean carvedRing = kind == GUARDIAN && theme == LabyrinthTheme.SUNKEN_HALLS;
        BlockState floorState = sand ? Blocks.SAND.defaultBlockState()
                : theme.apply(Blocks.DEEPSLATE.defaultBlockState());
        BlockState checkerA = sand ? Blocks.SAND.defaultBlockState()
                : theme.apply(Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        BlockState checkerB = sand ? Blocks.SAND.defaultBlockState()
                : theme.apply(Blocks.DEEPSLATE_TILES.defaultBlockState());
        BlockState roof = theme.apply(Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        BlockState lamp = theme.apply(Blocks.OCHRE_FROGLIGHT.defaultBlockState());
        BlockState trim = theme.apply(Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        // Corner pillars use this block, or amethyst when the id is absent.
        BlockState reward = block("tensura:medium_quality_magic_crystal_bricks", Blocks.AMETHYST_BLOCK);
        BlockState air = Blocks.AIR.defaultBlockState();
        int last = size - 1, mid = size / 2;
        boolean trapArena = kind == GUARDIAN;
        // The pit spans 11 × 11 columns around mid; with size 33 and mid 16 it covers local
        // 11..21.
        int hole0 = mid - 5, hole1 = mid + 5;
        // door 0 puts the entry in the lz = 0 wall; any other value puts it in the lz = last wall.
        int doorZ = door == 0 ? 0 : last;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx <= last; lx++) {
            for (int lz = 0; lz <= last; lz++) {
                probe.set(x + lx, 0, z + lz);
                // Skips columns outside this chunk before the Y loop, sparing the per-block work
                // that put would discard anyway.
                if (probe.getX() < chunkBox.minX() || probe.getX() > chunkBox.maxX()
                        || probe.getZ() < chunkBox.minZ() || probe.getZ() > chunkBox.maxZ()) continue;
                boolean edge = lx == 0 || lx == last || lz == 0 || lz == last;
                boolean corner = (lx == 0 || lx == last) && (lz == 0 || lz == last);
                boolean hole = trapArena && lx >= hole0 && lx <= hole1 && lz >= hole0 && lz <= hole1;
                // The 5 × 5 core of the pit, where the floor is also left out.
                boolean cliff = hole && Math.abs(lx - mid) <= 2 && Math.abs(lz - mid) <= 2;
                // Euclidean distance from the centre column, used for the circular soul-catacomb
                // features.
                double radius = Math.sqrt((lx - mid) * (double) (lx - mid)
                        + (lz - mid) * (double) (lz - mid));
                // Two floor bands of soul soil: radius 5.5 to under 6.75, and over 11.25 to 12.5.
                boolean cistern = soulBank && ((radius >= 5.5 && radius < 6.75)
                        || (radius > 11.25 && radius <= 12.5));
                // Lanterns sit at roughly radius 13.5, and only on the axis and diagonal lines
                // through the centre.
                boolean lanternRing = soulBank && Math.abs(radius - 13.5) < 1.0
                        && (lx - mid == 0 || lz - mid == 0 || Math.abs(lx - mid) == Math.abs(lz - mid));
                // A square ring 14 blocks out from the centre in the larger axis offset; it lies
                // inside the walls only when size is at least 30.
                boolean sluiceRing = carvedRing && Math.max(Math.abs(lx - mid), Math.abs(lz - mid)) == 14;
                // The ring's opening is on the entry side, at x offsets +9 to +11 from the centre.
                boolean sluiceMouth = sluiceRing && (door == 0 ? lz - mid == -14 : lz - mid == 14)
                        && lx - mid >= 9 && lx - mid <= 11;
                // Runs from the bottom of the foundation up to the roof layer inclusive.
                for (int ly = -LabyrinthLayout.bandFor(rise); ly <= height; ly++) {
                    // The pit keeps no foundation, and its inner core also has no floor.
                    if (hole && ly < 0) continue;
                    // Cliff cells also skip the floor, which leaves the core open downward.
                    if (cliff && ly == 0) continue;
                    // Roof lamps go where lx % 9 == 4 and lz % 9 == 4 away from the edge, at local
                    // 4, 13, 22 and so on.
                    BlockState state;
                    // Foundation layers use the floor block, except that a sand theme puts smooth
                    // sandstone on the bottom layer.
                    if (ly < 0) {
                        state = sand && ly == -LabyrinthLayout.bandFor(rise)
                                ? Blocks.SMOOTH_SANDSTONE.defaultBlockState()
                                : floorState;
                    } else if (ly == 0) state = edge ? wall(theme, lx, ly, lz)
                            : cistern ? Blocks.SOUL_SOIL.defaultBlockState()
                            : (((lx + lz) & 1) == 0 ? checkerA : checkerB);
                    else if (ly == height)
                        state = edge || lx % 9 != 4 || lz % 9 != 4 ? roof : lamp;
                    else if (corner) state = reward;
                    else if (edge) {
                        // Doorway on the entry side: open 3 wide, up to 4 + rise tall, centered on the wall.
                        boolean doorway = lz == doorZ && Math.abs(lx - mid) <= 1 && ly <= 4 + rise;
                        // Wall blocks at ly 7 become a trim band. Elsewhere the seeded brick
                        // variation applies, except in the doorway.
                        state = doorway ? air : ly == 7 ? trim : wall(theme, lx, ly, lz);
                    } else if (sluiceRing)
                        state = sluiceMouth && ly <= 4 + rise ? air
                                : ly != 1 && ly != height - 1
                                ? Blocks.OBSIDIAN.defaultBlockState() : trim;
                    else if (lanternRing && ly == 1)
                        state = Blocks.SOUL_LANTERN.defaultBlockState();
                    else state = air;
                    // Every layer in the column is written, air included, so the room is carved
                    // out of any existing terrain.
                    put(level, chunkBox, lx, ly, lz, state);
                }
            }
        }
        // Sanctum extras are placed after the shell so that they overwrite the air the shell loop
        // wrote there.
        if (kind == SANCTUM) {
            // Boss-gate door on the wall opposite the entry, flanked by trim pillars.
            int by = door == 0 ? last - 1 : 1;
            BlockState gate = DungeonRegistry.GATE.get().defaultBlockState();
            // Trim pillars at mid ± 2 rise five blocks, and a trim lintel at ly 5 caps a 3-wide,
            // 4-tall gate.
            for (int ly = 1; ly <= 5; ly++) {
                put(level, chunkBox, mid - 2, ly, by, trim);
                put(level, chunkBox, mid + 2, ly, by, trim);
            }
            for (int lx = mid - 1; lx <= mid + 1; lx++) {
                put(level, chunkBox, lx, 5, by, trim);
                for (int ly = 1; ly <= 4; ly++) put(level, chunkBox, lx, ly, by, gate);
            }
            BlockPos bossSpot = center();
            // Bosses spawn only in the chunk pass whose box holds the centre, so the arena's other
            // chunk passes do not spawn them again.
            if (chunkBox.isInside(bossSpot)) DungeonManager.spawnBosses(level, theme, bossSpot, floor);
            // Reward chest up near the boss gate.
            BlockPos chestPos = at(mid, 1, by + (door == 0 ? -3 : 3));
            // The chest sits three blocks from the gate row, toward the room's inside. For door 0
            // that is lz = last − 4, facing north.
            if (chunkBox.isInside(chestPos)) {
                LabyrinthPiece.chest(level, chestPos, random,
                        door == 0 ? Direction.NORTH : Direction.SOUTH, false, "labyrinth_guardian");
            }
        }
    }
}
