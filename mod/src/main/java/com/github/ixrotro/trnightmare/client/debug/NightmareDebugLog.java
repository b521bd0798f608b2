/*
 * Holds one static on/off flag for the void renderer's debug output. While the flag is on,
 * blackHoleRenderer posts throttled gray chat lines to the local player.
 */
package com.github.ixrotro.trnightmare.client.debug;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class NightmareDebugLog {
    private static boolean blackHoleRenderer;

    private NightmareDebugLog() {
    }

    public static void setBlackHoleRenderer(boolean enabled) {
        blackHoleRenderer = enabled;
    }

    public static boolean isBlackHoleRendererEnabled() {
        return blackHoleRenderer;
    }

    public static void blackHoleRenderer(int entityId, String message) {
        if (!blackHoleRenderer)
            return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null)
            return;
        // Limits output to once per 40 ticks for each id, with ids staggered: at tick 100 with id
        // 20, 120 % 40 = 0, so the line prints.
        if ((minecraft.player.tickCount + entityId) % 40 != 0)
            return;
        minecraft.player.displayClientMessage(
                Component.literal("[DV render #" + entityId + "] " + message).withStyle(ChatFormatting.GRAY),
                false);
    }
}
