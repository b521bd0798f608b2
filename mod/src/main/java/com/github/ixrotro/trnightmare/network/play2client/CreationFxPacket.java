/*
 * Broadcasts one Creation visual effect from the server. `send` takes a kind, a point and per-kind
 * size, yaw, power and life values, adds a random seed from the level's generator, and delivers
 * the record to players within range of the point. The codec writes and reads the same fields in
 * one fixed order. `handle` passes the decoded record to `CreationClient` on the client's main
 * thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.CreationClient;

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
 * Creation's effects, sent to players near the given point. {@code kind} selects the effect;
 * {@code size}, {@code yaw}, {@code power} and {@code life} are interpreted per kind by the client, and
 * {@code seed} is a random value for client-side variation.
 */
public record CreationFxPacket(int entityId, int kind, int life, double x, double y, double z,
                               float size, float yaw, float power, long seed)
        implements CustomPacketPayload {

    /**
     * Kind ids are sent as VarInts and matched by number on the client, so each value must stay
     * stable on both sides.
     */
    public static final int HAMMER_CHARGE = 0;
    public static final int SLAM = 1;
    public static final int SHOCKWAVE = 2;
    public static final int SAND_SIGNS = 4;
    public static final int SAND_WHIRL = 5;
    public static final int SWALLOW = 6;
    public static final int RUSH_ROCK = 7;
    public static final int JET_HAMMER = 8;
    public static final int ENVY = 9;
    public static final int GIDEON_TREMOR = 10;
    public static final int GIDEON_ERUPTION = 11;
    public static final int GIDEON_GLADIUS = 12;

    /**
     * Minimum broadcast radius; `send` uses max(96, size * 4), so size 30 gives 120 blocks and
     * size 10 stays at 96.
     */
    private static final double RANGE = 96.0;

    public static final Type<CreationFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "creation_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CreationFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader must read the fields in this same order and encoding. `size`, `yaw`
                // and `power` are three consecutive floats, so swapping two of them would silently
                // swap their meanings.
                buf.writeVarInt(p.entityId); buf.writeVarInt(p.kind); buf.writeVarInt(p.life);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeFloat(p.size); buf.writeFloat(p.yaw); buf.writeFloat(p.power);
                buf.writeLong(p.seed);
            },
            buf -> new CreationFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, int entityId, int kind, int life,
                            Vec3 at, float size, float yaw, float power) {
        // Each call draws a fresh seed, so two sends of the same effect can look different on the
        // client.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, Math.max(RANGE, size * 4.0),
                new CreationFxPacket(entityId, kind, life, at.x, at.y, at.z, size, yaw, power,
                        level.getRandom().nextLong()));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> CreationClient.handle(this));
    }
}
