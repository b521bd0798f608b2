package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sets the glow tag and heals on each interval; the glow tag is cleared on removal.
 */
public class ReflectionEffect extends TensuraMobEffect {
    public ReflectionEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Once per second at 20 ticks per second, so the heal below is per second.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Make the entity glow
        // For vanilla glow effect (simple)
        entity.setGlowingTag(true);

        // Heal 25 + 5 * amplifier HP each second (amplifier 0 = 25, amplifier 1 = 30, etc)
        float healAmount = 25.0f + (amplifier * 5.0f);
        entity.heal(healAmount);

        return true;
    }

    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // Remove the glowing effect when the effect expires
        entity.setGlowingTag(false);
    }
}
