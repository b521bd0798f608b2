package com.github.ixrotro.trnightmare.client.vfx;

/**
 * Heavy Metal's plate texture, painted onto the player skin layout (head, body, arms and legs).
 *
 * <p>Every box is painted in three passes: a coverage mask from the reach, the plate mesh with
 * seams, rivets and shading over the covered texels, and finally the end caps.
 */
final class HeavyMetalPlating {
    /** Forearm reach meaning the arm is not plated. */
    static final int NO_ARM = 99;

    /** Body-part selectors for {@link #cover}. */
    private static final int ARM = 0, HEAD = 1, BODY = 2, LEG = 3;

    /** Cover states per texel. */
    private static final int NONE = 0, THIN = 1, FULL = 2;

    /** Seam line alpha. */
    private static final int SEAM_ALPHA = 160;

    /** Resolved colors for one style. */
    record Colors(int fill, int alpha, int seam, int edge, int rivet) {}

    /**
     * How far each part is plated:
     * <ul>
     * <li>{@code forearm}: unplated rows from the arm box's top; {@link #NO_ARM} = none, 0 = full.</li>
     * <li>{@code head}: 0 = none, 1 = lower face and sides, 2 and up = full, with eye and mouth openings.</li>
     * <li>{@code torso}: 0 = none, 1 = upper part, 2 = full.</li>
     * <li>{@code shin}: 0 = none, 1 = lower part, 2 = full.</li>
     * </ul>
     */
    record Reach(int forearm, int head, int torso, int shin) {}

    /** Face-window geometry: eye rows, mouth row and half-width, and whether the brow is plated. */
    record Face(int eyeTop, int eyeBottom, int mouthRow, int mouthHalf, boolean brow) {}

    private HeavyMetalPlating() {
    }

    /**
     * Paints the plates onto every skin box. {@code cell} sets the plate density and {@code arm}
     * the arm width.
     */
    static void paint(Canvas canvas, Colors colors, Reach reach, Face face, int cell, int arm) {
        // u and v are each part's origin in the standard player skin layout. Each box gets its own
        // salt so their seam and noise patterns differ.
        box(canvas, colors, reach, face, cell, 40, 16, arm, 12, 4, 0, 11); // right arm
        box(canvas, colors, reach, face, cell, 32, 48, arm, 12, 4, 0, 23); // left arm
        box(canvas, colors, reach, face, cell, 0, 0, 8, 8, 8, HEAD, 37); // head
        box(canvas, colors, reach, face, cell, 16, 16, 8, 12, 4, BODY, 41); // body
        box(canvas, colors, reach, face, cell, 0, 16, 4, 12, 4, LEG, 53); // right leg
        box(canvas, colors, reach, face, cell, 16, 48, 4, 12, 4, LEG, 67); // left leg
    }

