/*
 * Lists eight banner families, each with a lowercase key used to build translation keys. familyOf
 * sorts a skill id into a family by its path: it tries the exact entries in KNOWN first, then
 * keyword substring rules in a fixed order, and falls back to WILL. next and byIndex both walk the
 * families in declaration order and wrap around at either end.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public enum HachimanBanner {
    /**
     * Declaration order sets the order of ordinal(), next() and byIndex(), so reordering these
     * constants changes which banner each index or step selects.
     */
    STRIKE("strike"), DRAW("draw"), GRAVITY("gravity"), FLAME("flame"),
    GALE("gale"), SHADOW("shadow"), BASTION("bastion"), WILL("will");

    // Exact skill-path matches, checked before the keyword fallback in familyOf.
    private static final Map<String, HachimanBanner> KNOWN = Map.ofEntries(
            Map.entry("vortex_punch", STRIKE), Map.entry("barrage_strike", STRIKE),
            Map.entry("air_palm", STRIKE), Map.entry("spiral_penetrator", STRIKE),
            Map.entry("moonless_draw", DRAW), Map.entry("thousand_cuts", DRAW),
            Map.entry("cleaving_slash", DRAW), Map.entry("swallow_return", DRAW),
            Map.entry("gravity_hammer", GRAVITY), Map.entry("pressure_training", GRAVITY),
            Map.entry("overwhelming_presence", GRAVITY),
            Map.entry("oni_pyre", FLAME), Map.entry("burning_bullet", FLAME), Map.entry("draconic_burst", FLAME),
            Map.entry("spin", GALE), Map.entry("sky_walk", GALE), Map.entry("rising_dragon", GALE),
            Map.entry("night_strike", SHADOW), Map.entry("killing_arts_style", SHADOW),
            Map.entry("aura_armor", BASTION), Map.entry("battle_mode", BASTION), Map.entry("fighting_styles", BASTION),
            Map.entry("maximum_will", WILL));

    private final String key;

    HachimanBanner(String key) { this.key = key; }

    public String key() { return key; }

    /** Next banner in select order, wrapping. */
    public HachimanBanner next() { HachimanBanner[] v = values(); return v[(ordinal() + 1) % v.length]; }

    public static HachimanBanner byIndex(int index) {
        HachimanBanner[] v = values();
        // floorMod keeps the index in range even when it is negative: byIndex(-1) gives v[7],
        // which is WILL, and byIndex(9) gives v[1], which is DRAW.
        return v[Math.floorMod(index, v.length)];
    }

    /** The family of a skill id. Falls back to WILL for null or unmatched ids. */
    public static HachimanBanner familyOf(ResourceLocation id) {
        if (id == null) return WILL;
        // Only the path is compared and the namespace is ignored, so the same path from any
        // namespace lands in the same family.
        String p = id.getPath().toLowerCase(Locale.ROOT);
        HachimanBanner known = KNOWN.get(p);
        if (known != null) return known;

        // Keyword fallback for ids not listed in KNOWN.
        if (any(p, "slash", "blade", "sword", "cut", "draw", "edge")) return DRAW;
        if (any(p, "punch", "fist", "palm", "strike", "impact", "knuckle")) return STRIKE;
        if (any(p, "gravity", "heavy", "weight", "crush")) return GRAVITY;
        if (any(p, "fire", "flame", "burn", "blaze", "pyre")) return FLAME;
        if (any(p, "wind", "gale", "step", "walk", "dragon", "spin", "air")) return GALE;
        if (any(p, "shadow", "night", "dark", "silent")) return SHADOW;
        // "defen" is a bare stem, so it matches both "defense" and "defend".
        if (any(p, "armor", "guard", "shield", "defen", "fortress")) return BASTION;
        return WILL;
    }

    private static boolean any(String p, String... needles) {
        // Returns true at the first needle found anywhere in the path; an empty needle list gives
        // false.
        for (String n : needles) if (p.contains(n)) return true;
        return false;
    }
}
