/*
 * Sends a radial menu choice from client to server and hands the whole packet to
 * RadialSelectHandlers on the main thread, only when the sender is a server player. Beyond the
 * menu id and keys, the packet carries a commit flag. Which handler acts, and what commit changes,
 * is left to RadialSelectHandlers.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client -> server selection from a radial menu, identified by menu id and inner/outer keys.
 */
public record RadialSelectPacket(ResourceLocation menu, String inner, String outer, boolean commit)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RadialSelectPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "radial_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadialSelectPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeResourceLocation(p.menu); buf.writeUtf(p.inner, 64); buf.writeUtf(p.outer, 64); buf.writeBoolean(p.commit); },
            buf -> new RadialSelectPacket(buf.readResourceLocation(), buf.readUtf(64), buf.readUtf(64), buf.readBoolean()));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            if (playerEntity instanceof ServerPlayer player) {
                // The whole packet is passed on, so a handler can read menu, inner, outer and
                // commit itself.
                RadialSelectHandlers.handle(player, this);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
