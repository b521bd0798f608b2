/*
 * Wraps the Lumin veil as a chanted spell. When the chant ends, cast applies the veil to the
 * caster with a seed drawn from the caster's random, then starts the configured cooldown for the
 * mode. Chant length and magicule cost come from the RefractionVeil config on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Refraction Veil — applies the Lumin veil ({@link LuminMagic#veil}) to the caster.
 */
public class RefractionVeilMagic extends ChantedLuminMagic {

    public RefractionVeilMagic() {
        super("refraction_veil");
    }

    private static NightmareLuminMagicConfig.RefractionVeil cfg() {
        return config().RefractionVeil;
    }

    /** Chant length from {@code castTicks}. */
    public int getDefaultCastTime() {
        // A negative castTicks clamps to a chant length of 0.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.6F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The seed is taken from the caster's random rather than being a fixed value.
        LuminMagic.veil(level, entity, entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
