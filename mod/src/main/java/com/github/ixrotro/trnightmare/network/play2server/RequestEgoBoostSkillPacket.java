/*
 * Sends a client request to the server to apply an ego boost to one skill, with a host named by
 * UUID. writePacket emits the UUID first and the skill id second, and readPacket reads them back
 * in that same order. handle defers to the game thread and calls
 * DivineWisdomCoreHelper.tryApplyEgoBoost only when the sender is a ServerPlayer.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RequestEgoBoostSkillPacket(UUID hostUuid, ResourceLocation skillId) implements CustomPacketPayload {
    public static final Type<RequestEgoBoostSkillPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "ego_boost_skill"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestEgoBoostSkillPacket> STREAM_CODEC = StreamCodec.of(
            RequestEgoBoostSkillPacket::writePacket, RequestEgoBoostSkillPacket::readPacket
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player rawPlayer = ctx.player();
            if (rawPlayer instanceof ServerPlayer sp) {
                // The helper takes skillId before hostUuid, the reverse of the record's component
                // order, so keep the arguments in this order when editing.
                DivineWisdomCoreHelper.tryApplyEgoBoost(sp, skillId, hostUuid);
            }
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static RequestEgoBoostSkillPacket readPacket(RegistryFriendlyByteBuf buf) {
        return new RequestEgoBoostSkillPacket(buf.readUUID(), ResourceLocation.STREAM_CODEC.decode(buf));
    }

    private static void writePacket(RegistryFriendlyByteBuf buf, RequestEgoBoostSkillPacket p) {
        // writeUUID emits the UUID as two fixed longs, always 16 bytes, which readUUID consumes at
        // the start of readPacket.
        buf.writeUUID(p.hostUuid());
        ResourceLocation.STREAM_CODEC.encode(buf, p.skillId());
    }
}
