package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The screen half of the builder: holds the widget elements and draws the
 * visible ones over the world. Edited by {@link DevStudioScreen}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class UiStudio {
    /** Insertion-ordered: draw order follows insertion (later draws on top). */
    static final Map<String, DevElement> ELEMENTS = new LinkedHashMap<>();
    /**
     * Whether the HUD overlay draws.
     */
    private static boolean showing;
    /**
     * Set by requestStudio() and cleared once the editor screen opens.
     */
    private static boolean openEditor;
    /**
     * Never reset, not even by clear(), so generated ids keep climbing.
     */
    private static int counter;

    private UiStudio() {}

    public static DevElement add(String id, UiPresets.Preset preset) {
        // Screen widgets use neither anchor nor facing vectors; position comes from the x/y/anchor
        // params instead.
        DevElement element = new DevElement(id, preset.name(), Vec3.ZERO, Vec3.ZERO, DevParams.defaults(preset.specs()));
        ELEMENTS.put(id, element);
        return element;
    }

    public static String nextId(String preset) {
        String id;
        do {
            id = preset + "_" + ++counter;
        } while (ELEMENTS.containsKey(id));
        return id;
    }

    public static DevElement get(String id) {
        return ELEMENTS.get(id);
    }

    public static List<DevElement> all() {
        return new ArrayList<>(ELEMENTS.values());
    }

    public static boolean remove(String id) {
        return ELEMENTS.remove(id) != null;
    }

    public static void clear() {
        ELEMENTS.clear();
    }

    /** Re-key an element, preserving its draw position. */
    public static boolean rename(String id, String newId) {
        // Renaming to the same id returns false, since newId already exists.
        if (!ELEMENTS.containsKey(id) || ELEMENTS.containsKey(newId) || newId.isBlank()) {
            return false;
        }
        // The map is rebuilt in order so the renamed element keeps its draw slot.
        List<DevElement> renamed = new ArrayList<>();
        for (DevElement element : ELEMENTS.values()) {
            renamed.add(element.id.equals(id) ? element.copy(newId) : element);
        }
        replace(renamed);
        return true;
    }

    public static void replace(List<DevElement> elements) {
        ELEMENTS.clear();
        for (DevElement element : elements) {
            ELEMENTS.put(element.id, element);
        }
    }

    public static void showing(boolean value) {
        showing = value;
    }

    public static boolean showing() {
        return showing;
    }

    /** Ask the client tick loop to open the editor once no screen is open. */
    public static void requestStudio() {
        // Only sets a flag. The screen is opened by onClientTick once no other screen is open.
        openEditor = true;
    }

    /** Resolve an element's position at the given GUI size: anchor base plus
     *  the x/y offset. */
    public static int[] origin(DevParams p, int width, int height) {
        // The first letter picks the row (t/c/b) and the second the column (l/c/r); "c" alone is
        // the centre. Any other value anchors top-left. For example, "br" at 320x240 with x=-10,
        // y=-20 gives (310,220).
        int ox = switch (p.text("anchor")) {
            case "tc", "c", "bc" -> width / 2;
            case "tr", "cr", "br" -> width;
            default -> 0;
        };
        int oy = switch (p.text("anchor")) {
            case "cl", "c", "cr" -> height / 2;
            case "bl", "bc", "br" -> height;
            default -> 0;
        };
        return new int[]{ox + p.i("x"), oy + p.i("y")};
    }

    /** The export-code form of {@link #origin}: the same anchor-base + offset
     *  as source, built from {@code this.width}/{@code this.height} exprs. */
    public static String[] originCode(DevParams p) {
        // Must stay in step with origin() so exported code places elements where the studio draws
        // them.
        String bx = switch (p.text("anchor")) {
            case "tc", "c", "bc" -> "this.width / 2";
            case "tr", "cr", "br" -> "this.width";
            default -> "";
        };
        String by = switch (p.text("anchor")) {
            case "cl", "c", "cr" -> "this.height / 2";
            case "bl", "bc", "br" -> "this.height";
            default -> "";
        };
        return new String[]{ offset(bx, p.i("x")), offset(by, p.i("y")) };
    }

    /**
     * ("this.width", -5) gives "(this.width - 5)", ("", 7) gives "7", and a zero offset returns
     * the base unchanged.
     */
    private static String offset(String base, int value) {
        if (base.isEmpty()) return String.valueOf(value);
        if (value == 0) return base;
        return "(" + base + (value > 0 ? " + " + value : " - " + -value) + ")";
    }

    /** Element bounds in GUI pixels as {@code [x0, y0, x1, y1]}: the preset's
     *  box moved to the element's origin. */
    public static int[] bounds(DevElement element, Font font, int width, int height) {
        UiPresets.Preset preset = UiPresets.get(element.preset);
        DevParams params = element.params();
        int[] origin = origin(params, width, height);
        // box is [dx, dy, w, h] relative to the origin. An unknown preset yields a zero-size box
        // at the origin.
        int[] box = preset == null ? new int[]{0, 0, 0, 0} : preset.bounds().box(font, params);
        return new int[]{origin[0] + box[0], origin[1] + box[1],
                origin[0] + box[0] + box[2], origin[1] + box[1] + box[3]};
    }

    /** Draw every visible element. mouseX/mouseY feed interactive previews
     *  (hover); pass -1 for a static capture. */
    public static void renderAll(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY) {
        for (DevElement element : ELEMENTS.values()) {
            UiPresets.Preset preset = UiPresets.get(element.preset);
            // Unknown presets are skipped silently rather than failing the whole pass.
            if (preset == null || !element.visible) continue;
            DevParams params = element.params();
            int[] origin = origin(params, width, height);
            try {
                // A failing element is logged on every frame it fails, while the elements after it
                // still draw.
                preset.render().render(graphics, font, params, origin[0], origin[1], mouseX, mouseY);
            } catch (RuntimeException e) {
                // Keep the studio usable; log the failure instead of throwing
                // out of the render path.
                TRNightmare.LOGGER.warn("Dev UI element {} failed to render", element.id, e);
            }
        }
    }

    /** Overlaid in-game on the HUD; hidden while any screen other than chat
     *  is open. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The overlay stays visible under the chat screen.
        if (!showing || ELEMENTS.isEmpty()
                || (mc.screen != null && !(mc.screen instanceof ChatScreen))) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // -1 mouse coordinates mean no element shows a hover state on the HUD.
        renderAll(graphics, mc.font, graphics.guiWidth(), graphics.guiHeight(), -1, -1);
    }

    /** Deferred editor open requested by {@link #requestStudio}: setScreen
     *  runs on the client tick once no screen is open. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While another screen is open the request stays pending and fires on the first tick after
        // it closes.
        if (openEditor && mc.screen == null) {
            openEditor = false;
            mc.setScreen(new DevStudioScreen());
        }
    }
}
