package com.github.ixrotro.trnightmare.ability.magic.space.star;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>Big Dipper</b> as a 7-point shape around a center, rotated by a yaw, plus the index pairs
 * of the segments joining its points.
 */
public final class StarConstellation {

    /** The 7 constellation points as {@code {rightOffset, forwardOffset}} in units of the spread. */
    private static final double[][] DIPPER = {
            {-1.000,  0.120},
            {-0.640,  0.220},
            {-0.310,  0.150},
            { 0.020,  0.060},
            { 0.080, -0.340},
            { 0.620, -0.420},
            { 0.720,  0.040},
    };
    /**
     * Points 3–6 form the closed bowl, with 6 linking back to 3. Points 0–2 trail off point 3 as
     * the handle.
     */
    private static final int[][] DIPPER_LINKS = {
            {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 3},
    };

    private StarConstellation() {}

    /** The 7 segment index pairs: the 4-edge bowl and the 3-edge handle. */
    public static int[][] dipperLinks() {
        // Returns the shared array itself, so any change made by a caller affects every later
        // caller.
        return DIPPER_LINKS;
    }

    /**
     * The 7 point positions around {@code center}, oriented by {@code viewYaw}.
     *
     * @param center   center of the shape.
     * @param viewYaw  yaw in degrees; the shape rotates with it.
     * @param spread   uniform scale of the shape (in blocks).
     */
    public static Vec3[] dipper(Vec3 center, float viewYaw, double spread) {
        float r = viewYaw * ((float) Math.PI / 180F);
        // At yaw 0, forward is (0, 0, 1) and right is (−1, 0, 0).
        Vec3 forward = new Vec3(-Mth.sin(r), 0, Mth.cos(r));   // where the caster looks
        Vec3 right = new Vec3(-Mth.cos(r), 0, -Mth.sin(r));    // the caster's right
        Vec3[] out = new Vec3[DIPPER.length];
        for (int i = 0; i < DIPPER.length; i++) {
            // At yaw 0 with a spread of 4, point 0 lands at center + (4, 0, 0.48).
            out[i] = center.add(right.scale(DIPPER[i][0] * spread)).add(forward.scale(DIPPER[i][1] * spread));
        }
        return out;
    }
}
