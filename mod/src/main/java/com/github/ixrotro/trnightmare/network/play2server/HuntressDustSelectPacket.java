/*
 * Sends the client's choice of dust for HuntressSkill to the server. The codec carries one VarInt
 * dust number. handle() forwards it with the sending player to HuntressSkill.selectDust once the
 * server thread runs the queued work.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.HuntressSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record HuntressDustSelectPacket(int dust) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HuntressDustSelectPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "huntress_dust_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HuntressDustSelectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // One VarInt is the whole payload, and decode reads exactly that back. Any
                        // change to the field list needs both lambdas updated together.
                        buf.writeVarInt(p.dust);
                    },
                    buf -> new HuntressDustSelectPacket(buf.readVarInt()));

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Non-server players are skipped without reply.
                HuntressSkill.selectDust(player, dust);
            }
        });
    }
}
