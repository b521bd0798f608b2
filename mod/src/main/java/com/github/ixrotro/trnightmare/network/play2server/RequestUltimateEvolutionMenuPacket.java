/*
 * Asks the server to open the ultimate evolution menu for the sending player. The packet has no
 * fields, so the codec writes nothing and decodes a fresh empty instance. handle runs on the
 * server thread and leaves every check to UltimateEvolutionMenuHelper.openMenu.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client asks the server to open the ultimate evolution menu.
 */
public record RequestUltimateEvolutionMenuPacket() implements CustomPacketPayload {

    public static final Type<RequestUltimateEvolutionMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_evolution_menu"));

    /**
     * The writer is empty because the payload type alone identifies the request, and the reader
     * consumes no bytes to match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestUltimateEvolutionMenuPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                    },
                    buf -> new RequestUltimateEvolutionMenuPacket());

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer can have a menu opened, so anything else returns without effect.
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            UltimateEvolutionMenuHelper.openMenu(player);
        });
    }
}
