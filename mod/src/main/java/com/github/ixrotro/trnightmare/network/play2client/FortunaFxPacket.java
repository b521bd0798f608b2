/*
 * Sends one fortuna effect to the players tracking an entity and, when the entity is a player, to
 * that player too. send packs the entity id, a kind code, two points, a radius and a life into the
 * record. The codec writes these fields in a fixed order, and handle queues FortunaClient.receive
 * on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FortunaClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Fortuna visuals, sent to everyone tracking the entity and the entity itself.
 *
 * <ul>
 *   <li>{@link #DOMAIN}/{@link #DOMAIN_END} — begin/end of the domain field.</li>
 *   <li>{@link #WORLD}/{@link #WORLD_END} — begin/end of the world field.</li>
 *   <li>{@link #FLICKER} — a one-shot flicker between points {@code a} and {@code b}.</li>
 * </ul>
 */
public record FortunaFxPacket(int entityId, int kind,
                              double ax, double ay, double az,
                              double bx, double by, double bz,
                              float radius, int life)
        implements CustomPacketPayload {

    /**
     * Kind codes go over the wire as one byte, so these values must stay within 0 to 127 to decode
     * unchanged.
     */
    public static final int DOMAIN = 0;
    public static final int DOMAIN_END = 1;
    public static final int WORLD = 2;
    public static final int WORLD_END = 3;
    public static final int FLICKER = 4;

    public static final Type<FortunaFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "fortuna_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FortunaFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Entity id and life are fixed four-byte ints, and kind keeps only its low byte;
                // readByte returns that byte signed, so a kind of 200 would decode as -56.
                buf.writeInt(p.entityId);
                buf.writeByte(p.kind);
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeFloat(p.radius);
                buf.writeInt(p.life);
            },
            buf -> new FortunaFxPacket(buf.readInt(), buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readInt()));

    /**
     * The two points are flattened into six doubles; radius and life pass through without
     * clamping.
     */
    public static void send(LivingEntity entity, int kind, Vec3 a, Vec3 b, float radius, int life) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new FortunaFxPacket(
                entity.getId(), kind, a.x, a.y, a.z, b.x, b.y, b.z, radius, life));
    }

    public void handle(IPayloadContext ctx) {
        // Hands the record to the client handler on the main thread rather than the network
        // thread.
        ctx.enqueueWork(() -> FortunaClient.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
