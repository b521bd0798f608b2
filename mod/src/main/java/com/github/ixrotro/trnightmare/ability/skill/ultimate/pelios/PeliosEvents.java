/*
 * Connects server lifecycle, tick, logout and damage events to static PeliosCombat entry points.
 * PeliosCombat.hook runs before the server starts, the rift radial handler is registered while it
 * is starting, banishes advance after every server tick, and restoreAll runs on shutdown. Incoming
 * damage is cancelled on the server side when either PeliosCombat check accepts the hit.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.pelios;

import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server lifecycle + damage hooks wiring Pelios's runtime combat layer. */
@EventBusSubscriber(modid = "trnightmare")
public final class PeliosEvents {

    private PeliosEvents() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        PeliosCombat.hook();
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        RadialSelectHandlers.register(PeliosCombat.MENU_RIFT, PeliosCombat::riftSelect);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        PeliosCombat.tickBanishes(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PeliosCombat.restoreAll();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PeliosCombat.logout(event.getEntity());
    }

    /**
     * HIGH priority lets this cancellation run before listeners at normal or lower priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side copies are ignored, so both checks only ever see server entities.
        if (victim.level().isClientSide()) return;
        // The || short-circuits: when banishedBlocks returns true, passive is never called for
        // that hit.
        if (PeliosCombat.banishedBlocks(victim, event.getSource())
                || PeliosCombat.passive(victim, event.getSource())) {
            event.setCanceled(true);
        }
    }
}
