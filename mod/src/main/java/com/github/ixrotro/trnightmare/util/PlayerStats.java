/*
 * Reads a vanilla statistic for a player on either side.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.client.ClientAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Reader for a player's vanilla statistic values on either side. */
public final class PlayerStats {

    private PlayerStats() {}

    /**
     * A server player reads its own stats, while a client-side player is read through
     * ClientAccess. Any other entity, including a player on neither path, gives 0.
     */
    public static int value(LivingEntity entity, Stat<?> stat) {
        if (entity instanceof ServerPlayer serverPlayer) return serverPlayer.getStats().getValue(stat);
        if (entity instanceof Player player && player.level().isClientSide()) {
            return ClientAccess.statValue(player, stat);
        }
        return 0;
    }
}
