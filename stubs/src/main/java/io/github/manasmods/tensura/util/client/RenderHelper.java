// Stand-in for Tensura's RenderHelper: text and texture drawing helpers for screens (drawing does nothing here) and hover tests.
package io.github.manasmods.tensura.util.client;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class RenderHelper {
    private RenderHelper() {}

    /** Whether the mouse is inside the rectangle [x1, x2] x [y1, y2]. */
    public static boolean mouseOver(double mouseX, double mouseY, double x1, double x2, double y1, double y2) {
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }

    /**
     * Empty in this stub, as are the other text methods below, so nothing is drawn, whereas
     * Tensura's RenderHelper draws the text on the screen.
     */
    public static void drawCenteredText(GuiGraphics graphics, Font font, Component text, int x, int y, int color, boolean shadow) {}
    public static void drawCenteredText(GuiGraphics graphics, Font font, String text, int x, int y, int width, int color) {}
    public static void drawShortenedText(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) {}
    public static void drawSimpleScrollingText(GuiGraphics graphics, Font font, Component text, int x, int y, int maxLength, int color) {}
    public static void drawSimpleScrollingText(GuiGraphics graphics, Font font, String text, int x, int y, int maxLength, int color) {}
    public static void drawShortenedTextWithTooltip(GuiGraphics graphics, Font font, Component text, Component tooltip, int x, int y, int padX, int padY,
                                                    int width, int height, int mouseX, int mouseY, int color, boolean shadow, Screen screen) {}
    public static void drawScrollableTextInAreaSetHighlight(GuiGraphics graphics, Font font, List<FormattedCharSequence> lines, int x, int y, int width, int height,
                                                            int scroll, int highlightStart, int highlightEnd, boolean highlight, int color, int highlightColor) {}
    /**
     * Also empty here, so no texture is blitted, unlike Tensura's helper, which draws it.
     */
    public static void preciseBlit(GuiGraphics graphics, ResourceLocation texture, float x, float y, int width, int height, float alpha, float u, float v,
                                   float uWidth, int vHeight, int textureWidth, int textureHeight, boolean blend) {}
}
