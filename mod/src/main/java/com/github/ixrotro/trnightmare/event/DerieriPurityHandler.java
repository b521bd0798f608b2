/*
 * Passes server-side hits and newly added mob effects on any living entity to static hooks on
 * DerieriEntity. Both run at LOWEST priority, so earlier listeners have already settled the event.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Forwards server-side strikes that get through with damage, and newly added effects,
 * to {@link DerieriEntity}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DerieriPurityHandler {

    private DerieriPurityHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity().level().isClientSide()) return;
        // A hit that earlier listeners reduced to 0 or below is not treated as a strike.
        if (event.getAmount() <= 0F) return;
        DerieriEntity.onStrike(event.getEntity(), event.getSource());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffect(MobEffectEvent.Added event) {
        // Client-side effect additions are ignored, so onTaint runs only on the server.
        if (event.getEntity().level().isClientSide()) return;
        DerieriEntity.onTaint(event.getEntity(), event.getEffectInstance(), event.getEffectSource());
    }
}
