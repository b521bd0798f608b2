package com.github.ixrotro.trnightmare.feature.nation.blueprint;

import com.github.ixrotro.trnightmare.registry.NationBlocks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/**
 * Built-in blueprint presets, defined in code. Their ids carry the
 * {@link #PREFIX}; each preset is built through {@link BlueprintReader.Builder}
 * on first request and cached per key.
 */
public final class StandardBlueprints {

    /** All standard ids carry this prefix. */
    public static final String PREFIX = "std:";

    /** All preset keys, in listing order. */
    public static final List<String> KEYS = List.of("cottage", "farm", "storage",
            "watchtower", "well", "pen", "lamp", "shrine", "training_yard",
            "brazier_tower", "smithy", "village_well", "academy_hall",
            "dojo", "embassy", "guild_hall",
            "ward_pylon", "ballista_platform", "arcane_tower",
            "spirit_lantern_post", "warhorn_stand",
            "palisade_wall", "palisade_corner", "palisade_gate", "gatehouse",
            "stone_wall", "stone_wall_corner", "stone_wall_gate", "stone_wall_tower",
            "orc_longhouse", "stone_house", "terracotta_cabin", "igloo", "sandstone_house",
            "small_keep");

    /** Preset keys that count as locked. */
    public static final Set<String> LOCKED = Set.of("stone_house", "terracotta_cabin",
            "igloo", "sandstone_house", "small_keep");

    /** Upgrade edges: a preset key mapped to the key of its next tier. */
    private static final Map<String, String> UPGRADES = Map.of(
            "cottage", "stone_house",
            "palisade_wall", "stone_wall",
            "palisade_gate", "stone_wall_gate",
            "palisade_corner", "stone_wall_corner",
            "storage", "sandstone_house");

    /** The y offset most presets are built with. */
    private static final int SINK_ONE = -1;

    /**
     * One factory per preset key. Every key in KEYS must have an entry here, or get returns null
     * for that key's id. The order here is not the listing order (gatehouse comes before
     * palisade_corner), so anything that lists presets should walk KEYS.
     */
    private static final Map<String, Supplier<Blueprint>> FACTORIES = new LinkedHashMap<>();
    /**
     * Built presets by key. Only get fills this, one entry per key, and entries are never removed.
     * When a factory throws, computeIfAbsent records nothing, so the next get for that key runs
     * the factory again.
     */
    private static final Map<String, Blueprint> CACHE = new LinkedHashMap<>();

    static {
        // Only method references are stored here; no preset is built and no NationBlocks entry is
        // read until get first asks for a key.
        FACTORIES.put("cottage", StandardBlueprints::cottage);
        FACTORIES.put("farm", StandardBlueprints::farm);
        FACTORIES.put("storage", StandardBlueprints::storageHut);
        FACTORIES.put("watchtower", StandardBlueprints::watchtower);
        FACTORIES.put("well", StandardBlueprints::well);
        FACTORIES.put("pen", StandardBlueprints::animalPen);
        FACTORIES.put("lamp", StandardBlueprints::lampPost);
        FACTORIES.put("shrine", StandardBlueprints::shrine);
        FACTORIES.put("training_yard", StandardBlueprints::trainingYard);
        FACTORIES.put("brazier_tower", StandardBlueprints::brazierTower);
        FACTORIES.put("smithy", StandardBlueprints::smithy);
        FACTORIES.put("village_well", StandardBlueprints::villageWell);
        FACTORIES.put("academy_hall", StandardBlueprints::academyHall);
        FACTORIES.put("dojo", StandardBlueprints::dojo);
        FACTORIES.put("embassy", StandardBlueprints::embassy);
        FACTORIES.put("guild_hall", StandardBlueprints::guildHall);
        FACTORIES.put("ward_pylon", StandardBlueprints::wardPylon);
        FACTORIES.put("ballista_platform", StandardBlueprints::ballistaPlatform);
        FACTORIES.put("arcane_tower", StandardBlueprints::arcaneTower);
        FACTORIES.put("spirit_lantern_post", StandardBlueprints::spiritLanternPost);
        FACTORIES.put("warhorn_stand", StandardBlueprints::warhornStand);
        FACTORIES.put("palisade_wall", StandardBlueprints::palisadeWall);
        FACTORIES.put("gatehouse", StandardBlueprints::gatehouse);
        FACTORIES.put("palisade_corner", StandardBlueprints::palisadeCorner);
        FACTORIES.put("palisade_gate", StandardBlueprints::palisadeGate);
        FACTORIES.put("stone_wall", StandardBlueprints::stoneWall);
        FACTORIES.put("stone_wall_corner", StandardBlueprints::stoneWallCorner);
        FACTORIES.put("stone_wall_gate", StandardBlueprints::stoneWallGate);
        FACTORIES.put("stone_wall_tower", StandardBlueprints::stoneWallTower);
        FACTORIES.put("orc_longhouse", StandardBlueprints::orcLonghouse);
        FACTORIES.put("stone_house", StandardBlueprints::stoneHouse);
        FACTORIES.put("terracotta_cabin", StandardBlueprints::terracottaCabin);
        FACTORIES.put("igloo", StandardBlueprints::igloo);
        FACTORIES.put("sandstone_house", StandardBlueprints::sandstoneHouse);
        FACTORIES.put("small_keep", StandardBlueprints::smallKeep);
    }

    private StandardBlueprints() {
    }

    /** True when the blueprint id names a built-in standard preset. */
    public static boolean isStandard(String id) {
        // A null id is never standard. startsWith is case-sensitive, so "STD:cottage" is not a
        // standard id either.
        return id != null && id.startsWith(PREFIX);
    }

    /** The standard blueprint id for a preset key. */
    public static String id(String key) {
        // No check against KEYS: id("nope") gives "std:nope", which get turns into null.
        return PREFIX + key;
    }

    /** True for standard ids whose key is in {@link #LOCKED}; non-std ids are never locked. */
    public static boolean locked(String id) {
        // Example: "std:igloo" is locked, "igloo" is not (no prefix), and "std:cottage" is not
        // (not in LOCKED).
        return isStandard(id) && LOCKED.contains(id.substring(PREFIX.length()));
    }

    /** This standard's next-tier {@code std:} id (null if terminal/unknown). */
    public static @Nullable String upgradeOf(String id) {
        if (!isStandard(id)) {
            return null;
        }
        // One step only. "std:cottage" gives "std:stone_house", and "std:stone_house" then gives
        // null because it has no UPGRADES entry.
        String next = UPGRADES.get(id.substring(PREFIX.length()));
        return next == null ? null : id(next);
    }

    /** The preset for a standard id, or null if unknown or not a std id. Builds
     *  once per key and caches the result. */
    public static @Nullable Blueprint get(String id) {
        if (!isStandard(id)) {
            return null;
        }
        // The key is whatever follows the prefix, matched exactly: "std:Cottage" finds no factory
        // and returns null.
        String key = id.substring(PREFIX.length());
        Supplier<Blueprint> factory = FACTORIES.get(key);
        if (factory == null) {
            return null;
        }
        // The first call for a key runs its factory. Every later call for the same key returns
        // that same Blueprint instance, so callers must not change it.
        return CACHE.computeIfAbsent(key, k -> factory.get());
    }

    /** Small placement helper around a {@link BlueprintReader.Builder}. */
    private static final class Plan {
        final BlueprintReader.Builder builder;

        /**
         * Wraps the checked BlueprintException so the factories can be Suppliers; a bad size
         * reaches callers of get as an IllegalStateException.
         */
        Plan(int sx, int sy, int sz) {
            try {
                this.builder = new BlueprintReader.Builder(sx, sy, sz);
            } catch (BlueprintReader.BlueprintException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(int x, int y, int z, BlockState state) {
            builder.set(x, y, z, state);
        }

        /**
         * Bounds are inclusive on every axis. fill(0, 0, 0, 6, 0, 6) writes 7 x 7 = 49 cells; a
         * lower bound above its upper bound writes nothing on that axis.
         */
        void fill(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    for (int x = x1; x <= x2; x++) {
                        builder.set(x, y, z, state);
                    }
                }
            }
        }

        /** One-block-thick rectangular ring of blocks at height {@code y}. */
        void ring(int y, int x1, int z1, int x2, int z2, BlockState state) {
            // The four corner cells are written twice, once by each loop, with the same state. A
            // 7x7 ring covers 2 * (7 + 7) - 4 = 24 cells. With z1 == z2 it collapses to a single
            // row.
            for (int x = x1; x <= x2; x++) {
                builder.set(x, y, z1, state);
                builder.set(x, y, z2, state);
            }
            for (int z = z1; z <= z2; z++) {
                builder.set(x1, y, z, state);
                builder.set(x2, y, z, state);
            }
        }

