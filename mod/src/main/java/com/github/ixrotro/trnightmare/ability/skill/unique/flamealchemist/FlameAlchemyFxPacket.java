/*
 * Carries one Flame Alchemist visual effect from server to client. The kind number selects the
 * effect, two points a and b give its geometry, and size, life, tint and extra are slots whose
 * meaning depends on the kind. send builds the packet with a fresh seed from the level's random
 * and delivers it to every player within 160 blocks of the first point. STREAM_CODEC fixes the
 * wire order, and on arrival handle hands the packet to FlameAlchemistClient on the client's main
 * thread.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.client.FlameAlchemistClient;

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
 * One Flame Alchemist visual event, sent to players near the first point.
 *
 * <p>Generic effect packet: two points ({@code a}, {@code b}) plus kind-specific scalar slots
 * ({@code size}, {@code life}, {@code tint}, {@code extra}) and a random seed.
 */
public record FlameAlchemyFxPacket(
        int entityId,
        int kind,
        double ax, double ay, double az,
        double bx, double by, double bz,
        float size,
        int life,
        int tint,
        int extra,
        long seed
) implements CustomPacketPayload {
    /**
     * These are the codes for the kind field, numbered 0 to 13. Both sides agree only through
     * these numbers, so renumbering one changes which effect an existing code selects.
     */
    public static final int SNAP = 0;
    public static final int FIZZLE = 1;
    public static final int CIRCLE = 2;
    public static final int BURST = 3;
    public static final int LANCE = 4;
    public static final int MARK = 5;
    public static final int WALL = 6;
    public static final int RING = 7;
    public static final int STORM = 8;
    public static final int PILLAR = 9;
    public static final int VACUUM = 10;
    public static final int SHIELD = 11;
    public static final int IGNITE = 12;
    public static final int CLEAR = 13;
    /**
     * The radius in blocks, measured from point a and not from b. A lance ending far away is only
     * seen by players near where it started.
     */
    private static final double RANGE = 160.0;

    public static final CustomPacketPayload.Type<FlameAlchemyFxPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "flame_alchemy_fx"));

    /**
     * The writer and reader must list the fields in the same order and with the same encodings.
     * entityId, kind, life and extra go as varints, which keeps small values short. tint is a
     * fixed four-byte int, so any 32-bit value comes back unchanged, and the seed takes eight
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlameAlchemyFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.kind);
                        buf.writeDouble(p.ax);
                        buf.writeDouble(p.ay);
                        buf.writeDouble(p.az);
                        buf.writeDouble(p.bx);
                        buf.writeDouble(p.by);
                        buf.writeDouble(p.bz);
                        buf.writeFloat(p.size);
                        buf.writeVarInt(p.life);
                        buf.writeInt(p.tint);
                        buf.writeVarInt(p.extra);
                        buf.writeLong(p.seed);
                    },
                    buf -> new FlameAlchemyFxPacket(
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readLong()));

    /** Sends to every player within {@link #RANGE} of {@code from}. */
    public static void send(ServerLevel level, int entityId, int kind,
                            Vec3 from, Vec3 to, float size, int life, int tint, int extra) {
        // Passing null as the excluded player leaves nobody out, so the caster near the point gets
        // the packet too. Every recipient receives the same seed.
        PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z, RANGE,
                new FlameAlchemyFxPacket(entityId, kind,
                        from.x, from.y, from.z, to.x, to.y, to.z,
                        size, life, tint, extra, level.getRandom().nextLong()));
    }

    /**
     * These rebuild the two points from the six separate coordinates the record stores for
     * encoding.
     */
    public Vec3 a() { return new Vec3(ax, ay, az); }
    public Vec3 b() { return new Vec3(bx, by, bz); }

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers the effect to the client's main thread instead of running it where
        // the packet was received.
        ctx.enqueueWork(() -> FlameAlchemistClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
