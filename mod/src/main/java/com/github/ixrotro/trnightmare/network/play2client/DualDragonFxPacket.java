/*
 * Carries one dual dragon effect, or a caster's state flags, from the server to clients. The send
 * method broadcasts a caller-built record to players within 160 blocks of a chosen point. The
 * state method pushes flag bits to players tracking the entity and to the entity itself. The codec
 * writes the nine components in declaration order, three of them points via writeVec3, and handle
 * queues DualDragonClient.handle on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DualDragonClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 듀얼 드래곤 FX를 클라이언트에서 그리라고 내려 보내는 패킷 — 수신은 {@link DualDragonClient#handle}.
 *
 * {@link #STATE} 패킷은 duration 자리에 STATE_* 비트를 싣는다.
 */
public record DualDragonFxPacket(int kind, int casterId, int targetId, Vec3 a, Vec3 b, Vec3 c, int duration, float value, long seed) implements CustomPacketPayload {

    /**
     * Kind 0 is reserved for state packets. Effect kinds run from 1 to 9 and are sent as a VarInt.
     */
    public static final int STATE = 0;
    public static final int ENTER = 1;
    public static final int FLAME_ARC = 2;
    public static final int FLAME_ROAR = 3;
    public static final int FLAME_HIT = 4;
    public static final int SHADOW_ROAR = 5;
    public static final int SHADOW_SPIKE = 6;
    public static final int SHADOW_DASH = 7;
    public static final int FANG = 8;
    public static final int FANG_BLAST = 9;

    /**
     * The two flags are separate bits, so STATE_FLAME | STATE_IRON_SHADOW gives 3 and marks both
     * at once.
     */
    public static final int STATE_FLAME = 1;
    public static final int STATE_IRON_SHADOW = 2;

    private static final double RANGE = 160.0;

    public static final Type<DualDragonFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "dual_dragon_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DualDragonFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.a);
                buf.writeVec3(p.b);
                buf.writeVec3(p.c);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new DualDragonFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong())
    );

    public static void send(ServerLevel level, Vec3 at, DualDragonFxPacket packet) {
        // The point at only chooses the recipients; it is not written into the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** 엔티티를 추적하는 플레이어와 본인에게 상태 비트(duration 자리)를 보낸다. */
    public static void state(LivingEntity entity, int flags) {
        if (entity.level() instanceof ServerLevel) {
            // The flags ride in the duration slot. All three points are fixed at Vec3.ZERO,
            // targetId at -1, and value and seed at zero.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new DualDragonFxPacket(STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, flags, 0, 0L));
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DualDragonClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
