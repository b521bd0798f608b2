/*
 * Sends one integer from server to client and opens HuntressDustScreen with it on the client's
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.HuntressDustScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * selected is passed to HuntressDustScreen.open unchanged; its meaning and valid range are set by
 * the sender and that screen, not by this record.
 */
public record HuntressDustOpenPacket(int selected) implements CustomPacketPayload {
    public static final Type<HuntressDustOpenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "huntress_dust_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HuntressDustOpenPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the screen opening on the client's main thread rather than on the
        // network thread that decoded the packet.
        ctx.enqueueWork(() -> HuntressDustScreen.open(selected));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static HuntressDustOpenPacket decode(RegistryFriendlyByteBuf buf) {
        // The single VarInt read here is the whole wire format and mirrors encode.
        return new HuntressDustOpenPacket(buf.readVarInt());
    }

    private static void encode(RegistryFriendlyByteBuf buf, HuntressDustOpenPacket p) {
        buf.writeVarInt(p.selected);
    }
}
