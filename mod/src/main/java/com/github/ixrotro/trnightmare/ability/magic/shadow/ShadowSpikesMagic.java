/*
 * Raises shadow spikes from the caster on release, with no target needed. canCast keeps the base
 * true, so only the cooldown, casting time, casting block, meld and energy checks in onRelease can
 * stop it.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Raises shadow spikes from the caster. */
public class ShadowSpikesMagic extends ChantedShadowMagic {
    public ShadowSpikesMagic() {
        super("shadow_spikes");
    }

    private static NightmareShadowMagicConfig.ShadowSpikes cfg() {
        return config().ShadowSpikes;
    }

    /**
     * A negative configured castTicks is clamped to 0.
     */
    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.6f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // The seed is drawn fresh from the caster's random on each cast. The cooldown is set
        // whatever spikes does.
        ShadowMagic.spikes(level, hit(instance, caster, mode), caster.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
