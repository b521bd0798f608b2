/*
 * Supplies a per-mode spiritron cost, zero unless overridden, and a check that scales and rounds
 * that cost before asking SpiritronHelper whether the entity lacks it.
 */
package com.github.ixrotro.trnightmare.ability.api;

import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface ISpiritronAbility {
    default int getSpiritronCost(ManasSkillInstance instance, LivingEntity liv, int mode) {
        return 0;
    }

    default boolean isOutOfSpiritrons(LivingEntity liv, ManasSkillInstance instance, int mode, float multiplyCost) {
        // Example: cost 5 with multiplyCost 1.5 rounds from 7.5 to 8.
        return SpiritronHelper.isOutOfSpiritrons(liv, (int) Math.round((double) this.getSpiritronCost(instance, liv, mode) * multiplyCost));
    }
}
