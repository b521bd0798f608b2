/*
 * Carries a server-to-client command that sets the local player's timestop lock: three flags, a
 * world-space anchor and a lifetime in ticks. The codec writes these fields in a fixed order and
 * reads them back in the same order. On receipt, handle() passes the packet to
 * TimestopFreezeClient.handleLock on the client main thread. unlock() builds the form with every
 * flag off and a zero ttl.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TimestopFreezeClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Locks, pins or releases the local player (camera anchor, input blocking) for {@code ttl} ticks. See
 * {@link com.github.ixrotro.trnightmare.client.event.TimestopFreezeClient}.
 */
public record TimestopLockPacket(boolean locked, boolean pinned, boolean blockInput, Vec3 anchor, int ttl) implements CustomPacketPayload {

    /**
     * The client and the server identify this payload by this namespace and path, so they must
     * register it under the same id.
     */
    public static final Type<TimestopLockPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "timestop_lock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimestopLockPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The write order is the wire format. The decoder reads the three
                        // booleans, the vector and the VarInt in exactly this sequence, so a
                        // reordered or added field must change both lambdas together.
                        buf.writeBoolean(payload.locked);
                        buf.writeBoolean(payload.pinned);
                        buf.writeBoolean(payload.blockInput);
                        buf.writeVec3(payload.anchor);
                        // ttl is a VarInt, so 20 ticks encodes in one byte and 200 ticks takes
                        // two.
                        buf.writeVarInt(payload.ttl);
                    },
                    buf -> new TimestopLockPacket(
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readVec3(),
                            buf.readVarInt()));

    /** Convenience: full unlock. */
    public static TimestopLockPacket unlock() {
        // The anchor is ignored in this state but must still be non-null, because writeVec3 reads
        // its components.
        return new TimestopLockPacket(false, false, false, Vec3.ZERO, 0);
    }

    public void handle(IPayloadContext ctx) {
        // The payload arrives on the network thread. enqueueWork defers the client-side handler to
        // the main thread.
        ctx.enqueueWork(() -> TimestopFreezeClient.handleLock(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
