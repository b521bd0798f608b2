/*
 * Carries a menu mode and a skill id from the client to the server. On the server thread it passes
 * both unchanged to NodensSkillMenuServerLogic.execute, and only for server players. This class
 * does no validation of either value, so any checks on them are the job of that logic.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.logic.NodensSkillMenuServerLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * menuMode is an integer whose meaning is defined by NodensSkillMenuServerLogic; skillId is the
 * skill the client chose.
 */
public record RequestNodensSkillMenuPacket(int menuMode, ResourceLocation skillId) implements CustomPacketPayload {
    public static final Type<RequestNodensSkillMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "nodens_skill_menu"));
    /**
     * The mode is written as a var int before the skill id, and decoding reads them in that same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestNodensSkillMenuPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeVarInt(packet.menuMode());
                        ResourceLocation.STREAM_CODEC.encode(buf, packet.skillId());
                    },
                    buf -> new RequestNodensSkillMenuPacket(buf.readVarInt(), ResourceLocation.STREAM_CODEC.decode(buf))
            );

    /**
     * The work is queued onto the server thread; a context player that is not a ServerPlayer
     * causes nothing to run.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player maybePlayer = ctx.player();
            if (maybePlayer instanceof ServerPlayer sp) {
                NodensSkillMenuServerLogic.execute(sp, menuMode, skillId);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
