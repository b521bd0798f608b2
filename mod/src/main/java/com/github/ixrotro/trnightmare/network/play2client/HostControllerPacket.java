/*
 * Tells a client whether control is on, which entity is the target by network id, and whether to
 * close the open screen. HostClient.controller acts on it on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.host.HostClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server-to-client target of the Host writer's body control. */
public record HostControllerPacket(boolean control, int targetId, boolean closeScreen) implements CustomPacketPayload {

    public static final Type<HostControllerPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "host_controller"));
    /**
     * targetId is a fixed four-byte int, not a varint, so a negative id costs four bytes rather
     * than five. The reader must use readInt to match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HostControllerPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBoolean(pkt.control);
                buf.writeInt(pkt.targetId);
                buf.writeBoolean(pkt.closeScreen);
            },
            buf -> new HostControllerPacket(buf.readBoolean(), buf.readInt(), buf.readBoolean())
    );

    /**
     * Defers HostClient.controller to the main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HostClient.controller(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
