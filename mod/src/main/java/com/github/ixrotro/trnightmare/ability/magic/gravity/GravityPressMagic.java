/*
 * Presses down the enemy the caster aims at, within the configured range. The release is gated
 * twice. First, canCast looks for an aimed enemy; if there is none, it shows the no_target message
 * in red on a player's action bar, plays the fail sound and returns false, so onRelease stops
 * before the energy check. Then cast looks the enemy up again, hands it to GravityMagic.press with
 * mastery-scaled damage and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Aspectual Gravity magic skill that presses down a single aimed-at enemy
 * ({@link GravityMagic#press}). Damage scales with mastery; chanted (the target is checked
 * when you let go).
 */
public class GravityPressMagic extends ChantedGravityMagic {

    public GravityPressMagic() {
        super("gravity_press");
    }

    private static NightmareGravityMagicConfig.GravityPress cfg() {
        return config().GravityPress;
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
        return 1.2F;
    }

    @Override
    protected boolean canCast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        if (GravityMagic.aimedEnemy(caster, cfg().range) == null) {
            fail(caster, "trnightmare.magic.gravity_press.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        final NightmareGravityMagicConfig.GravityPress c = cfg();
        // The target is looked up again because canCast does not pass it on.
        final LivingEntity target = GravityMagic.aimedEnemy(caster, c.range);
        // A null here ends the cast with no effect and no cooldown.
        if (target == null) return;
        GravityMagic.press(level, caster, target, this.gravitySource(instance, caster, mode),
                scaled(instance, caster, c.damage), caster.getRandom().nextLong());
        instance.setCoolDown(c.cooldown, mode);
    }
}
