/*
 * Passes three NeoForge events to static LavaMagic methods: the end of each server tick, server
 * shutdown, and damage about to hit a living entity. This class keeps no state of its own.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.lava.LavaMagic;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Forwards server ticks, server shutdown and incoming damage to Lava Magic. */
@EventBusSubscriber(modid = "trnightmare")
public final class LavaMagicHandler {
    private LavaMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The Post event fires after the server has done its own work for that tick.
        LavaMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LavaMagic.clear();
    }

    /**
     * HIGH priority makes LavaMagic see this event before listeners at the default NORMAL
     * priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LavaMagic.onIncomingDamage(event);
    }
}
