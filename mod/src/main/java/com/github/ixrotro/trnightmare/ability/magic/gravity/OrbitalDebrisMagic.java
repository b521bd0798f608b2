/*
 * Runs a two-stage spell. With no orbit up, the normal chant and release call cast, which starts
 * orbiting debris through GravityMagic.startOrbit, passing this skill, its mode and the
 * mastery-scaled launchDamage. While GravityMagic.hasOrbit reports an orbit for the caster,
 * holding skips the chant and the next release launches the debris instead.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that gathers orbiting debris ({@link GravityMagic#startOrbit}).
 * A chanted cast starts the orbit; releasing again while it is up launches the debris.
 * Damage scales with mastery.
 */
public class OrbitalDebrisMagic extends ChantedGravityMagic {

    public OrbitalDebrisMagic() {
        super("orbital_debris");
    }

    private static NightmareGravityMagicConfig.OrbitalDebris cfg() {
        return config().OrbitalDebris;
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
        return 1.6F;
    }

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity caster, final int chargeTime, final int mode) {
        // While an orbit is up, holding doesn't chant again.
        if (!caster.level().isClientSide() && GravityMagic.hasOrbit(caster)) return true;
        // On the client, or with no orbit, the inherited chant runs. Returning true above keeps
        // the hold alive without drawing the circle.
        return super.onHeld(instance, caster, chargeTime, mode);
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity caster, final int chargeTime, final int keyNumber, final int mode) {
        if (caster.level() instanceof ServerLevel level && GravityMagic.hasOrbit(caster)) {
            // The launch bypasses the cooldown, casting-time, energy and mastery handling, which
            // all live in the inherited onRelease.
            GravityMagic.launchDebris(level, caster);
            return;
        }
        super.onRelease(instance, caster, chargeTime, keyNumber, mode);
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        // launchDamage is mastery-scaled here, when the orbit starts.
        GravityMagic.startOrbit(level, caster, this, this.gravitySource(instance, caster, mode), mode,
                scaled(instance, caster, cfg().launchDamage), caster.getRandom().nextLong());
    }
}
