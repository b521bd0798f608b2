package com.github.ixrotro.trnightmare.client.screen.vanitas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The per-frame immediate-mode context. Every panel builds its widgets through this, which
 * records each widget's hit-rect as it draws, so hit-testing follows rendering.
 */
public final class VanitasUi {

    public final Font font;
    public GuiGraphics g;
    public int mouseX;
    public int mouseY;
    public float time;
    /** When false, no widget reports the pointer as over it. */
    public boolean active;
    public int clipX0;
    public int clipY0;
    public int clipX1;
    public int clipY1;

    /** A clickable area registered this frame, already clipped to the clip rect. */
    public record Hit(int x, int y, int w, int h, Runnable action, boolean enabled) {
    }

    /** A horizontal drag strip: sliders and any widget driven by sweeping the cursor across it. */
    public record Drag(int x, int y, int w, int h, Consumer<Float> onFraction) {
    }

    /**
     * Filled in draw order by hit() and drag(). frame() empties only the tooltip and leaves these
     * lists as they are.
     */
    public final List<Hit> hits = new ArrayList<>();
    public final List<Drag> drags = new ArrayList<>();
    public final List<Component> tooltip = new ArrayList<>();
    private final Map<String, Float> hover = new HashMap<>();
    private float frameDelta = 1.0F;

    public VanitasUi(Font font) {
        this.font = font;
    }

    public void frame(GuiGraphics g, int mouseX, int mouseY, float time, float delta) {
        this.g = g;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.time = time;
        // Clamped so a long stall doesn't snap hover fades in one step
        frameDelta = Math.max(0.0F, Math.min(4.0F, delta));
        tooltip.clear();
    }

    public void clip(int x0, int y0, int x1, int y1) {
        clipX0 = x0;
        clipY0 = y0;
        clipX1 = x1;
        clipY1 = y1;
    }

