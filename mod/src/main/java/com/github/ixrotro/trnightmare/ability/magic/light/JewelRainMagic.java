/*
 * Chanted light magic that, on release, rains light over an aimed point. Cast time, cost, aim
 * range, damage and cooldown come from the JewelRain config. The cast finds the point, scales the
 * damage for mastery and passes it with a light-elemental source and a random seed to the shared
 * rain routine.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Jewel Rain: chant it, and light rains down over the aimed point. */
public class JewelRainMagic extends ChantedLuminMagic {
    public JewelRainMagic() {
        super("jewel_rain");
    }

    private static NightmareLuminMagicConfig.JewelRain cfg() {
        return config().JewelRain;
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
        return 3.0F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        NightmareLuminMagicConfig.JewelRain c = cfg();
        // The aim range is floored at 1 block, so a zero or negative range still aims 1 block
        // ahead.
        Vec3 at = LuminMagic.aimPoint(level, entity, Math.max(1.0D, c.aimRange));
        // This is per-hit damage, not per second; with a mastered multiplier of 2, a base of 3
        // becomes 6.
        float damage = scaled(skill, entity, c.damage);
        LuminMagic.startRain(level, entity, lightSource(skill, entity, keyNumber), at, damage, entity.getRandom().nextLong());
        // The cooldown starts as soon as the rain is launched.
        skill.setCoolDown(c.cooldown, keyNumber);
    }
}
