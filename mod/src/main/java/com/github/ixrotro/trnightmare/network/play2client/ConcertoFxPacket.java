/*
 * Sends Concerto visual effects and a per-entity state update to clients. `send` broadcasts an
 * effect kind at a point to players within range, with a new random seed per call. `state` pushes
 * flag bits and an encore value for one living entity to everyone tracking it and to the entity
 * itself. Both paths share one record and one codec, so fields a kind does not use are sent as
 * zero. `handle` passes decoded records to `ConcertoClient` on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ConcertoClient;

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
 * Concerto's effects. Most kinds are sent to players near the given point; {@link #STATE} goes to players
 * tracking the entity and carries the {@link #STATE_GRACE} / {@link #STATE_CONCERTO} flags in
 * {@code life} and the encore level in {@code power}.
 */
public record ConcertoFxPacket(int entityId, int kind, int life,
                               double x, double y, double z, float size, float power, long seed)
        implements CustomPacketPayload {

    public static final int STATE = 0;
    public static final int SING = 1;
    public static final int NOTES = 2;
    public static final int CONCERTO = 3;
    public static final int FINALE = 4;
    public static final int STOP = 5;
    public static final int HUM = 6;
    public static final int ARIA = 7;

    /**
     * Bit flags combined into the `life` field for `STATE`; with both set the value is 3.
     */
    public static final int STATE_GRACE = 1;
    public static final int STATE_CONCERTO = 1 << 1;

    /**
     * Minimum radius; `send` uses max(96, size * 4), so size 40 reaches 160 blocks.
     */
    private static final double RANGE = 96.0;

    public static final Type<ConcertoFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "concerto_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConcertoFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId); buf.writeVarInt(p.kind); buf.writeVarInt(p.life);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeFloat(p.size); buf.writeFloat(p.power); buf.writeLong(p.seed);
            },
            buf -> new ConcertoFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, int entityId, int kind, int life,
                            Vec3 at, float size, float power) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, Math.max(RANGE, size * 4.0),
                new ConcertoFxPacket(entityId, kind, life, at.x, at.y, at.z, size, power,
                        level.getRandom().nextLong()));
    }

    /**
     * Does nothing unless the entity's level is a ServerLevel, so calling it on the client sends
     * nothing.
     */
    public static void state(LivingEntity tag, int flags, float encore) {
        if (tag.level() instanceof ServerLevel) {
            // Position, size and seed are zero for `STATE`; only the id, the flags in `life` and
            // the encore in `power` carry meaning.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(tag,
                    new ConcertoFxPacket(tag.getId(), STATE, flags, 0, 0, 0, 0, encore, 0L));
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ConcertoClient.handle(this));
    }
}
