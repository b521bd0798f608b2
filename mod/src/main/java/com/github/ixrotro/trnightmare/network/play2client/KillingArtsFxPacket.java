/*
 * Sends one Killing Arts effect event for a single bullet to nearby clients. send delivers it to
 * every player within RANGE of a point, and handle passes it to KillingArtsClient on the client's
 * main thread. The codec writes seven fields (kind, two ids, position, velocity, life, seed) that
 * decode reads back in the same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.KillingArtsClient;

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
 * Server -> client: a Killing Arts effect event for one bullet. Sent to every
 * player within {@code RANGE}; each client renders the effect itself.
 */
public record KillingArtsFxPacket(int kind, int userId, int bulletId,
                                  Vec3 pos, Vec3 velocity, int life,
                                  long seed) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 3, sent as a VarInt. As with the other effect packets, the value is not
     * checked before it reaches the client.
     */
    public static final int BULLET = 0;
    public static final int HIT = 1;
    public static final int CHARGE = 2;
    public static final int BURST = 3;

    /**
     * Radius in blocks around the point given to send; smaller than the 192 used by the magic
     * effect packets.
     */
    private static final double RANGE = 128.0;

    public static final Type<KillingArtsFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "killing_arts_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KillingArtsFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    public static void send(ServerLevel level, Vec3 at, KillingArtsFxPacket packet) {
        // at only picks the receivers and is not written into the packet; pos carries the position
        // the client sees. null as the excluded player skips nobody.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> KillingArtsClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Unlike the magic effect packets there are no float scalars here, so the layout is seven
     * fields, and the read order must match encode exactly.
     */
    private static KillingArtsFxPacket decode(RegistryFriendlyByteBuf buf) {
        return new KillingArtsFxPacket(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVec3(),
                buf.readVec3(),
                buf.readVarInt(),
                buf.readLong());
    }

    private static void encode(RegistryFriendlyByteBuf buf, KillingArtsFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.userId);
        buf.writeVarInt(p.bulletId);
        buf.writeVec3(p.pos);
        buf.writeVec3(p.velocity);
        // life is a VarInt like the ids, so small non-negative tick counts stay compact on the
        // wire.
        buf.writeVarInt(p.life);
        buf.writeLong(p.seed);
    }
}
