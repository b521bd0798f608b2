package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Client-rendering half of {@link TextAnimatorCompat}: draws
 * {@link Component}s with effect-safe colors, optionally clipped to a pixel
 * width.
 */
public final class TextAnimatorCompatClient {

    private TextAnimatorCompatClient() {
    }

    /**
     * Pixel width of the first {@code clipChars} characters of the title's
     * text once effect tags are stripped; never less than 8.
     */
    public static int hudClipWidth(Font font, Component titleComponent, int clipChars) {
        // 8 px is the minimum width, so the scissor rect is never empty, even for a null title or
        // a non-positive count.
        if (titleComponent == null || clipChars <= 0) return 8;
        // Effect tags are stripped so clipChars counts visible characters, not markup.
        String stripped = TextAnimatorCompat.stripEffectTags(titleComponent.getString());
        // If clipChars exceeds the text, it clamps to the text length. Empty stripped text gives 0
        // and returns 8.
        int clip = Math.min(clipChars, stripped.length());
        if (clip <= 0) return 8;
        // Width is measured on the plain string, so styling on the component is not counted.
        return Math.max(8, font.width(stripped.substring(0, clip)));
    }

    /**
     * Draws a {@link Component} colored through
     * {@link TextAnimatorCompat#effectSafeColor}.
     *
     * @param clipWidthPx {@code > 0} restricts the text to that many pixels
     *                    wide via a scissor rect; otherwise the text is drawn
     *                    without clipping.
     */
    public static void drawClippedComponent(
            GuiGraphics graphics,
            Font font,
            Component component,
            int x,
            int y,
            int clipWidthPx,
            int fallbackColor
    ) {
        if (component == null) return;
        int drawColor = TextAnimatorCompat.effectSafeColor(component, fallbackColor);
        if (clipWidthPx <= 0) {
            graphics.drawString(font, component, x, y, drawColor);
            return;
        }
        // The clip box is exactly one line high; glyphs drawn outside y..y+lineHeight are cut off.
        graphics.enableScissor(x, y, x + clipWidthPx, y + font.lineHeight);
        graphics.drawString(font, component, x, y, drawColor);
        // Every enableScissor must be paired with this call, or later GUI drawing stays clipped.
        graphics.disableScissor();
    }

    /** {@link #hudClipWidth} + {@link #drawClippedComponent}. */
    public static void drawTaggedHudText(
            GuiGraphics graphics,
            Font font,
            Component title,
            int x,
            int y,
            int clipChars,
            int fallbackColor
    ) {
        // hudClipWidth never returns less than 8, so this path always draws clipped.
        drawClippedComponent(graphics, font, title, x, y, hudClipWidth(font, title, clipChars), fallbackColor);
    }

}
