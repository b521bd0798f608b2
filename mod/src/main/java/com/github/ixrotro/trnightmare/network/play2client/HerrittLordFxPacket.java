/*
 * Carries one cosmetic effect event from the server to the clients near it, and the client queues
 * HerrittLordClient.handle for it on the main thread. The server builds the packet through one of
 * three send overloads. Each overload ends in the one that gives it a fresh random seed and
 * broadcasts it to players within RANGE of a position. The kind field picks the effect from the
 * integer constants below. The remaining fields carry the entity id, lifetime, position, width,
 * height and progress for the client to use.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.HerrittLordClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Cosmetic Herritt Lord effects: nightmare field, Doll Army, Grand Illusion, illusion lifecycle, mind ward and Nightmare Charge. */
public record HerrittLordFxPacket(int entityId, int kind, int life, double x, double y, double z,
                                  float width, float height, float progress, long seed) implements CustomPacketPayload {

    /**
     * Values for the kind field. Neither the codec nor the send methods check them, so any other
     * int passes through unchanged.
     */
    public static final int NIGHTMARE_FIELD = 0;
    public static final int DOLL_ARMY = 1;
    public static final int GRAND_ILLUSION = 2;
    public static final int ILLUSION_SPAWN = 3;
    public static final int ILLUSION_POP = 4;
    public static final int ILLUSION_FADE = 5;
    public static final int MIND_WARD = 6;
    public static final int NIGHTMARE_CHARGE = 7;

    /**
     * Radius in blocks around the effect position. Players farther away are not sent the packet.
     */
    private static final double RANGE = 64;

    public static final Type<HerrittLordFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "herritt_lord_fx"));

    /**
     * The write order and read order must match field for field: three varints, three doubles,
     * three floats, then one long. Adding a field means changing both lambdas and the constructor
     * call together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HerrittLordFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeVarInt(pkt.entityId);
                buf.writeVarInt(pkt.kind);
                buf.writeVarInt(pkt.life);
                buf.writeDouble(pkt.x);
                buf.writeDouble(pkt.y);
                buf.writeDouble(pkt.z);
                buf.writeFloat(pkt.width);
                buf.writeFloat(pkt.height);
                buf.writeFloat(pkt.progress);
                buf.writeLong(pkt.seed);
            },
            buf -> new HerrittLordFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readLong())
    );

    /**
     * Overload for callers with no progress value. It passes a progress of 1.0.
     */
    public static void send(ServerLevel level, int entityId, int kind, int life, Vec3 pos, float width, float height) {
        send(level, entityId, kind, life, pos, width, height, 1.0F);
    }

    /**
     * The seed is drawn once from the server level's random, so every receiving client gets the
     * same seed for one effect. A null excluded player means no nearby player is skipped.
     */
    public static void send(ServerLevel level, int entityId, int kind, int life, Vec3 pos, float width, float height, float progress) {
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, RANGE,
                new HerrittLordFxPacket(entityId, kind, life, pos.x, pos.y, pos.z, width, height, progress,
                        level.getRandom().nextLong()));
    }

    /**
     * The radius goes into the width slot and the entity's bounding-box height into height, at the
     * entity's position. On a client-side level the instanceof test fails and nothing is sent.
     */
    public static void send(LivingEntity entity, int kind, int life, float radius, float progress) {
        if (entity.level() instanceof ServerLevel level)
            send(level, entity.getId(), kind, life, entity.position(), radius, entity.getBbHeight(), progress);
    }

    /**
     * enqueueWork defers the client call to the main thread instead of running it where the
     * payload arrives.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HerrittLordClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
