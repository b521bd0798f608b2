/*
 * Carries a single flag from server to client and, on the client's main thread, opens
 * GolemWheelScreen with it.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.GolemWheelScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: open the golem skill wheel. The screen is opened through
 * {@code ctx.enqueueWork}.
 */
public record GolemWheelOpenPacket(boolean single) implements CustomPacketPayload {

    /**
     * Registration id for this payload; it must match on server and client.
     */
    public static final Type<GolemWheelOpenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "golem_wheel_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GolemWheelOpenPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    public void handle(IPayloadContext ctx) {
        // The flag is handed to GolemWheelScreen.open unchanged; how the screen reacts to true or
        // false is decided there.
        ctx.enqueueWork(() -> GolemWheelScreen.open(single));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One boolean is the whole wire format, mirroring encode, so adding a field means changing
     * both methods together.
     */
    private static GolemWheelOpenPacket decode(RegistryFriendlyByteBuf buf) {
        return new GolemWheelOpenPacket(buf.readBoolean());
    }

    private static void encode(RegistryFriendlyByteBuf buf, GolemWheelOpenPacket p) {
        buf.writeBoolean(p.single);
    }
}
