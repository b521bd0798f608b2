/*
 * Tells nearby clients to play a bite effect on one entity, which FangBiteClient draws on the game
 * thread. send builds the packet from the target itself: it reads the target's id and position and
 * picks a fresh seed, so callers supply just the style and scale. The codec writes id and style as
 * varints, then scale and seed, and reads them back in that order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FangBiteClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Broadcast for a bite animation on a target entity.
 *
 * <p>{@code style} is one of {@link #NIGHT} or {@link #BLOOD}.
 *
 * <p>Broadcast range is 64 blocks around the target.
 */
public record FangBiteFxPacket(
        int targetId,
        int style,
        float scale,
        long seed
) implements CustomPacketPayload {

    public static final int NIGHT = 0;
    public static final int BLOOD = 1;

    private static final double RANGE = 64;

    public static final Type<FangBiteFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "fang_bite_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FangBiteFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.targetId);
                buf.writeVarInt(p.style);
                buf.writeFloat(p.scale);
                buf.writeLong(p.seed);
            }, buf -> new FangBiteFxPacket(
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readLong()
            ));

    public static void send(LivingEntity target, int style, float scale) {
        // The instanceof check means a call made with a client-side level sends nothing; only a
        // server level can broadcast.
        if (target.level() instanceof ServerLevel level) {
            // Position is read from the target at send time. The seed is drawn once from the level
            // random, so every receiving client gets the same value for the same bite.
            PacketDistributor.sendToPlayersNear(level, null, target.getX(), target.getY(), target.getZ(), RANGE,
                    new FangBiteFxPacket(target.getId(), style, scale, level.getRandom().nextLong()));
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> FangBiteClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
