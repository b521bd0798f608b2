/*
 * Broadcasts Fire Spirit visual events to players near a chosen point. The server fills in a kind
 * code, caster and target entity ids, start and end positions, a duration, a float value and a
 * seed, and then calls send. The stream codec encodes those eight fields in order, and handle
 * passes the decoded record to FireSpiritClient on the game thread. Its wire layout matches
 * ExplosionMagicFxPacket field for field, but the two use different payload types.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FireSpiritClient;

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
 * Broadcast for the Fire Spirit's charged-shot visuals. The packet ships the
 * geometry so the client only draws.
 *
 * <p>Kinds: {@link #FLAME_CHANT}, {@link #FLAME_SHOT}, {@link #LOTUS_CHANT},
 * {@link #LOTUS_RUSH} and {@link #LOTUS_PUNCH}.
 */
public record FireSpiritFxPacket(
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
     * Kind codes 0 to 4, sent as varints; sender and client code must use the same numbers.
     */
    public static final int FLAME_CHANT = 0;
    public static final int FLAME_SHOT = 1;
    public static final int LOTUS_CHANT = 2;
    public static final int LOTUS_RUSH = 3;
    public static final int LOTUS_PUNCH = 4;

    /**
     * Radius in blocks around the point given to send, not around start or end.
     */
    private static final double RANGE = 160;

    public static final Type<FireSpiritFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "fire_spirit_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FireSpiritFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // The order here must match the constructor arguments in the reader below, or
                // fields shift into the wrong slots.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            }, buf -> new FireSpiritFxPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readLong()
            ));

    public static void send(ServerLevel level, Vec3 at, FireSpiritFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> FireSpiritClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
