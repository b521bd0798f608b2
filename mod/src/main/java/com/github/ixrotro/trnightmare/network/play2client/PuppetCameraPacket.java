/*
 * Tells a client to hand control to the entity with the given id. The record holds only that id,
 * and STREAM_CODEC sends it as one VarInt. handle calls PuppetClient.control with the id on the
 * client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.golemancy.PuppetClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record PuppetCameraPacket(int entityId) implements CustomPacketPayload {

    public static final Type<PuppetCameraPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "puppet_camera"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PuppetCameraPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeVarInt(p.entityId), buf -> new PuppetCameraPacket(buf.readVarInt()));

    /**
     * Deferring through enqueueWork keeps the control change on the client's main thread rather
     * than the network thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PuppetClient.control(entityId));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
