/*
 * Owns the SimpleChannel trnightmare:main, which is built in the static initializer with protocol
 * version "1" that both sides must match exactly. registerPackets gives CreateSkillPacket id 0
 * (client to server) and SyncNoPhysicsPacket id 1 (server to client). sendToClient pushes a
 * SyncNoPhysicsPacket to one player.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel INSTANCE;

    public PacketHandler() {
    }

    public static void registerPackets() {
        // Ids follow the order of these calls, so both sides must register in the same order.
        // Reordering them changes the ids.
        int id = 0;
        INSTANCE.messageBuilder(CreateSkillPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(CreateSkillPacket::encode).decoder(CreateSkillPacket::new).consumerMainThread(CreateSkillPacket::handle).add();
        INSTANCE.messageBuilder(SyncNoPhysicsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(SyncNoPhysicsPacket::toBytes).decoder(SyncNoPhysicsPacket::new).consumerMainThread(SyncNoPhysicsPacket::handle).add();
    }

    public static void sendToClient(ServerPlayer player, SyncNoPhysicsPacket packet) {
        // Sends only when f_8906_ is non-null and m_9236_().m_5776_() is false. Otherwise the
        // packet is dropped without notice.
        if (player.f_8906_ != null && !player.m_9236_().m_5776_()) {
            INSTANCE.send(PacketDistributor.PLAYER.with(() -> {
                return player;
            }), packet);
        }

    }

    static {
        INSTANCE = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("trnightmare", "main")).networkProtocolVersion(() -> "1").clientAcceptedVersions((version) -> "1".equals(version)).serverAcceptedVersions((version) -> "1".equals(version)).simpleChannel();
    }
}
