package com.github.ixrotro.trnightmare.client.screen;

/**
 * Layout of a wrapping pill row: pills go left to right from {@code startX}, {@code gap} apart,
 * and a pill that would cross {@code right} starts a new row (unless it is first on its row).
 */
final class PillFlow {
    private PillFlow() {
    }

    /**
     * How many pills fit in {@code maxRows} rows. When not all fit, the count leaves room for a
     * trailing "+N" pill {@code moreWidth} wide.
     */
    static int fit(int[] widths, int startX, int right, int maxRows, int moreWidth, int gap) {
        if (rows(widths, widths.length, startX, right, gap, 0) <= maxRows) return widths.length;
        for (int n = widths.length - 1; n > 0; n--) {
            if (rows(widths, n, startX, right, gap, moreWidth) <= maxRows) return n;
        }
        return 0;
    }

    /** Rows taken by the first {@code n} pills, and by a trailing pill {@code extra} wide when it is positive. */
    private static int rows(int[] widths, int n, int startX, int right, int gap, int extra) {
        int x = startX, rows = 1;
        for (int i = 0; i < n + (extra > 0 ? 1 : 0); i++) {
            int w = i < n ? widths[i] : extra;
            if (x + w > right && x > startX) {
                x = startX;
                rows++;
            }
            x += w + gap;
        }
        return rows;
    }
}
