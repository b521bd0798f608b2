/*
 * Releases a gravity burst around the caster after the chant. Cast hands GravityMagic.repulse a
 * gravity source and mastery-scaled damage from the Repulse config section, then starts the
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that releases a gravity burst around the caster with
 * gravity-elemental damage ({@link GravityMagic#repulse}). Damage scales with mastery; chanted.
 */
public class RepulseMagic extends ChantedGravityMagic {

    public RepulseMagic() {
        super("repulse");
    }

    private static NightmareGravityMagicConfig.Repulse cfg() {
        return config().Repulse;
    }

    public int getDefaultCastTime() {
        // A negative castTicks becomes 0. When the casting time works out to 0, onHeld draws no
        // chant circle and any release passes the charge check.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.4F;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.Repulse c = cfg();
        // With damage 8.0 and a mastered multiplier of 0 or below, the burst deals 0; unmastered
        // it stays 8.0.
        GravityMagic.repulse(level, caster, this.gravitySource(instance, caster, mode),
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        instance.setCoolDown(c.cooldown, mode);
    }
}
