/*
 * Broadcasts a Piety visual from the server to players within 96 blocks of an entity, and on each
 * client passes it to PietyClient.handle on the main thread. send reads the entity's position and
 * id, draws a random seed from the level, and wraps them with the kind and size. STREAM_CODEC
 * moves the four fields in declaration order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PietyClient;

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
 * Server → nearby clients: play a Piety visual on an entity.
 * Broadcast to all players near the caster.
 */
public record PietyFxPacket(int entityId, int kind, float size, long seed) implements CustomPacketPayload {

    /**
     * Kind codes for the kind field; send accepts any int for kind.
     */
    public static final int PROCLAIM = 0;
    public static final int MARK = 1;

    private static final double RANGE = 96.0;

    public static final Type<PietyFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "piety_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PietyFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.kind);
                        buf.writeFloat(p.size);
                        buf.writeLong(p.seed);
                    },
                    buf -> new PietyFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readLong())
            );

    /**
     * Nothing is sent when the entity's level is not a ServerLevel, as with a client-side copy.
     * The centre is the entity's position at call time, so the effect reaches players around where
     * a moving caster stands at that moment.
     */
    public static void send(LivingEntity entity, int kind, float size) {
        if (entity.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(), RANGE,
                    new PietyFxPacket(entity.getId(), kind, size, level.getRandom().nextLong()));
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PietyClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
