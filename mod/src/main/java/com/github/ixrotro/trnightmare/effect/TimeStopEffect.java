/*
 * Harmful effect that pins an entity every tick: it sets the velocity to zero and, for mobs, also
 * stops the current path, so neither physics nor AI pathing can move the entity.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Strong immobilization effect.
 * While active, the target is forcefully frozen in place.
 */
public class TimeStopEffect extends TensuraMobEffect {

    public TimeStopEffect() {
        super(MobEffectCategory.HARMFUL, new Color(90, 150, 255).getRGB());
    }

    /**
     * Returning true runs the freeze on every tick; skipping a tick would let one tick of motion
     * or pathing through.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        return true;
    }
}
