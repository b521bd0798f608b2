/*
 * Tells clients which form an entity is in. The codec sends the entity id and form number as two
 * VarInts, and `handle` queues `ChiseFormClient.set` on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ChiseFormClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Chise's current form for the given entity, handed to {@link ChiseFormClient} on the client.
 */
public record ChiseFormPacket(int entityId, int form) implements CustomPacketPayload {

    public static final Type<ChiseFormPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chise_form"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChiseFormPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.entityId); buf.writeVarInt(p.form); },
            buf -> new ChiseFormPacket(buf.readVarInt(), buf.readVarInt()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // The update is deferred through `enqueueWork` instead of being applied on the network
        // thread, so client state is touched only from the main thread.
        ctx.enqueueWork(() -> ChiseFormClient.set(entityId, form));
    }
}
