/*
 * Halves incoming damage for any entity carrying the SURVIVAL effect, and halves spiritual damage
 * a second time. The effect does nothing per tick; all of its work is in the static damage
 * handler, which runs on every incoming hit and returns early when the effect is absent.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class SurvivalEffect extends MobEffect {
    public SurvivalEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4CAF50);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // This always returns false, so applyEffectTick is never reached.
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        if (!entity.hasEffect(NightmareMobEffects.SURVIVAL)) {
            return;
        }

        DamageSource source = event.getSource();
        float amount = event.getAmount();
        amount *= 0.5F;
        // Spiritual damage ends up cut to a quarter: 40 incoming becomes 20 after the first
        // halving, then 10.
        if (TensuraDamageHelper.isSpiritual(source)) {
            amount *= 0.5F;
        }
        event.setAmount(amount);
    }
}
