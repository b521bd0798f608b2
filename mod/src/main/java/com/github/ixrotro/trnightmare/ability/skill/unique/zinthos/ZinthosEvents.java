/*
 * Handles NeoForge damage events on the server only and hands them to ZinthosCombat. Incoming
 * damage goes through ZinthosCombat.incoming before it applies, and its result cancels or rewrites
 * the event. The damage actually dealt is then reported to ZinthosCombat.damaged. Logout and
 * server stop call the matching clear methods.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.zinthos;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Routes damage events to {@link ZinthosCombat} on the server side and clears its state
 * on logout and server stop.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ZinthosEvents {

    private ZinthosEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Client-side copies of the event return early, so ZinthosCombat sees each hit once, on
        // the server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        float reduced = ZinthosCombat.incoming(event.getEntity(), event.getSource(), event.getAmount());
        // A result of zero or less cancels the hit, so no damage applies at all; for example, 4.0
        // reduced to 0.0 cancels, while 4.0 reduced to 2.5 sets the amount to 2.5.
        if (reduced <= 0.0F) {
            event.setCanceled(true);
        } else if (reduced != event.getAmount()) {
            // The amount is written only when it changed, so an unchanged result leaves the event
            // untouched.
            event.setAmount(reduced);
        }
    }

    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        if (!event.getEntity().level().isClientSide()) {
            ZinthosCombat.damaged(event.getEntity(), event.getNewDamage());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ZinthosCombat.clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ZinthosCombat.clearAll();
    }
}
