/*
 * Carries one dragon slayer effect, or a caster's state flags, from the server to clients. Callers
 * build the record themselves and pass it to send together with a broadcast point. Alternatively,
 * they call state to push flag bits to players tracking the entity and to the entity itself. The
 * codec writes the nine components in declaration order, and handle queues
 * DragonSlayerMagicClient.handle on the client's main thread, where kind decides how the remaining
 * fields are read.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DragonSlayerMagicClient;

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
 * 드래곤 슬레이어 마법 FX를 클라이언트에서 그리라고 내려 보내는 패킷 — 수신은 {@link DragonSlayerMagicClient#handle}.
 *
 * {@link #STATE} 패킷은 duration 자리에 STATE_* 비트를 싣는다.
 */
public record DragonSlayerFxPacket(int kind, int casterId, int targetId,
                                   Vec3 start, Vec3 end, int duration, float value, float extra, long seed) implements CustomPacketPayload {

    // ───── kind: 화염 ──────────────
    public static final int STATE = 0;
    /**
     * Fire kinds run from 1 to 9, with STATE taking 0. The lightning and sky groups start at 20
     * and 80, which leaves gaps between the groups.
     */
    public static final int FIRE_ROAR = 1;
    public static final int FIRE_FIST = 2;
    public static final int FIRE_WING = 3;
    public static final int FIRE_BALL = 4;
    public static final int FIRE_BALL_HIT = 5;
    public static final int FIRE_HORN = 6;
    public static final int FIRE_LOTUS = 7;
    public static final int FIRE_BURST = 8;
    public static final int FIRE_EAT = 9;

    // ───── kind: 번개 ──────────────
    public static final int BOLT_ROAR = 20;
    public static final int BOLT_CHAIN = 21;
    public static final int BOLT_JAW = 22;
    public static final int BOLT_BODY = 23;
    public static final int BOLT_SPEAR = 24;
    public static final int BOLT_SPEAR_END = 25;
    public static final int BOLT_MARK = 26;
    public static final int BOLT_STRIKE = 27;
    public static final int BOLT_DOME = 28;
    public static final int BOLT_IMPACT = 29;
    public static final int BOLT_EAT = 30;

    // ───── STATE 비트: 화염/번개 ────
    public static final int STATE_FIRE_FORCE = 1;
    public static final int STATE_LIGHTNING_FORCE = 2;
    public static final int STATE_CHARGE_FLAME = 4;
    public static final int STATE_CHARGE_LOTUS = 8;
    public static final int STATE_CHARGE_THUNDER = 16;

    // ───── kind: 하늘 ──────────────────────────
    public static final int SKY_ROAR = 80;
    public static final int SKY_CLAW = 81;
    public static final int SKY_WING = 82;
    public static final int SKY_FANG = 83;
    public static final int SKY_HEAL = 84;
    public static final int SKY_ENCHANT = 85;
    public static final int SKY_DRILL = 86;
    public static final int SKY_MILKY = 87;
    public static final int SKY_EAT = 88;
    public static final int SKY_GUST = 89;

    // ───── STATE 비트: 하늘 ──────────────────────────
    public static final int STATE_SKY_FORCE = 65536;
    /**
     * Together with STATE_SKY_FORCE, the sky bits span 1 << 16 through 1 << 21. They therefore
     * never overlap the fire and lightning bits 1 through 16 in the same int.
     */
    public static final int STATE_SKY_VERNIER = 131072;
    public static final int STATE_SKY_ARMS = 262144;
    public static final int STATE_SKY_ARMOR = 524288;
    public static final int STATE_CHARGE_MILKY = 1048576;
    public static final int STATE_CHARGE_DRILL = 2097152;

    // ───── STATE 비트: 강철/독 ─────────────────────────────────────
    public static final int STATE_IRON_FORCE = 67108864;
    /**
     * With STATE_IRON_FORCE at 1 << 26, this bit is 1 << 27, so every state bit stays below the
     * sign bit of the int.
     */
    public static final int STATE_POISON_FORCE = 134217728;

    private static final double RANGE = 160.0; // 전송 반경(블록)

    public static final Type<DragonSlayerFxPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_slayer_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonSlayerFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                // Each writeVec3 call sends three doubles, so every point costs 24 bytes. The
                // reader's readVec3 calls must stay in the same positions.
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeFloat(p.extra);
                buf.writeLong(p.seed);
            },
            buf -> new DragonSlayerFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readLong())
    );

    /** at 지점 160블록 이내 플레이어에게 전송한다. */
    public static void send(ServerLevel level, Vec3 at, DragonSlayerFxPacket packet) {
        // Because the level arrives as a ServerLevel, no type check is needed here. The point at
        // may differ from start or end, and it only decides who receives the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** 엔티티를 추적하는 플레이어와 본인에게 상태 비트(duration 자리)를 보낸다. */
    public static void state(LivingEntity entity, int bits) {
        if (entity.level() instanceof ServerLevel) {
            // A state packet fixes targetId at -1, both points at Vec3.ZERO, and value, extra and
            // seed at zero. Only the caster id and the bits in the duration slot vary.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new DragonSlayerFxPacket(STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, bits, 0, 0, 0L));
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DragonSlayerMagicClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
