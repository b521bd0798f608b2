/*
 * Carries a Great Tomb visual cue, picked by kind, with caster and target ids, a start and end
 * point, a duration, a value and a seed. The caller builds the whole record, seed included, and
 * passes it to send together with the point to send it around. The codec moves the fields in one
 * fixed order, and handle hands the decoded record to GreatTombClient on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GreatTombClient;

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
 * All Great Tomb VFX cues in one S2C packet, switched on {@link #kind}, sent to players near a point and painted
 * by {@link GreatTombClient}.
 */
public record GreatTombFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end, int duration, float value, long seed) implements CustomPacketPayload {

    public static final int CHAIN = 0, HEART = 1, SLASH = 2, GOAL_ARM = 3, GOAL_END = 4, FIELD = 5, FALLEN_CHARGE = 6, FALLEN_END = 7, FALLEN_STRIKE = 8;

    /**
     * Radius in blocks around the point given to send.
     */
    private static final double RANGE = 192;

    public static final Type<GreatTombFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "great_tomb_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GreatTombFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new GreatTombFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /**
     * Players are chosen by their distance from at alone, not from the packet's start or end, so a
     * caller should pass a point near where the effect appears.
     */
    public static void send(ServerLevel level, Vec3 at, GreatTombFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /**
     * The record is decoded off the main thread, so the client handler is queued instead of called
     * directly.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> GreatTombClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
