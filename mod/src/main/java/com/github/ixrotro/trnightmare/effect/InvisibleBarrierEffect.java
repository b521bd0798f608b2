/*
 * A beneficial effect with a fixed color, whose tick does nothing and returns true.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class InvisibleBarrierEffect extends TensuraMobEffect {
    public InvisibleBarrierEffect() {
        super(MobEffectCategory.BENEFICIAL, 16763116);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        return true;
    }
}
