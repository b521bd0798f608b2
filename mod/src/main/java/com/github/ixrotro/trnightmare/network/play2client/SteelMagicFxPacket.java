/*
 * Carries one steel magic visual effect from server to client as a record of eight fields whose
 * meaning depends on kind. The server either calls send to reach every player near a point, or
 * calls state to push mode flags to one entity and the players tracking it. On the client,
 * STREAM_CODEC rebuilds the record and handle defers it to SteelMagicClient on the main thread.
 * Both codec lambdas use one fixed field order, so a new field must be added to both at the same
 * position.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SteelMagicClient;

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

/**
 * Server→client steel magic effect, handed to {@link SteelMagicClient}.
 * {@code kind} selects the effect.
 */
public record SteelMagicFxPacket(int kind, int casterId, int targetId,
                                 Vec3 start, Vec3 end, int duration,
                                 float value, long seed) implements CustomPacketPayload {

    /**
     * These numbers are the wire values of kind, so server and client must agree on them. The
     * STATE kind carries its mode flags in duration. The flags are powers of two, so STATE_SWORD |
     * STATE_HOT travels as 5.
     */
    public static final int STATE = 0, ROAR = 1, CLUB = 2, GOD_SWING = 3,
            IMPACT = 4, SPIKE = 5, THORNS = 6, BLADE = 7, EAT = 8,
            RAIN = 9, DEMON_LOGS = 10;
    /** Mode flags. */
    public static final int STATE_SWORD = 1, STATE_SCALES = 2, STATE_HOT = 4, STATE_GOD = 8;
    /** IMPACT variants. */
    public static final int IMPACT_SPARKS = 0, IMPACT_HOT = 1, IMPACT_HEAVY = 2;

    /**
     * Radius in blocks used by send: players farther than 160 blocks from the given point receive
     * nothing.
     */
    private static final double RANGE = 160.0;

    /**
     * The client matches incoming payloads by this id, so it must stay identical on both sides.
     */
    public static final Type<SteelMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "steel_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SteelMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        // The ints travel as VarInts, where small non-negative values take one
                        // byte and negative ones such as -1 take five.
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        // Each Vec3 is written as three doubles.
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeLong(p.seed);
                    },
                    buf -> new SteelMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /**
     * The null excluded player means nobody in range is skipped, the caster included.
     */
    public static void send(ServerLevel level, Vec3 at, SteelMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** Sends the mode flags (carried in {@code duration}) to the entity and
     * everyone tracking it. Does nothing outside a server level. */
    public static void state(LivingEntity entity, int bits) {
        // Outside a ServerLevel nothing is sent, so a client-side call does nothing.
        if (entity.level() instanceof ServerLevel) {
            // Only casterId and the flags in duration vary here; the other fields are fixed at -1,
            // zero vectors, 0f and 0L. The recipients include the entity itself when it is a
            // player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                    new SteelMagicFxPacket(STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, bits, 0f, 0L));
        }
    }

    /**
     * enqueueWork moves the call off the network thread that decoded the packet onto the client
     * main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SteelMagicClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
