/*
 * Draws the shared look of the nightmare-themed screens from plain `GuiGraphics` fills and one
 * `Font`: an animated backdrop, frames, panels, list rows, buttons, status pills, search fields,
 * progress and scroll bars. Every colour comes from the `UiPalette` passed into each call, and the
 * only state kept between calls is the font given at construction. The text helpers
 * `truncateToWidth` and `wrapPlainText` measure with that font, and the header and pill painters
 * fit their labels through `truncateToWidth`. The static helpers `withFixedAlpha` and `mixOpaque`
 * do the ARGB integer math behind the translucent layers.
 */
package com.github.ixrotro.trnightmare.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class NightmareFrameKit {
    /**
     * Used both to measure text widths and to draw strings, so measured widths match what is
     * drawn.
     */
    private final Font font;

    NightmareFrameKit(Font font) {
        this.font = font;
    }

    /**
     * Paints in back-to-front order, and each later fill lands over the earlier ones: the opaque
     * page colour, then the scrolling stripes, then the three glows, then the three shard
     * clusters.
     */
    void renderBackdrop(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            float time,
            AbstractNightmareFrameScreen.UiPalette palette,
            int frameX,
            int frameY,
            int frameWidth,
            int frameHeight) {
        graphics.fill(0, 0, screenWidth, screenHeight, palette.pageBackground());
        // Every 4 pixels a 2-pixel band is drawn; the `time / 14` term shifts the sine phase so
        // the bands appear to drift as time grows.
        for (int yy = 0; yy < screenHeight; yy += 4) {
            float wave = (float) Math.sin(yy * 0.14F + time / 14.0F);
            // The alpha tracks the sine between 6 and 16: a wave of -1 gives 6 + 0 = 6, and a wave
            // of 1 gives 6 + round(2 * 5) = 16, so the stripes stay faint.
            int alpha = 6 + Math.round((wave + 1F) * 5F);
            graphics.fill(0, yy, screenWidth, yy + 2, (alpha << 24) | (palette.backdropStripe() & 0x00FFFFFF));
        }

        // The glows sit near the frame's top-left, centre and bottom-right; the third argument is
        // half the square's side.
        drawGlowSquare(graphics, frameX + 68, frameY + 56, 52, palette.glowA());
        drawGlowSquare(graphics, frameX + (frameWidth / 2), frameY + (frameHeight / 2), 70, palette.glowB());
        drawGlowSquare(graphics, frameX + frameWidth - 54, frameY + frameHeight - 44, 46, palette.glowC());

        // Scaling time differently per cluster (1, 1.12 and 0.80) keeps the three clusters out of
        // step; the inverted one swings wider on x.
        drawFloatingShards(graphics, frameX + 26, frameY + 34, time, palette.edgeColor(), false);
        drawFloatingShards(graphics, frameX + frameWidth - 34, frameY + 38, time * 1.12F, palette.supportColor(), true);
        drawFloatingShards(graphics, frameX + (frameWidth / 2), frameY + frameHeight - 26, time * 0.80F, palette.accentColor(), false);
    }

    void drawFrame(GuiGraphics graphics, int x, int y, int w, int h, AbstractNightmareFrameScreen.UiPalette palette) {
        // A 3-pixel halo outside the frame at alpha 0x22, then nested bands inset by 0, 2 and 4
        // pixels.
        graphics.fill(x - 3, y - 3, x + w + 3, y + h + 3, withFixedAlpha(palette.edgeColor(), 0x22));
        graphics.fill(x, y, x + w, y + h, palette.frameOuter());
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, palette.frameInner());
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, palette.frameDeep());
        // A two-line divider 38 to 40 pixels below the top separates the header strip from the
        // body.
        graphics.fill(x + 10, y + 38, x + w - 10, y + 39, palette.divider());
        graphics.fill(x + 10, y + 39, x + w - 10, y + 40, palette.secondaryDivider());
        // The edge lines come last so they overlay the band fills.
        graphics.fill(x, y, x + w, y + 2, palette.edgeColor());
        graphics.fill(x, y + h - 2, x + w, y + h, palette.edgeColor());
        graphics.fill(x, y, x + 2, y + h, palette.supportColor());
        graphics.fill(x + w - 2, y, x + w, y + h, palette.supportColor());
    }

    void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, AbstractNightmareFrameScreen.UiPalette palette) {
        graphics.fill(x, y, x + w, y + h, palette.panel());
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, palette.panelInner());
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, palette.panelDeep());
        // One-pixel edges, lighter than the frame's 2-pixel ones; the banner strip at y+6..y+16 is
        // filled last so it sits on top of the deep fill.
        graphics.fill(x, y, x + w, y + 1, palette.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, palette.edgeColor());
        graphics.fill(x, y, x + 1, y + h, palette.supportColor());
        graphics.fill(x + w - 1, y, x + w, y + h, palette.supportColor());
        graphics.fill(x + 6, y + 6, x + w - 6, y + 16, palette.panelBanner());
    }

    /**
     * Returns `y + 20` in both branches, the y where content below the header should start. When a
     * subtitle exists, the width left after the 10-pixel side margins and an 8-pixel gap is split
     * in half, and any slack from a short title (checked first) or a short subtitle goes to the
     * other side. For example, w=220 gives 192 to share, 96 each; a 40-pixel title keeps 40 and
     * the subtitle gets 152.
     */
    int renderPanelHeader(GuiGraphics graphics, int x, int y, int w, String title, String subtitle, AbstractNightmareFrameScreen.UiPalette palette) {
        int contentWidth = Math.max(1, w - 20);
        int titleX = x + 10;
        int titleY = y + 8;
        if (subtitle != null && !subtitle.isBlank()) {
            int gap = 8;
            int availableWidth = Math.max(1, contentWidth - gap);
            int rawTitleWidth = this.font.width(title);
            int rawSubtitleWidth = this.font.width(subtitle);
            int titleBudget = availableWidth / 2;
            int subtitleBudget = availableWidth - titleBudget;
            if (rawTitleWidth < titleBudget) {
                subtitleBudget += titleBudget - rawTitleWidth;
                titleBudget = rawTitleWidth;
            } else if (rawSubtitleWidth < subtitleBudget) {
                titleBudget += subtitleBudget - rawSubtitleWidth;
                subtitleBudget = rawSubtitleWidth;
            }
            // Keeps both budgets positive after the shifting.
            titleBudget = Math.max(1, titleBudget);
            subtitleBudget = Math.max(1, subtitleBudget);
            graphics.drawString(this.font, truncateToWidth(title, titleBudget), titleX, titleY, palette.textMain(), false);
            // The subtitle is right-aligned to the inner right margin.
            drawRightAlignedString(graphics, truncateToWidth(subtitle, subtitleBudget), x + w - 10, titleY, palette.textMuted());
            return y + 20;
        }
        graphics.drawString(this.font, truncateToWidth(title, contentWidth), titleX, titleY, palette.textMain(), false);
        return y + 20;
    }

    /**
     * Selected wins over hovered for both the fill and the 2-pixel left accent bar; the bottom
     * line only marks selection.
     */
    void drawRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hovered, AbstractNightmareFrameScreen.UiPalette palette) {
        graphics.fill(x, y, x + w, y + h, selected ? palette.rowSelected() : (hovered ? palette.rowHover() : palette.rowIdle()));
        graphics.fill(x, y, x + 2, y + h, selected ? palette.edgeColor() : (hovered ? palette.accentColor() : palette.secondaryDivider()));
        graphics.fill(x, y + h - 1, x + w, y + h, selected ? palette.edgeColor() : palette.supportColor());
    }

    void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hovered, String text, AbstractNightmareFrameScreen.UiPalette palette) {
        // A disabled button ignores hover, and the inner hover overlay is also drawn only when
        // enabled.
        int fillColor = !enabled ? palette.buttonDisabled() : (hovered ? palette.buttonHover() : palette.buttonBase());
        graphics.fill(x, y, x + w, y + h, fillColor);
        graphics.fill(x, y, x + w, y + 1, palette.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, palette.edgeColor());
        graphics.fill(x, y, x + 1, y + h, palette.supportColor());
        graphics.fill(x + w - 1, y, x + w, y + h, palette.supportColor());
        if (enabled && hovered) {
            graphics.fill(x + 4, y + 2, x + w - 4, y + h - 2, withFixedAlpha(palette.supportColor(), 0x40));
        }
        // Centres the text vertically, plus one pixel: h=20 with a line height of 9 puts it at y +
        // 5 + 1.
        int textY = y + ((h - this.font.lineHeight) / 2) + 1;
        graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, textY, enabled ? palette.textMain() : palette.textMuted());
    }

    /**
     * The label is drawn at 0.75 scale inside a `pushPose`/`popPose` pair so the scale does not
     * leak into later drawing. Because the pose multiplies coordinates by the scale, the budget
     * and positions are divided by it: w=46 allows round(40 / 0.75) = 53 unscaled font pixels.
     */
    void drawStatusPill(GuiGraphics graphics, int x, int y, int w, int h, String text, int fillColor, int borderColor, int textColor) {
        graphics.fill(x, y, x + w, y + h, fillColor);
        graphics.fill(x, y, x + w, y + 1, borderColor);
        graphics.fill(x, y + h - 1, x + w, y + h, borderColor);
        graphics.fill(x, y, x + 1, y + h, borderColor);
        graphics.fill(x + w - 1, y, x + w, y + h, borderColor);
        float scale = 0.75F;
        String fitted = truncateToWidth(text, Math.max(1, Math.round((w - 6) / scale)));
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1F);
        int textWidth = this.font.width(fitted);
        float scaledCenterX = (x + (w / 2f)) / scale;
        int drawX = Math.round(scaledCenterX - (textWidth / 2f));
        // With h=12 and a line height of 9, the scaled text is round(6.75) = 7 tall, so its top is
        // y + 2.5 + 1 on screen, then divided by 0.75 into pose space.
        int drawY = Math.round((y + ((h - Math.round(this.font.lineHeight * scale)) / 2f) + 1f) / scale);
        graphics.drawString(this.font, fitted, drawX, drawY, textColor, false);
        graphics.pose().popPose();
    }

    void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int w, int h, AbstractNightmareFrameScreen.UiPalette palette) {
        graphics.fill(x, y, x + w, y + h, palette.panelInner());
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, palette.searchFrame());
        graphics.fill(x, y, x + w, y + 1, palette.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, palette.edgeColor());
        graphics.fill(x, y, x + 1, y + h, palette.supportColor());
        graphics.fill(x + w - 1, y, x + w, y + h, palette.supportColor());
    }

    void drawProgressBar(GuiGraphics graphics, int x, int y, int w, int h, float ratio, int fillColor, AbstractNightmareFrameScreen.UiPalette palette) {
        graphics.fill(x, y, x + w, y + h, palette.statBack());
        int fillWidth = Mth.clamp(Math.round(w * Mth.clamp(ratio, 0.0F, 1.0F)), 0, w);
        if (fillWidth > 0) {
            graphics.fill(x, y, x + fillWidth, y + h, fillColor);
        }
        graphics.fill(x, y, x + w, y + 1, palette.supportColor());
        graphics.fill(x, y + h - 1, x + w, y + h, palette.supportColor());
    }

    void drawScrollBar(GuiGraphics graphics, int x, int y, int height, int total, int visible, int startIndex, AbstractNightmareFrameScreen.UiPalette palette) {
        graphics.fill(x, y, x + 4, y + height, palette.scrollTrack());
        // When everything fits, the whole track is tinted as one full thumb and no position is
        // drawn.
        if (total <= visible || total <= 0) {
            graphics.fill(x, y, x + 4, y + height, withFixedAlpha(palette.edgeColor(), 0x68));
            return;
        }
        int maxStart = Math.max(1, total - visible);
        // The thumb is at least 18 pixels tall and moves over the leftover travel in proportion to
        // the clamped start. For example, total 50, visible 10 and height 100 give a 20-pixel
        // thumb, travel 80 and maxStart 40; start 20 puts it 40 pixels down.
        int thumbHeight = Math.max(18, Math.round((visible / (float) total) * height));
        int travel = Math.max(1, height - thumbHeight);
        int thumbY = y + Math.round((Mth.clamp(startIndex, 0, maxStart) / (float) maxStart) * travel);
        graphics.fill(x, thumbY, x + 4, thumbY + thumbHeight, withFixedAlpha(palette.edgeColor(), 0xC8));
        graphics.fill(x, thumbY, x + 4, thumbY + 1, palette.textMain());
        graphics.fill(x, thumbY + thumbHeight - 1, x + 4, thumbY + thumbHeight, palette.textMain());
    }

    void drawRightAlignedString(GuiGraphics graphics, String text, int rightX, int y, int color) {
        graphics.drawString(this.font, text, rightX - this.font.width(text), y, color, false);
    }

    /**
     * Returns an empty string for null, blank or non-positive width, or when even the ellipsis
     * leaves no room. Line breaks become spaces so the result is one line.
     */
    String truncateToWidth(String text, int maxWidth) {
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return "";
        }

        String compact = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (this.font.width(compact) <= maxWidth) {
            return compact;
        }

        String ellipsis = "...";
        int availableWidth = maxWidth - this.font.width(ellipsis);
        if (availableWidth <= 0) {
            return "";
        }

        // Text is cut to the width left after the ellipsis, and trailing spaces are trimmed before
        // "..." is appended.
        String trimmed = this.font.plainSubstrByWidth(compact, availableWidth).trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return trimmed + ellipsis;
    }

    /**
     * Always returns at least one line. Splitting with limit -1 keeps trailing empty paragraphs,
     * and each blank paragraph becomes an empty line, so paragraph breaks survive.
     */
    List<String> wrapPlainText(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            lines.add("");
            return lines;
        }
        int safeWidth = Math.max(1, width);
        String normalized = text.replace('\r', '\n');
        for (String paragraph : normalized.split("\n", -1)) {
            String remaining = paragraph.trim();
            if (remaining.isEmpty()) {
                lines.add("");
                continue;
            }

            // Greedy fit: take the widest prefix, then if text remains, back up to its last space
            // (unless that space is at index 0). For "alpha beta gamma" cut to "alpha beta ga",
            // the line becomes "alpha beta", 11 characters are consumed, and "gamma" carries over.
            while (!remaining.isEmpty()) {
                String slice = this.font.plainSubstrByWidth(remaining, safeWidth);
                // Stops when nothing fits, so `remaining` can never stay unchanged and the loop
                // cannot spin.
                if (slice.isEmpty()) {
                    break;
                }

                int consumed = slice.length();
                if (consumed < remaining.length()) {
                    int lastSpace = slice.lastIndexOf(' ');
                    if (lastSpace > 0) {
                        slice = slice.substring(0, lastSpace).trim();
                        consumed = lastSpace + 1;
                    }
                }
                lines.add(slice.trim());
                remaining = remaining.substring(Math.min(consumed, remaining.length())).trim();
            }
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Replaces the colour's alpha byte, keeping its RGB: a colour with alpha 0x22 becomes
     * 0x22RRGGBB.
     */
    static int withFixedAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Blends each RGB channel linearly with the amount clamped to 0..1, drops both alpha bytes and
     * returns an opaque colour. Black to 0xFF0000 at 0.5 gives red round(127.5) = 128.
     */
    static int mixOpaque(int from, int to, float amount) {
        float clamped = Mth.clamp(amount, 0F, 1F);
        int fromR = (from >> 16) & 0xFF;
        int fromG = (from >> 8) & 0xFF;
        int fromB = from & 0xFF;
        int toR = (to >> 16) & 0xFF;
        int toG = (to >> 8) & 0xFF;
        int toB = to & 0xFF;
        int r = Mth.clamp(Math.round(fromR + ((toR - fromR) * clamped)), 0, 255);
        int g = Mth.clamp(Math.round(fromG + ((toG - fromG) * clamped)), 0, 255);
        int b = Mth.clamp(Math.round(fromB + ((toB - fromB) * clamped)), 0, 255);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * The outer square is 2*radius wide in the given colour; a half-size core over it at alpha
     * 0x70 makes the centre look brighter.
     */
    private static void drawGlowSquare(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        graphics.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, color);
        graphics.fill(centerX - (radius / 2), centerY - (radius / 2), centerX + (radius / 2), centerY + (radius / 2), withFixedAlpha(color, 0x70));
    }

    /**
     * Four dots with phases 1.45 radians apart, each a 2x2 core at alpha 0x70 with fainter
     * one-pixel arms at 0x44. The 1.18 factor on the y frequency stops the dots from tracing plain
     * circles; the x swing is 12 pixels when inverted, otherwise 10, and the y swing is 8.
     */
    private static void drawFloatingShards(GuiGraphics graphics, int baseX, int baseY, float time, int color, boolean invert) {
        for (int i = 0; i < 4; i++) {
            float wave = time * 0.08F + i * 1.45F;
            int x = baseX + Math.round((float) Math.cos(wave) * (invert ? 12F : 10F));
            int y = baseY + Math.round((float) Math.sin(wave * 1.18F) * 8F);
            graphics.fill(x, y, x + 2, y + 2, withFixedAlpha(color, 0x70));
            graphics.fill(x + 1, y - 1, x + 2, y + 3, withFixedAlpha(color, 0x44));
            graphics.fill(x - 1, y + 1, x + 3, y + 2, withFixedAlpha(color, 0x44));
        }
    }
}
