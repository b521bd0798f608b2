package com.github.ixrotro.trnightmare.client.screen.vanitas;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The drawing primitives of the Vanitas screen. Colors are named roles,
 * motion is a deterministic function of one clock handed in by the caller,
 * and randomness is seeded.
 *
 * <p>Everything here is {@code GuiGraphics}-facing and stateless except for the
 * one tint slot below; the screen owns state and merely calls in.
 */
public final class VanitasTheme {

    private VanitasTheme() {}

    /* ------------------------------------------------------------- palette */
    // The open/close fade is one global multiplier applied at every submit point.

    public static final int VOID          = 0xFF040102; // the world behind the screen
    public static final int PANEL         = 0xF00B0406; // panel body
    public static final int PANEL_LIFT    = 0xF0160709; // raised surface
    public static final int ROW           = 0xC0190609; // choice row — still
    public static final int ROW_HOVER     = 0xD02A080D; // choice row — under the cursor
    public static final int ROW_ACTIVE    = 0xE0420A12; // chosen / current value

    public static final int EDGE          = 0xFF5A0A12; // primary panel edge
    public static final int EDGE_DIM      = 0xFF2A0508; // inactive edge
    public static final int CRIMSON       = 0xFFC8102E; // crimson work color
    public static final int BLOOD         = 0xFF7A0816; // near-black crimson

    public static final int GLOW          = 0xFFFF2A40; // the working edge
    public static final int HOT           = 0xFFFFB3BC; // brightest accent

    public static final int TEXT          = 0xFFF4E6E7; // primary text
    public static final int MUTED         = 0xFFC79A9F; // demoted text
    public static final int DIM           = 0xFF7C565B; // disabled / ghosted text

    public static final int GOOD          = 0xFFFFE1E1;
    public static final int WARN          = 0xFFFF7A3A;
    public static final int BAD           = 0xFFFF2A40;

    /* --------------------------------------------------------- the one tint */

    private static float alpha = 1f;

    /** The global opacity every primitive applies — the open/close fade is
     *  just this ramping. Authored alphas are preserved proportionally. */
    public static void alpha(float a) {
        alpha = Mth.clamp(a, 0f, 1f);
    }

    public static float alpha() {
        return alpha;
    }

    public static int applyAlpha(int argb) {
        // Near-full opacity returns the color untouched, skipping rounding work on every call.
        if (alpha >= 0.999f) return argb;
        // Scales the authored alpha: 0xF0 (240) at a fade of 0.5 becomes 120.
        int a = Math.round(((argb >>> 24) & 0xFF) * alpha);
        return (Math.max(a, 0) << 24) | (argb & 0x00FFFFFF);
    }

