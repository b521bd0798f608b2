/*
 * Describes one Explosion Magic visual event and ships it to players near a point. Server code
 * builds the record with a kind code, caster and target entity ids, start and end positions, a
 * duration, one extra float and a seed. It then calls send with the level and the point to
 * broadcast from. The codec writes the eight fields in declaration order, and handle hands the
 * decoded record to ExplosionMagicClient on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ExplosionMagicClient;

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
 * Broadcast for Explosion Magic's visuals.
 */
public record ExplosionMagicFxPacket(
        int kind,
        int casterId,
        int targetId,
        Vec3 start,
        Vec3 end,
        int duration,
        float value,
        long seed
) implements CustomPacketPayload {

    /**
     * Ten kind codes, 0 through 9, each sent as a varint, so a new kind needs a number not yet
     * used here.
     */
    public static final int BLAST = 0;
    public static final int STEP = 1;
    public static final int SPIN = 2;
    public static final int BOMB = 3;
    public static final int SPARK = 4;
    public static final int CLOUD = 5;
    public static final int BLOOM = 6;
    public static final int BURN = 7;
    public static final int FIZZLE = 8;
    public static final int CLOUD_CANCEL = 9;

    /** Broadcast range around the given position. */
    private static final double RANGE = 160;

    public static final Type<ExplosionMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "explosion_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ExplosionMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // Read back in this same order, so both lambdas must change together.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            }, buf -> new ExplosionMagicFxPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readLong()
            ));

    public static void send(ServerLevel level, Vec3 at, ExplosionMagicFxPacket packet) {
        // Recipients are chosen around the at argument, not either position inside the packet. The
        // null excluded player means no one within 160 blocks is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ExplosionMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
