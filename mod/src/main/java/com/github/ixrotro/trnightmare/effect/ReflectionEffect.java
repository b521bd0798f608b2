/*
 * A mob effect that fires once every 20 ticks of remaining duration, sets its holder glowing and
 * heals it by 25 plus 5 per amplifier level. onEffectRemoved turns the glow off again.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class ReflectionEffect extends TensuraMobEffect {
    public ReflectionEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        entity.setGlowingTag(true);
        // Amplifier 0 heals 25 and amplifier 2 heals 35.
        float healAmount = 25F + amplifier * 5F;
        entity.heal(healAmount);
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        entity.setGlowingTag(false);
    }
}
