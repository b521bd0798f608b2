/*
 * Describes one Triskelion visual effect: a kind, a lifetime, start and end points, size, power
 * and a random seed. It is sent from the server either to nearby players or to one player, and the
 * client handler draws it on the main thread. send broadcasts around the start point with a fresh
 * random seed. sendTo targets a single player with a seed derived from the two ids.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TriskelionClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * トリスケリオンの演出同期。クライアント側({@code TriskelionClient})が演出を描く。
 */
public record TriskelionFxPacket(int entityId, int targetId, int kind, int life,
                                 double x, double y, double z,
                                 double ex, double ey, double ez,
                                 float size, float power,
                                 long seed) implements CustomPacketPayload {

    /**
     * Effect kinds carried in the kind field; the client handler decides what each one draws.
     */
    public static final int SIGIL = 0;
    public static final int BENEDICTION = 1;
    public static final int PURIFICATION = 2;
    public static final int SANCTUARY = 3;
    public static final int MERCY = 4;
    public static final int FORESIGHT = 5;
    public static final int EYES = 6;
    public static final int BLOOM = 7;

    /**
     * Minimum broadcast radius in blocks used by send.
     */
    private static final double RANGE = 96.0;

    public static final Type<TriskelionFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "triskelion_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TriskelionFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Ids, kind and life go out as VarInts, which stay short for small non-negative
                // values; coordinates, size, power and seed are written at full width.
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.targetId);
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.life);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeDouble(p.ex);
                buf.writeDouble(p.ey);
                buf.writeDouble(p.ez);
                buf.writeFloat(p.size);
                buf.writeFloat(p.power);
                buf.writeLong(p.seed);
            },
            buf -> new TriskelionFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readLong())
    );

    /** 始点の近傍にいるプレイヤーへ送る(範囲はRANGEとsizeの4倍の大きい方)。 */
    public static void send(ServerLevel level, int entityId, int targetId, int kind, int life,
                            Vec3 from, Vec3 to, float size, float power) {
        // Passing null as the excluded player means nobody near the start point is skipped. The
        // radius grows with size, e.g. size 30 gives max(96, 120) = 120 blocks.
        PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z,
                Math.max(RANGE, size * 4.0),
                new TriskelionFxPacket(entityId, targetId, kind, life,
                        from.x, from.y, from.z, to.x, to.y, to.z, size, power, level.getRandom().nextLong()));
    }

    /** 1人だけに送る。seedはentityIdとtargetIdから決まる。 */
    public static void sendTo(ServerPlayer player, int entityId, int targetId,
                              int kind, int life, Vec3 at, float size, float power) {
        // Start and end are set to the same point, and the seed is fixed by the ids, e.g. entityId
        // 10 and targetId 3 give 10*31+3 = 313. Repeated sends for the same pair therefore carry
        // the same seed.
        PacketDistributor.sendToPlayer(player,
                new TriskelionFxPacket(entityId, targetId, kind, life,
                        at.x, at.y, at.z, at.x, at.y, at.z, size, power, entityId * 31L + targetId));
    }

    public void handle(IPayloadContext ctx) {
        // Runs the client handler on the main thread rather than on the network thread.
        ctx.enqueueWork(() -> TriskelionClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
