/*
 * Sends a cosmetic action from client to server as three integers. On the server thread, handle()
 * passes them with the sending player to CosmeticOptions.handle. The numbers are passed through
 * untouched, and what action, target and value mean is decided there.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticOptions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record CosmeticActionPacket(int action, int target, int value) implements CustomPacketPayload {

    public static final Type<CosmeticActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cosmetic_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // VarInts keep small non-negative numbers to one byte, and the read side
                        // must take the three values in this same order.
                        buf.writeVarInt(p.action);
                        buf.writeVarInt(p.target);
                        buf.writeVarInt(p.value);
                    },
                    buf -> new CosmeticActionPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Packets whose context player is not a ServerPlayer are dropped without any
                // reply.
                CosmeticOptions.handle(player, action, target, value);
            }
        });
    }
}
