/*
 * Chanted light magic that moves the caster to a nearby spot in a flash of light, damaging with
 * light-elemental force. Cast time, cost, damage and cooldown come from the LightspeedStep config.
 * The refusal hook forbids the step under Spatial Blockade or when no target spot can be found.
 * Because refusal is re-checked at release, a spot that disappears mid-chant cancels the cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Lightspeed Step: chant it, then step to a target spot in a flash of light. */
public class LightspeedStepMagic extends ChantedLuminMagic {
    public LightspeedStepMagic() {
        super("lightspeed_step");
    }

    private static NightmareLuminMagicConfig.LightspeedStep cfg() {
        return config().LightspeedStep;
    }

    public int getDefaultCastTime() {
        // A negative configured tick count is clamped to zero.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int keyNumber) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.2F;
    }

    @Override
    protected @Nullable String refusal(ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        //Spatial Blockade forbids the step
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE))) {
            // Checked before the spot search, so a blockaded caster gets this message even when no
            // spot exists.
            return "trnightmare.magic.lightspeed_step.blocked";
        }
        //No spot to step to
        if (entity.level() instanceof ServerLevel level && LuminMagic.stepTarget(level, entity) == null) {
            // The spot search needs a server level, so on a client level this check is skipped and
            // the step is allowed here.
            return "trnightmare.magic.lightspeed_step.no_room";
        }
        return null;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        NightmareLuminMagicConfig.LightspeedStep c = cfg();
        float damage = scaled(skill, entity, c.damage);
        // The spot is not passed from the refusal check; step works it out again itself and
        // reports whether the caster actually moved.
        boolean stepped = LuminMagic.step(level, entity, lightSource(skill, entity, keyNumber),
                damage, entity.getRandom().nextLong());
        // Only a step that moved the caster starts the cooldown, so a failed attempt can be
        // retried at once.
        if (stepped) {
            skill.setCoolDown(c.cooldown, keyNumber);
        }
        //A failed step sets no cooldown
    }
}
