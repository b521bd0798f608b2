/*
 * Wires the CommandmentSkill hooks to LoveDomain and LoveConfig, and casts Embrace on a key press.
 * Each hook reads LoveConfig.get() fresh on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.LoveConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Love — "embrace". A Ten Commandment skill that opens and closes the Love domain; pressing it
 * casts Embrace, with a configured cost and cooldown.
 */
public class CommandmentLoveSkill extends CommandmentSkill {
    public CommandmentLoveSkill() {
        super("love", "embrace");
    }

    @Override
    protected double acquireCost() {
        return LoveConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return LoveConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        LoveDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        LoveDomain.closeDomain(holder);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return LoveConfig.get().embraceCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The checks run in order: client side, then the MODE_ACTIVE cooldown, then energy. The
        // first that holds ends the press with nothing changed. The keyNumber and mode arguments
        // play no part.
        if (entity.level().isClientSide() || instance.onCoolDown(MODE_ACTIVE)
                || EnergyHelper.isOutOfEnergy(entity, instance, MODE_ACTIVE)) {
            return;
        }
        LoveDomain.embrace(entity);
        // The cooldown starts only after embrace has run on a successful press.
        instance.setCoolDown(LoveConfig.get().embraceCooldown, MODE_ACTIVE);
        instance.addMasteryPoint(entity);
        // Marks the instance changed once cooldown and mastery are both updated.
        instance.markDirty();
    }
}
