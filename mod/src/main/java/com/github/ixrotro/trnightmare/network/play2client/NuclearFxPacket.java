/*
 * Carries Nuclear visual events: a kind, a user entity id, a life, an extra value, a seed and an
 * int array of target ids. of builds a packet with an empty target array. send broadcasts a packet
 * to players within RANGE of a point, and sendTo delivers one to a single player. On the client,
 * handle queues the packet to NuclearClient.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NuclearClient;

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

public record NuclearFxPacket(int kind, int userId, int life, int extra, long seed, int[] targets) implements CustomPacketPayload {

    /**
     * These are the kind values. The codec sends kind as an unchecked var-int, so the client
     * handler decides how each one is drawn.
     */
    public static final int CHARGE = 0;
    public static final int CANCEL = 1;
    public static final int FIRE = 2;
    public static final int ARRAY = 3;
    public static final int ARRAY_FIRE = 4;
    public static final int LOCK = 5;

    /**
     * This is the broadcast radius in blocks used by send. sendTo ignores it.
     */
    private static final double RANGE = 160D;

    public static final Type<NuclearFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NuclearFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.userId);
                buf.writeVarInt(p.life);
                buf.writeVarInt(p.extra);
                buf.writeLong(p.seed);
                // writeVarIntArray writes the length before the elements, so an empty target array
                // costs only its zero length. readVarIntArray restores the same number of ids.
                buf.writeVarIntArray(p.targets);
            },
            buf -> new NuclearFxPacket(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong(),
                    buf.readVarIntArray()
            )
    );

    public static NuclearFxPacket of(int kind, int userId, int life, int extra, long seed) {
        // An empty array is used rather than null because the codec reads the array's length when
        // writing targets.
        return new NuclearFxPacket(kind, userId, life, extra, seed, new int[0]);
    }

    public static void send(ServerLevel level, Vec3 at, NuclearFxPacket packet) {
        // Passing null as the excluded player means every player within RANGE of at in this level
        // receives the packet, including the one who caused the event.
        PacketDistributor.sendToPlayersNear(level, null,
                at.x, at.y, at.z, RANGE, packet);
    }

    public static void sendTo(ServerPlayer player, NuclearFxPacket packet) {
        // sendTo delivers to exactly one player no matter where they are, for events only that
        // player should see.
        PacketDistributor.sendToPlayer(player, packet);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> NuclearClient.handle(this));
    }
}
