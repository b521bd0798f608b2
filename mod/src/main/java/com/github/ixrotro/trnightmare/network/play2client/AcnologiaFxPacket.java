/*
 * Carries one Acnologia visual effect from server to client as a fixed seven-field record,
 * serialized by STREAM_CODEC and identified by TYPE. On the receiving side, handle passes the
 * whole record to AcnologiaClient.add. kind picks which effect it is.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.AcnologiaClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server→client FX for Acnologia. A single int {@link #kind} selects the
 * effect; the two Vec3s, {@code value} and {@code seed} are read however the
 * client handler needs, so one packet serves the whole family.
 */
public record AcnologiaFxPacket(
        int kind,
        int caster,
        int target,
        Vec3 a,
        Vec3 b,
        float value,
        long seed
) implements CustomPacketPayload {

    /**
     * These are the values for kind. Nothing in this record checks that kind is one of them, so
     * any int is encoded and delivered unchanged.
     */
    public static final int DEVOUR = 0;
    public static final int GIGA_FLARE = 1;
    public static final int STAR = 2;
    public static final int LIGHT_PLUNGE = 3;
    public static final int HEGEMONY = 4;
    public static final int HEGEMONY_PULSE = 5;
    public static final int SPELL_BREAK = 6;

    public static final Type<AcnologiaFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acnologia_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AcnologiaFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The reader below must take the fields in exactly this order and with the
                        // same encodings, or every later field shifts. The three ids are varints,
                        // so a small value such as kind 6 takes one byte. value and seed are
                        // always 4 and 8 bytes.
                        buf.writeVarInt(pkt.kind);
                        buf.writeVarInt(pkt.caster);
                        buf.writeVarInt(pkt.target);
                        buf.writeVec3(pkt.a);
                        buf.writeVec3(pkt.b);
                        buf.writeFloat(pkt.value);
                        buf.writeLong(pkt.seed);
                    },
                    buf -> new AcnologiaFxPacket(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVec3(),
                            buf.readVec3(),
                            buf.readFloat(),
                            buf.readLong()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork schedules the add on the main game thread instead of running it inside
        // handle. The packet itself is what gets stored.
        ctx.enqueueWork(() -> AcnologiaClient.add(this));
    }
}
