package com.github.ixrotro.trnightmare.client.radial;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Small pixel-art icons for the radial menus, drawn as grids of square cells with an outline.
 */
public final class PixelGlyph {
    public static final PixelGlyph CIRCLE = new PixelGlyph("..###..", ".#####.", "#######", "#######", "#######", ".#####.", "..###..");
    public static final PixelGlyph LOCK = new PixelGlyph("..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######");

    private final String[] rows;

    /** A glyph from its rows, {@code #} for a filled cell (callers also build their own, e.g. digits). */
    public PixelGlyph(String... rows) {
        this.rows = rows;
    }

    /** Draws the glyph centred on (cx, cy), each pixel {@code cell} wide, outlined in {@code outline}. */
    public void draw(GuiGraphics graphics, int cx, int cy, int cell, int color, int outline) {
        int x0 = cx - rows[0].length() * cell / 2, y0 = cy - rows.length * cell / 2;
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < rows[y].length(); x++) {
                    if (rows[y].charAt(x) != '#') continue;
                    int px = x0 + x * cell, py = y0 + y * cell;
                    if (pass == 0) graphics.fill(px - 1, py - 1, px + cell + 1, py + cell + 1, outline);
                    else graphics.fill(px, py, px + cell, py + cell, color);
                }
            }
        }
    }
}
