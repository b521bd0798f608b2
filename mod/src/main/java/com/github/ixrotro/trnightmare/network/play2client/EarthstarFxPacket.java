/*
 * Defines a client-bound payload for Earthstar effects. The server builds it with a kind code, two
 * positions, a tick count, a radius and a seed. The stream codec writes those six values in a
 * fixed order, and on arrival handle defers the drawing to EarthstarClient on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.EarthstarClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Carries the Earthstar's ability FX to clients, which draw them from the
 * carried positions, duration, radius and a shared seed.
 */
public record EarthstarFxPacket(
        int kind,
        Vec3 start,
        Vec3 end,
        int duration,
        float radius,
        long seed
) implements CustomPacketPayload {

    /**
     * Values for kind. They travel as a plain varint, so sender and client code must agree on
     * these numbers.
     */
    public static final int METEOR = 0;
    public static final int QUAKE = 1;
    public static final int ICEBERG = 2;

    public static final Type<EarthstarFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "earthstar_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EarthstarFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // The reader below consumes fields in exactly this order, so reordering or adding
                // a field on only one side would misread every later value.
                buf.writeVarInt(p.kind);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.radius);
                buf.writeLong(p.seed);
            }, buf -> new EarthstarFxPacket(
                    buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readLong()));

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the call off the network thread onto the main client thread, where
        // world and render state can be touched.
        ctx.enqueueWork(() -> EarthstarClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
