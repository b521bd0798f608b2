/*
 * Enforces a 30-second per-player cooldown keyed by a tag the caller chooses, storing the last-use
 * game time in the player's persistent data.
 */
package com.github.ixrotro.trnightmare.menu;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MenuCooldownHelper {
    private static final long COOLDOWN_SECONDS = 30L;
    private static final long COOLDOWN_TICKS = COOLDOWN_SECONDS * 20L;

    private MenuCooldownHelper() {}

    static boolean tryConsume(ServerPlayer player, String tag) {
        long now = player.level().getGameTime();
        CompoundTag data = player.getPersistentData();
        long lastUsed = data.getLong(tag);
        long elapsed = now - lastUsed;
        if (elapsed < COOLDOWN_TICKS) {
            // Remaining ticks are rounded up to whole seconds, with a minimum of 1: an elapsed 101
            // ticks leaves 499, and (499 + 19) / 20 = 25.
            long remainingSeconds = Math.max(1L, (COOLDOWN_TICKS - elapsed + 19L) / 20L);
            player.displayClientMessage(Component.translatable("trnightmare.menu.cooldown", remainingSeconds), true);
            return false;
        }
        data.putLong(tag, now);
        return true;
    }
}
