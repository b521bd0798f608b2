/*
 * Raises shadow clones of the caster on release. raise gets a Hit with the caster's mastery scale
 * plus the ShadowClone config, and returns how many clones it raised. There is no canCast
 * override, so any release that passes the base checks in onRelease casts.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;
import com.github.ixrotro.trnightmare.entity.shadow.ShadowCloneEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Raises shadow clones of the caster; the cooldown only starts if at least one was raised. */
public class ShadowCloneMagic extends ChantedShadowMagic {
    public ShadowCloneMagic() {
        super("shadow_clone");
    }

    private static NightmareShadowMagicConfig.ShadowClone cfg() {
        return config().ShadowClone;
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
        return 2f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // If no clones are raised, the mode stays off cooldown so the caster can retry at once,
        // though onRelease still adds a mastery point after cast returns.
        if (ShadowCloneEntity.raise(hit(instance, caster, mode), cfg()) > 0)
            instance.setCoolDown(cfg().cooldown, mode);
    }
}
