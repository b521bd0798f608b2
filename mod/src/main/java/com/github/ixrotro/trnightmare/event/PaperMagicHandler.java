/*
 * Routes three server-side events into PaperArt: an update after every server tick, a clear when
 * the server stops so its state does not carry into a later run, and fall-damage removal.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperArt;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Paper magic hooks: server ticking, cleanup on server stop, and safe-fall negation. */
@EventBusSubscriber(modid = "trnightmare")
public final class PaperMagicHandler {

    private PaperMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        PaperArt.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PaperArt.clear();
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (PaperArt.safeFall(event.getEntity())) {
            // Zeroing both the distance and the damage multiplier removes fall damage entirely
            // whenever PaperArt.safeFall returns true for the entity.
            event.setDistance(0f);
            event.setDamageMultiplier(0f);
        }
    }
}
