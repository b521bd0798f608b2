package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthCellPiece;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthPiece;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One 10x10 signature room cell. Each kind is a hand-placed interior built on top of the
 * plain hall, in the tier's theme. The kind is chosen by the tier's theme ({@link #kindFor})
 * and the room is only placed where {@link #fits} allows.
 */
public class DungeonSignaturePiece extends LabyrinthCellPiece {

    /**
     * These values are written to the piece's tag under "Kind" and read back when the world loads,
     * so each number must stay the same for saved rooms to rebuild as the same kind.
     */
    public static final int CINDER_BRIDGE = 0;
    public static final int RED_BOG = 1;
    public static final int SPIKE_GALLERY = 2;
    public static final int SOUL_NICHES = 3;
    public static final int FUNGAL_HOLLOW = 4;
    public static final int LAVA_WINDOWS = 5;
    public static final int CHORUS_GARDEN = 6;
    public static final int RELIQUARY = 7;
    /** The one kind that needs a particular side open — it opens as a balcony through the outer wall. */
    public static final int VOID_BALCONY = 8;

    /**
     * Saved under "Kind". Any value without a case in postProcess gets only the plain hall.
     */
    private final int kind;
    /** Side whose outer wall the balcony opens through ({@link #outerAcross}), -1 = enclosed. */
    private final int side;

    /** Without a rise. */
    public DungeonSignaturePiece(int kind, int originX, int originZ, int originY, int tier,
                                 int floorKind, boolean alongZ, int theme, int side) {
        // A rise of 0 keeps the box top and every "+ rise" ceiling feature at their base heights.
        this(kind, originX, originZ, originY, tier, floorKind, alongZ, theme, side, 0);
    }

    /** @param side the side the balcony's opening punches through, or -1. */
    public DungeonSignaturePiece(int kind, int originX, int originZ, int originY, int tier,
                                 int floorKind, boolean alongZ, int theme, int side, int rise) {
        // The box clamps rise to 0 or more, but the parent gets the raw value. A negative rise
        // therefore never pulls the box top below y 6.
        super(DungeonRegistry.SIGNATURE_PIECE.get(),
                box(kind, originX, originZ, originY, alongZ, side, Math.max(0, rise)),
                originX, originZ, originY, tier, floorKind, alongZ, theme, rise);
        this.kind = kind;
        this.side = side;
    }

    /**
     * Must read the same keys addAdditionalSaveData writes, or a room loaded from disk rebuilds as
     * the wrong kind or side.
     */
    public DungeonSignaturePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(DungeonRegistry.SIGNATURE_PIECE.get(), tag);
        kind = tag.getInt("Kind");
        side = tag.getInt("Side");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // The parent writes its fields first. "Kind" and "Side" only need to avoid the parent's
        // key names.
        super.addAdditionalSaveData(ctx, tag);
        tag.putInt("Kind", kind);
        tag.putInt("Side", side);
    }

    /** The cell-local ACROSS coordinate (0 or 10) of {@code side}'s outer wall. */
    private static int outerAcross(int side) {
        // Sides 1 and 2 are on the across = 10 wall and sides 0 and 3 on across = 0. A value of -1
        // also returns 0, so callers check side >= 0 first.
        return side == 1 || side == 2 ? 10 : 0;
    }

    /** Cell-local (across, y, along) -> world BlockPos under either axis orientation. */
    private static BlockPos cellAt(int originX, int originZ, int originY, boolean alongZ,
                                   int across, int y, int along) {
        // With alongZ, across runs on X and along on Z; otherwise they swap. For example, origin
        // (100, 64, 200) with alongZ false and across 3, along 7 gives (107, y, 203).
        return alongZ ? new BlockPos(originX + across, originY + y, originZ + along)
                : new BlockPos(originX + along, originY + y, originZ + across);
    }

    /**
     * shiftBlocks arrives clamped to 0 or more, so the top corner is never below local y 6.
     */
    private static BoundingBox box(int kind, int originX, int originZ, int originY, boolean alongZ,
                                   int side, int shiftBlocks) {
        // The balcony pokes out through its outer wall by two blocks on that one side.
        int acrossMin = 0;
        int acrossMax = 10;
        // Must match voidBalcony's clearing. It writes two columns past the outer wall (-1 and -2,
        // or 11 and 12), and blocks outside the box would be clipped.
        if (kind == VOID_BALCONY && side >= 0) {
            if (outerAcross(side) == 0) {
                // The side 0 or 3 balcony reaches across -2..10.
                acrossMin = -2;
            } else {
                // The side 1 or 2 balcony reaches across 0..12.
                acrossMax = 12;
            }
        }
        // The box stretches DOWN by the dip depth so a dipped room's floor tile is inside it.
        int dip = LabyrinthLayout.bandFor(shiftBlocks);
        return BoundingBox.fromCorners(
                cellAt(originX, originZ, originY, alongZ, acrossMin, -dip, 0),
                // And UP by the rise.
                cellAt(originX, originZ, originY, alongZ, acrossMax, 6 + shiftBlocks, 10));
    }

    /** The kind this tier's theme offers, or -1 if the tier has no signature room of its own. */
    public static int kindFor(LabyrinthTheme theme) {
        return switch (theme) {
            case UNDERWORLD_BARRENS -> CINDER_BRIDGE;
            case UNDERWORLD_SAND_SEA -> RED_BOG;
            case UNDERWORLD_SPIKES -> SPIKE_GALLERY;
            case SOUL_CATACOMBS -> SOUL_NICHES;
            case ROTBLOOM_WARRENS -> FUNGAL_HOLLOW;
            case SUNKEN_HALLS -> LAVA_WINDOWS;
            case CHORUS_GARDENS -> CHORUS_GARDEN;
            case PURPUR_VAULTS -> RELIQUARY;
            case VOID_OBSERVATORY -> VOID_BALCONY;
            default -> -1;
        };
    }

    /**
     * Whether a room of this kind can go in a cell with the given exit mask: the balcony needs
     * an outward side ({@link #sideOf}); every other kind always fits.
     */
    public static boolean fits(int kind, int mask, int direction) {
        // This covers -1 from kindFor, so themes without a room of their own never get one.
        if (kind < 0) {
            return false;
        }
        if (kind == VOID_BALCONY) {
            return sideOf(mask, direction) >= 0;
        }
        return true;
    }

    /**
     * For a straight cell (exit mask 5 or 10), the side across the hall that faces outward,
     * or -1 if none does or the cell isn't straight.
     */
    public static int sideOf(int mask, int direction) {
        // Mask 5 has bits 1 and 4, so the cross sides 1 and 3 (bits 2 and 8) are the candidates.
        // Side 1 is checked first and wins when both bits are set.
        if (mask == 5) {
            return (direction & 2) != 0 ? 1 : (direction & 8) != 0 ? 3 : -1;
        }
        // Mask 10 has bits 2 and 8, so the candidates are sides 0 and 2 (bits 1 and 4), with side
        // 0 preferred.
        if (mask == 10) {
            return (direction & 1) != 0 ? 0 : (direction & 4) != 0 ? 2 : -1;
        }
        return -1;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random, BoundingBox chunk,
                            ChunkPos chunkPos, BlockPos pivot) {
        // The plain hall first, then the kind's interior on top.
        hall(level, chunk);
        switch (kind) {
            case CINDER_BRIDGE -> cinderBridge(level, chunk);
            case RED_BOG -> redBog(level, chunk);
            case SPIKE_GALLERY -> spikeGallery(level, chunk);
            case SOUL_NICHES -> soulNiches(level, chunk);
            case FUNGAL_HOLLOW -> fungalHollow(level, chunk);
            case LAVA_WINDOWS -> lavaWindows(level, chunk);
            case CHORUS_GARDEN -> chorusGarden(level, chunk);
            case RELIQUARY -> reliquary(level, chunk, random);
            case VOID_BALCONY -> voidBalcony(level, chunk);
            default -> {
            }
        }
    }

    private BlockState themed(BlockState state) {
        return theme().apply(state);
    }

    /** Barrens: a walkway between magma trenches, with webs strung overhead and basalt pylons. */
    private void cinderBridge(WorldGenLevel level, BoundingBox chunk) {
        BlockState rock = themed(Blocks.DEEPSLATE.defaultBlockState());
        BlockState lava = Blocks.MAGMA_BLOCK.defaultBlockState();
        BlockState lip = themed(Blocks.STONE_BRICK_WALL.defaultBlockState());
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int a = 0; a <= 10; a++) {
            for (int z = 0; z <= 10; z++) {
                // Trenches fill across 1-2 and 8-9 for along 2..8. Across 3..7 stays solid as the
                // walkway, and the rails sit at its edges.
                boolean pit = a >= 1 && a <= 2 || a == 9 || a == 8;
                pit = pit && z >= 2 && z <= 8;
                // The trench bottom at -under() turns to magma; the rest of the trench is cleared
                // to air.
                put(level, chunk, a, -under(), z, pit ? lava : rock); // foundation under the dip
                for (int y = 1 - under(); y < 0; y++) {
                    put(level, chunk, a, y, z, pit ? air : rock);
                }
                if (pit) {
                    put(level, chunk, a, 0, z, air);
                }
            }
        }
        // Lip rails fringing the walkway.
        for (int z = 2; z <= 8; z++) {
            put(level, chunk, 3, 1, z, lip);
            put(level, chunk, 7, 1, z, lip);
        }
        // Webs strung up near the ceiling over the trenches, riding up with the rise.
        for (int z = 3; z <= 7; z += 2) {
            put(level, chunk, 1, 5 + rise, z, Blocks.COBWEB.defaultBlockState());
            put(level, chunk, 9, 5 + rise, z, Blocks.COBWEB.defaultBlockState());
            put(level, chunk, 2, 6 + rise, z, block("tensura:web_block", Blocks.WHITE_WOOL));
            put(level, chunk, 8, 6 + rise, z, block("tensura:web_block", Blocks.WHITE_WOOL));
        }
        // A basalt pylon either side, reaching down to the foundation.
        BlockState leg = Blocks.BASALT.defaultBlockState();
        // This runs after the webs, so at along 5 the basalt replaces the cobwebs at across 1 and
        // 9.
        for (int y = -under(); y <= 5 + rise; y++) {
            put(level, chunk, 1, y, 5, leg);
            put(level, chunk, 9, y, 5, leg);
        }
        // Ladders at both ends of each trench.
        for (int a : new int[]{1, 2, 8, 9}) {
            for (int y = -2; y <= 0; y++) {
                // The ladders at along 2 and along 8 face opposite ways along the hall, each
                // toward the other end of its trench.
                put(level, chunk, a, y, 2, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, along(1)));
                put(level, chunk, a, y, 8, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, along(-1)));
            }
        }
    }

    /** Sand sea: the red bog — a quicksand pool with a sandstone rim, stepping stones and dead bushes. */
    private void redBog(WorldGenLevel level, BoundingBox chunk) {
        BlockState dirt = themed(Blocks.DEEPSLATE.defaultBlockState());
        BlockState sand = block("tensura:quicksand", Blocks.SOUL_SAND);
        BlockState walk = Blocks.SANDSTONE.defaultBlockState();
        BlockState walkStair = Blocks.SANDSTONE_STAIRS.defaultBlockState();
        for (int a = 2; a <= 8; a++) {
            for (int z = 2; z <= 8; z++) {
                put(level, chunk, a, -1, z, dirt);
                boolean edge = a == 2 || a == 8 || z == 2 || z == 8;
                BlockState surface;
                // The four corners of the 2..8 square are full sandstone and the other edge
                // squares are stairs.
                if (edge && (a == 2 || a == 8) && (z == 2 || z == 8)) {
                    surface = walk;
                } else if (edge && a == 2) {
                    surface = walkStair.setValue(StairBlock.FACING, across(-1));
                } else if (edge && a == 8) {
                    surface = walkStair.setValue(StairBlock.FACING, across(1));
                } else if (edge && z == 2) {
                    surface = walkStair.setValue(StairBlock.FACING, along(-1));
                } else if (edge && z == 8) {
                    surface = walkStair.setValue(StairBlock.FACING, along(1));
                } else if (a == 5 && (z & 1) == 1) {
                    surface = walk; // stepping stones through the middle
                } else {
                    surface = sand;
                }
                put(level, chunk, a, 0, z, surface);
            }
        }
        // Sand blocks topped with dead bushes along both sides of the bog.
        for (int z = 2; z <= 8; z += 2) {
            for (int a : new int[]{1, 9}) {
                // z >> 1 & 1 alternates the two sands. Along 2 and 6 give red sand, and along 4
                // and 8 give plain sand.
                put(level, chunk, a, 1, z, (z >> 1 & 1) == 0 ? Blocks.SAND.defaultBlockState() : Blocks.RED_SAND.defaultBlockState());
                put(level, chunk, a, 2, z, Blocks.DEAD_BUSH.defaultBlockState());
            }
        }
        // A sandstone totem and a few small sandstone features.
        for (int y = 1; y <= 3; y++) {
            put(level, chunk, 1, y, 3, y == 3 ? Blocks.CHISELED_SANDSTONE.defaultBlockState() : Blocks.CUT_SANDSTONE.defaultBlockState());
        }
        put(level, chunk, 9, 1, 7, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        put(level, chunk, 8, 1, 6, Blocks.SANDSTONE_SLAB.defaultBlockState());
    }

    /** Spikes: a bed of obsidian-based blackstone spikes, with more hanging from the ceiling. */
    private void spikeGallery(WorldGenLevel level, BoundingBox chunk) {
        BlockState stone = Blocks.OBSIDIAN.defaultBlockState();
        BlockState spike = Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
        BlockState tip = Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y);
        // Staggered spike field: {across, along, height} tuples.
        int[][] spikes = {{1, 2, 3}, {2, 4, 2}, {1, 6, 4}, {2, 8, 2}, {9, 2, 2}, {8, 4, 3}, {9, 6, 2}, {8, 8, 4}};
        // Each spike has obsidian at y 1, wall from y 2 to height, and a chain on top. For
        // example, {1, 2, 3} gives obsidian at y 1, wall at y 2..3 and chain at y 4.
        for (int[] s : spikes) {
            put(level, chunk, s[0], 1, s[1], stone); // spiked base
            for (int y = 2; y < 1 + s[2]; y++) {
                put(level, chunk, s[0], y, s[1], spike);
            }
            put(level, chunk, s[0], 1 + s[2], s[1], tip); // chain tip
        }
        // Spikes hanging from the ceiling.
        int[][] hanging = {{2, 3}, {1, 5}, {2, 7}, {8, 3}, {9, 5}, {8, 7}};
        for (int[] h : hanging) {
            // Hanging spikes mirror the floor ones: wall against the ceiling with the chain tip
            // below it.
            put(level, chunk, h[0], 5 + rise, h[1], spike);
            put(level, chunk, h[0], 4 + rise, h[1], tip);
        }
        // Crying-obsidian runes down the middle.
        for (int z = 2; z <= 8; z += 3) {
            put(level, chunk, 5, 0, z, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }
    }

    /** Catacombs: soul-lantern niches behind the walls, hanging soul lanterns down the spine. */
    private void soulNiches(WorldGenLevel level, BoundingBox chunk) {
        BlockState wall = themed(Blocks.STONE_BRICKS.defaultBlockState());
        BlockState floor = Blocks.SOUL_SOIL.defaultBlockState();
        BlockState lamp = Blocks.SOUL_LANTERN.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // The shells at across 3 and 7 split each side into a niche strip (across 1-2 or 8-9).
        for (int z = 1; z <= 9; z++) {
            boolean niche = z == 2 || z == 5 || z == 8;
            // The wall shell, with openings at the lantern squares.
            for (int y = 1; y <= 5 + rise; y++) {
                // Niches at along 2, 5 and 8 are open from y 1 up to 3 + rise, so the lanterns at
                // across 1 and 9 show through. Above that the shell stays closed.
                BlockState shell = niche && y <= 3 + rise ? air : wall;
                put(level, chunk, 3, y, z, shell);
                put(level, chunk, 7, y, z, shell);
            }
            for (int a : new int[]{1, 2, 8, 9}) {
                put(level, chunk, a, 0, z, floor);
            }
            if (niche) {
                put(level, chunk, 1, 1, z, lamp);
                put(level, chunk, 9, 1, z, lamp);
            }
        }
        // Dangling lanterns down the spine.
        for (int z : new int[]{3, 7}) {
            // The chain goes above the hanging lantern so it has something to hang from.
            put(level, chunk, 5, 5 + rise, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            put(level, chunk, 5, 4 + rise, z, lamp.setValue(LanternBlock.HANGING, true));
        }
    }

    /** Rotbloom: a fungus-grown grotto — nylium floors, giant crimson/warped "trees". */
    private void fungalHollow(WorldGenLevel level, BoundingBox chunk) {
        // Mixed nylium floor: crimson on one side, warped on the other.
        for (int a = 1; a <= 9; a++) {
            for (int z = 1; z <= 9; z++) {
                // Across 4..6 gets null and is skipped, so the middle strip keeps the hall's
                // floor.
                BlockState under = a < 4 ? Blocks.CRIMSON_NYLIUM.defaultBlockState()
                        : a > 6 ? Blocks.WARPED_NYLIUM.defaultBlockState() : null;
                if (under != null) {
                    put(level, chunk, a, 0, z, under);
                }
            }
        }
        // Four giant fungi: stem with a wart cap and a shroomlight at its centre.
        int[][] trees = {{2, 3, 0}, {2, 7, 0}, {8, 3, 1}, {8, 7, 1}}; // {a, z, warped?}
        for (int[] t : trees) {
            boolean warped = t[2] == 1;
            BlockState stem = (warped ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM).defaultBlockState();
            BlockState cap = (warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK).defaultBlockState();
            for (int y = 1; y <= 4 + rise; y++) {
                put(level, chunk, t[0], y, t[1], stem);
            }
            // The cap is a 3x3 layer on top of the stem, with the shroomlight in place of its
            // centre. Trees at across 2 and 8 cap across 1..3 and 7..9.
            for (int da = -1; da <= 1; da++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(level, chunk, t[0] + da, 5 + rise, t[1] + dz, da == 0 && dz == 0 ? Blocks.SHROOMLIGHT.defaultBlockState() : cap);
                }
            }
        }
        // Undergrowth: roots, fungi, sprouts and vines.
        int[][] crimson = {{1, 2}, {3, 5}, {1, 8}, {3, 9}};
        for (int[] c : crimson) {
            // Even along squares get roots and odd ones get fungus. The same parity picks roots or
            // sprouts on the warped side.
            put(level, chunk, c[0], 1, c[1], (c[1] & 1) == 0 ? Blocks.CRIMSON_ROOTS.defaultBlockState() : Blocks.CRIMSON_FUNGUS.defaultBlockState());
        }
        int[][] warped = {{9, 2}, {7, 5}, {9, 8}, {7, 9}};
        for (int[] w : warped) {
            put(level, chunk, w[0], 1, w[1], (w[1] & 1) == 0 ? Blocks.WARPED_ROOTS.defaultBlockState() : Blocks.NETHER_SPROUTS.defaultBlockState());
        }
        for (int z : new int[]{2, 5, 8}) {
            // Weeping vines hang down, so the plant block sits above its tip. Twisting vines grow
            // up and need only one block on the floor.
            put(level, chunk, 4, 5 + rise, z, Blocks.WEEPING_VINES_PLANT.defaultBlockState());
            put(level, chunk, 4, 4 + rise, z, Blocks.WEEPING_VINES.defaultBlockState());
            put(level, chunk, 6, 1, z, Blocks.TWISTING_VINES.defaultBlockState());
        }
    }

    /** Sunken halls: lava behind glass windows on both sides, with a glass strip overhead. */
    private void lavaWindows(WorldGenLevel level, BoundingBox chunk) {
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState lava = Blocks.LAVA.defaultBlockState();
        BlockState rim = Blocks.OBSIDIAN.defaultBlockState();
        // Lava columns along both sides capped with obsidian, behind glass walls (across 2 and 8).
        for (int z = 1; z <= 9; z++) {
            for (int a : new int[]{1, 9}) {
                // The lava runs from y 1 to 4 + rise under an obsidian cap at 5 + rise. The glass
                // at across 2 and 8 rises to the same height as the cap.
                for (int y = 1; y <= 4 + rise; y++) {
                    put(level, chunk, a, y, z, lava);
                }
                put(level, chunk, a, 5 + rise, z, rim);
            }
            for (int a : new int[]{2, 8}) {
                for (int y = 1; y <= 5 + rise; y++) {
                    put(level, chunk, a, y, z, glass);
                }
            }
            if (z >= 2 && z <= 8) {
                // Glass strip in the middle of the ceiling.
                for (int a = 4; a <= 6; a++) {
                    put(level, chunk, a, 6 + rise, z, glass);
                }
            }
        }
    }

    /** End: the chorus garden — end-stone beds with chorus plants and end rods. */
    private void chorusGarden(WorldGenLevel level, BoundingBox chunk) {
        BlockState pad = Blocks.END_STONE.defaultBlockState();
        // UP and DOWN are set so each stalk links to the pad below and the flower above.
        BlockState stalk = Blocks.CHORUS_PLANT.defaultBlockState()
                .setValue(PipeBlock.DOWN, true).setValue(PipeBlock.UP, true);
        // Age 5 is the chorus flower's highest age, at which it grows no further.
        BlockState flower = Blocks.CHORUS_FLOWER.defaultBlockState().setValue(ChorusFlowerBlock.AGE, 5);
        BlockState end = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP);
        // End-stone beds on either side; the centre stays open.
        for (int z = 2; z <= 8; z++) {
            for (int a : new int[]{1, 2, 3, 7, 8, 9}) {
                // The beds are raised to y 1, so the stalks, flowers and rods placed at y 2 stand
                // on them.
                put(level, chunk, a, 1, z, pad);
            }
        }
        // Chorus stalks topped with flowers, end rods as lanterns.
        int[][] groves = {{2, 3}, {2, 5}, {2, 7}, {8, 4}, {8, 6}};
        for (int[] g : groves) {
            put(level, chunk, g[0], 2, g[1], stalk);
            put(level, chunk, g[0], 3, g[1], flower);
        }
        put(level, chunk, 1, 2, 2, end);
        put(level, chunk, 9, 2, 8, end);
        put(level, chunk, 3, 2, 8, end);
        put(level, chunk, 7, 2, 2, end);
    }

    /** Purpur vaults: purpur alcoves on both sides, sealed off by vault seals, each holding a chest. */
    private void reliquary(WorldGenLevel level, BoundingBox chunk, RandomSource random) {
        BlockState shaft = Blocks.PURPUR_PILLAR.defaultBlockState();
        BlockState wall = Blocks.PURPUR_BLOCK.defaultBlockState();
        BlockState black = NightmareBlocks.LABYRINTH_VAULT_SEAL.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int z = 1; z <= 9; z++) {
            boolean alcove = z >= 3 && z <= 7;
            // Seals cover along 4..6 up to 3 + rise, inside the wider alcove span of 3..7.
            boolean sealed = z >= 4 && z <= 6;
            for (int y = 1; y <= 5 + rise; y++) {
                BlockState edge = sealed && y <= 3 + rise ? black : shaft;
                put(level, chunk, 3, y, z, edge);
                put(level, chunk, 7, y, z, edge);
                for (int a : new int[]{1, 2, 8, 9}) {
                    // The alcoves are hollow up to 4 + rise, where the end rods hang over the
                    // chests.
                    put(level, chunk, a, y, z, alcove && y <= 4 + rise ? air : wall);
                }
            }
        }
        // The loot pair sits under end rods.
        put(level, chunk, 1, 4 + rise, 5, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN));
        put(level, chunk, 9, 4 + rise, 5, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN));
        // The loot name carries the tier; for example, tier 2 gives "labyrinth_tier2_vault".
        String vault = "labyrinth_tier" + tier + "_vault";
        BlockPos a1 = at(1, 1, 5);
        BlockPos a2 = at(9, 1, 5);
        // chest writes to the level directly rather than through put, so each chest is placed only
        // by the chunk that contains it.
        if (chunk.isInside(a1)) {
            // The two chests face opposite ways across the hall, toward the middle.
            LabyrinthPiece.chest(level, a1, random, across(1), false, vault);
        }
        if (chunk.isInside(a2)) {
            LabyrinthPiece.chest(level, a2, random, across(-1), false, vault);
        }
    }

    /** Observatory: an open balcony — a brick rail along the outer edge, the wall beyond
     *  cleared away, and end rods along the inner side. */
    private void voidBalcony(WorldGenLevel level, BoundingBox chunk) {
        // An enclosed balcony is just the plain hall.
        if (side < 0) {
            return; // enclosed
        }
        int outer = outerAcross(side);
        // out is the outward step. Stepping 1 and 2 from across 0 reaches -1 and -2, and from 10
        // it reaches 11 and 12, matching the box's widening.
        int out = outer == 0 ? -1 : 1;
        BlockState rail = themed(Blocks.STONE_BRICK_WALL.defaultBlockState());
        BlockState black = Blocks.AIR.defaultBlockState();
        for (int z = 2; z <= 8; z++) {
            // Rail at y1, cleared above.
            put(level, chunk, outer, 1, z, rail);
            for (int y = 2; y <= 5 + rise; y++) {
                put(level, chunk, outer, y, z, black);
            }
            // Clear two blocks beyond the outer edge, floor to ceiling.
            for (int step = 1; step <= 2; step++) {
                // Beyond the wall the clearing starts at y 0, so the floor drops away as well. At
                // the outer wall itself only y 2..5 + rise are cleared, above the rail.
                for (int y = 0; y <= 6 + rise; y++) {
                    put(level, chunk, outer + out * step, y, z, black);
                }
            }
        }
        // End rods along the inner side, crying obsidian and a sea lantern at its middle.
        int inner = outer == 0 ? 9 : 1;
        BlockState rod = Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP);
        for (int z = 3; z <= 7; z += 2) {
            put(level, chunk, inner, 1, z, rod);
        }
        put(level, chunk, inner, 0, 5, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        put(level, chunk, inner, 5 + rise, 5, Blocks.SEA_LANTERN.defaultBlockState());
    }
}
