package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.life.LifeTalk;
import com.github.ixrotro.trnightmare.feature.life.PlayerSocial;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client → server: a talk action on the subordinate entity, or the player, with the given id. */
public record SubordinateTalkPacket(int entityId, int action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SubordinateTalkPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "subordinate_talk"));
    /**
     * Two varints: the entity id, then the action. Values under 128 take one byte each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubordinateTalkPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.entityId); buf.writeVarInt(p.action); },
            buf -> new SubordinateTalkPacket(buf.readVarInt(), buf.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        // Runs on the server thread. entityId and action are passed on as sent; this packet checks
        // neither.
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Only a server-side player is handled; anything else drops the packet silently. A
            // player target goes to the player-to-player side, any other entity to LifeTalk.
            if (!(p instanceof ServerPlayer sp)) return;
            if (sp.level().getEntity(entityId) instanceof ServerPlayer other) PlayerSocial.handle(sp, other, action);
            else LifeTalk.handle(sp, entityId, action);
        });
    }
}
