/*
 * A beneficial light-blue effect whose tick does nothing and returns true, so it only shows its
 * icon and color while it is active.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class FrostVisualEffect extends TensuraMobEffect {
    public FrostVisualEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x6FD4FF);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
