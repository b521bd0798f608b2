package com.github.ixrotro.trnightmare.entity.chaosdragon;

import java.util.function.DoubleBinaryOperator;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Chaos dragon body geometry.
 *
 * <p>Everything is in <i>unit</i> space; callers scale by {@code s}.</p>
 *
 * <p><b>Spine-index layout</b> (one contiguous {@code SPINE}-jointed line):</p>
 * <ul>
 *   <li>{@code 0} — head.</li>
 *   <li>{@code 1..NECK} — neck, head→base.</li>
 *   <li>{@code CHEST} — chest, broadest girth.</li>
 *   <li>{@code WAIST} — abdomen.</li>
 *   <li>{@code HIPS} — pelvis.</li>
 *   <li>{@code HIPS+1..HIPS+TAIL} — tail, hips→tip.</li>
 * </ul>
 */
public final class ChaosDragonSkeleton {
    public static final int NECK = 6;
    public static final int CHEST = 7;
    public static final int WAIST = 8;
    public static final int HIPS = 9;
    public static final int TAIL = 18;
    /**
     * 9 + 18 + 1 = 28 joints, indices 0..27. The tail fills 10..27.
     */
    public static final int SPINE = HIPS + TAIL + 1;

    /** Head radius in unit space. */
    public static final double HEAD_R = 1.05D;

    public static final double TORSO_Y = 3.4D;
    /** Distance between consecutive spine joints along the tail. */
    public static final double TAIL_STEP = 1.08D;

    public static final double BODY_LENGTH = 38.0D;

    private ChaosDragonSkeleton() {}

    /**
     * Pose offsets for non-resting stances.
     *
     * @param rear     raises the chest and head and lowers the hips
     * @param crouch   lowers the chest and head
     * @param whip     side-whip amount of the tail
     * @param whipSign +1 whips right, -1 whips left
     * @param hunch    abdomen hunch
     */
    public record Shape(double rear, double crouch, double whip, double whipSign, double hunch) {
        public static final Shape REST = new Shape(0, 0, 0, 1, 0);
    }

    /**
     * @param i spine joint in {@code 0..SPINE-1}; negative/zero returns the
     *          head radius.
     * @return the joint radius in unit space.
     */
    public static double radius(int i) {
        if (i <= 0) return HEAD_R;
        // The divisor 5 is NECK - 1, so joint 1 gets 0.56 and joint 6 gets 0.98.
        if (i <= NECK) return Mth.lerp((i - 1) / 5.0D, 0.56D, 0.98D);
        if (i == CHEST) return 1.50D;            // broadest torso hoop
        if (i == WAIST) return 1.12D;
        if (i == HIPS) return 1.22D;
        // t runs from 1/18 at the first tail joint to 1 at the tip. The exponent 0.72 front-loads
        // the taper: joint 10 gets about 0.83, joint 27 gets 0.07.
        double t = (i - HIPS) / (double) TAIL;
        // The tail starts just under the hip girth and tapers all the way out
        // to a thin tip.
        return Mth.lerp(Math.pow(t, 0.72D), 0.94D, 0.07D);
    }

