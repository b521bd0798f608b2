/*
 * Subscribes on the game event bus to player right-click-item events; the listener body is empty,
 * so every such event passes through unchanged.
 */
package com.github.ixrotro.trnightmare.event;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.GAME)
public final class OminousBottleRaidTriggerHandler {

    private OminousBottleRaidTriggerHandler() {}

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
    }
}
