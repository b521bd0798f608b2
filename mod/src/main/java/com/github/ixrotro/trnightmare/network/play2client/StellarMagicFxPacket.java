/*
 * Carries one stellar magic visual effect from server to client as a record of eight fields whose
 * meaning depends on kind. The server builds a packet and calls send, which reaches every player
 * within RANGE of a point. The client decodes it through STREAM_CODEC, and handle passes the
 * record to StellarMagicClient on the main thread. The byte layout matches the steel effect
 * packet, but the kind numbers belong to this type alone.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.StellarMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server→client stellar magic effect, handed to {@link StellarMagicClient}.
 * {@code kind} selects the effect.
 */
public record StellarMagicFxPacket(int kind, int casterId, int targetId,
                                   Vec3 start, Vec3 end, int duration,
                                   float value, long seed) implements CustomPacketPayload {

    /**
     * Wire values of kind, shared by server and client. Related phases sit on adjacent numbers,
     * such as RUSH 0, RUSH_HIT 1 and RUSH_END 2.
     */
    public static final int
            RUSH = 0, RUSH_HIT = 1, RUSH_END = 2,
            BLACK_STAR = 3, IMPLODE = 4, JUDGEMENT = 5,
            MARK = 6, DETONATE = 7,
            METEOR = 8, IMPACT = 9,
            BLESS = 10, BLESS_END = 11,
            SPARKLE = 12;

    /**
     * Radius in blocks for send. It is wider than the steel effect's 160, so a stellar effect 180
     * blocks away still reaches a player.
     */
    private static final double RANGE = 192.0;

    public static final Type<StellarMagicFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "stellar_magic_fx"));

    /**
     * The write lambda and the read lambda must keep the same order: kind, casterId, targetId,
     * start, end, duration, value, seed.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StellarMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeLong(p.seed);
                    },
                    buf -> new StellarMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /**
     * A null excluded player sends to every player in the level within RANGE of at.
     */
    public static void send(ServerLevel level, Vec3 at, StellarMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /**
     * The handler runs later on the client main thread, not on the network thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> StellarMagicClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
