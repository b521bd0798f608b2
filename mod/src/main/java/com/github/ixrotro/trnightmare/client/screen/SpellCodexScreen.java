/*
 * Provides a three-slot spell binding screen: the player filters the menu's spell list by name,
 * clicks spells into codex slots, and sends the chosen registry ids to the server with the seal
 * button. The constructor seeds the slots from the menu's assigned spells; init lays out both
 * panels from the screen size and builds a search box whose responder rebuilds the filtered list.
 * Each frame, renderBg draws an animated backdrop and sigil timed by the wall clock, then the
 * panels, rows, tablets, button and scroll bar. Rendering, tooltips, clicks and the scroll bar
 * share the same geometry helpers and the filtered, listStartIndex and scrollOffset state, so
 * drawn rows and hit boxes always line up.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.SpellCodexMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestSpellCodexAssignPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.client.screen.templates.IScrollBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * GATE OF BABYLON — a treasury-styled screen for binding spells into the three codex slots.
 * <p>A searchable spell list on the left, the codex tablets and seal button on the right,
 * and an animated sigil plus gate ripples drawn behind them.</p>
 */
public class SpellCodexScreen extends AbstractContainerScreen<SpellCodexMenu> implements GuiScaleFit.Sized, IScrollBar {
    /**
     * Looked up on every opacity() and effect() call to pick which theme's opacity values scale
     * this screen's colors.
     */
    private static final String THEME_KEY = "spell_codex";

    // ── Gate palette: dark browns, gilded gold, bronze, crimson signal. ──
    private static final int PAGE_BG = 0xE0070403;
    /**
     * Palette values are ARGB ints; the high byte is alpha, so the E0/D8 panel fills are partly
     * translucent even before the theme opacity is applied.
     */
    private static final int PANEL_FILL = 0xE0120806;
    private static final int PANEL_INNER = 0xD80B0504;
    private static final int GOLD = 0xFFE8C15A;
    private static final int GOLD_BRIGHT = 0xFFFFE7A0;
    private static final int GOLD_DEEP = 0xFFA87A24;
    private static final int BRONZE = 0xFF6E4A1C;
    private static final int CRIMSON = 0xFFB3202A;
    private static final int CRIMSON_DEEP = 0xFF5A0D12;
    private static final int TEXT_MAIN = 0xFFFFF3D6;
    private static final int TEXT_SUB = 0xFFE8C15A;
    private static final int TEXT_MUTED = 0xFFB08A5C;

    /**
     * Indexed by slot number, so its length has to match the three entries of slots.
     */
    private static final String[] NUMERALS = {"I", "II", "III"};
    /**
     * Rows are drawn, tooltipped and hit-tested only for filtered indexes in [listStartIndex,
     * listStartIndex + 9).
     */
    private static final int LIST_VISIBLE_COUNT = 9;

    // Treasury ripple anchors: {x fraction, y fraction, radius}.
    private static final float[][] GATES = {
            {0.10F, 0.16F, 22}, {0.30F, 0.08F, 16}, {0.52F, 0.12F, 26}, {0.74F, 0.07F, 18},
            {0.92F, 0.20F, 24}, {0.86F, 0.88F, 20}, {0.62F, 0.92F, 15}, {0.18F, 0.90F, 19}
    };

    /**
     * Panel sizes in GUI pixels; they feed layout in init, every hit box and fitHeight.
     */
    private static final int LIST_WIDTH = 312;
    private static final int LIST_HEIGHT = 218;
    private static final int CODEX_WIDTH = 224;
    private static final int CODEX_HEIGHT = 214;
    private static final int HEADER_HEIGHT = 18;
    /**
     * Vertical pitch between codex tablets; each tablet is drawn 4px shorter, leaving a 4px gap.
     */
    private static final int SLOT_HEIGHT = 26;

    /**
     * A null entry is an empty tablet. submit sends the non-null entries in slot order, so {A,
     * null, C} goes out as [A, C].
     */
    private final ManasSkill[] slots = new ManasSkill[3];
    /**
     * Slot that the next list click writes into; the constructor, bind and mouseClicked keep it
     * within 0..2.
     */
    private int activeSlot;

    /**
     * Replaced with a fresh list by updateFiltered rather than edited in place; row indexes point
     * into it.
     */
    private List<ManasSkill> filtered = new ArrayList<>();
    /**
     * Last spell clicked in the list, highlighted in its row and shown in the sigil core; null
     * until the first click, which makes the core show "?".
     */
    @Nullable
    private ManasSkill selectedSpell;

