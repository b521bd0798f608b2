/*
 * Carries one Wind Blade effect event: an action code (LAUNCH or STOP), the volley id and blade
 * index that pick one blade, a position, a look vector and a seed. The codec serializes the fields
 * in declaration order. handle() passes the decoded packet to WindBladeClient.handle on the client
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.WindBladeClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Wind Blade effect: launches or stops one blade of a volley at {@code pos} along {@code look}.
 */
public record WindBladeFxPacket(int action, int volleyId, int blade, Vec3 pos, Vec3 look, long seed)
        implements CustomPacketPayload {

    /**
     * Action codes. The receiving client code alone decides what each one does.
     */
    public static final int LAUNCH = 0;
    public static final int STOP = 1;

    public static final CustomPacketPayload.Type<WindBladeFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "wind_blade_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WindBladeFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.volleyId);
                // The volley id and blade index together name one blade, so a later STOP must
                // repeat the same pair sent with its LAUNCH.
                buf.writeVarInt(p.blade);
                buf.writeVec3(p.pos);
                buf.writeVec3(p.look);
                // The seed is a full 8-byte long, sent unchanged for the client to use.
                buf.writeLong(p.seed);
            },
            buf -> new WindBladeFxPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readLong()));

    public void handle(IPayloadContext ctx) {
        // Runs the blade handler on the client main thread.
        ctx.enqueueWork(() -> WindBladeClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
