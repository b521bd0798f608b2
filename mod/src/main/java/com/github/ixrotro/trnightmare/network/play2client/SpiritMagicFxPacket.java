/*
 * Carries a single spirit-magic visual from server to client as a kind code, a start point, a
 * target id, two ints (duration and linger) and a seed. No sender helper exists here, so whoever
 * builds the packet also chooses its recipients. On receipt it is queued onto the client main
 * thread and handed whole to SpiritMagicClient.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SpiritMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * One shot Spirit Magic effect (server to client). kind: HATEFUL_SHIVER (0); start is the
 * origin, targetId the victim; seed drives the client RNG so every viewer paints the same shape.
 */
public record SpiritMagicFxPacket(int kind, Vec3 start, int targetId, int duration, int linger, long seed) implements CustomPacketPayload {

    /**
     * The only kind code defined. The codec does not reject other values.
     */
    public static final int HATEFUL_SHIVER = 0;

    public static final Type<SpiritMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spirit_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVec3(p.start);
                buf.writeVarInt(p.targetId);
                buf.writeVarInt(p.duration);
                buf.writeVarInt(p.linger);
                buf.writeLong(p.seed);
            }, buf -> new SpiritMagicFxPacket(buf.readVarInt(), buf.readVec3(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readLong()));

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SpiritMagicClient.handle(SpiritMagicFxPacket.this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
