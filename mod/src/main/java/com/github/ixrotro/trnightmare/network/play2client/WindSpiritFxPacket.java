/*
 * Carries one Wind Spirit reaping effect event (charge, launch or burst) to clients. The payload
 * holds caster and target entity ids, start and end points, a duration, a float value and a seed.
 * Its field layout and codec order match WhiteDragonFxPacket, but its own type id keeps the two
 * payloads apart. Server code broadcasts it through send() to players within RANGE blocks of a
 * point. The client queues WindSpiritClient.handle on its main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.WindSpiritClient;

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
 * Wind Spirit effects (reaping charge, launch and burst), sent to players near a point.
 */
public record WindSpiritFxPacket(
        int kind, int casterId, int targetId, Vec3 start, Vec3 end, int duration, float value, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes 0 to 2 for the three reaping stages, each sent as a one-byte VarInt.
     */
    public static final int REAPING_CHARGE = 0;
    public static final int REAPING_LAUNCH = 1;
    public static final int REAPING_BURST = 2;

    /**
     * Broadcast radius in blocks. Players farther than 160 blocks from the point passed to send()
     * get nothing.
     */
    private static final double RANGE = 160.0;

    public static final CustomPacketPayload.Type<WindSpiritFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "wind_spirit_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WindSpiritFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder reads these eight fields back in this exact order, so both lambdas
                // must change together.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new WindSpiritFxPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, Vec3 at, WindSpiritFxPacket packet) {
        // The excluded player is null, so every player in range, including the caster, receives
        // the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        // Queued on the client main thread before the effect handler runs.
        ctx.enqueueWork(() -> WindSpiritClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
