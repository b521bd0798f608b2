package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared gate for the Ultimate-Skills Deep Storage capacity upgrade.
 */
public final class UltimateDeepStorageHelper {
    private UltimateDeepStorageHelper() {}

    /** Whether either ultimate prerequisite skill is unlocked. */
    public static boolean hasDeepStorage(LivingEntity entity) {
        // Holding either skill is enough; the second is only checked when the first is missing.
        return hasFinishedUltimate(entity, UltimateSkills.ASTRAL_LIGHT.get())
                || hasFinishedUltimate(entity, UltimateSkills.AKASHIC_RECORDS.get());
    }

    /**
     * True once the skill is held with a mastery of at least 0, read as a raw double.
     */
    private static boolean hasFinishedUltimate(LivingEntity entity, ManasSkill skill) {
        // An unheld skill gives false; any held instance with mastery of 0 or more passes, and
        // only negative mastery fails.
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.getMastery() >= 0)
                .orElse(false);
    }
}
