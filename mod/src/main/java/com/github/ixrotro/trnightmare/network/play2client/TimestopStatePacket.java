/*
 * Pushes one dimension's frozen and released entity ids to the client. The encoded form is the
 * dimension's resource location followed by two VarInt arrays. The decoded record goes to
 * TimestopFreezeClient.handleState on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TimestopFreezeClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Pushes a dimension's frozen and released entity ids to the client.
 */
public record TimestopStatePacket(
        ResourceLocation dimensionId,
        int[] frozen,
        int[] released
) implements CustomPacketPayload {

    public static final Type<TimestopStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "timestop_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimestopStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Encoding the dimension first lets the client tell which level the ids
                        // belong to, since entity ids are only meaningful within a level.
                        ResourceLocation.STREAM_CODEC.encode(buf, payload.dimensionId);
                        // Each array is written as a VarInt length followed by one VarInt per id,
                        // so an empty array costs one byte.
                        buf.writeVarIntArray(payload.frozen);
                        buf.writeVarIntArray(payload.released);
                    },
                    buf -> new TimestopStatePacket(
                            ResourceLocation.STREAM_CODEC.decode(buf),
                            buf.readVarIntArray(),
                            buf.readVarIntArray()));

    public void handle(IPayloadContext ctx) {
        // Queued onto the client main thread so the freeze state is only changed there.
        ctx.enqueueWork(() -> TimestopFreezeClient.handleState(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
