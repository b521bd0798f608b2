/*
 * Carries one visual effect event from the server to every player near a point and runs it on the
 * client. The server calls send with the source entity, a kind code and two points, and send
 * builds the record and broadcasts it within 128 blocks of the first point. STREAM_CODEC turns the
 * twelve fields into bytes and back in one fixed order. handle queues PeliosClient.handle on the
 * client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PeliosClient;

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
 * Server → nearby clients: a Pelios effect event.
 */
public record PeliosFxPacket(int entityId, int kind,
                             double ax, double ay, double az,
                             double bx, double by, double bz,
                             float size, int life, int extra, long seed) implements CustomPacketPayload {

    /**
     * Kind codes for the kind field; send passes any int through without checking it against this
     * list.
     */
    public static final int RIFT = 0, PHASE = 1, PRESENCE = 2, FOLLOWERS = 3, FOLLOWERS_END = 4,
            BANISH = 5, BANISH_END = 6, AMBUSH = 7, DOMAIN = 8, DOMAIN_END = 9,
            CURSE = 10, STEP = 11;

    /**
     * Broadcast radius in blocks, measured from point a rather than from the entity's own
     * position.
     */
    private static final double RANGE = 128.0;

    public static final Type<PeliosFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "pelios_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PeliosFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The write order must match the reader below field for field; reordering
                        // only one side shifts every later value onto the wrong field.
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
                        buf.writeVarInt(p.extra);
                        buf.writeLong(p.seed);
                    },
                    buf -> new PeliosFxPacket(buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readLong())
            );

    public static void send(Entity entity, int kind, Vec3 a, Vec3 b, float size, int life, int extra, long seed) {
        // On a client-side level the pattern does not match and nothing is sent.
        if (entity.level() instanceof ServerLevel level) {
            // The null argument excludes no player. life and extra are clamped at zero, so a life
            // of -5 goes out as 0.
            PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                    new PeliosFxPacket(entity.getId(), kind, a.x, a.y, a.z, b.x, b.y, b.z,
                            size, Math.max(0, life), Math.max(0, extra), seed));
        }
    }

    /**
     * Both accessors build a new Vec3 from the stored components on every call.
     */
    public Vec3 a() { return new Vec3(ax, ay, az); }
    public Vec3 b() { return new Vec3(bx, by, bz); }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PeliosClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
