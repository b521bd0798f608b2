package com.github.ixrotro.trnightmare.feature.spellcraft;

import org.jetbrains.annotations.Nullable;

/**
 * Spell types. A type gives a spell its base power per level and its cost
 * multiplier; defensive and supportive spells help allies.
 */
public enum SpellType {
    OFFENSIVE("offensive", null, 1.0f, new float[]{40f, 120f, 300f, 700f, 1500f}),
    DEFENSIVE("defensive", "type_defensive", 0.9f, new float[]{8f, 20f, 40f, 80f, 160f}),
    SUPPORTIVE("supportive", null, 1.1f, new float[]{20f, 60f, 150f, 350f, 750f}),
    UTILITY("utility", "type_utility", 0.6f, new float[]{0.8f, 1.2f, 1.8f, 2.6f, 3.6f});

    private final String id;
    /** The tree node that unlocks this type, or {@code null} for base types. */
    @Nullable
    private final String node;
    /**
     * Multiplier on the spell's cost.
     */
    private final float cost;
    /** Base power per level, levels 1 to 5. */
    private final float[] power;

    SpellType(String id, @Nullable String node, float cost, float[] power) {
        this.id = id;
        this.node = node;
        this.cost = cost;
        this.power = power;
    }

    public String id() {
        return this.id;
    }

    @Nullable
    public String node() {
        return this.node;
    }

    public float cost() {
        return this.cost;
    }

    /** Base power at {@code level} (1-5, clamped). */
    public float basePower(int level) {
        // The level is clamped to the array: level 0 reads level 1 and level 9 reads level 5. For
        // example, DEFENSIVE at level 3 gives 40.
        return this.power[Math.max(0, Math.min(this.power.length - 1, level - 1))];
    }

    public String key() {
        return "trnightmare.spellcraft.type." + this.id;
    }

    public String powerKey() {
        return "trnightmare.spellcraft.power." + this.id;
    }

    public boolean helpsAllies() {
        return this == DEFENSIVE || this == SUPPORTIVE;
    }

    /**
     * An unknown or null id returns the fallback, since String.equals(null) is false.
     */
    public static SpellType byId(String id, SpellType fallback) {
        for (SpellType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return fallback;
    }
}
