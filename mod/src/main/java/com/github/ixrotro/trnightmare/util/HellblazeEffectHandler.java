/*
 * Blocks healing for living entities under the HELLBLAZED effect by listening for heal events and
 * cancelling them.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

public class HellblazeEffectHandler {
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // Every heal is cancelled while the effect is active, whatever its source.
        if (entity.hasEffect(NightmareMobEffects.HELLBLAZED)) {
            // Cancelling the event stops the heal from being applied, so the entity's health stays
            // where it was.
            event.setCanceled(true);
        }
    }
}
