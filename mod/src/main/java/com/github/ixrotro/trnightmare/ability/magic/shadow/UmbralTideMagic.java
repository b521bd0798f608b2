/*
 * Starts an umbral tide on release at the point the caster aims at. The point is found by aimPoint
 * within aimRange, a config field separate from the range used by the targeted shadow skills.
 * There is no canCast override and no target entity is needed.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Starts an umbral tide at the point the caster aims at. */
public class UmbralTideMagic extends ChantedShadowMagic {
    public UmbralTideMagic() {
        super("umbral_tide");
    }

    private static NightmareShadowMagicConfig.UmbralTide cfg() {
        return config().UmbralTide;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // A larger circle than any of the other chanted shadow skills here use.
        return 3f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        var target = WoodMagic.aimPoint(level, caster, cfg().aimRange);
        ShadowMagic.startTide(level, hit(instance, caster, mode), target, caster.getRandom().nextLong());
        // The cooldown is set once the tide is started, with no success check.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
