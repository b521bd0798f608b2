/*
 * Carries one lightning effect, or one entity's state flags, from the server to clients. On the
 * server, send broadcasts an effect with endpoints a and b to players near a, and its shorter
 * overload draws the seed from the entity's random source. The state method instead pushes flag
 * bits to players tracking the entity and to the entity itself. On arrival, handle queues
 * DivineLightningClient.handle on the client's main thread, and that method reads kind to decide
 * how the other fields are used.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DivineLightningClient;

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
 * 신의 번개 계열 FX를 클라이언트에서 그리라고 내려 보내는 패킷.
 *
 * 좌표 A=시작점, B=끝점. size/life/seed는 kind별로 {@link DivineLightningClient}가 해석한다.
 * {@link #STATE} 패킷은 좌표를 쓰지 않고 life 자리에 상태 비트를 싣는다.
 */
public record DivineLightningFxPacket(int entityId, int kind,
                                      double ax, double ay, double az,
                                      double bx, double by, double bz,
                                      float size, int life, long seed) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 5 are sent as a VarInt and compared on the client, so each value must keep
     * its number for both sides to agree.
     */
    public static final int SPEAR = 0;

    public static final int ROD = 1;

    public static final int ZAP = 2;

    public static final int SAIGA = 3;

    public static final int ARC = 4;

    /** 엔티티 상태 동기화 — life 자리에 STATE_* 비트를 싣는다. */
    public static final int STATE = 5;

    /** {@link #STATE} 비트. */
    public static final int STATE_SCALES = 1;

    /** {@link #STATE} 비트. */
    public static final int STATE_EQUIP = 2;

    /** 전송 반경(블록). */
    private static final double RANGE = 160;

    public static final CustomPacketPayload.Type<DivineLightningFxPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_lightning_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineLightningFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The write order must match the reader's constructor argument order below. VarInt
                // keeps small ids and kinds short, but negative values take the full five bytes.
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                buf.writeDouble(p.bx); buf.writeDouble(p.by); buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                // For a STATE packet this VarInt holds the flag bits; for example, STATE_SCALES |
                // STATE_EQUIP gives 3.
                buf.writeVarInt(p.life);
                buf.writeLong(p.seed);
            },
            buf -> new DivineLightningFxPacket(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readLong()
            )
    );

    /** 서버에서 a 지점 160블록 이내 플레이어에게 전송한다. */
    public static void send(LivingEntity entity, int kind, Vec3 a, Vec3 b, float size, int life, long seed) {
        if (entity.level() instanceof ServerLevel level) {
            // Passing null as the excluded player means no one near a is skipped. Point b travels
            // only as data and does not affect who receives the packet.
            PacketDistributor.sendToPlayersNear(
                    level, null,
                    a.x, a.y, a.z, RANGE,
                    new DivineLightningFxPacket(entity.getId(), kind, a.x, a.y, a.z, b.x, b.y, b.z, size, life, seed)
            );
        }
    }

    /** 시드를 엔티티 난수로 채우는 오버로드. */
    public static void send(LivingEntity entity, int kind, Vec3 a, Vec3 b, float size, int life) {
        // The seed is drawn once on the server and shipped, so every receiving client starts from
        // the same value.
        send(entity, kind, a, b, size, life, entity.getRandom().nextLong());
    }

    /**
     * {@code kind == STATE} 전용 발신 — 엔티티를 추적하는 플레이어와 본인에게 상태 비트만 보낸다(좌표/size는 미사용).
     * 수신은 {@link DivineLightningClient#handle}.
     */
    public static void state(LivingEntity entity, int bits) {
        if (entity.level() instanceof ServerLevel) {
            // Unlike the radius used by send, tracking-based delivery reaches whoever tracks the
            // entity, plus the entity itself when it is a player. All coordinates, size and seed
            // are fixed at zero.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new DivineLightningFxPacket(entity.getId(), STATE, 0, 0, 0, 0, 0, 0, 0, bits, 0));
        }
    }

    public Vec3 a() { return new Vec3(ax, ay, az); }

    public Vec3 b() { return new Vec3(bx, by, bz); }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DivineLightningClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
