/*
 * Reports an in-air jump press for Sky Walk. The codec moves one varint, and the handler, queued
 * onto the main thread, hands the sending server player to SkyWalkSkill.tryAirJump, which decides
 * whether the jump happens.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.battlewill.SkyWalkSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client reports an in-air jump input for Sky Walk. */
public record SkyWalkJumpPacket(int nonce)
        implements CustomPacketPayload {

    public static final Type<SkyWalkJumpPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sky_walk_jump"));

    /**
     * The nonce is written as a varint, so small non-negative values take one byte while negative
     * ones always take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkyWalkJumpPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.nonce),
                    buf -> new SkyWalkJumpPacket(buf.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player currentPlayer = ctx.player();
            // Packets whose context player is not a ServerPlayer are dropped with no reply.
            if (!(currentPlayer instanceof ServerPlayer player)) return;
            SkyWalkSkill.tryAirJump(player);
        });
    }
}
