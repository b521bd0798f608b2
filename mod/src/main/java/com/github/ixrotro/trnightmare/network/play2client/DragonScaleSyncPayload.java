/*
 * Delivers an entity's scale states as one int array. The codec writes the entity id followed by a
 * length-prefixed VarInt array. The handle method passes both values to
 * DragonScaleClientState.onSync on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.DragonScaleClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Dragon scale state sync, sent by the server.
 * <p>
 * The payload carries an int[] of encoded states (at most 512 entries on read); the
 * client hands it to {@link DragonScaleClientState#onSync}.
 */
public record DragonScaleSyncPayload(int entityId, int[] data) implements CustomPacketPayload {

    public static final Type<DragonScaleSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_scale_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DragonScaleSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId);
                        // The writer sets no size limit, but the reader below rejects arrays
                        // longer than 512. A sender must keep data at or under 512 entries for the
                        // packet to decode.
                        buf.writeVarIntArray(pkt.data);
                    },
                    buf -> new DragonScaleSyncPayload(
                            buf.readVarInt(), buf.readVarIntArray(512))
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DragonScaleClientState.onSync(entityId, data));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
