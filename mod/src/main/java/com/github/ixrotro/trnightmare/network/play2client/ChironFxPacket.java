/*
 * Carries one Chiron visual effect from the server to nearby clients. `send` packs a start point,
 * a target point and per-kind numbers into the record, adds a fresh random seed and hands it to
 * NeoForge for every player within range of the start point. The stream codec writes and reads the
 * fields in one fixed order. `handle` defers the decoded record to `ChironClient` on the main
 * thread. `stop` reuses `send` with the `STOP` kind to tell clients which running effect to end.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ChironClient;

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
 * Chiron's effects, sent to players near the start point. {@code kind} selects the effect, {@code x/y/z}
 * is the start point and {@code tx/ty/tz} the target point; {@code size}, {@code power} and {@code life}
 * are interpreted per kind by the client. {@code seed} is a random value for client-side variation.
 */
public record ChironFxPacket(int entityId, int kind, int life, double x, double y, double z,
                             double tx, double ty, double tz, float size, float power, long seed)
        implements CustomPacketPayload {

    /**
     * Kind ids travel as plain VarInts, so server and client must agree on each number.
     * Renumbering one changes which effect an existing sender triggers.
     */
    public static final int STOP = 0;
    public static final int TRANSFORM = 1;
    public static final int LUNGE = 2;
    public static final int CLAW = 3;
    public static final int HIDE = 4;
    public static final int FLOOD = 5;
    public static final int BREATH = 6;
    public static final int FLAMES = 7;
    public static final int SCORCH = 8;
    public static final int PHOENIX = 9;
    public static final int DIVE = 10;
    public static final int SUNFALL = 11;
    public static final int TAIL = 12;

    /**
     * Minimum broadcast radius in blocks. `send` widens it to `size * 4` for large effects, so
     * size 50 reaches 200 blocks while size 10 still reaches 128.
     */
    private static final double RANGE = 128.0;

    public static final Type<ChironFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chiron_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChironFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader below must read the fields in exactly this order and with the same
                // encodings (VarInt, double, float, long), or every later field is misread.
                buf.writeVarInt(p.entityId); buf.writeVarInt(p.kind); buf.writeVarInt(p.life);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeDouble(p.tx); buf.writeDouble(p.ty); buf.writeDouble(p.tz);
                buf.writeFloat(p.size); buf.writeFloat(p.power); buf.writeLong(p.seed);
            },
            buf -> new ChironFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, int entityId, int kind, int life,
                            Vec3 a, Vec3 b, float size, float power) {
        // The excluded player is null, so no one within the radius is skipped.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, Math.max(RANGE, size * 4.0),
                new ChironFxPacket(entityId, kind, life, a.x, a.y, a.z, b.x, b.y, b.z,
                        size, power, level.getRandom().nextLong()));
    }

    /** Sends a {@link #STOP} for Chiron's id; the kind to stop rides in {@code power}. */
    public static void stop(ServerLevel level, Entity chiron, int which) {
        Vec3 p = chiron.position();
        // Both points are the entity's position, and size 1 keeps the radius at the 128 minimum.
        // `life` is 1, and `which` is widened to float, which holds whole numbers exactly up to
        // 2^24.
        send(level, chiron.getId(), STOP, 1, p, p, 1f, which);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ChironClient.handle(this));
    }
}
