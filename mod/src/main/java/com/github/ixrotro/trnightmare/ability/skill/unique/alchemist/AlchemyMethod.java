/*
 * Lists every Alchemist method, each tagged with its AlchemyType, a string id used for lookup and
 * language keys, an optional progression node name, an item id for its icon, and whether it needs
 * a ground or block target. Lookups go by id through a linear scan, or by ordinal with a bounds
 * check. bit() turns each constant's ordinal into one bit so a set of methods can be packed into
 * an int. Inserting or reordering constants therefore changes every ordinal and bit derived from
 * them.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import org.jetbrains.annotations.Nullable;

/** One Alchemist method. */
public enum AlchemyMethod {
    // --- earth ---
    SPIKE_LINE(AlchemyType.EARTH, "spike_line", null, "minecraft:pointed_dripstone", true),
    /**
     * Where a node is given it is a separate string from the id; constants with a null node return
     * null from node().
     */
    PILLAR_LAUNCH(AlchemyType.EARTH, "pillar_launch", "pillar_launch", "minecraft:piston", true),
    WALL(AlchemyType.EARTH, "wall", null, "minecraft:stone_bricks", true),
    CAGE(AlchemyType.EARTH, "cage", null, "minecraft:iron_bars", true),
    PIT(AlchemyType.EARTH, "pit", "pit", "minecraft:iron_shovel", true),
    BRIDGE(AlchemyType.EARTH, "bridge", "bridge", "minecraft:stone_brick_stairs", true),
    // --- body ---
    ARM_BLADE(AlchemyType.BODY, "arm_blade", null, "minecraft:iron_sword", false),
    AUTOMAIL_SPEAR(AlchemyType.BODY, "automail_spear", "automail_spear", "minecraft:trident", false),
    IRON_FIST(AlchemyType.BODY, "iron_fist", "iron_fist", "minecraft:iron_block", false),
    // --- deconstruct ---
    SHATTER_GEAR(AlchemyType.DECONSTRUCT, "shatter_gear", null, "minecraft:damaged_anvil", false),
    UNMAKE_CONSTRUCT(AlchemyType.DECONSTRUCT, "unmake_construct", "unmake_construct", "minecraft:carved_pumpkin", false),
    DISARM(AlchemyType.DECONSTRUCT, "disarm", "disarm", "minecraft:tripwire_hook", false),
    // --- reconstruct ---
    REPAIR(AlchemyType.RECONSTRUCT, "repair", null, "minecraft:anvil", false),
    REBUILD(AlchemyType.RECONSTRUCT, "rebuild", null, "minecraft:grass_block", true),
    /**
     * The id is "fortify_wall", not the constant name, so byId and langKey use that string.
     */
    FORTIFY(AlchemyType.RECONSTRUCT, "fortify_wall", "fortify_wall", "minecraft:obsidian", true),
    // --- material ---
    ANALYZE(AlchemyType.MATERIAL, "analyze", null, "minecraft:spyglass", false),
    MANIFEST(AlchemyType.MATERIAL, "manifest", null, "minecraft:amethyst_cluster", false),
    REFINE(AlchemyType.MATERIAL, "refine", "refine", "minecraft:raw_iron", false),
    // --- forbidden (gated behind the Gate of Truth node) ---
    CANNON(AlchemyType.FORBIDDEN, "transmutation_cannon", "gate_of_truth", "minecraft:dispenser", true),
    MASS(AlchemyType.FORBIDDEN, "mass_transmutation", "gate_of_truth", "minecraft:sculk_catalyst", true),
    // --- circle inscription (reconstruct) ---
    INSCRIBE(AlchemyType.RECONSTRUCT, "circle_inscription", null, "minecraft:chiseled_stone_bricks", true),
    // --- building ---
    BUILD_WALL(AlchemyType.BUILD, "build_wall", null, "minecraft:bricks", false),
    BUILD_FLOOR(AlchemyType.BUILD, "build_floor", null, "minecraft:smooth_stone_slab", false),
    BUILD_PILLAR(AlchemyType.BUILD, "build_pillar", null, "minecraft:quartz_pillar", false),
    BUILD_STAIRS(AlchemyType.BUILD, "build_stairs", null, "minecraft:cobblestone_stairs", false),
    BUILD_BRIDGE(AlchemyType.BUILD, "build_bridge", null, "minecraft:oak_planks", false),
    BUILD_DOME(AlchemyType.BUILD, "build_dome", null, "minecraft:glass", false),
    BUILD_TOWER(AlchemyType.BUILD, "build_tower", null, "minecraft:ladder", false);

    private final String id;

    private final String icon;

    private final boolean ground;

    /**
     * Same string as the node of CANNON and MASS.
     */
    public static final String GATE = "gate_of_truth";

    public static final String ARCHITECT = "architect";

    @Nullable
    private final String node;

    private final AlchemyType type;

    AlchemyMethod(AlchemyType type, String id, @Nullable String node, String icon, boolean ground) {
        this.type = type;
        this.id = id;
        this.node = node;
        this.icon = icon;
        this.ground = ground;
    }

    public AlchemyType type() { return type; }

    public String id() { return id; }

    @Nullable
    public String node() { return node; }

    public String icon() { return icon; }

    /** Needs a ground clap / block target. */
    public boolean ground() { return ground; }

    /** A construct method. */
    public boolean build() { return type == AlchemyType.BUILD; }

    /** This method's bit in a bitmask. */
    public int bit() {
        // Example: WALL has ordinal 2, so its bit is 4. At most 32 constants fit, because Java
        // masks int shift counts to 5 bits: a 33rd constant would get 1 << 32 == 1 and share
        // SPIKE_LINE's bit. There are 28 now, so BUILD_TOWER gets 1 << 27.
        return 1 << ordinal();
    }

    public String langKey() {
        return "trnightmare.alchemist.method." + id;
    }

    @Nullable
    public static AlchemyMethod byId(String id) {
        // Returns the first constant whose id matches exactly (case-sensitive). A null argument
        // matches nothing, because String.equals(null) is false.
        for (AlchemyMethod m : values()) if (m.id.equals(id)) return m;
        return null;
    }

    @Nullable
    public static AlchemyMethod byOrdinal(int ordinal) {
        AlchemyMethod[] all = values();
        // Out-of-range input gives null instead of throwing. For example, -1 and 28 both return
        // null with the current 28 constants.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }
}
