/*
 * Supplies the config values and the release effect for a chanted blood technique. Cast time,
 * Magicule cost, health cost and cooldown come from the SlicingExorcism config section. cast
 * launches the discs with a damage source from bloodSource, swings the main hand, plays two sounds
 * and then starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Slicing Exorcism: a chanted blood technique that throws blood discs through
 * BloodTechnique.launchDiscs, then puts the magic on cooldown.
 */
public class SlicingExorcismMagic extends ChantedBloodTechniqueMagic {

    public SlicingExorcismMagic() {
        super("slicing_exorcism");
    }

    private static NightmareBloodTechniqueConfig.SlicingExorcism cfg() {
        return config().SlicingExorcism;
    }

    /**
     * castTicks is already in ticks and is returned unscaled.
     */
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
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int modeIndex) {
        // a fresh random seed each cast, so the discs' orientation varies.
        BloodTechnique.launchDiscs(level, entity, bloodSource(skill, entity, modeIndex), entity.getRandom().nextLong());
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4f, 0.7f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0f, 0.6f);
        skill.setCoolDown(cfg().cooldown, modeIndex);
    }
}
