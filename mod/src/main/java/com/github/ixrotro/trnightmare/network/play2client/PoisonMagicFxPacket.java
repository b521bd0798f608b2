/*
 * Carries poison-magic effect events from the server to clients and hands each one to
 * PoisonMagicClient.handle on the client's main thread. Callers build the full record themselves,
 * including the seed. They then choose send, which broadcasts within 160 blocks of a given point,
 * or sendTo, which reaches a single player. STREAM_CODEC writes the eight fields in declaration
 * order, each point as three doubles.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.PoisonMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server -> clients effect events for poison magic. */
public record PoisonMagicFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                  int duration, float value, long seed) implements CustomPacketPayload {

    /**
     * Kind codes start at 1, so a kind of 0 matches none of them.
     */
    public static final int ROAR = 1;
    public static final int FANG = 2;
    public static final int MIST = 3;
    public static final int WING = 4;
    public static final int MARK = 5;
    public static final int DART = 6;
    public static final int IMPACT = 7;
    public static final int EAT = 8;
    public static final int ACID = 9;
    public static final int JUMP = 10;
    public static final int HEAR = 11;
    public static final int SCALES = 12;
    public static final int STORM = 13;

    /**
     * Sub-codes for mist effects, numbered from 0; they overlap the kind numbers, so they form a
     * separate set and are not kinds.
     */
    public static final int MIST_SCALE = 0;
    public static final int MIST_MIASMA = 1;

    /**
     * Impact sub-codes, also numbered from 0 and separate from the kind codes.
     */
    public static final int IMPACT_DRAGON = 0;
    public static final int IMPACT_GENERIC = 1;
    public static final int IMPACT_VENOM = 2;
    public static final int IMPACT_DODGE = 3;

    private static final double RANGE = 160.0;

    public static final Type<PoisonMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "poison_magic_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PoisonMagicFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeLong(p.seed);
                    },
                    buf -> new PoisonMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong())
            );

    /**
     * The point at is only the centre of the broadcast; it need not equal the packet's start or
     * end.
     */
    public static void send(ServerLevel level, Vec3 at, PoisonMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /**
     * Reaches only this player, with no range check.
     */
    public static void sendTo(ServerPlayer player, PoisonMagicFxPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> PoisonMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
