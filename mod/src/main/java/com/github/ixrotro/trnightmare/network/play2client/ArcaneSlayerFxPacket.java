/*
 * Defines one effect packet whose kind selects the effect; two entity ids, two points, a duration,
 * two floats and a 64-bit seed serve as its arguments. Fixed kinds sit below FORM_BASE, while
 * per-school kinds are computed as FORM_BASE + form × FORM_STRIDE + school. The same ordinal
 * arithmetic gives the bit positions of a 64-bit state mask. The server either multicasts a cue
 * near a point through send or mirrors the mask to an entity's watchers through state. Clients
 * hand every packet to ArcaneSlayerClient.handle on the game thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ArcaneSlayerClient;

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

public record ArcaneSlayerFxPacket(
        int kind, int casterId, int targetId,
        Vec3 start, Vec3 end, int duration, float value, float extra,
        long seed) implements CustomPacketPayload {

    // Self-state sync; seed carries the state mask.
    public static final int STATE = 0;

    /**
     * All fixed kinds, up to SCHOOL_EAT = 140, stay below FORM_BASE, so they never collide with
     * the kinds that schoolKind produces.
     */
    public static final int FIRE_BELLOW = 1, FIRE_SCYTHE = 2,
            FIRE_BALL = 3, FIRE_BALL_HIT = 4, FIRE_PILLAR = 5,
            FIRE_BURST = 6, FIRE_BURN = 7, FIRE_EAT = 8;

    public static final int BOLT_BEAM = 20, BOLT_ARC = 21,
            BOLT_BALL = 22, BOLT_BALL_HIT = 23, BOLT_MARK = 24,
            BOLT_STRIKE = 25, BOLT_STORM = 26, BOLT_EAT = 27;

    public static final int WIND_BELLOW = 40, WIND_SPIRAL = 41, WIND_RING = 42,
            WIND_HEAL = 43, WIND_TORNADO = 44, WIND_EAT = 45;

    public static final int ICE_RAGE = 60, ICE_ARROW = 61, ICE_ARROW_HIT = 62,
            ICE_WALL = 63, ICE_ZEROTH = 64, ICE_FREEZE = 65, ICE_EAT = 66,
            ICE_SHATTER = 67;

    public static final int MODE_BURST = 80;

    public static final int LIGHT_BEAM = 100, LIGHT_DASH = 101, LIGHT_LANCE = 102,
            LIGHT_LANCE_HIT = 103, LIGHT_MARK = 104, LIGHT_COLUMN = 105, LIGHT_SUN = 106;

    public static final int DARK_BREATH = 110, DARK_STEP = 111, DARK_GRASP = 112,
            DARK_MAW = 113, DARK_MAW_HIT = 114, DARK_DOME = 115;

    public static final int HOLY_BREATH = 120, HOLY_CHAIN = 121, HOLY_SANCTUARY = 122,
            HOLY_LANCE = 123, HOLY_LANCE_HIT = 124, HOLY_CROSS = 125;

    public static final int CRYSTAL_BREATH = 130, CRYSTAL_SPINE = 131,
            CRYSTAL_SHARD = 132, CRYSTAL_SHARD_HIT = 133,
            CRYSTAL_CATHEDRAL = 134, CRYSTAL_ENCASE = 135;

    public static final int SCHOOL_EAT = 140;

    /**
     * Ordinals 4 through 11 get their own charge and shield bits. chargeBit and shieldBit clamp
     * lower ordinals onto the bits of ordinal 4.
     */
    public static final int FIRST_SCHOOL_ELEMENT = 4;
    public static final int LAST_SCHOOL = 11;

    // School ordinals of the elder, dragon and extra blocks.
    public static final int ELDER_SCHOOL = 12;
    public static final int LAST_ELDER_SCHOOL = ELDER_SCHOOL + 3;

    public static final int WHITE_DRAGON_SCHOOL = 16;
    public static final int SKY_DRAGON_SCHOOL = 17;
    public static final int IRON_DRAGON_SCHOOL = 18;
    public static final int POISON_DRAGON_SCHOOL = 19;

    /**
     * With a stride of 40, school ordinals 0 to 39 fit inside one form without spilling into the
     * next form's range.
     */
    public static final int FORM_BASE = 200, FORM_STRIDE = 40;

    public static final int EXTRA_SCHOOL = 31;
    public static final int LAST_EXTRA_SCHOOL = EXTRA_SCHOOL + 1;

    // Durations at or above this carry the school directly.
    public static final int EXPLICIT_SCHOOL = 100;

    public static final int FORM_BREATH = 0, FORM_BEAM = 1, FORM_SHOT = 2, FORM_SHOT_HIT = 3,
            FORM_MARK = 4, FORM_COLUMN = 5, FORM_BURST = 6, FORM_ZONE = 7, FORM_HOLD = 8,
            FORM_LINE = 9, FORM_ENCASE = 10, FORM_SLAM = 11, FORM_RUSH = 12, FORM_ARMS = 13,
            FORM_ORBIT = 14, FORM_INVERT = 15, FORM_MELTDOWN = 16, FORM_MUSHROOM = 17,
            FORM_MOONFALL = 18, FORM_ACCRETION = 19, FORM_STAR = 20, FORM_FLARE = 21,
            FORM_SERPENT = 22, FORM_TORNADO = 23, FORM_CONSTELLATION = 24, FORM_STARFALL = 25,
            FORM_SUPERNOVA = 26, FORM_REQUIEM = 27;

    /** Per-school elemental kind. */
    public static int schoolKind(int form, int schoolOrdinal) {
        // Example: FORM_SHOT (2) with school 5 gives 200 + 2 × 40 + 5 = 285. Form and school can
        // be split back out by division only while the school stays below FORM_STRIDE.
        return FORM_BASE + form * FORM_STRIDE + schoolOrdinal;
    }

    public static int schoolOfOrdinal(int ordinal) {
        // LAST_ELDER_SCHOOL − ELDER_SCHOOL + 1 is 4, so ordinals 0 to 3 map to elder schools 12 to
        // 15.
        if (ordinal < LAST_ELDER_SCHOOL - ELDER_SCHOOL + 1) return ELDER_SCHOOL + ordinal;
        // Ordinals 4 to 15 then map to schools 0 to 11. 16 and 17 fall through to the extras: for
        // 16, school is 12 and the result is 31 + 1 − 1 = 31; 17 gives 32.
        int school = ordinal - 4;
        return school <= 11 ? school
                : EXTRA_SCHOOL + (school - 11) - 1; // the extras follow the content head
    }

    /** Decode a per-school kind's school; durations from EXPLICIT_SCHOOL up carry it directly. */
    public static int burstSchool(int duration) {
        // Example: duration 105 decodes straight to school 5, while duration 2 goes through
        // schoolOfOrdinal and gives elder school 14.
        return duration >= EXPLICIT_SCHOOL ? duration - EXPLICIT_SCHOOL : schoolOfOrdinal(duration);
    }

    public static boolean extra(int ordinal) {
        return ordinal >= EXTRA_SCHOOL && ordinal <= LAST_EXTRA_SCHOOL;
    }

    // The extra schools use their own three-bit groups starting at bit 22.
    public static long modeBit(int ordinal) {
        // Non-extra ordinals shift from bit 28, so ordinal 4 sets bit 32 and ordinal 11 sets bit
        // 39. Extra 31 sets bit 22 and extra 32 sets bit 25, just above the highest STATE_ flag at
        // bit 21. Each group's charge and shield bits sit at +1 and +2.
        return extra(ordinal) ? 1L << (22 + 3 * (ordinal - EXTRA_SCHOOL)) : 1L << (28 + ordinal);
    }

    public static long chargeBit(int ordinal) {
        // Ordinals 4 to 11 take bits 40 to 47. Math.max clamps anything below 4 to bit 40, the
        // same bit as ordinal 4. Extras take bits 23 and 26.
        return extra(ordinal) ? 1L << (23 + 3 * (ordinal - EXTRA_SCHOOL))
                : 1L << (40 + Math.max(0, ordinal - FIRST_SCHOOL_ELEMENT));
    }

    public static long shieldBit(int ordinal) {
        // Same layout eight bits higher: ordinals 4 to 11 take bits 48 to 55, and the extras take
        // the third bit of their group, 24 and 27.
        return extra(ordinal) ? 1L << (24 + 3 * (ordinal - EXTRA_SCHOOL))
                : 1L << (48 + Math.max(0, ordinal - FIRST_SCHOOL_ELEMENT));
    }

    // State-mask bits.
    public static final int STATE_AURA_FIRE = 1, STATE_AURA_LIGHTNING = 2,
            STATE_AURA_SKY = 4, STATE_DEVIL_MODE = 8, STATE_BLADE = 16,
            STATE_FLAME_ARMS = 32, STATE_CHARGE_KAGUTSUCHI = 64, STATE_CHARGE_CANNON = 128,
            STATE_CHARGE_BOW = 256, STATE_CHARGE_PILLAR = 512, STATE_CHARGE_STORM = 1024,
            STATE_CHARGE_SPIRAL = 2048, STATE_CHARGE_ZEROTH = 4096,
            STATE_AURA_LIGHT = 1 << 13, STATE_AURA_DARK = 1 << 14,
            STATE_HOLY_MODE = 1 << 15, STATE_CRYSTAL_MODE = 1 << 16,
            STATE_CARAPACE = 1 << 17,
            STATE_CHARGE_LIGHT = 1 << 18, STATE_CHARGE_DARK = 1 << 19,
            STATE_CHARGE_HOLY = 1 << 20, STATE_CHARGE_CRYSTAL = 1 << 21;

    /**
     * Unites every charge flag: the computed school charge bits (40 to 47, 23 and 26) and the
     * fixed STATE_CHARGE_ flags at bits 6 to 12 and 18 to 21. The fixed flags are positive int
     * constants, so widening them into the long leaves bits 32 and up untouched.
     */
    public static final long CHARGE_MASK = schoolChargeMask() | STATE_CHARGE_KAGUTSUCHI | STATE_CHARGE_CANNON
            | STATE_CHARGE_BOW | STATE_CHARGE_PILLAR | STATE_CHARGE_STORM | STATE_CHARGE_SPIRAL
            | STATE_CHARGE_ZEROTH | STATE_CHARGE_LIGHT | STATE_CHARGE_DARK | STATE_CHARGE_HOLY
            | STATE_CHARGE_CRYSTAL;

    /**
     * Combines the devil, holy and crystal mode flags with the mode bits of ordinals 4, 5, 6 and
     * 11 (bits 32, 33, 34 and 39) and of the first extra school (bit 22).
     */
    public static final long DEVIL_MARK_MASK = STATE_DEVIL_MODE | STATE_HOLY_MODE | STATE_CRYSTAL_MODE
            | modeBit(4)
            | modeBit(5)
            | modeBit(6)
            | modeBit(11)
            | modeBit(EXTRA_SCHOOL);

    /**
     * Runs from the CHARGE_MASK initializer. It reads only compile-time constants, so it sees
     * their final values during class initialisation.
     */
    private static long schoolChargeMask() {
        long m = 0;
        // The literal 11 equals LAST_SCHOOL; ordinals 12 to 30 get no charge bit from this loop.
        for (int o = FIRST_SCHOOL_ELEMENT; o <= 11; o++) m |= chargeBit(o);
        for (int o = EXTRA_SCHOOL; o <= LAST_EXTRA_SCHOOL; o++) m |= chargeBit(o);
        return m;
    }

    /**
     * Used only by send; state reaches its receivers by entity tracking rather than by distance.
     */
    private static final double RANGE = 160;
    public static final CustomPacketPayload.Type<ArcaneSlayerFxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "arcane_slayer_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcaneSlayerFxPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> write(b, p), ArcaneSlayerFxPacket::read);

    /** Multicast an effect to the players near the given point. */
    public static void send(ServerLevel level, Vec3 center, ArcaneSlayerFxPacket p) {
        // The null excluded player means every player within RANGE of center receives the packet;
        // center is independent of the packet's start and end.
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, RANGE, p);
    }

    /** Mirror a self-state mask change to the watching clients. */
    public static void state(LivingEntity self, long mask) {
        // Skips client-side calls, so the mask is only mirrored from the server.
        if (!(self.level() instanceof ServerLevel)) return;
        // Goes to the players tracking self, and to self when it is a player. targetId −1, the
        // zero vectors and the zero numbers are fillers; the mask rides in seed, which is written
        // as a full long, so bits up to 55 survive.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(self, new ArcaneSlayerFxPacket(STATE,
                self.getId(), -1, Vec3.ZERO, Vec3.ZERO, 0, 0, 0, mask));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> ArcaneSlayerClient.handle(this));
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static ArcaneSlayerFxPacket read(RegistryFriendlyByteBuf buf) {
        // Must mirror write field for field. kind, the ids and duration are varints, so large or
        // negative values take more bytes but decode the same.
        return new ArcaneSlayerFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readLong());
    }

    private static void write(RegistryFriendlyByteBuf buf, ArcaneSlayerFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.casterId);
        buf.writeVarInt(p.targetId);
        buf.writeVec3(p.start);
        buf.writeVec3(p.end);
        buf.writeVarInt(p.duration);
        buf.writeFloat(p.value);
        buf.writeFloat(p.extra);
        buf.writeLong(p.seed);
    }
}
