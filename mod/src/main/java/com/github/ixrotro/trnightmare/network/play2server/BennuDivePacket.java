/*
 * Carries an empty client-to-server request for Bennu's dive under the trnightmare:bennu_dive
 * payload type. The codec writes no bytes and decoding just builds a new instance, so the type
 * alone carries the meaning. On receipt, handle defers the work with enqueueWork and calls
 * ChironArts.dive only for a ServerPlayer for whom ChironCore.held returns non-null and
 * ChironCore.visage returns true.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron.ChironArts;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron.ChironCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client requests Bennu's dive. The server re-checks that a Chiron instance is
 * held and the visage is active before performing the dive.
 */
public record BennuDivePacket() implements CustomPacketPayload {

    public static final Type<BennuDivePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bennu_dive"));

    /**
     * Zero-byte encoding: the writer ignores the packet and the reader ignores the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BennuDivePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> { },
            buf -> new BennuDivePacket());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The checks run left to right, so held and visage are queried only once the sender is
            // known to be a ServerPlayer, and visage only when held is non-null.
            if (player instanceof ServerPlayer serverPlayer
                    && ChironCore.held(serverPlayer) != null
                    && ChironCore.visage(serverPlayer)) {
                ChironArts.dive(serverPlayer);
            }
        });
    }
}
