/*
 * Carries one flight-denied flag from the server to the client. The codec writes it as a single
 * boolean, and handle passes the decoded value to LabyrinthRulesClient.setFlightDenied.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LabyrinthRulesClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record LabyrinthFlightPacket(boolean denied) implements CustomPacketPayload {

    public static final Type<LabyrinthFlightPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_flight")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LabyrinthFlightPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.denied),
            buf -> new LabyrinthFlightPacket(buf.readBoolean())
        );

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the call off the network thread onto the main game thread, so the
        // client setting is only changed there.
        ctx.enqueueWork(() -> LabyrinthRulesClient.setFlightDenied(denied));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
