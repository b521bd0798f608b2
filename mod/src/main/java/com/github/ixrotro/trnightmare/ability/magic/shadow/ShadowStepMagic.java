/*
 * Moves the caster through the shadows to a spot beside the entity it aims at within the
 * configured range. canCast runs three checks in order: stepBlocked, an aimed target, then a free
 * stepSpot. The first check that fails shows its own red message with the cast-fail sound and
 * stops the release before energy is checked. cast resolves the target again and only sets the
 * cooldown when step reports success.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Steps the caster through the shadows to the foe they aim at. Fails when stepping is blocked, there is no
 *  target in range, or there is no room beside the target; the cooldown only starts on a successful step. */
public class ShadowStepMagic extends ChantedShadowMagic {
    public ShadowStepMagic() {
        super("shadow_step");
    }

    private static NightmareShadowMagicConfig.ShadowStep cfg() {
        return config().ShadowStep;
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
        return 1.2f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // This check comes first, so a blocked caster is told about the block even when nothing is
        // in aim.
        if (ShadowMagic.stepBlocked(caster)) {
            fail(caster, "trnightmare.magic.shadow_step.blocked");
            return false;
        }
        var target = WoodMagic.aimTarget(caster, cfg().range);
        if (target == null) {
            fail(caster, "trnightmare.magic.shadow_step.no_target");
            return false;
        }
        // This only asks whether there is room; the real move happens in step during cast.
        if (ShadowMagic.stepSpot(level, caster, target) == null) {
            fail(caster, "trnightmare.magic.shadow_step.no_room");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        var target = WoodMagic.aimTarget(caster, cfg().range);
        // A false result from step leaves the mode off cooldown.
        if (target != null && ShadowMagic.step(level, caster, target, caster.getRandom().nextLong()))
            instance.setCoolDown(cfg().cooldown, mode);
    }
}
