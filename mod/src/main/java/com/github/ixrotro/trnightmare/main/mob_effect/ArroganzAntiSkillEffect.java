/*
 * Registers a beneficial marker effect with no attribute modifiers, whose tick hook is never
 * called because shouldApplyEffectTickThisTick always returns false.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
