/*
 * Sends the no-physics sync payload to one player, silently skipping targets that have no network
 * connection or live on the client side.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PacketHandler {
    private PacketHandler() {}

    public static void sendToClient(ServerPlayer target, TrNightmarePayloads.SyncNoPhysics packet) {
        if (target.connection == null || target.level().isClientSide()) {
            return;
        }

        PacketDistributor.sendToPlayer(target, packet);
    }

}
