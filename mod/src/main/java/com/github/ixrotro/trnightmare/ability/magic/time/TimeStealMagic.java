/*
 * Casts Time Steal, a chanted touch on an enemy found by GravityMagic.aimedEnemy within the
 * configured range. canCast refuses with a no-target message when no enemy is aimed at. cast looks
 * the target up again, then hands caster, target, time source, scaled damage and a fresh random
 * seed to JuliusMagic.stealTouch and sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Time Steal — chanted aimed touch. Needs an aimed enemy (refuses with a no-target message otherwise), then delegates to
 *  {@link JuliusMagic#stealTouch} and starts the configured cooldown. */
public class TimeStealMagic extends ChantedTimeMagic {
    public TimeStealMagic() { super("time_steal"); }

    private static NightmareTimeMagicConfig.TimeSteal cfg() { return config().TimeSteal; }

    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 1.0F; }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (GravityMagic.aimedEnemy(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.time_steal.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareTimeMagicConfig.TimeSteal cfg = cfg();
        // The target is resolved again here, since canCast keeps none of its result.
        LivingEntity target = GravityMagic.aimedEnemy(entity, cfg.range);
        // If no enemy is found by now, the cast ends with no steal and no cooldown.
        if (target == null) return;
        JuliusMagic.stealTouch(level, entity, target, timeSource(instance, entity, mode),
                scaled(instance, entity, cfg.damage), entity.getRandom().nextLong());
        // A negative configured cooldown is clamped to 0.
        instance.setCoolDown(Math.max(0, cfg.cooldown), mode);
    }
}
