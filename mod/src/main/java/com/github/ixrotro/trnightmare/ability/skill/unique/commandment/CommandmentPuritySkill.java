/*
 * Binds the CommandmentSkill hooks to PurityDomain and PurityConfig and casts Absolute
 * Purification on a key press. Costs, cooldown and the race restriction are looked up through
 * PurityConfig.get() each time.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.PurityConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Purity — "purification". A Ten Commandment skill that opens and closes the Purity domain;
 * pressing it casts Absolute Purification, with a configured cost and cooldown.
 */
public class CommandmentPuritySkill extends CommandmentSkill {
    public CommandmentPuritySkill() {
        super("purity", "purification");
    }

    @Override
    protected double acquireCost() {
        return PurityConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return PurityConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        PurityDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        PurityDomain.closeDomain(holder);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return PurityConfig.get().purificationCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client-side calls, an active MODE_ACTIVE cooldown or too little energy each end the
        // press early. Cooldown and mastery are then left untouched, whatever mode was passed.
        if (entity.level().isClientSide() || instance.onCoolDown(MODE_ACTIVE)
                || EnergyHelper.isOutOfEnergy(entity, instance, MODE_ACTIVE)) {
            return;
        }
        PurityDomain.absolutePurification(entity);
        // The cooldown always comes from purificationCost's sibling field purificationCooldown,
        // set under MODE_ACTIVE regardless of the mode pressed.
        instance.setCoolDown(PurityConfig.get().purificationCooldown, MODE_ACTIVE);
        instance.addMasteryPoint(entity);
        // Marks the instance changed after the cooldown and mastery edits.
        instance.markDirty();
    }
}