        /** A stair ring whose stairs face the ring's centre, for stepped roofs. */
        void roofRing(int y, int x1, int z1, int x2, int z2, BlockState stairs) {
            // The full north and south rows include the corners, so each corner gets a north- or
            // south-facing stair, never an east- or west-facing one.
            for (int x = x1; x <= x2; x++) {
                builder.set(x, y, z1, stairs.setValue(StairBlock.FACING, Direction.SOUTH));
                builder.set(x, y, z2, stairs.setValue(StairBlock.FACING, Direction.NORTH));
            }
            // Starts at z1 + 1 and stops before z2 so that the corners keep the facing set by the
            // row loop above.
            for (int z = z1 + 1; z < z2; z++) {
                builder.set(x1, y, z, stairs.setValue(StairBlock.FACING, Direction.EAST));
                builder.set(x2, y, z, stairs.setValue(StairBlock.FACING, Direction.WEST));
            }
        }

        /** An oak door (lower + upper halves) facing {@code facing}. */
        void door(int x, int y, int z, Direction facing) {
            // Writes two cells, y and y + 1, so a door needs one free layer above it inside the
            // plan.
            BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing);
            builder.set(x, y, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            builder.set(x, y + 1, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }

        /** An oak fence gate facing {@code facing}. */
        void gate(int x, int y, int z, Direction facing) {
            builder.set(x, y, z, Blocks.OAK_FENCE_GATE.defaultBlockState()
                    .setValue(FenceGateBlock.FACING, facing));
        }

        /**
         * Every preset passes the same fixed second label. The y offset is either SINK_ONE or 0,
         * chosen per preset.
         */
        Blueprint build(String name, int yOffset) {
            return builder.build(name, "Tensura Nightmares", yOffset);
        }
    }

    /**
     * A lantern hanging from the block above when true, standing on the block below when false.
     */
    private static BlockState lantern(boolean hanging) {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, hanging);
    }

    /** The cottage: a 7x7x7 oak-plank house on log corner posts over a
     *  cobblestone floor, with a stepped spruce-stair roof, a red bed, chest,
     *  crafting table, furnace, glass panes and a hanging lantern. */
    private static Blueprint cottage() {
        Plan p = new Plan(7, 7, 7);
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState stairs = Blocks.SPRUCE_STAIRS.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.COBBLESTONE.defaultBlockState()); // stone foundation
        for (int y = 1; y <= 3; y++) {
            p.ring(y, 0, 0, 6, 6, planks);
            p.set(0, y, 0, log); p.set(6, y, 0, log); // corner posts
            p.set(0, y, 6, log); p.set(6, y, 6, log);
        }
        // The door's two cells replace the front wall at x 3, y 1 and 2.
        p.door(3, 1, 0, Direction.NORTH);
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();
        // Written after the wall rings, so these panes replace plank cells in the wall.
        p.set(1, 2, 0, pane); p.set(5, 2, 0, pane); // north windows
        p.set(0, 2, 3, pane); p.set(6, 2, 3, pane); // side windows
        p.set(3, 2, 6, pane);                       // one south window
        // Stepped roof: three shrinking stair rings, capped by a single plank.
        p.roofRing(4, 0, 0, 6, 6, stairs);
        // Fills the inside of the y 4 stair ring. Each tier shrinks by one on every side: 7 wide,
        // then 5, then 3, then the single plank at the top.
        p.fill(1, 4, 1, 5, 4, 5, planks);
        p.roofRing(5, 1, 1, 5, 5, stairs);
        p.fill(2, 5, 2, 4, 5, 4, planks);
        p.roofRing(6, 2, 2, 4, 4, stairs);
        p.set(3, 6, 3, planks);
        // Bed by the west wall, chest + crafting table by the east.
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        // The bed faces SOUTH, so the head goes at the greater z: foot at z 4, head at z 5.
        p.set(1, 1, 4, bed.setValue(BedBlock.PART, BedPart.FOOT));
        p.set(1, 1, 5, bed.setValue(BedBlock.PART, BedPart.HEAD));
        p.set(5, 1, 5, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        p.set(5, 1, 4, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(5, 1, 1, Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.WEST));
        // Hangs one layer under the y 4 roof deck.
        p.set(3, 3, 3, lantern(true)); // hangs from the ceiling
        return p.build("Cottage", SINK_ONE);
    }

    /** The wheat farm: a 13x13 plot with a coarse-dirt edge, an oak-fence
     *  perimeter with a north gate, a dirt-path ring inside the fence, a 9x9
     *  wheat field on farmland around one water tile, and corner lanterns. */
    private static Blueprint farm() {
        Plan p = new Plan(13, 3, 13);
        p.ring(0, 0, 0, 12, 12, Blocks.COARSE_DIRT.defaultBlockState());
        p.ring(1, 0, 0, 12, 12, Blocks.OAK_FENCE.defaultBlockState());
        // x 6 is the middle of 0..12. The gate replaces that fence cell.
        p.gate(6, 1, 0, Direction.NORTH);
        // Dirt-path ring just inside the fence.
        p.ring(0, 1, 1, 11, 11, Blocks.DIRT_PATH.defaultBlockState());
        // 9x9 interior (local 2..10): tilled soil with a lone watered centre.
        p.fill(2, 0, 2, 10, 0, 10, Blocks.FARMLAND.defaultBlockState());
        // Written after the farmland fill, so the centre cell becomes water.
        p.set(6, 0, 6, Blocks.WATER.defaultBlockState());
        BlockState wheat = Blocks.WHEAT.defaultBlockState();
        for (int x = 2; x <= 10; x++) {
            for (int z = 2; z <= 10; z++) {
                // Skips only (6, 6), the water cell, leaving 81 - 1 = 80 wheat blocks.
                if (x != 6 || z != 6) {
                    p.set(x, 1, z, wheat);
                }
            }
        }
        p.set(0, 2, 0, lantern(false)); p.set(12, 2, 0, lantern(false));
        p.set(0, 2, 12, lantern(false)); p.set(12, 2, 12, lantern(false));
        return p.build("Wheat Farm", SINK_ONE);
    }

