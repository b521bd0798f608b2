/*
 * Carries one white dragon visual effect event to clients. The payload holds a kind code, caster
 * and target entity ids, two points, a duration, a float value and a random seed. Server code
 * sends it either through send(), which reaches players within RANGE blocks of a point, or through
 * state(). state() builds a STATE packet for an entity and sends it to players tracking that
 * entity and to the entity itself. Every kind goes to WhiteDragonMagicClient.handle on the client
 * main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.WhiteDragonMagicClient;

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
 * White dragon magic effects. STATE goes to players tracking the entity (and the entity itself); the other kinds are
 * sent to players near a point.
 */
public record WhiteDragonFxPacket(
        int kind, int casterId, int targetId, Vec3 start, Vec3 end, int duration, float value, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes 0 to 10, each sent as a one-byte VarInt. A new kind must be handled on the client
     * as well.
     */
    public static final int STATE = 0;
    public static final int ROAR = 1;
    public static final int CLAW = 2;
    public static final int MARK = 3;
    public static final int MARK_END = 4;
    public static final int BREATH = 5;
    public static final int NOVA = 6;
    public static final int LANCE = 7;
    public static final int LANCE_HIT = 8;
    public static final int RAY = 9;
    public static final int FEED = 10;

    // STATE bits, carried in duration
    public static final int STATE_DRIVE = 1;
    /**
     * Flags are combined with OR and carried in duration. STATE_DRIVE | STATE_FORCE sends 3, and 0
     * clears both.
     */
    public static final int STATE_FORCE = 2;

    /**
     * Broadcast radius in blocks around the point passed to send().
     */
    private static final double RANGE = 160.0;

    public static final CustomPacketPayload.Type<WhiteDragonFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "white_dragon_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WhiteDragonFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Fields are written in record order, and the decoder reads the same eight values
                // in the same sequence.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            },
            buf -> new WhiteDragonFxPacket(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readVarInt(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, Vec3 at, WhiteDragonFxPacket packet) {
        // Passing null as the excluded player means no one within range is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    public static void state(LivingEntity entity, int bits) {
        // Returns silently when the entity is on a client level, so only the server can broadcast
        // state.
        if (!(entity.level() instanceof ServerLevel)) return;
        // The STATE form has target -1, zero vectors, the bits in duration, value 0 and seed 0.
        // Because -1 is negative, it always takes five bytes as a VarInt.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new WhiteDragonFxPacket(STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, bits, 0f, 0L));
    }

    public void handle(IPayloadContext ctx) {
        // Queued on the client main thread so the effect handler runs there.
        ctx.enqueueWork(() -> WhiteDragonMagicClient.handle(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
