/*
 * Sends the client the time reserve state shown in the UI: current seconds, the maximum, and
 * whether to show it. The codec writes the three values in record order and reads them back as
 * constructor arguments, which are evaluated left to right. The handler queues
 * JuliusMagicClient.syncReserve on the main thread with the whole packet.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.JuliusMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 时间储备池 UI 同步（play2client）：当前秒数、上限与是否显示。 */
public record TimeReserveSyncPacket(float seconds, float max, boolean show) implements CustomPacketPayload {
    public static final Type<TimeReserveSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "time_reserve_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimeReserveSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The floats are written raw at four bytes each with no scaling or rounding, so
                // fractional seconds such as 2.5 arrive unchanged.
                buf.writeFloat(p.seconds);
                buf.writeFloat(p.max);
                buf.writeBoolean(p.show);
            },
            (buf) -> new TimeReserveSyncPacket(buf.readFloat(), buf.readFloat(), buf.readBoolean()));

    public void handle(IPayloadContext context) {
        // Passes the whole packet to the client side, so the seconds, maximum and flag are applied
        // together in one step.
        context.enqueueWork(() -> JuliusMagicClient.syncReserve(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
