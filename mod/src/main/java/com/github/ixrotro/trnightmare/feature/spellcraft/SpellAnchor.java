package com.github.ixrotro.trnightmare.feature.spellcraft;

import org.jetbrains.annotations.Nullable;

/**
 * Where a spell is anchored. Some anchors are unlocked by a node and each
 * scales the spell's cost.
 */
public enum SpellAnchor {
    NATURAL("natural", null, 1.0),
    AIMED("aimed", null, 1.0),
    SELF("self", null, 1.0),
    /**
     * Cost multipliers: SEEK adds 15% and MARKED adds 10%. A cost of 100 becomes 115 with SEEK.
     */
    SEEK("seek", "anchor_seek", 1.15),
    MARKED("marked", "anchor_marked", 1.1);

    private final String id;
    /** The node granting this anchor; null when always available. */
    private final @Nullable String node;
    /** Cost multiplier of this anchor. */
    private final double cost;

    SpellAnchor(String id, @Nullable String node, double cost) {
        this.id = id;
        this.node = node;
        this.cost = cost;
    }

    public String id() { return id; }

    public @Nullable String node() { return node; }

    public double cost() { return cost; }

    /**
     * The key is built from the id. Renaming an id changes both this key and which stored ids byId
     * matches.
     */
    public String key() { return "trnightmare.spellcraft.anchor." + id; }

    /** SELF only fits the burst, field and sigil forms; every other anchor fits all forms. */
    public boolean allows(SpellForm form) {
        return this != SELF || form == SpellForm.BURST
                || form == SpellForm.FIELD || form == SpellForm.SIGIL;
    }

    /** Unknown ids give the fallback. */
    public static SpellAnchor byId(String id, SpellAnchor fallback) {
        // A null or unknown id never matches, so the fallback is returned.
        for (SpellAnchor a : values()) if (a.id.equals(id)) return a;
        return fallback;
    }
}