    private EditBox searchField;
    /**
     * Kept as a field so a re-init, such as after a resize, restores the typed text into the new
     * EditBox.
     */
    private String nameFilter = "";
    /**
     * Scroll bar position, read and written back through the IScrollBar getters and setters; reset
     * to 0 whenever the filter changes.
     */
    private float scrollOffset;
    private boolean scrolling;
    /**
     * First filtered index on screen; rowY subtracts it so that index always lands on the top row.
     */
    private int listStartIndex;

    /**
     * Panel origins in screen coordinates, recomputed on every init.
     */
    private int listX;
    private int listY;
    private int codexX;
    private int codexY;

    /**
     * Copies at most three assigned spells; extra entries are ignored and missing ones leave null
     * slots. When all three are filled, firstEmptySlot returns -1 and Math.max makes slot 0
     * active.
     */
    public SpellCodexScreen(SpellCodexMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        List<ManasSkill> assigned = menu.getAssigned();
        for (int i = 0; i < this.slots.length && i < assigned.size(); i++) {
            this.slots[i] = assigned.get(i);
        }
        this.activeSlot = Math.max(0, firstEmptySlot());
    }

    @Override
    protected void init() {
        // Sizing the image to the whole screen before super.init centers it at offset 0, so the
        // layout below works in plain screen coordinates.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        super.init();
        // Forcing both offsets to zero makes renderLabels, which draws relative to leftPos/topPos,
        // use the same coordinates as renderBg.
        this.leftPos = 0;
        this.topPos = 0;

        // Panels are centered vertically, but never placed above a minimum top offset.
        this.listX = 28;
        // Centers the 218px list panel with a 64px floor: height 300 gives 150 - 109 = 41, clamped
        // to 64; height 480 gives 131.
        this.listY = Math.max(64, this.height / 2 - 109);
        // Right-aligns the codex with a 34px margin but never closer than 8px to the list's right
        // edge (28 + 312 + 8 = 348). Width 640 gives 640 - 224 - 34 = 382.
        this.codexX = Math.max(this.listX + LIST_WIDTH + 8, this.width - CODEX_WIDTH - 34);
        // Same centering for the 214px codex panel, floored at 72.
        this.codexY = Math.max(72, this.height / 2 - 107);

        // Placed inside the 28px search tablet that renderSpellList draws at listY + HEADER_HEIGHT
        // + 10; the 270px width fits the tablet's 288px.
        this.searchField = new EditBox(this.font, this.listX + 16, this.listY + HEADER_HEIGHT + 18, 270, 12, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setTextColor(TEXT_MAIN);
        this.searchField.setMaxLength(64);
        this.searchField.setHint(Component.literal("Search the treasury").withColor(TEXT_MUTED));
        // Runs before the responder is attached, so it does not refilter; the explicit
        // updateFiltered call at the end of init does that once.
        this.searchField.setValue(this.nameFilter);
        this.searchField.setResponder(value -> {
            this.nameFilter = value;
            updateFiltered();
        });
        addRenderableWidget(this.searchField);
        // Builds the first filtered list, because the setValue call above had no responder yet.
        updateFiltered();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws renderBg, the widgets and renderLabels; the tooltip is drawn
        // afterwards so it sits on top of all of them.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Every animation is driven by wall-clock milliseconds, so its speed does not depend on
        // frame rate and partialTick goes unused.
        long time = System.currentTimeMillis();
        renderBackdrop(g, time);
        // Drawn before the panels, so the panels cover the sigil wherever the two overlap.
        renderGateSigil(g, sigilCenterX(), this.height / 2 + 8, time);

        renderPanel(g, this.listX, this.listY, LIST_WIDTH, LIST_HEIGHT,
                "Treasury of Spells  (" + this.filtered.size() + ")");
        renderPanel(g, this.codexX, this.codexY, CODEX_WIDTH, CODEX_HEIGHT, "Mystic Codex");

        renderSpellList(g, mouseX, mouseY);
        renderCodexTablets(g, mouseX, mouseY, time);
        renderSealButton(g, mouseX, mouseY, time);
        // Drawn last, so the scroll bar sits over the list rows.
        renderScrollBar(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String title = "GATE OF BABYLON";
        g.drawString(this.font, title, 28, 16, GOLD_BRIGHT, true);
        // A 1px underline exactly as wide as the rendered title.
        g.fill(28, 27, 28 + this.font.width(title), 28, opacity(GOLD_DEEP));
    }

    // ── Backdrop: drifting bands, rising motes and the treasury gates. ──

    private void renderBackdrop(GuiGraphics g, long time) {
        // The base fill uses the theme's opacity value; the animated layers below use effect(), a
        // separately configured alpha factor.
        g.fill(0, 0, this.width, this.height, opacity(PAGE_BG));

        // Horizontal bands, strongest toward the vertical middle, slowly waving over time.
        for (int yy = 0; yy < this.height; yy += 4) {
            // Zero at the vertical middle and 1 at the top and bottom: with height 200, yy = 100
            // gives 0 and yy = 0 gives 1.
            float edge = Math.abs((float) yy / Math.max(1, this.height) - 0.5F) * 2F;
            float drift = (float) Math.sin(yy * 0.09F + time / 900D);
            // Alpha byte for the band, between 14 and 32: the middle row with drift at its peak
            // gets 14 + 10 + 8 = 32.
            int streak = (int) (14 + (1F - edge) * 10 + (drift + 1F) * 4);
            // Each band is 2px tall and repeats every 4px.
            g.fill(0, yy, this.width, yy + 2, effect((streak << 24) | 0x3A1406));
        }

        // Gold motes rising and twinkling.
        for (int i = 0; i < 70; i++) {
            float seed = i * 12.9898F;
            // A fixed hash of the mote index, so each mote keeps the same x position on every
            // frame.
            float fx = Mth.frac(Mth.sin(seed) * 43758.5453F) * this.width;
            // Rise speed between 0.006 and 0.018 px per ms, also fixed per mote.
            float speed = 0.006F + Mth.frac(seed * 0.37F) * 0.012F;
            // Counts up from the bottom and wraps every height + 20 px, so a mote leaves 20px
            // above the top before it reappears; the i * 37 term staggers the motes.
            float fy = this.height
                    - (float) ((time * (double) speed + i * 37) % (this.height + 20));
            float twinkle = ((float) Math.sin(time / 300D + i) + 1F) * 0.5F;
            // Twinkle maps to alpha 40..160.
            int alpha = (int) (40 + twinkle * 120);
            int color = (alpha << 24) | 0xFFD877;
            // Every seventh mote is 2px instead of 1px.
            int size = i % 7 == 0 ? 2 : 1;
            g.fill((int) fx, (int) fy, (int) fx + size, (int) fy + size, effect(color));
        }

        // Gate of Babylon ripples and their launched blades.
        for (int i = 0; i < GATES.length; i++) {
            float[] gate = GATES[i];
            int cx = (int) (gate[0] * this.width);
            int cy = (int) (gate[1] * this.height);
            int radius = (int) gate[2];
            // Per-gate time offsets of 517 ms and 811 ms keep the gates from pulsing and firing in
            // unison.
            drawGateRipple(g, cx, cy, radius, time + i * 517L);
            drawTreasureBlade(g, cx, cy, radius, time + i * 811L, i);
        }
    }

    private void drawGateRipple(GuiGraphics g, int cx, int cy, int radius, long time) {
        drawGlow(g, cx, cy, radius + 10, 0x30FFC24A);
        float cycle = (time % 2400L) / 2400F;
        for (int ring = 0; ring < 4; ring++) {
            // Four rings spaced a quarter cycle apart grow from 25% to 110% of the radius while
            // their alpha falls from 200 to 0. At radius 20 and phase 0.5: r = 13, alpha = 100.
            float phase = (cycle + ring * 0.25F) % 1F;
            int r = (int) (radius * (0.25F + phase * 0.85F));
            int alpha = (int) (200F * (1F - phase));
            // Drawing ry at 92% of r squashes each ring slightly; Math.max keeps the vertical
            // radius at least 1.
            drawEllipse(g, cx, cy, r, Math.max(1, (int) (r * 0.92F)), (alpha << 24) | 0xF0C24E, 1);
        }
        // The seal droplet at the gate's mouth.
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, effect(0xEEFFF2B8));
    }

    private void drawTreasureBlade(GuiGraphics g, int cx, int cy, int radius, long time, int index) {
        // Each blade fires during the first 55% of a 3.2 s cycle (1760 ms), and progress rescales
        // that span to 0..1.
        float cycle = (time % 3200L) / 3200F;
        if (cycle > 0.55F) return; // fires, then lies dormant for the rest of its cycle
        float progress = cycle / 0.55F;
        int focalX = this.width / 2;
        int focalY = this.height / 2;
        float dx = focalX - cx;
        float dy = focalY - cy;
        // The distance is clamped to 1 so a gate at the exact screen center cannot divide by zero.
        float len = Math.max(1F, Mth.sqrt(dx * dx + dy * dy));
        float nx = dx / len;
        float ny = dy / len;
        // The tip starts 0.4 radius out from the gate and travels 35% of the way toward the screen
        // center.
        float travel = radius * 0.4F + progress * len * 0.35F;
        // Blades are 18, 24 or 30 px long depending on index % 3.
        int bladeLen = 18 + (index % 3) * 6;
        // Alpha fades from 230 at launch to 46 at the end of the flight.
        int alpha = (int) (230F * (1F - progress * 0.8F));
        for (int s = 0; s < bladeLen; s++) {
            int px = (int) (cx + nx * (travel - s));
            int py = (int) (cy + ny * (travel - s));
            // Each step walks one pixel back from the tip: 4 bright pixels, a gold body, and a
            // dark tail of 5. The mask strips the alpha byte so the computed alpha replaces it.
            int color = s < 4 ? 0xFFFFF4C8 : (s < bladeLen - 5 ? 0xE8C15A : 0x8A5A1A);
            int a = (int) (s < 4 ? alpha : alpha * (1F - (float) s / bladeLen));
            g.fill(px, py, px + 2, py + 1, effect((a << 24) | (color & 0x00FFFFFF)));
        }
    }

    // ── The sigil: anchor rings, spinning zodiac, gear, gilded tablet, seal core. ──

    private void renderGateSigil(GuiGraphics g, int cx, int cy, long time) {
        // 30000 ms × 0.012 = 360°, and 18000 ms × 0.020 = 360°, so each modulo wrap lands on a
        // full turn with no jump; the negative factor spins the gear the other way.
        double slow = (time % 30000L) * 0.012;   // zodiac band
        double fast = (time % 18000L) * -0.020;  // gear / chevrons
        drawGlow(g, cx, cy, 128, 0x22FFB43C);
        drawGlow(g, cx, cy, 84, 0x1AB3202A);

        drawEllipse(g, cx, cy, 100, 100, GOLD, 2);
        drawEllipse(g, cx, cy, 93, 93, GOLD_DEEP, 1);
        // 40 marks × 9° covers the full circle; every third mark is longer and every fifth is
        // crimson.
        for (int i = 0; i < 40; i++) {
            double a = Math.toRadians(slow + i * 9);
            int px = cx + (int) Math.round(Math.cos(a) * 96.5);
            int py = cy + (int) Math.round(Math.sin(a) * 96.5);
            int length = i % 3 == 0 ? 3 : 2;
            g.fill(px - 1, py - 1, px + length, py + 1, effect(i % 5 == 0 ? CRIMSON : GOLD_BRIGHT));
        }

        drawEllipse(g, cx, cy, 72, 72, CRIMSON, 1);
        for (int i = 0; i < 16; i++) {
            double a = Math.toRadians(fast + i * 22.5);
            // Each of the 16 spokes bends 1.6° per pixel of radius, which turns them into spiral
            // arms. Alpha rises from 60 at r = 34 to 192 at r = 67, the last step below 70.
            for (int r = 34; r < 70; r += 3) {
                double bend = Math.toRadians((r - 34) * 1.6);
                int px = cx + (int) Math.round(Math.cos(a + bend) * r);
                int py = cy + (int) Math.round(Math.sin(a + bend) * r);
                int alpha = 60 + (r - 34) * 4;
                g.fill(px, py, px + 1, py + 1, effect((alpha << 24) | 0xE8C15A));
            }
        }

        float cycle = (time % 1800L) / 1800F;
        for (int ring = 0; ring < 3; ring++) {
            // Three rings, 600 ms apart, expand from radius 28 to 58 while fading from alpha 180.
            float phase = (cycle + ring / 3F) % 1F;
            int r = (int) (28 + phase * 30);
            drawEllipse(g, cx, cy, r, r, ((int) (180 * (1F - phase)) << 24) | 0xFFD877, 1);
        }

        drawGlow(g, cx, cy, 34, 0x40FFE7A0);
        drawDiamond(g, cx, cy, 30, GOLD);
        drawDiamond(g, cx, cy, 27, CRIMSON_DEEP);

        // A 36px dark square behind the 32px icon, with gold lines on its top and bottom edges.
        g.fill(cx - 18, cy - 18, cx + 18, cy + 18, opacity(0xE0140806));
        g.fill(cx - 18, cy - 18, cx + 18, cy - 17, opacity(GOLD_DEEP));
        g.fill(cx - 18, cy + 17, cx + 18, cy + 18, opacity(GOLD_DEEP));
        // The icon is null when nothing is selected or forSkill returns none; either case draws
        // "?".
        ResourceLocation icon = this.selectedSpell == null ? null : SkillIconEffective.forSkill(this.selectedSpell);
        if (icon != null) {
            g.blit(icon, cx - 16, cy - 16, 0, 0, 32, 32, 32, 32);
        } else {
            g.drawCenteredString(this.font, "?", cx, cy - 4, GOLD);
        }
    }

    // ── Panels: solid dark fill, gilded frame, slim gold title bar, corner accents. ──

    private void renderPanel(GuiGraphics g, int x, int y, int w, int h, String title) {
        g.fill(x, y, x + w, y + h, opacity(PANEL_FILL));
        drawFrame(g, x, y, w, h, GOLD);
        // A second bronze frame 2px inside the gold one, then the inner fill covers everything
        // within it.
        drawFrame(g, x + 2, y + 2, w - 4, h - 4, BRONZE);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, opacity(PANEL_INNER));

        // Horizontal gradient title band, drawn one 1px column at a time.
        int bandW = w - 8;
        for (int i = 0; i < bandW; i++) {
            // t runs 0..1 across the band, fading from the crimson tone on the left to the gold
            // tone on the right.
            float t = (float) i / bandW;
            int color = lerpColor(0xD05A0D12, 0x90A87A24, t);
            g.fill(x + 4 + i, y + 4, x + 5 + i, y + HEADER_HEIGHT - 1, opacity(color));
        }
        g.fill(x + 4, y + HEADER_HEIGHT - 1, x + w - 4, y + HEADER_HEIGHT, opacity(GOLD));
        g.drawString(this.font, title, x + 14, y + 6, GOLD_BRIGHT, true);

        drawCornerOrnament(g, x, y, 1, 1);
        // The corner pixel plus sign flips for dx/dy mirror the same ornament into each corner.
        drawCornerOrnament(g, x + w - 1, y, -1, 1);
        drawCornerOrnament(g, x, y + h - 1, 1, -1);
        drawCornerOrnament(g, x + w - 1, y + h - 1, -1, -1);
    }

