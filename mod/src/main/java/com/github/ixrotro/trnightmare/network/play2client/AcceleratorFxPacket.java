/*
 * Carries one visual cue from the server to nearby clients: an entity id, a kind selector, two
 * points, a size, a life, a data int and a random seed. On the server, send builds the record and
 * multicasts it to players within 128 blocks of point a. On the client, handle queues
 * AcceleratorClient.handle with the packet. read and write must list the fields in the same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.AcceleratorClient;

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

public record AcceleratorFxPacket(int entityId, int kind,
                                  double ax, double ay, double az,
                                  double bx, double by, double bz,
                                  float size, int life, int data, long seed) implements CustomPacketPayload {

    /**
     * The kind values travel as raw ints, so server and client must agree on each number.
     */
    public static final int REFLECT = 0, DASH = 1, STRIKE = 2, THROW = 3, THROW_END = 4,
            PLASMA_CHARGE = 5, PLASMA_CHARGE_END = 6, PLASMA_SHOT = 7, PLASMA_BURST = 8, TORNADO = 9,
            WINGS = 10, WINGS_END = 11, WING_SWEEP = 12, PEBBLE = 13, ERUPTION = 14, PILLAR = 15,
            RAVINE = 16, SHOCK = 17, DISPERSE = 18, RAZOR = 19, BLACK_HOLE = 20, BLACK_HOLE_END = 21,
            PLANETARY = 22, MIND_LINK = 23, MIND_END = 24, JETS = 25, GALE = 26;

    /**
     * Radius in blocks, measured from point a, within which players receive the cue.
     */
    private static final double RANGE = 128;
    public static final CustomPacketPayload.Type<AcceleratorFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "accelerator_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AcceleratorFxPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> write(b, p), AcceleratorFxPacket::read);

    public static void send(LivingEntity caster, int kind, Vec3 a, Vec3 b, float size, int life, int data) {
        // Returns silently on a client-side level, so the cue is only ever sent from the server.
        if (!(caster.level() instanceof ServerLevel level)) return;
        // The seed is drawn once from the level's random and shipped in the packet, so every
        // receiving client gets the same value.
        send(level, caster.getId(), kind, a, b, size, life, data, level.getRandom().nextLong());
    }

    public static void send(ServerLevel level, int entityId, int kind, Vec3 a, Vec3 b,
                            float size, int life, int data, long seed) {
        // The null excluded player means no one near point a is skipped, including the caster when
        // it is a player.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                new AcceleratorFxPacket(entityId, kind, a.x, a.y, a.z, b.x, b.y, b.z,
                        size, life, data, seed));
    }

    /**
     * Rebuilds the point from the three doubles, making a new Vec3 on each call.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers the client handler to the main game thread instead of running it on
        // the network thread.
        ctx.enqueueWork(() -> AcceleratorClient.handle(this));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reads fields in exactly the order write emits them. entityId, kind and life are varints,
     * while data is a fixed four-byte int, so changing the type on one side only misaligns every
     * later field.
     */
    private static AcceleratorFxPacket read(RegistryFriendlyByteBuf buf) {
        return new AcceleratorFxPacket(buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readVarInt(), buf.readInt(), buf.readLong());
    }

    private static void write(RegistryFriendlyByteBuf buf, AcceleratorFxPacket p) {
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
        buf.writeInt(p.data);
        buf.writeLong(p.seed);
    }
}
