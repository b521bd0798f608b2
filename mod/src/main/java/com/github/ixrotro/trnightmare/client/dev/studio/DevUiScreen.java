/*
 * Provides an in-game editor overlay for the UI Studio elements that UiStudio holds. Each frame it
 * draws every element through UiStudio, then outlines the selected one with centre guides, a
 * resize handle and a status line. A left click either grabs the resize handle or picks the
 * topmost element under the cursor and records its starting geometry. Later drag events add up the
 * total mouse travel and write new string values into the element's map. Keys nudge, reorder,
 * duplicate or delete the selection. The grid-snap flag is static, so it carries over between
 * openings of the screen.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The drag-to-place overlay: click to select and drag to move any element,
 * drag the corner handle to resize, arrows to nudge (shift = x10), grid
 * snap, duplicate (ctrl+D), layer order, Delete.
 */
public class DevUiScreen extends Screen {

    /**
     * Side of the square resize handle at the bottom-right corner of the selected box, in screen
     * pixels.
     */
    private static final int HANDLE = 5;
    /**
     * Snap step used both for drag snapping and as the arrow-key step while snap is on; the drawn
     * grid lines are 16 apart, a multiple of this.
     */
    private static final int GRID = 4;

    /** Grid snap is app-lifetime state, not a preference. */
    private static boolean snap = false;

    /**
     * Restored by onClose, so Esc returns to the screen that opened the studio.
     */
    private final Screen parent;
    /**
     * Points at an element inside UiStudio's list; render clears it once UiStudio.get no longer
     * finds its id.
     */
    private DevElement selected;
    private boolean dragging;
    private boolean resizing;
    /**
     * Total mouse travel since the last left press, reset on every click, so each drag sets
     * position to start plus total rather than adding rounded steps that could drift.
     */
    private double dragX, dragY;
    /** Geometry captured at drag start; dragging accumulates from these. */
    private int startX, startY, startW, startH;

