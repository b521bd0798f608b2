/*
 * Chanted light magic that, on release, picks an aimed point and starts damaging light there each
 * second. Cast time, cost, aim range, damage and cooldown come from the Daybreak config. The
 * damage is scaled up once the skill is mastered and is dealt as light-elemental damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Daybreak: chant it up, aim, and light deals damage each second around the aimed point. */
public class DaybreakMagic extends ChantedLuminMagic {
    public DaybreakMagic() {
        super("daybreak");
    }

    private static NightmareLuminMagicConfig.Daybreak cfg() {
        return config().Daybreak;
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
        // Largest circle of the shown modes.
        return 3.5F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        NightmareLuminMagicConfig.Daybreak c = cfg();
        // The aim range is floored at 1 block, so a configured 0 still aims 1 block out.
        Vec3 at = LuminMagic.aimPoint(level, entity, Math.max(1.0D, c.aimRange));
        // With a mastered multiplier of 1.5 and a base of 4, this gives 6 per second; an
        // unmastered skill keeps 4.
        float dps = scaled(skill, entity, c.damagePerSecond);
        LuminMagic.startDawn(level, entity, lightSource(skill, entity, keyNumber), at, dps, entity.getRandom().nextLong());
        // The cooldown is set whatever startDawn does with the point.
        skill.setCoolDown(c.cooldown, keyNumber);
    }
}
