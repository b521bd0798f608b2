/*
 * When a player logs out with an active death-world session keyed by their UUID, the session is
 * ended and a grey action-bar message is sent.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.session.DeathWorldSessionHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class LeaveDimensionHandler {
    @SubscribeEvent
    public static void leaveGame(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID owner = event.getEntity().getUUID();
        // Non-server players and players without an active session leave here; the session is
        // looked up by the UUID read above.
        if (!(event.getEntity() instanceof ServerPlayer player) || !DeathWorldSessionHelper.isSessionActive(owner)) return;
        DeathWorldSessionHelper.endSession(player);
        event.getEntity().displayClientMessage(Component.translatable("trnightmare.skill.samael.death_world.ended").withStyle(ChatFormatting.GRAY), true);
    }
}
