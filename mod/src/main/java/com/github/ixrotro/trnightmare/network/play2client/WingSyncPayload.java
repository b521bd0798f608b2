/*
 * Carries one entity's wing appearance from server to client. Four ints are written as VarInts in
 * a fixed order and read back in the same order. On arrival, handle passes them to
 * WingClientState.onSync on the client main thread. The codec and handle are the only path from
 * the wire to that client state.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.WingClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record WingSyncPayload(int entityId, int packed, int color, int accent)
        implements CustomPacketPayload {

    public static final Type<WingSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "wing_sync"));

    /**
     * The reader must keep the writer's field order. Colour values with the top bit set are
     * negative, so they take the full five VarInt bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WingSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId());
                        buf.writeVarInt(pkt.packed());
                        buf.writeVarInt(pkt.color());
                        buf.writeVarInt(pkt.accent());
                    },
                    buf -> new WingSyncPayload(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt())
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> WingClientState.onSync(entityId, packed, color, accent));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
