/*
 * Sends a cosmetic effect tied to one living entity to players within RANGE of that entity's
 * position. InvasionClient.handle plays it on the main thread. The packet holds no coordinates,
 * only the entity id, the kind, a lifetime, a progress value and a seed. The send method reads the
 * position only to pick the recipients.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.InvasionClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Cosmetic Herritt invasion effects around the target entity. */
public record InvasionFxPacket(int entityId, int kind, int life, float progress, long seed)
        implements CustomPacketPayload {

    /**
     * Values for kind, sent as a varint. Nothing here checks that a received kind is one of them.
     */
    public static final int INVADE = 0;
    public static final int PUPPET = 1;
    public static final int REWRITE = 2;
    public static final int EMOTION = 3;
    public static final int NIGHTMARE = 4;
    public static final int HERRITT_SUMMON = 5;
    public static final int MARK = 6;
    public static final int LOST_MEMORY = 7;

    /**
     * Radius in blocks around the entity. Players outside it receive nothing.
     */
    private static final double RANGE = 64;

    public static final Type<InvasionFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "invasion_fx"));

    /**
     * Three varints, a float and a long, written and read in the same order. Changing one side
     * without the other misreads every following field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InvasionFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeVarInt(pkt.entityId);
                buf.writeVarInt(pkt.kind);
                buf.writeVarInt(pkt.life);
                buf.writeFloat(pkt.progress);
                buf.writeLong(pkt.seed);
            },
            buf -> new InvasionFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readLong())
    );

    /**
     * The seed is drawn from the server level's random, so all recipients share one seed per
     * effect. The recipients are fixed by where the entity is at the moment of sending. For an
     * entity on a client-side level the check fails and nothing is sent.
     */
    public static void send(LivingEntity entity, int kind, int life, float progress) {
        if (entity.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(), RANGE,
                    new InvasionFxPacket(entity.getId(), kind, life, progress, level.getRandom().nextLong()));
        }
    }

    /**
     * Defers InvasionClient.handle to the main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> InvasionClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
