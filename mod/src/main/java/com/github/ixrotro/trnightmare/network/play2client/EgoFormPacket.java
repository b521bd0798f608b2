/*
 * Carries an entity id and a form name from server to client. The codec writes the id as a varint
 * and then the name as a UTF-8 string, and handle passes both to EgoFormRenderer on the game
 * thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.render.EgoFormRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Tells clients which ego form to draw for the entity with {@link #entityId()}.
 */
public record EgoFormPacket(int entityId, String form) implements CustomPacketPayload {

    public static final Type<EgoFormPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "ego_form"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EgoFormPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        // writeUtf and readUtf use the default length cap, so a form name longer
                        // than that fails to encode.
                        buf.writeUtf(p.form);
                    },
                    buf -> new EgoFormPacket(buf.readVarInt(), buf.readUtf())
            );

    public void handle(IPayloadContext ctx) {
        // Deferred with enqueueWork so the renderer is updated on the main thread rather than the
        // network thread.
        ctx.enqueueWork(() -> EgoFormRenderer.receive(entityId, form));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
