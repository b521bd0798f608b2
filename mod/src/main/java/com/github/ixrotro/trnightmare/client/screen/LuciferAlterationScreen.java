/*
 * Draws a red-and-black variant of the alteration screen by overriding the background, labels,
 * theme key and palette list of its superclass, while reusing the superclass's search bar, skill
 * list, detail, button, scroll bar and style widgets. renderBg paints an animated striped
 * backdrop, then a sigil of rotating rings, spokes and dots with four small blinking eyes around
 * one large eye, then the panels and widgets on top. Animation phase is recomputed each frame from
 * System.currentTimeMillis. Colors pass through applyOpacity or applyEffectOpacity before drawing,
 * and getCurrentPalette picks the active MenuPalette from the four returned by getPalettes.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class LuciferAlterationScreen extends RaphaelAlterationScreen {
    /**
     * Fixed ARGB colors that stay the same whichever palette is selected; the three TEXT values
     * also fill the first three color slots of the Pride palette.
     */
    private static final int PAGE_BG = 0xE0040406;
    private static final int PANEL_FILL = 0xD00A090C;
    private static final int PANEL_FILL_ALT = 0xD0100C10;
    private static final int SHADOW_LID = 0xEE080507;
    private static final int SHADOW_FILL = 0xC20E0A0D;
    private static final int PUPIL_RED = 0xFF8E1018;
    private static final int IRIS_RED = 0xFFB31722;
    private static final int CORE_RED = 0xFFFF6A72;
    private static final int EYE_GLOW = 0x18FF2B39;
    private static final int TEXT_MAIN = 0xFFF9ECEC;
    private static final int TEXT_SUB = 0xFFFF8E98;
    private static final int TEXT_MUTED = 0xFFB27E84;

    /**
     * Each entry is a display name followed by nine ARGB colors, in the order the superclass's
     * MenuPalette constructor defines.
     */
    private static final MenuPalette[] LUCIFER_PALETTES = new MenuPalette[]{
            new MenuPalette("Pride",
                    TEXT_MAIN, TEXT_SUB, TEXT_MUTED,
                    0xFFB52D39, 0x441B0E12, 0xFFFF505C, 0xFF54161B, 0xFF731E26, 0xCC190D10),
            new MenuPalette("Crimson",
                    0xFFFFF0F0, 0xFFFF9BA2, 0xFFC08E94,
                    0xFFD84553, 0x4A301116, 0xFFFF6873, 0xFF6C2028, 0xFF8E2A34, 0xCC211015),
            new MenuPalette("Obsidian",
                    0xFFF3E7E8, 0xFFE06C76, 0xFF998186,
                    0xFFCF4D58, 0x3F160D12, 0xFFFF5C6A, 0xFF42171C, 0xFF5B1D24, 0xCC120A0D),
            new MenuPalette("Violet",
                    0xFFF8ECFF, 0xFFD9A5FF, 0xFFC0A0D8,
                    0xFFE195FF, 0x4020102F, 0xFFC96BFF, 0xFF45204F, 0xFF653072, 0xCC1B1022)
    };

    public LuciferAlterationScreen(RaphaelAlterationMenu pMenu, Inventory pPlayerInventory, Component pTitle) {
        super(pMenu, pPlayerInventory, pTitle);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float pPartialTick, int mX, int mY) {
        // The sigil center is read once and passed both to the eye drawing and to the tooltip, so
        // the hover area and the drawn eye share the same center.
        int eyeCenterX = getSigilCenterX();
        int eyeCenterY = getSigilCenterY();
        MenuPalette palette = getCurrentPalette();
        renderInfernalBackdrop(guiGraphics, 0, 0, this.width, this.height);
        renderLuciferEye(guiGraphics, eyeCenterX, eyeCenterY, pPartialTick);
        renderPanel(guiGraphics, getListX(), getListY(), getListWidth(), getListHeight(), PANEL_FILL, palette.panelEdgeColor);
        renderPanel(guiGraphics, getDetailX(), getDetailY(), getDetailWidth(), getDetailHeight(), PANEL_FILL_ALT, palette.highlightColor);
        renderSearchBar(guiGraphics);
        renderSkillList(guiGraphics, mX, mY);
        renderDetail(guiGraphics, mX, mY);
        renderActionButton(guiGraphics, mX, mY);
        renderScrollBar(guiGraphics, mX, mY);
        renderSigilTooltip(guiGraphics, mX, mY, eyeCenterX, eyeCenterY);
        renderStyleGear(guiGraphics, mX, mY);
        renderStylePanel(guiGraphics, mX, mY);
    }

    @Override
    public void renderLabels(GuiGraphics graphics, int pMouseX, int pMouseY) {
        MenuPalette palette = getCurrentPalette();
        // Three fixed strings drawn without shadow, 12 pixels apart, colored from the palette's
        // title, muted and subtitle colors.
        graphics.drawString(this.font, "LUCIFER ALTERATION", 28, 18, palette.titleColor, false);
        graphics.drawString(this.font, "Pride matrix", 28, 30, palette.mutedColor, false);
        graphics.drawString(this.font, "The black eye watches the alteration theorem", 28, 42, palette.subtitleColor, false);
    }

    @Override
    protected String getThemeKey() {
        return "lucifer";
    }

    @Override
    protected MenuPalette[] getPalettes() {
        return LUCIFER_PALETTES;
    }

    private void renderInfernalBackdrop(GuiGraphics g, int x, int y, int w, int h) {
        long time = System.currentTimeMillis();
        MenuPalette palette = getCurrentPalette();
        // The whole area is first filled with the page background, and the stripes and glows are
        // blended over it.
        g.fill(x, y, x + w, y + h, applyOpacity(PAGE_BG));
        // A 2-pixel stripe every 4 rows, whose alpha follows a sine of row and time, so the bands
        // appear to drift downward.
        for (int yy = 0; yy < h; yy += 4) {
            float wave = (float) Math.sin(yy * 0.19f + time / 500.0);
            // wave lies in [-1, 1], so alpha ranges from 8 to 22; for example, wave 0 gives 8 + 7
            // = 15, which is shifted into the top byte over a fixed dark RGB.
            int alpha = 8 + (int) ((wave + 1.0f) * 7.0f);
            g.fill(x, y + yy, x + w, y + yy + 2, applyEffectOpacity((alpha << 24) | 0x8070A));
        }

        // The first glow is placed from the top-left corner and the other two from the right and
        // bottom edges, so they follow the screen size; only the middle one takes its color from
        // the palette.
        drawGlowSquare(g, x + 96, y + 72, 44, 0x1015070A);
        drawGlowSquare(g, x + w - 114, y + 88, 54, palette.panelGlowColor);
        drawGlowSquare(g, x + w - 182, y + h - 92, 58, 0x120F080B);
    }

    private void renderLuciferEye(GuiGraphics g, int centerX, int centerY, float partialTick) {
        MenuPalette palette = getCurrentPalette();
        long time = System.currentTimeMillis();
        // Two rotation values with opposite signs, so the rings turn in opposite directions:
        // slowRotation runs from 0 to -308 over 22 s and fastRotation from 0 to 420 over 15 s.
        double slowRotation = (time % 22000L) * -0.014;
        double fastRotation = (time % 15000L) * 0.028;
        // Offsets of 0.12 cycle stagger the blinks so the eyes close one after another; the left
        // and right eyes share sideOpenness and blink together.
        float mainOpenness = getEyeOpenness(time, 0.0f);
        float topOpenness = getEyeOpenness(time, 0.12f);
        float bottomOpenness = getEyeOpenness(time, 0.24f);
        float sideOpenness = getEyeOpenness(time, 0.36f);

        // Decorations come before the eye nodes so the eyes cover them, and the main eye is drawn
        // last so it sits above the four small ones.
        drawGlowSquare(g, centerX, centerY, 120, EYE_GLOW);
        drawRing(g, centerX, centerY, 102, 2, palette.highlightColor, fastRotation, 0.74f);
        drawRing(g, centerX, centerY, 84, 1, palette.titleColor, slowRotation, 0.65f);
        drawRing(g, centerX, centerY, 66, 1, palette.panelEdgeColor, fastRotation * 0.50, 0.86f);
        drawSpokes(g, centerX, centerY, 30, 110, slowRotation, 20, palette.buttonHoverColor);
        drawOrbitDots(g, centerX, centerY, 76, fastRotation, palette.titleColor);
        drawOrbitDots(g, centerX, centerY, 56, slowRotation, palette.highlightColor);

        renderEyeNode(g, centerX, centerY - 76, 38, 14, topOpenness, true, false, false);
        renderEyeNode(g, centerX, centerY + 74, 38, 14, bottomOpenness, true, false, false);
        renderEyeNode(g, centerX - 98, centerY + 10, 44, 16, sideOpenness, true, false, false);
        renderEyeNode(g, centerX + 98, centerY + 10, 44, 16, sideOpenness, true, false, false);
        renderEyeNode(g, centerX, centerY, 96, 34, mainOpenness, false, false, true);
    }

    private void renderEyeNode(GuiGraphics g, int centerX, int centerY, int width, int height, float openness,
                               boolean shadowed, boolean slit, boolean useSkillIcon) {
        MenuPalette palette = getCurrentPalette();
        int sclera = shadowed ? 0xFFEEE5E6 : 0xFFF4E8E8;
        int edge = shadowed ? palette.panelEdgeColor : palette.highlightColor;

        // Lid color is SHADOW_LID for the small shadowed eyes and a fixed dark red for the main
        // eye.
        drawEyeShape(g, centerX, centerY, width, height, openness, sclera, edge, slit,
                shadowed ? SHADOW_LID : 0xD214090D);

        // getEyeOpenness bottoms out at 0.06, so near the middle of a blink only the lid-covered
        // outline is drawn, with no iris, icon or pupil.
        if (openness > 0.14f) {
            // Iris radii are a quarter of the width and half of the height, with minimums: the
            // main 96x34 eye gives 24x17, and a 38x14 eye gives max(10, 9) = 10 by max(6, 7) = 7.
            drawEyeIris(g, centerX, centerY, Math.max(10, width / 4), Math.max(6, height / 2), openness, shadowed);
            if (useSkillIcon) {
                drawEyeSkillIcon(g, centerX, centerY, openness);
            } else {
                drawEyePupil(g, centerX, centerY, openness, height, shadowed);
            }
        }
    }

    // Fully open for most of a 4.6 s cycle, then blinks shut and reopens during the last 28%.
    private float getEyeOpenness(long time, float offset) {
        // Adding the offset and wrapping with % 1.0 shifts the phase; for example, at time 3500
        // the base is 0.7609, and with offset 0.12 it becomes 0.8809, which falls in the blink
        // part.
        double cycle = ((time % 4600L) / 4600.0 + offset) % 1.0;
        if (cycle < 0.72) {
            return 1.0f;
        }
        double blink = (cycle - 0.72) / 0.28;
        // As blink goes from 0 to 1, the cosine runs 1 → -1 → 1, so eased runs 1 → 0 → 1 and the
        // returned value runs 1.0 → 0.06 → 1.0, fully shut at cycle 0.86 and equal to 1.0 at both
        // ends, so nothing jumps.
        double eased = 0.5 + Math.cos(blink * Math.PI * 2.0) * 0.5;
        return 0.06f + (float) (eased * 0.94);
    }

    private void drawEyeShape(GuiGraphics g, int centerX, int centerY, int width, int height, float openness,
                              int scleraColor, int edgeColor, boolean slit, int lidColor) {
        scleraColor = applyEffectOpacity(scleraColor);
        edgeColor = applyEffectOpacity(edgeColor);
        lidColor = applyEffectOpacity(lidColor);
        int halfWidth = Math.max(2, width / 2);
        int halfHeight = Math.max(2, height / 2);
        // Clamping to [0.06, 1] keeps a sliver of sclera even when the eye is closed.
        float clampedOpenness = Math.max(0.06f, Math.min(openness, 1.0f));

        // Draws the eye as one-pixel columns whose half-height follows 1 − n², which gives a lens
        // shape.
        for (int x = -halfWidth; x <= halfWidth; x++) {
            float normalized = (float) x / Math.max(1, halfWidth);
            // Example for halfHeight 17 at n = 0.5: 17 × 0.75 = 12.75 rounds to 13, and at
            // openness 0.5 openReach is round(6.5) = 7.
            int fullReach = Math.max(1, Math.round(halfHeight * (1.0f - normalized * normalized)));
            int openReach = Math.max(1, Math.min(fullReach, Math.round(fullReach * clampedOpenness)));
            g.fill(centerX + x, centerY - openReach, centerX + x + 1, centerY + openReach + 1, scleraColor);
            // Lid bands fill the gap between the open and full reach above and below, and only
            // while the eye is partly closed.
            if (openReach < fullReach) {
                g.fill(centerX + x, centerY - fullReach, centerX + x + 1, centerY - openReach, lidColor);
                g.fill(centerX + x, centerY + openReach + 1, centerX + x + 1, centerY + fullReach + 1, lidColor);
            }
            // One-pixel edge lines sit just outside the open area, so the outline follows the lid
            // as it closes.
            g.fill(centerX + x, centerY - openReach - 1, centerX + x + 1, centerY - openReach, edgeColor);
            g.fill(centerX + x, centerY + openReach + 1, centerX + x + 1, centerY + openReach + 2, edgeColor);
        }
    }

    private void drawEyeIris(GuiGraphics g, int centerX, int centerY, int radiusX, int radiusY,
                             float openness, boolean shadowed) {
        int irisColor = applyEffectOpacity(IRIS_RED);
        int coreColor = applyEffectOpacity(CORE_RED);
        int halfWidth = Math.max(2, radiusX);
        int halfHeight = Math.max(2, radiusY);
        // The iris height shrinks with openness but uses at least 0.16 of its half-height, and
        // each column is also capped by its own lens reach.
        int visibleHeight = Math.max(2, Math.round(halfHeight * Math.max(0.16f, openness)));

        for (int x = -halfWidth; x <= halfWidth; x++) {
            float normalized = (float) x / Math.max(1, halfWidth);
            int fullReach = Math.max(1, Math.round(halfHeight * (1.0f - normalized * normalized)));
            int reach = Math.min(fullReach, visibleHeight);
            g.fill(centerX + x, centerY - reach, centerX + x + 1, centerY + reach + 1, irisColor);
        }

        // The bright core is a narrower lens, a third of the iris width for shadowed eyes and half
        // otherwise, with height halfHeight / 1.8. It stays 2 pixels inside the visible height so
        // an iris rim shows; for the main eye that is 12 wide and about 9.4 high.
        int coreWidth = shadowed ? Math.max(2, halfWidth / 3) : Math.max(3, halfWidth / 2);
        for (int x = -coreWidth; x <= coreWidth; x++) {
            float normalized = (float) x / Math.max(1, coreWidth);
            int fullReach = Math.max(1, Math.round((halfHeight / 1.8f) * (1.0f - normalized * normalized)));
            int reach = Math.min(fullReach, Math.max(1, visibleHeight - 2));
            g.fill(centerX + x, centerY - reach, centerX + x + 1, centerY + reach + 1, coreColor);
        }
    }

    private void drawEyeSkillIcon(GuiGraphics g, int centerX, int centerY, float openness) {
        ManasSkill skill = getSelectedSkill();
        // If no skill is selected or it has no icon, the method returns without drawing, and
        // renderEyeNode draws no pupil in its place, so the main eye shows only its iris.
        if (skill == null) {
            return;
        }

        ResourceLocation location = SkillIconEffective.forSkill(skill);
        if (location == null) {
            return;
        }

        MenuPalette palette = getCurrentPalette();
        // Called only when openness is above 0.14, so the size is round(24.56) = 25 up to 28, and
        // the floor of 18 is not reached from that caller.
        int iconSize = Math.max(18, Math.round(24.0f + (4.0f * Math.min(1.0f, openness))));
        int half = iconSize / 2;
        // A dark backing square 2 pixels larger than the icon on each side, followed by four
        // one-pixel border strips in the highlight color.
        g.fill(centerX - half - 2, centerY - half - 2, centerX + half + 2, centerY + half + 2, applyEffectOpacity(0xB814090C));
        g.fill(centerX - half - 2, centerY - half - 2, centerX + half + 2, centerY - half - 1, applyEffectOpacity(palette.highlightColor));
        g.fill(centerX - half - 2, centerY + half + 1, centerX + half + 2, centerY + half + 2, applyEffectOpacity(palette.highlightColor));
        g.fill(centerX - half - 2, centerY - half - 2, centerX - half - 1, centerY + half + 2, applyEffectOpacity(palette.highlightColor));
        g.fill(centerX + half + 1, centerY - half - 2, centerX + half + 2, centerY + half + 2, applyEffectOpacity(palette.highlightColor));
        // Draws the whole 32x32 texture scaled to iconSize.
        g.blit(location, centerX - half, centerY - half, iconSize, iconSize, 0.0f, 0.0f, 32, 32, 32, 32);
    }

    private void drawEyePupil(GuiGraphics g, int centerX, int centerY, float openness, int eyeHeight, boolean shadowed) {
        // The pupil radius is 16% of the eye height for shadowed eyes and 20% otherwise; a 14-tall
        // eye gives round(2.24) = 2, and a 16-tall eye gives round(2.56) = 3.
        int radius = shadowed ? Math.max(2, Math.round(eyeHeight * 0.16f)) : Math.max(3, Math.round(eyeHeight * 0.20f));
        int pupilColor = applyEffectOpacity(PUPIL_RED);
        for (int x = -radius; x <= radius; x++) {
            float normalized = (float) x / Math.max(1, radius);
            int reach = Math.max(1, Math.round(radius * (1.0f - normalized * normalized)));
            g.fill(centerX + x, centerY - reach, centerX + x + 1, centerY + reach + 1, pupilColor);
        }
    }
}
