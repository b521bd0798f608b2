/*
 * Sends one Persephone effect event from the server to players near a point and hands it to
 * PersephoneClient.handle on the client's main thread. Callers give an entity id, a kind code, a
 * lifetime, a start point, an optional target point, a size and a power. send adds a seed drawn
 * from the level's random source and broadcasts the record. STREAM_CODEC writes the fields in
 * declaration order and reads them back in that same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PersephoneClient;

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
 * Server → nearby clients: a Persephone effect event.
 */
public record PersephoneFxPacket(int entityId, int kind, int life,
                                 double x, double y, double z,
                                 double tx, double ty, double tz,
                                 float size, float power, long seed) implements CustomPacketPayload {

    /**
     * Kind codes for the kind field; send does not check the value against them.
     */
    public static final int STOP = 0, SUMMON = 1, DISMISS = 2, MIDSUMMER = 3,
            LEAP = 4, GUEST = 5, SOUNDWAVE = 6, SPLASH = 7, CALL = 8, FEVER = 9,
            MELODY = 10;

    /**
     * Minimum broadcast radius in blocks; larger effects widen it in send.
     */
    private static final double RANGE = 96.0;

    public static final Type<PersephoneFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "persephone_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PersephoneFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The reader below must take the values in exactly this order.
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.life);
                        buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                        buf.writeDouble(p.tx); buf.writeDouble(p.ty); buf.writeDouble(p.tz);
                        buf.writeFloat(p.size); buf.writeFloat(p.power);
                        buf.writeLong(p.seed);
                    },
                    buf -> new PersephoneFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readLong())
            );

    public static void send(ServerLevel level, int entityId, int kind, int life, Vec3 at, Vec3 to,
                            float size, float power) {
        // The radius is the larger of 96 and size times 4, so size 10 gives 40 and stays at 96,
        // while size 30 gives 120. Each call draws a fresh seed.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z,
                Math.max(RANGE, size * 4.0),
                new PersephoneFxPacket(entityId, kind, life, at.x, at.y, at.z, to.x, to.y, to.z,
                        size, power, level.getRandom().nextLong()));
    }

    /**
     * Point-only form: the target equals the start point, so tx, ty and tz repeat x, y and z.
     */
    public static void send(ServerLevel level, int entityId, int kind, int life, Vec3 at, float size, float power) {
        send(level, entityId, kind, life, at, at, size, power);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PersephoneClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
