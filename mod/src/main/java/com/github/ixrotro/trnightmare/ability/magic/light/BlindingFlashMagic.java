/*
 * Chanted light magic whose release sets off a burst of light from the caster. Cast time and
 * magicule cost come from the Flash config. Once the chant is finished, the cast swings the main
 * hand, calls the shared flash with a fresh random seed and then starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** Blinding Flash: chant it, and a flash of light bursts from the caster. */
public class BlindingFlashMagic extends ChantedLuminMagic {
    public BlindingFlashMagic() {
        super("blinding_flash");
    }

    private static NightmareLuminMagicConfig.Flash cfg() {
        return config().Flash;
    }

    public int getDefaultCastTime() {
        // A negative configured tick count is clamped to zero.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int keyNumber) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // Smallest circle of the chanted modes shown, matching Lightspeed Step.
        return 1.2F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        entity.swing(InteractionHand.MAIN_HAND, true);
        LuminMagic.flash(level, entity, entity.getRandom().nextLong());
        // The cooldown is set after every completed flash, with no success check.
        skill.setCoolDown(cfg().cooldown, keyNumber);
    }
}
