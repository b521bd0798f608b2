/*
 * Casts Stopped World as a chanted time spell using the StoppedWorld config section. It overrides
 * no canCast check. cast runs TimeMagic.stopWorld with a fresh random seed and then always sets
 * the configured cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Stopped World — chanted time magic. Delegates to {@link TimeMagic#stopWorld} and starts the configured cooldown. */
public class StoppedWorldMagic extends ChantedTimeMagic {
    public StoppedWorldMagic() { super("stopped_world"); }

    private static NightmareTimeMagicConfig.StoppedWorld cfg() { return config().StoppedWorld; }

    /**
     * Negative castTicks values fall to 0, while magicule cost and cooldown are read from config
     * without clamping.
     */
    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 3.0F; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        TimeMagic.stopWorld(level, entity, entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
