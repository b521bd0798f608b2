/*
 * Two public, unmodifiable lists of tensura skill ids for boss skill packs to reference.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import java.util.List;

/** Shared skill id lists for sentient boss skill packs. */
public final class SentientBossSkillLists {
    private SentientBossSkillLists() {
    }

    /**
     * Twenty-two nullification skill ids in alphabetical order; because List.of makes the list
     * immutable, a pack that needs changes must copy it first.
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
     * Twelve magic skill ids, not sorted; because this is a List.of list, any add or remove throws
     * UnsupportedOperationException while iteration order stays as written.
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
