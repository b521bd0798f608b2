/*
 * Supplies the config values and the effects for a chanted blood nova. Cast time, Magicule cost,
 * health cost and cooldown come from the Supernova config section. cast starts the nova with a
 * damage source from bloodSource, plays two sounds and starts the cooldown, and a repress hands
 * off to detonateNova.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Supernova: a chanted blood technique that starts a blood nova through
 * BloodTechnique.startNova; pressing again detonates it via BloodTechnique.detonateNova.
 */
public class SupernovaMagic extends ChantedBloodTechniqueMagic {

    public SupernovaMagic() {
        super("supernova");
    }

    private static NightmareBloodTechniqueConfig.Supernova cfg() {
        return config().Supernova;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int modeIndex) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected boolean onRepress(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int modeIndex) {
        return BloodTechnique.detonateNova(entity);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int modeIndex) {
        BloodTechnique.startNova(level, entity, bloodSource(skill, entity, modeIndex), entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_FALL, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.6f);
        skill.setCoolDown(cfg().cooldown, modeIndex);
    }
}
