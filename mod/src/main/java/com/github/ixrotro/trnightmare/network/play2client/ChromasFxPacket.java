package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ChromasClient;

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
 * Chromas' effects, sent from the owner's id to players near point {@code a}. {@code kind} selects the
 * effect, {@code a} and {@code b} are two points, {@code targetId} is an optional target entity, and
 * {@code size}, {@code life}, {@code color} (24-bit RGB) and {@code extra} are interpreted per kind by the
 * client. {@code life} and {@code extra} are clamped to be non-negative before sending.
 */
public record ChromasFxPacket(int entityId, int targetId, int kind, double ax, double ay, double az,
                              double bx, double by, double bz, float size, int life, int color, int extra,
                              long seed)
        implements CustomPacketPayload {

    public static final int HANDS = 0;
    /**
     * Kinds 0..15 each fit in one var-int byte.
     */
    public static final int HANDS_END = 1;
    public static final int USE = 2;
    public static final int MONOTONE = 3;
    public static final int DUALITY = 4;
    public static final int ORANGE = 5;
    public static final int DISC = 6;
    public static final int BULLET = 7;
    public static final int SHARD = 8;
    public static final int ROPE = 9;
    public static final int ROPE_END = 10;
    public static final int SPIKES = 11;
    public static final int SHIELD = 12;
    public static final int SHIELD_END = 13;
    public static final int BEAM = 14;
    public static final int BEAM_END = 15;

    /**
     * Each flag is a distinct bit, so they can be OR-ed together, e.g. FLAG_MONOTONE | FLAG_POLY
     * is 5.
     */
    public static final int FLAG_MONOTONE = 1;
    public static final int FLAG_DUALITY = 1 << 1;
    public static final int FLAG_POLY = 1 << 2;
    public static final int FLAG_TOGGLED = 1 << 3;

    /**
     * Fixed radius; unlike the other effect packets it does not grow with size.
     */
    private static final double RANGE = 128.0;

    public static final Type<ChromasFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chromas_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChromasFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // With the +1 shift, the usual "no target" value of -1 costs one byte instead of
                // five.
                buf.writeVarInt(p.entityId); buf.writeVarInt(p.targetId + 1); buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                buf.writeDouble(p.bx); buf.writeDouble(p.by); buf.writeDouble(p.bz);
                // color uses a fixed four-byte int while life and extra are var-ints; the reader
                // mirrors these widths.
                buf.writeFloat(p.size); buf.writeVarInt(p.life); buf.writeInt(p.color);
                buf.writeVarInt(p.extra); buf.writeLong(p.seed);
            },
            // targetId is shifted by one on the wire, so -1 (no target) is written as 0.
            buf -> new ChromasFxPacket(buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readLong()));

    public static void send(Entity owner, int targetId, int kind, Vec3 a, Vec3 b,
                            float size, int life, int color, int extra, long seed) {
        // On a client-side owner this does nothing, so nothing is sent.
        if (owner.level() instanceof ServerLevel level) {
            // Clamping keeps life and extra non-negative, since negative var-ints take five bytes.
            // The mask keeps only the low 24 bits of color, e.g. 0xFF112233 becomes 0x112233.
            PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                    new ChromasFxPacket(owner.getId(), targetId, kind, a.x, a.y, a.z, b.x, b.y, b.z,
                            size, Math.max(0, life), color & 0xFFFFFF, Math.max(0, extra), seed));
        }
    }

    /**
     * Each call builds a new Vec3 from the stored coordinates.
     */
    public Vec3 a() { return new Vec3(ax, ay, az); }
    public Vec3 b() { return new Vec3(bx, by, bz); }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Handled on the client's main thread.
        ctx.enqueueWork(() -> ChromasClient.handle(this));
    }
}
