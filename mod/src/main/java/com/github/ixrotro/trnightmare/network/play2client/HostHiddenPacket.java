/*
 * Tells clients to set or clear a hidden flag for one player, identified by UUID.
 * HostClient.hidden applies it on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.host.HostClient;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server-to-client hidden marker for a bodied writer. */
public record HostHiddenPacket(UUID player, boolean hidden) implements CustomPacketPayload {

    public static final Type<HostHiddenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "host_hidden"));
    /**
     * The UUID goes through the vanilla UUID stream codec as two longs, followed by the boolean.
     * decode reads them back in the same order, so the two steps must stay paired.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HostHiddenPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, pkt.player);
                buf.writeBoolean(pkt.hidden);
            },
            buf -> new HostHiddenPacket(UUIDUtil.STREAM_CODEC.decode(buf), buf.readBoolean())
    );

    /**
     * Defers HostClient.hidden to the main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HostClient.hidden(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
