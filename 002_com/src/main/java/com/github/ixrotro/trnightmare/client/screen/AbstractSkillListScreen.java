package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A skill picker for menus whose button id is a skill's index in their list: one panel of rows in a
 * 220x216 frame, the wheel scrolls it, and a click on a row sends that row's index to the menu.
 */
abstract class AbstractSkillListScreen<T extends AbstractContainerMenu> extends AbstractNightmareFrameScreen<T> implements GuiScaleFit.Sized {
    private static final UiPalette PALETTE = new UiPalette(
            0xFF0E1424, 0xFF9FC6FF, 0xFF6E8CFF, 0xFF62D2C8, 0xFFF2F6FF,
            0xFFC4CEE4, 0xFF8791AA, 0xFF9EF0C0, 0xFFFF9E9E, 0xFFFFD88A);
    private static final int FRAME_WIDTH = 220;
    private static final int ROW_HEIGHT = 16;
    private static final int LIST_VISIBLE = 10;
    private static final int FRAME_HEIGHT = 36 + ROW_HEIGHT * LIST_VISIBLE + 20;

    private int listStartIndex;

    protected AbstractSkillListScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** The menu's skills, in the order its button ids count them. */
    protected abstract List<ManasSkill> skills();

    /** Shown over a hovered row; null shows nothing. */
    protected Component rowTooltip() {
        return null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        Component tooltip = rowTooltip();
        if (tooltip != null && rowAt(mouseX, mouseY) >= 0) {
            graphics.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        float time = minecraft != null && minecraft.player != null ? minecraft.player.tickCount + partialTicks : partialTicks;
        renderBackdrop(graphics, time, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        drawPanel(graphics, frameX() + 8, frameY() + 8, FRAME_WIDTH - 16, FRAME_HEIGHT - 16, PALETTE);

        List<ManasSkill> skills = skills();
        renderPanelHeader(graphics, frameX() + 8, frameY() + 8, FRAME_WIDTH - 16, title.getString(), skills.size() + " skills", PALETTE);
        if (skills.isEmpty()) {
            graphics.drawString(font, "No skills to choose.", listX() + 4, listY() + 4, PALETTE.textMuted(), false);
        }
        int end = Math.min(listStartIndex + LIST_VISIBLE, skills.size());
        for (int i = listStartIndex; i < end; i++) {
            int rowY = listY() + (i - listStartIndex) * ROW_HEIGHT;
            drawRow(graphics, listX(), rowY, rowWidth(), ROW_HEIGHT - 1, false, rowAt(mouseX, mouseY) == i, PALETTE);
            graphics.drawString(font, truncateToWidth(skills.get(i).getName().getString(), rowWidth() - 8), listX() + 4, rowY + 4, PALETTE.textMain(), false);
        }
        drawScrollBar(graphics, listX() + rowWidth() + 2, listY(), ROW_HEIGHT * LIST_VISIBLE, skills.size(), LIST_VISIBLE, listStartIndex, PALETTE);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (button != 0 || row < 0 || minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // As the other menu screens do: the client menu checks the click first, and only then is
        // the button sent to the server.
        if (menu.clickMenuButton(minecraft.player, row)) {
            clickSound();
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, row);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int delta = scrollY > 0.0 ? -1 : scrollY < 0.0 ? 1 : 0;
        listStartIndex = Mth.clamp(listStartIndex + delta, 0, Math.max(0, skills().size() - LIST_VISIBLE));
        return delta != 0 || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** The index of the skill whose row is under the mouse, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        int end = Math.min(listStartIndex + LIST_VISIBLE, skills().size());
        for (int i = listStartIndex; i < end; i++) {
            if (isMouseOverRect(mouseX, mouseY, listX(), listY() + (i - listStartIndex) * ROW_HEIGHT, rowWidth(), ROW_HEIGHT - 1)) {
                return i;
            }
        }
        return -1;
    }

    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int listX() {
        return frameX() + 18;
    }

    private int listY() {
        return frameY() + 36;
    }

    private int rowWidth() {
        return FRAME_WIDTH - 42;
    }

    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }
}
