package com.github.ixrotro.trnightmare.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Shared frame of Michael's selection screens: the white-and-gold palette, a header banner and
 * three panels (list, focus, action) that the player can move by dragging their header strips.
 */
abstract class AbstractMichaelSelectionScreen<T extends AbstractContainerMenu> extends AbstractNightmareFrameScreen<T> {
    protected static final UiPalette PALETTE = new UiPalette(
            0xFF1A1606, 0xFFF6E7B0, 0xFFFFD36B, 0xFFBFD8FF, 0xFFFFFCF0,
            0xFFE8DFC4, 0xFFAFA58A, 0xFFC8F7D5, 0xFFFFB3A8, 0xFFFFE1A0);

    private static final int[] PANEL_WIDTHS = {194, 166, 154};
    private static final int PANEL_HEIGHT = 216, PANEL_GAP = 8, HEADER_HEIGHT = 40, DRAG_STRIP = 18;
    private static final int BOARD_WIDTH = 194 + 166 + 154 + 2 * PANEL_GAP;

    /** Each panel's offset from its home spot, changed by dragging its header strip. */
    private final int[] offsetX = new int[3], offsetY = new int[3];
    private int dragged = -1;
    private double dragStartX, dragStartY;
    private int dragBaseX, dragBaseY;

    protected AbstractMichaelSelectionScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** Moves widgets (such as a search box) along with their panel; called after a drag and each frame. */
    protected void syncInteractiveWidgetPositions() {
    }

    private int boardX() {
        return (this.width - BOARD_WIDTH) / 2;
    }

    private int boardY() {
        return Math.max(HEADER_HEIGHT + 12, (this.height - PANEL_HEIGHT + HEADER_HEIGHT) / 2);
    }

    private int homeX(int panel) {
        int x = boardX();
        for (int i = 0; i < panel; i++) x += PANEL_WIDTHS[i] + PANEL_GAP;
        return x;
    }

    private int panelX(int panel) {
        return homeX(panel) + this.offsetX[panel];
    }

    private int panelY(int panel) {
        return boardY() + this.offsetY[panel];
    }

    protected int leftPanelX() { return panelX(0); }
    protected int leftPanelY() { return panelY(0); }
    protected int centerPanelX() { return panelX(1); }
    protected int centerPanelY() { return panelY(1); }
    protected int rightPanelX() { return panelX(2); }
    protected int rightPanelY() { return panelY(2); }

    /** Starts dragging the panel whose header strip is under the mouse; true when one was grabbed. */
    protected boolean beginPanelDrag(double mouseX, double mouseY) {
        for (int i = 0; i < 3; i++) {
            if (isMouseOverRect(mouseX, mouseY, panelX(i), panelY(i), PANEL_WIDTHS[i], DRAG_STRIP)) {
                this.dragged = i;
                this.dragStartX = mouseX;
                this.dragStartY = mouseY;
                this.dragBaseX = this.offsetX[i];
                this.dragBaseY = this.offsetY[i];
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragged < 0) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        this.offsetX[this.dragged] = this.dragBaseX + (int) (mouseX - this.dragStartX);
        this.offsetY[this.dragged] = this.dragBaseY + (int) (mouseY - this.dragStartY);
        syncInteractiveWidgetPositions();
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.dragged < 0) return super.mouseReleased(mouseX, mouseY, button);
        this.dragged = -1;
        return true;
    }

    protected void renderMichaelBackdrop(GuiGraphics graphics, float partialTick) {
        float time = this.minecraft != null && this.minecraft.player != null
                ? this.minecraft.player.tickCount + partialTick : partialTick;
        renderBackdrop(graphics, time, PALETTE, boardX() - 12, boardY() - HEADER_HEIGHT - 12,
                BOARD_WIDTH + 24, PANEL_HEIGHT + HEADER_HEIGHT + 24);
    }

    /** The banner above the panels: title, subtitle and a status pill on the right. */
    protected void renderMichaelHeader(GuiGraphics graphics, String title, String subtitle, String pill, int pillFill, int accent) {
        int x = boardX(), y = boardY() - HEADER_HEIGHT - 6;
        drawPanel(graphics, x, y, BOARD_WIDTH, HEADER_HEIGHT, PALETTE);
        int pillWidth = Math.max(60, this.font.width(pill) + 12);
        graphics.drawString(this.font, truncateToWidth(title, BOARD_WIDTH - pillWidth - 30), x + 10, y + 8, accent, false);
        graphics.drawString(this.font, truncateToWidth(subtitle, BOARD_WIDTH - pillWidth - 30), x + 10, y + 22, PALETTE.textMuted(), false);
        drawStatusPill(graphics, x + BOARD_WIDTH - pillWidth - 10, y + 14, pillWidth, 12, pill, pillFill, accent, PALETTE.textMain());
    }

    /** A panel with its header strip (the strip is also the drag handle). */
    protected void renderMichaelPanelShell(GuiGraphics graphics, int x, int y, int w, int h, String title, String subtitle) {
        drawPanel(graphics, x, y, w, h, PALETTE);
        renderPanelHeader(graphics, x, y, w, title, subtitle, PALETTE);
    }

    /** Dominion's sigil: a square ring of radius {@code r}, a cross through it and four points. */
    protected void drawDominionSigil(GuiGraphics graphics, int cx, int cy, int r, int ringColor, int crossColor, int pointColor) {
        graphics.fill(cx - r, cy - r, cx + r + 1, cy - r + 1, ringColor);
        graphics.fill(cx - r, cy + r, cx + r + 1, cy + r + 1, ringColor);
        graphics.fill(cx - r, cy - r, cx - r + 1, cy + r + 1, ringColor);
        graphics.fill(cx + r, cy - r, cx + r + 1, cy + r + 1, ringColor);
        graphics.fill(cx - r, cy - 1, cx + r + 1, cy + 1, crossColor);
        graphics.fill(cx - 1, cy - r, cx + 1, cy + r + 1, crossColor);
        int p = r / 2;
        graphics.fill(cx - p - 2, cy - p - 2, cx - p + 2, cy - p + 2, pointColor);
        graphics.fill(cx + p - 2, cy - p - 2, cx + p + 2, cy - p + 2, pointColor);
        graphics.fill(cx - p - 2, cy + p - 2, cx - p + 2, cy + p + 2, pointColor);
        graphics.fill(cx + p - 2, cy + p - 2, cx + p + 2, cy + p + 2, pointColor);
    }
}
