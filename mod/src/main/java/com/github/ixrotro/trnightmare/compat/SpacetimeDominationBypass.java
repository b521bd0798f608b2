package com.github.ixrotro.trnightmare.compat;

import com.github.ixrotro.trnightmare.config.mechanic.NightmareTimeStopConfig;
import com.github.ixrotro.trnightmare.event.TimestopImmunity;
import com.github.ixrotro.trnightmare.registry.magic.TimeMagics;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Time-stop bypass checks: immunity against a caster's time stop and the skill tests that let an
 * entity act during one.
 */
public final class SpacetimeDominationBypass {

    private SpacetimeDominationBypass() {
    }

    /** Is {@code entity} immune to a time stop cast by {@code casterId}? */
    public static boolean isTimeStopImmune(LivingEntity entity, UUID casterId) {
        return TimestopImmunity.isImmune(entity, casterId, null, false);
    }


    /**
     * True if the entity has any configured time skill, a mastered Spacetime Manipulation (when
     * enabled), or a time magic spell (when enabled).
     */
    public static boolean hasTimeManipulationSkill(LivingEntity entity) {
        NightmareTimeStopConfig cfg = NightmareTimeStopConfig.get();
        Skills skills = SkillAPI.getSkillsFrom(entity);
        // A null list is skipped. Entries are trimmed, and null or unparseable entries are passed
        // over instead of throwing, because tryParse returns null.
        if (cfg.timeSkillIds != null) {
            for (String raw : cfg.timeSkillIds) {
                ResourceLocation id = raw == null ? null : ResourceLocation.tryParse(raw.trim());
                if (id != null && skills.getSkill(id).isPresent()) {
                    return true;
                }
            }
        }
        // The flag is tested first, so the mastery lookup only happens when the option is enabled.
        if (cfg.masteredSpacetimeManipulationMoves && hasMasteredSpacetimeManipulation(entity)) {
            return true;
        }
        if (cfg.timeMagicUsersMove) {
            // Knowing any single time spell is enough.
            for (var spell : TimeMagics.spells()) {
                if (skills.getSkill(spell.get()).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if the entity has Spacetime Manipulation and has mastered it. */
    public static boolean hasMasteredSpacetimeManipulation(LivingEntity entity) {
        // An entity without the skill counts as not mastered.
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID)
                .map(inst -> inst.isMastered(entity))
                .orElse(false);
    }

    /** Does this entity hold any of the required ultimates (only when learnability is configured)? */
    public static boolean hasAnyCompatibleUltimate(LivingEntity entity) {
        // With learnability unconfigured, this always returns false, whatever ultimates the entity
        // holds.
        if (!SpacetimeManipulationCompat.isLearnabilityConfigured()) {
            return false;
        }
        for (ResourceLocation id : SpacetimeManipulationCompat.REQUIRED_ULTIMATE_IDS) {
            if (SkillAPI.getSkillsFrom(entity).getSkill(id).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
