// Stand-in for Minecraft's AbstractWidget: a positioned widget with message, tooltip and focus state.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width, height;
    private int x, y;
    protected Component message;
    protected boolean isHovered;
    public boolean active = true, visible = true;
    protected float alpha = 1f;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(g, mouseX, mouseY, partialTick);
    }
    /**
     * Empty here, while in Minecraft this method is abstract, so each widget must draw itself.
     */
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
    public void onClick(double mouseX, double mouseY) {}
    public void onRelease(double mouseX, double mouseY) {}
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {}
    protected boolean clicked(double mx, double my) { return active && visible && isMouseOver(mx, my); }
    /**
     * Unlike Minecraft, no click sound is played on a valid click.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !clicked(mx, my)) return false;
        onClick(mx, my);
        return true;
    }
    public boolean mouseReleased(double mx, double my, int button) { if (button == 0) onRelease(mx, my); return button == 0; }
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { if (button != 0) return false; onDrag(mx, my, dx, dy); return true; }
    public boolean isMouseOver(double mx, double my) { return active && visible && mx >= x && my >= y && mx < x + width && my < y + height; }
    public boolean isHovered() { return isHovered; }
    public boolean isActive() { return visible && active; }
    public void setFocused(boolean f) { focused = f; }
    public boolean isFocused() { return focused; }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int w) { width = w; }
    public void setHeight(int h) { height = h; }
    public void setSize(int w, int h) { width = w; height = h; }
    public int getRight() { return x + width; }
    public Component getMessage() { return message; }
    public void setMessage(Component m) { message = m; }
    public void setAlpha(float a) { alpha = a; }
    /**
     * The tooltip is only stored and never shown, unlike Minecraft, which shows it while the
     * widget is hovered or focused.
     */
    public void setTooltip(Tooltip t) { tooltip = t; }
}
