/*
 * Streams one frame of control input for a controlled entity from client to server: forward and
 * strafe amounts, jump, yaw, pitch and attack. Every decoded packet is handed on the main thread
 * to both VentriloquistHelper and NemesisPossession, in that order, with identical arguments. Each
 * helper therefore sees every input frame from a server player.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.nemesis.NemesisPossession;
import com.github.ixrotro.trnightmare.feature.golemancy.VentriloquistHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record PuppetInputPacket(float forward, float strafe, boolean jump,
                                float yaw, float pitch, boolean attack) implements CustomPacketPayload {
    public static final Type<PuppetInputPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "puppet_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PuppetInputPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The four floats are sent as raw four-byte values, so they arrive without
                // rounding. Booleans are single bytes. The reader must repeat the order forward,
                // strafe, jump, yaw, pitch, attack.
                buf.writeFloat(p.forward);
                buf.writeFloat(p.strafe);
                buf.writeBoolean(p.jump);
                buf.writeFloat(p.yaw);
                buf.writeFloat(p.pitch);
                buf.writeBoolean(p.attack);
            },
            buf -> new PuppetInputPacket(buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean())
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            if (playerEntity instanceof ServerPlayer player) {
                // Both helpers are called for every packet. This class does not pick between them.
                VentriloquistHelper.input(player, forward, strafe, jump, yaw, pitch, attack);
                NemesisPossession.input(player, forward, strafe, jump, yaw, pitch, attack);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
