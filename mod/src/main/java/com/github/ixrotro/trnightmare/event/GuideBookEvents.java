/*
 * Gives the nightmare guide to a player at each server login by calling PatchouliBooks.giveOnce
 * with a fixed tag key and a dark red translated chat message. giveOnce also gets the tag, which
 * it can use to tell whether this player already had the book.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.PatchouliBooks;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Garante o guia do pesadelo na primeira entrada do jogador no servidor. */
@EventBusSubscriber(modid = "trnightmare")
public final class GuideBookEvents {
    /**
     * Fixed key passed to giveOnce, so every login of the same player hands over the same key.
     */
    private static final String GUIDE_TAG = "trnightmare_nightmare_guide_given";

    private GuideBookEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Stops for any entity that is not a ServerPlayer and for spectators, so a spectator gets
        // no book on that login.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        PatchouliBooks.giveOnce(
                player,
                PatchouliBooks.NIGHTMARE_GUIDE,
                GUIDE_TAG,
                Component.translatable("trnightmare.guide.given").withStyle(ChatFormatting.DARK_RED)
        );
    }
}
