/*
 * Sends a nation panel action with a numeric code, a text field and a block position from client
 * to server. The handler forwards them unchanged to NationHalls.handle on the main thread, and
 * only when the sender is a server player. What the code, text and position mean is decided
 * entirely by NationHalls.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.nation.NationHalls;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NationPanelActionPayload(int action, String text, BlockPos pos) implements CustomPacketPayload {
    public static final Type<NationPanelActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "nation_panel_action"));

    /**
     * The text cap is 128 characters, enforced on both write and read. Longer text makes encoding
     * or decoding fail.
     */
    private static final int MAX_TEXT = 128;

    public static final StreamCodec<RegistryFriendlyByteBuf, NationPanelActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeVarInt(pkt.action());
                buf.writeUtf(pkt.text(), MAX_TEXT);
                // writeBlockPos packs the three coordinates into one long, and readBlockPos
                // unpacks them in the reader below.
                buf.writeBlockPos(pkt.pos());
            },
            buf -> new NationPanelActionPayload(buf.readVarInt(), buf.readUtf(MAX_TEXT), buf.readBlockPos())
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            // Only a server player's actions are applied; any other player type is ignored.
            if (playerEntity instanceof ServerPlayer player) {
                NationHalls.handle(player, action, text, pos);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
