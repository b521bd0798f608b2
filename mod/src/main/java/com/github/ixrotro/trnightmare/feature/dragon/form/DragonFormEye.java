package com.github.ixrotro.trnightmare.feature.dragon.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a dragon-form player's eye toward the form's mouth.
 *
 * <p>The offset is the vector from the player's eye to the mouth, shortened
 * wherever it would put the eye inside a block, and eased in and out as the
 * form is shown or dismissed.
 */
public final class DragonFormEye {

    private DragonFormEye() {}

    /** Server-side shifts, one per player. */
    private static final Map<Integer, Shift> SERVER = new ConcurrentHashMap<>();
    /** Client-side shifts, one per player. */
    private static final Map<Integer, Shift> CLIENT = new ConcurrentHashMap<>();

    /** One player's eye shift: the last two computed points, stepped per tick. */
    private static final class Shift {
        /**
         * MIN_VALUE marks a shift never stepped, so its first step counts as one tick.
         */
        int tick = Integer.MIN_VALUE;
        Vec3 prev = Vec3.ZERO;
        Vec3 cur = Vec3.ZERO;
        /** Eased blend: toward 1 while the form is shown, toward 0 otherwise. */
        double blend;
    }

    /** Reentry guard for {@link #target}. */
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);

    /** Fraction of the remaining distance closed per tick. */
    private static final double EASE = 0.25;

    /**
     * The eye's shift from its normal position, interpolated by {@code a}.
     * Returns {@code null} for a player without a shown form once any
     * previous shift has settled back to zero.
     */
    @Nullable
    public static Vec3 offset(Player player, float a) {
        // Client and server keep separate maps keyed by entity id, so both sides in one process
        // never share a shift.
        Map<Integer, Shift> side = player.level().isClientSide() ? CLIENT : SERVER;
        Shift shift = side.get(player.getId());
        boolean shown = DragonFormState.shown(player);
        if (shift == null) {
            if (!shown) return null;
            shift = new Shift();
            side.put(player.getId(), shift);
        }
        // The shift steps at most once per tick; further calls in that tick only interpolate.
        if (shift.tick != player.tickCount) {
            // Missed ticks are caught up, capped at 40: two missed ticks give keep 0.75^2 =
            // 0.5625, and at 40 keep is about 1e-5.
            int elapsed = shift.tick == Integer.MIN_VALUE
                    ? 1 : Math.max(1, Math.min(40, player.tickCount - shift.tick));
            double keep = Math.pow(1.0 - EASE, elapsed);
            shift.prev = shift.cur;
            shift.tick = player.tickCount;
            // Blend closes a quarter of the gap each tick: shown from 0 gives 0.25, then 0.4375.
            shift.blend = (shown ? 1.0 : 0.0) + (shift.blend - (shown ? 1.0 : 0.0)) * keep;
            Vec3 target = shown ? target(player) : null;
            // Without a target the shift decays from where it is; otherwise it
            // is the target scaled by the eased blend.
            shift.cur = target == null ? shift.cur.scale(keep) : target.scale(shift.blend);
            // The entry is freed only once hidden, with blend under 0.01 and the shift under 0.01
            // blocks long.
            if (!shown && shift.blend < 0.01 && shift.cur.lengthSqr() < 1.0e-4) {
                side.remove(player.getId()); // fully settled: free the entry
                return null;
            }
        }
        return shift.prev.lerp(shift.cur, a);
    }

    /**
     * The eye-to-mouth vector, shortened to stop {@link #WALL_GAP} short of
     * the first block in the way. Returns null when no mouth is available or
     * when called reentrantly.
     */
    @Nullable
    private static Vec3 target(Player player) {
        // A nested call gets null, so that offset decays instead of recursing.
        if (BUSY.get()) return null;
        BUSY.set(true);
        try {
            Vec3 mouth = DragonFormCast.mouth(player, 1.0F);
            if (mouth == null) return null;
            Vec3 eye = new Vec3(player.getX(), player.getY() + player.getEyeHeight(), player.getZ());
            Vec3 snout = mouth.subtract(eye);
            double length = snout.length();
            // A mouth that sits on the eye gives no shift, and no division by a near-zero length.
            if (length < 1.0e-4) return Vec3.ZERO;
            BlockHitResult hit = player.level().clip(new ClipContext(
                    eye, mouth, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.MISS) return snout;
            // Mouth 2.0 away, block hit at 1.0: free is 0.8 and the shift is scaled by 0.4; a wall
            // within 0.2 gives zero shift.
            double free = Math.max(0.0, hit.getLocation().distanceTo(eye) - WALL_GAP);
            return snout.scale(free / length);
        } finally {
            BUSY.set(false);
        }
    }

    /** Space kept between the eye and a block. */
    private static final double WALL_GAP = 0.2;

    /** Drops one player's shift on the given side. */
    public static void forget(boolean client, int playerId) {
        (client ? CLIENT : SERVER).remove(playerId);
    }

    /** Drops every client-side shift. */
    public static void clearClient() {
        CLIENT.clear();
    }
}
