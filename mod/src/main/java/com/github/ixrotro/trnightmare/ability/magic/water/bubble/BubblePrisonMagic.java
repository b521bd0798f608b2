/*
 * Chanted bubble spell that traps the living entity the caster aims at within range in a bubble.
 * canCast checks for a target before the energy check, so a cast with no target spends nothing and
 * reports the failure with a translated message and the fail sound. cast then looks the target up
 * again and imprisons it. Cast ticks, cost, range and cooldown come from the BubblePrison config
 * section.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Bubble Prison — traps the aimed-at target in a bubble. */
public class BubblePrisonMagic extends ChantedBubbleMagic {
    public BubblePrisonMagic() { super("bubble_prison"); }

    private static NightmareBubbleMagicConfig.BubblePrison cfg() { return config().BubblePrison; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override protected float circleSize() { return 1.6F; }

    @Override protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The range comes from config, and the target is whatever WoodMagic.aimTarget returns for
        // the caster.
        if (WoodMagic.aimTarget(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.bubble_prison.no_target");
            return false;
        }
        return true;
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is resolved a second time, because canCast does not pass it on.
        LivingEntity target = WoodMagic.aimTarget(entity, cfg().range);
        // If the second lookup finds nothing, the method returns without imprisoning anyone or
        // setting the cooldown.
        if (target == null) return;
        BubbleMagic.imprison(level, BubbleMagic.hit(this, instance, entity, mode), target, entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
