/*
 * Delivers one numbered piece of a named file from a client to the server. The codec writes the
 * name, the piece's index, the total piece count and the raw bytes, and reads them back in the
 * same order. handle() then passes all four to BlueprintUploads.receive on the server thread, only
 * when the sender is a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.nation.BlueprintUploads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record BlueprintUploadPayload(
        String fileName,
        int index,
        int total,
        byte[] data
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BlueprintUploadPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "trnightmare",
                            "blueprint_upload"));

    /**
     * This character cap applies to the file name on both encode and decode, so the two sides
     * cannot disagree on it.
     */
    private static final int MAX_NAME = 128;

    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintUploadPayload>
            STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.fileName(), MAX_NAME);
                        buf.writeVarInt(pkt.index());
                        buf.writeVarInt(pkt.total());
                        buf.writeByteArray(pkt.data());
                    },
                    buf -> new BlueprintUploadPayload(
                            buf.readUtf(MAX_NAME),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readByteArray(24 * 1024)
                    )
            );

    @Override
    public CustomPacketPayload.@NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) { return; }
            BlueprintUploads.receive(player, fileName, index, total, data);
        });
    }
}
