/*
 * Sends a gray, translatable mode-swap message naming the new mode to a player's action bar, and
 * does nothing when the player or the mode name is null.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Shows mode-change feedback in the action bar.
 */
public final class ModeSwapFeedbackHelper {
    private ModeSwapFeedbackHelper() {}

    public static void show(Player player, Component modeName) {
        if (player == null || modeName == null) {
            return;
        }
        // Passing true shows the message in the action bar instead of the chat log.
        player.displayClientMessage(
            Component.translatable("trnightmare.skill.mode_swapped", modeName)
                .withStyle(ChatFormatting.GRAY),
            true);
    }
}
