package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipArmory;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the Requip magic lifecycle: ticks the armory each server tick and
 * clears it on server stop.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RequipMagicHandler {

    private RequipMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Runs after every server tick, 20 times a second, for the whole armory in one call.
        RequipArmory.tickAll(event.getServer());
    }

    /** Clear the armory when the server shuts down. */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Armory state is static, so without this it would carry over into the next server started
        // in the same process.
        RequipArmory.clear();
    }
}
