/*
 * Carries a Gaster Blaster charge or fire cue from server to client as two points, a scale, a
 * lifetime, two colours and a seed. The server calls send, which masks the colours and sends the
 * packet to every player within RANGE blocks of point a. On the client, handle queues
 * GasterBlasterClient.handle on the main thread, where a() and b() rebuild the two points from the
 * stored doubles.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GasterBlasterClient;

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
 * The Gaster Blasters' two visual cues ({@link #CHARGE} and {@link #FIRE}), sent server→client to players near
 * point {@code a} and painted by {@link GasterBlasterClient}.
 */
public record GasterBlasterFxPacket(int kind,
                                    double ax, double ay, double az,
                                    double bx, double by, double bz,
                                    float scale, int life, int beamColor, int eyeColor, long seed)
        implements CustomPacketPayload {

    public static final int CHARGE = 0;
    public static final int FIRE = 1;

    /**
     * Radius in blocks, measured from point a only, so a player near point b but farther than this
     * from a never receives the cue.
     */
    private static final double RANGE = 160;

    public static final Type<GasterBlasterFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "gaster_blaster_fx"));

    /**
     * The encoder's field order must match the decoder below exactly: Java evaluates constructor
     * arguments left to right, so each read takes the field written in the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GasterBlasterFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                buf.writeDouble(p.bx); buf.writeDouble(p.by); buf.writeDouble(p.bz);
                buf.writeFloat(p.scale);
                buf.writeVarInt(p.life);
                buf.writeInt(p.beamColor);
                buf.writeInt(p.eyeColor);
                buf.writeLong(p.seed);
            },
            buf -> new GasterBlasterFxPacket(buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readLong()));

    public static void send(ServerLevel level, int kind, Vec3 a, Vec3 b, float scale, int life, int beamColor, int eyeColor, long seed) {
        // The null means no player is left out. Masking with 0xFFFFFF clears the top byte, so
        // 0x80FF0000 goes out as 0x00FF0000 and only the low 24 colour bits reach the client.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                new GasterBlasterFxPacket(kind, a.x, a.y, a.z, b.x, b.y, b.z, scale, life, beamColor & 0xFFFFFF, eyeColor & 0xFFFFFF, seed));
    }

    /**
     * The record keeps raw doubles so the codec can write them directly, which means each call
     * builds a new Vec3.
     */
    public Vec3 a() { return new Vec3(ax, ay, az); }
    public Vec3 b() { return new Vec3(bx, by, bz); }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> GasterBlasterClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
