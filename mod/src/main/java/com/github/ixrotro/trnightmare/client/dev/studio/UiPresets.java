/*
 * Builds a fixed, name-keyed registry of UI presets for the dev studio and hands them out by name,
 * in registration order, or as a list of names. Each preset bundles four things: its parameter
 * specs, a render lambda that calls a UIBuilder helper at a caret position, a bounds lambda that
 * measures the drawn box relative to that caret, and an export lambda that writes matching Java
 * source from the same DevParams. All registration happens once in the static block through add,
 * which rejects duplicate names. Animated presets sample System.currentTimeMillis both while
 * rendering and in the exported text, so the pasted code animates the way the preview does.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * UI Studio's component registry. Every preset gets parameter specs, an isolation render,
 * measurement bounds, and source generation.
 */
public final class UiPresets {

    /** Named groups shown in the studio's category list. */
    public static final List<String> GROUPS = List.of("Shapes", "Text & Media", "Components");

    /** Draws a preset in the studio. */
    public interface Render {
        /** x,y is the caret position. mouseX/mouseY is the studio mouse for hover components. */
        void render(GuiGraphics graphics, Font font, DevParams p,
                    int x, int y, int mouseX, int mouseY);
    }

    /**
     * Returns the measured box {minX, minY, width, height} for the selected node, relative to
     * the node's x,y.
     */
    public interface Bounds {
        /**
         * A box that starts left of or above the caret has negative minX or minY. Top-left presets
         * such as rect return {0, 0, w, h}, so the defaults w 80 and h 40 give {0, 0, 80, 40}.
         */
        int[] box(Font font, DevParams p);
    }

    /** Source export builder for each preset */
    public interface Export {
        /** Produces the source for the call. x,y is the selected node caret. */
        String code(DevParams p, String x, String y, Preset self);
    }

    /** Each preset is a tuple of its name, group, spec list, render, bounds and export. */
    public record Preset(String name, String group, List<DevParams.Spec> specs,
                         Render render, Bounds bounds, Export export) {
        /** Source text for the named spec's value, or "0" when the preset has no such spec. */
        public String codeOf(DevParams p, String param) {
            // Linear scan in spec order, so if two specs share a name the first one wins.
            for (DevParams.Spec spec : specs) {
                // p.code turns the spec's current value into source text, so the exported literal
                // follows the studio's live value rather than the default.
                if (spec.name().equals(param)) return p.code(spec);
            }
            // Any name not among this preset's specs falls back to the text "0", including a
            // misspelled name passed by an export lambda.
            return "0";
        }
    }

    /**
     * Keyed by preset name and filled only from the static block through add. LinkedHashMap keeps
     * insertion order, which all() and names() both expose.
     */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();

