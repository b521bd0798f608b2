/*
 * Carries one demon-art effect to the client. The codec writes art, caster, the two points a and
 * b, size and seed in that order and reads them back the same way. handle then adds the decoded
 * record to DemonArtClient on the client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DemonArtClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server to client: adds a transient demon-art effect, chosen by {@code art}, to {@link DemonArtClient}.
 */
public record DemonArtFxPacket(int art, int caster, Vec3 a, Vec3 b, float size, long seed)
        implements CustomPacketPayload {

    public static final Type<DemonArtFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_art_fx"));

    /**
     * This record has no send helper, so the calling code picks the recipients. The art value is
     * written as a plain VarInt with no range check on either side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DemonArtFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.art);
                buf.writeVarInt(p.caster);
                buf.writeVec3(p.a);
                buf.writeVec3(p.b);
                buf.writeFloat(p.size);
                buf.writeLong(p.seed);
            }, buf -> new DemonArtFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVec3(),
                    buf.readVec3(), buf.readFloat(), buf.readLong()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> DemonArtClient.add(this));
    }
}
