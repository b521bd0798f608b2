/*
 * Tells clients whether the entity with the given id is in dragon flight. The codec writes the id
 * as a VarInt and the flag as a single boolean byte. The handle method queues
 * DragonFormState.setClientFlying on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Dragon flight state, sent by the server; the client stores it as a
 * {@link DragonFormState} flag for the given entity.
 */
public record DragonFlightPayload(int entityId, boolean flying) implements CustomPacketPayload {

    public static final Type<DragonFlightPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_flight"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DragonFlightPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeVarInt(pkt.entityId); buf.writeBoolean(pkt.flying); },
                    buf -> new DragonFlightPayload(buf.readVarInt(), buf.readBoolean())
            );

    public void handle(IPayloadContext ctx) {
        // Copying the two fields into locals lets the queued lambda capture plain values instead
        // of the whole record.
        int id = entityId;
        boolean on = flying;
        ctx.enqueueWork(() -> DragonFormState.setClientFlying(id, on));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
