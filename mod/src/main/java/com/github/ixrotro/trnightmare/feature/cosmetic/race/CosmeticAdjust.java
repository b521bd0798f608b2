package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import org.jetbrains.annotations.Nullable;

/**
 * One cosmetic's worn adjustments as a fixed vector: the offsets X Y Z (in
 * model pixels, +/-16), SCALE (%, 80..120), then the angles PITCH YAW ROLL
 * (degrees, +/-20). Missing entries of short vectors read as neutral.
 */
public final class CosmeticAdjust {

    /** Vector slots. */
    public static final int X = 0, Y = 1, Z = 2, SCALE = 3, PITCH = 4, YAW = 5, ROLL = 6;
    /**
     * Must equal the length of NEUTRAL, STEP and BIG_STEP, since every slot loop runs up to AXES.
     */
    public static final int AXES = 7;
    // reserved negative option ids
    public static final int RESET_OPTION = -3;
    public static final int AXIS_OPTION = -10;
    public static final int OFFSET_LIMIT = 16;
    public static final int SCALE_MIN = 80;
    public static final int SCALE_MAX = 120;
    // degree clamp of the angle slots
    public static final int ANGLE_LIMIT = 20;

    // neutral per slot: offsets at 0, scale at 100%, angles at 0
    private static final int[] NEUTRAL = {0, 0, 0, 100, 0, 0, 0};
    // per-slot steps; the big step is taken instead when asked for
    private static final int[] STEP = {1, 1, 1, 1, 1, 1, 1};
    private static final int[] BIG_STEP = {4, 4, 4, 5, 5, 5, 5};

    private CosmeticAdjust() {
    }

    /** A fresh neutral vector (defensive copy — callers mutate these). */
    public static int[] neutral() {
        return NEUTRAL.clone();
    }

    public static int neutral(int axis) {
        return NEUTRAL[axis];
    }

    public static int step(int axis, boolean accuracy) {
        // accuracy selects the big step; for example, SCALE moves 5% per step with it and 1%
        // without.
        return accuracy ? BIG_STEP[axis] : STEP[axis];
    }

    public static int min(int axis) {
        // Any axis that is neither SCALE nor an angle gets the offset range of plus or minus 16,
        // including indexes outside 0 to 6.
        return axis == SCALE ? SCALE_MIN : axis >= PITCH && axis <= ROLL ? -ANGLE_LIMIT : -OFFSET_LIMIT;
    }

    public static int max(int axis) {
        return axis == SCALE ? SCALE_MAX : axis >= PITCH && axis <= ROLL ? ANGLE_LIMIT : OFFSET_LIMIT;
    }

    public static int clamp(int axis, int value) {
        return Math.max(min(axis), Math.min(max(axis), value));
    }

    /**
     * Whether a (possibly short, possibly null) vector wears no adjustment.
     * Missing slots count as neutral.
     */
    public static boolean isNeutral(@Nullable int[] adjust) {
        if (adjust == null) {
            return true;
        }
        for (int i = 0; i < AXES; i++) {
            // Entries beyond AXES are never read, so extra tail values do not affect the result.
            if (i < adjust.length && adjust[i] != NEUTRAL[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A vector sanitised into a FULL neutral-padded vector: pads short
     * arrays, drops unknown tail entries, and clamps every slot to its axis
     * range.
     */
    public static int[] sanitize(@Nullable int[] raw) {
        int[] out = neutral();
        if (raw == null) {
            return out;
        }
        for (int i = 0; i < AXES && i < raw.length; i++) {
            // Example: {20, 3} becomes {16, 3, 0, 100, 0, 0, 0}.
            out[i] = clamp(i, raw[i]);
        }
        return out;
    }

    /**
     * The stored form of an adjust vector: a clamped FULL vector, or null
     * when it wears no adjustment at all.
     */
    @Nullable
    public static int[] read(@Nullable int[] raw) {
        // Every slot's range contains its neutral value, so clamping never turns a non-neutral
        // vector into a neutral one.
        if (raw == null || raw.length == 0) {
            return null;
        }
        int[] out = sanitize(raw);
        return isNeutral(out) ? null : out;
    }

    /** Positionable means: a real non-form piece with at least one part. */
    public static boolean adjustable(CosmeticDef def) {
        return !def.form() && !def.parts().isEmpty();
    }

    /**
     * Whether an adjustable piece has at least one part on the head bone.
     */
    public static boolean onHead(CosmeticDef def) {
        if (!adjustable(def)) {
            return false;
        }
        for (CosmeticDef.PartDef part : def.parts()) {
            // bone 0 is the head
            if (part.bone() == 0) {
                return true;
            }
        }
        return false;
    }
}
