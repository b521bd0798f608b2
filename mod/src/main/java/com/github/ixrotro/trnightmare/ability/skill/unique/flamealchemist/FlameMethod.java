/*
 * Lists the ten casting methods, each tied to a FlameRing category, an id, an optional skill-tree
 * node and an item id used as its icon. Range, magicule cost and cooldown are read from
 * FlameAlchemistConfig on every call, so they follow the config at call time rather than being
 * fixed when the enum loads. Declaration order matters: bit() and byOrdinal() depend on ordinal(),
 * and FlameRing.methods() returns methods in this order, so reordering or inserting constants
 * shifts every later method's bit and ordinal.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Flame Alchemist's methods, grouped by ring. {@code node} is the skill-tree
 * key, or {@code null} when the method has none (Snap Flame).
 */
public enum FlameMethod {
    //              ring                  id                          node                            icon
    SNAP_FLAME(FlameRing.IGNITE, "snap_flame", null, "minecraft:blaze_powder"),
    FLAME_LANCE(FlameRing.IGNITE, "flame_lance", "flame_lance", "minecraft:blaze_rod"),
    BURNING_POINT(FlameRing.IGNITE, "burning_point", "burning_point", "minecraft:target"),
    FIRE_WALL(FlameRing.CONTROL, "fire_wall", "fire_wall", "minecraft:nether_bricks"),
    FLAME_RING(FlameRing.CONTROL, "flame_ring", "flame_ring", "minecraft:campfire"),
    DETONATION(FlameRing.CONTROL, "detonation", "detonation", "minecraft:tnt"),
    OXYGEN_DEPRIVATION(FlameRing.OXYGEN, "oxygen_deprivation", "oxygen_deprivation", "minecraft:glass_bottle"),
    COMBUSTION_SHIELD(FlameRing.OXYGEN, "combustion_shield", "combustion_shield", "minecraft:shield"),
    FLAME_PILLAR(FlameRing.MASS, "flame_pillar", "flame_pillar", "minecraft:magma_block"),
    MASS_INCINERATION(FlameRing.MASS, "mass_incineration", "mass_incineration", "minecraft:fire_charge");

    private final FlameRing ring;
    private final String id;
    /** Skill-tree key, or null when there is none (Snap Flame). */
    @Nullable
    private final String node;
    private final String icon;

    FlameMethod(FlameRing ring, String id, @Nullable String node, String icon) {
        this.ring = ring;
        this.id = id;
        this.node = node;
        this.icon = icon;
    }

    public FlameRing ring() {
        return ring;
    }

    public String id() {
        return id;
    }

    @Nullable
    public String node() {
        return node;
    }

    public String icon() {
        return icon;
    }

    /** This method's bit in a method bitmask. */
    public int bit() {
        // One-hot bit from the ordinal. For example, DETONATION has ordinal 5, giving 1 << 5 = 32,
        // and the last of the ten (ordinal 9) gives 512. An int mask holds at most 31 methods
        // before the shift reaches the sign bit.
        return 1 << ordinal();
    }

    public String langKey() {
        return "trnightmare.flame_alchemist.method." + id;
    }

    public boolean targeted() {
        // Only Burning Point and Oxygen Deprivation count as targeted.
        return this == BURNING_POINT || this == OXYGEN_DEPRIVATION;
    }

    public boolean blindable() {
        // Only Snap Flame and Burning Point count as blindable.
        return this == SNAP_FLAME || this == BURNING_POINT;
    }

    public double range() {
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        // This switch has no default, so it must be exhaustive: a new constant will not compile
        // until it gets a case here and in the two switches below.
        return switch (this) {
            case SNAP_FLAME -> cfg.snapRange;
            case FLAME_LANCE -> cfg.lanceLength;
            case BURNING_POINT -> cfg.burningRange;
            case FIRE_WALL -> cfg.wallRange;
            // Flame Ring and Combustion Shield use a fixed range of 6 that ignores the config.
            case FLAME_RING -> 6; // fixed range
            case DETONATION -> cfg.detonationRange;
            case OXYGEN_DEPRIVATION -> cfg.oxygenRange;
            case COMBUSTION_SHIELD -> 6;
            case FLAME_PILLAR -> cfg.pillarRange;
            case MASS_INCINERATION -> cfg.stormRange;
        };
    }

    /** Per-method magicule cost. */
    public double magicules() {
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        return switch (this) {
            case SNAP_FLAME -> cfg.snapMagicules;
            case FLAME_LANCE -> cfg.lanceMagicules;
            case BURNING_POINT -> cfg.burningMagicules;
            case FIRE_WALL -> cfg.wallMagicules;
            case FLAME_RING -> cfg.ringMagicules;
            case DETONATION -> cfg.detonationMagicules;
            case OXYGEN_DEPRIVATION -> cfg.oxygenMagicules;
            case COMBUSTION_SHIELD -> cfg.shieldMagicules;
            case FLAME_PILLAR -> cfg.pillarMagicules;
            case MASS_INCINERATION -> cfg.stormMagicules;
        };
    }

    /** Per-method cooldown in seconds. */
    public double cooldownSeconds() {
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        return switch (this) {
            case SNAP_FLAME -> cfg.snapCooldownSeconds;
            case FLAME_LANCE -> cfg.lanceCooldownSeconds;
            case BURNING_POINT -> cfg.burningCooldownSeconds;
            case FIRE_WALL -> cfg.wallCooldownSeconds;
            case FLAME_RING -> cfg.ringCooldownSeconds;
            case DETONATION -> cfg.detonationCooldownSeconds;
            case OXYGEN_DEPRIVATION -> cfg.oxygenCooldownSeconds;
            case COMBUSTION_SHIELD -> cfg.shieldCooldownSeconds;
            case FLAME_PILLAR -> cfg.pillarCooldownSeconds;
            case MASS_INCINERATION -> cfg.stormCooldownSeconds;
        };
    }

    /**
     * Fuel items a cast needs: Mass methods scale with the square of their
     * radius (at least {@code massFuelMin}), every other method needs 1.
     */
    public int fuelItems() {
        // Only MASS methods scale. Every other ring costs a single item, whatever the config says.
        if (ring != FlameRing.MASS) {
            return 1;
        }
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        // Worked example: radius 3 and massFuelPerSquareBlock 0.5 give ceil(9 × 0.5) = 5. With
        // massFuelMin 8 the result is 8. A negative per-block value is clamped to 0, and
        // massFuelMin below 1 is raised to 1, so the result is at least 1.
        double radius = this == MASS_INCINERATION ? cfg.stormRadius : cfg.pillarRadius;
        return Math.max(Math.max(1, cfg.massFuelMin),
                (int) Math.ceil(radius * radius * Math.max(0.0, cfg.massFuelPerSquareBlock)));
    }

    @Nullable
    public static FlameMethod byId(String id) {
        // Linear scan with an exact, case-sensitive match. An unknown or null id returns null.
        for (FlameMethod method : values()) {
            if (method.id.equals(id)) {
                return method;
            }
        }
        return null;
    }

    @Nullable
    public static FlameMethod byOrdinal(int ordinal) {
        FlameMethod[] values = values();
        // Out-of-range ordinals return null, unlike FlameFuel.Mode.byOrdinal, which falls back to
        // BEST.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
