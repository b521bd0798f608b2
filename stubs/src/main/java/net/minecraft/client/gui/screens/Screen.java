// Stand-in for Minecraft's Screen: keeps its widgets, forwards input to them and runs init on open; drawing does nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;
import com.mojang.blaze3d.platform.InputConstants;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    /** The tooltip asked for during this frame; shown after rendering, then cleared. */
    private Component deferredTooltip;
    private List<FormattedCharSequence> deferredLines;
    private boolean dragging, selfFocused;

    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc; this.font = mc.font; this.width = width; this.height = height;
        clearWidgets();
        init();
    }
    protected void init() {}
    public void resize(Minecraft mc, int width, int height) { this.width = width; this.height = height; rebuildWidgets(); }
    protected void rebuildWidgets() { clearWidgets(); init(); }
    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) { renderables.add(w); children.add(w); return w; }
    protected <T extends GuiEventListener> T addWidget(T w) { children.add(w); return w; }
    protected void removeWidget(GuiEventListener w) { children.remove(w); if (w instanceof Renderable r) renderables.remove(r); if (focused == w) focused = null; }
    protected void clearWidgets() { children.clear(); renderables.clear(); focused = null; }
    public List<? extends GuiEventListener> children() { return children; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }
    public void renderWithTooltip(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        render(g, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) g.renderTooltip(font, deferredTooltip, mouseX, mouseY);
        if (deferredLines != null) g.renderTooltip(font, deferredLines, mouseX, mouseY);
        deferredTooltip = null;
        deferredLines = null;
    }
    public void setTooltipForNextRenderPass(Component tooltip) { deferredTooltip = tooltip; deferredLines = null; }
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> lines) { deferredLines = lines; deferredTooltip = null; }
    public void clearFocus() { setFocused((GuiEventListener) null); }
    public static List<Component> getTooltipFromItem(Minecraft mc, ItemStack stack) {
        // Holds only the hover name and the item's own hover text, always with the normal flag,
        // while Minecraft builds the full tooltip lines, adding such parts as enchantments and
        // attributes, and honours the advanced-tooltips setting.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(mc.level), lines, TooltipFlag.NORMAL);
        return lines;
    }
    /**
     * Draws nothing here, while Minecraft dims or blurs what lies behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener l) {
        if (focused != null && focused != l) focused.setFocused(false);
        focused = l;
        if (l != null) l.setFocused(true);
    }
    public void setFocused(boolean f) { selfFocused = f; }
    public boolean isFocused() { return selfFocused; }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener c : new ArrayList<>(children())) if (c.mouseClicked(x, y, button)) {
            setFocused(c);
            if (button == 0) dragging = true;
            return true;
        }
        return false;
    }
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.mouseReleased(x, y, button);
    }
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Goes on to later children when one under the mouse declines, while Minecraft asks only
        // the first child under the mouse.
        for (GuiEventListener c : new ArrayList<>(children())) if (c.isMouseOver(x, y) && c.mouseScrolled(x, y, sx, sy)) return true;
        return false;
    }
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) { onClose(); return true; }
        // Tab and arrow keys do not move focus here, unlike Minecraft's Screen.
        return focused != null && focused.keyPressed(key, scan, mods);
    }
    public boolean keyReleased(int key, int scan, int mods) { return focused != null && focused.keyReleased(key, scan, mods); }
    public boolean charTyped(char c, int mods) { return focused != null && focused.charTyped(c, mods); }
    public boolean isMouseOver(double x, double y) { return true; }

    public static boolean hasShiftDown() { return InputConstants.DOWN.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.DOWN.contains(GLFW.GLFW_KEY_RIGHT_SHIFT); }
    public static boolean hasControlDown() { return InputConstants.DOWN.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.DOWN.contains(GLFW.GLFW_KEY_RIGHT_CONTROL); }
}
