/*
 * Sends a maker magic effect to clients, where MakerMagicClient.handle plays it on the main
 * thread. Callers build the full record themselves and choose how it is delivered. send reaches
 * players within RANGE of a given point, while tracking reaches players tracking an entity, plus
 * that entity when it is a player. The codec writes all nine fields in declaration order and reads
 * them back the same way.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.MakerMagicClient;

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
 * メイカーの魔法の演出。
 * <ul>
 *   <li>kind: 演出を選ぶ（{@link #LANCE} から {@link #UNLIMITED} まで）。
 *   <li>element: 色味。
 * </ul>
 */
public record MakerMagicFxPacket(int kind, int element, int casterId, int targetId, Vec3 start, Vec3 end,
                                 int duration, float value, long seed) implements CustomPacketPayload {

    // kind
    public static final int LANCE = 0;
    /**
     * Ids for kind, running without gaps from LANCE at 0 to UNLIMITED at 15; each fits in a
     * one-byte VarInt.
     */
    public static final int IMPACT = 1;
    public static final int SHIELD = 2;
    public static final int HAMMER = 3;
    public static final int FLOOR = 4;
    public static final int CANNON = 5;
    public static final int SHOT = 6;
    public static final int MOLD_SHATTER = 7;
    public static final int SAUCER = 8;
    public static final int BOW = 9;
    public static final int PRISON = 10;
    public static final int RAMPART = 11;
    public static final int GEYSER = 12;
    public static final int BLADES = 13;
    public static final int HOOK = 14;
    public static final int UNLIMITED = 15;
    /**
     * Radius in blocks for send. At 160 it is larger than the 128 used by the other broadcasting
     * packets in this package.
     */
    private static final double RANGE = 160.0;

    public static final CustomPacketPayload.Type<MakerMagicFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "maker_magic_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MakerMagicFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.element);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new MakerMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /**
     * The centre pos is passed separately and need not equal the packet's start; players within
     * 160 blocks of pos receive the packet.
     */
    public static void send(ServerLevel level, Vec3 pos, MakerMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, RANGE, packet);
    }

    public static void tracking(LivingEntity entity, MakerMagicFxPacket packet) {
        // Sends only from a server level; for an entity in a client-side level the call does
        // nothing.
        if (entity.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, packet);
        }
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> MakerMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
