/*
 * Defines a chanted Space spell that starts a star-charged rush of the caster through
 * StellarMagic.startRush. ChantedStarMagic runs the chant and calls cast on a valid release; this
 * class adds a start gate that refuses while a rush is active, and gives the configured cast time,
 * cost, damage and cooldown and a small 1.25 circle.
 */
package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Starfall Rush: sends the caster on a star-charged rush. Single casting (circle chants, then the
 * rush starts); cannot start while a rush is already active.
 */
public class StarfallRushMagic extends ChantedStarMagic {

    public StarfallRushMagic() {
        super("starfall_rush");
    }

    private static NightmareStellarMagicConfig.StarfallRush cfg() {
        return config().StarfallRush;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.25F;
    }

    /** No new rush while one is already active. */
    @Override
    protected boolean canStart(ManasSkillInstance skill, LivingEntity caster, int mode) {
        // ChantedStarMagic checks this at the first held tick and again on release, so a rush that
        // starts during the chant also blocks the cast.
        return !StellarMagic.rushing(caster);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        NightmareStellarMagicConfig.StarfallRush c = cfg();
        // No aim point is passed; the rush takes only the caster, the damage source, the scaled
        // damage and a fresh seed.
        StellarMagic.startRush(level, caster, starSource(skill, caster, mode),
                scaled(skill, caster, c.damage), caster.getRandom().nextLong());
        // Two launch sounds are played at the caster right after the rush starts.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.8F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.2F, 1.3F);
        // The cooldown is set only once the rush has been started.
        skill.setCoolDown(c.cooldown, mode);
    }
}
