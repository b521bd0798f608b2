/*
 * Sends the client a snapshot of nation borders as two long arrays. The codec writes own first and
 * other second, and reads them back in that order. handle then queues the rebuilt packet to
 * NationBorderClient on the client game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NationBorderClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S→C: снимок границ стран ({@code own} — своя Нация, {@code other} — остальные).
 */
public record NationBorderPacket(long[] own, long[] other) implements CustomPacketPayload {

    public static final Type<NationBorderPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nation_borders")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NationBorderPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // writeLongArray prefixes each array with its length, so the two arrays can differ
                // in size and either can be empty. readLongArray restores them with those lengths.
                buf.writeLongArray(pkt.own());
                buf.writeLongArray(pkt.other());
            },
            buf -> new NationBorderPacket(buf.readLongArray(), buf.readLongArray())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> NationBorderClient.handle(this));
    }
}
