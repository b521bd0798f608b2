/*
 * Chanted bubble spell: after a full hold, releasing the key starts the abyss at the point the
 * caster aims at within aimRange. Cast ticks, cost, aim range and cooldown come from the
 * AbyssalBubble config section. The cast ticks are used as ticks directly, and the section is read
 * on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Abyssal Bubble — starts the abyss at the aimed point. */
public class AbyssalBubbleMagic extends ChantedBubbleMagic {
    public AbyssalBubbleMagic() { super("abyssal_bubble"); }

    private static NightmareBubbleMagicConfig.AbyssalBubble cfg() { return config().AbyssalBubble; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    /**
     * This is the largest circle of these bubble spells, against the template default of 2.0.
     */
    @Override protected float circleSize() { return 2.8F; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The abyss gets the shared hit data, the aimed point and a seed from the caster's random.
        BubbleMagic.startAbyss(level, BubbleMagic.hit(this, instance, entity, mode),
                WoodMagic.aimPoint(level, entity, cfg().aimRange), entity.getRandom().nextLong());
        // The cooldown is set right after the start. The template then adds the mastery point.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
