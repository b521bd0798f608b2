/*
 * Drives the ongoing Earthstar magic from the server side: after each server tick finishes, the
 * meteor drop and tectonic quake abilities each get a tickAll pass with the shared server
 * instance.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.MeteorDropMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.TectonicQuakeMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks the long-running Earthstar magic abilities once per server tick —
 * {@link MeteorDropMagic} and {@link TectonicQuakeMagic}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EarthstarMagicHandler {
    private EarthstarMagicHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Meteor drops are advanced before quakes within the same tick.
        MeteorDropMagic.tickAll(event.getServer());
        TectonicQuakeMagic.tickAll(event.getServer());
    }
}
