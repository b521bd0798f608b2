/*
 * Broadcasts one electromaster effect from the server to every client within RANGE of point a, as
 * an entity id, a kind code, two points, a size, a life and a seed. send builds the record on the
 * server and draws the seed from the level's random source, so all recipients of one broadcast
 * share it. The codec writes and reads the fields in one fixed order. handle passes the decoded
 * record to ElectromasterClient.handle on the client main thread, where a() and b() rebuild the
 * points.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ElectromasterClient;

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
 * One electromaster FX event, broadcast to clients within {@link #RANGE} of point {@code a}.
 * {@code kind} selects the effect; the two endpoint vectors plus {@code size}/{@code life} are
 * interpreted per kind, and {@code seed} is a random value picked by the server.
 */
public record ElectromasterFxPacket(int entityId, int kind,
                                    double ax, double ay, double az,
                                    double bx, double by, double bz,
                                    float size, int life, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes are sent as var-ints; the client receives the numbers, not the names, so both
     * sides must agree on them.
     */
    public static final int RAILGUN = 0;
    public static final int SPEAR = 1;
    public static final int ARC = 2;
    public static final int SAW = 3;
    public static final int SAW_END = 4;
    public static final int SCATTER = 5;
    public static final int BURST_CHARGE = 6;
    public static final int BURST_END = 7;
    public static final int BURST = 8;
    public static final int YANK = 9;
    public static final int ROUND = 10;
    public static final int ROUND_END = 11;
    public static final int WHIP = 12;
    public static final int WALL = 13;
    public static final int WALL_END = 14;
    public static final int SHIFT = 15;
    public static final int SHIFT_END = 16;

    private static final double RANGE = 128.0;

    public static final Type<ElectromasterFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "electromaster_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ElectromasterFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Write order here must mirror the reader's argument order exactly, because the
                // fields are untagged.
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                // Life is written without clamping; a negative value still round-trips, but it
                // costs five var-int bytes.
                buf.writeVarInt(p.life);
                buf.writeLong(p.seed);
            },
            buf -> new ElectromasterFxPacket(buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readLong()));

    public static void send(LivingEntity entity, int kind, Vec3 a, Vec3 b, float size, int life) {
        // Sends nothing when called on a client-side level.
        if (entity.level() instanceof ServerLevel level) {
            // One seed per call: two sends of the same effect get different seeds, while every
            // player in range of one send receives the same seed.
            PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                    new ElectromasterFxPacket(entity.getId(), kind, a.x, a.y, a.z, b.x, b.y, b.z,
                            size, life, level.getRandom().nextLong()));
        }
    }

    /**
     * Builds a new vector from the stored coordinates on each call.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ElectromasterClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
