/*
 * Asks the client to add a nova break effect between a start point and an end point, using a given
 * seed. The codec writes the two vectors and then the long, and reads them back in that order.
 * handle queues the packet to NovaBreakClient.add on the client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NovaBreakClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NovaBreakFxPacket(Vec3 start, Vec3 end, long seed) implements CustomPacketPayload {

    public static final Type<NovaBreakFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nova_break_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NovaBreakFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                // The seed is part of the packet, so the client receives exactly the value the
                // sender chose for this effect.
                buf.writeLong(p.seed);
            },
            buf -> new NovaBreakFxPacket(
                    buf.readVec3(),
                    buf.readVec3(),
                    buf.readLong()
            )
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork defers add to the client game thread, where the effect list can be changed
        // without racing the network thread.
        ctx.enqueueWork(() -> NovaBreakClient.add(this));
    }
}