    /** One box of one part. */
    private static void box(Canvas canvas, Colors colors, Reach reach, Face face,
                            int cell, int u, int v, int w, int h, int d,
                            int part, int salt) {
        // Width of the strip around the four side faces; the body (w 8, d 4) gives 24.
        int sw = 2 * (d + w);
        int band = cell + 2; // row height of the plates
        // For example, cell 2 on the body gives 24 / 6 = 4 plates around it.
        int cols = Math.max(1, sw / (cell * 3)); // plates around the box
        // 1) coverage mask.
        int[][] mask = new int[sw][h];
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                mask[sx][sy] = cover(part, reach, face, sx, sy, w, d, salt);
            }
        }
        // 2) mesh over the covered texels.
        for (int sx = 0; sx < sw; sx++) {
            // lx = column within its face, fw = that face's width.
            int lx = sx < d ? sx
                : sx < d + w ? sx - d
                : sx < 2 * d + w ? sx - d - w
                : sx - 2 * d - w;
            int fw = (sx >= d && (sx < d + w || sx >= 2 * d + w)) ? w : d;
            boolean front = sx >= d && sx < d + w;
            for (int sy = 0; sy < h; sy++) {
                int cov = mask[sx][sy];
                if (cov == NONE) {
                    continue;
                }
                int tx = u + sx;
                // The side faces start d rows below v, under the cap row.
                int ty = v + d + sy;
                if (cov == THIN) {
                    // Thin texels are painted at 3/8 of the fill alpha.
                    canvas.set(tx, ty, colors.fill(), colors.alpha() * 3 / 8);
                } else if (onRim(mask, sx, sy, sw, h)) {
                    canvas.set(tx, ty, colors.seam(), SEAM_ALPHA);
                } else {
                    int row = sy / band;
                    // row seams; the face of the head stays clear.
                    boolean rowSeam = sy > 0 && sy % band == 0 && (part != HEAD || !front);
                    // Rotating sx by a per-row hash shifts the vertical seams from row to row.
                    int colSeam = Math.floorMod(sx + hash(row, 0, salt) % sw, sw);
                    // vertical seams, offset per row.
                    boolean hoop = cols > 1 && colSeam * cols % sw < cols && (part != HEAD || !front);
                    if (rowSeam || hoop) {
                        canvas.set(tx, ty, colors.seam(), SEAM_ALPHA);
                    } else if (sy > 0 && (sy - 1) % band == 0 && sy > band
                               && Math.floorMod(sx + row * 3 + salt, 5) == 1 && (part != HEAD || !front)) {
                        canvas.set(tx, ty, colors.rivet(), 232); // rivet just below a row seam
                    } else {
                        metal(canvas, colors, tx, ty, sx, sy, lx, fw, h, salt);
                    }
                }
            }
        }
        // 3) end caps.
        caps(canvas, colors, reach, u, v, w, d, part, salt);
    }

    /** A metal texel: highlight line, vertical shading, noise and darker face edges. */
    private static void metal(Canvas canvas, Colors colors, int x, int y,
                              int sx, int sy, int lx, int fw, int h, int salt) {
        // With fw 8 the highlight covers columns 3 and 4; with fw 4 it covers column 1 only.
        int left = Math.max(1, fw * 3 / 8); // the highlight line, 3/8 across the face
        boolean wide = lx == left || fw >= 8 && lx == left + 1; // two texels wide on wide faces
        // About one highlight texel in four is skipped, in runs of four rows.
        if (wide && hash(sx, sy >> 2, salt + 7) % 4 != 0) {
            canvas.set(x, y, colors.edge(), Math.min(255, colors.alpha() + 32));
            return;
        }
        // The shade runs from 1.08 at the top row to 0.92 at the bottom. The max(1, h - 1) guard
        // stops a one-row box from dividing by zero.
        float shade = 1.0f + 0.08f * (1.0f - 2.0f * sy / Math.max(1, h - 1)); // lighter at the top, darker below
        shade += (hash(sx >> 1, sy >> 1, salt + 3) % 13 - 6) / 100.0f; // coarse noise (±6%)
        shade += (hash(sx, sy, salt + 5) % 7 - 3) / 100.0f; // fine noise (±3%)
        if (lx == 0 || lx == fw - 1) {
            shade -= 0.14f; // darker face edges
        }
        canvas.set(x, y, scale(colors.fill(), shade), colors.alpha());
    }

    /** Paints the top and bottom end faces of the box where the reach covers them. */
    private static void caps(Canvas canvas, Colors colors, Reach reach,
                             int u, int v, int w, int d, int part, int salt) {
        // Arms get a top cap only when fully plated but a bottom cap whenever they are plated at
        // all. The other parts have their own thresholds.
        boolean top = switch (part) {
            case ARM -> reach.forearm() <= 0;
            case HEAD -> reach.head() >= 2;
            case BODY -> reach.torso() >= 1;
            default -> reach.shin() >= 2;
        };
        boolean bottom = switch (part) {
            case ARM -> reach.forearm() < NO_ARM;
            case HEAD -> reach.head() >= 1;
            case BODY -> reach.torso() >= 2;
            default -> reach.shin() >= 1;
        };
        if (top) {
            // The top cap sits at u + d and the bottom cap at u + d + w, both in rows v to v + d -
            // 1.
            cap(canvas, colors, u + d, v, w, d, salt + 5);
        }
        if (bottom) {
            cap(canvas, colors, u + d + w, v, w, d, salt + 9);
        }
    }

    /** One cap plate: seam-coloured border, lightly shaded metal inside. */
    private static void cap(Canvas canvas, Colors colors, int x0, int y0, int w, int d, int salt) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < d; y++) {
                boolean rim = x == 0 || y == 0 || x == w - 1 || y == d - 1;
                if (rim) {
                    canvas.set(x0 + x, y0 + y, colors.seam(), SEAM_ALPHA);
                } else {
                    // Inner cap texels are shaded between 0.92 and 1.06.
                    canvas.set(x0 + x, y0 + y, scale(colors.fill(), 0.92f + hash(x, y, salt) % 15 / 100.0f), colors.alpha());
                }
            }
        }
    }

    /** Whether a texel borders an uncovered one, wrapping around the box horizontally. */
    private static boolean onRim(int[][] mask, int sx, int sy, int sw, int h) {
        for (int[] n : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            int ny = sy + n[1];
            // Horizontal neighbours wrap around the box. Texels above the top row or below the
            // bottom row do not count as uncovered.
            if (ny >= 0 && ny < h && mask[Math.floorMod(sx + n[0], sw)][ny] == NONE) {
                return true;
            }
        }
        return false;
    }

    private static int cover(int part, Reach reach, Face face, int sx, int sy, int w, int d, int salt) {
        // jag is -1, 0 or 1 per column, which makes the edge of the cover uneven.
        int jag = hash(sx, 0, salt) % 3 - 1; // the irregular end: ±1 row
        switch (part) {
            case ARM -> {
                if (reach.forearm() >= NO_ARM) {
                    return NONE;
                }
                // A positive forearm value leaves the top rows bare, down to that value give or
                // take one row.
                return reach.forearm() > 0 && sy < reach.forearm() + jag ? NONE : FULL;
            }
            case BODY -> {
                // With torso 1, only rows above about 6 are plated.
                return reach.torso() <= 0 ? NONE : reach.torso() < 2 && sy >= 6 + jag ? NONE : FULL;
            }
            case LEG -> {
                // With shin 1, only rows from about 6 down are plated.
                return reach.shin() <= 0 ? NONE : reach.shin() < 2 && sy < 6 + jag ? NONE : FULL;
            }
            default -> {
                return head(reach, face, sx, sy, w, d, jag);
            }
        }
    }

    /** The head's cover, with the eye and mouth openings on the front face. */
    private static int head(Reach reach, Face face, int sx, int sy, int w, int d, int jag) {
        if (reach.head() <= 0) {
            return NONE;
        }
        boolean front = sx >= d && sx < d + w;
        if (reach.head() == 1) {
            if (front) {
                // With head reach 1, the front is plated only from the eye bottom down, with a
                // thin mouth slit.
                return sy >= face.eyeBottom() ? mouth(face, sx - d, sy) : NONE;
            }
            return sy >= 4 + jag ? FULL : NONE;
        }
        if (!front) {
            return FULL;
        }
        int lx = sx - d;
        if (!face.brow() && sy < face.eyeTop()) {
            return NONE;
        }
        // The eye slot spans the front face except its two outer columns.
        if (sy >= face.eyeTop() && sy < face.eyeBottom() && lx >= 1 && lx < w - 1) {
            return THIN; // the eye slot
        }
        return mouth(face, lx, sy);
    }

    /** Thin across the mouth slit, full plate elsewhere. */
    private static int mouth(Face face, int lx, int sy) {
        // The slit is 2 rows tall and centred on face column 4; mouthHalf 2 covers columns 2 to 5.
        boolean slit = sy >= face.mouthRow() && sy < face.mouthRow() + 2
                       && lx >= 4 - face.mouthHalf() && lx < 4 + face.mouthHalf();
        return slit ? THIN : FULL;
    }

    /** Multiplies an RGB color by a shade, clamped per channel. */
    private static int scale(int rgb, float k) {
        int r = Math.max(0, Math.min(255, Math.round((rgb >> 16 & 0xFF) * k)));
        int g = Math.max(0, Math.min(255, Math.round((rgb >> 8 & 0xFF) * k)));
        int b = Math.max(0, Math.min(255, Math.round((rgb & 0xFF) * k)));
        return r << 16 | g << 8 | b;
    }

    /** Deterministic non-negative hash for the seam and shading noise. */
    private static int hash(int x, int y, int salt) {
        // The sign bit is masked off so callers' % results stay non-negative, which the noise
        // ranges and the seam offset rely on.
        int h = x * 73856093 ^ y * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return h & 0x7FFFFFFF;
    }

    /** Texel sink for the painted plates. */
    @FunctionalInterface
    interface Canvas {
        void set(int x, int y, int rgb, int a);
    }
}
