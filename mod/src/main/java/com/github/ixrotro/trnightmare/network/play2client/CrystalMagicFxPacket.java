/*
 * Carries one crystal-magic effect event to clients near it. A sender builds the record, and send
 * broadcasts it to players within RANGE of a point. STREAM_CODEC serialises the nine fields in
 * declaration order, and handle passes the decoded record to CrystalMagicClient on the client's
 * main thread. The kind field picks the effect, while the other fields have the same layout for
 * every kind.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.CrystalMagicClient;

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
 * Server to every player near a cast, driving {@link CrystalMagicClient}: the wall, the block and
 * reflect, the beam and its split and hit, the prison cracking and ending, and the storm bursting.
 * {@code kind} chooses the view.
 */
public record CrystalMagicFxPacket(int kind, int casterId, int targetId,
                                   Vec3 start, Vec3 end,
                                   int duration, float value, float extra, long seed)
        implements CustomPacketPayload {

    /**
     * Values for kind run from 0 to 11 without gaps, so each VarInt-encoded kind takes one byte on
     * the wire.
     */
    public static final int WALL = 0;
    public static final int WALL_END = 1;
    public static final int BLOCK = 2;
    public static final int REFLECT = 3;
    public static final int BEAM = 4;
    public static final int SPLIT = 5;
    public static final int BEAM_HIT = 6;
    public static final int PRISON = 7;
    public static final int PRISON_CRACK = 8;
    public static final int PRISON_END = 9;
    public static final int STORM = 10;
    public static final int STORM_BURST = 11;

    /**
     * Broadcast radius in blocks around the point passed to send.
     */
    private static final double RANGE = 192;

    public static final Type<CrystalMagicFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "crystal_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CrystalMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind).writeVarInt(p.casterId).writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeFloat(p.extra);
                buf.writeLong(p.seed);
            }, buf -> new CrystalMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                    buf.readLong()));

    public static void send(ServerLevel level, Vec3 at, CrystalMagicFxPacket packet) {
        // A null excluded player means nobody is skipped, so the caster receives the effect too.
        // The at point only chooses who receives the packet and is not written into it, so start
        // and end are the only positions that reach the client.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> CrystalMagicClient.handle(this));
    }
}
