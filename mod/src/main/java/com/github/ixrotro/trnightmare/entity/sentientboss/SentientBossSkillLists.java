/*
 * Holds two fixed, ordered lists of namespaced skill id strings as shared constants. The first has
 * 22 ids that all end in "_nullification" and the second has 12 spell ids. Both are built with
 * List.of, so they cannot be changed: any add or remove throws UnsupportedOperationException, and
 * no entry can be null.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import java.util.List;

/**
 * Named skill collections reused across sentient-boss skill grants and spell pools
 * (e.g. the Gii crimson aspectual magic bundle, all passive nullifications).
 */
public final class SentientBossSkillLists {

    /**
     * The private constructor keeps the class from being instantiated, so it only serves as a
     * holder for constants.
     */
    private SentientBossSkillLists() { }

    /**
     * Has 22 ids, in alphabetical order by path, all in the "namespace:path" form that
     * ResourceLocation.parse accepts.
     */
    public static final List<String> ALL_NULLIFICATIONS = List.of(
            "tensura:abnormal_condition_nullification",
            "tensura:cold_nullification",
            "tensura:corrosion_nullification",
            "tensura:darkness_attack_nullification",
            "tensura:earth_attack_nullification",
            "tensura:electricity_nullification",
            "tensura:flame_attack_nullification",
            "tensura:gravity_attack_nullification",
            "tensura:heat_nullification",
            "tensura:holy_attack_nullification",
            "tensura:light_attack_nullification",
            "tensura:magic_nullification",
            "tensura:pain_nullification",
            "tensura:paralysis_nullification",
            "tensura:pierce_nullification",
            "tensura:physical_attack_nullification",
            "tensura:poison_nullification",
            "tensura:spatial_attack_nullification",
            "tensura:spiritual_attack_nullification",
            "tensura:thermal_fluctuation_nullification",
            "tensura:water_attack_nullification",
            "tensura:wind_attack_nullification");

    /**
     * Has 12 ids in the same "namespace:path" form; the order of this list is the order a caller
     * iterates in.
     */
    public static final List<String> GII_CRIMSON_ASPECTUAL_MAGICS = List.of(
            "tensura:anti_magic_area",
            "tensura:anti_shock_area",
            "tensura:dimension_cutter",
            "tensura:doppelganger",
            "tensura:mental_crush",
            "tensura:stone_shot",
            "tensura:burden",
            "tensura:explosion",
            "tensura:fire_lance",
            "tensura:fire_storm",
            "tensura:tornado_blade",
            "tensura:warp_portal");
}
