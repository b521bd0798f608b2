/*
 * Carries one trace magic visual effect attached to an entity: its network id, an effect kind, a
 * life value, a progress fraction and a random seed. The server calls send with a living entity,
 * and send only works in a server level, where it picks the seed and reaches players within 64
 * blocks. The client decodes through STREAM_CODEC, and handle gives the record to TraceClient on
 * the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.TraceClient;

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
 * Server→client trace magic effect on an entity, handed to {@link TraceClient}.
 * {@code kind} selects the effect.
 */
public record TraceFxPacket(int entityId, int kind, int life, float progress, long seed)
        implements CustomPacketPayload {

    /**
     * Wire values of kind, shared by server and client. They run from 0 to 8, so each fits in a
     * one-byte VarInt.
     */
    public static final int TRACE = 0;
    public static final int PROJECT = 1;
    public static final int REINFORCE_BODY = 2;
    public static final int REINFORCE_WEAPON = 3;
    public static final int AVALON = 4;
    public static final int HEROIC = 5;
    public static final int FADE = 6;
    public static final int ARCHER = 7;
    public static final int PROJECTED = 8;

    /**
     * Radius in blocks around the entity; this is much shorter than the steel (160) and stellar
     * (192) effect ranges.
     */
    private static final double RANGE = 64.0;

    public static final Type<TraceFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "trace_fx"));

    /**
     * The field order is entityId, kind, life, progress, seed, and the reader must consume the
     * fields in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TraceFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.life);
                        buf.writeFloat(p.progress);
                        buf.writeLong(p.seed);
                    },
                    buf -> new TraceFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readFloat(), buf.readLong()));

    /**
     * The seed is drawn once per call, so every player who receives this packet gets the same
     * seed.
     */
    public static void send(LivingEntity entity, int kind, int life, float progress) {
        // On the client the level is not a ServerLevel, so the call sends nothing.
        if (entity.level() instanceof ServerLevel level) {
            // The centre is the entity's position at the time of the call. The null excluded
            // player means no nearby player is skipped.
            PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(),
                    RANGE, new TraceFxPacket(entity.getId(), kind, life, progress, level.getRandom().nextLong()));
        }
    }

    public void handle(IPayloadContext ctx) {
        // Queued onto the client main thread before TraceClient sees the packet.
        ctx.enqueueWork(() -> TraceClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
