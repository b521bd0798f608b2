package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.AlchemistClient;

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
 * Server→client FX for the alchemist. {@code kind} and {@code data} select the
 * effect so one receiver renders all of them; {@link #STATE} carries a state
 * bit mask in {@code data}.
 */
public record AlchemistFxPacket(
        int entityId,
        int kind,
        double ax, double ay, double az,
        double bx, double by, double bz,
        float size,
        int life,
        int data,
        long seed
) implements CustomPacketPayload {

    /**
     * The kind ids are written as a VarInt, and the one handler reads them. Renumbering breaks
     * agreement between server and client.
     */
    public static final int CIRCLE = 0;
    public static final int ARC = 1;
    public static final int ERUPTION = 2;
    public static final int CRUMBLE = 3;
    public static final int STATE = 4;
    public static final int SPEAR = 5;
    public static final int FIST = 6;
    public static final int SHATTER = 7;
    public static final int MEND = 8;
    public static final int CANNON = 9;
    public static final int SHELL = 10;
    public static final int BLAST = 11;
    public static final int CLAP = 12;
    public static final int CANNON_END = 13;
    public static final int COMBO = 14;
    /** Sent to one player: {@code size} is the amount, {@code data} the reason. */
    public static final int LEDGER = 15;

    // STATE bits.
    public static final int STATE_BLADE = 1;
    /**
     * Each STATE bit is its own power of two, so both can be set in data at once. Blade plus fist
     * sends 3.
     */
    public static final int STATE_FIST = 2;

    // Radius around the effect's first anchor that receives it.
    private static final double RANGE = 128.0;

    public static final Type<AlchemistFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemist_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AlchemistFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The fields are read back in exactly this order. life and data are
                        // VarInts, so values 0..127 take one byte, while negatives take five.
                        buf.writeVarInt(pkt.entityId);
                        buf.writeVarInt(pkt.kind);
                        buf.writeDouble(pkt.ax);
                        buf.writeDouble(pkt.ay);
                        buf.writeDouble(pkt.az);
                        buf.writeDouble(pkt.bx);
                        buf.writeDouble(pkt.by);
                        buf.writeDouble(pkt.bz);
                        buf.writeFloat(pkt.size);
                        buf.writeVarInt(pkt.life);
                        buf.writeVarInt(pkt.data);
                        buf.writeLong(pkt.seed);
                    },
                    buf -> new AlchemistFxPacket(
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readFloat(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readLong()));

    /** Send the effect to all players near anchor {@code a}. */
    public static void send(ServerLevel level, int entityId, int kind,
                            Vec3 a, Vec3 b, float size, int life, int data) {
        // A null excluded player means nobody near the anchor is skipped. Only distance from a
        // counts, up to 128, so b may lie farther out. The seed is drawn once, so every receiver
        // gets the same value.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, RANGE,
                new AlchemistFxPacket(entityId, kind, a.x, a.y, a.z, b.x, b.y, b.z, size,
                        life, data, level.getRandom().nextLong()));
    }

    /** Broadcast the entity's state mask to its trackers and itself. */
    public static void state(Entity entity, int bits) {
        // Only entityId and data carry meaning here. Positions, size, life and seed are zero. A
        // player entity also receives its own state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new AlchemistFxPacket(
                entity.getId(), STATE, 0, 0, 0, 0, 0, 0, 0, 0, bits, 0));
    }

    /** One direct packet to the player: amount in {@code size}, reason in {@code data}. */
    public static void ledger(ServerPlayer player, int reason, double amount) {
        // The amount is narrowed to float and keeps only about seven significant digits.
        // 123456789.0 arrives as 123456792. life is always 60 for this kind.
        PacketDistributor.sendToPlayer(player, new AlchemistFxPacket(
                player.getId(), LEDGER, 0, 0, 0, 0, 0, 0, (float) amount, 60, reason, 0));
    }

    /** Sync one entity's state mask to a single viewer. */
    public static void stateTo(ServerPlayer viewer, Entity entity, int bits) {
        // This sends the same payload as state(), but to this one viewer instead of to every
        // tracker.
        PacketDistributor.sendToPlayer(viewer, new AlchemistFxPacket(
                entity.getId(), STATE, 0, 0, 0, 0, 0, 0, 0, 0, bits, 0));
    }

    /**
     * The record keeps the raw doubles, and each call builds a new Vec3.
     */
    public Vec3 a() {
        return new Vec3(ax, ay, az);
    }

    public Vec3 b() {
        return new Vec3(bx, by, bz);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // The handler runs on the client main thread through enqueueWork, not on the network
        // thread.
        ctx.enqueueWork(() -> AlchemistClient.handle(this));
    }
}
