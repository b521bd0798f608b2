/*
 * Carries a size change for the universal shapeshift skill from client to server. The codec moves
 * one signed double as eight raw bytes, and the handler, queued onto the main server thread,
 * passes it with the sending player to UniversalShapeshiftSkill.handleSizeScroll.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.extra.UniversalShapeshiftSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ShapeshiftSizeAdjustPacket(double delta) implements CustomPacketPayload {
    public static final Type<ShapeshiftSizeAdjustPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "shapeshift_size_adjust"));
    /**
     * The double is written and read bit for bit, so any value the client sends, including a
     * negative, NaN or infinite one, reaches the handler unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapeshiftSizeAdjustPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeDouble(p.delta()), buf -> new ShapeshiftSizeAdjustPacket(buf.readDouble()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player currentPlayer = ctx.player();
            // Any context player that is not a ServerPlayer drops the packet without a reply.
            if (!(currentPlayer instanceof ServerPlayer sp)) return;
            UniversalShapeshiftSkill.handleSizeScroll(sp, delta);
        });
    }
}
