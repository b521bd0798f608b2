/*
 * Carries a nation book action from client to server: a numeric action code, one text field, x and
 * z coordinates, and a page number. On the main thread the handler passes these unchanged to
 * NationBook.handleAction, and only for server players. This payload assigns no meaning to the
 * code or to the other fields.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.nation.NationBook;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NationBookActionPayload(int action, String text, int x, int z, int page)
        implements CustomPacketPayload {
    public static final Type<NationBookActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "nation_book_action"));
    /**
     * This cap applies on both sides. Text over 64 characters fails to encode and is also rejected
     * when decoding.
     */
    private static final int MAX_TEXT = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, NationBookActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The fields are written in the order the reader consumes them: action, text, x,
                // z, page.
                buf.writeVarInt(pkt.action());
                buf.writeUtf(pkt.text(), MAX_TEXT);
                buf.writeVarInt(pkt.x());
                buf.writeVarInt(pkt.z());
                buf.writeVarInt(pkt.page());
            },
            buf -> new NationBookActionPayload(buf.readVarInt(), buf.readUtf(MAX_TEXT),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            // Only a server player's actions are applied; any other player type is ignored.
            if (playerEntity instanceof ServerPlayer player) {
                NationBook.handleAction(player, action, text, x, z, page);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
