/*
 * A marker effect with no attribute modifiers whose tick check always returns false, so it never
 * ticks; having it on an entity is all it gives.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ArroganzAntiSkillEffect extends MobEffect {

    public ArroganzAntiSkillEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x87CEFA);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
