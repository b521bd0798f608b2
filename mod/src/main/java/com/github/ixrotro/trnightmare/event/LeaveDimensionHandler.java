/*
 * When a player logs out with an active death-world session, the session is ended and the player
 * is shown a gray action-bar notice.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.session.DeathWorldSessionHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public class LeaveDimensionHandler {
    @SubscribeEvent
    public static void leaveGame(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().getUUID();

        // The session is looked up by UUID, but only a server player can have the session ended
        // and the notice sent.
        if (event.getEntity() instanceof ServerPlayer player && DeathWorldSessionHelper.isSessionActive(uuid)) {
            DeathWorldSessionHelper.endSession(player);
            event.getEntity().displayClientMessage(Component.translatable("trnightmare.skill.samael.death_world.ended").withStyle(ChatFormatting.GRAY), true);
        }
    }
}
