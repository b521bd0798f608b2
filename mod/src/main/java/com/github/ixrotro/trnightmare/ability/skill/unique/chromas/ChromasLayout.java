package com.github.ixrotro.trnightmare.ability.skill.unique.chromas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Pure layout and colour maths for the Chroma Cube's cubes. Every position is an entity-local
 * offset (x = the entity's left, y = up, z = facing direction) scaled by the entity's height and
 * turned with its body.
 */
public final class ChromasLayout {
    private ChromasLayout() {}

    // -- cube identity: colour + id --
    public static final int RED = 0, ORANGE = 1, YELLOW = 2, GREEN = 3, CYAN = 4,
            BLUE = 5, PURPLE = 6, RAINBOW = 7, HANDS = RAINBOW, GIANT_LEFT = RAINBOW,
            GIANT_RIGHT = HANDS + 1;
    /**
     * Indexed by colour 0..7. GIANT_RIGHT (8) has no entry here or in COLORS, so look-ups must
     * clamp as color() does.
     */
    public static final String[] IDS = {
            "red", "orange", "yellow", "green", "cyan", "blue", "purple", "rainbow"};
    public static final int[] COLORS = {
            0xFF2A2A, 0xFF9A1F, 0xFFE83A, 0x3CF04E, 0x4FF2FF, 0x2F5BFF, 0xC03CFF, 0xFFFFFF};
    /** The void cube's tint. */
    public static final int VOID = 0x5A1A8C;

    /**
     * Out-of-range colours clamp to the ends: 8 gives white, -1 gives red.
     */
    public static int color(int colour) {
        return COLORS[Mth.clamp(colour, 0, COLORS.length - 1)];
    }

    /** Structural scale so the formation fits any mob height. */
    public static double scale(Entity e) {
        // A 1.8-tall entity gets 1.0. A 0.9-tall one would get 0.5 but is floored at 0.6, so small
        // mobs keep a readable formation.
        return Math.max(0.6, e.getBbHeight() / 1.8);
    }

    /** The giant cubes are the hands that angle out. */
    public static boolean giant(int index) {
        // GIANT_LEFT shares 7 with RAINBOW and HANDS, so the rainbow cube is the left giant hand.
        return index == GIANT_LEFT || index == GIANT_RIGHT;
    }

    // -- entity-local frame ------------------------------------------------------------------

    /** Horizontal facing direction for a body yaw (yaw 0 faces +z). */
    public static Vec3 forward(float yawDeg) {
        // Yaw 90 gives (-1, 0, 0), matching Minecraft's yaw convention.
        double rad = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    /** The entity's left. */
    public static Vec3 left(float yawDeg) {
        // Up crossed with forward: at yaw 0 this is (1, 0, 0), so local x grows toward +x.
        return new Vec3(0, 1, 0).cross(forward(yawDeg)).normalize();
    }

    /** An entity-local offset, scaled by the form and turned with the body. */
    public static Vec3 local(Vec3 feet, float yawDeg, double s, double x, double y, double z) {
        // Only x and z turn with the body; y is always straight up.
        return feet.add(left(yawDeg).scale(x * s))
                .add(0, y * s, 0)
                .add(forward(yawDeg).scale(z * s));
    }

    // -- the Tethered's composition ----------------------------------------------------------

    private static final double[][] REST = {
            { 0.0,  2.75, -0.65}, // 0 red    — crown
            { 1.35, 1.60, -0.55}, // 1 orange — left shoulder
            { 1.25, 0.80, -0.50}, // 2 yellow — left hip
            {-1.25, 0.80, -0.50}, // 3 green  — right hip
            {-1.35, 1.60, -0.55}, // 4 cyan   — right shoulder
            { 0.95, 2.35, -0.60}, // 5 blue   — left temple
            {-0.95, 2.35, -0.60}, // 6 purple — right temple
            { 2.5,  2.20, -0.90}, // 7 left giant hand, angled out
            {-2.5,  2.20, -0.90}, // 8 right giant hand, angled out
    };

    /** Rest position for a cube, with a slow bob that is larger for the giant cubes. */
    public static Vec3 rest(Vec3 feet, float yawDeg, double s, int index, float t) {
        // Indices past the table clamp to the last row, the right giant hand.
        double[] p = REST[Mth.clamp(index, 0, REST.length - 1)];
        // The index * 1.3 phase keeps the cubes from bobbing in step. One cycle takes about 78.5
        // units of t. Amplitude is 0.12 or 0.06 before scaling.
        double bob = Math.sin(t * 0.08 + index * 1.3) * (giant(index) ? 0.12 : 0.06);
        return local(feet, yawDeg, s, p[0], p[1] + bob, p[2]);
    }

    /** Unit direction from a hand's forearm to its fingertips, resting. */
    public static Vec3 fingers(float yawDeg, int index) {
        double[] p = REST[Mth.clamp(index, 0, REST.length - 1)];
        // Fingers point from a spot 1.4 below the cube. Orange (1.35, 1.60) gives (1.35, 0.20),
        // mostly sideways.
        double x = p[0], y = p[1] - 1.4;
        if (giant(index)) {
            // Giant hands ignore their rest height and point mostly up, angled out: (±0.6, 1.0).
            x = Math.signum(p[0]) * 0.6;
            y = 1.0;
        }
        Vec3 dir = left(yawDeg).scale(x).add(0, y, 0);
        // A near-zero direction falls back to straight up instead of normalising a zero vector.
        return dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : dir.normalize();
    }

    /** A follower's tracking position on an arc behind the body. */
    public static Vec3 follower(Vec3 feet, float yawDeg, double s, int index, int count) {
        // One follower (or none) sits at k = 0.5, straight behind. Three spread to -70°, 0° and
        // +70°.
        double k = count <= 1 ? 0.5 : index / (count - 1.0);
        double ang = Math.toRadians(-70 + 140 * k);
        // At 0° the follower is x = 0, z = -2.8, before scaling by s.
        return local(feet, yawDeg, s, Math.sin(ang) * 2.6, 0.0, -Math.cos(ang) * 2.2 - 0.6);
    }

    /** Slap pose: moves toward the aim, stopping {@code stopShort} before it. */
    public static Vec3 slap(Vec3 rest, Vec3 aim, double stopShort) {
        Vec3 d = aim.subtract(rest);
        double len = d.length();
        // Within stopShort the pose stays at rest instead of stepping backward.
        if (len <= stopShort) {
            return rest;
        }
        return rest.add(d.scale((len - stopShort) / len));
    }

    /** Strike pose: travels at most {@code reach}, and at most half the way, toward the aim. */
    public static Vec3 strike(Vec3 rest, Vec3 aim, double reach) {
        Vec3 d = aim.subtract(rest);
        double len = d.length();
        // Guards the division below when the aim sits on the rest point.
        if (len < 1.0E-4) {
            return rest;
        }
        // With len 6 and reach 2 it moves 2. With len 3 it moves only 1.5, half the way.
        return rest.add(d.scale(Math.min(reach, len * 0.5) / len));
    }

    /** The orange cube's cloud of dots, deterministic for a given seed. */
    public static List<Vec3> orangeDots(long seed, int count, Vec3 center, double radius) {
        // The same seed yields the same cloud each call, so the dots hold still between frames. A
        // count of 0 gives an empty list.
        RandomSource r = RandomSource.create(seed);
        List<Vec3> dots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Evenly spaced angles with up to 0.5 rad of jitter each.
            double ang = (float) Math.PI * 2F * i / Math.max(1, count) + r.nextDouble() * 0.5;
            // Each dot lies between 55% and 100% of radius from the centre.
            double rad = radius * (0.55 + 0.45 * r.nextDouble());
            // Heights run from -0.24 to +0.56 times radius, biased upward.
            double y = (r.nextDouble() - 0.3) * radius * 0.8;
            dots.add(center.add(Math.cos(ang) * rad, y, Math.sin(ang) * rad));
        }
        return dots;
    }
}
