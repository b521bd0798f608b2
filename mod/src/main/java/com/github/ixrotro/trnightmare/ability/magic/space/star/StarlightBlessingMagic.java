/*
 * Defines a chanted Space spell that, on a valid release, calls StellarMagic.bless on the caster
 * with a star damage source, scaled sparkle damage and a duration in ticks. ChantedStarMagic runs
 * the cooldown, silence and chant checks and calls cast once; this class supplies the configured
 * values and a 1.25 circle.
 */
package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Starlight Blessing: grants a starlight blessing for the configured number of seconds, with
 * sparkle damage. Single casting (circle chants, then blesses).
 */
public class StarlightBlessingMagic extends ChantedStarMagic {

    public StarlightBlessingMagic() {
        super("starlight_blessing");
    }

    private static NightmareStellarMagicConfig.StarlightBlessing cfg() {
        return config().StarlightBlessing;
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

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        NightmareStellarMagicConfig.StarlightBlessing c = cfg();
        StellarMagic.bless(level, caster, starSource(skill, caster, mode),
                scaled(skill, caster, c.sparkleDamage), Math.max(1, c.durationSeconds) * 20,
                caster.getRandom().nextLong());
        // Two cue sounds are played at the caster after the blessing is applied.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.6F);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.8F);
        // The cooldown is set in the cast mode after blessing.
        skill.setCoolDown(c.cooldown, mode);
    }
}
