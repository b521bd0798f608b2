/*
 * Reports a choice made on a golem wheel from client to server. The codec packs a mode number and
 * a single flag. handle() queues GolemancerSkill.command with the sending player on the server
 * thread and passes both values through unchanged.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.extra.GolemancerSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record GolemWheelSelectPacket(int mode, boolean single) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GolemWheelSelectPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "golem_wheel_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GolemWheelSelectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.mode);
                        // A boolean takes one byte. readBoolean on the decode side must follow
                        // readVarInt in this same order, or decoding misreads the stream.
                        buf.writeBoolean(p.single);
                    },
                    buf -> new GolemWheelSelectPacket(buf.readVarInt(), buf.readBoolean()));

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The instanceof check filters out non-server players and also binds the typed
                // player that command receives.
                GolemancerSkill.command(player, mode, single);
            }
        });
    }
}
