/*
 * Carries one deliverer visual effect from the server to nearby clients as a flat record of ids,
 * two points and numeric parameters whose meaning depends on the kind. The server calls send,
 * which cleans up a few fields and broadcasts to every player within RANGE of point a. The stream
 * codec writes the fields in a fixed order, and the reader rebuilds them in that same order. On
 * the client, handle queues DelivererClient.handle onto the main thread, where a() and b() turn
 * the coordinate triples back into vectors.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DelivererClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * One deliverer visual, routed by {@link #kind}. Fields are reused per kind:
 * {@code ax/ay/az} and {@code bx/by/bz} are two points, {@code size} a scalar scale,
 * {@code life} an effect duration, {@code color} RGB, {@code extra} a free non-negative value
 * and {@code seed} feeds decorative randomness.
 */
public record DelivererFxPacket(int entityId, int targetId, int kind,
                                double ax, double ay, double az,
                                double bx, double by, double bz,
                                float size, int life, int color, int extra, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes travel as plain var-ints, so each number must mean the same effect on server and
     * client; a renumbered code changes which effect the receiving side picks.
     */
    public static final int FORM = 0;
    public static final int DOME = 1;
    public static final int EDICT = 2;
    public static final int EDICT_END = 3;
    public static final int END = 4;
    public static final int SLASH = 5;
    public static final int BURST = 6;
    public static final int DASH = 7;
    public static final int BOLT = 8;
    public static final int DOME_MOVE = 9;
    public static final int ROAD = 10;
    public static final int CHARIOT = 11;
    public static final int GIFT = 12;
    public static final int CHAINS = 13;
    public static final int METEOR = 14;
    public static final int FINAL = 15;
    public static final int AUTHORITY = 16;

    /**
     * Broadcast radius in blocks around point a, not around the owner; a player 161 blocks from a
     * receives nothing, wherever the owner stands.
     */
    private static final double RANGE = 160.0;

    public static final Type<DelivererFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deliverer_fx"));

    // targetId is shifted by one on the wire so that -1 (no target) encodes as a small var-int
    public static final StreamCodec<RegistryFriendlyByteBuf, DelivererFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Fields carry no tags, so this write order must match the reader's constructor
                // arguments one for one; swapping two writes silently swaps the values on the
                // client.
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.targetId + 1);
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                buf.writeVarInt(p.life);
                // A 24-bit colour such as 0xFFFFFF would take four var-int bytes, the same size as
                // this fixed int.
                buf.writeInt(p.color);
                buf.writeVarInt(p.extra);
                buf.writeLong(p.seed);
            },
            buf -> new DelivererFxPacket(buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readLong()));

    public static void send(Entity owner, int targetId, int kind, Vec3 a, Vec3 b,
                            float size, int life, int color, int extra, long seed) {
        // Only a server level can broadcast; on a client-side level the call does nothing.
        if (owner.level() instanceof ServerLevel level) {
            // A negative var-int always costs five bytes, and extra is meant to be non-negative,
            // so life and extra are clamped at zero; the colour keeps only its low 24 bits, so
            // 0xFF112233 becomes 0x112233.
            PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                    new DelivererFxPacket(owner.getId(), targetId, kind, a.x, a.y, a.z, b.x, b.y, b.z,
                            size, Math.max(0, life), color & 0xFFFFFF, Math.max(0, extra), seed));
        }
    }

    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        // Payload handlers run off the main thread, so the client handler is queued to run on it.
        ctx.enqueueWork(() -> DelivererClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
