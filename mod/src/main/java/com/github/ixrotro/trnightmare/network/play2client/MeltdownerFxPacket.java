/*
 * Carries meltdowner effects to clients and routes them to MeltdownerClient.handle on the main
 * thread. Effect packets go through send, which fills entityId from the caster and broadcasts
 * around from; it draws a random seed when the caller gives none. heat instead sends a HEAT packet
 * only to the given player and packs its values into the generic fields. Both paths use one record
 * layout, and the codec writes and reads its 11 fields in the same fixed order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.MeltdownerClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * メルトダウナーの演出パケット。KarmaFxPacket と同じ形式。
 * {@link #HEAT} は本人にだけ送り、ax に grand、size に share、life にロック tick を載せる。
 */
public record MeltdownerFxPacket(int entityId, int kind, double ax, double ay, double az, double bx, double by,
                                 double bz, float size, int life, long seed) implements CustomPacketPayload {

    /**
     * Effect ids written as kind, from 0 to 15, each a one-byte VarInt. Several start ids are
     * followed by a matching _END id.
     */
    public static final int BEAM = 0;
    public static final int SPLIT = 1;
    public static final int STREAM = 2;
    public static final int STREAM_END = 3;
    public static final int SHIELD = 4;
    public static final int SHIELD_END = 5;
    public static final int CARD = 6;
    public static final int CARD_END = 7;
    public static final int HALBERD = 8;
    public static final int HALBERD_END = 9;
    public static final int GRAND = 10;
    public static final int GRAND_END = 11;
    public static final int RAIN = 12;
    public static final int ABSORB = 13;
    public static final int OVERHEAT = 14;
    public static final int HEAT = 15;

    /**
     * Radius in blocks around the from point, used by send; heat ignores it.
     */
    private static final double RANGE = 128.0;

    public static final CustomPacketPayload.Type<MeltdownerFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "meltdowner_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MeltdownerFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Reordering a write here without the same change to the reader shifts every later
                // value.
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
            buf -> new MeltdownerFxPacket(buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readVarInt(), buf.readLong()));

    /**
     * Takes the seed from the server level's random; for a client-side caster nothing is sent.
     */
    public static void send(LivingEntity caster, int kind, Vec3 from, Vec3 to, float size, int life) {
        if (caster.level() instanceof ServerLevel level) {
            send(caster, kind, from, to, size, life, level.getRandom().nextLong());
        }
    }

    public static void send(LivingEntity caster, int kind, Vec3 from, Vec3 to, float size, int life, long seed) {
        if (caster.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z, RANGE,
                    new MeltdownerFxPacket(caster.getId(), kind, from.x, from.y, from.z, to.x, to.y, to.z, size, life,
                            seed));
        }
    }

    /**
     * Example: heat(player, 0.5f, 40, true) sends the player's id, kind 15, ax 1.0, every other
     * coordinate 0, size 0.5, life 40 and seed 0. With grand false, ax is 0.0 instead. The values
     * travel in these slots, not as real positions.
     */
    public static void heat(ServerPlayer player, float share, int lockTicks, boolean grand) {
        PacketDistributor.sendToPlayer(player,
                new MeltdownerFxPacket(player.getId(), HEAT, grand ? 1 : 0, 0.0, 0.0, 0.0, 0.0, 0.0, share,
                        lockTicks, 0L));
    }

    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> MeltdownerClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
