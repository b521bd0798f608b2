/*
 * Carries one karma visual effect from the server to clients and plays it there. The server calls
 * one of the send overloads, which chain down to the ServerLevel version; that version builds a
 * record and broadcasts it around point a, while sendTo targets a single player instead.
 * STREAM_CODEC turns the record into bytes and back in one fixed field order. On the client,
 * handle passes the decoded record to KarmaClient on the main thread. The kind constants choose
 * which effect is drawn, and several of them come paired with an _END value.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.KarmaClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * カルマの演出パケット。{@code send} 系は点 a の周囲 {@link #RANGE} 内のプレイヤーへ、
 * entity と kind、始点 a・終点 b、大きさ・寿命・seed を送る。
 */
public record KarmaFxPacket(int entityId, int kind, double ax, double ay, double az, double bx, double by, double bz,
                            float size, int life, long seed) implements CustomPacketPayload {

    /**
     * Effect ids written as kind; only the int crosses the wire, so server and client must agree
     * on each value. As a VarInt every id from 2 to 25 fits in one byte.
     */
    public static final int BONE = 2;
    public static final int AURA = 3;
    public static final int AURA_END = 4;
    public static final int HOLD = 5;
    public static final int HOLD_END = 6;
    public static final int SOUL = 7;
    public static final int SOUL_END = 8;
    public static final int SLAM = 9;
    public static final int SWAP = 10;
    public static final int FIELD = 11;
    public static final int FIELD_END = 12;
    public static final int KR = 13;
    public static final int KR_END = 14;
    public static final int BONES = 15;
    public static final int WALL = 16;
    public static final int CAGE = 17;
    public static final int CAGE_END = 18;
    public static final int BLINK = 19;
    public static final int DODGE = 20;
    public static final int HALL = 21;
    public static final int HALL_END = 22;
    public static final int SPECIAL = 23;
    public static final int FLASH = 24;
    public static final int JUDGE = 25;

    /**
     * Radius in blocks around point a, not around the caster, within which players receive the
     * packet.
     */
    private static final double RANGE = 128.0;

    public static final CustomPacketPayload.Type<KarmaFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "karma_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KarmaFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder below reads the same 11 values by position, so this order must match
                // it exactly. Inserting or reordering a field on one side only garbles every value
                // after it.
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeDouble(p.ax);
                buf.writeDouble(p.ay);
                buf.writeDouble(p.az);
                buf.writeDouble(p.bx);
                buf.writeDouble(p.by);
                buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                buf.writeVarInt(p.life);
                buf.writeLong(p.seed);
            },
            buf -> new KarmaFxPacket(buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readLong()));

    /**
     * Draws a fresh seed from the server level's random, so each call gets its own seed. If the
     * caster's level is not a ServerLevel, as on the client side, nothing is sent.
     */
    public static void send(Entity caster, int kind, Vec3 from, Vec3 to, float size, int life) {
        if (caster.level() instanceof ServerLevel level) {
            send(caster, kind, from, to, size, life, level.getRandom().nextLong());
        }
    }

    /**
     * Fills entityId from the caster. Passing the same seed to several calls gives their packets
     * equal seed values.
     */
    public static void send(Entity caster, int kind, Vec3 from, Vec3 to, float size, int life, long seed) {
        if (caster.level() instanceof ServerLevel level) {
            send(level, caster.getId(), kind, from, to, size, life, seed);
        }
    }

    public static void send(ServerLevel level, int entityId, int kind, Vec3 from, Vec3 to, float size, int life,
                            long seed) {
        // Passing null as the excluded player means every player in this level within RANGE of
        // from receives the packet, the caster included.
        PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z, RANGE,
                new KarmaFxPacket(entityId, kind, from.x, from.y, from.z, to.x, to.y, to.z, size, life, seed));
    }

    /**
     * Unlike send, this reaches only the given player, whatever the distance, and the seed is
     * always 0.
     */
    public static void sendTo(ServerPlayer player, int entityId, int kind, Vec3 from, Vec3 to, float size, int life) {
        PacketDistributor.sendToPlayer(player,
                new KarmaFxPacket(entityId, kind, from.x, from.y, from.z, to.x, to.y, to.z, size, life, 0L));
    }

    /**
     * Builds a new Vec3 for the start point from its three doubles on each call; b() does the same
     * for the end point.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        // Payload handlers run off the client's main thread, so the client work is queued to run
        // on it.
        ctx.enqueueWork(() -> KarmaClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
