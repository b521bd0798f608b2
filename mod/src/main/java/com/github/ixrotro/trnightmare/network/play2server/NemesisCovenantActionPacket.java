/*
 * Sends a covenant request from client to server as an int action code, a member UUID and a skill
 * string. The handler forwards all three unchanged to NemesisHelper.action on the main thread for
 * server players. The public constants name the codes a sender may use.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.nemesis.NemesisHelper;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NemesisCovenantActionPacket(int action, UUID member, String skill) implements CustomPacketPayload {
    /**
     * These four codes are the values a sender is expected to put in action. The decoder accepts
     * any int, and interpreting it is left to NemesisHelper.
     */
    public static final int SUMMON = 0;
    public static final int REJECT = 1;
    public static final int BESTOW = 2;
    public static final int REFRESH = 3;

    public static final CustomPacketPayload.Type<NemesisCovenantActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "nemesis_covenant_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NemesisCovenantActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The record's fields are read directly. The order is action, member,
                        // skill, and the reader must match it.
                        buf.writeVarInt(p.action);
                        buf.writeUUID(p.member);
                        // The skill string is limited to 256 characters both ways. A longer string
                        // fails encoding or decoding.
                        buf.writeUtf(p.skill, 256);
                    },
                    buf -> new NemesisCovenantActionPacket(buf.readVarInt(), buf.readUUID(), buf.readUtf(256))
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            if (playerEntity instanceof ServerPlayer player) {
                NemesisHelper.action(player, action, member, skill);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