    /**
     * Builds a heading-aware orthonormal basis from yaw/pitch (degrees) and
     * roll (radians).
     *
     * @return {@code [forward, right, up]}.
     */
    public static Vec3[] basis(float yawDeg, float pitchDeg, float roll) {
        Vec3 forward = Vec3.directionFromRotation(-pitchDeg, yawDeg);
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Facing straight up or down makes the cross product near zero. World X stands in so
        // normalize never sees a zero vector.
        if (right.lengthSqr() < 1.0e-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
        else right = right.normalize();
        Vec3 up = right.cross(forward).normalize();
        // Roll turns right and up about forward. Roll 0 leaves them unchanged and the basis stays
        // orthonormal.
        double c = Math.cos(roll);
        double si = Math.sin(roll);
        return new Vec3[]{
                forward,
                right.scale(c).subtract(up.scale(si)),
                up.scale(c).add(right.scale(si))
        };
    }

    /** Where the maw sits on the head, for the breath emitter. */
    public static Vec3 mouth(Vec3 head, Vec3 headDir, double s) {
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 side = worldUp.cross(headDir);
        // Same fallback as in basis() for a head pointing straight up or down.
        if (side.lengthSqr() < 1.0e-4D) side = new Vec3(1.0D, 0.0D, 0.0D);
        else side = side.normalize();
        Vec3 up = headDir.cross(side).normalize();
        double hr = HEAD_R * s;
        // The mouth sits 2.3 head radii ahead and 0.28 below the head centre. At s = 1 that is
        // about 2.42 forward and 0.29 down.
        return head.add(headDir.scale(2.3D * hr)).subtract(up.scale(0.28D * hr));
    }

    /**
     * Builds every spine joint for one frame.
     *
     * @param ground sampled ground top ({@code x,z -> y}), or {@code null}
     *               to skip ground contact.
     */
    public static Vec3[] build(
            Vec3 center,
            Vec3[] basis,
            Vec3 headDir,
            double s,
            double t,
            double phase,
            double cruise,
            double bank,
            Shape shape,
            @Nullable DoubleBinaryOperator ground
    ) {
        Vec3 fwd = basis[0];
        Vec3 rgt = basis[1];
        Vec3 up = basis[2];
        // basis must be {forward, right, up} as returned by basis().
        Vec3[] j = new Vec3[SPINE];

        // --- torso -------------------------------------------------------
        double hunch = shape.hunch();
        Vec3 chest = center.add(fwd.scale(2.3D * s))
                .add(up.scale((0.42D + 0.50D * shape.rear() - 0.50D * shape.crouch()) * s));
        Vec3 waist = center.add(up.scale((0.28D + 0.32D * hunch) * s));
        Vec3 hips = center.subtract(fwd.scale(2.5D * s))
                .subtract(up.scale((0.08D + 0.50D * shape.rear()) * s));

        // --- neck + head -------------------------------------------------
        Vec3 neckBase = chest.add(fwd.scale(1.05D * s)).add(up.scale(0.70D * s));
        double breathe = Math.sin(t * 0.06D) * 0.10D * s;
        double low = shape.crouch();
        Vec3 head = neckBase
                .add(up.scale((3.9D * (1.0D - 0.8D * low) + 1.2D * shape.rear()) * s + breathe))
                .add(fwd.scale((3.1D + 0.6D * low) * s))
                .add(headDir.scale(2.4D * s));
        // The clearance 1.1025 is HEAD_R * 1.05.
        head = rest(head, 1.1025D * s, ground, s);

        Vec3 ctrl1 = neckBase.add(up.scale(2.5D * s)).subtract(fwd.scale(0.9D * s));
        Vec3 ctrl2 = head.subtract(headDir.scale(3.2D * s)).add(up.scale(0.6D * s));
        j[0] = head;
        for (int i = 1; i <= NECK; i++) {
            // u runs from 1/7 to 6/7, so the Bezier endpoints (head at u = 0, neck base at u = 1)
            // are never duplicated as neck joints.
            double u = i / (double) (NECK + 1);
            double w = 1.0D - u;
            Vec3 p = head.scale(w * w * w)
                    .add(ctrl2.scale(3.0D * w * w * u))
                    .add(ctrl1.scale(3.0D * w * u * u))
                    .add(neckBase.scale(u * u * u));
            // Sway scales with u, so it is smallest by the head and largest at the neck base.
            double sway = Math.sin(t * 0.045D - i * 0.7D) * 0.070D * u * s;
            j[i] = rest(p.add(rgt.scale(sway)), radius(i) * 0.90D * s, ground, s);
        }

        // Torso joints are never rested on the ground.
        j[CHEST] = chest;
        j[WAIST] = waist;
        j[HIPS] = hips;

        // --- tail hanging from the hips, streaming back in flight --------
        double speed = Mth.clamp(cruise, 0.0D, 1.0D);
        double stream = 1.0D - speed;
        double loftRad = 0.06D;
        double yawRad = shape.whip() * shape.whipSign() * 0.35D;
        Vec3 back = fwd.scale(-1.0D);
        Vec3 cur = hips;
        for (int k = 1; k <= TAIL; k++) {
            double frac = k / (double) TAIL;
            double oscillation = Math.sin(t * 0.090D - k * 0.42D) * (0.018D + 0.070D * frac) * (0.35D + 0.65D * stream);
            // Loft and yaw accumulate joint by joint, so the tail curls progressively. Positive
            // loft bends it downward.
            loftRad += 0.012D + 0.030D * stream * (1.0D - frac) + Math.sin(phase * 0.28D - k * 0.50D) * 0.050D * speed;
            yawRad += oscillation + Math.sin(phase * 0.22D - k * 0.46D) * 0.045D * speed - bank * 0.05D
                    + shape.whip() * shape.whipSign() * 0.11D;
            double hd = Math.cos(loftRad);
            // With an orthonormal basis, dir has unit length, so each joint lies exactly TAIL_STEP
            // * s from the last.
            Vec3 dir = back.scale(hd * Math.cos(yawRad)).add(rgt.scale(hd * Math.sin(yawRad))).subtract(up.scale(Math.sin(loftRad)));
            cur = cur.add(dir.scale(TAIL_STEP * s));
            // Each joint is rested before the next one builds from it, so a lifted joint carries
            // the rest of the tail up.
            cur = rest(cur, radius(HIPS + k) * 0.85D * s, ground, s);
            j[HIPS + k] = cur;
        }
        return j;
    }

    private static Vec3 rest(Vec3 joint, double radius, @Nullable DoubleBinaryOperator ground, double s) {
        if (ground == null) return joint;
        double floor = ground.applyAsDouble(joint.x, joint.z);
        double bottom = floor + radius;
        // A joint is lifted only when it is within 3s + radius under the floor. For s = 1, radius
        // 1 and floor 10, y = 8 rises to 11, while y = 5 stays put.
        if (joint.y < bottom && floor <= joint.y + 3.0D * s + radius) {
            return new Vec3(joint.x, bottom, joint.z);
        }
        return joint;
    }
}
