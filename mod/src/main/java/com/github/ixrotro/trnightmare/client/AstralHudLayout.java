package com.github.ixrotro.trnightmare.client;

/**
 * Astral Light ability overlay geometry in <strong>unscaled</strong> GUI pixels.
 * <p>
 * HUD/UI scale is applied in the GL pose where elements are drawn — not stored here.
 * <p>
 * Strip: 2 columns of 3 rows; each row is nudged horizontally by {@link #ROW_U}. Texture is 97×104.
 */
public final class AstralHudLayout {
    public static final int TEX_W = 97;
    public static final int TEX_H = 104;

    /**
     * Slot frame size in unscaled pixels. Valid slot indices are 0–5: 0–2 are column 0 and 3–5 are
     * column 1, top to bottom.
     */
    public static final int CELL_W = 41;
    public static final int CELL_H = 34;
    /**
     * One pixel more than CELL_H, so rows sit at y 0, 35 and 70. The last row ends at 104, which
     * is TEX_H.
     */
    public static final int ROW_STRIDE = 35;
    public static final int SPINE_W = 41;

    /** 3 px art gap between the two columns. */
    public static final int CELL_GAP = 3;
    /** Extra 2 px between columns. */
    public static final int COL_EXTRA_GAP = 2;
    /** X offset of column-1 cell origin relative to column-0 origin. */
    public static final int COL2_X = CELL_W + COL_EXTRA_GAP + CELL_GAP;

    /** Per-row horizontal nudge. */
    public static final int[] ROW_U = {0, 7, 14};

    /**
     * 46 + 14 + 41 = 101. This is the widest extent, reached by the bottom row of column 1. It is
     * wider than the 97 px texture.
     */
    public static final int OVERLAY_W = COL2_X + ROW_U[2] + CELL_W;
    public static final int OVERLAY_H = TEX_H;

    public static final int COL_INACTIVE_U = 0;

    /** Empty slot in column 1: crop from the atlas at u=51, 32×31. */
    public static final int EXTRA_EMPTY_U = 51;
    public static final int EXTRA_EMPTY_V = 1;
    public static final int EXTRA_EMPTY_W = 32;
    public static final int EXTRA_EMPTY_H = 31;

    /** Icon inset from slot origin (unscaled px). */
    public static final int ICON_INSET_LEFT = 10;
    public static final int ICON_INSET_RIGHT = 3;
    public static final int ICON_Y = 3;

    /** Mastery bar column: 2 px (left) or 41-7 px (right), bottom at {@code MASTERY_BASE_Y}. */
    public static final int MASTERY_INSET_LEFT = 2;
    public static final int MASTERY_INSET_RIGHT = CELL_W - 7;
    public static final int MASTERY_BASE_Y = 28;
    public static final int MASTERY_MAX_H = 22;

    public static final int ICON_DRAW_SIZE = 32;

    public static final int COOLDOWN_OVERLAY_SIZE = 28;

    public static final int INFO_ROW_H = 12;

    private AstralHudLayout() {}

    public static float rightHudOffset() {
        // 101 − 41 = 60.
        return OVERLAY_W - CELL_W;
    }

    /**
     * No bounds check. Index 6 or above gives column 2, and a negative index gives a negative row
     * that fails in ROW_U.
     */
    public static int slotColumn(int slotIndex) {
        return slotIndex / 3;
    }

    public static int slotRow(int slotIndex) {
        return slotIndex % 3;
    }

    /**
     * Slot 4 is column 1, row 1, so x = 46 + 7 = 53 and y = 35.
     */
    public static int slotScreenX(int slotIndex) {
        return slotColumn(slotIndex) * COL2_X + ROW_U[slotRow(slotIndex)];
    }

    public static int slotScreenY(int slotIndex) {
        return slotRow(slotIndex) * ROW_STRIDE;
    }

    public static boolean useExtraEmptyFrame(int slotIndex, boolean filled) {
        return slotColumn(slotIndex) == 1 && !filled;
    }

    public record SlotFrameBlit(float destX, float destY, int destW, int destH, float srcU, float srcV) {}

    public static SlotFrameBlit frameBlit(int slotIndex, boolean filled) {
        int row = slotRow(slotIndex);
        int screenX = slotScreenX(slotIndex);
        int screenY = slotScreenY(slotIndex);
        if (useExtraEmptyFrame(slotIndex, filled)) {
            // (41 − 32) / 2 = 4. Integer division drops the half pixel, so the crop sits 4 px from
            // the left and 5 px from the right.
            int destPadX = (CELL_W - EXTRA_EMPTY_W) / 2;
            int destPadY = 1;
            return new SlotFrameBlit(
                    screenX + destPadX,
                    screenY + destPadY,
                    EXTRA_EMPTY_W,
                    EXTRA_EMPTY_H,
                    EXTRA_EMPTY_U + ROW_U[row],
                    EXTRA_EMPTY_V + row * ROW_STRIDE);
        }
        // For a normal frame the atlas crop uses the same row nudge and row offset as the screen
        // position, so the atlas mirrors the column-0 layout.
        return new SlotFrameBlit(screenX, screenY, CELL_W, CELL_H, COL_INACTIVE_U + ROW_U[row], row * ROW_STRIDE);
    }

    public static int iconDrawX(boolean isLeftSide, int slotIndex) {
        return slotScreenX(slotIndex) + (isLeftSide ? ICON_INSET_LEFT : ICON_INSET_RIGHT);
    }

    public static int iconDrawY(int slotIndex) {
        return slotScreenY(slotIndex) + ICON_Y;
    }

    public static int masteryBarX(boolean isLeftSide, int slotIndex) {
        return slotScreenX(slotIndex) + (isLeftSide ? MASTERY_INSET_LEFT : MASTERY_INSET_RIGHT);
    }

    public static int masteryBarY(int slotIndex, int barHeight) {
        // The bar is anchored at the bottom and grows upward. At full height 22 its top is 28 − 22
        // = 6 px below the slot origin.
        return slotScreenY(slotIndex) + MASTERY_BASE_Y - barHeight;
    }

    /** Label starts just past the cell on left slots, at the slot origin on right slots. */
    public static int labelX(boolean isLeftSide, int slotIndex) {
        return slotScreenX(slotIndex) + (isLeftSide ? CELL_W + 3 : 0);
    }

    public static int labelNameY(int slotIndex) {
        return slotScreenY(slotIndex) + 8;
    }

    public static int labelModeY(int slotIndex) {
        return slotScreenY(slotIndex) + 21;
    }

    public static int labelWidth() {
        // 41 − 22 = 19 px of label width. The mode line uses 2 px less.
        return CELL_W - 22;
    }
}
