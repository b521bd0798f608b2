/*
 * Lets a skill raise an entity's maximum Nihility: learning applies the implementer's
 * grantedMaxNihility through NihilityHelper, while forgetting passes the entity to
 * NihilityHelper.recomputeMaxFromSkills instead of reversing that grant directly.
 */
package com.github.ixrotro.trnightmare.main.interfaces;

import com.github.ixrotro.trnightmare.util.NihilityHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface INihilityAbility {

    double grantedMaxNihility();

    default void onNihilitySkillLearned(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        NihilityHelper.applyMaxGrant(livingEntity, grantedMaxNihility());
    }

    default void onNihilitySkillForgotten(LivingEntity livingEntity) {
        NihilityHelper.recomputeMaxFromSkills(livingEntity);
    }
}
