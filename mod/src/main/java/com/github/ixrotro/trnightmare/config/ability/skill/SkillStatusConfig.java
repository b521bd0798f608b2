/*
 * Holds the switches and manual entries that decide which harmful effects each skill is counted as
 * inflicting, read through get() from ConfigRegistry. Two automatic sources, a code scan and
 * in-world observation, can each be turned off, and extraLinks lists further pairs by hand.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the skill-status index: which harmful effects each skill counts as inflicting.
 */
public class SkillStatusConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/skill_status_index";
    }

    public static SkillStatusConfig get() {
        return ConfigRegistry.getConfig(SkillStatusConfig.class);
    }

    @Comment("Read each skill's code for the harmful effects it creates, so a skill counts as inflicting them as soon as it exists.")
    public boolean scanSkillCode = true;
    @Comment("Remember every harmful effect a skill is seen applying in the world, shared across all players and saved with the world.")
    public boolean learnFromObservation = true;
    /**
     * Each entry is a skill id and an effect id joined by "="; one effect may serve several
     * skills, as tensura:mind_control does for five here, and ids from different namespaces, such
     * as tensura:freezing_flame and trnightmare:freezing_flame, need separate lines. The default
     * is a mutable ArrayList, so entries can be added or removed.
     */
    @Comment("Extra skill -> status links, as \"skill_id=effect_id\". Use these for effects a skill applies through code the scan cannot follow, or for counters.")
    public List<String> extraLinks = new ArrayList<>(List.of(
            "tensura:freezing_flame=trnightmare:freezing_burn",
            "trnightmare:freezing_flame=trnightmare:freezing_burn",
            "tensura:deadly_poison=trnightmare:cursed_poison",
            "trnightmare:deadly_poison=trnightmare:cursed_poison",
            "trnightmare:samael=trnightmare:cursed_poison",
            "tensura:absolute_severance=tensura:severance_blade",
            "tensura:severer=tensura:severance_blade",
            "tensura:creator=tensura:anti_skill",
            "tensura:bewilder=tensura:mind_control",
            "tensura:commander=tensura:mind_control",
            "tensura:greed=tensura:mind_control",
            "tensura:tempter=tensura:mind_control",
            "trnightmare:tempter=tensura:mind_control",
            "tensura:healer=tensura:infection",
            "tensura:infinity_prison=tensura:infinite_imprisonment"
    ));
}
