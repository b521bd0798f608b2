/*
 * Sends forbidden-magic visual events to players near a point. The server builds the record with a
 * kind code, a user entity id, a position, a direction vector, a lifetime and a seed, and then
 * calls send. The codec writes these six fields in order, and handle defers the decoded record to
 * ForbiddenClient on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ForbiddenClient;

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
 * Broadcast for the forbidden magic's visual effects.
 */
public record ForbiddenFxPacket(
        int kind,
        int userId,
        Vec3 pos,
        Vec3 dir,
        int life,
        long seed
) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 3, written as a varint; both sides must agree on them.
     */
    public static final int CHARGE = 0;
    public static final int CANCEL = 1;
    public static final int BLOOM = 2;
    public static final int IMPACT = 3;

    /** Broadcast range around the given position. */
    private static final double RANGE = 128;

    public static final Type<ForbiddenFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "forbidden_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ForbiddenFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // The reads below mirror this order: two varints, two vectors, a varint and a
                // long.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.userId);
                buf.writeVec3(p.pos);
                buf.writeVec3(p.dir);
                buf.writeVarInt(p.life);
                buf.writeLong(p.seed);
            }, buf -> new ForbiddenFxPacket(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readLong()
            ));

    public static void send(ServerLevel level, Vec3 at, ForbiddenFxPacket packet) {
        // Recipients are chosen around at, which need not equal pos. The null excluded player
        // means no nearby player is left out.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ForbiddenClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
