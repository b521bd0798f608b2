/*
 * Carries one cardinal-cage effect step from server to client as a custom payload. STREAM_CODEC
 * turns the record's seven fields into bytes and back, TYPE names the channel, and handle passes
 * the decoded record to CardinalCageClient on the client's main thread. The encoder and decoder
 * must walk the fields in the same order, or every later field is misread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.CardinalCageClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server to client, driving {@link CardinalCageClient}: the cage starting, erupting beneath its
 * targets, and collapsing. {@code action} selects which of these is shown.
 */
public record CardinalCageFxPacket(int cageId, int action, int casterId,
                                   Vec3 center, float radius, int[] targets, long seed)
        implements CustomPacketPayload {
    /**
     * Values for action, each sent as a one-byte VarInt; the same cageId travels with every step
     * of one cage.
     */
    public static final int START = 0;
    public static final int ERUPT = 1;
    public static final int COLLAPSE = 2;

    public static final Type<CardinalCageFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cardinal_cage_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CardinalCageFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.cageId).writeVarInt(p.action).writeVarInt(p.casterId);
                buf.writeVec3(p.center);
                buf.writeFloat(p.radius);
                // The array is written length-prefixed, so an empty targets array costs one byte
                // and decodes back as an empty array rather than null.
                buf.writeVarIntArray(p.targets);
                buf.writeLong(p.seed);
            }, buf -> new CardinalCageFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readFloat(), buf.readVarIntArray(), buf.readLong()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the call off the network thread onto the client main thread, where client
     * state may be touched.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> CardinalCageClient.handle(this));
    }
}
