package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Derives the dragon face's placement from a player skin, so the face follows the skin's eyes and
 * mouth instead of a fixed placement. It only reads pixels.
 *
 * <p>The heuristic reads the 8x8 face (skin UV (8,8), overlay (40,8)). The most common color of the
 * lower face is taken as skin tone; pixels far from it are marks, and marks hanging down from the top
 * row in a similar color are hair. The eyes are the first rows with a mark on both sides of the face;
 * the mouth is the marked run nearest the middle in a row below them. No eyes means no fit.</p>
 */
public final class DragonScaleFaceFit {
    /** Marks a mouth value that wasn't found. */
    public static final int MISSING = Integer.MIN_VALUE;

    private static final int FACE = 8;
    /**
     * Squared RGB distance: 48 per channel on one axis. Used for marks and hair similarity.
     */
    private static final int NEAR = 48 * 48;
    /**
     * Tighter squared distance (30) for grouping pixels into the skin tone.
     */
    private static final int TONE = 30 * 30;

    private DragonScaleFaceFit() {
    }

    /**
     * Reads {eye offset, eye height, mouth offset, mouth reach} from the skin, with {@link #MISSING}
     * for the mouth values when no mouth is found, or {@code null} when the skin gives no fit.
     */
    @Nullable
    public static int[] fit(NativeImage skin) {
        // Pixels per skin texel: 128 wide gives 2. Anything under 64 wide gives 1 and is then
        // rejected by the size check.
        int d = Math.max(1, skin.getWidth() / 64);
        // The overlay face ends at x = 48, so the skin needs at least 48×16 texels at this scale.
        if (skin.getWidth() < FACE * 6 * d || skin.getHeight() < FACE * 2 * d) {
            return null; // too small to hold the face and its overlay
        }
        // The 8x8 face grid: -1 transparent, otherwise the overlay-over-base color.
        int[][] grid = new int[FACE][FACE];
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                int base = sample(skin, d, 8 + x, 8 + y);
                int over = sample(skin, d, 40 + x, 8 + y);
                // Alpha sits in the top byte. The overlay wins when at least half opaque, then the
                // base, otherwise -1.
                grid[y][x] = over >>> 24 >= 128 ? rgb(over) : base >>> 24 >= 128 ? rgb(base) : -1;
            }
        }
        // -1 when the lower six rows are fully transparent.
        int tone = tone(grid);
        if (tone < 0) {
            return null;
        }
        boolean[][] marks = new boolean[FACE][FACE];
        boolean[][] hair = new boolean[FACE][FACE];
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                // Transparent pixels count as marks.
                marks[y][x] = grid[y][x] < 0 || dist(grid[y][x], tone) > NEAR;
                // Hair runs down from the top row through similar colors, so a fringe isn't taken for an eye.
                hair[y][x] = marks[y][x] && (y == 0 || (hair[y - 1][x] && same(grid[y][x], grid[y - 1][x])));
            }
        }
        // Eye rows: the first run (at most three rows) with a mark on both sides of the face.
        int top = -1, bottom = -1;
        // Only rows 1-6 and columns 1-6 are searched; the outer border is ignored.
        for (int y = 1; y < 7; y++) {
            if (feature(marks, hair, y, 1, 3) && feature(marks, hair, y, 4, 6)) {
                if (top < 0) {
                    top = y;
                }
                bottom = y;
                // The eye band is at most three rows.
                if (bottom - top >= 2) {
                    break;
                }
            } else if (top >= 0) {
                break;
            }
        }
        if (top < 0) {
            return null;
        }
        // The band starts one row above the first eye row, is trimmed to three rows ending at
        // bottom, and is kept to rows 1-5. Eyes in rows 3-4 give bandTop 2, height 3, eye offset
        // 1.
        int bandTop = top - 1;
        if (bottom - bandTop + 1 > 3) {
            bandTop = bottom - 2;
        }
        bandTop = Mth.clamp(bandTop, 1, 5);
        int bandHeight = Mth.clamp(bottom - bandTop + 1, 1, 3);
        int[] fit = { 3 - bandTop, bandHeight, MISSING, MISSING };
        int[] mouth = null;
        int mouthY = -1;
        // Mouth search starts two rows below the eyes; the row directly below is only tried when
        // nothing lower is found.
        for (int y = bottom + 2; y < FACE && mouth == null; y++) {
            mouth = mouth(marks, hair, y);
            mouthY = y;
        }
        if (mouth == null && bottom + 1 < FACE) {
            mouth = mouth(marks, hair, bottom + 1);
            mouthY = bottom + 1;
        }
        if (mouth != null) {
            // Mouth in row 6 gives 0, row 4 gives 2, clamped to -1..2.
            fit[2] = Mth.clamp(6 - mouthY, -1, 2);
            // How far the run reaches past the center columns 3 and 4: a run from 2 to 5 gives 2,
            // clamped to 1..3.
            fit[3] = Mth.clamp(Math.max(4 - mouth[0], mouth[1] - 3), 1, 3);
        }
        return fit;
    }

    private static boolean feature(boolean[][] marks, boolean[][] hair, int y, int from, int to) {
        for (int x = from; x <= to; x++) {
            if (marks[y][x] && !hair[y][x]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The run of marked pixels in the row whose middle is closest to the center (x = 3.5), or
     * {@code null} if none lies within 2 of it.
     */
    @Nullable
    private static int[] mouth(boolean[][] marks, boolean[][] hair, int y) {
        int[] run = null;
        float bestDist = Float.MAX_VALUE;
        for (int x = 1; x <= 6; x++) {
            if (!marks[y][x] || hair[y][x]) {
                continue;
            }
            int end = x;
            while (end + 1 <= 6 && marks[y][end + 1] && !hair[y][end + 1]) {
                end++;
            }
            // The face center lies between columns 3 and 4.
            float dist = Math.abs((x + end) * 0.5f - 3.5f);
            if (dist < bestDist) {
                bestDist = dist;
                run = new int[] { x, end };
            }
            // Column end + 1 is unmarked, hair or past 6, so skipping it loses nothing.
            x = end + 1;
        }
        return run != null && bestDist <= 2.0f ? run : null;
    }

    /** The most common color in the lower face (rows 2-7); snout and cheeks outvote eyes and bangs. */
    private static int tone(int[][] grid) {
        // Compares every pair of the 48 lower pixels. On equal counts the first candidate found is
        // kept.
        int best = -1, bestCount = 0;
        for (int y = 2; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                int candidate = grid[y][x];
                if (candidate < 0) {
                    continue;
                }
                int count = 0;
                for (int yy = 2; yy < FACE; yy++) {
                    for (int xx = 0; xx < FACE; xx++) {
                        if (grid[yy][xx] >= 0 && dist(candidate, grid[yy][xx]) <= TONE) {
                            count++;
                        }
                    }
                }
                if (count > bestCount) {
                    bestCount = count;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private static boolean same(int a, int b) {
        // Both transparent, or both opaque and within NEAR.
        return a < 0 && b < 0 || a >= 0 && b >= 0 && dist(a, b) <= NEAR;
    }

    private static int sample(NativeImage skin, int d, int faceX, int faceY) {
        // Samples the middle of each d×d block, clamped to the image edge.
        return skin.getPixelRGBA(Math.min(skin.getWidth() - 1, faceX * d + d / 2),
                Math.min(skin.getHeight() - 1, faceY * d + d / 2));
    }

    private static int rgb(int abgr) {
        return (abgr & 0xFF) << 16 | (abgr >> 8 & 0xFF) << 8 | (abgr >> 16 & 0xFF); // ABGR->RGB
    }

    /**
     * Squared distance, at most 3 × 255² = 195075, well within int.
     */
    private static int dist(int a, int b) {
        int dr = (a >> 16 & 0xFF) - (b >> 16 & 0xFF);
        int dg = (a >> 8 & 0xFF) - (b >> 8 & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }
}
