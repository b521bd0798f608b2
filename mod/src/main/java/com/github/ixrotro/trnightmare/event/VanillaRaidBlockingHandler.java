/*
 * When a server player logs out, drops any raid trigger and raid taunt held for them through
 * RaidTriggerUtil and RaidTauntHandler.
 */
package com.github.ixrotro.trnightmare.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class VanillaRaidBlockingHandler {

    private VanillaRaidBlockingHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are handled; any other entity returns early.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RaidTriggerUtil.consumeTrigger(player);
        RaidTauntHandler.removeRaidTaunt(player);
    }
}
