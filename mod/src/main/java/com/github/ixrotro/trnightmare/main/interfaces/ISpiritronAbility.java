/*
 * Spiritron check for skills: the per-mode cost, zero unless overridden, is scaled by a modifier
 * and rounded before SpiritronHelper decides, so cost 10 times 1.25 gives 12.5, checked as 13.
 */
package com.github.ixrotro.trnightmare.main.interfaces;

import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface ISpiritronAbility {

    default boolean isOutOfSpiritrons(LivingEntity livingEntity, ManasSkillInstance skillInstance, int mode, float modifier){
        return SpiritronHelper.isOutOfSpiritrons(livingEntity, (int) Math.round((double) (getSpiritronCost(skillInstance, livingEntity, mode)) * modifier));
    }

    default int getSpiritronCost(ManasSkillInstance skillInstance, LivingEntity livingEntity, int mode){
        return 0;
    }
}
