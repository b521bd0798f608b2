/*
 * Chanted bubble spell: after a full hold, releasing the key fires bubble shots through
 * BubbleMagic.fireShots. Cast ticks, cost and cooldown come from the BubbleShot config section,
 * read on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Bubble Shot — fires bubble shots. */
public class BubbleShotMagic extends ChantedBubbleMagic {
    public BubbleShotMagic() { super("bubble_shot"); }

    private static NightmareBubbleMagicConfig.BubbleShot cfg() { return config().BubbleShot; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    /**
     * This is the smallest circle of these bubble spells.
     */
    @Override protected float circleSize() { return 1.2F; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the hit data and a seed are passed, with no aim point or target. The cooldown
        // follows the firing.
        BubbleMagic.fireShots(level, BubbleMagic.hit(this, instance, entity, mode), entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
