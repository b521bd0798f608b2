/*
 * Hands each post-tick server event to CardinalCageMagic.tickAll with the running server, so every
 * Cardinal Cage update runs once per server tick.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.CardinalCageMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Ticks all Cardinal Cage magic each server tick. */
@EventBusSubscriber(modid = "trnightmare")
public final class ScorchMagicHandler {

    private ScorchMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        CardinalCageMagic.tickAll(event.getServer());
    }
}
