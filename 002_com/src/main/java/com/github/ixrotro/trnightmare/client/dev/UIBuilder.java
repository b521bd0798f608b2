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
            panel(g, left, top, right, bottom, 0xE0101418, 0xFF3A4654);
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
            panel(g, x, y, x + width(alpha), y + height(), 0xF0101418, 0xFF3A4654);
            g.fillGradient(x + 2, y + 2, x + 2 + SQUARE, y + 2 + SQUARE, 0xFFFFFFFF | java.awt.Color.HSBtoRGB(hue, 1f, 1f), 0xFF000000);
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

    public static void status(GuiGraphics g, Font font, Component text, int centerX, int y, int argb) {
        g.drawCenteredString(font, text, centerX, y, argb);
    }

    /** A section heading with a rule under it. */
    public static void section(GuiGraphics g, Font font, Component text, int x, int y, int right) {
        g.drawString(font, text, x, y, 0xFFE8D9A8, false);
        g.hLine(x, right, y + font.lineHeight + 1, 0x80E8D9A8);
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

    public static void tooltip(GuiGraphics g, Font font, int x, int y, Component... lines) {
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.width(line));
        int h = lines.length * (font.lineHeight + 1);
        panel(g, x + 8, y - 4, x + 16 + w, y + 4 + h, 0xF0100010, 0xFF5000FF);
        for (int i = 0; i < lines.length; i++) g.drawString(font, lines[i], x + 12, y + i * (font.lineHeight + 1), 0xFFFFFFFF, false);
    }

    // ---------------------------------------------------------------- boxes

    public static void rect(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, argb);
    }

    public static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int thickness, int argb) {
        g.fill(x0, y0, x1, y0 + thickness, argb);
        g.fill(x0, y1 - thickness, x1, y1, argb);
        g.fill(x0, y0 + thickness, x0 + thickness, y1 - thickness, argb);
        g.fill(x1 - thickness, y0 + thickness, x1, y1 - thickness, argb);
    }

    public static void gradient(GuiGraphics g, int x0, int y0, int x1, int y1, int topArgb, int bottomArgb) {
        g.fillGradient(x0, y0, x1, y1, topArgb, bottomArgb);
    }

    /** A filled box (corners x0,y0 to x1,y1) with a one-pixel border. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, int fill, int border) {
        g.fill(x0, y0, x1, y1, fill);
        outline(g, x0, y0, x1, y1, 1, border);
    }

    /** The default dark panel. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        panel(g, x0, y0, x1, y1, 0xE0101418, 0xFF3A4654);
    }

    /** A panel with a second, inset edge. */
    public static void edgedPanel(GuiGraphics g, int x0, int y0, int x1, int y1, int fill, int border, int inner, int inset) {
        panel(g, x0, y0, x1, y1, fill, border);
        outline(g, x0 + inset, y0 + inset, x1 - inset, y1 - inset, 1, inner);
    }

    public static void card(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        panel(g, x, y, x + w, y + h, fill, border);
    }

    public static void backdrop(GuiGraphics g, int width, int height, int argb) {
        g.fill(0, 0, width, height, argb);
    }

    public static void stripRow(GuiGraphics g, int x0, int y, int x1, int h, int index, int argb) {
        if ((index & 1) == 0) g.fill(x0, y, x1, y + h, argb);
    }

    public static void searchBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        panel(g, x, y, x + w, y + h, fill, border);
    }

    public static void iconFrame(GuiGraphics g, int x, int y, int size, int fill, int border) {
        panel(g, x, y, x + size, y + size, fill, border);
    }

    public static void swatch(GuiGraphics g, int x, int y, int size, int argb) {
        panel(g, x, y, x + size, y + size, argb, 0xFF000000);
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

    public static void presetButton(GuiGraphics g, Font font, int x, int y, int w, int h, boolean selected, boolean enabled,
                                    int mouseX, int mouseY, int fill, int border, int accent) {
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        panel(g, x, y, x + w, y + h, selected ? accent : fill, hover ? 0xFFFFFFFF : border);
    }

    public static void progressBar(GuiGraphics g, int x, int y, int w, int h, float progress, int argb) {
        panel(g, x, y, x + w, y + h, 0xC0000000, 0xFF404040);
        g.fill(x + 1, y + 1, x + 1 + Math.round((w - 2) * Math.max(0f, Math.min(1f, progress))), y + h - 1, argb);
    }

    public static void scrollIndicator(GuiGraphics g, int x, int top, int bottom, int rows, int rowHeight, int offset,
                                       int trackArgb, int thumbArgb) {
        int height = bottom - top, content = rows * rowHeight;
        g.fill(x, top, x + 2, bottom, trackArgb);
        if (content <= height) return;
        int thumb = Math.max(8, height * height / content), y = top + (height - thumb) * offset / Math.max(1, content - height);
        g.fill(x, y, x + 2, y + thumb, thumbArgb);
    }

    public static void scanlines(GuiGraphics g, int x0, int y0, int x1, int y1, long timeMillis, int argb) {
        for (int y = y0 + (int) (timeMillis / 80 % 3); y < y1; y += 3) g.hLine(x0, x1, y, argb);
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

    public static void dot(GuiGraphics g, int x, int y, int size, int argb) {
        g.fill(x - size / 2, y - size / 2, x - size / 2 + size, y - size / 2 + size, argb);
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
        arc(g, x, y, radius, thickness, 0f, (float) (Math.PI * 2), argb);
    }

    /** Ring segment from angle {@code from} to {@code to} (radians, clockwise from east). */
    public static void arc(GuiGraphics g, int x, int y, int radius, int thickness, float from, float to, int argb) {
        int steps = Math.max(8, (int) (Math.abs(to - from) * radius));
        for (int i = 0; i <= steps; i++) {
            double a = from + (to - from) * i / steps;
            for (int t = 0; t < thickness; t++) {
                int px = x + (int) Math.round(Math.cos(a) * (radius - t)), py = y + (int) Math.round(Math.sin(a) * (radius - t));
                g.fill(px, py, px + 1, py + 1, argb);
            }
        }
    }

    public static void dottedRing(GuiGraphics g, int x, int y, int radius, int dots, int argb, double phase, float dotSize) {
        for (int i = 0; i < dots; i++) {
            double a = phase + Math.PI * 2 * i / dots;
            dot(g, x + (int) Math.round(Math.cos(a) * radius), y + (int) Math.round(Math.sin(a) * radius), Math.max(1, Math.round(dotSize)), argb);
        }
    }

    public static void spokes(GuiGraphics g, int x, int y, int inner, int outer, double phase, int count, int argb) {
        for (int i = 0; i < count; i++) {
            double a = phase + Math.PI * 2 * i / count;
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

    /** A compass arrow at (x, y) pointing along {@code yawRadians}. */
    public static void headingMarker(GuiGraphics g, int x, int y, float yawRadians, int size, int argb) {
        double c = Math.cos(yawRadians), s = Math.sin(yawRadians);
        triangle(g, x + (int) (-s * size), y + (int) (c * size), x + (int) (c * size / 2), y + (int) (s * size / 2),
                x - (int) (c * size / 2), y - (int) (s * size / 2), argb);
    }

    /** An almond eye {@code w} x {@code h} opened by {@code open} (0 shut, 1 open) with its iris. */
    public static void eye(GuiGraphics g, int x, int y, int w, int h, float open, int white, int iris, int pupil) {
        int half = Math.max(0, Math.round(h * open / 2f));
        for (int i = -half; i <= half; i++) {
            int rowW = (int) (w / 2f * Math.sqrt(1 - (i * i) / (float) Math.max(1, half * half)));
            g.fill(x - rowW, y + i, x + rowW + 1, y + i + 1, white);
        }
        if (half > 0) eyeCore(g, x, y, Math.min(half, h / 3f), iris, pupil);
    }

    public static void eyeCore(GuiGraphics g, int x, int y, float radius, int iris, int pupil) {
        circle(g, x, y, Math.round(radius), iris);
        circle(g, x, y, Math.max(1, Math.round(radius / 2f)), pupil);
    }

    /** Eye openness at {@code timeMillis}: open, with a 150 ms blink every {@code periodSeconds}. */
    public static float blink(long timeMillis, float periodSeconds) {
        long period = Math.max(200L, (long) (periodSeconds * 1000f)), t = timeMillis % period;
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
