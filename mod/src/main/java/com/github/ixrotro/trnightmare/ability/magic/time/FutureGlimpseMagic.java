/*
 * Chanted time spell with no target and no pre-cast check. A completed release calls
 * JuliusMagic.startGlimpse on the caster with a fresh random seed and then sets the configured
 * cooldown, clamped so that a negative value becomes 0.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class FutureGlimpseMagic extends ChantedTimeMagic {

    public FutureGlimpseMagic() {
        super("future_glimpse");
    }

    private static NightmareTimeMagicConfig.FutureGlimpse cfg() {
        return config().FutureGlimpse;
    }

    public int getDefaultCastTime() {
        // A negative cast time becomes 0, which leaves no chant to hold through.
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
        JuliusMagic.startGlimpse(level, entity, entity.getRandom().nextLong());
        skill.setCoolDown(Math.max(0, cfg().cooldown), mode);
    }
}
