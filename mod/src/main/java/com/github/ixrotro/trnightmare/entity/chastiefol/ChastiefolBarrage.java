package com.github.ixrotro.trnightmare.entity.chastiefol;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Pure maths for the Chastiefol barrage. Every layout is derived from a
 * seed, so the same seed always yields the same geometry.
 */
public final class ChastiefolBarrage {
    public static final int FALL_TICKS = 5;
    /** Window over which spear start delays are spread. */
    public static final int SPREAD_TICKS = 18;
    public static final int LODGE_TICKS = 20;

    /** The golden angle in radians. */
    private static final double GOLDEN =
            Math.PI * (3.0D - Math.sqrt(5.0D));

    /** One spear: its slot overhead, impact offset, and start delay in ticks. */
    public record Spear(Vec3 slot, Vec3 impact, int delay) {}

    private ChastiefolBarrage() {
    }

    /**
     * One seeded strike: an impact offset scattered over the barrage radius,
     * a launch tick within the span, and the apex offset of its arc.
     */
    public record Seed(Vec3 impact, int launch, Vec3 apex) {}

    /**
     * Deterministic impact seeds for a barrage of [count] strikes spread
     * over [span] ticks.
     */
    public static Seed[] seeds(long seed, int count, double radius, int span) {
        // A negative count gives an empty array.
        Seed[] out = new Seed[Math.max(0, count)];
        for (int i = 0; i < out.length; i++) {
            // Each strike has its own RandomSource keyed by seed and index, so its draws never
            // depend on other strikes.
            RandomSource r = RandomSource.create(seed * 977L + i * 6151L);
            double ang = i * GOLDEN + r.nextDouble() * 0.6D;
            // The square root gives an equal-area spread over the disc. The distance is then
            // jittered to 85-100%.
            double d = Math.sqrt((i + 0.5D) / out.length) * radius
                    * (0.85D + 0.15D * r.nextDouble());
            Vec3 impact = new Vec3(Math.cos(ang) * d, 0, Math.sin(ang) * d);
            // Strike i launches within its own 1/n share of the span. With n = 4 and span 20,
            // strike 2 falls in ticks 10..14.
            int launch = Mth.floor((i + r.nextDouble())
                    / Math.max(1, out.length) * span);
            Vec3 apex = new Vec3((r.nextDouble() - 0.5D) * radius * 0.8D,
                    0.75D + 0.5D * r.nextDouble(),
                    (r.nextDouble() - 0.5D) * radius * 0.8D);
            // The clamp keeps launch in 0..span-1. A span of 0 or less gives 0.
            out[i] = new Seed(impact, Mth.clamp(launch, 0, Math.max(0, span - 1)), apex);
        }
        return out;
    }

    /**
     * A seeded unit direction for one strike, spread around by the golden
     * angle, with a vertical component between -0.45 and 0.95.
     */
    public static Vec3 beeDirection(long seed, int strike) {
        RandomSource r = RandomSource.create(seed * 613L + strike * 2861L);
        double ang = strike * GOLDEN * 1.7D + r.nextDouble() * 0.8D;
        // The draw alone already stays within -0.45..0.95. The horizontal part h keeps the result
        // unit length.
        double y = Mth.clamp(r.nextDouble() * 1.4D - 0.45D, -0.45D, 0.95D);
        double h = Math.sqrt(1.0D - y * y);
        return new Vec3(Math.cos(ang) * h, y, Math.sin(ang) * h);
    }

    /** A seeded random offset for one kunai within [radius]. */
    public static Vec3 kunaiSpread(long seed, int index, double radius) {
        RandomSource r = RandomSource.create(seed * 389L + index * 1013L);
        // x and z spread over plus or minus radius; y over plus or minus radius / 2.
        return new Vec3((r.nextDouble() - 0.5D) * 2.0D * radius,
                (r.nextDouble() - 0.5D) * radius,
                (r.nextDouble() - 0.5D) * 2.0D * radius);
    }

    /**
     * One kunai's offset from the caster: [army] kunai laid out in three
     * rows, fanned in an arc around the caster's horizontal [facing].
     */
    public static Vec3 kunaiSlot(int slot, int army, Vec3 facing, double size) {
        Vec3 f = new Vec3(facing.x, 0, facing.z);
        // A vertical or zero facing falls back to +Z.
        f = f.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : f.normalize();
        Vec3 right = new Vec3(-f.z, 0, f.x);
        int rows = 3;
        // cols is army / 3 rounded up. Slots fill rows first, so slots 0, 1 and 2 share column 0.
        int cols = Math.max(1, (army + rows - 1) / rows);
        int row = slot % rows;
        int col = slot / rows;
        // t runs from -0.5 to 0.5, so arc spans about -1.3..1.3 rad. A single column gets 0,
        // directly behind. Odd rows shift by half a column.
        double t = cols <= 1 ? 0.0D : (double) col / (cols - 1) - 0.5D;
        double half = 1.3D;
        double arc = t * 2.0D * half + (row % 2 == 1 ? 0.5D / cols : 0.0D);
        // Each row sits higher and further out; the arc fans to the sides
        // and slightly behind the caster.
        double depth = size * (0.9D + 0.32D * row);
        return right.scale(Math.sin(arc) * depth)
                .add(0, size * (0.12D + 0.28D * row)
                        + Math.abs(Math.sin(arc)) * size * 0.25D, 0)
                .subtract(f.scale(Math.cos(arc) * depth * 0.35D));
    }

    /** Builds the barrage's spear set for a given seed. */
    public static Spear[] layout(long seed, int count, double scale, double radius) {
        Spear[] out = new Spear[Math.max(0, count)];
        for (int i = 0; i < out.length; i++) {
            RandomSource r = RandomSource.create(seed * 433L + i * 7919L);
            // k in (0, 1) places slots on an equal-area disc of radius 3.6 * scale, 11 to 12.5 *
            // scale high.
            double k = Math.sqrt((i + 0.5D) / out.length);
            double ang = i * GOLDEN;
            Vec3 slot = new Vec3(Math.cos(ang) * k * 3.6D * scale,
                    (11.0D + 1.5D * r.nextDouble()) * scale,
                    Math.sin(ang) * k * 3.6D * scale);
            Vec3 impact;
            // Three strikes in five land within 0.8 of the centre, not scaled by radius. The rest
            // land at 35-100% of radius along their slot's angle.
            if (i % 5 < 3) {
                double a = r.nextDouble() * (float) (Math.PI * 2.0D);
                double d = Math.sqrt(r.nextDouble()) * 0.8D;
                impact = new Vec3(Math.cos(a) * d, 0, Math.sin(a) * d);
            } else {
                double d = (0.35D + 0.65D * k) * radius;
                impact = new Vec3(Math.cos(ang) * d, 0, Math.sin(ang) * d);
            }
            // Delays fall in 0..SPREAD_TICKS - 1.
            out[i] = new Spear(slot, impact, Mth.floor(r.nextDouble() * SPREAD_TICKS));
        }
        return out;
    }
}