    /**
     * Draws two 9px gold arms along the panel edges from the corner, plus a crimson dot with a
     * gold center 5px diagonally inward.
     */
    private void drawCornerOrnament(GuiGraphics g, int x, int y, int dx, int dy) {
        int gold = opacity(GOLD_BRIGHT);
        for (int i = 0; i < 9; i++) {
            g.fill(x + dx * i, y, x + dx * i + 1, y + 1, gold);
            g.fill(x, y + dy * i, x + 1, y + dy * i + 1, gold);
        }
        int cx = x + dx * 5;
        int cy = y + dy * 5;
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, opacity(CRIMSON));
        g.fill(cx, cy, cx + 1, cy + 1, gold);
    }

    private void renderSpellList(GuiGraphics g, int mouseX, int mouseY) {
        // Search tablet under the header band.
        int sx = this.listX + 10;
        int sy = this.listY + HEADER_HEIGHT + 10;
        int sw = LIST_WIDTH - 24;
        g.fill(sx, sy, sx + sw, sy + 28, opacity(0xC0301A08));
        drawFrame(g, sx, sy, sw, 28, GOLD_DEEP);
        g.fill(sx + 2, sy + 2, sx + sw - 2, sy + 26, opacity(0xE0100604));

        // Clamps the visible window to the list size, so a short list simply draws fewer rows.
        int end = Math.min(this.listStartIndex + LIST_VISIBLE_COUNT, this.filtered.size());
        for (int i = this.listStartIndex; i < end; i++) {
            ManasSkill spell = this.filtered.get(i);
            int x = rowX();
            int y = rowY(i);
            int width = LIST_WIDTH - 24;
            boolean hovered = isOver(mouseX, mouseY, x, y, width, 14);
            // Compares by reference with the spell last clicked.
            boolean selected = spell == this.selectedSpell;
            boolean bound = isBound(spell);

            // Selected wins over hovered for both the fill and the edge color.
            int fill = selected ? 0xE03A1A0A : (hovered ? 0xD0281208 : 0xB0160A06);
            g.fill(x, y, x + width, y + 14, opacity(fill));
            int edge = selected ? GOLD : (hovered ? GOLD_DEEP : 0x8040280E);
            g.fill(x, y + 13, x + width, y + 14, opacity(edge));
            if (selected || hovered) g.fill(x, y, x + width, y + 1, opacity(edge));

            // A bound spell is marked crimson even when it is also selected.
            int mark = bound ? CRIMSON : (selected ? GOLD : BRONZE);
            drawDiamond(g, x + 6, y + 7, 3, mark);
            g.drawString(this.font, spellName(spell), x + 14, y + 3, TEXT_MAIN, false);
            if (bound) {
                // slotOf is non-negative here because bound was derived from it.
                String numeral = NUMERALS[slotOf(spell)];
                g.drawString(this.font, numeral, x + width - 8 - this.font.width(numeral), y + 3, GOLD, true);
            }
        }
    }

    private void renderCodexTablets(GuiGraphics g, int mouseX, int mouseY, long time) {
        for (int i = 0; i < this.slots.length; i++) {
            int x = this.codexX + 14;
            int y = slotY(i);
            int w = CODEX_WIDTH - 28;
            int h = SLOT_HEIGHT - 4;
            boolean active = i == this.activeSlot;
            // Uses the same rectangle that mouseClicked tests for this tablet.
            boolean hovered = isOver(mouseX, mouseY, x, y, w, h);

            g.fill(x, y, x + w, y + h, opacity(active ? 0xE0341608 : (hovered ? 0xD0241006 : 0xC0140804)));
            if (active) {
                // A sine pulse with a period of about 1.6 s (2π × 260 ms) drives the frame alpha
                // between 120 and 255.
                float pulse = ((float) Math.sin(time / 260D) + 1F) * 0.5F;
                int alpha = (int) (120 + pulse * 135);
                drawFrame(g, x, y, w, h, (alpha << 24) | 0xE8C15A);
            } else {
                drawFrame(g, x, y, w, h, hovered ? GOLD_DEEP : BRONZE);
            }

            // Slot tablet: a small seal block with the slot's numeral.
            g.fill(x + 3, y + 3, x + 25, y + h - 3, opacity(active ? CRIMSON : CRIMSON_DEEP));
            drawFrame(g, x + 3, y + 3, 22, h - 6, GOLD_DEEP);
            g.drawCenteredString(this.font, NUMERALS[i], x + 14, y + 7, active ? GOLD_BRIGHT : GOLD);

            ManasSkill spell = this.slots[i];
            if (spell == null) {
                g.drawString(this.font, "- empty tablet -", x + 32, y + 7, TEXT_MUTED, false);
            } else {
                ResourceLocation icon = SkillIconEffective.forSkill(spell);
                if (icon != null) g.blit(icon, x + 30, y + 3, 0, 0, 16, 16, 16, 16);
                // Trims the name to w - 58 = 138 px so it fits after the 16px icon at x + 30 and
                // the text start at x + 50.
                String name = this.font.substrByWidth(spellName(spell), w - 58).getString();
                g.drawString(this.font, name, x + 50, y + 7, TEXT_MAIN, false);
            }
        }
    }

    private void renderSealButton(GuiGraphics g, int mouseX, int mouseY, long time) {
        int x = buttonX();
        int y = buttonY();
        int w = CODEX_WIDTH - 32;
        int h = 22;
        // The same rectangle mouseClicked tests before calling submit.
        boolean hovered = isOver(mouseX, mouseY, x, y, w, h);

        // Horizontal gradient face, drawn one 1px column at a time.
        for (int i = 0; i < w; i++) {
            // 0 at the center and 1 at the edges, so the face is brightest in the middle.
            float t = Math.abs((float) i / w - 0.5F) * 2F; // 0 at the center, 1 at the edges
            int color = lerpColor(hovered ? 0xFFF2CC6A : 0xFFD0A040,
                    hovered ? 0xFFA06A1E : 0xFF7A4C14, t);
            g.fill(x + i, y, x + i + 1, y + h, opacity(color));
        }
        if (hovered) {
            // A light sweep travels across the button while hovered.
            int sweep = (int) ((time % 1400L) / 1400F * (w + 20)) - 10;
            for (int s = 0; s < 6; s++) {
                int sx = x + sweep + s;
                if (sx > x && sx < x + w) g.fill(sx, y + 1, sx + 1, y + h - 1, 0x60FFFFFF);
            }
        }
        drawFrame(g, x, y, w, h, GOLD_BRIGHT);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, opacity(hovered ? 0x40000000 : 0x60200804));

        drawDiamond(g, x + 12, y + h / 2, 4, CRIMSON);
        drawDiamond(g, x + w - 12, y + h / 2, 4, CRIMSON);
        g.drawCenteredString(this.font, Component.literal("Seal into the Codex"), x + w / 2, y + 7,
                hovered ? 0xFFFFFFFF : GOLD_BRIGHT);
    }

    // ── Shapes ──

    private void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws four 1px lines that sit inside the w × h rectangle.
        int c = opacity(color);
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    private void drawDiamond(GuiGraphics g, int cx, int cy, int radius, int color) {
        int c = opacity(color);
        for (int dy = -radius; dy <= radius; dy++) {
            // Row half-widths shrink with distance from the center: radius 3 gives rows 1, 3, 5,
            // 7, 5, 3, 1 px wide.
            int half = radius - Math.abs(dy);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, c);
        }
    }

    private void drawEllipse(GuiGraphics g, int cx, int cy, int rx, int ry, int color, int thickness) {
        int c = effect(color);
        // Angular step shrinks with the radius but never drops below 1.5°.
        double step = Math.max(1.5, 360.0 / Math.max(24, rx * 4));
        for (double a = 0; a < 360.0; a += step) {
            double rad = Math.toRadians(a);
            int px = cx + (int) Math.round(Math.cos(rad) * rx);
            int py = cy + (int) Math.round(Math.sin(rad) * ry);
            g.fill(px, py, px + thickness, py + thickness, c);
        }
    }

    private void drawGlow(GuiGraphics g, int cx, int cy, int radius, int color) {
        color = effect(color);
        int rgb = color & 0x00FFFFFF;
        int alpha = (color >>> 24) & 0xFF;
        // Stacked translucent squares shrinking in 6px steps.
        for (int r = radius; r > 0; r -= 6) {
            // Alpha scales with r/radius and is halved, floored at 2. For input alpha 48 and
            // radius 32, the outer square gets 24 and the r = 2 square gets 1, raised to 2.
            // Overlapping squares accumulate, so the center is densest.
            int a = Math.max(2, alpha * r / Math.max(1, radius) / 2);
            g.fill(cx - r, cy - r, cx + r, cy + r, (a << 24) | rgb);
        }
    }

    /**
     * Blends each ARGB channel separately; >>> keeps the alpha byte from sign-extending. For alpha
     * 0xD0 to 0x90 at t = 0.5, the result is 0xB0.
     */
    private static int lerpColor(int from, int to, float t) {
        int a = (int) Mth.lerp(t, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int gr = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only visible rows are checked, and the first hit returns. The tooltip shows the spell
        // name plus its registry id on a muted second line, wrapped at 220px.
        int end = Math.min(this.listStartIndex + LIST_VISIBLE_COUNT, this.filtered.size());
        for (int i = this.listStartIndex; i < end; i++) {
            if (isOver(mouseX, mouseY, rowX(), rowY(i), LIST_WIDTH - 24, 14)) {
                ManasSkill spell = this.filtered.get(i);
                MutableComponent tip = spellName(spell).copy();
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(spell);
                if (id != null) tip.append("\n").append(Component.literal(id.toString()).withColor(TEXT_MUTED));
                g.renderTooltip(this.font, this.font.split(tip, 220), mouseX, mouseY);
                return;
            }
        }
    }

    // ── Input ──

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The scroll bar is checked first so its clicks never fall through to rows or slots.
        if (clickedScrollBar(x, y)) return true;
        // Clicking outside the search box unfocuses it, which lets keyPressed pass keys through
        // again.
        if (!this.searchField.isMouseOver(x, y)) this.searchField.setFocused(false);

        for (int i = 0; i < this.slots.length; i++) {
            // Any button makes a tablet active; button 1 (right) also empties it. selectedSpell is
            // left unchanged.
            if (isOver(x, y, this.codexX + 14, slotY(i), CODEX_WIDTH - 28, SLOT_HEIGHT - 4)) {
                if (button == 1) this.slots[i] = null;
                this.activeSlot = i;
                playClick();
                return true;
            }
        }
        if (button == 0 && isOver(x, y, buttonX(), buttonY(), CODEX_WIDTH - 32, 22)) {
            playClick();
            submit();
            return true;
        }
        // Only a left click on a visible row binds a spell.
        if (button == 0) {
            int end = Math.min(this.listStartIndex + LIST_VISIBLE_COUNT, this.filtered.size());
            for (int i = this.listStartIndex; i < end; i++) {
                if (isOver(x, y, rowX(), rowY(i), LIST_WIDTH - 24, 14)) {
                    bind(this.filtered.get(i));
                    playClick();
                    return true;
                }
            }
        }
        // Unhandled clicks go to super, which reaches widgets such as the search box.
        return super.mouseClicked(x, y, button);
    }

    /**
     * A spell already in a slot is never duplicated; only the active slot moves to it. Otherwise
     * the spell overwrites the active slot, and the next slot becomes the first empty one or the
     * next in turn: {A, B, C} with slot 2 active, binding D gives {A, B, D} and slot 0 active.
     */
    private void bind(ManasSkill spell) {
        this.selectedSpell = spell;
        int existing = slotOf(spell);
        if (existing >= 0) {
            this.activeSlot = existing;
            return;
        }
        this.slots[this.activeSlot] = spell;
        int empty = firstEmptySlot();
        this.activeSlot = empty >= 0 ? empty : (this.activeSlot + 1) % this.slots.length;
    }

    /**
     * Sends ids in slot order, skipping empty slots and spells without a registry id; with every
     * slot empty it sends an empty list. The screen stays open afterwards.
     */
    private void submit() {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ManasSkill spell : this.slots) {
            if (spell == null) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(spell);
            if (id != null) ids.add(id);
        }
        NightmareNetwork.sendToServer(new RequestSpellCodexAssignPacket(ids));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The scroll bar uses the wheel delta, and the event still goes on to super.
        scrolledScrollBar(deltaY);
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scroll bar drag.
        this.scrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.searchField.keyPressed(keyCode, scanCode, modifiers)) return true;
        // While the search box is focused, every key except 256 (GLFW Escape) is swallowed, so
        // typing letters cannot trigger other screen key handling.
        if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ── Data + helpers ──

    private void updateFiltered() {
        // Case-insensitive substring match on the displayed name with the filter trimmed; an empty
        // filter copies the full spell list.
        String filter = this.nameFilter == null ? "" : this.nameFilter.trim().toLowerCase();
        this.filtered = filter.isEmpty()
                ? new ArrayList<>(this.menu.getSpells())
                : new ArrayList<>(this.menu.getSpells().stream()
                .filter(spell -> spellName(spell).getString().toLowerCase().contains(filter))
                .toList());
        // Resets the window to the top of the new list, then a zero-delta scroll runs that state
        // through the scroll bar's own handling.
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        scrolledScrollBar(0.0);
    }

    /**
     * Returns -1 when all three slots are filled.
     */
    private int firstEmptySlot() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) return i;
        }
        return -1;
    }

    private int slotOf(ManasSkill spell) {
        for (int i = 0; i < this.slots.length; i++) {
            // Objects.equals tolerates null slots; the first matching slot wins.
            if (Objects.equals(this.slots[i], spell)) return i;
        }
        return -1;
    }

    private boolean isBound(ManasSkill spell) {
        return slotOf(spell) >= 0;
    }

    /**
     * Tensura skills use their colored name; for other skills a null name falls back to a
     * translatable key.
     */
    private MutableComponent spellName(ManasSkill spell) {
        if (spell instanceof TensuraSkill skill) return skill.getColoredName();
        MutableComponent name = spell.getName();
        return name != null ? name : Component.translatable("tensura.skill.empty");
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Half-open test: the right and bottom edges are excluded, matching the exclusive end
     * coordinates of fill.
     */
    private boolean isOver(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    private int opacity(int color) {
        // Used for solid surfaces such as panels, frames and fills.
        return AlterationUiStyleConfig.applyOpacity(color, AlterationUiStyleConfig.getTheme(THEME_KEY).opacity());
    }

    private int effect(int color) {
        // Used for animated layers such as glows, motes, rings and blades.
        return AlterationUiStyleConfig.applyOpacity(color, AlterationUiStyleConfig.getTheme(THEME_KEY).effectOpacity());
    }

    // ── Geometry (shared by layout, rendering, input, and hit boxes) ──

    private int sigilCenterX() {
        int list = this.listX + LIST_WIDTH;
        int codex = this.codexX;
        // Centers the sigil in the gap between the panels when that gap is over 120px, otherwise
        // at the screen center. Width 640 gives a 42px gap, so x = 320; width 1000 gives a 402px
        // gap, so x = 541.
        return (codex - list) > 120 ? list + (codex - list) / 2 : this.width / 2;
    }

    private int rowX() { return this.listX + 10; }
    /**
     * Rows are 14px tall on a 16px pitch. The first visible row starts at listY + 64, just below
     * the search tablet, which ends at listY + 56.
     */
    private int rowY(int index) { return this.listY + HEADER_HEIGHT + 46 + (index - this.listStartIndex) * 16; }
    /**
     * Tablets start 10px below the header and repeat every SLOT_HEIGHT pixels.
     */
    private int slotY(int slot) { return this.codexY + HEADER_HEIGHT + 10 + slot * SLOT_HEIGHT; }
    private int buttonX() { return this.codexX + 16; }
    /**
     * The button sits 34px above the panel bottom; at 22px tall it leaves a 12px margin.
     */
    private int buttonY() { return this.codexY + CODEX_HEIGHT - 34; }

    // ── GuiScaleFit.Sized ──
    @Override public int fitWidth() { return 606; }
    /**
     * 218 + 30 = 248, the taller panel plus room for the title.
     */
    @Override public int fitHeight() { return Math.max(LIST_HEIGHT, CODEX_HEIGHT) + 30; }

    // ── IScrollBar ──

    @Override public int getScrollBarX() { return this.listX + LIST_WIDTH - 12; }
    /**
     * Aligned with the top of the first visible row.
     */
    @Override public int getScrollBarY() { return this.listY + HEADER_HEIGHT + 46; }
    @Override public int getScrollBarTotalSpace() { return 136; }
    @Override public int getScrollBarListSize() { return this.filtered.size(); }
    @Override public int getScrollBarRenderCount() { return LIST_VISIBLE_COUNT; }
    @Override public float getScrollOffset() { return this.scrollOffset; }
    /**
     * Lets the scroll bar write back its position.
     */
    @Override public void setScrollOffset(float scrollOffset) { this.scrollOffset = scrollOffset; }
    @Override public boolean isScrolling() { return this.scrolling; }
    @Override public void setScrolling(boolean scrolling) { this.scrolling = scrolling; }
    /**
     * Written by the scroll bar; changing it shifts every rowY result and the range of drawn rows.
     */
    @Override public void setListStartIndex(int listStartIndex) { this.listStartIndex = listStartIndex; }
}
