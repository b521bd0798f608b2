/*
 * Carries one player's imitator identity state to the client and hands every field to
 * ImitatorClientState.apply on the client's main thread. encode writes null strings as empty ones
 * and sends spoofUuid only behind a presence flag. So after decoding, the three strings are never
 * null, but spoofUuid keeps null when it was not set.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.imitator.ImitatorClientState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * playerId is written unconditionally, so it must not be null on the sending side, unlike
 * spoofUuid.
 */
public record ImitatorIdentitySyncPayload(
        UUID playerId,
        boolean active,
        String spoofName,
        UUID spoofUuid,
        String displayJson,
        String existenceName,
        boolean hideFromTab
) implements CustomPacketPayload {

    public static final Type<ImitatorIdentitySyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "imitator_identity_sync"));

    /**
     * Method references here play the same role as the encode and decode lambdas in the other
     * packets.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImitatorIdentitySyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    ImitatorIdentitySyncPayload::encode,
                    ImitatorIdentitySyncPayload::decode
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // All seven fields are passed in record order; the argument order must match
        // ImitatorClientState.apply.
        ctx.enqueueWork(() -> ImitatorClientState.apply(
                this.playerId,
                this.active,
                this.spoofName,
                this.spoofUuid,
                this.displayJson,
                this.existenceName,
                this.hideFromTab
        ));
    }

    private static ImitatorIdentitySyncPayload decode(RegistryFriendlyByteBuf buf) {
        UUID playerId = buf.readUUID();
        boolean active = buf.readBoolean();
        String spoofName = buf.readUtf();
        // Reads the presence flag that encode writes before the UUID. Only when it is true is a
        // UUID read; otherwise the field becomes null, and nothing extra is consumed from the
        // buffer.
        UUID spoofUuid = buf.readBoolean() ? buf.readUUID() : null;
        String displayJson = buf.readUtf();
        String existenceName = buf.readUtf();
        boolean hideFromTab = buf.readBoolean();

        return new ImitatorIdentitySyncPayload(
                playerId, active, spoofName, spoofUuid, displayJson, existenceName, hideFromTab
        );
    }

    /**
     * Field order here must match decode exactly, including the extra boolean in front of the
     * optional UUID.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ImitatorIdentitySyncPayload payload) {
        buf.writeUUID(payload.playerId());
        buf.writeBoolean(payload.active());
        // writeUtf needs a non-null string, so a null name is sent as empty text, and the client
        // cannot tell null from an empty name.
        buf.writeUtf(payload.spoofName() == null ? "" : payload.spoofName());
        // presence flag, then the UUID only when set
        buf.writeBoolean(payload.spoofUuid() != null);
        if (payload.spoofUuid() != null) {
            buf.writeUUID(payload.spoofUuid());
        }
        // displayJson and existenceName follow the same null-to-empty rule as spoofName.
        buf.writeUtf(payload.displayJson() == null ? "" : payload.displayJson());
        buf.writeUtf(payload.existenceName() == null ? "" : payload.existenceName());
        buf.writeBoolean(payload.hideFromTab());
    }
}
