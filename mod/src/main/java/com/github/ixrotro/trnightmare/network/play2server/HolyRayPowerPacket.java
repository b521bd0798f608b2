/*
 * Sends a holy ray power level, as a percent, from client to server. The integer is written as a
 * VarInt and rebuilt into a payload on arrival. It is then handed with the sender to
 * HolyRayMagic.setPower on the server thread.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.magic.holy.HolyRayMagic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record HolyRayPowerPacket(int percent) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HolyRayPowerPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_ray_power"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HolyRayPowerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // This payload does no range check, so whatever integer the client sends
                        // reaches setPower as decoded.
                        buf.writeVarInt(p.percent);
                    },
                    buf -> new HolyRayPowerPacket(buf.readVarInt()));

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // enqueueWork defers the call to the server thread, so setPower runs alongside
                // normal game logic rather than on the network thread.
                HolyRayMagic.setPower(player, percent);
            }
        });
    }
}
