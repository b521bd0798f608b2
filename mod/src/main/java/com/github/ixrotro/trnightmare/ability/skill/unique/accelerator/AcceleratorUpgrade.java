/*
 * Lists the Accelerator upgrades, each a node in a racial progression tree. The ultimate flag
 * picks the level-5 skill's tree instead of the unique skill's, and node is the node id inside
 * that tree. AcceleratorState checks ownership on the server through tree and node, and packs
 * owned upgrades into an int bitmask using bit.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcceleratorLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.unique.AcceleratorSkill;

import net.minecraft.resources.ResourceLocation;

public enum AcceleratorUpgrade {
    FULL_REFLECTION(false, "full_reflection"),
    REDIRECTION(false, "redirection"),
    BLAST_REDIRECT(false, "blast_redirect"),
    DEEP_ANALYSIS(false, "deep_analysis"),
    VECTOR_CHAIN(false, "vector_chain"),
    RAIL_PEBBLE(false, "rail_pebble"),
    HEAVY_THROW(false, "heavy_throw"),
    SPEAR_PILLARS(false, "spear_pillars"),
    RAVINE(false, "ravine"),
    BLOOD_REVERSE(false, "blood_reverse"),
    NERVE_BURNOUT(false, "nerve_burnout"),
    BLOODFLOW_CONTROL(false, "bloodflow_control"),
    MISAKA_NETWORK(false, "misaka_network"),
    ELECTRODE_CHOKER(false, "electrode_choker"),
    LEVEL_FIVE(false, "level_5"),
    WIND_MAP(true, "wind_map"),
    STORM_VECTORS(true, "storm_vectors"),
    PLASMA_COMPRESSION(true, "plasma_compression"),
    PLASMA_CORE(true, "plasma_core"),
    RAZOR_VECTOR(true, "razor_vector"),
    BLACK_HOLE(true, "black_hole"),
    BLACK_WINGS(true, "black_wings"),
    WHITE_WINGS(true, "white_wings"),
    MIND_HACKING(true, "mind_hacking"),
    TORNADO_FLIGHT(true, "tornado_flight"),
    PLANETARY_VECTOR(true, "planetary_vector");

    private final boolean ultimate;
    private final String node;

    AcceleratorUpgrade(boolean ultimate, String node) {
        this.ultimate = ultimate;
        this.node = node;
    }

    public ResourceLocation tree() {
        return ultimate ? AcceleratorLevel5Skill.TREE : AcceleratorSkill.TREE;
    }

    public String node() {
        return node;
    }

    /**
     * One bit per constant by declaration order, so reordering constants changes what stored masks
     * mean. Past 32 constants the shift wraps around and bits repeat.
     */
    int bit() {
        return 1 << ordinal();
    }
}
