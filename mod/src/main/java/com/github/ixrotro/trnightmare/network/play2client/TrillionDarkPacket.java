/*
 * Syncs a dark effect from server to client. The codec packs ten fields in a fixed order, and
 * handle forwards the decoded packet to the client effect code on the main thread. The phase field
 * selects one of the three constants below.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TrillionDarkClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 闇の演出同期。phaseはCHARGE/RELEASE/CANCELのいずれか。
 */
public record TrillionDarkPacket(int entityId, int phase, int ticks, int orbs, long seed,
                                 int targetId, double x, double y, double z,
                                 int flight) implements CustomPacketPayload {

    /**
     * Phase values are sent in a single byte, so any added phase must stay within -128..127 to
     * decode unchanged.
     */
    public static final int CHARGE = 0;
    public static final int RELEASE = 1;
    public static final int CANCEL = 2;

    public static final Type<TrillionDarkPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "trillion_dark"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrillionDarkPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId);
                // writeByte keeps only the low 8 bits and readByte sign-extends them, so a phase
                // of 200 would arrive as -56.
                buf.writeByte(p.phase);
                buf.writeInt(p.ticks);
                buf.writeInt(p.orbs);
                buf.writeLong(p.seed);
                buf.writeInt(p.targetId);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeInt(p.flight);
            },
            buf -> new TrillionDarkPacket(buf.readInt(), buf.readByte(), buf.readInt(),
                    buf.readInt(), buf.readLong(), buf.readInt(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readInt())
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> TrillionDarkClient.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
