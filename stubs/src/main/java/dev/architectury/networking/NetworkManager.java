// Stand-in for Architectury's NetworkManager: hands payloads on to the NeoForge stand-in's PacketDistributor.
package dev.architectury.networking;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NetworkManager {
    private NetworkManager() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { PacketDistributor.sendToPlayer(player, payload); }
    public static void sendToServer(CustomPacketPayload payload) { PacketDistributor.sendToServer(payload); }
}
