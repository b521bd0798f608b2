package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ArkClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server→client FX for the Ark.
 *
 * @param kind     which effect, e.g. {@link #HOLY_CHEST} / {@link #RADIANCE}
 * @param entityId the caster
 * @param start    start position of the effect
 * @param end      end position of the effect
 * @param life     ticks of render life
 * @param power    effect strength
 * @param seed     random seed for the effect
 */
public record ArkFxPacket(
        int kind,
        int entityId,
        Vec3 start,
        Vec3 end,
        int life,
        float power,
        long seed
) implements CustomPacketPayload {

    /**
     * These ids are sent as the kind VarInt. Server and client must use the same numbers for the
     * same effect.
     */
    public static final int HOLY_CHEST = 0;
    public static final int RADIANCE = 1;
    public static final int ARK_MARK = 2;
    public static final int ARK_BURST = 3;
    public static final int ARK_FADE = 4;

    public static final Type<ArkFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ark_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArkFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The write order mirrors the read order in the decoder. life goes as a
                        // VarInt, so a negative life costs five bytes.
                        buf.writeVarInt(pkt.kind);
                        buf.writeVarInt(pkt.entityId);
                        buf.writeVec3(pkt.start);
                        buf.writeVec3(pkt.end);
                        buf.writeVarInt(pkt.life);
                        buf.writeFloat(pkt.power);
                        buf.writeLong(pkt.seed);
                    },
                    buf -> new ArkFxPacket(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVec3(),
                            buf.readVec3(),
                            buf.readVarInt(),
                            buf.readFloat(),
                            buf.readLong()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Adding happens on the client main thread through enqueueWork, not on the network thread.
        ctx.enqueueWork(() -> ArkClient.add(this));
    }
}
