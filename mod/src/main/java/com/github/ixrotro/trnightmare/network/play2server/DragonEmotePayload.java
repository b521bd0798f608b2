/*
 * Asks the server to play a dragon-form emote for the sending player. The single kind number is
 * encoded as a VarInt and decoded back into a new payload. On the server thread, it is forwarded
 * with the player to DragonFormEvents.emote.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.event.DragonFormEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record DragonEmotePayload(int kind) implements CustomPacketPayload {

    /**
     * This is a named kind value of -1. VarInt round-trips negatives too, though each one takes
     * five bytes on the wire instead of one.
     */
    public static final int REST = -1;

    public static final CustomPacketPayload.Type<DragonEmotePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_emote"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DragonEmotePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.kind());
                    },
                    buf -> new DragonEmotePayload(buf.readVarInt()));

    @Override
    public CustomPacketPayload.@NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The call runs only for a ServerPlayer; otherwise the queued work does nothing.
                DragonFormEvents.emote(player, kind);
            }
        });
    }
}
