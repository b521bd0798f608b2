/*
 * Sends an entity's current pose values from the server. The codec packs the first three ints as
 * VarInts and start as a VarLong. The handle method forwards all four values to
 * DragonFormState.setPose on the client's main thread.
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
 * Live dragon pose, sent by the server.
 */
public record DragonPosePayload(int entityId,
                                int rest,
                                int action,
                                long start) implements CustomPacketPayload {

    public static final Type<DragonPosePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_pose"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DragonPosePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId);
                        buf.writeVarInt(pkt.rest);
                        buf.writeVarInt(pkt.action);
                        // VarLong keeps a small start value short on the wire, but the reader must
                        // use readVarLong to stay aligned.
                        buf.writeVarLong(pkt.start);
                    },
                    buf -> new DragonPosePayload(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarLong())
            );

    public void handle(IPayloadContext ctx) {
        int eid = entityId, r = rest, a = action;
        long s = start;
        // The leading true is passed unchanged on every packet. The four fields reach setPose in
        // the same order as the record declares them.
        ctx.enqueueWork(() -> DragonFormState.setPose(true, eid, r, a, s));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
