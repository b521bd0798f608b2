/*
 * Carries a map from entity UUID to an integer colour from the server to the client, where it is
 * handed to the client-side glow state. The codec writes the entry count as a varint, followed by
 * UUID/int pairs, and reads them back into a new HashMap, so entry order is not preserved.
 * Handling is queued onto the main thread through enqueueWork, and the packet is dropped when the
 * context has no player.
 */
package com.github.ixrotro.trnightmare.network;

import com.github.ixrotro.trnightmare.client.PunitiveDominationGlow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PunitiveDominationGlowPacket(Map<UUID, Integer> colors) implements CustomPacketPayload {

    public static final Type<PunitiveDominationGlowPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "punitive_domination_glow"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PunitiveDominationGlowPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.colors.size());
                for (var e : p.colors.entrySet()) {
                    buf.writeUUID(e.getKey());
                    buf.writeInt(e.getValue());
                }
            }, buf -> {
                // A count of zero yields an empty map, which is still passed on to setGlows.
                int n = buf.readVarInt();
                Map<UUID, Integer> map = new HashMap<>();
                for (int i = 0; i < n; i++) map.put(buf.readUUID(), buf.readInt());
                return new PunitiveDominationGlowPacket(map);
            });

    public static void handle(PunitiveDominationGlowPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            PunitiveDominationGlow.setGlows(player, packet.colors());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
