/*
 * Works out heights and positions that a flying mob uses relative to an anchor entity. It answers
 * whether the anchor is airborne above the mob, which Y to fly at, where the landing point on the
 * terrain is, and whether the mob is low enough to land. All methods are static and keep no state.
 * Terrain height comes from the MOTION_BLOCKING_NO_LEAVES heightmap of the block column, so leaves
 * are skipped.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vertical-target helpers shared by sentient boss entities for flight-height decisions.
 */
public final class SentientFlightAssist {

    public static final double TARGET_LEASH_DISTANCE = 12.0D;
    /**
     * The squared form, 144, lets callers compare against squared distances without taking a
     * square root.
     */
    public static final double TARGET_LEASH_DISTANCE_SQ = TARGET_LEASH_DISTANCE * TARGET_LEASH_DISTANCE;

    private SentientFlightAssist() {}

    public static boolean isAirborneAnchor(Mob mob, LivingEntity anchor) {
        // The anchor must be off the ground and more than 0.9 above the mob's feet; for example,
        // with the mob at Y 64, an anchor at 64.9 does not count but one at 65 does.
        return !anchor.onGround() && anchor.getY() > mob.getY() + 0.9D;
    }

    public static double resolveFlightY(Mob mob, LivingEntity anchor) {
        if (isAirborneAnchor(mob, anchor)) {
            // Hovers at the larger of 2.0 and 0.55 of the anchor's height above the anchor's feet;
            // for a 1.8-tall anchor, 0.99 is raised to 2.0.
            return anchor.getY() + Math.max(2.0D, anchor.getBbHeight() * 0.55D);
        }
        // For an anchor on the ground, adds half of its height, clamped to 0.9..2.0, to the
        // surface height; a 1.8-tall anchor gives 0.9 and a 5-tall anchor gives 2.0.
        return resolveLandingY(mob, anchor.getX(), anchor.getZ())
                + Math.max(0.9D, Math.min(2.0D, anchor.getBbHeight() * 0.5D));
    }

    public static Vec3 resolveLandingPosition(Mob mob, @Nullable LivingEntity anchor) {
        // With a null anchor, the mob lands in its own column.
        double x = anchor != null ? anchor.getX() : mob.getX();
        double z = anchor != null ? anchor.getZ() : mob.getZ();
        return new Vec3(x, resolveLandingY(mob, x, z), z);
    }

    public static boolean isCloseEnoughToLand(Mob mob, Vec3 landingPosition) {
        // Either standing on the ground or being within 0.55 above the landing Y is enough.
        return mob.onGround() || mob.getY() <= landingPosition.y + 0.55D;
    }

    private static double resolveLandingY(Mob mob, double x, double z) {
        // Mth.floor picks the block column and rounds toward negative infinity, so x = -0.5 maps
        // to column -1.
        return mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }
}
