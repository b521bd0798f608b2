/*
 * Declares one callback that takes a skill instance and the living entity that owns it.
 */
package com.github.ixrotro.trnightmare.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface EveryTickSkill {

    void tickEveryTick(ManasSkillInstance instance, LivingEntity owner);

}
