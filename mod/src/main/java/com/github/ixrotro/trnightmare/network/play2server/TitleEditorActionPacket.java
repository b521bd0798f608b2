/*
 * Sends one title editor action to the server: an action code, an id string of at most MAX_ID
 * characters and a payload of at most MAX_PAYLOAD characters. writeUtf and readUtf enforce both
 * limits, so an oversized string fails to encode or decode rather than being cut. handle runs on
 * the server thread and passes the three fields to TitleEditor.handle unchanged.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.title.TitleEditor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server actions for the title editor, handled by {@link TitleEditor}.
 * {@code payload} is always bounded by {@value #MAX_PAYLOAD} characters.
 */
public record TitleEditorActionPacket(int action, String id, String payload) implements CustomPacketPayload {

    /** Bounds each string so a client can't bloat the packet. */
    private static final int MAX_ID = 128;
    /**
     * Public, unlike MAX_ID, so the limit can be read outside this record.
     */
    public static final int MAX_PAYLOAD = 30_000;

    public static final Type<TitleEditorActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "title_editor_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TitleEditorActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        buf.writeUtf(p.id, MAX_ID);
                        // The limit counts characters, not bytes. A UTF-8 character can take up to
                        // three bytes, so a full 30,000-character payload can occupy up to 90,000
                        // bytes.
                        buf.writeUtf(p.payload, MAX_PAYLOAD);
                    },
                    buf -> new TitleEditorActionPacket(buf.readVarInt(), buf.readUtf(MAX_ID), buf.readUtf(MAX_PAYLOAD))
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // action is not range-checked here; TitleEditor.handle receives whatever int the
            // client sent.
            TitleEditor.handle(player, action, id, payload);
        });
    }
}
