/*
 * Each server post-tick advances Dark Lightning's pending strikes and then Life-Exorcising Wind,
 * passing both the running server.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind.LifeExorcisingWindMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.DarkLightningMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server ticks for Dark Lightning's pending strikes and Life-Exorcising Wind. */
@EventBusSubscriber(modid = "trnightmare")
public final class StormMagicHandler {

    private StormMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Pending strikes are advanced before the wind on every tick.
        DarkLightningMagic.tickPending(event.getServer());
        LifeExorcisingWindMagic.tickAll(event.getServer());
    }
}