    /** The storage hut: a 5x5x5 spruce hut on a cobblestone floor with a
     *  spruce-slab roof, barrels along the back wall, two chests and a
     *  hanging lantern. */
    private static Blueprint storageHut() {
        Plan p = new Plan(5, 5, 5);
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState()); // stone sill
        for (int y = 1; y <= 3; y++) {
            p.ring(y, 0, 0, 4, 4, planks);
            p.set(0, y, 0, log); p.set(4, y, 0, log);
            p.set(0, y, 4, log); p.set(4, y, 4, log);
        }
        p.door(2, 1, 0, Direction.NORTH);
        p.fill(0, 4, 0, 4, 4, 4, Blocks.SPRUCE_SLAB.defaultBlockState()); // lid
        // Barrels along the back wall, a chest on either side in front of them.
        BlockState barrel = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.NORTH);
        p.set(1, 1, 3, barrel); p.set(2, 1, 3, barrel); p.set(3, 1, 3, barrel);
        p.set(1, 2, 3, barrel); p.set(3, 2, 3, barrel);
        p.set(1, 1, 2, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
        p.set(3, 1, 2, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        p.set(2, 3, 2, lantern(true));
        return p.build("Storage Hut", SINK_ONE);
    }

    /** The watchtower: a 3x3 stone-brick shaft inside four oak-log corner
     *  posts, a ladder up to an oak-plank platform ringed by an oak-fence
     *  rail, and lanterns on the rail corners. */
    private static Blueprint watchtower() {
        Plan p = new Plan(5, 12, 5);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 8; y++) {
            // A 3x3 ring with nothing at its centre, so (2, y, 2) stays free for the ladder.
            p.ring(y, 1, 1, 3, 3, bricks);
            p.set(0, y, 0, log); p.set(4, y, 0, log); // corner posts
            p.set(0, y, 4, log); p.set(4, y, 4, log);
        }
        // The door takes the north side of the shaft at (2, 1..2, 1).
        p.door(2, 1, 1, Direction.NORTH);
        p.fill(0, 9, 0, 4, 9, 4, Blocks.OAK_PLANKS.defaultBlockState());
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH);
        // The ladder is written after the platform fill, so at y 9 it replaces the plank and forms
        // the hole up. Facing NORTH, it rests against the shaft wall at (2, y, 3).
        for (int y = 1; y <= 9; y++) {
            p.set(2, y, 2, ladder); // up the middle of the shaft, through the platform
        }
        p.ring(10, 0, 0, 4, 4, Blocks.OAK_FENCE.defaultBlockState());
        p.set(0, 11, 0, lantern(false)); p.set(4, 11, 0, lantern(false));
        p.set(0, 11, 4, lantern(false)); p.set(4, 11, 4, lantern(false));
        return p.build("Watchtower", SINK_ONE);
    }

    /** The well: a 5x5 cobblestone rim around a one-deep pool, oak-fence
     *  corner posts carrying a cobblestone-slab roof with a hanging lantern. */
    private static Blueprint well() {
        Plan p = new Plan(5, 5, 5);
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, cobble);
        // A single ring at y 1 forms the rim. The floor at y 0 is the pool's bottom.
        p.ring(1, 0, 0, 4, 4, cobble);
        // The ring on the line before leaves x and z 1..3 free at y 1, and the water fills exactly
        // that.
        p.fill(1, 1, 1, 3, 1, 3, Blocks.WATER.defaultBlockState());
        BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        for (int y = 2; y <= 3; y++) {
            p.set(0, y, 0, fence); p.set(4, y, 0, fence);
            p.set(0, y, 4, fence); p.set(4, y, 4, fence);
        }
        p.fill(0, 4, 0, 4, 4, 4, Blocks.COBBLESTONE_SLAB.defaultBlockState());
        p.set(2, 3, 2, lantern(true));
        return p.build("Well", SINK_ONE);
    }

    /** The animal pen: an 11x11 grass enclosure with a dirt-path edge, an
     *  oak-fence perimeter with a north gate, hay bales along the back and
     *  corner lanterns. */
    private static Blueprint animalPen() {
        Plan p = new Plan(11, 3, 11);
        p.ring(0, 0, 0, 10, 10, Blocks.DIRT_PATH.defaultBlockState());
        p.fill(1, 0, 1, 9, 0, 9, Blocks.GRASS_BLOCK.defaultBlockState());
        p.ring(1, 0, 0, 10, 10, Blocks.OAK_FENCE.defaultBlockState());
        p.gate(5, 1, 0, Direction.NORTH);
        p.set(1, 1, 9, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(2, 1, 9, Blocks.HAY_BLOCK.defaultBlockState()); // bales along the back fence
        p.set(9, 1, 9, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(0, 2, 0, lantern(false)); p.set(10, 2, 0, lantern(false));
        p.set(0, 2, 10, lantern(false)); p.set(10, 2, 10, lantern(false));
        return p.build("Animal Pen", SINK_ONE);
    }

    /**
     * Works for any block whose state has the horizontal FACING property, which chests, furnaces
     * and smokers share. A block without it makes setValue throw the first time its preset is
     * built, that is, on the first get for that key.
     */
    private static BlockState facing(Block block, Direction direction) {
        return block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, direction);
    }

    /** The shrine: a 5x5 cobblestone pad with a polished-andesite centre,
     *  stone-brick corner pillars, a stone-brick-wall back screen, the shrine
     *  block at the centre, a stone-brick-slab roof and two hanging lanterns. */
    private static Blueprint shrine() {
        Plan p = new Plan(5, 5, 5);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(1, 0, 1, 3, 0, 3, Blocks.POLISHED_ANDESITE.defaultBlockState()); // altar bed
        for (int y = 1; y <= 3; y++) {
            p.set(0, y, 0, bricks); p.set(4, y, 0, bricks); // corner pillars
            p.set(0, y, 4, bricks); p.set(4, y, 4, bricks);
        }
        p.fill(1, 1, 4, 3, 2, 4, Blocks.STONE_BRICK_WALL.defaultBlockState());
        // The shrine block faces the open north side.
        p.set(2, 1, 2, facing(NationBlocks.SHRINE.get(), Direction.NORTH));
        p.fill(0, 4, 0, 4, 4, 4, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        p.set(1, 3, 1, lantern(true));
        p.set(3, 3, 1, lantern(true));
        return p.build("Shrine", SINK_ONE);
    }

    /** The training yard: a 7x7 coarse-dirt ground in a dirt-path border,
     *  oak-fenced with a north gate, two training dummies, hay bales in the
     *  back corners and four corner lanterns. */
    private static Blueprint trainingYard() {
        Plan p = new Plan(7, 3, 7);
        p.fill(0, 0, 0, 6, 0, 6, Blocks.DIRT_PATH.defaultBlockState());
        p.fill(1, 0, 1, 5, 0, 5, Blocks.COARSE_DIRT.defaultBlockState());
        p.ring(1, 0, 0, 6, 6, Blocks.OAK_FENCE.defaultBlockState());
        p.gate(3, 1, 0, Direction.NORTH);
        // Dummies facing the gate.
        p.set(2, 1, 4, facing(NationBlocks.TRAINING_DUMMY.get(), Direction.NORTH));
        p.set(4, 1, 4, facing(NationBlocks.TRAINING_DUMMY.get(), Direction.NORTH));
        p.set(1, 1, 5, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(5, 1, 5, Blocks.HAY_BLOCK.defaultBlockState());
        p.set(0, 2, 0, lantern(false)); p.set(6, 2, 0, lantern(false));
        p.set(0, 2, 6, lantern(false)); p.set(6, 2, 6, lantern(false));
        return p.build("Training Yard", SINK_ONE);
    }

    /** The brazier tower: a 5x5 stone-brick tower with a south door, a
     *  ladder up to a spruce-plank platform ringed by a spruce-fence rail,
     *  a watchtower brazier on the platform and lanterns on the rail corners. */
    private static Blueprint brazierTower() {
        Plan p = new Plan(5, 8, 5);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 4; y++) {
            p.ring(y, 0, 0, 4, 4, bricks);
        }
        p.door(2, 1, 4, Direction.SOUTH);
        p.fill(0, 5, 0, 4, 5, 4, Blocks.SPRUCE_PLANKS.defaultBlockState());
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        // Facing SOUTH, each ladder rests against the north wall at (2, y, 0). At y 5 it replaces
        // the platform plank above it.
        for (int y = 1; y <= 5; y++) {
            p.set(2, y, 1, ladder); // against the north wall, through the platform
        }
        p.ring(6, 0, 0, 4, 4, Blocks.SPRUCE_FENCE.defaultBlockState());
        p.set(2, 6, 3, facing(NationBlocks.WATCHTOWER_BRAZIER.get(), Direction.SOUTH));
        p.set(0, 7, 0, lantern(false)); p.set(4, 7, 0, lantern(false));
        p.set(0, 7, 4, lantern(false)); p.set(4, 7, 4, lantern(false));
        return p.build("Brazier Tower", SINK_ONE);
    }

    /** The smithy: a 7x7 brick workshop open to the north, on a cobblestone
     *  floor with spruce-log front posts and a stone-brick-slab roof, holding
     *  the forge kiln, an anvil, a crafting table, a furnace, a chest and a
     *  hanging lantern. */
    private static Blueprint smithy() {
        Plan p = new Plan(7, 5, 7);
        BlockState bricks = Blocks.BRICKS.defaultBlockState();
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 3; y++) {
            // No front wall is written, so the north side between the two posts (x 1..5, z 0)
            // stays open.
            p.fill(0, y, 6, 6, y, 6, bricks); // back wall
            p.fill(0, y, 1, 0, y, 6, bricks); // west wall
            p.fill(6, y, 1, 6, y, 6, bricks); // east wall
            p.set(0, y, 0, log); p.set(6, y, 0, log); // corner posts
        }
        p.fill(0, 4, 0, 6, 4, 6, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        // The kiln's back sits against the back wall at z 6, with its front facing the open north
        // side.
        p.set(3, 1, 5, facing(NationBlocks.FORGE_KILN.get(), Direction.NORTH));
        p.set(3, 1, 3, Blocks.ANVIL.defaultBlockState().setValue(AnvilBlock.FACING, Direction.EAST));
        p.set(1, 1, 5, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(5, 1, 5, Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.NORTH));
        p.set(5, 1, 3, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        p.set(3, 3, 2, lantern(true));
        return p.build("Smithy", SINK_ONE);
    }

    /** The village well: a 5x5 cobblestone apron with a mossy rim, the
     *  village well block at the centre, and oak-fence corner posts each
     *  carrying a lantern. */
    private static Blueprint villageWell() {
        Plan p = new Plan(5, 3, 5);
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        p.ring(0, 0, 0, 4, 4, Blocks.MOSSY_COBBLESTONE.defaultBlockState());
        p.set(2, 1, 2, facing(NationBlocks.VILLAGE_WELL.get(), Direction.NORTH));
        BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        p.set(0, 1, 0, fence); p.set(4, 1, 0, fence);
        p.set(0, 1, 4, fence); p.set(4, 1, 4, fence);
        p.set(0, 2, 0, lantern(false)); p.set(4, 2, 0, lantern(false));
        p.set(0, 2, 4, lantern(false)); p.set(4, 2, 4, lantern(false));
        return p.build("Village Well", SINK_ONE);
    }

    /** A stair block facing {@code facing}. */
    private static BlockState stair(Block block, Direction facing) {
        // Same rule as facing(): the block must have StairBlock.FACING.
        return block.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    /** The academy hall: a 9x9 dark-oak hall on a stone-brick plinth with a
     *  polished-andesite floor, glass windows, a stepped dark-oak roof, the
     *  academy lectern at the back facing the door, library shelves and
     *  bookshelves along the side walls, two rows of stair chairs and
     *  hanging lanterns. */
    private static Blueprint academyHall() {
        Plan p = new Plan(9, 7, 9);
        BlockState planks = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState log = Blocks.DARK_OAK_LOG.defaultBlockState();
        BlockState stairs = Blocks.DARK_OAK_STAIRS.defaultBlockState();
        p.fill(0, 0, 0, 8, 0, 8, Blocks.STONE_BRICKS.defaultBlockState()); // stone plinth
        p.fill(1, 0, 1, 7, 0, 7, Blocks.POLISHED_ANDESITE.defaultBlockState()); // inner floor
        for (int y = 1; y <= 4; y++) {
            p.ring(y, 0, 0, 8, 8, planks);
            p.set(0, y, 0, log); p.set(8, y, 0, log);
            p.set(0, y, 8, log); p.set(8, y, 8, log);
        }
        p.door(4, 1, 0, Direction.NORTH);
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();
        // Each window is two panes tall (y 2 and 3) and written after the wall rings.
        for (int z : new int[] {2, 6}) {
            p.set(0, 2, z, pane); p.set(0, 3, z, pane); // west windows
            p.set(8, 2, z, pane); p.set(8, 3, z, pane); // east
        }
        p.set(2, 2, 0, pane); p.set(6, 2, 0, pane); // front windows beside the door
        // The walls run through y 4, so the roof starts at y 5. The second ring at y 6 encloses
        // the slab apex at x and z 2..6.
        p.roofRing(5, 0, 0, 8, 8, stairs);           // eaves above the y=4 wall course
        p.fill(1, 5, 1, 7, 5, 7, planks);            // soffit
        p.roofRing(6, 1, 1, 7, 7, stairs);
        p.fill(2, 6, 2, 6, 6, 6, Blocks.DARK_OAK_SLAB.defaultBlockState()); // apex top
        // Lectern at the back, facing the door.
        p.set(4, 1, 6, facing(NationBlocks.ACADEMY_LECTERN.get(), Direction.NORTH));
        for (int z : new int[] {3, 5, 7}) {
            p.set(1, 1, z, facing(NationBlocks.LIBRARY_SHELF.get(), Direction.EAST));
            p.set(7, 1, z, facing(NationBlocks.LIBRARY_SHELF.get(), Direction.WEST));
        }
        p.set(1, 2, 7, Blocks.BOOKSHELF.defaultBlockState());
        p.set(7, 2, 7, Blocks.BOOKSHELF.defaultBlockState());
        // Two rows of stair chairs, split by a centre aisle.
        for (int x : new int[] {2, 3, 5, 6}) {
            p.set(x, 1, 2, stair(Blocks.SPRUCE_STAIRS, Direction.NORTH));
            p.set(x, 1, 4, stair(Blocks.SPRUCE_STAIRS, Direction.NORTH));
        }
        p.set(4, 4, 4, lantern(true));
        p.set(2, 4, 6, lantern(true)); p.set(6, 4, 6, lantern(true));
        return p.build("Academy Hall", SINK_ONE);
    }

    /** The dojo: a 9x9 open spruce-plank floor edged with stripped spruce
     *  logs, a bamboo-fence perimeter with a north gate, the dojo mat at the
     *  centre, training dummies in the two back corners, a barrel, and
     *  lanterns on tall corner posts. */
    private static Blueprint dojo() {
        Plan p = new Plan(9, 4, 9);
        p.fill(0, 0, 0, 8, 0, 8, Blocks.SPRUCE_PLANKS.defaultBlockState()); // the floor
        p.ring(0, 0, 0, 8, 8, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()); // log edge
        p.ring(1, 0, 0, 8, 8, Blocks.BAMBOO_FENCE.defaultBlockState());
        p.gate(4, 1, 0, Direction.NORTH);
        p.set(4, 1, 4, facing(NationBlocks.DOJO_MAT.get(), Direction.NORTH));
        // Training dummies in the two far corners.
        p.set(1, 1, 7, facing(NationBlocks.TRAINING_DUMMY.get(), Direction.SOUTH));
        p.set(7, 1, 7, facing(NationBlocks.TRAINING_DUMMY.get(), Direction.SOUTH));
        // BarrelBlock.FACING allows UP, unlike the horizontal FACING used by facing().
        p.set(1, 1, 1, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        // Adds two fence cells and a lantern at each corner. The y 1 fence matches what the
        // perimeter ring already put there.
        for (int[] corner : new int[][] {{0, 0}, {8, 0}, {0, 8}, {8, 8}}) {
            p.set(corner[0], 1, corner[1], Blocks.BAMBOO_FENCE.defaultBlockState());
            p.set(corner[0], 2, corner[1], Blocks.BAMBOO_FENCE.defaultBlockState());
            p.set(corner[0], 3, corner[1], lantern(false)); // tall lantern post
        }
        return p.build("Dojo", SINK_ONE);
    }

    /** The embassy: a 7x7 open pavilion on a smooth-stone pad with a
     *  polished-andesite floor, quartz-pillar corners, a quartz-brick back
     *  wall, a smooth-quartz-slab roof with a raised cap, a polished-diorite
     *  centrepiece, two flower pots and hanging lanterns. */
    private static Blueprint embassy() {
        Plan p = new Plan(7, 6, 7);
        BlockState pillar = Blocks.QUARTZ_PILLAR.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.SMOOTH_STONE.defaultBlockState()); // pad
        p.fill(1, 0, 1, 5, 0, 5, Blocks.POLISHED_ANDESITE.defaultBlockState()); // inner floor
        for (int y = 1; y <= 3; y++) {
            p.set(0, y, 0, pillar); p.set(6, y, 0, pillar);
            p.set(0, y, 6, pillar); p.set(6, y, 6, pillar);
        }
        // Two courses (y 1..2) between the back pillars. The pillars carry on to y 3.
        p.fill(1, 1, 6, 5, 2, 6, Blocks.QUARTZ_BRICKS.defaultBlockState()); // back wall
        p.fill(0, 4, 0, 6, 4, 6, Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState()); // roof
        // Sits on top of the y 4 roof slab layer, covering x and z 2..4 only.
        p.fill(2, 5, 2, 4, 5, 4, Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState()); // raised cap
        // Centrepiece and two pots by the back wall.
        p.set(3, 1, 4, Blocks.POLISHED_DIORITE.defaultBlockState());
        p.set(1, 1, 5, Blocks.FLOWER_POT.defaultBlockState());
        p.set(5, 1, 5, Blocks.FLOWER_POT.defaultBlockState());
        p.set(1, 3, 1, lantern(true)); p.set(5, 3, 1, lantern(true)); // front lanterns
        p.set(3, 3, 3, lantern(true)); // ceiling pendant
        return p.build("Embassy", SINK_ONE);
    }

    /** The guild hall: a 9x7 spruce hall on a cobblestone plinth with log
     *  corner posts, glass windows, a stepped spruce roof, the guild hall
     *  block facing the door, an anvil, brewing stand, bookshelf, barrel,
     *  target, chest and a hanging lantern. */
    private static Blueprint guildHall() {
        Plan p = new Plan(9, 6, 7);
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState log = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
        p.fill(0, 0, 0, 8, 0, 6, Blocks.COBBLESTONE.defaultBlockState()); // foundation slab
        p.fill(1, 0, 1, 7, 0, 5, Blocks.SPRUCE_PLANKS.defaultBlockState());  // inner floor
        for (int y = 1; y <= 3; y++) {
            // The plan is 9 by 7, so this ring spans x 0..8 and z 0..6. The door at x 4 is its
            // middle.
            p.ring(y, 0, 0, 8, 6, planks); // four-sided walls on a cobble plinth
            p.set(0, y, 0, log); p.set(8, y, 0, log); // log posts at every corner
            p.set(0, y, 6, log); p.set(8, y, 6, log);
        }
        p.door(4, 1, 0, Direction.NORTH);
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();
        p.set(2, 2, 0, pane); p.set(6, 2, 0, pane); // flanking the door on the front
        p.set(0, 2, 3, pane); p.set(8, 2, 3, pane); // side windows
        p.roofRing(4, 0, 0, 8, 6, Blocks.SPRUCE_STAIRS.defaultBlockState());
        p.fill(1, 4, 1, 7, 4, 5, planks);
        // The top tier is slabs over x 2..6, z 2..4, one block in from the plank deck.
        p.fill(2, 5, 2, 6, 5, 4, Blocks.SPRUCE_SLAB.defaultBlockState());
        // The guild hall block near the back wall, facing the door, with an
        // anvil and brewing stand behind it to the west.
        p.set(4, 1, 4, facing(NationBlocks.GUILD_HALL.get(), Direction.NORTH));
        p.set(1, 1, 5, Blocks.ANVIL.defaultBlockState().setValue(AnvilBlock.FACING, Direction.EAST));
        p.set(2, 1, 5, Blocks.BREWING_STAND.defaultBlockState());
        // Bookshelf and barrel at the back, target and chest at the front.
        p.set(6, 1, 5, Blocks.BOOKSHELF.defaultBlockState());
        p.set(7, 1, 5, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        p.set(7, 1, 1, Blocks.TARGET.defaultBlockState());
        p.set(1, 1, 1, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
        p.set(4, 3, 3, lantern(true));
        return p.build("Guild Hall", SINK_ONE);
    }

    /** The ward pylon: a 5x5 polished-deepslate pad with a deepslate-tile
     *  inlay around an amethyst centre, polished-deepslate-wall corner posts
     *  topped with lanterns, and the ward pylon at the centre. */
    private static Blueprint wardPylon() {
        Plan p = new Plan(5, 3, 5);
        p.fill(0, 0, 0, 4, 0, 4, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        p.fill(1, 0, 1, 3, 0, 3, Blocks.DEEPSLATE_TILES.defaultBlockState()); // tile inlay
        // Written after the tile inlay, so only the centre cell changes to amethyst.
        p.set(2, 0, 2, Blocks.AMETHYST_BLOCK.defaultBlockState()); // under the pylon
        BlockState wall = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
        p.set(0, 1, 0, wall); p.set(4, 1, 0, wall); // corner posts
        p.set(0, 1, 4, wall); p.set(4, 1, 4, wall);
        p.set(2, 1, 2, facing(NationBlocks.WARD_PYLON.get(), Direction.NORTH));
        p.set(0, 2, 0, lantern(false)); p.set(4, 2, 0, lantern(false));
        p.set(0, 2, 4, lantern(false)); p.set(4, 2, 4, lantern(false));
        return p.build("Ward Pylon", SINK_ONE);
    }

    /** The ballista platform: a 5x5 cobblestone pad with a stone-brick core and
     *  spruce-log corner piers under a spruce-plank deck, a spruce-fence rail
     *  with a gap for the south ladder, and the ballista turret on the deck. */
    private static Blueprint ballistaPlatform() {
        Plan p = new Plan(5, 5, 5);
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState()); // ground pad
        p.fill(1, 1, 1, 3, 2, 3, Blocks.STONE_BRICKS.defaultBlockState()); // raised mass
        for (int y = 1; y <= 2; y++) { // four log piers
            p.set(0, y, 0, log); p.set(4, y, 0, log);
            p.set(0, y, 4, log); p.set(4, y, 4, log);
        }
        p.fill(0, 3, 0, 4, 3, 4, Blocks.SPRUCE_PLANKS.defaultBlockState()); // deck
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        for (int y = 1; y <= 3; y++) {
            // The y 3 rung replaces the deck plank at (2, 3, 4). The rungs below rest against the
            // stone-brick mass at z 3.
            p.set(2, y, 4, ladder); // south approach
        }
        BlockState fence = Blocks.SPRUCE_FENCE.defaultBlockState();
        p.ring(4, 0, 0, 4, 4, fence); // guard rail around the deck
        // Written after the fence ring, so the rail cell above the ladder is cleared.
        p.set(2, 4, 4, Blocks.AIR.defaultBlockState()); // gap above the ladder
        p.set(2, 4, 2, facing(NationBlocks.BALLISTA_TURRET.get(), Direction.NORTH));
        return p.build("Ballista Platform", SINK_ONE);
    }

    /** The arcane cannon tower: a 3x3 polished-deepslate base, a deepslate-tile
     *  layer with an amethyst core, polished-deepslate-wall corner posts topped
     *  with lanterns, and the arcane cannon at the centre. */
    private static Blueprint arcaneTower() {
        Plan p = new Plan(3, 4, 3);
        p.fill(0, 0, 0, 2, 0, 2, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        p.fill(0, 1, 0, 2, 1, 2, Blocks.DEEPSLATE_TILES.defaultBlockState());
        // Replaces the centre tile of the y 1 layer, right under the cannon at y 2.
        p.set(1, 1, 1, Blocks.AMETHYST_BLOCK.defaultBlockState());
        BlockState wall = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
        p.set(0, 2, 0, wall); p.set(2, 2, 0, wall); // four wall posts
        p.set(0, 2, 2, wall); p.set(2, 2, 2, wall);
        // Cannon on the amethyst core.
        p.set(1, 2, 1, facing(NationBlocks.ARCANE_CANNON.get(), Direction.NORTH));
        p.set(0, 3, 0, lantern(false)); p.set(2, 3, 0, lantern(false));
        p.set(0, 3, 2, lantern(false)); p.set(2, 3, 2, lantern(false));
        return p.build("Arcane Cannon Tower", SINK_ONE);
    }

    /** The spirit-lantern post: a 1x1 column (polished deepslate, a
     *  polished-deepslate wall, polished deepslate) topped by a spirit lantern. */
    private static Blueprint spiritLanternPost() {
        Plan p = new Plan(1, 4, 1);
        p.set(0, 0, 0, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        p.set(0, 1, 0, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
        p.set(0, 2, 0, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        p.set(0, 3, 0, facing(NationBlocks.SPIRIT_LANTERN.get(), Direction.NORTH));
        return p.build("Spirit Lantern Post", SINK_ONE);
    }

    /** The warhorn stand: a 3x3 spruce-plank dais with two spruce-fence posts
     *  at the back and the warhorn at the centre. */
    private static Blueprint warhornStand() {
        Plan p = new Plan(3, 2, 3);
        p.fill(0, 0, 0, 2, 0, 2, Blocks.SPRUCE_PLANKS.defaultBlockState());
        BlockState fence = Blocks.SPRUCE_FENCE.defaultBlockState();
        // Both posts sit at z 2, so the warhorn at (1, 1, 1) has no post on its north side.
        p.set(0, 1, 2, fence); p.set(2, 1, 2, fence); // south posts; north left open
        p.set(1, 1, 1, facing(NationBlocks.WARHORN.get(), Direction.NORTH));
        return p.build("Warhorn Stand", SINK_ONE);
    }

    /** The palisade wall: a 7-long row of spike palisades on a coarse-dirt strip. */
    private static Blueprint palisadeWall() {
        Plan p = new Plan(7, 2, 1);
        p.fill(0, 0, 0, 6, 0, 0, Blocks.COARSE_DIRT.defaultBlockState());
        // Fills the whole 7-long row. The gate variant below leaves x 2..4 for posts and the gate.
        for (int x = 0; x <= 6; x++) {
            p.set(x, 1, 0, facing(NationBlocks.SPIKE_PALISADE.get(), Direction.NORTH));
        }
        return p.build("Palisade Wall", SINK_ONE);
    }

    /** The palisade corner: a stripped spruce log post on a coarse-dirt block. */
    private static Blueprint palisadeCorner() {
        Plan p = new Plan(1, 2, 1);
        p.set(0, 0, 0, Blocks.COARSE_DIRT.defaultBlockState());
        p.set(0, 1, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        return p.build("Palisade Corner", SINK_ONE);
    }

    /** The palisade gate: a 7-long palisade row on coarse dirt with an oak
     *  fence gate in the middle, framed by stripped spruce log posts topped
     *  with lanterns, and a dirt path under the gate. */
    private static Blueprint palisadeGate() {
        Plan p = new Plan(7, 3, 1);
        p.fill(0, 0, 0, 6, 0, 0, Blocks.COARSE_DIRT.defaultBlockState());
        for (int x : new int[] {0, 1, 5, 6}) {
            p.set(x, 1, 0, facing(NationBlocks.SPIKE_PALISADE.get(), Direction.NORTH));
        }
        p.set(2, 1, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        p.set(4, 1, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
        p.set(2, 2, 0, lantern(false));
        p.set(4, 2, 0, lantern(false));
        p.gate(3, 1, 0, Direction.NORTH);
        // Replaces the coarse dirt under the gate only; the rest of the strip stays coarse dirt.
        p.set(3, 0, 0, Blocks.DIRT_PATH.defaultBlockState()); // path under the gate
        return p.build("Palisade Gate", SINK_ONE);
    }

    /** A 3-deep stone wall section from {@code x1} to {@code x2}: cobblestone
     *  foundation, solid stone-brick body up to {@code height}, and an
     *  alternating brick / brick-wall coping along the front edge. */
    private static void wallBody(Plan p, int x1, int x2, int height) {
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(x1, 0, 0, x2, 0, 2, Blocks.COBBLESTONE.defaultBlockState());
        // The body runs from y 1 to {@code height}, and the coping sits at height + 1, so the
        // plan's y size must be at least height + 2. stoneWall uses height 3 in a size of 5.
        p.fill(x1, 1, 0, x2, height, 2, bricks);
        for (int x = x1; x <= x2; x++) {
            // Parity comes from the plan's x, not from x1, so sections written separately still
            // alternate as one row. In stoneWallGate the wings give x 0 brick, 1 wall, 5 wall, 6
            // brick, and the lintel coping gives 2 brick, 3 wall, 4 brick.
            p.set(x, height + 1, 0, x % 2 == 0 ? bricks : Blocks.STONE_BRICK_WALL.defaultBlockState());
        }
    }

    /** The stone wall: a 7x3 wall section, three courses high, with one mossy
     *  and one cracked brick. */
    private static Blueprint stoneWall() {
        Plan p = new Plan(7, 5, 3);
        wallBody(p, 0, 6, 3);
        // Both replace bricks on the front face (z 0) of the body that wallBody filled.
        p.set(3, 2, 0, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());  // weathering
        p.set(1, 1, 0, Blocks.CRACKED_STONE_BRICKS.defaultBlockState()); // cracked course
        return p.build("Stone Wall", SINK_ONE);
    }

    /** The stone wall corner: a solid 3x3 stone-brick block with an L-shaped
     *  coping along its north and west edges and a lantern on the opposite
     *  corner. */
    private static Blueprint stoneWallCorner() {
        Plan p = new Plan(3, 5, 3);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(0, 0, 0, 2, 0, 2, Blocks.COBBLESTONE.defaultBlockState());
        p.fill(0, 1, 0, 2, 3, 2, bricks); // solid body
        // Coping along the north and west edges.
        p.set(0, 4, 0, bricks);
        p.set(1, 4, 0, Blocks.STONE_BRICK_WALL.defaultBlockState());
        p.set(2, 4, 0, bricks);
        p.set(0, 4, 1, Blocks.STONE_BRICK_WALL.defaultBlockState());
        p.set(0, 4, 2, bricks);
        p.set(2, 4, 2, lantern(false));
        return p.build("Stone Wall Corner", SINK_ONE);
    }

    /** The stone wall gate: two wall sections flanking a three-wide opening
     *  under a stone-brick lintel with upside-down stair corners, a
     *  portcullis across the opening, and lanterns on the wings. */
    private static Blueprint stoneWallGate() {
        Plan p = new Plan(7, 6, 3);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        wallBody(p, 0, 1, 4);
        wallBody(p, 5, 6, 4);
        // Covers the ground of the opening, x 2..4, which neither wallBody call touches.
        p.fill(2, 0, 0, 4, 0, 2, Blocks.COBBLESTONE.defaultBlockState());
        // Lintel over the opening, with upside-down stairs rounding its front corners.
        p.fill(2, 4, 0, 4, 4, 2, bricks);
        // These upside-down stairs at y 3 sit under the lintel's front corners, facing inward
        // (EAST at x 2, WEST at x 4).
        p.set(2, 3, 0, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP));
        p.set(4, 3, 0, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.TOP));
        // Same parity rule as wallBody, so this coping over the lintel fills x 2..4 and completes
        // the alternating front row.
        for (int x = 2; x <= 4; x++) {
            p.set(x, 5, 0, x % 2 == 0 ? bricks : Blocks.STONE_BRICK_WALL.defaultBlockState());
        }
        // Portcullis filling the opening in the middle row.
        BlockState gate = facing(NationBlocks.GATEHOUSE_PORTCULLIS.get(), Direction.NORTH);
        // The portcullis fills only the middle row (z 1) of the 3-deep opening, over y 1..2, plus
        // the centre cell at y 3.
        p.fill(2, 1, 1, 4, 2, 1, gate);
        p.set(3, 3, 1, gate);
        p.set(1, 3, 0, lantern(false));
        p.set(5, 3, 0, lantern(false));
        return p.build("Stone Wall Gate", SINK_ONE);
    }

    /** The stone wall tower: a 5x5 hollow stone-brick tower with a south door,
     *  a ladder up to a trapdoor in the slab roof, crenellations on every
     *  edge, four window openings and a hanging lantern. */
    private static Blueprint stoneWallTower() {
        Plan p = new Plan(5, 8, 5);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(0, 0, 0, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        for (int y = 1; y <= 5; y++) {
            p.ring(y, 0, 0, 4, 4, bricks); // five solid wall courses
        }
        p.fill(1, 1, 1, 3, 5, 3, Blocks.AIR.defaultBlockState());   // hollow room
        // Written after the wall rings, so the door replaces the south wall at (2, 1..2, 4).
        p.door(2, 1, 4, Direction.SOUTH);                           // south doorway
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        // Facing SOUTH puts the ladder against the wall cell at (2, y, 0). It stops at y 5, just
        // under the hatch at y 6.
        for (int y = 1; y <= 5; y++) {
            p.set(2, y, 1, ladder);                                 // against the north wall
        }
        // Top-half slabs cover the whole layer, wall tops included. The trapdoor below then takes
        // the cell above the ladder.
        p.fill(0, 6, 0, 4, 6, 4, Blocks.STONE_BRICK_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP));
        p.set(2, 6, 1, Blocks.OAK_TRAPDOOR.defaultBlockState());    // hatch over the ladder
        // The side is 5 long, so both ends (0 and 4) are even. Each corner is written by two loops
        // with the same brick, so neither write wins over a different block.
        for (int i = 0; i <= 4; i++) {
            // Matched merlons on every parapet edge.
            BlockState merlon = i % 2 == 0 ? bricks : Blocks.STONE_BRICK_WALL.defaultBlockState();
            p.set(i, 7, 0, merlon);
            p.set(i, 7, 4, merlon);
            p.set(0, 7, i, merlon);
            p.set(4, 7, i, merlon);
        }
        // Window openings in the upper course.
        p.set(1, 4, 0, Blocks.AIR.defaultBlockState()); p.set(3, 4, 0, Blocks.AIR.defaultBlockState());
        p.set(0, 4, 2, Blocks.AIR.defaultBlockState()); p.set(4, 4, 2, Blocks.AIR.defaultBlockState());
        p.set(2, 5, 2, lantern(true));
        return p.build("Stone Wall Tower", SINK_ONE);
    }

    /**
     * Head and foot share one FACING value; bedAt decides where each half goes.
     */
    private static BlockState bed(Direction facing, BedPart part) {
        return Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, part);
    }

    /** A full red bed: foot at ({@code x},{@code y},{@code z}), head one block
     *  further toward {@code facing}. */
    private static void bedAt(Plan p, int x, int y, int z, Direction facing) {
        p.set(x, y, z, bed(facing, BedPart.FOOT));
        // The head goes one step toward {@code facing}. With SOUTH (step z +1), a foot at (1, 1,
        // 4) puts the head at (1, 1, 5). With WEST (step x -1), a foot at (1, 1, 3) puts the head
        // at (0, 1, 3).
        p.set(x + facing.getStepX(), y, z + facing.getStepZ(), bed(facing, BedPart.HEAD));
    }

    /** The orc longhouse: a 9x13 spruce longhouse on a packed-mud floor with
     *  spruce-log posts along the walls, a wide front doorway, glass windows
     *  on both sides, a stepped dark-oak roof, four beds, a barrel, smoker and
     *  chest at the back, and two hanging lanterns. */
    private static Blueprint orcLonghouse() {
        Plan p = new Plan(9, 9, 13);
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState stairs = Blocks.DARK_OAK_STAIRS.defaultBlockState();
        p.fill(0, 0, 0, 8, 0, 12, Blocks.PACKED_MUD.defaultBlockState()); // floor
        for (int y = 1; y <= 5; y++) {
            p.ring(y, 0, 0, 8, 12, planks);
            // Posts every 4 blocks along z (0, 4, 8, 12) on both long walls. They replace the
            // plank cells the ring just wrote.
            for (int z : new int[] {0, 4, 8, 12}) { // log posts along each side wall
                p.set(0, y, z, log); p.set(8, y, z, log);
            }
        }
        // A 3-wide, 3-tall gap in the front wall over x 3..5, y 1..3. The stairs and log at y 4
        // then frame its top.
        p.fill(3, 1, 0, 5, 3, 0, Blocks.AIR.defaultBlockState()); // doorway
        p.set(3, 4, 0, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP));
        p.set(5, 4, 0, Blocks.DARK_OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.TOP));
        p.set(4, 4, 0, log); // lintel
        // Windows at z 2, 6 and 10 sit between the posts at z 0, 4, 8 and 12.
        for (int z : new int[] {2, 6, 10}) { // three windows per side
            p.set(0, 3, z, Blocks.GLASS_PANE.defaultBlockState());
            p.set(8, 3, z, Blocks.GLASS_PANE.defaultBlockState());
        }
        // Stepped roof above the y=5 wall course, each tier one block further in.
        p.roofRing(6, 0, 0, 8, 12, stairs);
        p.fill(1, 6, 1, 7, 6, 11, planks);
        p.roofRing(7, 1, 1, 7, 11, stairs);
        p.fill(2, 7, 2, 6, 7, 10, planks);
        p.roofRing(8, 2, 2, 6, 10, stairs);
        // The ridge cap fills the inside of the y 8 ring, x 3..5 and z 3..9, in the same layer.
        p.fill(3, 8, 3, 5, 8, 9, planks); // ridge cap
        // Beds along the side walls, heads toward the walls.
        bedAt(p, 2, 1, 3, Direction.WEST);
        bedAt(p, 2, 1, 7, Direction.WEST);
        bedAt(p, 6, 1, 3, Direction.EAST);
        bedAt(p, 6, 1, 7, Direction.EAST);
        p.set(4, 1, 11, Blocks.BARREL.defaultBlockState());
        p.set(3, 1, 11, Blocks.SMOKER.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        p.set(5, 1, 11, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        p.set(4, 5, 4, lantern(true));
        p.set(4, 5, 8, lantern(true));
        return p.build("Orc Longhouse", SINK_ONE);
    }

    /** The stone house: a 7x7 two-storey stone-brick house on oak-log corners,
     *  with two bands of glass windows, an oak-plank upper floor reached by a
     *  ladder, a stepped deepslate-tile roof, a crafting table, furnace and
     *  chest downstairs, two beds upstairs and two hanging lanterns. */
    private static Blueprint stoneHouse() {
        Plan p = new Plan(7, 11, 7);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState stairs = Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.COBBLESTONE.defaultBlockState()); // foundation
        for (int y = 1; y <= 7; y++) {
            p.ring(y, 0, 0, 6, 6, bricks);
            p.set(0, y, 0, log); p.set(6, y, 0, log); // corner columns
            p.set(0, y, 6, log); p.set(6, y, 6, log);
        }
        p.door(3, 1, 0, Direction.NORTH);
        // Each band of panes sits in a storey: y 2 below the floor at y 4, and y 6 above it.
        for (int y : new int[] {2, 6}) { // two window bands
            p.set(1, y, 0, Blocks.GLASS_PANE.defaultBlockState());
            p.set(5, y, 0, Blocks.GLASS_PANE.defaultBlockState());
            p.set(0, y, 3, Blocks.GLASS_PANE.defaultBlockState());
            p.set(6, y, 3, Blocks.GLASS_PANE.defaultBlockState());
            p.set(3, y, 6, Blocks.GLASS_PANE.defaultBlockState());
        }
        // Upper floor at y=4; the ladder up the east wall passes through it.
        p.fill(1, 4, 1, 5, 4, 5, planks);
        // Facing WEST, each ladder rests against the east wall cell at (6, y, 5).
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, Direction.WEST);
        p.set(5, 1, 5, ladder);
        p.set(5, 2, 5, ladder);
        p.set(5, 3, 5, ladder);
        p.set(5, 4, 5, ladder);
        // Stepped roof from y=8: three shrinking stair rings and a single cap block.
        p.roofRing(8, 0, 0, 6, 6, stairs);
        p.fill(1, 8, 1, 5, 8, 5, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.roofRing(9, 1, 1, 5, 5, stairs);
        p.fill(2, 9, 2, 4, 9, 4, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.roofRing(10, 2, 2, 4, 4, stairs);
        p.set(3, 10, 3, Blocks.DEEPSLATE_TILES.defaultBlockState());
        // Workbench, furnace and chest downstairs; two beds upstairs.
        p.set(1, 1, 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(1, 1, 5, Blocks.FURNACE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        p.set(3, 1, 5, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        // Upstairs beds stand on the y 4 floor. With SOUTH, the heads land at z 2.
        bedAt(p, 1, 5, 1, Direction.SOUTH);
        bedAt(p, 3, 5, 1, Direction.SOUTH);
        // Hangs from the underside of the y 4 upper floor. The next lantern hangs under the y 8
        // roof.
        p.set(3, 3, 3, lantern(true)); // ground floor light
        p.set(3, 7, 3, lantern(true));
        return p.build("Stone House", SINK_ONE);
    }

    /** The terracotta cabin: a 7x7 orange-terracotta cabin on a terracotta
     *  floor with acacia-log corners, glass windows, an acacia stair roof with
     *  a white-terracotta border and acacia-slab cap, a bed, barrel, potted
     *  dead bush and a hanging lantern. */
    private static Blueprint terracottaCabin() {
        Plan p = new Plan(7, 6, 7);
        BlockState wall = Blocks.ORANGE_TERRACOTTA.defaultBlockState();
        BlockState log = Blocks.ACACIA_LOG.defaultBlockState();
        BlockState planks = Blocks.ACACIA_PLANKS.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.TERRACOTTA.defaultBlockState()); // clay floor
        for (int y = 1; y <= 3; y++) {
            p.ring(y, 0, 0, 6, 6, wall);
            p.set(0, y, 0, log); p.set(6, y, 0, log);
            p.set(0, y, 6, log); p.set(6, y, 6, log);
        }
        // z1 == z2, so this is a single row: x 1..5 at z 0, y 2.
        p.ring(2, 1, 0, 5, 0, wall);           // front wall course
        p.set(3, 2, 6, Blocks.GLASS_PANE.defaultBlockState());
        p.set(0, 2, 2, Blocks.GLASS_PANE.defaultBlockState());
        p.set(6, 2, 2, Blocks.GLASS_PANE.defaultBlockState());
        p.door(3, 1, 0, Direction.NORTH);
        p.roofRing(4, 0, 0, 6, 6, Blocks.ACACIA_STAIRS.defaultBlockState());
        p.fill(1, 4, 1, 5, 4, 5, planks);      // roof deck
        p.fill(2, 5, 2, 4, 5, 4, Blocks.ACACIA_SLAB.defaultBlockState()); // roof cap
        // Written after the plank deck, so of its 25 cells the 16 on the edge become white
        // terracotta and the middle 9 stay planks.
        p.ring(4, 1, 1, 5, 5, Blocks.WHITE_TERRACOTTA.defaultBlockState()); // roof border
        bedAt(p, 1, 1, 4, Direction.SOUTH);
        p.set(5, 1, 5, Blocks.BARREL.defaultBlockState());
        p.set(5, 1, 1, Blocks.POTTED_DEAD_BUSH.defaultBlockState());
        p.set(3, 3, 3, lantern(true));
        return p.build("Terracotta Cabin", SINK_ONE);
    }

    /** The igloo: a round 7x7 snow dome with ice windows, a north entrance,
     *  a carpet row, a bed, furnace, chest and a lantern. */
    private static Blueprint igloo() {
        Plan p = new Plan(7, 5, 7);
        BlockState snow = Blocks.SNOW_BLOCK.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, snow); // floor
        // Two round wall courses, then a narrower ring and a flat cap.
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x <= 6; x++) {
                for (int z = 0; z <= 6; z++) {
                    // Keeps cells at a distance of 2.4 to 3.4 from the centre (3, 3). For example
                    // (3, 0) at 3.0 and (1, 1) at 2.83 are kept, while (0, 0) at 4.24 and (0, 1)
                    // at 3.61 are dropped, which rounds off the corners.
                    double d = Math.hypot(x - 3, z - 3);
                    if (d <= 3.4 && d >= 2.4) {
                        p.set(x, y, z, snow);
                    }
                }
            }
        }
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) {
                double d = Math.hypot(x - 3, z - 3);
                // Narrower band, 1.4 to 2.5. (2, 2) at 1.41 and (1, 3) at 2.0 are kept; (1, 1) at
                // 2.83 and the centre are dropped.
                if (d <= 2.5 && d >= 1.4) {
                    p.set(x, 3, z, snow);
                }
            }
        }
        p.fill(2, 4, 2, 4, 4, 4, snow); // roof cap
        // (3, 3) is at distance 0, so the y 3 ring leaves it empty, and the ice fills it.
        p.set(3, 3, 3, Blocks.ICE.defaultBlockState()); // skylight
        // (3, 0) is at distance 3.0, so both wall courses put snow here. These two air cells open
        // it up.
        p.set(3, 1, 0, Blocks.AIR.defaultBlockState()); // entrance in the north wall
        p.set(3, 2, 0, Blocks.AIR.defaultBlockState());
        p.set(0, 2, 3, Blocks.ICE.defaultBlockState());
        p.set(6, 2, 3, Blocks.ICE.defaultBlockState());
        p.fill(2, 0, 2, 4, 0, 4, Blocks.WHITE_CARPET.defaultBlockState());
        p.fill(2, 0, 2, 4, 0, 4, snow);
        p.fill(2, 1, 2, 4, 1, 2, Blocks.WHITE_CARPET.defaultBlockState()); // carpet row at the front
        bedAt(p, 2, 1, 3, Direction.SOUTH);
        p.set(4, 1, 4, Blocks.FURNACE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        p.set(4, 1, 3, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        p.set(3, 2, 3, lantern(true));
        // Built with offset 0, unlike most presets, which use SINK_ONE.
        return p.build("Igloo", 0);
    }

    /** The sandstone house: a 7x7 sandstone house on a smooth-sandstone floor
     *  with cut-sandstone corners, glass windows, a smooth-sandstone-slab roof
     *  ringed by a sandstone-wall parapet, a bed, chest, potted cactus and a
     *  hanging lantern. */
    private static Blueprint sandstoneHouse() {
        Plan p = new Plan(7, 6, 7);
        BlockState wall = Blocks.SANDSTONE.defaultBlockState();
        BlockState cut = Blocks.CUT_SANDSTONE.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 6, Blocks.SMOOTH_SANDSTONE.defaultBlockState()); // floor
        for (int y = 1; y <= 3; y++) {
            p.ring(y, 0, 0, 6, 6, wall);
            p.set(0, y, 0, cut); p.set(6, y, 0, cut); // corner pillars
            p.set(0, y, 6, cut); p.set(6, y, 6, cut);
        }
        p.door(3, 1, 0, Direction.NORTH);
        p.set(1, 2, 0, Blocks.GLASS_PANE.defaultBlockState());
        p.set(5, 2, 0, Blocks.GLASS_PANE.defaultBlockState());
        p.set(3, 2, 6, Blocks.GLASS_PANE.defaultBlockState());
        p.fill(0, 4, 0, 6, 4, 6, Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState()); // roof
        // The parapet stands on the y 4 roof slabs, around the full 7x7 edge.
        p.ring(5, 0, 0, 6, 6, Blocks.SANDSTONE_WALL.defaultBlockState());           // flat parapet
        // Written after the parapet ring, so only the cell above the door is cleared.
        p.set(3, 5, 0, Blocks.AIR.defaultBlockState());                              // parapet gap above the door
        bedAt(p, 1, 1, 4, Direction.SOUTH);
        p.set(5, 1, 5, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        p.set(5, 1, 1, Blocks.POTTED_CACTUS.defaultBlockState());
        p.set(3, 3, 3, lantern(true));
        return p.build("Sandstone House", SINK_ONE);
    }

    /** The small keep: an 11x11 stone-brick keep with a portcullis gate,
     *  arrow slits, two spruce-plank floors joined by a ladder, a crenellated
     *  roof with raised corner towers and lanterns, four beds, chests, a
     *  crafting table, a smithing table and hanging lanterns. */
    private static Blueprint smallKeep() {
        Plan p = new Plan(11, 13, 11);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        p.fill(0, 0, 0, 10, 0, 10, Blocks.COBBLESTONE.defaultBlockState()); // foundation
        for (int y = 1; y <= 9; y++) { // perimeter walls
            p.ring(y, 0, 0, 10, 10, bricks);
        }
        // Gateway in the north wall, closed by a portcullis.
        p.fill(4, 1, 0, 6, 3, 0, Blocks.AIR.defaultBlockState());
        BlockState gate = facing(NationBlocks.GATEHOUSE_PORTCULLIS.get(), Direction.NORTH);
        p.fill(4, 1, 0, 6, 3, 0, gate);
        // Arrow slits, two per wall on each of two levels.
        for (int y : new int[] {3, 7}) {
            // Openings at 2 and 8 on every wall, at y 3 and 7: 2 x 4 x 2 = 16 openings.
            for (int i : new int[] {2, 8}) {
                p.set(i, y, 0, Blocks.AIR.defaultBlockState());
                p.set(i, y, 10, Blocks.AIR.defaultBlockState());
                p.set(0, y, i, Blocks.AIR.defaultBlockState());
                p.set(10, y, i, Blocks.AIR.defaultBlockState());
            }
        }
        p.fill(1, 5, 1, 9, 5, 9, planks); // upper floor
        // Replaces nothing on the walls' edge: it fills x and z 1..9, inside the ring, at the
        // walls' top course (y 9).
        p.fill(1, 9, 1, 9, 9, 9, planks); // roof deck
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, Direction.WEST);
        // Written after both floors, so the rungs at y 5 and y 9 replace planks and form the holes
        // up. Facing WEST, they rest against the east wall at (10, y, 7).
        for (int y = 1; y <= 9; y++) {
            p.set(9, y, 7, ladder); // ladder up the east wall near the back
        }
        // Clears the plank next to the ladder at y 5, so the hole on that floor is two cells wide.
        p.set(9, 5, 8, Blocks.AIR.defaultBlockState());     // opening beside the ladder on the upper floor
        // Crenellated parapet on all four walls.
        for (int i = 0; i <= 10; i++) {
            BlockState merlon = i % 2 == 0 ? bricks : Blocks.STONE_BRICK_WALL.defaultBlockState();
            p.set(i, 10, 0, merlon);
            p.set(i, 10, 10, merlon);
            p.set(0, 10, i, merlon);
            p.set(10, 10, i, merlon);
        }
        // Corner towers: a 2x2 brick block, a wall post and a lantern.
        for (int[] c : new int[][] {{0, 0}, {9, 0}, {0, 9}, {9, 9}}) {
            // A 2x2x2 block at y 10..11 that replaces the parapet cells at each corner. c holds
            // the low x and z of each tower, so 9 + 1 = 10 reaches the outer wall.
            p.fill(c[0], 10, c[1], c[0] + 1, 11, c[1] + 1, bricks);
            p.set(c[0], 12, c[1], Blocks.STONE_BRICK_WALL.defaultBlockState());
            // The lantern sits on the inner cell of each tower top, diagonal from the wall post.
            p.set(c[0] + 1, 12, c[1] + 1, lantern(false));
        }
        // Four beds on the upper floor.
        bedAt(p, 1, 6, 1, Direction.SOUTH);
        bedAt(p, 3, 6, 1, Direction.SOUTH);
        bedAt(p, 5, 6, 1, Direction.SOUTH);
        bedAt(p, 7, 6, 1, Direction.SOUTH);
        p.set(1, 1, 9, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
        p.set(1, 1, 8, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
        p.set(1, 1, 5, Blocks.CRAFTING_TABLE.defaultBlockState());
        p.set(9, 1, 1, Blocks.SMITHING_TABLE.defaultBlockState());
        // Hangs from the underside of the y 5 floor. The next lantern hangs under the y 9 deck.
        p.set(5, 4, 5, lantern(true));     // ground floor
        p.set(5, 8, 5, lantern(true));     // upper floor
        return p.build("Small Keep", SINK_ONE);
    }

    /** The gatehouse: a 7-wide, 3-deep gate on a cobblestone pad — two
     *  stone-brick towers joined by a lintel, a portcullis across the middle
     *  row, a stone-brick-slab roof with wall posts at the front corners and
     *  a lantern over the gate. */
    private static Blueprint gatehouse() {
        Plan p = new Plan(7, 7, 3);
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        p.fill(0, 0, 0, 6, 0, 2, Blocks.COBBLESTONE.defaultBlockState()); // pad
        p.fill(0, 1, 0, 1, 5, 2, bricks); // west tower
        p.fill(5, 1, 0, 6, 5, 2, bricks); // east tower
        // The lintel at y 5 joins the two towers, leaving an opening 3 wide (x 2..4) and 4 tall (y
        // 1..4).
        p.fill(2, 5, 0, 4, 5, 2, bricks); // lintel over the opening
        // Portcullis across the opening in the middle row.
        BlockState gate = facing(NationBlocks.GATEHOUSE_PORTCULLIS.get(), Direction.NORTH);
        // Fills the whole opening, but only in the middle row (z 1).
        p.fill(2, 1, 1, 4, 4, 1, gate);
        // Slab roof with wall posts at the front corners.
        p.fill(0, 6, 0, 6, 6, 2, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        // Both wall posts and the lantern replace slab cells that the roof fill just wrote.
        p.set(0, 6, 0, Blocks.STONE_BRICK_WALL.defaultBlockState());
        p.set(6, 6, 0, Blocks.STONE_BRICK_WALL.defaultBlockState());
        p.set(3, 6, 0, lantern(false)); // lantern over the gate
        return p.build("Gatehouse", SINK_ONE);
    }

    /** The lamp post: a 1x1 column of a cobblestone wall, two oak fences and
     *  a lantern on top. */
    private static Blueprint lampPost() {
        Plan p = new Plan(1, 4, 1);
        p.set(0, 0, 0, Blocks.COBBLESTONE_WALL.defaultBlockState()); // base
        p.set(0, 1, 0, Blocks.OAK_FENCE.defaultBlockState());
        p.set(0, 2, 0, Blocks.OAK_FENCE.defaultBlockState());
        p.set(0, 3, 0, lantern(false));
        // Built with offset 0, unlike most presets, which use SINK_ONE.
        return p.build("Lamp Post", 0);
    }
}
