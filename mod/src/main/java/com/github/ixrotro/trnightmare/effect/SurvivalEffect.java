/*
 * Cuts incoming damage for entities that carry the Survival effect by hooking the incoming-damage
 * event instead of using the effect tick. The static handler checks for the effect and then scales
 * the event's amount, so the effect level has no influence.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Halves incoming damage while active; spiritual damage is halved once more.
 */
@EventBusSubscriber(modid = "trnightmare")
public class SurvivalEffect extends MobEffect {
    public SurvivalEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4CAF50);
    }

    /**
     * Returning false means the tick never runs, so all of this effect's behaviour lives in
     * onDamage.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.hasEffect(NightmareMobEffects.SURVIVAL)) {
            return;
        }

        DamageSource source = event.getSource();

        // Example: 20 incoming damage becomes 10, or 5 when the source counts as spiritual, which
        // is a quarter of the original.
        float amount = event.getAmount();
        amount *= 0.5f;
        if (TensuraDamageHelper.isSpiritual(source)) {
            amount *= 0.5f;
        }
        event.setAmount(amount);
    }
}
