/*
 * Tells clients to start a soul death effect for one entity. A composite codec pairs each of the
 * six record fields with a codec and rebuilds the record through the canonical constructor. handle
 * then passes the decoded record to SoulDeathVfxClient.start on the main client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.SoulDeathVfxClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Soul death effect for one entity at a position, tinted by {@link #color}; {@link #refused} is passed
 * on to the client effect.
 */
public record SoulDeathVfxPayload(int entityId, double x, double y, double z, int color,
                                   boolean refused) implements CustomPacketPayload {

    public static final Type<SoulDeathVfxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_death_vfx"));

    /**
     * Field order in composite is the wire order. The position is sent as full 8-byte doubles.
     * color uses fixed 4-byte INT, so a color with the top bit set (negative as a Java int) costs
     * 4 bytes, where a VarInt would take 5. Only entityId is a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulDeathVfxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SoulDeathVfxPayload::entityId,
                    ByteBufCodecs.DOUBLE, SoulDeathVfxPayload::x,
                    ByteBufCodecs.DOUBLE, SoulDeathVfxPayload::y,
                    ByteBufCodecs.DOUBLE, SoulDeathVfxPayload::z,
                    ByteBufCodecs.INT, SoulDeathVfxPayload::color,
                    ByteBufCodecs.BOOL, SoulDeathVfxPayload::refused,
                    SoulDeathVfxPayload::new);

    public void handle(IPayloadContext ctx) {
        // Deferred with enqueueWork so the effect starts on the main client thread, not the
        // network thread.
        ctx.enqueueWork(() -> SoulDeathVfxClient.start(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
