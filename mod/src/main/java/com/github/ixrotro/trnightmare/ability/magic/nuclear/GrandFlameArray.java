package com.github.ixrotro.trnightmare.ability.magic.nuclear;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure-math layout of a flame array: a central core and a ring of ten orbiting flames.
 * Offsets are given in a local aiming frame (+Y up, -Z back) and mapped to world space with
 * {@link #toWorld}.
 */
public final class GrandFlameArray {
    /** Per-orb ring angles (degrees), in pairs mirrored about the vertical axis. */
    public static final float[] ORB_ANGLES = {
            90F, 270F, 60F, 300F, 120F, 240F, 30F, 330F, 150F, 210F};
    /** Radius of the orb ring (blocks). */
    public static final float RADIUS = 5.0F;
    /** Height of the array's centre. */
    public static final double CENTER_UP = 4.4D;
    /** Distance of the array's centre behind the origin. */
    public static final double CENTER_BACK = 3.6D;

    private GrandFlameArray() {
    }

    public static int orbs() {
        return ORB_ANGLES.length;
    }

    /** The central core's slot: the array's centre. */
    public static Vec3 centerOffset() {
        return new Vec3(0.0D, CENTER_UP, -CENTER_BACK);
    }

    /** The {@code index}-th orbiting flame's slot on the ring; indices wrap around. */
    public static Vec3 orbOffset(int index) {
        // floorMod wraps any index, e.g. 10 gives 90° and -1 gives 210°.
        float phi = ORB_ANGLES[Math.floorMod(index, ORB_ANGLES.length)] * Mth.DEG_TO_RAD;
        // Angles run from +Y toward +X: 90° puts an orb at (5, 4.4, -3.6) and 270° at (-5, 4.4,
        // -3.6).
        return new Vec3(Mth.sin(phi) * RADIUS, CENTER_UP + Mth.cos(phi) * RADIUS, -CENTER_BACK);
    }

    /**
     * Where the charge point sits for a caster at {@code eye}, facing {@code look}, given the entity's
     * render {@code scale}: in front of and above the eye.
     */
    public static Vec3 chargePoint(Vec3 eye, Vec3 look, float scale) {
        // Offsets scale with render scale, e.g. scale 2 gives 2.6 ahead and 2.5 up.
        return eye.add(look.normalize().scale(1.3D * scale)).add(0.0D, 1.25D * scale, 0.0D);
    }

    /**
     * Maps a local offset into world space, one block along {@code look} from the {@code eye},
     * rotated by the caster's {@code xRot}/{@code yRot} (degrees).
     */
    public static Vec3 toWorld(Vec3 eye, Vec3 look, float xRot, float yRot, Vec3 local) {
        // Pitch is applied before yaw, both negated and converted to radians; look is normalised
        // so the shift is one block whatever its length.
        return eye.add(look.normalize()).add(local.xRot(-xRot * Mth.DEG_TO_RAD).yRot(-yRot * Mth.DEG_TO_RAD));
    }
}
