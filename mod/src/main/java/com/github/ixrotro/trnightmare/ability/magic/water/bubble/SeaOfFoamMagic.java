/*
 * Chanted bubble spell: after a full hold, releasing the key starts a sea of foam at the point the
 * caster aims at within aimRange. Cast ticks, cost, aim range and cooldown come from the SeaOfFoam
 * config section. The cast ticks are used as ticks directly.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Sea of Foam — starts a sea of foam at the aimed point. */
public class SeaOfFoamMagic extends ChantedBubbleMagic {
    public SeaOfFoamMagic() { super("sea_of_foam"); }

    private static NightmareBubbleMagicConfig.SeaOfFoam cfg() { return config().SeaOfFoam; }

    @Override public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    /**
     * Circle scale 2.4, larger than the template default of 2.0.
     */
    @Override protected float circleSize() { return 2.4F; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The foam gets the shared hit data, the aimed point and a seed from the caster's random.
        // The template adds mastery after this method returns.
        BubbleMagic.startFoam(level, BubbleMagic.hit(this, instance, entity, mode),
                WoodMagic.aimPoint(level, entity, cfg().aimRange), entity.getRandom().nextLong());
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
