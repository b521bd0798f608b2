/*
 * Carries a cosmetic dragon effect to clients, with kind choosing STATE, ENTER, ROAR or HIT, and
 * HybridDragonClient.handle plays it on the main thread. Callers either build a full packet and
 * broadcast it with send to players within RANGE of a chosen point, or use state to push the
 * caster's hybrid value to everyone tracking that entity and to the entity itself. Unlike the
 * other effect packets, send takes the seed from whatever packet the caller built.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.HybridDragonClient;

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

/** Cosmetic Hybrid dragon effects: state, enter, roar and hit. */
public record HybridDragonFxPacket(int kind, int casterId, int hybrid, Vec3 start, Vec3 dir,
                                   int duration, float value, long seed) implements CustomPacketPayload {

    /**
     * Values for kind. Nothing in the packet validates them.
     */
    public static final int STATE = 0;
    public static final int ENTER = 1;
    public static final int ROAR = 2;
    public static final int HIT = 3;

    /**
     * Broadcast radius in blocks, used only by send. state reaches its receivers through entity
     * tracking instead.
     */
    private static final double RANGE = 160;

    public static final Type<HybridDragonFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "hybrid_dragon_fx"));

    /**
     * Each Vec3 goes through writeVec3 and comes back through readVec3 in the same position. The
     * write and read sequences must stay aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HybridDragonFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeVarInt(pkt.kind);
                buf.writeVarInt(pkt.casterId);
                buf.writeVarInt(pkt.hybrid);
                buf.writeVec3(pkt.start);
                buf.writeVec3(pkt.dir);
                buf.writeVarInt(pkt.duration);
                buf.writeFloat(pkt.value);
                buf.writeLong(pkt.seed);
            },
            buf -> new HybridDragonFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong())
    );

    /**
     * The recipients are chosen by the at point, which need not equal the packet's own start
     * vector.
     */
    public static void send(ServerLevel level, Vec3 at, HybridDragonFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /**
     * Only the caster id and hybridPlusOne carry data here. The vectors are zero, and duration,
     * value and seed are 0. When the entity is a player it receives its own state too. On a
     * client-side level nothing is sent.
     */
    public static void state(LivingEntity entity, int hybridPlusOne) {
        if (entity.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                    new HybridDragonFxPacket(STATE, entity.getId(), hybridPlusOne, Vec3.ZERO, Vec3.ZERO, 0, 0, 0));
        }
    }

    /**
     * Defers HybridDragonClient.handle to the main thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> HybridDragonClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
