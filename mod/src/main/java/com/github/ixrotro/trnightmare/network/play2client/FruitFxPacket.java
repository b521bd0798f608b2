/*
 * Carries fruit visuals from the server to clients, either as a one-off effect chosen by a kind
 * code or as a STATE packet that reports an entity's active flags. Effect packets are built by the
 * caller and passed to send, which broadcasts to players within RANGE of a given point. state
 * builds a flag packet and sends it to the players tracking the entity and to the entity itself.
 * The decoder clamps floats, points and duration before the record reaches FruitFxClient.handle on
 * the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FruitFxClient;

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
 * One fruit visual, routed by {@link #kind}, sent to clients near a point. For {@link #STATE}
 * packets {@link #seed} carries the caster's state bit flags instead of a random seed.
 */
public record FruitFxPacket(int kind, int casterId, int targetId,
                            Vec3 start, Vec3 end, int duration, float value, float extra, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes sit in numbered blocks with gaps, such as 10 to 18 and 20 to 26; each value
     * travels as a var-int and must be unique across all blocks.
     */
    public static final int STATE = 0;
    public static final int HIKEN_SHOT = 10;
    public static final int HIKEN_HIT = 11;
    public static final int FIREFLIES = 12;
    public static final int IGNITE = 13;
    public static final int ENJOMO = 14;
    public static final int ENTEI_GROW = 15;
    public static final int ENTEI_SHOT = 16;
    public static final int ENTEI_HIT = 17;
    public static final int FLAME_FLICKER = 18;
    public static final int PISTOL = 20;
    public static final int GATLING = 21;
    public static final int GEAR_THIRD = 22;
    public static final int RUBBER_BOUNCE = 23;
    public static final int BAJRANG = 24;
    public static final int NIKA_DRUMS = 25;
    public static final int TOON_GRAB = 26;
    public static final int ROOM = 30;
    public static final int SHAMBLES = 31;
    public static final int TAKT = 32;
    public static final int MES = 33;
    public static final int GAMMA = 34;
    public static final int COUNTER = 35;
    public static final int BARA_HO_SHOT = 40;
    public static final int BARA_HO_HIT = 41;
    public static final int FESTIVAL = 42;
    public static final int SPLIT = 43;
    public static final int SENBEI_SHOT = 44;
    public static final int SENBEI_END = 45;
    public static final int GRAB_SHOT = 46;
    public static final int GRAB_END = 47;
    public static final int GRAB_HOLD = 48;

    public static final int BOLO = 50;
    public static final int KAIFU_SHOT = 51;
    public static final int KAIFU_HIT = 52;
    public static final int RAGNARAKU = 53;
    public static final int BOLO_HIT = 54;
    public static final int BAT_SHOT = 60;
    public static final int BAT_HIT = 61;
    public static final int KIRI = 62;
    public static final int DOPPEL = 63;
    public static final int DOPPEL_LUNGE = 64;
    public static final int TOKAGE = 65;
    public static final int KAISHIN = 70;
    public static final int SHIMA = 71;
    public static final int GEKISHIN = 72;
    public static final int BUBBLE_HIT = 73;

    // State bit flags carried in the seed of a STATE packet
    public static final long GEAR_SECOND = 1L;
    /**
     * Each flag is its own bit, so several combine with OR; GEAR_SECOND | BUBBLE gives 17, and a
     * single flag is tested with bits & flag.
     */
    public static final long GEAR_FOURTH = 2L;
    public static final long DRAGON = 4L;
    public static final long ASGARD = 8L;
    public static final long BUBBLE = 16L;
    public static final long ESCAPE = 32L;

    public static final long GEAR_FIFTH = 64L;

    /**
     * Radius in blocks around the point passed to send, not around the caster.
     */
    private static final double RANGE = 160.0;

    public static final Type<FruitFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "fruit_fx"));

    // Decoded values are clamped so NaN/Infinity or an unbounded duration never reach the handler.
    private static float finite(float value) {
        // Finite values are clamped to plus or minus 100,000, so 250,000 becomes 100,000 and -3.5
        // stays -3.5; NaN and infinities become 0.
        return Float.isFinite(value) ? Math.max(-100_000f, Math.min(100_000f, value)) : 0f;
    }

    private static Vec3 finite(Vec3 value) {
        // One non-finite component discards the whole vector, so (1, NaN, 2) decodes as the
        // origin.
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z)
                ? value : Vec3.ZERO;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, FruitFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The encoder writes raw values, and only the reader applies the clamps; a
                // duration of -5 arrives as 0 and 100,000 arrives as 72,000, while the seed is
                // passed through untouched.
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeFloat(p.extra);
                buf.writeLong(p.seed);
            },
            buf -> new FruitFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    finite(buf.readVec3()), finite(buf.readVec3()), Math.max(0, Math.min(72000, buf.readVarInt())),
                    finite(buf.readFloat()), finite(buf.readFloat()), buf.readLong()));

    /** Whether the kind is a projectile shot. */
    public static boolean shot(int kind) {
        // Matches exactly five kinds: those ending in _SHOT, except SENBEI_SHOT and GRAB_SHOT.
        return kind == HIKEN_SHOT || kind == ENTEI_SHOT || kind == BARA_HO_SHOT
                || kind == KAIFU_SHOT || kind == BAT_SHOT;
    }

    public static void send(ServerLevel level, Vec3 at, FruitFxPacket packet) {
        // Callers build the packet themselves, so nothing here fills in a seed or checks the kind.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** Server → tracking clients and the entity itself: the entity's state bit flags. */
    public static void state(LivingEntity entity, long bits) {
        // Skipped entirely on a client-side level.
        if (entity.level() instanceof ServerLevel) {
            // A targetId of -1 and zeroed points and floats fill the unused fields; the flags ride
            // in the seed slot.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                    new FruitFxPacket(STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, 0, 0, 0, bits));
        }
    }

    public void handle(IPayloadContext ctx) {
        // Queued to the client main thread after the decoder's clamps have already run.
        ctx.enqueueWork(() -> FruitFxClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
