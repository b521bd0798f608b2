/*
 * Carries a merlin effect to clients and passes it to MerlinClient.add on the client's main
 * thread. The record has no send helper, so server code builds it and chooses recipients itself.
 * The codec writes the eight fields in declaration order and reads them back in that order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.MerlinClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * kind takes one of the constants below. start and end each cross the wire as three doubles via
 * writeVec3.
 */
public record MerlinFxPacket(int kind, int id, Vec3 start, Vec3 end, int life, float power, int aux,
                             long seed) implements CustomPacketPayload {
    /**
     * Ids for kind, running from 0 to 13; each is sent as a one-byte VarInt.
     */
    public static final int CUBE = 0;
    public static final int CUBE_END = 1;
    public static final int CUBE_SPARK = 2;
    public static final int RAY = 3;
    public static final int SHOCK = 4;
    public static final int STORM = 5;
    public static final int TELEPORT_MARK = 6;
    public static final int TELEPORT_FLASH = 7;
    public static final int BALL = 8;
    public static final int FAKE_BALL = 9;
    public static final int BALL_HIT = 10;
    public static final int PROJECTION_FADE = 11;
    public static final int WEAVE = 12;
    public static final int SEAL = 13;

    public static final CustomPacketPayload.Type<MerlinFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "merlin_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MerlinFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder takes values by position, so this order must match it exactly; a
                // change on one side shifts every later field.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.id);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.life);
                buf.writeFloat(p.power);
                buf.writeVarInt(p.aux);
                buf.writeLong(p.seed);
            },
            buf -> new MerlinFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readLong()));

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> MerlinClient.add(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
