/*
 * Turns a finished chant into a gravity domain centred on the caster. ChantedGravityMagic handles
 * the hold, the charge and the release checks, then calls cast. Cast reads the CrushingDomain
 * config section and hands GravityMagic.startDomain a caster-attributed gravity source and a
 * mastery-scaled damage per second. It then starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that starts a crushing gravity domain around the caster
 * ({@link GravityMagic#startDomain}), dealing gravity damage over time. Chanted; damage scales
 * with mastery.
 */
public class CrushingDomainMagic extends ChantedGravityMagic {

    public CrushingDomainMagic() {
        super("crushing_domain");
    }

    private static NightmareGravityMagicConfig.CrushingDomain cfg() {
        return config().CrushingDomain;
    }

    /**
     * Cast length in ticks, read from the config on every call rather than cached.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.0F;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.CrushingDomain c = cfg();
        // damagePerSecond goes through scaled. With 4.0 and a mastered multiplier of 1.5 the
        // domain gets 6.0; unmastered it stays 4.0. The last argument is a fresh random long from
        // the caster's generator.
        GravityMagic.startDomain(level, caster, this.gravitySource(instance, caster, mode),
                scaled(instance, caster, c.damagePerSecond), caster.getRandom().nextLong());
        instance.setCoolDown(c.cooldown, mode);
    }
}
