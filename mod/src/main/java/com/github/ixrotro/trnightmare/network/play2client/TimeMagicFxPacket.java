/*
 * Describes one visual event from the time magic abilities and broadcasts it to clients near a
 * point. Kind selects among cast, acceleration, field, lock, rewind, echo, entropy and stop
 * effects, and some of these also have a separate end or hit kind. The other fields carry caster
 * and target ids, endpoints, a duration, two floats, a seed and an optional path of points. Server
 * code calls send, and each receiving client queues TimeMagicClient.handle on the main thread with
 * the decoded packet.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TimeMagicClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 时间系魔法视觉广播：施法 / 加速 / 领域 / 锁定 / 回溯 / 回响 / 熵增 / 暂停。
 *
 * path 为附带的轨迹折线，统一 seed 保证多端确定性一致。
 */
public record TimeMagicFxPacket(
        int kind,
        int casterId,
        int targetId,
        Vec3 start,
        Vec3 end,
        int duration,
        float value,
        float extra,
        long seed,
        List<Vec3> path    // 轨迹折线，最多同步 MAX_PATH 个点
) implements CustomPacketPayload {

    /**
     * Kinds are sent as plain VarInts, so their numbers must match on both sides; renumbering one
     * side alone makes the client handle a different effect.
     */
    public static final int CAST = 0;
    public static final int ACCELERATE = 1;
    public static final int ACCELERATE_END = 2;
    public static final int FIELD = 3;
    public static final int LOCK = 4;
    public static final int REWIND = 5;
    public static final int ECHO = 6;
    public static final int ECHO_HIT = 7;
    public static final int ECHO_END = 8;
    public static final int ENTROPY = 9;
    public static final int ENTROPY_END = 10;
    public static final int STOP = 11;
    public static final int STOP_END = 12;

    /**
     * Broadcast radius in blocks around the point passed to send, which is wider than the 128 used
     * by TakeOverFxPacket.
     */
    private static final double RANGE = 192.0D;
    /**
     * Cap on path points, applied when writing and again when reading.
     */
    private static final int MAX_PATH = 64;

    public static final Type<TimeMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "time_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimeMagicFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeFloat(p.extra);
                buf.writeLong(p.seed);
                // Only the first MAX_PATH points are sent: a 100-point path arrives with 64
                // points. The count written equals the number of points that follow, so the reader
                // stays aligned.
                int n = Math.min(MAX_PATH, p.path.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) buf.writeVec3(p.path.get(i));
            },
            (buf) -> {
                int kind = buf.readVarInt();
                int caster = buf.readVarInt();
                int target = buf.readVarInt();
                Vec3 start = buf.readVec3();
                Vec3 end = buf.readVec3();
                int duration = buf.readVarInt();
                float value = buf.readFloat();
                float extra = buf.readFloat();
                long seed = buf.readLong();
                // The upper clamp matches the writer, so a packet from this encoder is read in
                // full and the list allocation stays bounded.
                int n = Math.min(MAX_PATH, buf.readVarInt());
                List<Vec3> path = new ArrayList<>(n);
                for (int i = 0; i < n; i++) path.add(buf.readVec3());
                return new TimeMagicFxPacket(kind, caster, target, start, end, duration, value, extra, seed, path);
            });

    /** 无 path 的构造，path 为空表 */
    public TimeMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                             int duration, float value, float extra, long seed) {
        // For events with no path. List.of() gives an empty list, so the encoder writes a count of
        // zero and no points.
        this(kind, casterId, targetId, start, end, duration, value, extra, seed, List.of());
    }

    public static void send(ServerLevel level, Vec3 at, TimeMagicFxPacket packet) {
        // Passing null as the excluded player includes every player inside RANGE.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext context) {
        // Hands the whole decoded packet to the client handler on the main thread.
        context.enqueueWork(() -> TimeMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
