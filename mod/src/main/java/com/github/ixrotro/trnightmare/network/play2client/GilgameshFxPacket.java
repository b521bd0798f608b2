package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GilgameshClient;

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
 * Every Gilgamesh cast cue in one S2C packet, switched on {@link #kind}, painted on nearby clients by
 * {@link GilgameshClient}.
 *
 * <ul>
 *   <li>{@link #MELAMMU_CHANT} / {@link #MELAMMU_FIRE} — sent to players tracking the caster; the chant carries
 *       the charge ticks in {@code a}, the fire carries the aim point in {@code pos}.</li>
 *   <li>{@link #MELAMMU_BLAST} and the area kinds — sent to players near {@code pos}, with the radius ×100
 *       in {@code a}.</li>
 * </ul>
 */
public record GilgameshFxPacket(int kind, int entityId, int a, Vec3 pos, Vec3 dir) implements CustomPacketPayload {

    public static final int MELAMMU_CHANT = 0;
    public static final int MELAMMU_FIRE = 1;
    public static final int MELAMMU_BLAST = 2;
    public static final int SEVERING_WINDS = 3;
    public static final int PHANTASM_SLASH = 4;
    public static final int PHANTASM_LINE = 5;
    public static final int PHANTASM_FIELD = 6;
    public static final int PHANTASM_WAVE = 7;
    public static final int PHANTASM_AURA = 8;
    public static final int PHANTASM_GATE = 9;

    private static final double RANGE = 128;

    public static final Type<GilgameshFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "gilgamesh_fx"));

    /**
     * This is the wire layout: three varints, then pos and dir as three doubles each. Both vectors
     * must be non-null because their fields are read on write, which is why blast passes Vec3.ZERO
     * for dir.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GilgameshFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.a);
                buf.writeDouble(p.pos.x); buf.writeDouble(p.pos.y); buf.writeDouble(p.pos.z);
                buf.writeDouble(p.dir.x); buf.writeDouble(p.dir.y); buf.writeDouble(p.dir.z);
            },
            buf -> new GilgameshFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /** The Melammu windup, sent to players tracking the caster. */
    public static void chant(LivingEntity caster, int ticks) {
        // Calls made on the client return without sending. The recipients are every player
        // tracking the caster, plus the caster when it is a player.
        if (caster.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new GilgameshFxPacket(MELAMMU_CHANT, caster.getId(), ticks, caster.position(), caster.getLookAngle()));
    }

    /** The Melammu shot towards {@code aim}, sent to players tracking the caster. */
    public static void fire(LivingEntity caster, Vec3 aim) {
        // MELAMMU_FIRE needs no count, so a is 0. The aim point travels in pos, not the caster's
        // position.
        if (caster.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new GilgameshFxPacket(MELAMMU_FIRE, caster.getId(), 0, aim, caster.getLookAngle()));
    }

    /** The Melammu blast at {@code center}, sized by {@code radius}. */
    public static void blast(ServerLevel level, Vec3 center, float radius) {
        // The radius is packed as hundredths, so 3.5 travels as 350 and detail below 0.01 is lost.
        // The reach grows with the blast: a radius of 20 reaches players 148 blocks away. An
        // entityId of -1 still encodes, but as a 5-byte varint.
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, RANGE + radius,
                new GilgameshFxPacket(MELAMMU_BLAST, -1, Math.round(radius * 100), center, Vec3.ZERO));
    }

    /** An area cue of the given {@code kind} at {@code at}, sized by {@code radius}. */
    public static void burst(LivingEntity caster, int kind, Vec3 at, float radius) {
        // The pattern match both skips client-side calls and yields the ServerLevel needed to
        // send.
        if (!(caster.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE + radius,
                new GilgameshFxPacket(kind, caster.getId(), Math.round(radius * 100),
                        at, caster.getLookAngle()));
    }

    /**
     * This is the raw path. The caller supplies a already encoded, and range is added to the
     * 128-block base just as radius is elsewhere.
     */
    public static void send(ServerLevel level, int kind, int entityId, int a, Vec3 pos, Vec3 dir, double range) {
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, RANGE + range,
                new GilgameshFxPacket(kind, entityId, a, pos, dir));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> GilgameshClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
