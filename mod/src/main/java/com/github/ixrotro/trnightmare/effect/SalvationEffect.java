/*
 * Harmful effect with no behavior of its own. The tick check always returns false, so the effect's
 * tick method is never called during its duration.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SalvationEffect extends TensuraMobEffect {
    public SalvationEffect() {
        super(MobEffectCategory.HARMFUL, 0xF8E7A1);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // In vanilla effect ticking, a false return removes the effect. That path is unreachable
        // because the tick is never scheduled.
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
