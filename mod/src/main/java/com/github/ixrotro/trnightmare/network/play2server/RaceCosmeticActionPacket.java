/*
 * Sends a cosmetic change from client to server as a cosmetic key, an option index and a value. On
 * the main thread the handler passes them to CosmeticOptions.handleRace, but only for server
 * players. Nothing is checked here; ranges and key validity are left to CosmeticOptions.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticOptions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client -> server cosmetic customization. */
public record RaceCosmeticActionPacket(String cosmetic, int option, int value) implements CustomPacketPayload {
    public static final Type<RaceCosmeticActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "race_cosmetic_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RaceCosmeticActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeUtf(p.cosmetic); buf.writeVarInt(p.option); buf.writeVarInt(p.value); },
                    buf -> new RaceCosmeticActionPacket(buf.readUtf(), buf.readVarInt(), buf.readVarInt())
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            // Only a server player's requests are applied; any other player type is ignored.
            if (playerEntity instanceof ServerPlayer player) {
                CosmeticOptions.handleRace(player, cosmetic, option, value);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
