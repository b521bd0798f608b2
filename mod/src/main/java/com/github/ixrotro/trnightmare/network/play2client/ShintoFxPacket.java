/*
 * Sends one visual event from server to client as a kind code, an entity id, two int slots (a, b)
 * and two points (from, to). Four server-side senders fill these slots in different ways. trail
 * and burst choose recipients by distance, and at and state choose them by who tracks the entity.
 * Each sender returns early when called on a client. On arrival the packet is queued onto the
 * client main thread and handed whole to ShintoClient.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ShintoClient;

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
 * One-shot Shinto effects (server to client). Trails and bursts go to players within a
 * 96 block radius, strikes and states to players tracking the entity.
 */
public record ShintoFxPacket(int kind, int entityId, int a, int b, Vec3 from, Vec3 to) implements CustomPacketPayload {

    /**
     * Values for the kind slot. The senders take kind as a plain int and do not check it against
     * these codes.
     */
    public static final int PETALS = 0;
    public static final int PROMINENCE = 1;
    public static final int ULTRASPEED = 2;
    public static final int ULTRA_CUT = 3;
    public static final int ASSASSIN_CHARGE = 4;
    public static final int ASSASSIN_ARMED = 5;
    public static final int ASSASSIN_STRIKE = 6;
    public static final int MINUS_BREAK = 7;

    /**
     * Base radius in blocks for distance-based sends. trail widens it by half the segment length,
     * and burst uses it as is.
     */
    private static final double TRAIL_RANGE = 96.0D;

    public static final Type<ShintoFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "shinto_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShintoFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.a);
                buf.writeVarInt(p.b);
                buf.writeDouble(p.from.x);
                buf.writeDouble(p.from.y);
                buf.writeDouble(p.from.z);
                buf.writeDouble(p.to.x);
                buf.writeDouble(p.to.y);
                buf.writeDouble(p.to.z);
            }, buf -> new ShintoFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /**
     * Packs the hitbox height into an int in hundredths, rounded: a height of 1.8 gives 180.
     * trail, at and burst put this value in slot a.
     */
    private static int heightCode(LivingEntity entity) {
        return Math.round(entity.getBbHeight() * 100.0F);
    }

    /** Trail of a from to to dash, broadcast to a segment-spanning radius. */
    public static void trail(LivingEntity entity, int kind, Vec3 from, Vec3 to) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Centering on the midpoint with a radius of 96 plus half the segment length reaches every
        // player within 96 blocks of either endpoint. For example, a 20-block dash gives a radius
        // of 106 around its middle. The null player excludes nobody.
        Vec3 mid = from.add(to).scale(0.5D);
        PacketDistributor.sendToPlayersNear(level, null, mid.x, mid.y, mid.z,
                TRAIL_RANGE + from.distanceTo(to) * 0.5D,
                new ShintoFxPacket(kind, entity.getId(), heightCode(entity), 0, from, to));
    }

    /** Strike at moment on a target, from a source, to trackers of the target. */
    public static void at(LivingEntity target, int kind, LivingEntity source) {
        if (target.level().isClientSide()) {
            return;
        }
        // Both points sit at 60% of each entity's height, so for a 2.0-tall source the line starts
        // 1.2 above its feet. Slot b carries the source id so the client can look that entity up.
        Vec3 from = source.position().add(0.0D, source.getBbHeight() * 0.6D, 0.0D);
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.6D, 0.0D);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new ShintoFxPacket(kind, target.getId(), heightCode(target), source.getId(), from, to));
    }

    /** One-shot burst centered on an entity, to nearby players. */
    public static void burst(LivingEntity entity, int kind) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // from and to are both the entity's feet position, so the segment has zero length and only
        // the point matters.
        Vec3 at = entity.position();
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, TRAIL_RANGE,
                new ShintoFxPacket(kind, entity.getId(), heightCode(entity), 0, at, at));
    }

    /** State update for an entity, to trackers. */
    public static void state(LivingEntity entity, int kind, int first, int second) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Here a and b carry the caller's two values unchanged, and both points are zero vectors.
        // The kind alone tells the client how to read them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new ShintoFxPacket(kind, entity.getId(), first, second, Vec3.ZERO, Vec3.ZERO));
    }

    /**
     * enqueueWork runs the client call on the main thread rather than the network thread, where
     * game state can be touched.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ShintoClient.handle(ShintoFxPacket.this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
