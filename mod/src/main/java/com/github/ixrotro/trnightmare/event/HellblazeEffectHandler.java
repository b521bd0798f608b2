/*
 * Cancels every heal event for a living entity that has the Hellblazed effect at that moment.
 * Entities without the effect heal as normal, and healing comes back once the effect is gone.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/**
 * Bloqueia toda cura enquanto a entidade estiver sob o efeito Hellblazed.
 */
@EventBusSubscriber(modid = "trnightmare")
public class HellblazeEffectHandler {

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // The effect is looked up on each heal, so no state is stored here.
        if (entity.hasEffect(NightmareMobEffects.HELLBLAZED)) {
            event.setCanceled(true);
        }
    }
}
