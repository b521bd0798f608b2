/*
 * Casts Over Time as a chanted time spell whose cost, cast length and cooldown come from the
 * OverTime config section. canCast asks JuliusMagic for a blocker string and refuses with it. cast
 * hands the work to JuliusMagic.overTime with a fresh random seed, then sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Over Time — chanted time magic. Refuses when {@link JuliusMagic#overTimeBlocker} names a reason; otherwise
 *  delegates to {@link JuliusMagic#overTime} and starts the configured cooldown. */
public class OverTimeMagic extends ChantedTimeMagic {
    public OverTimeMagic() { super("over_time"); }

    private static NightmareTimeMagicConfig.OverTime cfg() { return config().OverTime; }

    /**
     * A negative configured castTicks, say -5, is clamped to 0 rather than passed on.
     */
    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 3.2F; }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        String blocker = JuliusMagic.overTimeBlocker(entity);
        // A non-null blocker string is passed straight to fail as the refusal text.
        if (blocker != null) { fail(entity, blocker); return false; }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        JuliusMagic.overTime(level, entity, entity.getRandom().nextLong());
        // The cooldown is clamped to at least 0. It is set whatever overTime did, since its result
        // is not checked.
        instance.setCoolDown(Math.max(0, cfg().cooldown), mode);
    }
}
