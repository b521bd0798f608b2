/*
 * Draws a 260-wide frame centred on screen that shows up to ten rows of rows(), starting at
 * listStartIndex. rowAt turns the mouse position into a list index. The hover highlight, the
 * tooltip and clicks all use rowAt, so they always agree on which row is meant. A click first
 * calls clickMenuButton on the client menu, and only when that returns true does it send the same
 * index to the server.
 */
package com.github.ixrotro.trnightmare.client.screen;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A centred frame listing what a menu offers, one row a button: clicking row i takes the menu's
 * button i, first on the client menu, then on the server through the inventory button click. The
 * wheel scrolls the rows; a hovered row shows its detail lines.
 */
abstract class AbstractMenuListScreen<T extends AbstractContainerMenu> extends AbstractNightmareFrameScreen<T> {
    private static final int FRAME_WIDTH = 260;
    private static final int LIST_TOP = 34;
    private static final int ROW_H = 18;
    private static final int VISIBLE_ROWS = 10;
    /**
     * The frame is 34 + 10 * 18 + 8 = 222 pixels tall: the header area, ten rows and a bottom
     * margin.
     */
    private static final int FRAME_HEIGHT = LIST_TOP + VISIBLE_ROWS * ROW_H + 8;
    private static final UiPalette PALETTE = new UiPalette(-16316406, -6643546, -11117469, -8749178, -920588, -4801342, -7301218, -4208948, -5739926, -3091498);
    /**
     * This is the index of the first visible row; mouseScrolled keeps it between 0 and
     * rows().size() - VISIBLE_ROWS.
     */
    private int listStartIndex;

    protected AbstractMenuListScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** The rows, in the menu's button order. */
    protected abstract List<Component> rows();

    /** The rows of a skill list: each skill's name. */
    protected static List<Component> names(List<? extends ManasSkill> skills) {
        // The names keep the skills' list order, so row i stands for skills.get(i) and for menu
        // button i.
        return skills.stream().<Component>map(ManasSkill::getName).toList();
    }

    /** Lines shown while the row is hovered; none unless a screen has more to show. */
    protected List<Component> details(int index) {
        return List.of();
    }

    private int frameX() {
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    /** The row under the mouse, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        int end = Math.min(this.listStartIndex + VISIBLE_ROWS, rows().size());
        for (int i = this.listStartIndex; i < end; i++) {
            // The hit box is 16 pixels tall on an 18-pixel pitch, so the 2-pixel gaps between rows
            // match no row. Its width stops short of the scroll bar on the right.
            if (isMouseOverRect(mouseX, mouseY, frameX() + 10, frameY() + LIST_TOP + (i - this.listStartIndex) * ROW_H, FRAME_WIDTH - 26, ROW_H - 2)) return i;
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop goes down first, then super.render draws renderBg and the slots, and the
        // tooltip comes last so it sits on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = frameX(), y = frameY();
        List<Component> rows = rows();
        drawFrame(graphics, x, y, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        renderPanelHeader(graphics, x, y + 4, FRAME_WIDTH, this.title.getString(), Integer.toString(rows.size()), PALETTE);
        int hovered = rowAt(mouseX, mouseY);
        int end = Math.min(this.listStartIndex + VISIBLE_ROWS, rows.size());
        for (int i = this.listStartIndex; i < end; i++) {
            int rowY = y + LIST_TOP + (i - this.listStartIndex) * ROW_H;
            drawRow(graphics, x + 10, rowY, FRAME_WIDTH - 26, ROW_H - 2, false, i == hovered, PALETTE);
            // Labels start 6 pixels into the row and are cut to 222 pixels, which keeps them
            // inside the 234-wide row box.
            graphics.drawString(this.font, truncateToWidth(rows.get(i).getString(), FRAME_WIDTH - 38), x + 16, rowY + 4, PALETTE.textMain(), false);
        }
        drawScrollBar(graphics, x + FRAME_WIDTH - 12, y + LIST_TOP, VISIBLE_ROWS * ROW_H - 2, rows.size(), VISIBLE_ROWS, this.listStartIndex, PALETTE);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        int row = rowAt(mouseX, mouseY);
        if (row >= 0 && !details(row).isEmpty()) graphics.renderComponentTooltip(this.font, details(row), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        // A row must be hit and gameMode must exist before the client menu is asked. If
        // clickMenuButton returns false, nothing is sent to the server and the click falls through
        // to super.
        if (row >= 0 && this.minecraft.gameMode != null && this.menu.clickMenuButton(this.minecraft.player, row)) {
            clickSound();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, row);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each wheel event moves exactly one row, whatever its magnitude, and a positive deltaY
        // moves toward the top. With 25 rows the start ranges from 0 to 15; with 10 or fewer rows
        // it stays at 0. The event is always consumed.
        this.listStartIndex = Mth.clamp(this.listStartIndex - (int) Math.signum(deltaY), 0, Math.max(0, rows().size() - VISIBLE_ROWS));
        return true;
    }
}
