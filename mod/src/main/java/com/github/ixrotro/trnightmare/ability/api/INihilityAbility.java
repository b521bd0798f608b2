package com.github.ixrotro.trnightmare.ability.api;

import com.github.ixrotro.trnightmare.util.NihilityHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared contract for skills that grant max nihility while learned.
 */
public interface INihilityAbility {

    /**
     * Returns the amount of max nihility that this skill grants while learned.
     *
     * @return the nihility grant, in the scale used by {@link NihilityHelper}
     */
    double grantedMaxNihility();

    /**
     * Callback invoked when the skill is learned, applying its nihility grant to max nihility.
     *
     * @param instance  the {@link ManasSkillInstance} that was just learned
     * @param livingEntity the entity that learned the skill
     */
    default void onNihilitySkillLearned(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Adds this skill's grant when the skill is learned.
        NihilityHelper.applyMaxGrant(livingEntity, this.grantedMaxNihility());
    }

    /**
     * Callback invoked when the skill is forgotten, recomputing max nihility from remaining skills.
     *
     * @param livingEntity the entity that forgot the skill
     */
    default void onNihilitySkillForgotten(LivingEntity livingEntity) {
        // Forgetting does not subtract this skill's grant; max nihility is rebuilt from the skills
        // that remain.
        NihilityHelper.recomputeMaxFromSkills(livingEntity);
    }
}
