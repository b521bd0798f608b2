/*
 * Base for ultimate skills whose mastery ceiling and magicule cost to acquire come from a config
 * object each subclass supplies through DefaultConfig. The mastery needed for acquisition is fixed
 * at 0.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

public abstract class UltimateSkill extends Skill {

    public UltimateSkill(SkillType type) {
        super(type);
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public int getMaxMastery(){
        return this.DefaultConfig().masteryGenericUlt;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return this.DefaultConfig().mpAcquirementCost();
    }

    /**
     * Called by getMaxMastery and getDefaultAcquiringMagiculeCost, so it must return a usable
     * config whenever either one runs.
     */
    public abstract NightmareUltSkillConfig.Default DefaultConfig();
}
