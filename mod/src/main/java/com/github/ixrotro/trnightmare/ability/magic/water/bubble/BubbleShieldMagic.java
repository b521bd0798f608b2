/*
 * Chanted bubble spell: after a full hold, releasing the key starts a bubble shield from the
 * shared hit data. Cast ticks, cost and cooldown come from the BubbleShield config section. The
 * cast ticks are used as ticks directly.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Bubble Shield — starts a bubble shield for the caster. */
public class BubbleShieldMagic extends ChantedBubbleMagic {
    public BubbleShieldMagic() { super("bubble_shield"); }

    private static NightmareBubbleMagicConfig.BubbleShield cfg() { return config().BubbleShield; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    /**
     * Circle scale 1.6, smaller than the template default of 2.0.
     */
    @Override protected float circleSize() { return 1.6F; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Takes no aim point or target, only the hit data and a seed from the caster's random. The
        // cooldown follows immediately.
        BubbleMagic.startShield(level, BubbleMagic.hit(this, instance, entity, mode), entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
