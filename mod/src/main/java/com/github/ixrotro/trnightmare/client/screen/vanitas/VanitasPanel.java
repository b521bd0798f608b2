package com.github.ixrotro.trnightmare.client.screen.vanitas;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A floating panel. Subclasses supply the content; geometry, hit tests and animation state live here.
 */
public abstract class VanitasPanel {

    public static final int TITLE_H = 13;
    public static final int PAD = 5;

    public final String id;
    protected final VanitasState state;

    // Live geometry; the layout store is the truth on disk, these are the truth on screen.
    public int x, y, w, h;
    public boolean open = true;
    public boolean collapsed;
    public int order;

    // 0..1, driven per frame so open/close/collapse read as motion rather than a cut.
    public float anim;
    public float collapseAnim;

    public int scroll;
    public int contentH;

    public long lastTitleClick;

    protected VanitasPanel(String id, VanitasState state) {
        this.id = id;
        this.state = state;
    }

    /** The panel's title. */
    public abstract Component title();

    public String shortLabel() {
        return Component.translatable("trnightmare.vanity.panel." + id + ".short").getString();
    }

    /** Whether the panel exists for this player at all. */
    public boolean available() {
        return true;
    }

    public int prefW() {
        return 200;
    }

    public int prefH() {
        return 170;
    }

    /** Per-frame update hook. */
    public void tick() {
    }

    /** Content area, below the title strip; returns the content height. */
    public abstract int content(VanitasUi ui, int x, int y, int w, int viewH);

    /** Hook called after the content has been drawn. */
    public void afterContent(VanitasUi ui, int x, int y, int w, int viewH) {
    }

    public boolean visible() {
        // A closed panel stays visible until its fade-out animation drops below 0.01.
        return available() && (open || anim > 0.01f);
    }

    /** Collapsed panels shrink to their title bar but stay docked where they were. */
    public int shownH() {
        int full = h;
        // Never shorter than the title strip plus one pixel. With h = 170 and collapseAnim 0.5: 14
        // + 156 × 0.5 = 92.
        return Math.max(TITLE_H + 1, Math.round(TITLE_H + 1 + (full - TITLE_H - 1) * (1f - collapseAnim)));
    }

    /** Vertical offset while the open animation runs. */
    public int slide() {
        // 10 px down at anim 0, rising to 0 px at anim 1.
        return Math.round((1f - Mth.clamp(anim, 0f, 1f)) * 10f);
    }

    public boolean contains(double mx, double my) {
        // Hit tests use the slid position so they match what is drawn mid-animation.
        int sy = y + slide();
        return mx >= x && mx < x + w && my >= sy && my < sy + shownH();
    }

    public boolean onTitle(double mx, double my) {
        int sy = y + slide();
        return mx >= x && mx < x + w && my >= sy && my < sy + TITLE_H;
    }

    public void clampScroll(int viewH) {
        // Content that fits the view pins scroll to 0.
        int max = Math.max(0, contentH - viewH);
        scroll = Mth.clamp(scroll, 0, max);
    }
}
