/*
 * Client-side text helpers: one shortens a component to a character budget, one centers a single
 * line in a box, and one wraps text and draws lines until the box height is used up. Both drawing
 * methods turn text into FormattedCharSequence lines and hand them to drawLine.
 */
package io.github.ixrotro.legacytensura.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Minimal client-side text helpers.
 */
public final class TensuraGUIHelper {

    private TensuraGUIHelper() {}

    /** Shortens a component to fit a max number of characters. */
    public static MutableComponent shortenTextComponent(Component text, int maxChars) {
        if (text == null) return Component.empty();
        String s = text.getString();
        if (s.length() <= maxChars) {
            return text.copy();
        }
        // Keeps maxChars - 1 characters plus the ellipsis, so the result is exactly maxChars long;
        // "Hello world" with 5 gives "Hell…", and a maxChars of 0 or less gives just "…".
        return Component.literal(s.substring(0, Math.max(0, maxChars - 1)) + "…");
    }

    /** Draws a single line of text centered inside the given box. */
    public static void renderScaledCenteredXText(net.minecraft.client.gui.Font font, PoseStack poseStack, Component text,
                                                 int boxLeft, int boxTop, int boxWidth, int boxHeight,
                                                 Color color, boolean shadow) {
        if (text == null) return;
        int textWidth = font.width(text);
        // Float division keeps half-pixel offsets; a 40-wide text in a 100-wide box starts 30 in,
        // and text wider than the box starts left of boxLeft.
        float x = boxLeft + (boxWidth - textWidth) / 2f;
        float y = boxTop + (boxHeight - font.lineHeight) / 2f;
        drawLine(font, poseStack, text.getVisualOrderText(), x, y, color.getRGB(), shadow);
    }

    /** Draws text (with wrapping) clipped vertically to the given box. */
    public static void renderScaledShadowText(PoseStack poseStack, net.minecraft.client.gui.Font font, Component text,
                                              float x, float y, float maxWidth, float maxHeight, int colorRgb,
                                              float ignoredShadowDepth, float lineSpacingFactor) {
        if (text == null) return;
        List<FormattedCharSequence> lines = font.split(text, (int) maxWidth);
        float lineY = y;
        // A spacing factor of zero or less falls back to 1, so lines never overlap or move upward.
        float step = font.lineHeight * (lineSpacingFactor > 0 ? lineSpacingFactor : 1f);
        for (FormattedCharSequence line : lines) {
            // Stops at the first line whose full height would pass the box bottom; with lineHeight
            // 9, maxHeight 20 and factor 1, lines at 0 and 9 draw, and the line at 18 is dropped.
            if (lineY + font.lineHeight > y + maxHeight) break;
            drawLine(font, poseStack, line, x, lineY, colorRgb, true);
            lineY += step;
        }
    }

    private static void drawLine(net.minecraft.client.gui.Font font, PoseStack poseStack, FormattedCharSequence line,
                                 float x, float y, int color, boolean shadow) {
        // Uses the top pose matrix, so any translate or scale pushed on poseStack beforehand
        // applies to the text.
        font.drawInBatch(line, x, y, color, shadow, poseStack.last().pose(),
                Minecraft.getInstance().renderBuffers().bufferSource(),
                net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}
