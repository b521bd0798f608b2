/*
 * Tells a client to show or hide one entity's petal form. The record holds the entity id and an
 * on/off flag, and STREAM_CODEC writes them as a VarInt followed by a boolean. handle calls
 * PetalFormClient.set with both values on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PetalFormClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server → client: show / hide an entity's petal form.
 */
public record PetalFormPacket(int entityId, boolean active) implements CustomPacketPayload {

    public static final Type<PetalFormPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "petal_form"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PetalFormPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeBoolean(p.active);
                    },
                    buf -> new PetalFormPacket(buf.readVarInt(), buf.readBoolean())
            );

    /**
     * enqueueWork moves the call off the network thread, so the client state is changed only from
     * the main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PetalFormClient.set(entityId, active));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
