/*
 * Client-side screen that lists the menu's group entries, lets the player select one row, and
 * sends a button click for that row to the menu and then the server. Rows are drawn in renderList
 * and hit-tested in mouseClicked using the same geometry. Both start at listStartIndex and show at
 * most seven rows. The scroll state kept in this class is exposed through the IScrollBar getters
 * and setters. A valid selection enables a confirm button at a fixed offset, and its click id
 * encodes both the row and whether Shift was held.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.LeaderGroupManagementMenu;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class LeaderGroupManagementScreen extends AbstractContainerScreen<LeaderGroupManagementMenu> implements IScrollBar {
    /**
     * Background atlas: the panel is cut from its top-left 233 by 140 area, and the confirm-button
     * highlight from the 20 by 20 patch just below it at v = imageHeight.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    /**
     * Row texture holding two 89 by 13 frames stacked vertically, the plain one at v 0 and the
     * highlighted one at v 13, so its declared height is 26.
     */
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");

    /**
     * Row layout is relative to leftPos and topPos; the k-th visible row sits at y = LIST_Y + k *
     * LIST_HEIGHT, and LIST_VISIBLE rows fill 7 * 13 = 91 pixels, the same span the scroll bar
     * reports.
     */
    private static final int LIST_X = 6;
    private static final int LIST_Y = 43;
    private static final int LIST_WIDTH = 89;
    private static final int LIST_HEIGHT = 13;
    private static final int LIST_VISIBLE = 7;

    /**
     * Scroll state is read and written through the IScrollBar accessors below; listStartIndex is
     * the index of the entry drawn in the first visible row.
     */
    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    /**
     * Index into menu.getEntries(), or -1 for none; every use is bounds-checked against the
     * current list size, so a value left over after the list shrinks just disables the confirm
     * button.
     */
    private int selectedIndex = -1;

    public LeaderGroupManagementScreen(LeaderGroupManagementMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        // Reset on every init, which also runs when the window is resized, so the list returns to
        // the top and the first entry is preselected when there is one.
        this.selectedIndex = this.menu.getEntries().isEmpty() ? -1 : 0;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after the screen and its background so the confirm tooltip sits on top of the
        // list.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        // Labels are drawn at 0.8 scale, so positions are in scaled units: dividing titleLabelY by
        // 0.8 keeps the title at its unscaled height, and x 231, y 15 land at about 185, 12 in
        // panel pixels.
        graphics.pose().scale(0.8F, 0.8F, 1.0F);
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 70, (int) (this.titleLabelY / 0.8F), 0xFFFFFF, false);
        RenderHelper.drawCenteredText(
                graphics,
                this.font,
                Component.translatable("trnightmare.skill.leader.group_selected", this.menu.getCurrentGroup()),
                231,
                15,
                0xFFFFFF,
                false
        );
        graphics.pose().popPose();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // List and scroll bar are drawn here, after the panel, so they appear over it and under
        // the labels and tooltips.
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        this.renderList(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<LeaderGroupManagementMenu.GroupEntry> entries = this.menu.getEntries();
        // Clamps the window to the list end, e.g. start 5 with 9 entries draws indices 5 to 8; an
        // empty list draws nothing.
        int lastVisible = Math.min(this.listStartIndex + LIST_VISIBLE, entries.size());
        for (int i = this.listStartIndex; i < lastVisible; ++i) {
            int x = this.leftPos + LIST_X;
            // Example: with listStartIndex 2, entry 4 is the third visible row at topPos + 43 + 2
            // * 13 = topPos + 69.
            int y = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT;
            boolean selected = i == this.selectedIndex;
            // Hover or selection switches the texture v from 0 to 13, picking the lower,
            // highlighted frame of the 26-pixel-tall texture.
            graphics.blit(ABILITY_BAR, x, y, 0.0F, hovered || selected ? 13.0F : 0.0F, LIST_WIDTH, LIST_HEIGHT, LIST_WIDTH, LIST_HEIGHT * 2);

            LeaderGroupManagementMenu.GroupEntry entry = entries.get(i);
            // A negative assignedGroup means no group and is shown as a dash, so a row reads Name
            // [G:3] or Name [G:-].
            String groupText = entry.assignedGroup() >= 0
                    ? String.valueOf(entry.assignedGroup())
                    : "-";
            Component line = Component.literal(entry.subordinateName() + " [G:" + groupText + "]");
            // The same component is passed both as the drawn text and as its tooltip, drawn with a
            // 3,3 inset inside an 88 by 13 box.
            RenderHelper.drawShortenedTextWithTooltip(
                    graphics,
                    this.font,
                    line,
                    line,
                    x,
                    y,
                    3,
                    3,
                    LIST_WIDTH - 1,
                    LIST_HEIGHT,
                    mouseX,
                    mouseY,
                    0xFFFFFF,
                    true,
                    this
            );
        }

        // The confirm highlight only appears while a valid row is selected, matching the guard in
        // mouseClicked, so the button never looks active when a click would be ignored.
        if (this.selectedIndex >= 0 && this.selectedIndex < entries.size()) {
            int buttonX = this.leftPos + 162;
            int buttonY = this.topPos + 116;
            boolean confirmHovered = mouseX >= buttonX && mouseX < buttonX + 20 && mouseY >= buttonY && mouseY < buttonY + 20;
            if (confirmHovered) {
                graphics.blit(BACKGROUND, buttonX, buttonY, 0, this.imageHeight, 20, 20);
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        // With no valid selection only the base tooltip is drawn.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getEntries().size()) {
            return;
        }

        int buttonX = this.leftPos + 162;
        int buttonY = this.topPos + 116;
        boolean confirmHovered = mouseX >= buttonX && mouseX < buttonX + 20 && mouseY >= buttonY && mouseY < buttonY + 20;
        if (confirmHovered) {
            // Shift is read at render time, so the tooltip flips between remove and assign as the
            // key is pressed, mirroring the id choice in mouseClicked.
            Component key = this.hasShiftDown()
                    ? Component.translatable("trnightmare.skill.leader.confirm.group_remove")
                    : Component.translatable("trnightmare.skill.leader.confirm.group_assign");
            graphics.renderTooltip(this.font, key, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar gets the first chance at a click, so a press on it never also selects a
        // row.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }

        List<LeaderGroupManagementMenu.GroupEntry> entries = this.menu.getEntries();
        if (this.selectedIndex >= 0 && this.selectedIndex < entries.size()) {
            int buttonX = this.leftPos + 162;
            int buttonY = this.topPos + 116;
            boolean confirmHovered = mouseX >= buttonX && mouseX < buttonX + 20 && mouseY >= buttonY && mouseY < buttonY + 20;
            if (confirmHovered) {
                // Shift-click shifts the id past the entry count to request removal instead of assignment
                int buttonId = this.hasShiftDown() ? this.selectedIndex + entries.size() : this.selectedIndex;
                // clickMenuButton runs on the client menu first; only if it accepts the id are the
                // sound played and the same id sent to the server through
                // handleInventoryButtonClick, so both sides act on the same row.
                if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null
                        && this.menu.clickMenuButton(this.minecraft.player, buttonId)) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
                    return true;
                }
                // A rejected click on the confirm button is consumed here and does not fall
                // through to row selection or the base handler.
                return false;
            }
        }

        // Row hit-testing repeats the geometry of renderList, so the two must change together; a
        // click between rows or below the last entry falls through to the base handler.
        int lastVisible = Math.min(this.listStartIndex + LIST_VISIBLE, entries.size());
        for (int i = this.listStartIndex; i < lastVisible; ++i) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            if (mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT) {
                this.selectedIndex = i;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel always moves the scroll bar, and the event is then still passed on to the base
        // screen.
        this.scrolledScrollBar(deltaY);
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging goes to the scroll bar first; the base handler only sees it when the scroll bar
        // does not take it.
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public float getScrollOffset() {
        return this.scrollOffset;
    }

    @Override
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Override
    public boolean isScrolling() {
        return this.scrolling;
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getListStartIndex() {
        return this.listStartIndex;
    }

    @Override
    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    @Override
    public int getScrollBarX() {
        // The bar sits just right of the list, whose right edge is at LIST_X + LIST_WIDTH = 95.
        return this.leftPos + 98;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + LIST_Y;
    }

    @Override
    public int getScrollBarTotalSpace() {
        // Equals LIST_VISIBLE * LIST_HEIGHT = 91, the height of the visible rows.
        return 91;
    }

    @Override
    public int getScrollBarListSize() {
        // The bar's range is the full entry count, not only the rows on screen.
        return this.menu.getEntries().size();
    }

    @Override
    public int getScrollBarRenderCount() {
        return LIST_VISIBLE;
    }
}
