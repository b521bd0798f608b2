/*
 * Triggers an emote effect on a living entity for nearby clients. send takes a target and kind on
 * the server and builds a packet with the target's entity id and a fresh random seed. It sends
 * that packet to players within RANGE of the target, and handle hands it to LifeEmoteClient on the
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LifeEmoteClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 생명 감정 표현 연출 트리거. 대상 주변 48블록 안의 플레이어에게 전송된다.
 */
public record LifeEmoteFxPacket(int targetId, int kind, long seed) implements CustomPacketPayload {

    private static final double RANGE = 48.0;

    public static final Type<LifeEmoteFxPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "life_emote_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LifeEmoteFxPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.targetId);
                buf.writeVarInt(p.kind);
                buf.writeLong(p.seed);
            },
            buf -> new LifeEmoteFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readLong())
        );

    /** 서버 레벨에 있는 대상일 때만 보낸다. */
    public static void send(LivingEntity target, int kind) {
        // When called with a client-side entity this returns without sending, because only a
        // ServerLevel can distribute packets here and supply the random source.
        if (!(target.level() instanceof ServerLevel level)) return;
        // The seed is drawn once per call and placed in a single packet, so every receiving player
        // gets the same value.
        PacketDistributor.sendToPlayersNear(
            level, null, target.getX(), target.getY(), target.getZ(), RANGE,
            new LifeEmoteFxPacket(target.getId(), kind, level.getRandom().nextLong())
        );
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LifeEmoteClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