    public DevUiScreen(Screen parent) {
        super(Component.literal("UI Studio"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the overlay; the faint grid is drawn only while snap is on.
        graphics.fill(0, 0, width, height, 0x60000000);
        if (snap) {
            for (int x = 0; x < width; x += 16) {
                graphics.fill(x, 0, x + 1, height, 0x14FFFFFF);
            }
            for (int y = 0; y < height; y += 16) {
                graphics.fill(0, y, width, y + 1, 0x14FFFFFF);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background and widgets first, so the studio elements and
        // selection marks paint on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        UiStudio.renderAll(graphics, font, width, height, mouseX, mouseY);
        // Drops a stale selection whose id is no longer in UiStudio, so the code below never reads
        // bounds of a removed element.
        if (selected != null && UiStudio.get(selected.id) == null) {
            selected = null;
        }
        if (selected != null) {
            int[] box = UiStudio.bounds(selected, font, width, height);
            // Centre of the selected box; for example a box from 150 to 170 on a 320-wide screen
            // gives cx 160, equal to width / 2, so the vertical guide appears.
            int cx = (box[0] + box[2]) / 2;
            int cy = (box[1] + box[3]) / 2;
            if (Math.abs(cx - width / 2) <= 1) {
                graphics.fill(width / 2, 0, width / 2 + 1, height, 0x90FF4AD8);
            }
            if (Math.abs(cy - height / 2) <= 1) {
                graphics.fill(0, height / 2, width, height / 2 + 1, 0x90FF4AD8);
            }
            // The outline sits one pixel outside the box so it does not cover the element's own
            // edge.
            graphics.renderOutline(box[0] - 1, box[1] - 1, box[2] - box[0] + 2, box[3] - box[1] + 2, 0xFFFFE45A);
            if (resizable(selected)) {
                // The handle is drawn about one pixel smaller than the hit zone in onHandle, so
                // clicks just outside the drawn square still grab it; it turns white while
                // resizing.
                graphics.fill(box[2] - HANDLE + 1, box[3] - HANDLE + 1, box[2] + 2, box[3] + 2,
                        resizing ? 0xFFFFFFFF : 0xFFFFE45A);
            }
            DevParams params = selected.params();
            // Size readout shows w x h when the element has a "w" value, else the radius; elements
            // sized by "size" or "scale" show no size.
            String size = selected.values.containsKey("w")
                    ? "  " + params.i("w") + "x" + params.i("h")
                    : selected.values.containsKey("radius")
                    ? "  r " + params.i("radius")
                    : "";
            UIBuilder.label(graphics, font, Component.literal(
                            selected.id + "  [" + params.text("anchor") + "]  x " + params.i("x") + "  y "
                                    + params.i("y") + size),
                    4, height - 22, 0xFFFFE45A);
        }
        // The help line is drawn on every frame, with or without a selection, and shows "(on)"
        // while snap is active.
        UIBuilder.label(graphics, font, Component.literal("Drag to move, drag the corner to resize, arrows nudge"
                        + " (shift x10), G grid" + (snap ? " (on)" : "") + ", Ctrl+D duplicate, [ ] layer, Delete"
                        + " remove, Esc close"),
                4, height - 11, 0xFF9FB4CC);
    }

    /**
     * Resizable only with both "w" and "h", or any single one of radius, size or scale; an element
     * with "w" alone gets no handle.
     */
    private static boolean resizable(DevElement element) {
        return (element.values.containsKey("w") && element.values.containsKey("h"))
                || element.values.containsKey("radius")
                || element.values.containsKey("size")
                || element.values.containsKey("scale");
    }

    /**
     * Bounds are half-open, so a click on the right or bottom edge pixel misses the box; returns
     * null when nothing is hit.
     */
    private DevElement pick(double mouseX, double mouseY) {
        List<DevElement> elements = UiStudio.all();
        for (int i = elements.size() - 1; i >= 0; i--) { // topmost wins
            int[] box = UiStudio.bounds(elements.get(i), font, width, height);
            if (mouseX >= box[0] && mouseX < box[2] && mouseY >= box[1] && mouseY < box[3]) {
                return elements.get(i);
            }
        }
        return null;
    }

    /**
     * Hit zone runs from HANDLE pixels inside the corner to 2 pixels outside it, on both axes and
     * inclusive.
     */
    private boolean onHandle(double mouseX, double mouseY) {
        if (selected == null || !resizable(selected)) {
            return false;
        }
        int[] box = UiStudio.bounds(selected, font, width, height);
        return mouseX >= box[2] - HANDLE && mouseX <= box[2] + 2
                && mouseY >= box[3] - HANDLE && mouseY <= box[3] + 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The handle is tested before picking, so grabbing the handle keeps the current selection
        // even when another element overlaps that corner.
        resizing = onHandle(mouseX, mouseY);
        if (!resizing) {
            selected = pick(mouseX, mouseY);
        }
        // Clicking empty space clears the selection and disables dragging; the left click is
        // always consumed.
        dragging = selected != null;
        dragX = 0;
        dragY = 0;
        if (selected != null) {
            DevParams params = selected.params();
            startX = params.i("x");
            startY = params.i("y");
            // Non-rectangular elements use one scalar for both axes; scale is mapped into
            // pixel-like units by multiplying by 16, so scale 1.5 gives startW 24, and startH
            // falls back to startW.
            startW = selected.values.containsKey("w") ? params.i("w")
                    : selected.values.containsKey("radius") ? params.i("radius")
                    : selected.values.containsKey("size") ? params.i("size")
                    : Math.round(params.f("scale") * 16f);
            startH = selected.values.containsKey("h") ? params.i("h") : startW;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            dragging = false;
            resizing = false;
        }
        // Passed on to the base handler so its own drag state is released too.
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && selected != null && button == 0) {
            // Drag deltas are summed into the fields, which shadow the parameters of the same
            // names.
            this.dragX += dragX;
            this.dragY += dragY;
            if (resizing) {
                resize();
            } else {
                // Snap applies to the absolute result; for example startX 10 dragged 3 to the
                // right gives 13, which snaps to 12.
                selected.values.put("x", String.valueOf(snapped(startX + (int) Math.round(this.dragX))));
                selected.values.put("y", String.valueOf(snapped(startY + (int) Math.round(this.dragY))));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Width and height follow the two drag axes independently; radius and size use the larger axis
     * so a diagonal drag grows them evenly; scale is (startW + drag) / 16 rounded to 0.05 and at
     * least 0.1, so startW 16 dragged 5 gives 21/16 = 1.3125, then 26.25 / 20, which rounds to
     * 1.3, with no grid snap.
     */
    private void resize() {
        int w = Math.max(1, snapped(startW + (int) Math.round(dragX)));
        int h = Math.max(1, snapped(startH + (int) Math.round(dragY)));
        if (selected.values.containsKey("w") && selected.values.containsKey("h")) {
            selected.values.put("w", String.valueOf(w));
            selected.values.put("h", String.valueOf(h));
        } else if (selected.values.containsKey("radius")) {
            selected.values.put("radius", String.valueOf(Math.max(1,
                    snapped(startW + (int) Math.round(Math.max(dragX, dragY))))));
        } else if (selected.values.containsKey("size")) {
            selected.values.put("size", String.valueOf(Math.max(1,
                    snapped(startW + (int) Math.round(Math.max(dragX, dragY))))));
        } else if (selected.values.containsKey("scale")) {
            float scale = Math.max(0.1f, (startW + (float) Math.max(dragX, dragY)) / 16f);
            selected.values.put("scale", DevParams.trim(Math.round(scale * 20f) / 20f));
        }
    }

    private static int snapped(int value) {
        // Rounds to the nearest multiple of GRID, for example 13 gives 3.25 and then 12, while 14
        // gives 3.5, which rounds up to 16.
        return snap ? Math.round(value / (float) GRID) * GRID : value;
    }

    /**
     * Adds the step straight to the stored values with no grid snap; the step size is chosen in
     * keyPressed.
     */
    private void nudge(int dx, int dy) {
        DevParams params = selected.params();
        selected.values.put("x", String.valueOf(params.i("x") + dx));
        selected.values.put("y", String.valueOf(params.i("y") + dy));
    }

    private void duplicate() {
        // The copy gets a fresh id from its preset and is offset by 8 on each axis so it does not
        // hide the original; appended last, it becomes the topmost and the new selection.
        String id = UiStudio.nextId(selected.preset);
        DevElement copy = selected.copy(id);
        copy.values.put("x", String.valueOf(copy.params().i("x") + 8));
        copy.values.put("y", String.valueOf(copy.params().i("y") + 8));
        List<DevElement> all = UiStudio.all();
        all.add(copy);
        UiStudio.replace(all);
        selected = copy;
    }

    /** Moves the selected element one step up (z) or down in the list. */
    private void move(int step) {
        // Works on the list UiStudio.all() returns, then hands it back through UiStudio.replace; a
        // higher index draws later and so sits above.
        List<DevElement> all = UiStudio.all();
        int index = all.indexOf(selected);
        int target = index + step;
        // Does nothing if the selection is not in the list or the swap would run past an end; for
        // example with 3 elements, index 2 and step 1 give target 3 and it returns.
        if (index < 0 || target < 0 || target >= all.size()) {
            return;
        }
        all.set(index, all.get(target));
        all.set(target, selected);
        UiStudio.replace(all);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Snap toggles whether or not anything is selected.
        if (keyCode == GLFW.GLFW_KEY_G) {
            snap = !snap;
            return true;
        }
        if (selected != null) {
            // Shift's 10 overrides the grid step, which overrides the plain step of 1.
            int step = hasShiftDown() ? 10 : snap ? GRID : 1;
            switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> {
                    nudge(-step, 0);
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    nudge(step, 0);
                    return true;
                }
                case GLFW.GLFW_KEY_UP -> {
                    nudge(0, -step);
                    return true;
                }
                case GLFW.GLFW_KEY_DOWN -> {
                    nudge(0, step);
                    return true;
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    // Removes by id and drops the local reference at once, so the next render
                    // finds no stale selection.
                    UiStudio.remove(selected.id);
                    selected = null;
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT_BRACKET -> {
                    move(1);
                    return true;
                }
                case GLFW.GLFW_KEY_LEFT_BRACKET -> {
                    move(-1);
                    return true;
                }
                // D without Ctrl leaves the switch and falls through to the base key handling.
                case GLFW.GLFW_KEY_D -> {
                    if (hasControlDown()) {
                        duplicate();
                        return true;
                    }
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
