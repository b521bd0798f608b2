/*
 * Fires a graviton shot once the chant completes. The inherited onHeld and onRelease gate the
 * release on cooldown, casting time, casting block and energy. Cast then takes the damage and
 * cooldown from the GravitonBullet config section, scales the damage by mastery and hands it, with
 * a gravity damage source, to GravityMagic.fireGraviton.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that fires a graviton charge ({@link GravityMagic#fireGraviton}).
 * Chanted: hold to build the charge, then release to fire. Damage scales with mastery.
 */
public class GravitonBulletMagic extends ChantedGravityMagic {

    public GravitonBulletMagic() {
        super("graviton_bullet");
    }

    private static NightmareGravityMagicConfig.GravitonBullet cfg() {
        return config().GravitonBullet;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // The smallest chant circle of these skills, shared with Gravity Press.
        return 1.2F;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.GravitonBullet c = cfg();
        GravityMagic.fireGraviton(level, caster, this.gravitySource(instance, caster, mode),
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        // The cooldown is set only after the shot is fired, keyed by mode, so a release refused
        // earlier in onRelease costs no cooldown.
        instance.setCoolDown(c.cooldown, mode);
    }
}
