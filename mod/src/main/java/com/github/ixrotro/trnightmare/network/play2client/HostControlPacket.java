/*
 * Carries one snapshot of a controlled body's movement axes, flags, look angles, attack and use
 * counts and slot from the server to a client. HostClient.control applies it on the main thread.
 * The codec writes the fields in declaration order and reads them back the same way. The
 * released() method builds the inactive, all-zero snapshot.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.host.HostClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Host body-control state, handled on the client. */
public record HostControlPacket(boolean active,
                                float forward,
                                float strafe,
                                int flags,
                                float yaw,
                                float pitch,
                                int attacks,
                                int uses,
                                int slot) implements CustomPacketPayload {

    public static final Type<HostControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "host_control"));

    /**
     * Floats take a fixed four bytes, while flags, counts and the slot take varints. The decoder
     * reads in exactly the write order, so reordering either side shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HostControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBoolean(pkt.active);
                buf.writeFloat(pkt.forward);
                buf.writeFloat(pkt.strafe);
                buf.writeVarInt(pkt.flags);
                buf.writeFloat(pkt.yaw);
                buf.writeFloat(pkt.pitch);
                buf.writeVarInt(pkt.attacks);
                buf.writeVarInt(pkt.uses);
                buf.writeVarInt(pkt.slot);
            },
            buf -> new HostControlPacket(buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    /**
     * Snapshot with active false and every axis, angle, counter, flag set and slot at zero. This
     * gives one fixed value to send when no input should apply.
     */
    public static HostControlPacket released() {
        return new HostControlPacket(false, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Hands the snapshot to HostClient.control on the main thread instead of handling it where the
     * payload arrives.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HostClient.control(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
