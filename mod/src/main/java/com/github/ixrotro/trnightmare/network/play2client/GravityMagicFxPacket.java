/*
 * Carries one phase of a gravity magic effect from server to nearby clients. Server code builds
 * the record, send delivers it to every player within RANGE of a chosen point, and handle forwards
 * the decoded record to GravityMagicClient on the client thread. kind picks one of the constants
 * below, and the codec writes nine fields in a fixed order that decode reads back in the same
 * order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GravityMagicClient;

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
 * Server -> client: a gravity magic effect phase. The server names the kind,
 * the caster and target, two positions, a duration and two kind-specific
 * scalars ({@link #value} / {@link #extra}); each nearby client builds the
 * visual itself from these and {@code seed}.
 */
public record GravityMagicFxPacket(int kind, int casterId, int targetId,
                                   Vec3 start, Vec3 end, int duration,
                                   float value, float extra, long seed) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 14, sent as a VarInt. Several come in groups that mark stages of one effect,
     * such as ORBIT, ORBIT_USE and ORBIT_END. Nothing here checks that a received kind is in
     * range; it is passed on as is.
     */
    public static final int PRESS = 0;
    public static final int REPULSE = 1;
    public static final int DEFLECT = 2;
    public static final int BULLET = 3;
    public static final int BULLET_POP = 4;
    public static final int ZONE = 5;
    public static final int ORBIT = 6;
    public static final int ORBIT_USE = 7;
    public static final int ORBIT_END = 8;
    public static final int ROCK = 9;
    public static final int ROCK_HIT = 10;
    public static final int DROP = 11;
    public static final int DROP_IMPACT = 12;
    public static final int DOMAIN = 13;
    public static final int DOMAIN_END = 14;

    /**
     * Radius in blocks around the point given to send.
     */
    private static final double RANGE = 192.0;

    public static final Type<GravityMagicFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GravityMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    /**
     * at only chooses the receivers and is not written into the packet, so positions the client
     * needs must go in start and end.
     */
    public static void send(ServerLevel level, Vec3 at, GravityMagicFxPacket packet) {
        // null as the excluded player means every player within RANGE of at receives it.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> GravityMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The read order must match encode field for field; a mismatch would misread every following
     * field, e.g. reading a float where duration was written.
     */
    private static GravityMagicFxPacket decode(RegistryFriendlyByteBuf buf) {
        return new GravityMagicFxPacket(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVec3(),
                buf.readVec3(),
                buf.readVarInt(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readLong());
    }

    /**
     * Ids, kind and duration go out as VarInts, which take fewer bytes for small non-negative
     * values, while a negative int always takes five bytes.
     */
    private static void encode(RegistryFriendlyByteBuf buf, GravityMagicFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.casterId);
        buf.writeVarInt(p.targetId);
        buf.writeVec3(p.start);
        buf.writeVec3(p.end);
        buf.writeVarInt(p.duration);
        buf.writeFloat(p.value);
        buf.writeFloat(p.extra);
        buf.writeLong(p.seed);
    }
}