    /**
     * Hover coverage is the pointer inside this rect AND inside the current clip rect, so a
     * scrolled-out row reacts to nothing.
     */
    public boolean over(int x, int y, int w, int h) {
        if (!active) {
            return false;
        }
        int x0 = Math.max(x, clipX0);
        var y0 = Math.max(y, clipY0);
        var x1 = Math.min(x + w, clipX1);
        var y1 = Math.min(y + h, clipY1);
        // The test is half-open on the right and bottom edges. An empty intersection with the clip
        // can never contain the pointer.
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    /** Per-key smoothed hover, so every widget fades in and out through one rule. */
    public float hover(String key, boolean on) {
        var v = hover.getOrDefault(key, 0F);
        // The step scales with frame delta. It is 0.35 at delta 1 and 1.4 at the clamp of 4.
        v = VanitasTheme.approach(v, on ? 1F : 0F, 0.35F * frameDelta);
        // Once a key has faded out while off, its entry is dropped so stale keys don't pile up in
        // the map. While on, a small value is still kept.
        if (v < 0.005F && !on) {
            hover.remove(key);
            return 0F;
        }
        hover.put(key, v);
        return v;
    }

    /** Registers a clickable/tooltipped area clipped to the live clip mask (a scrolled-out row
     * registers nothing and vanishes with its pixels); returns whether the pointer is over it. */
    public boolean hit(int x, int y, int w, int h, Runnable action, boolean enabled) {
        int x0 = Math.max(x, clipX0);
        var y0 = Math.max(y, clipY0);
        var x1 = Math.min(x + w, clipX1);
        var y1 = Math.min(y + h, clipY1);
        // A rect clipped to zero width or height registers no hit at all.
        if (x1 > x0 && y1 > y0) {
            hits.add(new Hit(x0, y0, x1 - x0, y1 - y0, action, enabled));
        }
        // The pointer test uses the unclipped rect, but over() applies the same clip.
        return over(x, y, w, h);
    }

    /** Clipped drag strip: holding (not just clicking) anywhere on it streams the cursor's
     * fraction across it through {@code onFraction}. */
    public void drag(int x, int y, int w, int h, Consumer<Float> onFraction) {
        int x0 = Math.max(x, clipX0);
        var y0 = Math.max(y, clipY0);
        var x1 = Math.min(x + w, clipX1);
        var y1 = Math.min(y + h, clipY1);
        if (x1 > x0 && y1 > y0) {
            // Only the vertical extent is clipped. The stored x and w stay unclipped, so a
            // fraction taken from them spans the whole strip. For a strip at x=0, w=100 clipped
            // from 50, a cursor at 75 reads as 0.75.
            drags.add(new Drag(x, y0, w, y1 - y0, onFraction));
        }
    }

    // -- leaves -------------------------------------------------------------------

    public boolean button(String key, int x, int y, int w, int h, Component label,
            boolean enabled, Runnable action) {
        return button(key, x, y, w, h, label.getString(), enabled, false, action);
    }

    public boolean button(String key, int x, int y, int w, int h, String label,
            boolean enabled, boolean danger, Runnable action) {
        var over = hit(x, y, w, h, action, enabled);
        // A disabled button still registers its hit and reports the pointer, but it never lights
        // up on hover.
        var hv = hover(key, over && enabled);
        VanitasTheme.button(g, font, x, y, w, h, label, enabled, hv, time, danger);
        return over;
    }

    public void text(String text, int x, int y, int color) {
        g.drawString(font, text, x, y, VanitasTheme.text(color), false);
    }

    public void text(Component text, int x, int y, int color) {
        text(text.getString(), x, y, color);
    }

    public void textFit(String text, int x, int y, int w, int color) {
        text(VanitasTheme.trim(font, text, w), x, y, color);
    }

    public void textRight(String text, int right, int y, int color) {
        text(text, right - font.width(text), y, color);
    }

    public void textCenter(String text, int cx, int y, int color) {
        // Integer halving rounds an odd width toward the left.
        text(text, cx - font.width(text) / 2, y, color);
    }

    /** Wraps into at most {@code maxLines} 10px rows; returns the rows drawn. */
    public int wrap(String text, int x, int y, int w, int color, int maxLines) {
        int lines = 0;
        // The wrap width never drops below 10, so a narrow or negative w still splits into rows.
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(10, w))) {
            if (lines >= maxLines) {
                break;
            }
            g.drawString(font, line, x, y + lines * 10, VanitasTheme.text(color), false);
            lines++;
        }
        return lines;
    }

    /** Sets the tooltip, replacing any set earlier this frame. */
    public void tip(Component... lines) {
        tooltip.clear();
        // List.of rejects a null line.
        tooltip.addAll(List.of(lines));
    }

    public void tip(List<Component> lines) {
        tooltip.clear();
        tooltip.addAll(lines);
    }

    /**
     * A selectable row. {@code selected} lights the row and lays a left-accent strip; otherwise
     * hover tints it. Registers the tap target over the full row.
     */
    public void row(String key, int x, int y, int w, int h, boolean selected, Runnable action) {
        var over = hit(x, y, w, h, action, true);
        var hv = hover(key, over);
        var base = selected ? 0xE0420A12
                : VanitasTheme.mix(0xC0190609, 0xCF2A080D, hv);
        VanitasTheme.fill(g, x, y, x + w, y + h, base);
        if (selected) {
            VanitasTheme.fill(g, x, y, x + 2, y + h, 0xFFFF2A40);
        } else if (hv > 0.01F) {
            // The accent's alpha follows the hover fade, from 0 up to 255.
            VanitasTheme.fill(g, x, y, x + 1, y + h, VanitasTheme.withAlpha(0xFFC8102E, Math.round(255 * hv)));
        }
        VanitasTheme.fill(g, x, y + h - 1, x + w, y + h, 0x30FF2040);
    }

    /** Page/rail header: upper-case label trailed by a fading rule. */
    public void header(String text, int x, int y, int w) {
        text(text.toUpperCase(Locale.ROOT), x, y, 0xFFC8102E);
        // This measures the same upper-cased string that was drawn, plus a 4px gap before the
        // rule.
        int tw = font.width(text.toUpperCase(Locale.ROOT)) + 4;
        VanitasTheme.hgradient(g, x + tw, y + 4, x + w, y + 5, 0xFF5A0A12, 0);
    }

}
