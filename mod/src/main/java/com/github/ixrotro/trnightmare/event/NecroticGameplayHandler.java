/*
 * Cancels every heal on an entity for which NecroticEffect.hasNecrotic returns true, listening at
 * high priority so the heal is cancelled before normal-priority listeners run.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.effect.NecroticEffect;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/**
 * Cancels all healing on entities affected by {@link NecroticEffect}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NecroticGameplayHandler {

    private NecroticGameplayHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeal(LivingHealEvent event) {
        if (NecroticEffect.hasNecrotic(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
