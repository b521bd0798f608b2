/*
 * Connects the CommandmentSkill hooks to ReticenceDomain and ReticenceConfig and casts Silence on
 * a key press. Every config value is fetched through ReticenceConfig.get() when needed; none are
 * stored here.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.ReticenceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reticence — "silence". A Ten Commandment skill that opens and closes the Reticence domain;
 * pressing it casts Silence, with a configured cost and cooldown.
 */
public class CommandmentReticenceSkill extends CommandmentSkill {
    public CommandmentReticenceSkill() {
        super("reticence", "silence");
    }

    @Override
    protected double acquireCost() {
        return ReticenceConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return ReticenceConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        ReticenceDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        ReticenceDomain.closeDomain(holder);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ReticenceConfig.get().silenceCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The checks run server-side only and stop on cooldown or lack of energy, always tested in
        // MODE_ACTIVE. A rejected press changes nothing.
        if (entity.level().isClientSide() || instance.onCoolDown(MODE_ACTIVE)
                || EnergyHelper.isOutOfEnergy(entity, instance, MODE_ACTIVE)) {
            return;
        }
        ReticenceDomain.silence(entity);
        // Silence is cast first, then the cooldown is set, so a press rejected above never starts
        // a cooldown.
        instance.setCoolDown(ReticenceConfig.get().silenceCooldown, MODE_ACTIVE);
        instance.addMasteryPoint(entity);
        // Flags the instance changed after the cooldown and mastery point were applied.
        instance.markDirty();
    }
}
