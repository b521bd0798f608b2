/*
 * Sends a single entity id to the client, where handle passes it to WingClientState.onHeartShatter
 * on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.WingClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * The record holds only the id, written as a VarInt, so ids below 128 take one byte and negative
 * ids take five.
 */
public record DemonHeartFxPacket(int entityId) implements CustomPacketPayload {

    public static final Type<DemonHeartFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_heart_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DemonHeartFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> buf.writeVarInt(pkt.entityId()),
                    buf -> new DemonHeartFxPacket(buf.readVarInt()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WingClientState.onHeartShatter(entityId));
    }
}
