/*
 * Broadcasts Forest Guardian visual events around an anchor point. send takes the entity, a kind
 * code, two anchor vectors, a size and a lifetime. It flattens the vectors into six doubles, adds
 * the entity id and a seed from the level random, and sends to players within range of a. The
 * codec writes the eleven fields in declaration order. On the client, a() and b() rebuild the
 * vectors, and handle hands the record to ForestGuardianClient on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ForestGuardianClient;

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
 * Broadcast for the Forest Guardian's visual effects. Anchors ride as
 * positions ({@code a}/{@code b}) interpreted per {@code kind}.
 */
public record ForestGuardianFxPacket(
        int entityId,
        int kind,
        double ax, double ay, double az,
        double bx, double by, double bz,
        float size,
        int life,
        long seed
) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 5, sent as a varint; sender and client code must use the same numbers.
     */
    public static final int CHARGE = 0;
    public static final int END = 1;
    public static final int BEAM = 2;
    public static final int STAMPEDE = 3;
    public static final int SLAM = 4;
    public static final int THORN_SLAM = 5;

    /** Broadcast range around {@code a}. */
    private static final double RANGE = 128;

    public static final Type<ForestGuardianFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ForestGuardianFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // Six doubles carry the two anchors at full precision, and the reader below takes
                // them in the same order: a then b, each as x, y, z.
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
                buf.writeLong(p.seed);
            }, buf -> new ForestGuardianFxPacket(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readLong()
            ));

    /** Broadcast around {@code a} to nearby players. */
    public static void send(LivingEntity entity, int kind, Vec3 a, Vec3 b, float size, int life) {
        // Nothing is sent when this is called with a client-side level.
        if (entity.level() instanceof ServerLevel level) {
            // One seed per call, drawn from the level random, so every recipient receives the same
            // value. The range is measured from a, not from the entity's own position.
            PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                    new ForestGuardianFxPacket(entity.getId(), kind,
                            a.x, a.y, a.z, b.x, b.y, b.z,
                            size, life, level.getRandom().nextLong()));
        }
    }

    /**
     * Builds a new Vec3 from the flat coordinates on each call; b() does the same for the second
     * anchor.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ForestGuardianClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
