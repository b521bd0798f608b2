/*
 * Only a harmful category and a dark color. shouldApplyEffectTickThisTick always returns false, so
 * applyEffectTick is never scheduled.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class InkedEffect extends TensuraMobEffect {
    public InkedEffect() {
        super(MobEffectCategory.HARMFUL, 1381653);
    }

    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        return false;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
