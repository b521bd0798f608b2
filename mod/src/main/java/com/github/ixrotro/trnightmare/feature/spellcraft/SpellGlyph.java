package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * The drawn shape of a composed spell: a 16 by 16 grid of points.
 *
 * <p>It is stored flat, one bit per cell in row-major order, packed into four {@code long}s.
 */
public final class SpellGlyph {

    /**
     * 16 × 16 = 256 bits fills exactly four longs. Load accepts only four-long arrays, so changing
     * SIZE means changing that check too.
     */
    public static final int SIZE = 16;

    /** The NBT key the drawing is saved under. */
    public static final String TAG = "glyph";

    /** The symmetry names, indexed by the symmetry mode passed to {@link #paint}. */
    public static final String[] SYMMETRY = {"none", "mirror", "quad", "radial"};

    private SpellGlyph() {}

    /** The empty drawing: all bits clear. */
    public static long[] empty() {
        return new long[SIZE * SIZE / 64];
    }

    public static boolean get(long[] glyph, int x, int y) {
        // p selects long p >> 6 and bit p & 63. For example, x 5, y 7 gives p 117, which is long
        // 1, bit 53.
        int p = y * SIZE + x;
        // The bounds are tested before the array is indexed, so an off-grid cell reads as clear
        // instead of throwing.
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE && (glyph[p >> 6] >>> (p & 63) & 1L) != 0;
    }

    public static void set(long[] glyph, int x, int y, boolean on) {
        // Off-grid writes are dropped, which lets paint set mirrored cells without its own bounds
        // checks.
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
            return;
        }
        int p = y * SIZE + x;
        long bit = 1L << (p & 63);
        glyph[p >> 6] = on ? (glyph[p >> 6] | bit) : (glyph[p >> 6] & ~bit);
    }

    /**
     * Paints a mark at a cell under a symmetry — 0 none, 1 mirrored horizontally,
     * 2 mirrored on both axes, 3 radial (the transposed cells added to the quad's set).
     */
    public static void paint(long[] glyph, int x, int y, boolean on, int symmetry) {
        // These are the mirrored coordinates: x 2 mirrors to 13.
        int ox = SIZE - 1 - x;
        int oy = SIZE - 1 - y;
        set(glyph, x, y, on);
        if (symmetry >= 1) {
            set(glyph, ox, y, on);
        }
        if (symmetry >= 2) {
            set(glyph, x, oy, on);
            set(glyph, ox, oy, on);
        }
        // Radial adds the four transposed cells, giving up to eight cells per mark. On the
        // diagonal, the transposed cells fall on ones already set.
        if (symmetry >= 3) {
            set(glyph, y, x, on);
            set(glyph, oy, x, on);
            set(glyph, y, ox, on);
            set(glyph, oy, ox, on);
        }
    }

    public static boolean isEmpty(long[] glyph) {
        for (long row : glyph) {
            if (row != 0) {
                return false;
            }
        }
        return true;
    }

    public static long[] copy(long[] glyph) {
        // The result is always four longs: a shorter input is padded with zeros and a longer one
        // is cut.
        return Arrays.copyOf(glyph, SIZE * SIZE / 64);
    }

    /** Writes the drawing onto a compound; an empty drawing is not written. */
    public static void save(CompoundTag tag, long[] glyph) {
        // Writing nothing for an empty drawing is safe because load already falls back to empty
        // when the key is absent.
        if (!isEmpty(glyph)) {
            tag.putLongArray(TAG, copy(glyph));
        }
    }

    /** Reads a drawing back off a compound, or the empty drawing when none was kept. */
    public static long[] load(CompoundTag tag) {
        long[] g = tag.getLongArray(TAG);
        // A missing key gives a zero-length array. Any stored array that is not four longs is
        // discarded as empty.
        return g.length == 4 ? copy(g) : empty();
    }
}
