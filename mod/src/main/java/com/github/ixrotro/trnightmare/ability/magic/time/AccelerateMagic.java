/*
 * Chanted time spell that, on a completed cast, applies TimeMagic.accelerate to the caster itself
 * with a fresh random seed and then starts the configured cooldown. Cost, cast time and cooldown
 * all come from the Accelerate config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Casts TimeMagic's acceleration on the caster. */
public class AccelerateMagic extends ChantedTimeMagic {

    public AccelerateMagic() {
        super("accelerate");
    }

    private static NightmareTimeMagicConfig.Accelerate cfg() {
        return config().Accelerate;
    }

    /**
     * A negative configured cast time becomes 0. In that case ChantedTimeMagic.onHeld draws no
     * circle and plays no chant, and any release passes the hold check.
     */
    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.2f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        TimeMagic.accelerate(level, entity, entity.getRandom().nextLong());
        // The cooldown is set only after the effect runs, and it uses the configured value as is.
        skill.setCoolDown(cfg().cooldown, mode);
    }
}
