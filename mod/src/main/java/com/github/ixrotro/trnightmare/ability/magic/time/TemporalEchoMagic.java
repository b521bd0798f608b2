/*
 * Casts Temporal Echo, a chanted time spell on the caster alone, so no target or point is
 * resolved. cast passes the caster and a fresh random seed to TimeMagic.startEcho. It then sets
 * the cooldown from the TemporalEcho config section, with no canCast override to refuse it.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Temporal Echo — chanted self-cast time magic. Delegates to {@link TimeMagic#startEcho} and starts the configured
 *  cooldown. */
public class TemporalEchoMagic extends ChantedTimeMagic {
    public TemporalEchoMagic() { super("temporal_echo"); }

    private static NightmareTimeMagicConfig.TemporalEcho cfg() { return config().TemporalEcho; }

    /**
     * Negative castTicks values are clamped to 0.
     */
    public int getDefaultCastTime() { return Math.max(0, cfg().castTicks); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() { return 1.3F; }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        TimeMagic.startEcho(level, entity, entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
