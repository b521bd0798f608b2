/*
 * Fills the CommandmentSkill hooks with FaithDomain and FaithConfig and adds a press action.
 * Config values are read through FaithConfig.get() on each call; none are cached here.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.FaithConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Faith — "unwavering". A Ten Commandment skill that opens and closes the Faith domain; pressing
 * it begins Unwavering, with a configured cost and cooldown.
 */
public class CommandmentFaithSkill extends CommandmentSkill {
    public CommandmentFaithSkill() {
        super("faith", "unwavering");
    }

    @Override
    protected double acquireCost() {
        return FaithConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return FaithConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        FaithDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        FaithDomain.closeDomain(holder);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return FaithConfig.get().unwaveringCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Any failed check returns before anything changes, so no cooldown or mastery is spent.
        // The mode argument is ignored and every check uses MODE_ACTIVE.
        if (entity.level().isClientSide() || instance.onCoolDown(MODE_ACTIVE)
                || EnergyHelper.isOutOfEnergy(entity, instance, MODE_ACTIVE)) {
            return;
        }
        FaithDomain.beginUnwavering(entity);
        // The cooldown is set only after beginUnwavering runs, which is only on a press that
        // passed every guard.
        instance.setCoolDown(FaithConfig.get().unwaveringCooldown, MODE_ACTIVE);
        instance.addMasteryPoint(entity);
        // Flags the instance as changed after its cooldown and mastery were updated.
        instance.markDirty();
    }
}
