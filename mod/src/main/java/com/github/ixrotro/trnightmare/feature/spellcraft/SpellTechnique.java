/*
 * Lists every spell shape with its base form and anchor, its cost, chant and cooldown scales, its
 * skill-tree cost and column, and the node ids it requires. Predicates such as held(), field(),
 * sustained() and world() sort shapes into groups by identity checks. id() turns the constant name
 * into a lowercase id, which builds the node, name-key and style-key strings, and byId() maps such
 * an id back to its constant.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum SpellTechnique {
    /**
     * Arguments in order: base form, base anchor, cost scale, chant scale, cooldown scale, tree
     * cost, column, then any number of required node ids. For example, DASH has a 1.0 cost scale,
     * a 0.8 chant scale and a 1.2 cooldown scale, costs 3 and sits in column 2.
     */
    DASH           (SpellForm.BEAM,       SpellAnchor.NATURAL,   1.00F, 0.80F, 1.20F, 3, 2, "form_beam"),
    RAIN           (SpellForm.BURST,      SpellAnchor.AIMED,     1.30F, 1.20F, 1.40F, 3, 2, "form_burst"),
    CONE           (SpellForm.BEAM,       SpellAnchor.NATURAL,   1.00F, 0.90F, 1.00F, 2, 1, "form_beam"),
    ERUPTION       (SpellForm.BURST,      SpellAnchor.AIMED,     1.15F, 1.10F, 1.10F, 3, 2, "form_burst"),
    DOMAIN         (SpellForm.FIELD,      SpellAnchor.SELF,      1.40F, 1.30F, 1.50F, 5, 4, "shape_vortex"),
    IMBUE          (SpellForm.BURST,      SpellAnchor.SELF,      0.90F, 0.80F, 1.20F, 2, 1, "form_burst"),
    VORTEX         (SpellForm.FIELD,      SpellAnchor.AIMED,     1.25F, 1.20F, 1.30F, 4, 3, "form_field"),

    GATE_BARRAGE   (SpellForm.PROJECTILE, SpellAnchor.NATURAL,   1.40F, 1.20F, 1.40F, 4, 3, "form_beam"),
    /**
     * No required ids are passed here, so requires() returns an empty array.
     */
    ORBIT          (SpellForm.PROJECTILE, SpellAnchor.NATURAL,   1.20F, 1.00F, 1.40F, 3, 1),
    WALL           (SpellForm.FIELD,      SpellAnchor.AIMED,     1.10F, 1.00F, 1.20F, 3, 3, "form_field"),
    COUNTER        (SpellForm.BURST,      SpellAnchor.SELF,      1.20F, 0.50F, 1.50F, 4, 3, "form_sigil"),
    DECOY          (SpellForm.BURST,      SpellAnchor.AIMED,     1.00F, 0.80F, 1.30F, 3, 3, "form_sigil"),

    BLITZ          (SpellForm.BURST,      SpellAnchor.SEEK,      1.60F, 1.10F, 1.80F, 7, 5, "shape_dash", "anchor_seek"),

    AURA           (SpellForm.BURST,      SpellAnchor.SELF,      1.10F, 0.80F, 1.20F, 3, 1, "form_burst"),
    CLOAK          (SpellForm.BURST,      SpellAnchor.SELF,      1.00F, 0.70F, 1.20F, 3, 1, "form_burst"),
    BARRIER        (SpellForm.BURST,      SpellAnchor.SELF,      1.20F, 0.60F, 1.50F, 3, 2, "type_defensive"),
    FAMILIAR       (SpellForm.BURST,      SpellAnchor.SELF,      1.30F, 1.10F, 1.80F, 4, 2, "form_burst"),

    /**
     * Both listed ids, power_4 and type_utility, are stored in requires().
     */
    WEATHER        (SpellForm.BURST,      SpellAnchor.SELF,      2.00F, 1.50F, 8.00F, 6, 5, "power_4", "type_utility"),
    /**
     * "shape_weather" is WEATHER's node() string, built as "shape_" plus its id.
     */
    NIGHTFALL      (SpellForm.BURST,      SpellAnchor.SELF,      2.50F, 1.50F, 10.00F, 8, 6, "shape_weather", "power_5"),
    TERRAFORM      (SpellForm.BURST,      SpellAnchor.AIMED,     2.00F, 1.30F, 6.00F, 6, 5, "power_4"),

    REALM          (SpellForm.BURST,      SpellAnchor.SELF,      3.00F, 1.60F, 8.00F, 10, 6, "power_4", "shape_vortex"),

    // Fallback shape; not designable in spellcraft.
    SIGNATURE      (SpellForm.PROJECTILE, SpellAnchor.NATURAL,   1.00F, 1.00F, 1.00F, 0, 1);

    private final SpellForm baseForm;
    private final SpellAnchor baseAnchor;
    private final float costScale, chantScale, cooldownScale;
    private final int treeCost;
    /** How deep into the tree it sits. */
    private final int column;
    /**
     * Holds the trailing varargs of the constant. requires() returns this same array.
     */
    private final String[] requires;

    SpellTechnique(SpellForm baseForm, SpellAnchor baseAnchor,
                   float costScale, float chantScale, float cooldownScale,
                   int treeCost, int column, String... requires) {
        this.baseForm = baseForm;
        this.baseAnchor = baseAnchor;
        this.costScale = costScale;
        this.chantScale = chantScale;
        this.cooldownScale = cooldownScale;
        this.treeCost = treeCost;
        this.column = column;
        this.requires = requires;
    }

    /** Shapes cast as held channels. */
    public boolean held() { return this == CONE || this == COUNTER || this == SIGNATURE; }

    /** Shapes that leave a standing field. */
    public boolean field() { return this == DOMAIN || this == VORTEX || this == WALL; }

    /** Shapes kept up by {@link SpellSustain}. */
    public boolean sustained() { return this == AURA || this == CLOAK || this == BARRIER; }

    /** Shapes that act on the world around the caster. */
    public boolean world() {
        return this == WEATHER || this == NIGHTFALL || this == TERRAFORM || this == REALM;
    }

    /**
     * Only WEATHER and NIGHTFALL return true. TERRAFORM and REALM are world shapes too, but they
     * do not count here.
     */
    public boolean requiresUtility() {
        return this == WEATHER || this == NIGHTFALL;
    }

    /** Minimum design level: 5 for Nightfall, 4 for other world shapes, otherwise 1. */
    public int minLevel() {
        // NIGHTFALL is tested before world(), because world() also holds for it and would give 4.
        return this == NIGHTFALL ? 5 : world() ? 4 : 1;
    }

    /** Visual styles a caster can pick for this shape; empty when there is no choice. */
    public String[] styles() {
        // Each call builds a new array. The order of its entries sets which index styleKey()
        // picks.
        return switch (this) {
            case ERUPTION -> new String[]{"pillar", "geyser"};
            case WALL     -> new String[]{"bricks", "rampart"};
            case AURA     -> new String[]{"embers", "helix", "halos", "pillar", "sigil", "arcs"};
            case CLOAK    -> new String[]{"flames", "ribbons", "shards", "mantle", "storm"};
            case BARRIER  -> new String[]{"orb", "hex", "cube", "runes", "crystal", "gyro", "dome", "towers", "thorns", "seals", "wings", "bulwark"};
            case FAMILIAR -> new String[]{"hound", "hawk", "serpent", "tortoise"};
            case REALM -> new String[]{"arena", "colosseum", "temple", "isles", "spires"};
            default       -> new String[0];
        };
    }

    /** Translation key for one of {@link #styles()}. */
    public String styleKey(int style) {
        String[] all = styles();
        // The index is clamped to the list. For BARRIER, style 20 clamps to 11, giving
        // "trnightmare.spellcraft.style.barrier.bulwark", and -3 clamps to 0, giving "orb". A
        // shape with no styles always ends in "none".
        return "trnightmare.spellcraft.style." + id() + "." + (all.length == 0 ? "none" : all[Math.max(0, Math.min(all.length - 1, style))]);
    }

    /** Every shape but SIGNATURE can be designed in spellcraft. */
    public boolean spellcraft() { return this != SIGNATURE; }

    /**
     * For example, GATE_BARRAGE gives "gate_barrage", its node() gives "shape_gate_barrage" and
     * its key() gives "trnightmare.spellcraft.shape.gate_barrage".
     */
    public String id()            { return name().toLowerCase(Locale.ROOT); }
    public String node()          { return "shape_" + id(); }
    public String key()           { return "trnightmare.spellcraft.shape." + id(); }

    public SpellForm baseForm()   { return baseForm; }
    public SpellAnchor baseAnchor() { return baseAnchor; }
    public float costScale()      { return costScale; }
    public float chantScale()     { return chantScale; }
    public float cooldownScale()  { return cooldownScale; }
    public int treeCost()         { return treeCost; }
    public int column()           { return column; }
    public String[] requires()    { return requires; }

    /**
     * Scans values() in order and matches exact lowercase ids only, so "dash" finds DASH but
     * "DASH" returns null. Any unknown id also returns null.
     */
    @Nullable public static SpellTechnique byId(String id) {
        for (SpellTechnique t : values()) if (t.id().equals(id)) return t;
        return null;
    }
}
