// Stand-in for Minecraft's GuiGraphics: a real pose stack and scissor stack; every draw call draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics(Minecraft mc, MultiBufferSource.BufferSource buffers) { this.minecraft = mc; this.bufferSource = buffers; }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public void flush() { bufferSource.endBatch(); }
    public void drawManaged(Runnable r) { r.run(); flush(); }
    /**
     * Only pushes the rectangle, unlike Minecraft, which cuts it to the enclosing scissor and
     * applies it to rendering.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    /**
     * An unmatched call on an empty stack does nothing here, while Minecraft throws an
     * IllegalStateException for scissor underflow.
     */
    public void disableScissor() { scissors.poll(); }
    /**
     * Only stores the colour, while Minecraft also sets it as the shader colour so later draws are
     * tinted.
     */
    public void setColor(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }

    /**
     * Each draw method from here down has an empty body, unlike Minecraft, which draws; the
     * drawString forms only work out an end x from the font width.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fill(int x0, int y0, int x1, int y1, int z, int color) {}
    public void fill(RenderType type, int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int z, int from, int to) {}
    public void hLine(int x0, int x1, int y, int color) {}
    public void vLine(int x, int y0, int y1, int color) {}
    public void renderOutline(int x, int y, int w, int h, int color) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) { return (int) x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) { return (int) x + font.width(text) + (shadow ? 1 : 0); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {}

    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}
    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void blit(ResourceLocation tex, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) {}
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {}
    public void blit(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) {}

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItem(ItemStack stack, int x, int y, int seed) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {}
    public void renderTooltip(Font font, Component text, int x, int y) {}
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}
    public void renderTooltip(Font font, List<Component> lines, java.util.Optional<?> image, int x, int y) {}
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y) {}
}
