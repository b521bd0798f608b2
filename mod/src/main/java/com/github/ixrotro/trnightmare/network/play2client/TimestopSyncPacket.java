/*
 * Synchronizes one timestop pulse to the client. The payload holds the pulse and caster UUIDs, the
 * dimension, an axis-aligned box given as six doubles, and the ticks remaining. The codec writes
 * and reads these fields in declaration order. box() rebuilds the AABB from the six coordinates,
 * and handle() queues TimestopClientHandler.syncPulse on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TimestopClientHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * The box is flattened into six doubles so the codec can write each coordinate directly. The AABB
 * constructor takes the smaller and larger value per axis, so swapped min and max still yield a
 * valid box.
 */
public record TimestopSyncPacket(UUID pulseId, UUID casterId, ResourceLocation dimensionId,
                                  double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                  int remainingTicks) implements CustomPacketPayload {

    public static final Type<TimestopSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "timestop_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimestopSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The two UUIDs are written as two longs each, 32 bytes together. The
                        // pulse id lets the client match repeated syncs of the same pulse.
                        buf.writeUUID(payload.pulseId);
                        buf.writeUUID(payload.casterId);
                        ResourceLocation.STREAM_CODEC.encode(buf, payload.dimensionId);
                        // Coordinates keep full 8-byte precision, so the box costs 48 bytes per
                        // packet.
                        buf.writeDouble(payload.minX);
                        buf.writeDouble(payload.minY);
                        buf.writeDouble(payload.minZ);
                        buf.writeDouble(payload.maxX);
                        buf.writeDouble(payload.maxY);
                        buf.writeDouble(payload.maxZ);
                        // Written as a VarInt: up to 127 ticks fits in one byte, and 600 takes
                        // two.
                        buf.writeVarInt(payload.remainingTicks);
                    },
                    buf -> new TimestopSyncPacket(
                            buf.readUUID(),
                            buf.readUUID(),
                            ResourceLocation.STREAM_CODEC.decode(buf),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readVarInt()));

    /**
     * Builds a new AABB on every call. For example, minimum (0,64,0) and maximum (16,80,16) yields
     * a 16-block cube.
     */
    public AABB box() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public void handle(IPayloadContext ctx) {
        // Runs the pulse sync on the client main thread rather than the network thread.
        ctx.enqueueWork(() -> TimestopClientHandler.syncPulse(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
