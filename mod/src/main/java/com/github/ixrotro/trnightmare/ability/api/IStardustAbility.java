/*
 * Supplies a per-mode stardust cost, zero unless overridden, and a check that scales and rounds
 * that cost before asking StardustHelper whether the entity lacks it.
 */
package com.github.ixrotro.trnightmare.ability.api;

import com.github.ixrotro.trnightmare.util.StardustHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface IStardustAbility {
    default int getStardustCost(ManasSkillInstance instance, LivingEntity liv, int mode) {
        return 0;
    }

    default boolean isOutOfStardust(LivingEntity liv, ManasSkillInstance instance, int mode, float multiplyCost) {
        // Example: cost 4 with multiplyCost 0.5 gives 2, so the check asks about 2 stardust.
        return StardustHelper.isOutOfStardust(liv, (int) Math.round((double) this.getStardustCost(instance, liv, mode) * multiplyCost));
    }
}