    static {
        /* ── Shapes ──
         * The base building blocks of UIBuilder. */

        add("Shapes", "rect",
                specs(DevParams.Spec.integer("w", 80), DevParams.Spec.integer("h", 40),
                        DevParams.Spec.argb("color", 0xCC2A3550)),
                (g, f, p, x, y, mx, my) -> UIBuilder.rect(g, x, y, p.i("w"), p.i("h"), p.argb("color")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.rect(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + s.codeOf(p, "color") + ");");

        // The box is the full w by h rectangle, so thickness never changes the measured bounds.
        add("Shapes", "outline",
                specs(DevParams.Spec.integer("w", 80), DevParams.Spec.integer("h", 40),
                        DevParams.Spec.integer("thickness", 1), DevParams.Spec.argb("color", 0xFFFFE45A)),
                (g, f, p, x, y, mx, my) -> UIBuilder.outline(g, x, y, p.i("w"), p.i("h"),
                        p.i("thickness"), p.argb("color")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.outline(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", "
                        + s.codeOf(p, "thickness") + ", " + s.codeOf(p, "color") + ");");

        // Colours are passed top first, then bottom, both here and in the exported call.
        add("Shapes", "gradient",
                specs(DevParams.Spec.integer("w", 80), DevParams.Spec.integer("h", 40),
                        DevParams.Spec.argb("top", 0xFF2C4470), DevParams.Spec.argb("bottom", 0xFF0B0F18)),
                (g, f, p, x, y, mx, my) -> UIBuilder.gradient(g, x, y, p.i("w"), p.i("h"),
                        p.argb("top"), p.argb("bottom")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.gradient(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", "
                        + s.codeOf(p, "top") + ", " + s.codeOf(p, "bottom") + ");");

        // Centred on the caret, with one extra pixel for the centre column. With radius 16 the box
        // is {-16, -16, 33, 33}.
        add("Shapes", "circle",
                specs(DevParams.Spec.integer("radius", 16), DevParams.Spec.argb("color", 0xFFE15767)),
                (g, f, p, x, y, mx, my) -> UIBuilder.circle(g, x, y, p.i("radius"), p.argb("color")),
                (f, p) -> new int[]{-p.i("radius"), -p.i("radius"), p.i("radius") * 2 + 1, p.i("radius") * 2 + 1},
                (p, x, y, s) -> "UIBuilder.circle(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "color") + ");");

        // The box uses the same formula as circle and ignores thickness. With radius 20 it is
        // {-20, -20, 41, 41}.
        add("Shapes", "ring",
                specs(DevParams.Spec.integer("radius", 20), DevParams.Spec.integer("thickness", 2),
                        DevParams.Spec.argb("color", 0xFFFFE45A)),
                (g, f, p, x, y, mx, my) -> UIBuilder.ring(g, x, y, p.i("radius"),
                        p.i("thickness"), p.argb("color")),
                (f, p) -> new int[]{-p.i("radius"), -p.i("radius"), p.i("radius") * 2 + 1, p.i("radius") * 2 + 1},
                (p, x, y, s) -> "UIBuilder.ring(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "thickness") + ", "
                        + s.codeOf(p, "color") + ");");

        // start and sweep are read as floats. The box is always the whole circle, whatever part of
        // it the sweep actually draws.
        add("Shapes", "arc",
                specs(DevParams.Spec.integer("radius", 20), DevParams.Spec.integer("thickness", 3),
                        DevParams.Spec.num("start", 0), DevParams.Spec.num("sweep", 270),
                        DevParams.Spec.argb("color", 0xFF6CD8FF)),
                (g, f, p, x, y, mx, my) -> UIBuilder.arc(g, x, y, p.i("radius"),
                        p.i("thickness"), p.f("start"), p.f("sweep"), p.argb("color")),
                (f, p) -> new int[]{-p.i("radius"), -p.i("radius"), p.i("radius") * 2 + 1, p.i("radius") * 2 + 1},
                (p, x, y, s) -> "UIBuilder.arc(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "thickness") + ", "
                        + s.codeOf(p, "start") + ", " + s.codeOf(p, "sweep") + ", "
                        + s.codeOf(p, "color") + ");");

        // The caret is the first vertex, and the other two are offsets added to it. The export
        // writes those offsets as literal numbers from p.i rather than through codeOf, so the
        // default output reads like "x + 30".
        add("Shapes", "triangle",
                specs(DevParams.Spec.integer("x2", 30), DevParams.Spec.integer("y2", 0),
                        DevParams.Spec.integer("x3", 15), DevParams.Spec.integer("y3", 26),
                        DevParams.Spec.argb("color", 0xFFE15767)),
                (g, f, p, x, y, mx, my) -> UIBuilder.triangle(g, x, y, x + p.i("x2"), y + p.i("y2"),
                        x + p.i("x3"), y + p.i("y3"), p.argb("color")),
                (f, p) -> {
                    // Compute relative bounds
                    int minX = Math.min(0, Math.min(p.i("x2"), p.i("x3")));
                    // Zero is included in every min and max because the caret itself is the first
                    // vertex.
                    int minY = Math.min(0, Math.min(p.i("y2"), p.i("y3")));
                    int maxX = Math.max(0, Math.max(p.i("x2"), p.i("x3")));
                    // The extremes are inclusive pixel coordinates, which is why one is added to
                    // each span below.
                    int maxY = Math.max(0, Math.max(p.i("y2"), p.i("y3")));
                    // With the defaults (30, 0) and (15, 26): minX 0, minY 0, maxX 30, maxY 26,
                    // giving the box {0, 0, 31, 27}.
                    return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
                },
                (p, x, y, s) -> "UIBuilder.triangle(graphics, " + x + ", " + y + ", "
                        + x + " + " + p.i("x2") + ", " + y + " + " + p.i("y2") + ", "
                        + x + " + " + p.i("x3") + ", " + y + " + " + p.i("y3") + ", "
                        + s.codeOf(p, "color") + ");");

        /* ── Text & media ──
         * Words, bitmaps, and item icons. */

        add("Text & Media", "text",
                specs(DevParams.Spec.text("text", "Text"),
                        DevParams.Spec.num("scale", 1.0), DevParams.Spec.argb("color", 0xFFE8F2FF),
                        DevParams.Spec.bool("shadow", true), DevParams.Spec.choice("align",
                        DevParams.Kind.ALIGN, "left")),
                (g, f, p, x, y, mx, my) -> UIBuilder.text(g, f, p.text("text"), x, y,
                        p.f("scale"), p.argb("color"), p.bool("shadow"), p.text("align")),
                (f, p) -> UIBuilder.textBox(f, p.text("text"), p.f("scale"), p.text("align")),
                (p, x, y, s) -> "UIBuilder.text(graphics, this.font, " + s.codeOf(p, "text") + ", "
                        + x + ", " + y + ", " + s.codeOf(p, "scale") + ", " + s.codeOf(p, "color") + ", "
                        + s.codeOf(p, "shadow") + ", " + s.codeOf(p, "align") + ");");

        // The texture spec is a resource id typed as text. u and v are floats, the region sizes
        // give the sampled area, and texture_w and texture_h give the full texture size. The
        // exported call wraps the id in ResourceLocation.parse.
        add("Text & Media", "image",
                specs(DevParams.Spec.text("texture", "trnightmare:textures/ability/shared/wip.png"),
                        DevParams.Spec.integer("w", 32), DevParams.Spec.integer("h", 32),
                        DevParams.Spec.num("u", 0), DevParams.Spec.num("v", 0),
                        DevParams.Spec.integer("region_w", 16), DevParams.Spec.integer("region_h", 16),
                        DevParams.Spec.integer("texture_w", 16), DevParams.Spec.integer("texture_h", 16)),
                (g, f, p, x, y, mx, my) -> {
                    // tryParse returns null for a malformed id, so a half-typed path draws nothing.
                    ResourceLocation tex = ResourceLocation.tryParse(p.text("texture"));
                    // The bounds still report w by h even on frames where nothing is drawn.
                    if (tex != null) {
                        // The arguments go in this order: destination position, destination size,
                        // UV origin, source region size, then full texture size.
                        UIBuilder.image(g, tex, x, y, p.i("w"), p.i("h"),
                                p.f("u"), p.f("v"), p.i("region_w"), p.i("region_h"),
                                p.i("texture_w"), p.i("texture_h"));
                    }
                },
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.image(graphics, ResourceLocation.parse("
                        + s.codeOf(p, "texture") + "), " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", "
                        + s.codeOf(p, "u") + ", " + s.codeOf(p, "v") + ", "
                        + s.codeOf(p, "region_w") + ", " + s.codeOf(p, "region_h") + ", "
                        + s.codeOf(p, "texture_w") + ", " + s.codeOf(p, "texture_h") + ");");

        // The item id goes through as a plain string. The box is a 16-pixel icon scaled and then
        // rounded, so scale 1.3 gives round(20.8) = 21, a 21 by 21 box.
        add("Text & Media", "item",
                specs(DevParams.Spec.text("item", "minecraft:diamond_sword"), DevParams.Spec.num("scale", 1.0)),
                (g, f, p, x, y, mx, my) -> UIBuilder.item(g, p.text("item"), x, y, p.f("scale")),
                (f, p) -> new int[]{0, 0, Math.round(16 * p.f("scale")), Math.round(16 * p.f("scale"))},
                (p, x, y, s) -> "UIBuilder.item(graphics, " + s.codeOf(p, "item") + ", "
                        + x + ", " + y + ", " + s.codeOf(p, "scale") + ");");

        /* ── Components ──
         * Every UIBuilder component, rendered through the SDK helper itself. */

        add("panel",
                specs(DevParams.Spec.integer("w", 160), DevParams.Spec.integer("h", 100),
                        DevParams.Spec.argb("frame", 0xFF2A3550), DevParams.Spec.argb("fill", 0xFF0F1524)),
                (g, f, p, x, y, mx, my) -> UIBuilder.panel(g, x, y, x + p.i("w"), y + p.i("h"),
                        p.argb("frame"), p.argb("fill")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.panel(graphics, " + x + ", " + y + ", " + x
                        + " + " + p.i("w") + ", " + y + " + " + p.i("h") + ", "
                        + s.codeOf(p, "frame") + ", " + s.codeOf(p, "fill") + ");");

        // The title is centred horizontally on the caret and the box is 9 pixels tall. For text 41
        // pixels wide, 41 / 2 truncates to 20, giving {-20, 0, 41, 9}.
        add("title", specs(DevParams.Spec.text("text", "Title")),
                (g, f, p, x, y, mx, my) -> UIBuilder.title(g, f, Component.literal(p.text("text")), x, y),
                (f, p) -> new int[]{-f.width(p.text("text")) / 2, 0, f.width(p.text("text")), 9},
                (p, x, y, s) -> "UIBuilder.title(graphics, this.font, Component.literal("
                        + s.codeOf(p, "text") + "), " + x + ", " + y + ");");

        // The label is left-aligned at the caret, so the box runs from the caret across the text
        // width and is 9 pixels tall.
        add("label", specs(DevParams.Spec.text("text", "Label"), DevParams.Spec.argb("color", 0xFFE8F2FF)),
                (g, f, p, x, y, mx, my) -> UIBuilder.label(g, f, Component.literal(p.text("text")), x, y, p.argb("color")),
                (f, p) -> new int[]{0, 0, f.width(p.text("text")), 9},
                (p, x, y, s) -> "UIBuilder.label(graphics, this.font, Component.literal("
                        + s.codeOf(p, "text") + "), " + x + ", " + y + ", " + s.codeOf(p, "color") + ");");

        // The right edge is passed as the absolute x + w, not as a width, and the row's own y is
        // passed again as the last argument. The studio mouse is forwarded for hover, while the
        // export writes the names mouseX and mouseY literally, so the pasted code needs both in
        // scope.
        add("row",
                specs(DevParams.Spec.integer("w", 150), DevParams.Spec.integer("h", 12),
                        DevParams.Spec.text("text", "Row"), DevParams.Spec.text("detail", "x1"),
                        DevParams.Spec.bool("selected", false)),
                (g, f, p, x, y, mx, my) -> UIBuilder.row(g, f, x, y, x + p.i("w"), p.i("h"), p.text("text"), p.text("detail"), p.bool("selected"), mx, my, y),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.row(graphics, this.font, " + x + ", " + y + ", " + x
                        + " + " + p.i("w") + ", " + p.i("h") + ", " + s.codeOf(p, "text")
                        + ", " + s.codeOf(p, "detail") + ", " + s.codeOf(p, "selected")
                        + ", mouseX, mouseY, " + y + ");");

        // The box reaches one pixel past half on every side. With half 1 it is {-2, -2, 5, 5}.
        add("dot",
                specs(DevParams.Spec.integer("half", 1), DevParams.Spec.argb("color", 0xFFFFFFFF)),
                (g, f, p, x, y, mx, my) -> UIBuilder.dot(g, x, y, p.i("half"), p.argb("color")),
                (f, p) -> new int[]{-p.i("half") - 1, -p.i("half") - 1, p.i("half") * 2 + 3, p.i("half") * 2 + 3},
                (p, x, y, s) -> "UIBuilder.dot(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "half") + ", " + s.codeOf(p, "color") + ");");

        // A fixed 13 by 13 box centred on the caret, whatever the yaw.
        add("marker",
                specs(DevParams.Spec.num("yaw", 0), DevParams.Spec.argb("body", 0xFFFFC23C),
                        DevParams.Spec.argb("heading", 0xFFFF5A3C)),
                (g, f, p, x, y, mx, my) -> UIBuilder.headingMarker(g, x, y, p.f("yaw"),
                        p.argb("body"), p.argb("heading")),
                (f, p) -> new int[]{-6, -6, 13, 13},
                (p, x, y, s) -> "UIBuilder.headingMarker(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "yaw") + ", " + s.codeOf(p, "body") + ", " + s.codeOf(p, "heading") + ");");

        // Both corners are absolute, x + w and y + h. progress is a float, with a default of 0.5.
        add("progress",
                specs(DevParams.Spec.integer("w", 120), DevParams.Spec.integer("h", 6),
                        DevParams.Spec.num("progress", 0.5), DevParams.Spec.argb("bar", 0xFF6CD8FF)),
                (g, f, p, x, y, mx, my) -> UIBuilder.progressBar(g, x, y, x + p.i("w"), y + p.i("h"),
                        p.f("progress"), p.argb("bar")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.progressBar(graphics, " + x + ", " + y + ", " + x
                        + " + " + p.i("w") + ", " + y + " + " + p.i("h") + ", "
                        + s.codeOf(p, "progress") + ", " + s.codeOf(p, "bar") + ");");

        // The box sits 12 pixels right of and 12 above the caret and is 26 pixels tall. Its width
        // is the wider of the two lines plus 8, so widths 40 and 35 give {12, -12, 48, 26}.
        add("tooltip",
                specs(DevParams.Spec.text("text", "Tooltip"), DevParams.Spec.text("detail", "Details")),
                (g, f, p, x, y, mx, my) -> UIBuilder.tooltip(g, f, x, y, Component.literal(p.text("text")), Component.literal(p.text("detail")).withStyle(s -> s.withColor(0x9FB4CC))),
                (f, p) -> new int[]{12, -12, Math.max(f.width(p.text("text")), f.width(p.text("detail"))) + 8, 26},
                (p, x, y, s) -> "UIBuilder.tooltip(graphics, this.font, " + x + ", " + y
                        + ", Component.literal(" + s.codeOf(p, "text") + "), Component.literal("
                        + s.codeOf(p, "detail") + "));");

        // A new Viewport is built on every frame with the constants 0.125F and 8.0F, given its
        // bounds and drawn only through frame. The exported chain is the same one.
        add("viewport", specs(DevParams.Spec.integer("w", 200), DevParams.Spec.integer("h", 120)),
                (g, f, p, x, y, mx, my) -> new UIBuilder.Viewport(0.125F, 8.0F)
                        .bounds(x, y, x + p.i("w"), y + p.i("h"))
                        .frame(g),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "new UIBuilder.Viewport(0.125F, 8.0F).bounds(" + x
                        + ", " + y + ", " + x + " + " + p.i("w") + ", " + y
                        + " + " + p.i("h") + ").frame(graphics);");

        // backdrop takes no position, so the render moves the pose to the caret instead. The
        // export emits this.width and this.height for the size and no translation, so the w and h
        // specs affect only the preview.
        add("backdrop",
                specs(DevParams.Spec.integer("w", 320), DevParams.Spec.integer("h", 200),
                        DevParams.Spec.argb("color", 0xFF0B0F18)),
                (g, f, p, x, y, mx, my) -> {
                    // Translate so the backdrop draws at the preview position
                    g.pose().pushPose();
                    // Moves the origin to the caret, with z left at 0.
                    g.pose().translate(x, y, 0);
                    // Sizes are read from the w and h specs, and drawing happens in the translated
                    // space.
                    UIBuilder.backdrop(g, p.i("w"), p.i("h"), p.argb("color"));
                    // Must pair with the pushPose above. Without it, the translation would stay on
                    // the pose stack and shift everything drawn after this preset.
                    g.pose().popPose();
                },
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.backdrop(graphics, this.width, this.height, "
                        + s.codeOf(p, "color") + ");");

        // The text ends at the caret, so the box extends to the left by the text width.
        add("right_label", specs(DevParams.Spec.text("text", "Right"),
                        DevParams.Spec.argb("color", 0xFF9FB4CC)),
                (g, f, p, x, y, mx, my) -> UIBuilder.rightLabel(g, f, p.text("text"), x, y, p.argb("color")),
                (f, p) -> new int[]{-f.width(p.text("text")), 0, f.width(p.text("text")), 9},
                (p, x, y, s) -> "UIBuilder.rightLabel(graphics, this.font, "
                        + s.codeOf(p, "text") + ", " + x + ", " + y + ", "
                        + s.codeOf(p, "color") + ");");

        // Argument order is text, left x, right x (the caret plus w), then y. The box is w wide
        // and 9 pixels tall.
        add("section", specs(DevParams.Spec.text("text", "Section"), DevParams.Spec.integer("w", 160)),
                (g, f, p, x, y, mx, my) -> UIBuilder.section(g, f, Component.literal(p.text("text")), x, x + p.i("w"), y),
                (f, p) -> new int[]{0, 0, p.i("w"), 9},
                (p, x, y, s) -> "UIBuilder.section(graphics, this.font, Component.literal("
                        + s.codeOf(p, "text") + "), " + x + ", " + x + " + " + p.i("w")
                        + ", " + y + ");");

        // The box is centred on the caret, is the text width plus 8 wide, and runs from 2 above
        // the caret for 12 rows. For text 30 wide, -(38) / 2 gives {-19, -2, 38, 12}.
        add("status", specs(DevParams.Spec.text("text", "Status"), DevParams.Spec.argb("color", 0xFFFFE45A)),
                (g, f, p, x, y, mx, my) -> UIBuilder.status(g, f, Component.literal(p.text("text")), x, y, p.argb("color")),
                (f, p) -> new int[]{-(f.width(p.text("text")) + 8) / 2, -2, f.width(p.text("text")) + 8, 12},
                (p, x, y, s) -> "UIBuilder.status(graphics, this.font, Component.literal("
                        + s.codeOf(p, "text") + "), " + x + ", " + y + ", "
                        + s.codeOf(p, "color") + ");");

        // The colour spec is built with Spec.color but read through p.argb. The box adds a
        // one-pixel border, so size 8 gives {-1, -1, 10, 10}.
        add("swatch", specs(DevParams.Spec.integer("size", 8), DevParams.Spec.color("color", 0xFF5A3C)),
                (g, f, p, x, y, mx, my) -> UIBuilder.swatch(g, x, y, p.i("size"), p.argb("color")),
                (f, p) -> new int[]{-1, -1, p.i("size") + 2, p.i("size") + 2},
                (p, x, y, s) -> "UIBuilder.swatch(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "size") + ", " + s.codeOf(p, "color") + ");");

        // The box reaches one pixel past the radius on each side. Radius 3 gives {-4, -4, 9, 9}.
        add("diamond", specs(DevParams.Spec.integer("radius", 3), DevParams.Spec.argb("color", 0xFFFFC23C)),
                (g, f, p, x, y, mx, my) -> UIBuilder.diamond(g, x, y, p.i("radius"), p.argb("color")),
                (f, p) -> new int[]{-p.i("radius") - 1, -p.i("radius") - 1, p.i("radius") * 2 + 3, p.i("radius") * 2 + 3},
                (p, x, y, s) -> "UIBuilder.diamond(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "color") + ");");

        // A fresh widget with a no-op action is built on every frame and rendered with partial
        // tick 0. selected and enabled are applied before render. The export wraps the call in
        // addRenderableWidget so the pasted code registers the widget on the screen.
        add("button",
                specs(DevParams.Spec.integer("w", 80), DevParams.Spec.integer("h", 16),
                        DevParams.Spec.text("text", "Button"), DevParams.Spec.bool("selected", false),
                        DevParams.Spec.bool("enabled", true)),
                (g, f, p, x, y, mx, my) -> UIBuilder.button(x, y, p.i("w"), p.i("h"),
                                Component.literal(p.text("text")), () -> {})
                        .selected(p.bool("selected")).enabled(p.bool("enabled")).render(g, mx, my, 0F),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "addRenderableWidget(UIBuilder.button(" + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", Component.literal("
                        + s.codeOf(p, "text") + "), () -> {}).selected("
                        + s.codeOf(p, "selected") + ").enabled(" + s.codeOf(p, "enabled") + "));");

        // Same pattern as button: a new field with an ignored change callback is built and
        // rendered on every frame. The text spec defaults to empty.
        add("field", specs(DevParams.Spec.integer("w", 120), DevParams.Spec.integer("h", 16), DevParams.Spec.text("text", "")),
                (g, f, p, x, y, mx, my) -> UIBuilder.field(f, x, y, p.i("w"), p.i("h"), p.text("text"), value -> {}).render(g, mx, my, 0F),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "addRenderableWidget(UIBuilder.field(this.font, " + x + ", "
                        + y + ", " + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", "
                        + s.codeOf(p, "text") + ", value -> {}));");

        // The size comes from the static ColorPicker.width(alpha) and height(), so the bounds
        // depend only on the alpha flag. The picker is rebuilt on every frame with a no-op
        // callback.
        add("color_picker", specs(DevParams.Spec.argb("color", 0xFFFF5A3C), DevParams.Spec.bool("alpha", true)),
                (g, f, p, x, y, mx, my) -> new UIBuilder.ColorPicker(x, y, p.argb("color"),
                        p.bool("alpha"), argb -> {}).render(g, f),
                (f, p) -> new int[]{0, 0, UIBuilder.ColorPicker.width(p.bool("alpha")), UIBuilder.ColorPicker.height()},
                (p, x, y, s) -> "new UIBuilder.ColorPicker(" + x + ", " + y + ", "
                        + s.codeOf(p, "color") + ", " + s.codeOf(p, "alpha")
                        + ", argb -> {}).render(graphics, this.font);");

        /* ── Chrome ──
         * Panels, cards and small frames. */

        add("edged_panel",
                specs(DevParams.Spec.integer("w", 200), DevParams.Spec.integer("h", 140),
                        DevParams.Spec.argb("fill", 0xD00A0B12), DevParams.Spec.argb("edge", 0xFFE15767),
                        DevParams.Spec.argb("inner", 0xD1080910),
                        DevParams.Spec.argb("header", 0x251D0B10)),
                (g, f, p, x, y, mx, my) -> UIBuilder.edgedPanel(g, x, y, p.i("w"), p.i("h"),
                        p.argb("fill"), p.argb("edge"), p.argb("inner"), p.argb("header")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.edgedPanel(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + s.codeOf(p, "fill")
                        + ", " + s.codeOf(p, "edge") + ", " + s.codeOf(p, "inner") + ", "
                        + s.codeOf(p, "header") + ");");

        // Like every preset added through the two-argument add, card goes into the Components
        // group despite the heading above it.
        add("card",
                specs(DevParams.Spec.integer("w", 90), DevParams.Spec.integer("h", 58),
                        DevParams.Spec.argb("fill", 0xD012141E),
                        DevParams.Spec.argb("edge", 0xFFE15767)),
                (g, f, p, x, y, mx, my) -> UIBuilder.card(g, x, y, p.i("w"), p.i("h"),
                        p.argb("fill"), p.argb("edge")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.card(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + s.codeOf(p, "fill")
                        + ", " + s.codeOf(p, "edge") + ");");

        // The box is the plain w by h rectangle from the caret, and fill and edge are passed in
        // that order.
        add("strip_row",
                specs(DevParams.Spec.integer("w", 150), DevParams.Spec.integer("h", 14),
                        DevParams.Spec.argb("fill", 0xB2141620),
                        DevParams.Spec.argb("edge", 0x664A1E28)),
                (g, f, p, x, y, mx, my) -> UIBuilder.stripRow(g, x, y, p.i("w"), p.i("h"),
                        p.argb("fill"), p.argb("edge")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.stripRow(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + s.codeOf(p, "fill")
                        + ", " + s.codeOf(p, "edge") + ");");

        // Top-left at the caret, with fill, then inner, as the colour pair.
        add("search_box",
                specs(DevParams.Spec.integer("w", 150), DevParams.Spec.integer("h", 18),
                        DevParams.Spec.argb("fill", 0xC1141620),
                        DevParams.Spec.argb("inner", 0xE1080910)),
                (g, f, p, x, y, mx, my) -> UIBuilder.searchBox(g, x, y, p.i("w"), p.i("h"),
                        p.argb("fill"), p.argb("inner")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.searchBox(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + s.codeOf(p, "fill")
                        + ", " + s.codeOf(p, "inner") + ");");

        // A square box of size by size with its corner at the caret.
        add("icon_frame",
                specs(DevParams.Spec.integer("size", 18),
                        DevParams.Spec.argb("fill", 0xAA0C0D11),
                        DevParams.Spec.argb("edge", 0x664A1E28)),
                (g, f, p, x, y, mx, my) -> UIBuilder.iconFrame(g, x, y, p.i("size"),
                        p.argb("fill"), p.argb("edge")),
                (f, p) -> new int[]{0, 0, p.i("size"), p.i("size")},
                (p, x, y, s) -> "UIBuilder.iconFrame(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "size") + ", " + s.codeOf(p, "fill") + ", "
                        + s.codeOf(p, "edge") + ");");

        // The box is a fixed 2 pixels wide and h tall. visible, start and total are passed through
        // unchanged, and the defaults show 6 entries starting at 2 of 14.
        add("scroll_indicator",
                specs(DevParams.Spec.integer("h", 100), DevParams.Spec.integer("visible", 6),
                        DevParams.Spec.integer("start", 2), DevParams.Spec.integer("total", 14),
                        DevParams.Spec.argb("track", 0x551E202A),
                        DevParams.Spec.argb("thumb", 0xFFE15767)),
                (g, f, p, x, y, mx, my) -> UIBuilder.scrollIndicator(g, x, y, p.i("h"),
                        p.i("visible"), p.i("start"), p.i("total"), p.argb("track"), p.argb("thumb")),
                (f, p) -> new int[]{0, 0, 2, p.i("h")},
                (p, x, y, s) -> "UIBuilder.scrollIndicator(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "h") + ", " + s.codeOf(p, "visible") + ", "
                        + s.codeOf(p, "start") + ", " + s.codeOf(p, "total") + ", "
                        + s.codeOf(p, "track") + ", " + s.codeOf(p, "thumb") + ");");

        // Uses the studio mouse for hover, like row. The export writes mouseX and mouseY by name,
        // followed by the three colours in edge, text, active_text order.
        add("preset_button",
                specs(DevParams.Spec.integer("size", 14), DevParams.Spec.integer("number", 1),
                        DevParams.Spec.bool("selected", false), DevParams.Spec.bool("active", true),
                        DevParams.Spec.argb("edge", 0xFFE15767),
                        DevParams.Spec.argb("text", 0xFFF8ECEC),
                        DevParams.Spec.argb("active_text", 0xFF98F0B7)),
                (g, f, p, x, y, mx, my) -> UIBuilder.presetButton(g, f, x, y, p.i("size"),
                        p.i("number"), p.bool("selected"), p.bool("active"), mx, my,
                        p.argb("edge"), p.argb("text"), p.argb("active_text")),
                (f, p) -> new int[]{0, 0, p.i("size"), p.i("size")},
                (p, x, y, s) -> "UIBuilder.presetButton(graphics, this.font, " + x + ", " + y + ", "
                        + s.codeOf(p, "size") + ", " + s.codeOf(p, "number") + ", "
                        + s.codeOf(p, "selected") + ", " + s.codeOf(p, "active")
                        + ", mouseX, mouseY, " + s.codeOf(p, "edge") + ", " + s.codeOf(p, "text")
                        + ", " + s.codeOf(p, "active_text") + ");");

        /* ── Effects & motif widgets ──
         * Scanlines, rings, spokes and the living-eye sigil. */

        add("scanlines", specs(DevParams.Spec.integer("w", 320), DevParams.Spec.integer("h", 200),
                        DevParams.Spec.color("color", 0x08070A)),
                (g, f, p, x, y, mx, my) -> UIBuilder.scanlines(g, x, y, x + p.i("w"), y + p.i("h"),
                        System.currentTimeMillis(), p.argb("color")),
                (f, p) -> new int[]{0, 0, p.i("w"), p.i("h")},
                (p, x, y, s) -> "UIBuilder.scanlines(graphics, " + x + ", " + y + ", " + x + " + "
                        + p.i("w") + ", " + y + " + " + p.i("h")
                        + ", System.currentTimeMillis(), " + s.codeOf(p, "color") + ");");

        // The box is twice the radius with no extra centre pixel. Radius 64 gives {-64, -64, 128,
        // 128}.
        add("glow_square", specs(DevParams.Spec.integer("radius", 64),
                        DevParams.Spec.argb("color", 0x185A111A)),
                (g, f, p, x, y, mx, my) -> UIBuilder.glowSquare(g, x, y, p.i("radius"), p.argb("color")),
                (f, p) -> new int[]{-p.i("radius"), -p.i("radius"), p.i("radius") * 2, p.i("radius") * 2},
                (p, x, y, s) -> "UIBuilder.glowSquare(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "color") + ");");

        // The render rotates by spin(p), and the export writes the same formula inline so the
        // pasted ring turns at the same rate. Thickness is added to the span, so radius 80 and
        // thickness 1 give {-80, -80, 161, 161}.
        add("dotted_ring",
                specs(DevParams.Spec.integer("radius", 80), DevParams.Spec.integer("thickness", 1),
                        DevParams.Spec.argb("color", 0x77E15767), DevParams.Spec.num("spin", 20),
                        DevParams.Spec.num("opacity", 0.8)),
                (g, f, p, x, y, mx, my) -> UIBuilder.dottedRing(g, x, y, p.i("radius"),
                        p.i("thickness"), p.argb("color"), spin(p), p.f("opacity")),
                (f, p) -> new int[]{-p.i("radius"), -p.i("radius"), p.i("radius") * 2 + p.i("thickness"),
                        p.i("radius") * 2 + p.i("thickness")},
                (p, x, y, s) -> "UIBuilder.dottedRing(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "radius") + ", " + s.codeOf(p, "thickness") + ", "
                        + s.codeOf(p, "color") + ", (System.currentTimeMillis() % 360000L)"
                        + " / 1000.0D * " + s.codeOf(p, "spin") + ", " + s.codeOf(p, "opacity") + ");");

        // The box comes from the outer radius only. Example: outer 126 gives {-126, -126, 253,
        // 253}, the same vertical extent eye_sigil reports.
        add("spokes",
                specs(DevParams.Spec.integer("inner", 34), DevParams.Spec.integer("outer", 126),
                        DevParams.Spec.integer("step", 22), DevParams.Spec.argb("color", 0x44FF6370),
                        DevParams.Spec.num("spin", -14)),
                (g, f, p, x, y, mx, my) -> UIBuilder.spokes(g, x, y, p.i("inner"), p.i("outer"),
                        spin(p), p.i("step"), p.argb("color")),
                (f, p) -> new int[]{-p.i("outer"), -p.i("outer"), p.i("outer") * 2 + 1, p.i("outer") * 2 + 1},
                (p, x, y, s) -> "UIBuilder.spokes(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "inner") + ", " + s.codeOf(p, "outer")
                        + ", (System.currentTimeMillis() % 360000L) / 1000.0D * "
                        + s.codeOf(p, "spin") + ", " + s.codeOf(p, "step") + ", "
                        + s.codeOf(p, "color") + ");");

        // The box covers the caret and the endpoint in either direction. dx -60 and dy 20 give
        // {-60, 0, 61, 21}.
        add("line", specs(DevParams.Spec.integer("dx", 60), DevParams.Spec.integer("dy", 20),
                        DevParams.Spec.argb("color", 0xFFFFFFFF)),
                (g, f, p, x, y, mx, my) -> UIBuilder.line(g, x, y, x + p.i("dx"), y + p.i("dy"),
                        p.argb("color")),
                (f, p) -> new int[]{Math.min(0, p.i("dx")),
                        Math.min(0, p.i("dy")),
                        Math.abs(p.i("dx")) + 1, Math.abs(p.i("dy")) + 1},
                (p, x, y, s) -> "UIBuilder.line(graphics, " + x + ", " + y + ", " + x + " + "
                        + p.i("dx") + ", " + y + " + " + p.i("dy") + ", "
                        + s.codeOf(p, "color") + ");");

        // The eye is centred on the caret, and openness(p) picks between a live blink and the
        // authored value. The defaults w 108 and h 36 give {-54, -19, 109, 39}.
        add("eye",
                specs(DevParams.Spec.integer("w", 108), DevParams.Spec.integer("h", 36),
                        DevParams.Spec.num("openness", 1), DevParams.Spec.bool("blink", true),
                        DevParams.Spec.argb("sclera", 0xFFE7D9DA),
                        DevParams.Spec.argb("lid", 0xEE080507),
                        DevParams.Spec.argb("edge", 0xFFBE3D49)),
                (g, f, p, x, y, mx, my) -> UIBuilder.eye(g, x, y, p.i("w"), p.i("h"),
                        openness(p), p.argb("sclera"), p.argb("lid"), p.argb("edge")),
                (f, p) -> new int[]{-p.i("w") / 2, -p.i("h") / 2 - 1, p.i("w") + 1, p.i("h") + 3},
                (p, x, y, s) -> "UIBuilder.eye(graphics, " + x + ", " + y + ", "
                        + s.codeOf(p, "w") + ", " + s.codeOf(p, "h") + ", " + opennessCode(p, s)
                        + ", " + s.codeOf(p, "sclera") + ", " + s.codeOf(p, "lid") + ", "
                        + s.codeOf(p, "edge") + ");");

        // A fixed box, {-22, -12, 45, 25}, whatever the colours or openness.
        add("eye_core",
                specs(DevParams.Spec.num("openness", 1), DevParams.Spec.bool("blink", true),
                        DevParams.Spec.argb("iris", 0xFFB31722), DevParams.Spec.argb("pupil", 0xFF7E1016)),
                (g, f, p, x, y, mx, my) -> UIBuilder.eyeCore(g, x, y, openness(p),
                        p.argb("iris"), p.argb("pupil")),
                (f, p) -> new int[]{-22, -12, 45, 25},
                (p, x, y, s) -> "UIBuilder.eyeCore(graphics, " + x + ", " + y + ", " + opennessCode(p, s)
                        + ", " + s.codeOf(p, "iris") + ", " + s.codeOf(p, "pupil") + ");");

        // Rendering goes to eyeSigil. Horizontally, the side eyes sit at ±116 and are 44 wide,
        // reaching 116 + 22 = 138 each way, so 277 wide. Vertically, the box matches the spokes'
        // outer radius of 126. The export emits several statements joined by newlines, sharing one
        // local time variable.
        add("eye_sigil",
                specs(DevParams.Spec.argb("ring_outer", 0x66C53A49), DevParams.Spec.argb("ring_middle", 0x55F3D9DA),
                        DevParams.Spec.argb("ring_inner", 0x77E15767), DevParams.Spec.argb("spokes", 0x44FF6370),
                        DevParams.Spec.argb("sclera", 0xFFE7D9DA), DevParams.Spec.argb("lid", 0xEE080507),
                        DevParams.Spec.argb("edge", 0xFFBE3D49), DevParams.Spec.argb("iris", 0xFFB31722),
                        DevParams.Spec.argb("pupil", 0xFF7E1016)),
                (g, f, p, x, y, mx, my) -> eyeSigil(g, p, x, y),
                (f, p) -> new int[]{-138, -126, 277, 253},
                // Same composite as eyeSigil, so the exported code agrees with the preview.
                (p, x, y, s) -> "long time = System.currentTimeMillis();\n"
                        + "UIBuilder.dottedRing(graphics, " + x + ", " + y
                        + ", 122, 2, " + s.codeOf(p, "ring_outer") + ", (time % 15000L) * 0.028D, 0.62F);\n"
                        + "UIBuilder.dottedRing(graphics, " + x + ", " + y
                        + ", 102, 1, " + s.codeOf(p, "ring_middle") + ", (time % 22000L) * -0.014D, 0.5F);\n"
                        + "UIBuilder.dottedRing(graphics, " + x + ", " + y
                        + ", 82, 1, " + s.codeOf(p, "ring_inner") + ", (time % 15000L) * 0.014D, 0.8F);\n"
                        + "UIBuilder.spokes(graphics, " + x + ", " + y
                        + ", 34, 126, (time % 22000L) * -0.014D, 22, " + s.codeOf(p, "spokes") + ");\n"
                        + "UIBuilder.eye(graphics, " + x + " - 116, " + y
                        + " + 18, 44, 16, UIBuilder.blink(time, 0.18F), "
                        + s.codeOf(p, "sclera") + ", " + s.codeOf(p, "lid") + ", " + s.codeOf(p, "edge") + ");\n"
                        + "UIBuilder.eye(graphics, " + x + " + 116, " + y
                        + " + 18, 44, 16, UIBuilder.blink(time, 0.18F), "
                        + s.codeOf(p, "sclera") + ", " + s.codeOf(p, "lid") + ", " + s.codeOf(p, "edge") + ");\n"
                        + "UIBuilder.eye(graphics, " + x + ", " + y
                        + ", 108, 36, UIBuilder.blink(time, 0.0F), "
                        + s.codeOf(p, "sclera") + ", " + s.codeOf(p, "lid") + ", " + s.codeOf(p, "edge") + ");\n"
                        + "UIBuilder.eyeCore(graphics, " + x + ", " + y
                        + ", UIBuilder.blink(time, 0.0F), " + s.codeOf(p, "iris") + ", "
                        + s.codeOf(p, "pupil") + ");");
    }

    /**
     * A private constructor, so the class is used only through its static members.
     */
    private UiPresets() {
    }

    // Various accessors

    /** Returns a preset by name, or null when unknown */
    public static Preset get(String name) {
        // A plain map lookup: it returns null for unknown names and does no fallback.
        return PRESETS.get(name);
    }

    /** All presets in registration order */
    public static Collection<Preset> all() {
        // Returns the map's live values view, which iterates in registration order.
        return PRESETS.values();
    }

    /** All preset names in registration order */
    public static List<String> names() {
        // Copies the keys into a new list, so callers can change the result without touching the
        // registry.
        return new ArrayList<>(PRESETS.keySet());
    }

    // Helpers for defining presets

    private static List<DevParams.Spec> specs(DevParams.Spec... extra) {
        // Every preset's spec list starts with the anchor "c" and integer x and y, both defaulting
        // to 0. It is wrapped in an ArrayList because List.of is immutable and more specs are
        // appended next.
        List<DevParams.Spec> out = new ArrayList<>(List.of(
                DevParams.Spec.anchor("c"),
                DevParams.Spec.integer("x", 0), DevParams.Spec.integer("y", 0)));
        // The preset's own specs come after the shared three, in the order given.
        out.addAll(List.of(extra));
        // The caller receives its own mutable list, which the Preset record then holds.
        return out;
    }

    private static void add(String name, List<DevParams.Spec> specs, Render render,
                            Bounds bounds, Export export) {
        // Presets registered without a group default to "Components".
        add("Components", name, specs, render, bounds, export);
    }

    private static void add(String group, String name, List<DevParams.Spec> specs, Render render,
                            Bounds bounds, Export export) {
        // Names must be unique across all groups, because the map key is the name alone.
        if (PRESETS.containsKey(name)) {
            // Since this runs during static initialisation, a duplicate makes class loading fail
            // with ExceptionInInitializerError.
            throw new IllegalStateException("Duplicate dev studio UI preset: " + name);
        }
        // Insertion order here fixes the order seen by all() and names().
        PRESETS.put(name, new Preset(name, group, specs, render, bounds, export));
    }

    /** Current rotation: elapsed seconds (wrapping every 360 s) times the "spin" rate. */
    private static double spin(DevParams p) {
        // % binds first, then / and * from left to right. The time wraps to 0..359999 ms, becomes
        // 0..359.999 seconds and is scaled by spin, so 90 s with spin 20 gives 1800.
        return System.currentTimeMillis() % 360000L / 1000.0D * p.f("spin");
    }

    /** The eye's openness: live blink when the "blink" flag is set, else the authored value. */
    private static float openness(DevParams p) {
        // Samples the clock on every call, with a blink offset of 0. When the flag is off, the
        // authored float is used as is.
        return p.bool("blink") ? UIBuilder.blink(System.currentTimeMillis(), 0F) : p.f("openness");
    }

    /** The openness argument exactly as the call site should write it (blink = live call). */
    private static String opennessCode(DevParams p, Preset s) {
        // Must produce the same expression the render path uses in each mode, so the exported call
        // behaves like the preview.
        return p.bool("blink") ? "UIBuilder.blink(System.currentTimeMillis(), 0.0F)" : s.codeOf(p, "openness");
    }

    /**
     * The full living-eye sigil composite: three dotted rings, the spokes, two smaller side eyes
     * with a blink offset of 0.18, and the main eye with its core.
     */
    private static void eyeSigil(GuiGraphics g, DevParams p, int x, int y) {
        // One clock sample drives every layer, so all the rings, spokes and eyes share the same
        // phase within a frame.
        long time = System.currentTimeMillis();
        // The outer ring has radius 122 and thickness 2. Its angle is (time % 15000) * 0.028,
        // since % and * group left to right; remainder 10000 gives 280.
        UIBuilder.dottedRing(g, x, y, 122, 2, p.argb("ring_outer"),
                time % 15000L * 0.028D, 0.62F);
        // A negative rate turns the middle ring the other way, on a 22000 ms cycle.
        UIBuilder.dottedRing(g, x, y, 102, 1, p.argb("ring_middle"),
                time % 22000L * -0.014D, 0.5F);
        // The inner ring uses the same 15000 ms cycle as the outer one at half its rate.
        UIBuilder.dottedRing(g, x, y, 82, 1, p.argb("ring_inner"),
                time % 15000L * 0.014D, 0.8F);
        // Spokes run from radius 34 to 126 with step 22. They share the middle ring's cycle and
        // rate, so the two turn together.
        UIBuilder.spokes(g, x, y, 34, 126, time % 22000L * -0.014D, 22, p.argb("spokes"));

        // A single value for both side eyes, so they blink together, offset by 0.18 from the main
        // eye.
        float side = UIBuilder.blink(time, 0.18F);
        // The side eyes mirror each other at 116 pixels either side, 18 below the centre, each 44
        // by 16.
        UIBuilder.eye(g, x - 116, y + 18, 44, 16, side, p.argb("sclera"),
                p.argb("lid"), p.argb("edge"));
        // Same colours and openness as the left eye. Only the x offset differs.
        UIBuilder.eye(g, x + 116, y + 18, 44, 16, side, p.argb("sclera"),
                p.argb("lid"), p.argb("edge"));

        // The main blink uses offset 0, matching what the export writes.
        float main = UIBuilder.blink(time, 0F);
        // The main eye is drawn after the rings and spokes, so it sits on top of them.
        UIBuilder.eye(g, x, y, 108, 36, main, p.argb("sclera"), p.argb("lid"), p.argb("edge"));
        // Drawn last with the same openness as the main eye, so the core opens and closes with it.
        UIBuilder.eyeCore(g, x, y, main, p.argb("iris"), p.argb("pupil"));
    }
}
