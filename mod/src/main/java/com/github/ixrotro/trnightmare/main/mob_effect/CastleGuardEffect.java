/*
 * Beneficial light-blue effect with no behaviour of its own: shouldApplyEffectTickThisTick always
 * returns false, so vanilla never calls applyEffectTick.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class CastleGuardEffect extends MobEffect {
    public CastleGuardEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x87CEFA);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {

        return false;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
