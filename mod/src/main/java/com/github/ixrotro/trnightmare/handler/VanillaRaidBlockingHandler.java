/*
 * On each server-player logout, consumes that player's pending raid trigger through
 * RaidTriggerUtil and removes their raid taunt through RaidTauntHandler.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.event.RaidTauntHandler;
import com.github.ixrotro.trnightmare.event.RaidTriggerUtil;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Registered on the game bus, where player logout events are posted.
 */
@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.GAME)
public final class VanillaRaidBlockingHandler {

	private VanillaRaidBlockingHandler() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logouts whose entity is not a ServerPlayer are ignored.
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			// Runs on every server-player logout, so trigger and taunt state is cleared per
			// session.
			RaidTriggerUtil.consumeTrigger(serverPlayer);
			RaidTauntHandler.removeRaidTaunt(serverPlayer);
		}
	}
}
