package com.github.ixrotro.trnightmare.client.dev;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Flat drawing kit for the mod's screens: panels, buttons, labels and small glyphs drawn straight through
 * {@link GuiGraphics}, plus a few stateful widgets (scroll list, pannable map viewport, colour picker and
 * a grid of dynamic map textures). Colours are ARGB unless a name says RGB.
 */
public final class UIBuilder {
    private UIBuilder() {}

    // ---------------------------------------------------------------- widgets

    /** A flat button that can show a selected state. */
    public static final class FlatButton extends Button {
        private boolean selected;

        FlatButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label, b -> action.run(), DEFAULT_NARRATION);
        }

        public FlatButton selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public FlatButton enabled(boolean enabled) {
            this.active = enabled;
            return this;
        }

        public boolean isSelected() {
            return selected;
        }

        /** The button, framed in yellow while selected. */
        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(g, mouseX, mouseY, partialTick);
            if (selected) outline(g, getX(), getY(), width, height, 1, 0xFFFFE45A);
        }
    }

    public static FlatButton button(int x, int y, int w, int h, Component label, Runnable action) {
        return new FlatButton(x, y, w, h, label, action);
    }

    public static FlatButton button(int x, int y, int w, int h, Component label, Component tooltip, Runnable action) {
        FlatButton button = new FlatButton(x, y, w, h, label, action);
        button.setTooltip(Tooltip.create(tooltip));
        return button;
    }

    /** A text field holding {@code value} that reports every edit to {@code responder}. */
    public static EditBox field(Font font, int x, int y, int w, int h, String value, Consumer<String> responder) {
        EditBox box = new EditBox(font, x, y, w, h, Component.empty());
        box.setValue(value);
        box.setResponder(responder);
        return box;
    }

    /** Rows of a fixed height scrolled by whole pixels. */
    public static final class ScrollList {
        private final int rowHeight;
        private int offset;

        public ScrollList(int rowHeight) {
            this.rowHeight = rowHeight;
        }

        public int rowHeight() {
            return rowHeight;
        }

        public void reset() {
            offset = 0;
        }

        public int rowY(int index, int listTop) {
            return listTop + index * rowHeight - offset;
        }

        /** The row under {@code mouseY}, or -1 above the list. */
        public int indexAt(double mouseY, int listTop) {
            double y = mouseY - listTop + offset;
            return y < 0 ? -1 : (int) (y / rowHeight);
        }

        /** Scrolls by one row per wheel step, kept within {@code rows} rows shown in {@code height} pixels. */
        public void scroll(double scrollY, int rows, int height) {
            int max = Math.max(0, rows * rowHeight - height);
            offset = Math.max(0, Math.min(max, offset - (int) Math.round(scrollY * rowHeight)));
        }
    }

    /** A pannable, zoomable window onto world coordinates (blocks), drawn inside screen bounds. */
    public static final class Viewport {
        private final float minScale, maxScale;
        private float scale = 1f;
        private double centerX, centerY;
        private int left, top, right, bottom;
        private boolean dragging;

        public Viewport(float minScale, float maxScale) {
            this.minScale = minScale;
            this.maxScale = maxScale;
        }

        public Viewport bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        public Viewport frame(GuiGraphics g) {
            panel(g, left, top, right, bottom, 0xFF3A4654, 0xE0101418);
            return this;
        }

        public void center(double x, double y) {
            centerX = x;
            centerY = y;
        }

        public int left() { return left; }
        public int top() { return top; }
        public int right() { return right; }
        public int bottom() { return bottom; }
        public float scale() { return scale; }

        public void clip(GuiGraphics g) {
            g.enableScissor(left, top, right, bottom);
        }

        public void unclip(GuiGraphics g) {
            g.disableScissor();
        }

        public double screenX(double worldX) {
            return (left + right) / 2.0 + (worldX - centerX) * scale;
        }

        public double screenY(double worldY) {
            return (top + bottom) / 2.0 + (worldY - centerY) * scale;
        }

        public double worldX(double screenX) {
            return centerX + (screenX - (left + right) / 2.0) / scale;
        }

        public double worldY(double screenY) {
            return centerY + (screenY - (top + bottom) / 2.0) / scale;
        }

        public boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        /** Whether a square of {@code size} blocks at world ({@code x}, {@code y}) shows in the window. */
        public boolean visible(double x, double y, int size) {
            return screenX(x + size) >= left && screenX(x) < right && screenY(y + size) >= top && screenY(y) < bottom;
        }

        public boolean press(double x, double y, int button) {
            dragging = button == 0 && contains(x, y);
            return dragging;
        }

        public void release(int button) {
            if (button == 0) dragging = false;
        }

        public boolean drag(int button, double dx, double dy) {
            if (!dragging || button != 0) return false;
            centerX -= dx / scale;
            centerY -= dy / scale;
            return true;
        }

        /** Zooms by a factor of 1.25 per wheel step, keeping the point under the mouse still. */
        public boolean zoom(double x, double y, double scrollY) {
            if (!contains(x, y) || scrollY == 0) return false;
            double wx = worldX(x), wy = worldY(y);
            scale = (float) Math.max(minScale, Math.min(maxScale, scale * Math.pow(1.25, scrollY)));
            centerX = wx - (x - (left + right) / 2.0) / scale;
            centerY = wy - (y - (top + bottom) / 2.0) / scale;
            return true;
        }
    }

    /** An HSV colour picker: a saturation/value square, a hue strip and (optionally) an alpha strip. */
    public static final class ColorPicker {
        private static final int SQUARE = 64, STRIP = 8, GAP = 3;
        private final int x, y;
        private final boolean alpha;
        private final IntConsumer onChange;
        private float hue, sat, val, a;
        private int dragging = -1;

        public ColorPicker(int x, int y, int argb, boolean alpha, IntConsumer onChange) {
            this.x = x;
            this.y = y;
            this.alpha = alpha;
            this.onChange = onChange;
            float[] hsv = java.awt.Color.RGBtoHSB(argb >> 16 & 255, argb >> 8 & 255, argb & 255, null);
            hue = hsv[0];
            sat = hsv[1];
            val = hsv[2];
            a = (argb >>> 24) / 255f;
        }

        public static int width(boolean alpha) {
            return SQUARE + (STRIP + GAP) * (alpha ? 2 : 1) + 4;
        }

        public static int height() {
            return SQUARE + 4;
        }

        public int argb() {
            int rgb = java.awt.Color.HSBtoRGB(hue, sat, val) & 0xFFFFFF;
            return (alpha ? Math.round(a * 255f) : 255) << 24 | rgb;
        }

        public void render(GuiGraphics g, Font font) {
            panel(g, x, y, x + width(alpha), y + height(), 0xFF3A4654, 0xF0101418);
            for (int i = 0; i < SQUARE; i++)
                g.fillGradient(x + 2 + i, y + 2, x + 3 + i, y + 2 + SQUARE, 0xFF000000 | java.awt.Color.HSBtoRGB(hue, i / (float) SQUARE, 1f), 0xFF000000);
            int hx = x + 2 + SQUARE + GAP;
            for (int i = 0; i < SQUARE; i++) g.fill(hx, y + 2 + i, hx + STRIP, y + 3 + i, 0xFF000000 | java.awt.Color.HSBtoRGB(i / (float) SQUARE, 1f, 1f));
            if (alpha) g.fillGradient(hx + STRIP + GAP, y + 2, hx + STRIP * 2 + GAP, y + 2 + SQUARE, argb() | 0xFF000000, argb() & 0xFFFFFF);
        }

        public boolean mouseClicked(double mx, double my) {
            dragging = part(mx, my);
            return dragging >= 0 && mouseDragged(mx, my);
        }

        public boolean mouseDragged(double mx, double my) {
            if (dragging < 0) return false;
            float u = clamp01((float) (mx - x - 2) / SQUARE), v = clamp01((float) (my - y - 2) / SQUARE);
            switch (dragging) {
                case 0 -> { sat = u; val = 1f - v; }
                case 1 -> hue = v;
                default -> a = 1f - v;
            }
            onChange.accept(argb());
            return true;
        }

        public void mouseReleased() {
            dragging = -1;
        }

        private int part(double mx, double my) {
            if (my < y + 2 || my >= y + 2 + SQUARE) return -1;
            int rx = (int) mx - x - 2;
            if (rx >= 0 && rx < SQUARE) return 0;
            rx -= SQUARE + GAP;
            if (rx >= 0 && rx < STRIP) return 1;
            rx -= STRIP + GAP;
            return alpha && rx >= 0 && rx < STRIP ? 2 : -1;
        }
    }

    /** A grid of square dynamic textures keyed by tile coordinates (the world map's regions). */
    public static final class TextureTiles {
        private final String name;
        private final int pixels;
        private final Map<Long, Tile> tiles = new LinkedHashMap<>();

        public TextureTiles(String name, int pixels) {
            this.name = name;
            this.pixels = pixels;
        }

        /** One tile: its image, the id it is registered under, and whether it needs an upload. */
        public static final class Tile {
            public final int x, y;
            public final ResourceLocation id;
            public final DynamicTexture texture;
            public boolean dirty;

            Tile(int x, int y, ResourceLocation id, DynamicTexture texture) {
                this.x = x;
                this.y = y;
                this.id = id;
                this.texture = texture;
            }
        }

        /** The tile at ({@code x}, {@code y}), created (and registered) on first use. */
        public Tile tile(int x, int y) {
            return tiles.computeIfAbsent((long) x << 32 | (y & 0xFFFFFFFFL), k -> {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare",
                        name + "/" + (x < 0 ? "m" + -x : x) + "_" + (y < 0 ? "m" + -y : y));
                DynamicTexture texture = new DynamicTexture(new NativeImage(pixels, pixels, true));
                Minecraft.getInstance().getTextureManager().register(id, texture);
                return new Tile(x, y, id, texture);
            });
        }

        public Collection<Tile> all() {
            return tiles.values();
        }

        public List<Tile> dirty() {
            List<Tile> out = new ArrayList<>();
            for (Tile t : tiles.values()) if (t.dirty) out.add(t);
            return out;
        }

        public void upload(Tile tile) {
            tile.texture.upload();
            tile.dirty = false;
        }

        public void clear() {
            for (Tile t : tiles.values()) {
                Minecraft.getInstance().getTextureManager().release(t.id);
            }
            tiles.clear();
        }
    }

    // ---------------------------------------------------------------- text

    /** {@code "trnightmare:fire_dragon"} or {@code "fire_dragon"} becomes {@code "Fire Dragon"}. */
    public static String prettyId(String id) {
        String path = id.substring(id.indexOf(':') + 1).replace('/', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : path.split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    public static void title(GuiGraphics g, Font font, Component text, int centerX, int y) {
        g.drawCenteredString(font, text, centerX, y, 0xFFFFFFFF);
    }

    public static void label(GuiGraphics g, Font font, Component text, int x, int y, int argb) {
        g.drawString(font, text, x, y, argb, false);
    }

    public static void rightLabel(GuiGraphics g, Font font, String text, int right, int y, int argb) {
        g.drawString(font, text, right - font.width(text), y, argb, false);
    }

    /** Text centred on a dark pill 8 pixels wider than it, from 2 above y to 10 below. */
    public static void status(GuiGraphics g, Font font, Component text, int centerX, int y, int argb) {
        int w = font.width(text) + 8, left = centerX - w / 2;
        g.fill(left + 1, y - 2, left + w - 1, y + 10, 0xC0101418);
        g.fill(left, y - 1, left + 1, y + 9, 0xC0101418);
        g.fill(left + w - 1, y - 1, left + w, y + 9, 0xC0101418);
        g.drawCenteredString(font, text, centerX, y, argb);
    }

    /** A section heading with a rule after it out to {@code right}. */
    public static void section(GuiGraphics g, Font font, Component text, int x, int right, int y) {
        g.drawString(font, text, x, y, 0xFFE8D9A8, false);
        g.fill(Math.min(right, x + font.width(text) + 4), y + 4, right, y + 5, 0x80E8D9A8);
    }

    /** {@code text} scaled by {@code scale}, aligned {@code "left"}, {@code "center"} or {@code "right"} at x. */
    public static void text(GuiGraphics g, Font font, String text, int x, int y, float scale, int argb, boolean shadow, String align) {
        int w = Math.round(font.width(text) * scale);
        int left = "center".equals(align) ? x - w / 2 : "right".equals(align) ? x - w : x;
        g.pose().pushPose();
        g.pose().translate(left, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, argb, shadow);
        g.pose().popPose();
    }

    /** Bounds {@code {x, y, w, h}} of {@link #text} drawn at the origin. */
    public static int[] textBox(Font font, String text, float scale, String align) {
        int w = Math.round(font.width(text) * scale), h = Math.round(font.lineHeight * scale);
        int x = "center".equals(align) ? -w / 2 : "right".equals(align) ? -w : 0;
        return new int[]{x, 0, w, h};
    }

    /** The lines in a box 12 right of and 12 above (x, y). */
    public static void tooltip(GuiGraphics g, Font font, int x, int y, Component... lines) {
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.width(line));
        int h = lines.length * (font.lineHeight + 1);
        panel(g, x + 12, y - 12, x + 20 + w, y - 6 + h, 0xFF5000FF, 0xF0100010);
        for (int i = 0; i < lines.length; i++) g.drawString(font, lines[i], x + 16, y - 8 + i * (font.lineHeight + 1), 0xFFFFFFFF, false);
    }

    // ---------------------------------------------------------------- boxes

    public static void rect(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, argb);
    }

    public static void outline(GuiGraphics g, int x, int y, int w, int h, int thickness, int argb) {
        g.fill(x, y, x + w, y + thickness, argb);
        g.fill(x, y + h - thickness, x + w, y + h, argb);
        g.fill(x, y + thickness, x + thickness, y + h - thickness, argb);
        g.fill(x + w - thickness, y + thickness, x + w, y + h - thickness, argb);
    }

    public static void gradient(GuiGraphics g, int x, int y, int w, int h, int topArgb, int bottomArgb) {
        g.fillGradient(x, y, x + w, y + h, topArgb, bottomArgb);
    }

    /** A filled box (corners x0,y0 to x1,y1) with a one-pixel frame. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, int frame, int fill) {
        g.fill(x0, y0, x1, y1, fill);
        outline(g, x0, y0, x1 - x0, y1 - y0, 1, frame);
    }

    /** The default dark panel. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        panel(g, x0, y0, x1, y1, 0xFF3A4654, 0xE0101418);
    }

    /** A w x h panel: {@code fill}, {@code inner} inset 2 pixels, a one-pixel {@code edge} and a {@code header} band over the top 30. */
    public static void edgedPanel(GuiGraphics g, int x, int y, int w, int h, int fill, int edge, int inner, int header) {
        card(g, x, y, w, h, fill, edge);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, inner);
        g.fill(x + 2, y + 2, x + w - 2, y + Math.min(h - 2, 30), header);
    }

    public static void card(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        panel(g, x, y, x + w, y + h, border, fill);
    }

    public static void backdrop(GuiGraphics g, int width, int height, int argb) {
        g.fill(0, 0, width, height, argb);
    }

    public static void stripRow(GuiGraphics g, int x, int y, int w, int h, int fill, int edge) {
        card(g, x, y, w, h, fill, edge);
    }

    /** A field of {@code fill} with {@code inner} inset one pixel. */
    public static void searchBox(GuiGraphics g, int x, int y, int w, int h, int fill, int inner) {
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, inner);
    }

    public static void iconFrame(GuiGraphics g, int x, int y, int size, int fill, int border) {
        panel(g, x, y, x + size, y + size, border, fill);
    }

    /** A size x size square of the colour (opaque where it carries no alpha) in a black frame one pixel outside it. */
    public static void swatch(GuiGraphics g, int x, int y, int size, int rgb) {
        panel(g, x - 1, y - 1, x + size + 1, y + size + 1, 0xFF000000, (rgb & 0xFF000000) == 0 ? 0xFF000000 | rgb : rgb);
    }

    /** A list row: highlighted when selected or hovered, with a label and a right-aligned detail. */
    public static void row(GuiGraphics g, Font font, int x0, int y, int x1, int h, String label, String detail,
                           boolean selected, int mouseX, int mouseY, int listTop) {
        if (y + h <= listTop) return;
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= Math.max(y, listTop) && mouseY < y + h;
        if (selected || hover) g.fill(x0, y, x1, y + h, selected ? 0x803A6EA5 : 0x40FFFFFF);
        g.drawString(font, label, x0 + 3, y + (h - font.lineHeight) / 2 + 1, 0xFFE0E0E0, false);
        if (!detail.isEmpty()) rightLabel(g, font, detail, x1 - 3, y + (h - font.lineHeight) / 2 + 1, 0xFF9FB4CC);
    }

    /** A size x size button labelled {@code number}: edged, tinted when selected or hovered, its label in {@code activeText} when active. */
    public static void presetButton(GuiGraphics g, Font font, int x, int y, int size, int number, boolean selected, boolean active,
                                    int mouseX, int mouseY, int edge, int text, int activeText) {
        boolean hover = mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        card(g, x, y, size, size, applyAlpha(edge, selected ? 0.45f : hover ? 0.25f : 0.1f), edge);
        String label = String.valueOf(number);
        g.drawString(font, label, x + (size - font.width(label)) / 2, y + (size - font.lineHeight) / 2 + 1, active ? activeText : text, false);
    }

    /** A bar filling the box x0,y0 to x1,y1 from the left by {@code progress} (0..1). */
    public static void progressBar(GuiGraphics g, int x0, int y0, int x1, int y1, float progress, int argb) {
        g.fill(x0, y0, x1, y1, 0xC0000000);
        g.fill(x0, y0, x0 + Math.round((x1 - x0) * clamp01(progress)), y1, argb);
    }

    /** A 2-pixel track {@code height} tall with a thumb for {@code visibleRows} of {@code totalSize} rows from {@code startIndex}. */
    public static void scrollIndicator(GuiGraphics g, int x, int y, int height, int visibleRows, int startIndex, int totalSize,
                                       int trackArgb, int thumbArgb) {
        g.fill(x, y, x + 2, y + height, trackArgb);
        if (totalSize <= visibleRows) return;
        int thumb = Math.max(Math.min(8, height), height * visibleRows / totalSize);
        int top = y + (height - thumb) * startIndex / Math.max(1, totalSize - visibleRows);
        g.fill(x, top, x + 2, top + thumb, thumbArgb);
    }

    public static void scanlines(GuiGraphics g, int x0, int y0, int x1, int y1, long timeMillis, int rgb) {
        for (int y = y0 + (int) (timeMillis / 80 % 3); y < y1; y += 3) g.fill(x0, y, x1, y + 1, 0xFF000000 | rgb);
    }

    public static void image(GuiGraphics g, ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                             int uWidth, int vHeight, int texWidth, int texHeight) {
        g.blit(texture, x, y, w, h, u, v, uWidth, vHeight, texWidth, texHeight);
    }

    /** A whole texture drawn as a {@code size}-block square at screen (x, y), scaled by {@code scale}. */
    public static void blitScaled(GuiGraphics g, ResourceLocation texture, double x, double y, int size, float scale) {
        int s = Math.max(1, Math.round(size * scale));
        g.blit(texture, (int) Math.floor(x), (int) Math.floor(y), s, s, 0f, 0f, size, size, size, size);
    }

    /** An item by registry id, scaled from its 16-pixel icon. */
    public static void item(GuiGraphics g, String itemId, int x, int y, float scale) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        ItemStack stack = id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    // ---------------------------------------------------------------- glyphs

    public static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int argb) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / Math.max(1, steps), y = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.fill(x, y, x + 1, y + 1, argb);
        }
    }

    /** A square 2 x half + 1 pixels across centred on (x, y). */
    public static void dot(GuiGraphics g, int x, int y, int half, int argb) {
        g.fill(x - half, y - half, x + half + 1, y + half + 1, argb);
    }

    public static void diamond(GuiGraphics g, int x, int y, int radius, int argb) {
        for (int i = -radius; i <= radius; i++) {
            int w = radius - Math.abs(i);
            g.fill(x - w, y + i, x + w + 1, y + i + 1, argb);
        }
    }

    public static void glowSquare(GuiGraphics g, int x, int y, int size, int argb) {
        g.fill(x - size - 1, y - size - 1, x + size + 1, y + size + 1, argb & 0x40FFFFFF);
        g.fill(x - size, y - size, x + size, y + size, argb);
    }

    public static void circle(GuiGraphics g, int x, int y, int radius, int argb) {
        for (int i = -radius; i <= radius; i++) {
            int w = (int) Math.sqrt(radius * radius - i * i);
            g.fill(x - w, y + i, x + w + 1, y + i + 1, argb);
        }
    }

    public static void ring(GuiGraphics g, int x, int y, int radius, int thickness, int argb) {
        arc(g, x, y, radius, thickness, 0f, 360f, argb);
    }

    /** Ring segment of {@code sweep} degrees from {@code start} degrees (clockwise from east). */
    public static void arc(GuiGraphics g, int x, int y, int radius, int thickness, float start, float sweep, int argb) {
        int steps = Math.max(8, (int) (Math.toRadians(Math.abs(sweep)) * radius));
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(start + sweep * i / steps);
            for (int t = 0; t < thickness; t++) {
                int px = x + (int) Math.round(Math.cos(a) * (radius - t)), py = y + (int) Math.round(Math.sin(a) * (radius - t));
                g.fill(px, py, px + 1, py + 1, argb);
            }
        }
    }

    /** Dots {@code thickness} pixels square every 6 degrees round a ring, turned by {@code rotationDegrees}, alpha times {@code opacity}. */
    public static void dottedRing(GuiGraphics g, int x, int y, int radius, int thickness, int argb, double rotationDegrees, float opacity) {
        int color = applyAlpha(argb, opacity);
        for (int d = 0; d < 360; d += 6) {
            double a = Math.toRadians(rotationDegrees + d);
            int px = x + (int) Math.round(Math.cos(a) * radius), py = y + (int) Math.round(Math.sin(a) * radius);
            g.fill(px, py, px + thickness, py + thickness, color);
        }
    }

    /** A spoke from {@code inner} to {@code outer} every {@code stepDegrees}, turned by {@code rotationDegrees} taken modulo the step. */
    public static void spokes(GuiGraphics g, int x, int y, int inner, int outer, double rotationDegrees, int stepDegrees, int argb) {
        int step = Math.max(1, stepDegrees);
        double start = (rotationDegrees % step + step) % step;
        for (int d = 0; d < 360; d += step) {
            double a = Math.toRadians(start + d);
            line(g, x + (int) (Math.cos(a) * inner), y + (int) (Math.sin(a) * inner), x + (int) (Math.cos(a) * outer), y + (int) (Math.sin(a) * outer), argb);
        }
    }

    /** A filled triangle with corners (x0,y0), (x1,y1), (x2,y2). */
    public static void triangle(GuiGraphics g, int x0, int y0, int x1, int y1, int x2, int y2, int argb) {
        int minY = Math.min(y0, Math.min(y1, y2)), maxY = Math.max(y0, Math.max(y1, y2));
        for (int y = minY; y <= maxY; y++) {
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
            int[][] edges = {{x0, y0, x1, y1}, {x1, y1, x2, y2}, {x2, y2, x0, y0}};
            for (int[] e : edges) {
                if ((y < e[1]) == (y < e[3]) && y != e[1]) continue;
                int x = e[1] == e[3] ? e[0] : e[0] + (e[2] - e[0]) * (y - e[1]) / (e[3] - e[1]);
                lo = Math.min(lo, x);
                hi = Math.max(hi, x);
            }
            if (lo <= hi) g.fill(lo, y, hi + 1, y + 1, argb);
        }
    }

    /** A marker within 6 pixels of (x, y): a round {@code body} with a {@code heading} point toward {@code yawDegrees} (0 south, 90 west). */
    public static void headingMarker(GuiGraphics g, int x, int y, float yawDegrees, int body, int heading) {
        double a = Math.toRadians(yawDegrees), dx = -Math.sin(a), dy = Math.cos(a);
        circle(g, x, y, 4, body);
        triangle(g, x + (int) Math.round(dx * 6), y + (int) Math.round(dy * 6), x + (int) Math.round(dx * 2 - dy * 3),
                y + (int) Math.round(dy * 2 + dx * 3), x + (int) Math.round(dx * 2 + dy * 3), y + (int) Math.round(dy * 2 - dx * 3), heading);
    }

    /** An almond eye {@code w} x {@code h}: {@code sclera} where {@code open} (0 shut, 1 open) parts the {@code lid}, {@code edge} on its rims. */
    public static void eye(GuiGraphics g, int x, int y, int w, int h, float open, int sclera, int lid, int edge) {
        int half = h / 2, opened = Math.round(half * clamp01(open));
        for (int i = -half; i <= half; i++) {
            int rowW = (int) (w / 2f * Math.sqrt(1 - (i * i) / (float) Math.max(1, half * half))), abs = Math.abs(i);
            g.fill(x - rowW, y + i, x + rowW + 1, y + i + 1, abs == opened ? edge : abs < opened ? sclera : lid);
            g.fill(x - rowW, y + i, x - rowW + 1, y + i + 1, edge);
            g.fill(x + rowW, y + i, x + rowW + 1, y + i + 1, edge);
        }
    }

    /** An iris of radius 12 and a pupil of radius 5, cut to the rows an eye opened by {@code openness} (0 shut, 1 open) shows. */
    public static void eyeCore(GuiGraphics g, int x, int y, float openness, int iris, int pupil) {
        int open = Math.round(12 * clamp01(openness));
        for (int i = 1 - open; i < open; i++) {
            int r = (int) Math.sqrt(144 - i * i), p = i * i <= 25 ? (int) Math.sqrt(25 - i * i) : -1;
            g.fill(x - r, y + i, x + r + 1, y + i + 1, iris);
            if (p >= 0) g.fill(x - p, y + i, x + p + 1, y + i + 1, pupil);
        }
    }

    /** Eye openness at {@code timeMillis}: open, with a 150 ms blink every 4 s, shifted by {@code phaseOffset} of that cycle. */
    public static float blink(long timeMillis, float phaseOffset) {
        long t = Math.floorMod(timeMillis + (long) (phaseOffset * 4000f), 4000L);
        return t < 150 ? Math.abs(t - 75) / 75f : 1f;
    }

    /** {@code argb} with its alpha multiplied by {@code alpha}. */
    public static int applyAlpha(int argb, float alpha) {
        return Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, alpha))) << 24 | argb & 0xFFFFFF;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
