/*
 * Defines the labyrinth themes, each combining a chat colour, a boss bar colour, a dungeon flag,
 * guardian and spawner mob id lists, a trap array, and a table that swaps one block for another.
 * The static initializer fills each theme's swap maps once the class loads. A swap maps either
 * straight to a Block or to a registry id with a vanilla fallback. The first apply call builds a
 * merged table through table() and caches it in a volatile field. After that, apply rewrites block
 * states from that table, and dungeon themes ask DungeonVariant and DungeonMobs for guardians and
 * mobs before using their own arrays.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.world.dungeon.DungeonMobs;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonVariant;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public enum LabyrinthTheme {

    /**
     * OLD_HALLS gets no entries in the static block, so its table stays empty and apply hands back
     * every state unchanged.
     */
    OLD_HALLS("old_halls", ChatFormatting.GRAY, BossEvent.BossBarColor.WHITE, false,
            new String[] { "trnightmare:gorehorn", "trnightmare:ashmane" },
            new String[] { "tensura:giant_bat", "tensura:black_spider", "minecraft:skeleton" },
            new int[] { 0, 1, 2, 3, 10 }),
    HIVE("hive", ChatFormatting.GOLD, BossEvent.BossBarColor.YELLOW, false,
            new String[] { "trnightmare:vesperine" },
            new String[] { "tensura:giant_ant", "tensura:army_wasp", "tensura:hell_caterpillar" },
            new int[] { 4, 5, 2, 3, 10 }),
    OSSUARY("ossuary", ChatFormatting.DARK_GREEN, BossEvent.BossBarColor.GREEN, false,
            new String[] { "trnightmare:kaedric", "trnightmare:morvaine" },
            new String[] { "tensura:skeleton", "tensura:zombie", "minecraft:wither_skeleton" },
            new int[] { 6, 1, 2, 3, 10 }),
    FORGE("forge", ChatFormatting.RED, BossEvent.BossBarColor.RED, false,
            new String[] { "trnightmare:pyrrhaxis" },
            new String[] { "tensura:salamander", "minecraft:blaze", "minecraft:magma_cube" },
            new int[] { 7, 0, 2, 3, 10 }),
    /**
     * This trap array has six entries while the others have five, so callers of traps() must not
     * assume a fixed length.
     */
    CRYSTAL_DEPTHS("crystal_depths", ChatFormatting.AQUA, BossEvent.BossBarColor.BLUE, false,
            new String[] { "trnightmare:kythrax" },
            new String[] { "tensura:lesser_daemon", "tensura:barghest", "minecraft:stray" },
            new int[] { 8, 9, 1, 2, 3, 10 }),

    /**
     * Dungeon themes pass empty guardian arrays, so guardians() returns an empty array whenever
     * DungeonVariant has nothing configured for the theme.
     */
    UNDERWORLD_BARRENS("underworld_barrens", ChatFormatting.DARK_GRAY, BossEvent.BossBarColor.WHITE, true,
            new String[0],
            new String[] { "tensura:hell_caterpillar", "tensura:hell_moth", "tensura:giant_bat" },
            new int[] { 7, 4, 1, 2, 10 }),
    UNDERWORLD_SAND_SEA("underworld_sand_sea", ChatFormatting.RED, BossEvent.BossBarColor.RED, true,
            new String[0],
            new String[] { "tensura:salamander", "minecraft:husk", "tensura:black_spider" },
            new int[] { 0, 7, 3, 1, 10 }),
    UNDERWORLD_SPIKES("underworld_spikes", ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE, true,
            new String[0],
            new String[] { "tensura:lesser_daemon", "tensura:knight_spider", "minecraft:wither_skeleton" },
            new int[] { 0, 6, 9, 2, 3 }),
    SOUL_CATACOMBS("soul_catacombs", ChatFormatting.DARK_AQUA, BossEvent.BossBarColor.BLUE, true,
            new String[0],
            new String[] { "tensura:skeleton", "minecraft:wither_skeleton", "tensura:zombie" },
            new int[] { 6, 4, 8, 3, 10 }),
    ROTBLOOM_WARRENS("rotbloom_warrens", ChatFormatting.DARK_RED, BossEvent.BossBarColor.GREEN, true,
            new String[0],
            new String[] { "tensura:phantaspore", "minecraft:hoglin", "minecraft:piglin_brute" },
            new int[] { 4, 5, 6, 0, 10 }),

    SUNKEN_HALLS("sunken_halls", ChatFormatting.GOLD, BossEvent.BossBarColor.YELLOW, true,
            new String[0],
            new String[] { "minecraft:blaze", "minecraft:magma_cube", "tensura:salamander" },
            new int[] { 7, 1, 2, 9, 10 }),
    CHORUS_GARDENS("chorus_gardens", ChatFormatting.LIGHT_PURPLE, BossEvent.BossBarColor.PINK, true,
            new String[0],
            new String[] { "minecraft:endermite", "minecraft:enderman", "tensura:one_eyed_owl" },
            new int[] { 3, 4, 5, 2, 10 }),
    PURPUR_VAULTS("purpur_vaults", ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE, true,
            new String[0],
            new String[] { "minecraft:shulker", "minecraft:endermite", "tensura:lesser_daemon" },
            new int[] { 3, 1, 2, 9, 10 }),
    VOID_OBSERVATORY("void_observatory", ChatFormatting.BLUE, BossEvent.BossBarColor.BLUE, true,
            new String[0],
            new String[] { "minecraft:phantom", "minecraft:enderman", "tensura:barghest" },
            new int[] { 1, 3, 8, 6, 2 });

    /**
     * forTier only reaches ordinals 0 to 4, and the first five constants are the only ones with
     * the dungeon flag false, so reordering the constants would change which themes tiers select.
     */
    public static final int OVERWORLD_THEMES = 5;

    private final String id;
    private final ChatFormatting color;
    private final BossEvent.BossBarColor bar;
    /**
     * When true, guardians() and pickMob consult external lookups first and use this constant's
     * own arrays only when those return null.
     */
    private final boolean dungeon;
    private final String[] guardians;
    private final String[] spawnerMobs;
    /**
     * Returned by traps() exactly as passed in; this class never reads the values itself.
     */
    private final int[] traps;
    /**
     * Blocks are compared by reference, so identity maps are enough here. swaps holds direct
     * targets, while lazy and fallbacks share keys and hold registry ids and their replacements.
     */
    private final Map<Block, Block> swaps = new IdentityHashMap<>();
    private final Map<Block, String> lazy = new IdentityHashMap<>();
    private final Map<Block, Block> fallbacks = new IdentityHashMap<>();
    /**
     * Stays null until the first table() call and is never rebuilt, so swap entries added after
     * that call would not be seen.
     */
    private volatile Map<Block, Block> resolved;

    /**
     * The arrays are stored as given and the accessors return those same arrays, so a caller that
     * writes into one changes it for every later use of the theme.
     */
    LabyrinthTheme(String id, ChatFormatting color, BossEvent.BossBarColor bar,
                   boolean dungeon, String[] guardians, String[] spawnerMobs, int[] traps) {
        this.id = id;
        this.color = color;
        this.bar = bar;
        this.dungeon = dungeon;
        this.guardians = guardians;
        this.spawnerMobs = spawnerMobs;
        this.traps = traps;
    }

    /**
     * Returns this so the static block can chain calls. A second call with the same source block
     * overwrites the earlier target.
     */
    private LabyrinthTheme swap(Block from, Block to) {
        swaps.put(from, to);
        return this;
    }

    /**
     * Keeps only the id string and the fallback; the lookup is deferred to table(). Because lazy
     * entries are merged after the direct ones, a lazy entry wins if both maps name the same
     * source block.
     */
    private LabyrinthTheme swap(Block from, String id, Block fallback) {
        lazy.put(from, id);
        fallbacks.put(from, fallback);
        return this;
    }

    /**
     * Tier is one-based and clamped to 1 through 5. For example, tier 1 gives index 0 (OLD_HALLS)
     * and tier 3 gives index 2 (OSSUARY), while tier 0 or -4 give OLD_HALLS and tier 9 gives index
     * 4 (CRYSTAL_DEPTHS).
     */
    public static LabyrinthTheme forTier(int tier) {
        LabyrinthTheme[] all = values();
        return all[Math.max(0, Math.min(OVERWORLD_THEMES - 1, tier - 1))];
    }

    /**
     * Clamps to 0 through 13 across the fourteen constants, so -3 gives OLD_HALLS and 99 gives
     * VOID_OBSERVATORY instead of throwing.
     */
    public static LabyrinthTheme byOrdinal(int ordinal) {
        LabyrinthTheme[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }

    public String id() {
        return id;
    }

    public ChatFormatting color() {
        return color;
    }

    public BossEvent.BossBarColor barColor() {
        return bar;
    }

    public boolean dungeon() {
        return dungeon;
    }

    /**
     * Only dungeon themes look up DungeonVariant, and a null result falls through to the
     * constructor array.
     */
    public String[] guardians() {
        if (dungeon) {
            String[] configured = DungeonVariant.guardians(this);
            if (configured != null) {
                return configured;
            }
        }
        return guardians;
    }

    public String[] spawnerMobs() {
        return spawnerMobs;
    }

    public int[] traps() {
        return traps;
    }

    /**
     * For a dungeon theme the floor and floor count go to DungeonMobs, and its non-null answer
     * wins. Otherwise the pick is uniform over spawnerMobs and ignores the floors. Every constant
     * supplies three spawner mobs, so nextInt never gets a zero bound.
     */
    public String pickMob(RandomSource random, int floor, int floors) {
        if (dungeon) {
            String id = DungeonMobs.pick(this, floor, floors, random);
            if (id != null) {
                return id;
            }
        }
        return spawnerMobs[random.nextInt(spawnerMobs.length)];
    }

    /**
     * Lazily builds the combined lookup without a lock. Two threads arriving together may each
     * build a map and the last write wins. Both maps come from the same inputs, and the volatile
     * write means a reader sees a fully filled map.
     */
    private Map<Block, Block> table() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same reference.
        Map<Block, Block> table = resolved;
        if (table != null) {
            return table;
        }
        // Starts from a copy of the direct swaps so the field map itself is left untouched.
        Map<Block, Block> built = new IdentityHashMap<>(swaps);
        // Each lazy id is looked up in the block registry when the table is first built. If the id
        // is not registered, the fallback stored under the same source block is used, so themes
        // still work without the other mod's blocks.
        lazy.forEach((from, id) -> built.put(from,
                BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(fallbacks.get(from))));
        resolved = built;
        return built;
    }

    /**
     * Does a single lookup, so substitutions never chain. In OSSUARY a stone brick becomes
     * deepslate bricks, not the polished blackstone bricks that deepslate bricks themselves map
     * to. A block with no entry returns the same state object.
     */
    public BlockState apply(BlockState state) {
        Block to = table().get(state.getBlock());
        if (to == null) {
            return state;
        }
        // Starts from the target's default state; each property copy below can only overwrite
        // these defaults.
        BlockState out = to.defaultBlockState();
        // Each source property is copied on its own. Stairs going to other stairs keep facing,
        // half, shape and waterlogged, while a cobweb going to air keeps nothing because air has
        // no properties.
        for (Property<?> property : state.getProperties()) {
            out = copy(state, out, property);
        }
        return out;
    }

    /**
     * The type parameter ties the property and its value together so setValue type-checks.
     * Properties are matched by name, not by identity, because two different blocks may each
     * define their own property object with the same name. A matched value the target cannot take
     * leaves the target's default in place.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        for (Property<?> target : to.getProperties()) {
            if (target.getName().equals(property.getName())) {
                @SuppressWarnings("unchecked")
                Property<T> same = (Property<T>) target;
                T value = from.getValue(property);
                if (same.getPossibleValues().contains(value)) {
                    // Returns at the first same-named property that accepts the value, so later
                    // targets with that name are not tried.
                    return to.setValue(same, value);
                }
            }
        }
        // No same-named property accepted the value, so the target state is returned with that
        // property left at its default.
        return to;
    }

    static {
        // Runs once during class initialization, after every constant exists and before any caller
        // can reach table(), so every entry here is in place before the first table build.
        HIVE.swap(Blocks.DEEPSLATE_BRICKS, Blocks.PACKED_MUD)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.MUD_BRICKS)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.HONEYCOMB_BLOCK)
                .swap(Blocks.STONE_BRICKS, Blocks.MUD_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.PACKED_MUD)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.HONEYCOMB_BLOCK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.HONEYCOMB_BLOCK)
                .swap(Blocks.COBBLESTONE, Blocks.PACKED_MUD)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.MUD_BRICK_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.MUD_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.MUD_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.MUD_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.MUD)
                .swap(Blocks.MAGMA_BLOCK, Blocks.HONEY_BLOCK)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN);
        // Stone bricks map to deepslate bricks while deepslate bricks map onward. This is safe
        // only because apply never re-applies the table to its own output.
        OSSUARY.swap(Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.POLISHED_BLACKSTONE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.BLACKSTONE)
                .swap(Blocks.STONE_BRICKS, Blocks.DEEPSLATE_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.BONE_BLOCK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_DEEPSLATE)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.VERDANT_FROGLIGHT)
                .swap(Blocks.COBBLESTONE, Blocks.COBBLED_DEEPSLATE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.COBBLED_DEEPSLATE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.BLACKSTONE)
                .swap(Blocks.MAGMA_BLOCK, Blocks.SOUL_SOIL);
        // Swapping cobwebs to air removes them outright, and air's lack of properties means
        // nothing is carried over.
        FORGE.swap(Blocks.DEEPSLATE_BRICKS, Blocks.NETHER_BRICKS)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.BLACKSTONE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.POLISHED_BASALT)
                .swap(Blocks.STONE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.BASALT)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_POLISHED_BLACKSTONE)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.SHROOMLIGHT)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.BLACKSTONE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.BLACKSTONE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.NETHER_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.BASALT);
        // Pointed dripstone becomes amethyst clusters. Only properties whose names also exist on
        // the cluster carry over, and the rest take the cluster's defaults.
        CRYSTAL_DEPTHS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_DIORITE)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.SMOOTH_QUARTZ)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.AMETHYST_BLOCK)
                .swap(Blocks.STONE_BRICKS, Blocks.QUARTZ_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.CALCITE)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.PACKED_ICE)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_QUARTZ_BLOCK)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.PEARLESCENT_FROGLIGHT)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.CALCITE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.QUARTZ_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.DIORITE_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.QUARTZ_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.DIORITE_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.BLUE_ICE)
                .swap(Blocks.MAGMA_BLOCK, Blocks.POWDER_SNOW)
                .swap(Blocks.POINTED_DRIPSTONE, Blocks.AMETHYST_CLUSTER);
        // The lazy entries point at another mod's block id and fall back to white wool when that
        // block is not registered. The rest are direct vanilla swaps.
        UNDERWORLD_BARRENS.swap(Blocks.DEEPSLATE_BRICKS, "tensura:web_block", Blocks.WHITE_WOOL)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.TUFF)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.SMOOTH_BASALT)
                .swap(Blocks.STONE_BRICKS, Blocks.TUFF_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.SMOOTH_BASALT)
                .swap(Blocks.MOSSY_STONE_BRICKS, "tensura:web_block", Blocks.WHITE_WOOL)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_TUFF)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.SHROOMLIGHT)
                .swap(Blocks.COBBLESTONE, Blocks.TUFF)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.TUFF_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.TUFF_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.TUFF_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.TUFF_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.SMOOTH_BASALT)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN);
        // The two source wall types go to different sandstone walls. Walls share their connection
        // property names, so those settings carry over through copy.
        UNDERWORLD_SAND_SEA.swap(Blocks.DEEPSLATE_BRICKS, Blocks.CUT_SANDSTONE)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.SMOOTH_SANDSTONE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.CUT_RED_SANDSTONE)
                .swap(Blocks.STONE_BRICKS, Blocks.SANDSTONE)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.RED_SANDSTONE)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.SMOOTH_RED_SANDSTONE)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_SANDSTONE)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.SANDSTONE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.SANDSTONE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.SANDSTONE_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.SANDSTONE_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.RED_SANDSTONE_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.SANDSTONE)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN);
        // Two source pairs share a lazy id but use different fallbacks. With the other mod
        // present, polished deepslate and chiselled stone bricks both become the same block.
        // Without it, they become polished blackstone and chiselled polished blackstone.
        UNDERWORLD_SPIKES.swap(Blocks.DEEPSLATE_BRICKS, "tensura:dark_labyrinth_bricks", Blocks.POLISHED_BLACKSTONE_BRICKS)
                .swap(Blocks.POLISHED_DEEPSLATE, "tensura:dark_labyrinth_stone", Blocks.POLISHED_BLACKSTONE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.BLACK_TERRACOTTA)
                .swap(Blocks.STONE_BRICKS, "tensura:dark_labyrinth_bricks", Blocks.POLISHED_BLACKSTONE_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.OBSIDIAN)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.BLACK_TERRACOTTA)
                .swap(Blocks.CHISELED_STONE_BRICKS, "tensura:dark_labyrinth_stone", Blocks.CHISELED_POLISHED_BLACKSTONE)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.CRYING_OBSIDIAN)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.OBSIDIAN)
                .swap(Blocks.COBBLESTONE_SLAB, "tensura:dark_labyrinth_brick_slab", Blocks.POLISHED_BLACKSTONE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, "tensura:dark_labyrinth_brick_stairs", Blocks.POLISHED_BLACKSTONE_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.OBSIDIAN);
        // Several source blocks map to soul soil. Many-to-one entries are fine because the table
        // is keyed only by source block.
        SOUL_CATACOMBS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.SOUL_SOIL)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.SOUL_SOIL)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.SMOOTH_BASALT)
                .swap(Blocks.STONE_BRICKS, Blocks.POLISHED_BASALT)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.BASALT)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.SCULK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.SMOOTH_BASALT)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.SEA_LANTERN)
                .swap(Blocks.COBBLESTONE, Blocks.BASALT)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.POLISHED_BLACKSTONE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.POLISHED_BLACKSTONE_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.POLISHED_BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.SOUL_SOIL)
                .swap(Blocks.MAGMA_BLOCK, Blocks.SOUL_SAND);
        ROTBLOOM_WARRENS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.NETHER_WART_BLOCK)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.CRIMSON_NYLIUM)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.WARPED_NYLIUM)
                .swap(Blocks.STONE_BRICKS, Blocks.CRIMSON_HYPHAE)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.WARPED_HYPHAE)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.WARPED_WART_BLOCK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CRIMSON_STEM)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.SHROOMLIGHT)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.NETHERRACK)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.CRIMSON_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.RED_NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.CRIMSON_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.RED_NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.NETHERRACK)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN);
        // Mossy stone bricks become magma blocks, and magma is not itself a key in this theme, so
        // placed magma stays magma.
        SUNKEN_HALLS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.RED_NETHER_BRICKS)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.POLISHED_GRANITE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.RED_NETHER_BRICKS)
                .swap(Blocks.STONE_BRICKS, Blocks.OBSIDIAN)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.CRYING_OBSIDIAN)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.MAGMA_BLOCK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.GILDED_BLACKSTONE)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.BLACKSTONE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.RED_NETHER_BRICK_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.RED_NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.RED_NETHER_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.RED_NETHER_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.OBSIDIAN)
                .swap(Blocks.SOUL_LANTERN, Blocks.LANTERN);
        // Each stair, slab and wall source maps to an end stone brick block of the same shape, so
        // the shape properties copy across by name.
        CHORUS_GARDENS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.END_STONE_BRICKS)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.END_STONE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.END_STONE_BRICKS)
                .swap(Blocks.STONE_BRICKS, Blocks.END_STONE_BRICKS)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.END_STONE)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.PURPUR_BLOCK)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.PURPUR_PILLAR)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.VERDANT_FROGLIGHT)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.END_STONE)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.END_STONE_BRICK_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.END_STONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.END_STONE_BRICK_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.END_STONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.END_STONE);
        PURPUR_VAULTS.swap(Blocks.DEEPSLATE_BRICKS, Blocks.PURPUR_BLOCK)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.PURPUR_BLOCK)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.PURPUR_PILLAR)
                .swap(Blocks.STONE_BRICKS, Blocks.PURPUR_BLOCK)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.END_STONE_BRICKS)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.PURPUR_PILLAR)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.OBSIDIAN)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.PEARLESCENT_FROGLIGHT)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.PURPUR_BLOCK)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.PURPUR_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.END_STONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.PURPUR_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.END_STONE_BRICK_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.PURPUR_BLOCK);
        // Ochre froglight becomes an end rod. Its properties carry over only where the end rod has
        // a property with the same name, so the rod otherwise keeps its default orientation.
        VOID_OBSERVATORY.swap(Blocks.DEEPSLATE_BRICKS, Blocks.OBSIDIAN)
                .swap(Blocks.POLISHED_DEEPSLATE, Blocks.BLACK_CONCRETE)
                .swap(Blocks.DEEPSLATE_TILES, Blocks.BLUE_TERRACOTTA)
                .swap(Blocks.STONE_BRICKS, Blocks.OBSIDIAN)
                .swap(Blocks.CRACKED_STONE_BRICKS, Blocks.CRYING_OBSIDIAN)
                .swap(Blocks.MOSSY_STONE_BRICKS, Blocks.BLACK_CONCRETE)
                .swap(Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_QUARTZ_BLOCK)
                .swap(Blocks.OCHRE_FROGLIGHT, Blocks.END_ROD)
                .swap(Blocks.COBWEB, Blocks.AIR)
                .swap(Blocks.COBBLESTONE, Blocks.OBSIDIAN)
                .swap(Blocks.COBBLESTONE_SLAB, Blocks.BLACKSTONE_SLAB)
                .swap(Blocks.STONE_BRICK_WALL, Blocks.BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.BLACKSTONE_STAIRS)
                .swap(Blocks.DEEPSLATE_BRICK_WALL, Blocks.BLACKSTONE_WALL)
                .swap(Blocks.DEEPSLATE, Blocks.OBSIDIAN);
    }
}
