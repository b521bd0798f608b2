/*
 * Sends the no-physics sync payload to one player, and does nothing when the player has no
 * connection or when the call runs on the client side.
 */
package com.github.ixrotro.trnightmare.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PacketHandler {

    private PacketHandler() {}

    public static void sendToClient(ServerPlayer player, TrNightmarePayloads.SyncNoPhysics packet) {
        if (player.connection != null && !player.level().isClientSide()) {
            // The empty array means no extra payloads go out with this one.
            PacketDistributor.sendToPlayer(player, packet, new CustomPacketPayload[0]);
        }
    }
}