    /** Alpha for text — floored so the dimmest text never goes fully invisible
     *  mid-fade. */
    public static int text(int argb) {
        if (alpha >= 0.999f) return argb;
        // Floored at 8: 0xFF text at a 0.02 fade rounds to 5 and is raised to 8. Even fully
        // transparent text reads 8 while fading.
        int a = Math.max(8, Math.round(((argb >>> 24) & 0xFF) * alpha));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    public static int withAlpha(int argb, int a) {
        // The alpha is clamped to 0..255 so it cannot spill into the color bits.
        return (Mth.clamp(a, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear blend of two packed colors; {@code t} 0 → {@code a}, 1 → {@code b}. */
    public static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Alpha is read with >>> because the top byte is often set; the signed shift is masked for
        // the other channels.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }

    /** A 0→1→0 breath at {@code rate} radians per unit of the handed clock. */
    public static float pulse(float t, float rate) {
        return 0.5f + 0.5f * Mth.sin(t * rate);
    }

    /* ----------------------------------------------------------- primitives */

    /** Solid fill, alpha-scaled. */
    public static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        if (x1 <= x0 || y1 <= y0) return;
        g.fill(x0, y0, x1, y1, applyAlpha(color));
    }

    /** Vertical gradient over a rect, alpha-scaled. */
    public static void gradient(GuiGraphics g, int x0, int y0, int x1, int y1, int top, int bottom) {
        if (x1 <= x0 || y1 <= y0) return;
        g.fillGradient(x0, y0, x1, y1, applyAlpha(top), applyAlpha(bottom));
    }

    /** Horizontal gradient, drawn as at most 24 vertical stripes. */
    public static void hgradient(GuiGraphics g, int x0, int y0, int x1, int y1, int left, int right) {
        int w = x1 - x0;
        if (w <= 0 || y1 <= y0) return;
        // At most 24 fills per gradient. A 10 px span uses 10 one-pixel stripes.
        int steps = Math.min(w, 24);
        for (int i = 0; i < steps; i++) {
            // Both stripe edges come from the same integer formula, so stripes tile the span with
            // no gaps or overlaps even when w doesn't divide evenly.
            int sx = x0 + (w * i) / steps;
            int ex = x0 + (w * (i + 1)) / steps;
            // A single stripe takes the left color, which avoids dividing by zero.
            fill(g, sx, y0, ex, y1, mix(left, right, steps == 1 ? 0f : i / (float) (steps - 1)));
        }
    }

    /** One-pixel rectangle outline. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The side strips run between the top and bottom rows, so no corner pixel is filled twice
        // and translucent corners don't blend darker. A box under 3 px tall gets no sides, since
        // fill skips empty rects.
        fill(g, x, y, x + w, y + 1, color);
        fill(g, x, y + h - 1, x + w, y + h, color);
        fill(g, x, y + 1, x + 1, y + h - 1, color);
        fill(g, x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** A soft stack of outset rings — the immediate-mode stand-in for a bloom
     *  shader. {@code strength} 0 dark → 1 lit. */
    public static void glowBox(GuiGraphics g, int x, int y, int w, int h, int rgb, float strength) {
        for (int i = 1; i <= 4; i++) {
            // Ring alpha falls with distance; at strength 1, rings 1 to 4 get 48, 17, 8 and 5.
            int a = Math.round(48f * strength / (i * i * 0.6f + 0.4f));
            // Rings at alpha 0 or 1 are skipped as invisible.
            if (a > 1) outline(g, x - i, y - i, w + i * 2, h + i * 2, withAlpha(rgb, a));
        }
    }

    /**
     * The signature panel: a glowing gradient body with scanlines, a title
     * band, an edge that warms toward crimson when focused, corner brackets,
     * and motes patrolling the perimeter. {@code time} is the screen clock,
     * {@code seed} keeps each panel's rhythm distinct.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h,
            int titleH, float time, boolean warm, long seed) {
        g.drawManaged(() -> panelBody(g, x, y, w, h, titleH, time, warm, seed));
    }

    private static void panelBody(GuiGraphics g, int x, int y, int w, int h,
            int titleH, float time, boolean warm, long seed) {
        // seed % 97 offsets each panel's breath; at rate 0.08 one full breath takes about 78.5
        // clock units.
        float p = pulse(time + (seed % 97L), 0.08f);
        // The aura behind the body; a focused panel glows brighter.
        glowBox(g, x, y, w, h, GLOW, warm ? 0.6f + 0.4f * p : 0.18f + 0.1f * p);

        // The body, its scanlines and the title band.
        gradient(g, x, y, x + w, y + h, PANEL, 0xF0050203);
        scanlines(g, x + 1, y + titleH, w - 2, h - titleH - 1, time);
        hgradient(g, x + 1, y + 1, x + w - 1, y + titleH, warm ? 0xFF4A0710 : 0xFF2A0508, 0xFF0E0304);
        // A thin line under the band, pulsing toward GLOW when focused.
        fill(g, x + 1, y + titleH, x + w - 1, y + titleH + 1, mix(EDGE, GLOW, warm ? 0.4f * p : 0f));

        outline(g, x, y, w, h, warm ? mix(EDGE, CRIMSON, 0.5f + 0.5f * p) : EDGE);
        corners(g, x, y, w, h, warm ? GLOW : CRIMSON);
        edgeMotes(g, x, y, w, h, time, seed, warm);
    }

    /** Builder's-square corner brackets, {@code arm} long. */
    public static void corners(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The brackets start 1 px outside the rect so they sit over the outline.
        int arm = 5;
        // Top-left / top-right
        fill(g, x - 1, y - 1, x + arm, y, color);
        fill(g, x - 1, y - 1, x, y + arm, color);
        fill(g, x + w - arm, y - 1, x + w + 1, y, color);
        fill(g, x + w, y - 1, x + w + 1, y + arm, color);
        // Bottom-left / bottom-right
        fill(g, x - 1, y + h, x + arm, y + h + 1, color);
        fill(g, x - 1, y + h - arm, x, y + h + 1, color);
        fill(g, x + w - arm, y + h, x + w + 1, y + h + 1, color);
        fill(g, x + w, y + h - arm, x + w + 1, y + h + 1, color);
    }

    /**
     * Scanlines over a body rect — a faint line every 3 px, with one brighter
     * band riding down over them, driven only by the clock.
     */
    public static void scanlines(GuiGraphics g, int x, int y, int w, int h, float time) {
        if (w <= 0 || h <= 0) return;
        // The dim steady hatch — a faint line every 3 px.
        for (int ly = y + 1; ly < y + h; ly += 3) {
            fill(g, x, ly, x + w, ly + 1, 0x0CFF2030);
        }
        // The riding band: a short bright span that crawls down the body.
        int band = (int) ((time * 1.6f) % (h + 30)) - 15;
        for (int i = 0; i < 12; i++) {
            int ly = y + band + i;
            // Rows of the band outside the body are skipped, so it enters and leaves cleanly.
            if (ly < y || ly >= y + h) continue;
            // Alpha peaks at 18 on row 6 and falls by 3 per row; row 0 gets 0 and is not drawn.
            int a = 18 - Math.abs(i - 6) * 3;   // soft peak at the middle
            if (a > 0) fill(g, x, ly, x + w, ly + 1, withAlpha(GLOW, a));
        }
    }

    /**
     * A sparse living emanation off the perimeter: {@code count} bright dashes
     * slow-patrolling the edges, their position a deterministic function of
     * the clock. Drawn over the chrome; cheap — a handful of fills.
     */
    public static void edgeMotes(GuiGraphics g, int x, int y, int w, int h,
            float time, long seed, boolean warm) {
        int per = 2 * (w + h);
        // Guards the modulo below against a zero perimeter.
        if (per <= 0) return;
        int count = warm ? 5 : 2;
        for (int i = 0; i < count; i++) {
            // Spread the movers around the perimeter and let them drift at
            // different rates (a little per-seed and per-index variance).
            float speed = 0.9f + 0.35f * i;
            // Movers start evenly spaced: w = 100 and h = 50 give a 300 px perimeter, and five
            // warm motes start 60 apart.
            float phase = (time * speed + (seed * 31L % per) + (float) (i * per) / count) % per;
            int pos = (int) phase;
            // Walk the perimeter from the top-left clockwise.
            int ex, ey;
            // Position 0 is the top-left corner. The four ranges cover the top, right, bottom and
            // left edges in clockwise order.
            if (pos < w)               { ex = x + pos;            ey = y; }                       // top
            else if (pos < w + h)      { ex = x + w - 1;          ey = y + (pos - w); }            // right
            else if (pos < 2 * w + h)  { ex = x + w - 1 - (pos - w - h); ey = y + h - 1; }        // bottom
            else                       { ex = x;                  ey = y + h - 1 - (pos - 2 * w - h); } // left
            int mc = withAlpha(GLOW, 90);
            fill(g, ex - 1, ey - 1, ex + 2, ey + 2, mc);
            fill(g, ex, ey, ex + 1, ey + 1, HOT);
        }
    }

    /**
     * Background columns of falling hex glyphs: the head drawn in HOT, the
     * trail in fading CRIMSON. Each column is seeded by its index and moved
     * by {@code time} alone.
     */
    public static void dataRain(GuiGraphics g, Font font, int w, int h, float time) {
        g.drawManaged(() -> rainBody(g, font, w, h, time));
    }

    private static void rainBody(GuiGraphics g, Font font, int w, int h, float time) {
        int cols = Math.max(1, w / 14);
        for (int c = 0; c < cols; c++) {
            // Each column is seeded by its own index, so its speed, length and offset stay the
            // same across frames; only time moves it.
            RandomSource r = RandomSource.create(c * 7919L + 13L);
            float speed = 0.35f + r.nextFloat() * 0.9f;   // per-column fall rate
            int len = 4 + r.nextInt(10);                  // trail length in cells
            int x = c * 14 + r.nextInt(6);                // mild column jitter
            // The head position, wrapped so it falls down and re-enters up top.
            float head = (time * speed + r.nextInt(h + 200)) % (h + len * 9 + 40) - len * 9;
            for (int k = 0; k < len; k++) {
                int y = (int) head - k * 9;
                // Cells entirely off screen are skipped.
                if (y < -9 || y > h) continue;
                // The glyph cycles slowly with time.
                int code = (int) ((time * 0.15f + c * 3 + k * 7) % 16);
                String ch = Integer.toHexString(code).toUpperCase();
                // The head is brightest; the trail fades toward its tail.
                int a = k == 0 ? 120 : Math.max(10, 70 - k * 6);
                int col = k == 0 ? withAlpha(HOT, a) : withAlpha(CRIMSON, a);
                g.drawString(font, ch, x, y, text(col), false);
            }
        }
    }

    /**
     * A full-screen dimming, darker top and bottom bands, and a breathing
     * blood-red bleed along the bottom.
     */
    public static void vignette(GuiGraphics g, int w, int h, float time) {
        // Dim the whole screen.
        fill(g, 0, 0, w, h, 0xB0030001);
        // The bands take a sixth of the height, at least 12 px: h = 240 gives 40.
        int bandH = Math.max(12, h / 6);
        gradient(g, 0, 0, w, bandH, 0xC0000000, 0x00000000);
        gradient(g, 0, h - bandH, w, h, 0x00000000, 0xC0000000);
        // The low crimson bleed, breathing a little.
        float p = pulse(time, 0.05f);
        // The bleed alpha breathes between 40 and 70.
        gradient(g, 0, h - bandH * 2, w, h, 0x00000000, withAlpha(BLOOD, Math.round(40 + 30 * p)));
    }

    /**
     * Occasional faint horizontal glitch slices in GLOW or white. Frequency,
     * position and size are seeded by the clock alone.
     */
    public static void glitchSlices(GuiGraphics g, int w, int h, float time) {
        // The frame number changes every 3 clock units, so one roll holds steady for that long and
        // repeats for equal times.
        int frame = (int) (time / 3.0f);   // re-roll every few frames
        RandomSource r = RandomSource.create(frame * 1013L + 7L);
        // Roughly 35% of frames draw any slices at all.
        if (r.nextFloat() > 0.35f) return; // most frames stay clean
        int slices = 1 + r.nextInt(3);
        for (int i = 0; i < slices; i++) {
            // nextInt needs a positive bound, so a zero width or height still yields position 0.
            int ly = r.nextInt(Math.max(1, h));
            int lh = 1 + r.nextInt(3);
            int lx = r.nextInt(Math.max(1, w / 2));
            int lw = w / 4 + r.nextInt(Math.max(1, w / 2));
            // Slices are clipped at the screen's right edge.
            int x1 = Math.min(w, lx + lw);
            int c = r.nextBoolean() ? GLOW : 0xFFFFFFFF;
            fill(g, lx, ly, x1, ly + lh, withAlpha(c, 18 + r.nextInt(30)));
        }
    }

    /* ---------------------------------------------------------- controls */

    /**
     * A command button that animates rather than flips: the fill and edge
     * warm as {@code hover} (an eased 0 → 1 value the caller advances) rises,
     * and an enabled button under the cursor gets an outer glow and a sheen
     * sweeping across the face. {@code danger} switches the edge to the
     * blood/glow pair.
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
            String label, boolean enabled, float hover, float time, boolean danger) {
        // A disabled button ignores hover entirely.
        int base = enabled ? mix(0xE0200609, 0xF04A0A14, hover) : 0xA0140405;
        gradient(g, x, y, x + w, y + h, base, mix(base, 0xF0080203, 0.6f));

        int edge = enabled ? mix(danger ? BLOOD : EDGE, danger ? GLOW : CRIMSON, hover) : EDGE_DIM;
        outline(g, x, y, w, h, edge);

        if (enabled && hover > 0.01f) {
            // The soft bloom radiates out past the silhouette.
            glowBox(g, x, y, w, h, GLOW, hover * 0.7f);
            // A narrow bright sheen slides across the face.
            int sweep = (int) ((time * 3.0f) % (w + 20)) - 10;
            for (int s = 0; s < 6; s++) {
                int cx = x + sweep + s;
                if (cx > x && cx < x + w - 1) {
                    // The sheen alpha steps 14, 12 … 4 across its 6 columns, scaled by hover.
                    fill(g, cx, y + 1, cx + 1, y + h - 1, withAlpha(0xFFFFFFFF, Math.round((14 - s * 2) * hover)));
                }
            }
        }

        int lc = enabled ? mix(MUTED, TEXT, hover) : DIM;
        // Label sits centered, trimmed to the face.
        String shown = trim(font, label, w - 4);
        g.drawString(font, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2 + 1, text(lc), false);
    }

    /* -------------------------------------------------------------- gauges */

    /** A plain bar filled with a horizontal gradient from {@code lo} to
     *  {@code hi}, up to {@code fill} (0..1) of its width. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float fill, int lo, int hi) {
        fill(g, x, y, x + w, y + h, 0xC0080203);
        // The fill sits inside the 1 px border: fill 0.5 on a 42 px bar is 20 px.
        int fw = Math.round((w - 2) * Mth.clamp(fill, 0f, 1f));
        if (fw > 0) hgradient(g, x + 1, y + 1, x + 1 + fw, y + h - 1, lo, hi);
        outline(g, x, y, w, h, EDGE_DIM);
    }

    /** A segmented gauge filled to {@code fracAfter} (0..1), colored from
     *  BLOOD through CRIMSON to HOT along its length. Full segments shake by up
     *  to {@code contract} pixels. */
    public static void segmented(GuiGraphics g, int x, int y, int w, int h,
            int segments, float fracAfter, float time, float contract) {
        fill(g, x, y, x + w, y + h, 0xD0060102);
        int gap = 1;
        // Segments share the inner width minus 1 px gaps: w = 52 with 10 segments gives 4.1 px
        // each.
        float segW = (w - 2 - gap * (segments - 1)) / (float) segments;
        // The fill is counted in segments: 0.45 of 10 is 4.5, so four full segments and a half.
        float filled = Mth.clamp(fracAfter, 0f, 1f) * segments;
        for (int i = 0; i < segments; i++) {
            int sx = x + 1 + Math.round(i * (segW + gap));
            int ex = x + 1 + Math.round(i * (segW + gap) + segW);
            // The max guards the division when there is only one segment.
            float frac = (float) i / Math.max(1, segments - 1);
            int hot = frac < 0.5f
                    ? mix(BLOOD, CRIMSON, frac * 2f)
                    : mix(CRIMSON, HOT, (frac - 0.5f) * 2f);
            // Only full segments shake; the partial and empty segments are always drawn unshifted.
            int oy = contract > 0f ? Math.round(Mth.sin(time * 2.3f + i * 1.7f) * contract) : 0;
            if (i + 1 <= filled) {
                fill(g, sx, y + 1 + oy, ex, y + h - 1 + oy, hot);
            } else if (i < filled) {
                // Partly filled segment: blended toward its color by how full it is.
                float part = filled - i;
                fill(g, sx, y + 1, ex, y + h - 1, mix(0xFF1A0406, hot, part));
            } else {
                // Unreached segment.
                fill(g, sx, y + 1, ex, y + h - 1, 0xFF140305);
            }
        }
        outline(g, x, y, w, h, EDGE);
    }

    /* ----------------------------------------------------- graduated marks */

    /** A dial of pips from {@code min} to {@code max}; the pips between the
     *  default {@code fiat} and {@code value} are lit. */
    public static void pips(GuiGraphics g, int x, int y, int w, int h,
            int min, int max, int fiat, int value, boolean surplus, float hover) {
        int n = max - min + 1;
        if (n <= 0) return;
        // n pips with 1 px gaps between them share the width.
        float pipW = (w - (n - 1)) / (float) n;
        for (int i = 0; i < n; i++) {
            int v = min + i;
            int sx = x + Math.round(i * (pipW + 1));
            int ex = x + Math.round(i * (pipW + 1) + pipW);
            // Filled = within the live value measured from the default.
            boolean on = value >= fiat ? (v > fiat && v <= value) : (v < fiat && v >= value);
            boolean baseline = v == fiat;
            int c;
            if (!surplus) {
                // Disabled: every pip reads inert.
                c = on ? 0xFF3A1A1C : 0xFF1A0A0B;
            } else if (on) {
                // Lit pips glow hotter toward the extremes.
                float off = Math.abs(v - fiat) / (float) Math.max(1, Math.max(max - fiat, fiat - min));
                c = mix(CRIMSON, HOT, off * 0.7f + hover * 0.3f);
            } else {
                c = baseline ? 0xFF4A1A1E : 0xFF1E0709;
            }
            fill(g, sx, y, ex, y + h, c);
        }
    }

    /* ------------------------------------------------------------- text */

    /** Ellipsizes {@code s} to fit {@code maxW}, so a long name can never
     *  bleed over a frame edge. */
    public static String trim(Font font, String s, int maxW) {
        if (maxW <= 0) return "";
        if (font.width(s) <= maxW) return s;
        String ell = "...";
        // If maxW is narrower than the ellipsis, only "..." is returned.
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width(ell))) + ell;
    }

    /** Legible label text with an occasional glitch — a faint GLOW and white
     *  split-shadow on a seeded frame. {@code intensity} is the chance per
     *  frame. */
    public static void glitchText(GuiGraphics g, Font font, String s, int x, int y,
            int color, float time, float intensity) {
        // The tear rolls every 2 clock units. Mixing in the string's hash lets different labels
        // tear on different frames.
        int seed = (int) (time / 2.0f);
        RandomSource r = RandomSource.create(seed * 31L + s.hashCode());
        if (intensity > 0f && r.nextFloat() < intensity) {
            // A short horizontal tear: a GLOW ghost one way, a white ghost the other.
            int dx = r.nextBoolean() ? 1 : -1;
            g.drawString(font, s, x + dx, y, text(withAlpha(GLOW, 160)), false);
            g.drawString(font, s, x - dx, y, text(withAlpha(0xFFFFFFFF, 70)), false);
        }
        g.drawString(font, s, x, y, text(color), false);
    }

    /** Ease {@code current} toward {@code target} by {@code k} (0..1) — the one
     *  animation primitive the screen's hover/transition states are built on. */
    public static float approach(float current, float target, float k) {
        // k is clamped; each call closes that fraction of the remaining gap, so from 0 toward 1 at
        // k 0.25 it reads 0.25, then 0.4375.
        return current + (target - current) * Mth.clamp(k, 0f, 1f);
    }

}
