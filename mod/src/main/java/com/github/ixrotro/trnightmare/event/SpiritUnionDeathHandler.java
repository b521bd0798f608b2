/*
 * Cancels a living entity's death whenever SpiritUnionEffect.tryPreventDeath, given the victim and
 * damage source, reports that it prevented it.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.effect.SpiritUnionEffect;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class SpiritUnionDeathHandler {
    private SpiritUnionDeathHandler() { }

    /**
     * HIGH priority lets the cancellation happen before normal-priority death listeners react.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (SpiritUnionEffect.tryPreventDeath(victim, event.getSource())) {
            event.setCanceled(true);
        }
    }

}
