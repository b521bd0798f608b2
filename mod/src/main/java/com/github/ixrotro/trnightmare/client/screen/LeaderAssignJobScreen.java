/*
 * A container screen that lists the menu's subordinate-to-job entries, seven rows at a time, with
 * a scroll bar and one action button. Clicking a row sets selectedIndex. Clicking the button sends
 * the selection to the menu as a button id, where holding Shift adds the entry count to pick the
 * stop variant over assign. Scroll state lives in the fields exposed through the IScrollBar
 * accessors, and listStartIndex sets the first row that is drawn and hit-tested. The list is
 * re-read from the menu on each call, so every index check uses the current size.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.LeaderAssignJobMenu;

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

public class LeaderAssignJobScreen extends AbstractContainerScreen<LeaderAssignJobMenu> implements IScrollBar {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura","textures/gui/skill_creation/skill_creation.png");
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura","textures/gui/ability_button.png");
    /**
     * List geometry in pixels relative to the panel's top-left: one row is 89 by 13 and seven rows
     * show at once.
     */
    private static final int LIST_X = 6;
    private static final int LIST_Y = 43;
    private static final int LIST_WIDTH = 89;
    private static final int LIST_HEIGHT = 13;
    private static final int LIST_VISIBLE = 7;
    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    /**
     * -1 means no selection; any other value is checked against the live entry count before use,
     * since the list can shrink.
     */
    private int selectedIndex = -1;

    public LeaderAssignJobScreen(LeaderAssignJobMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    protected void init() {
        super.init();
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        // Reopening or resizing resets scrolling and selects the first entry, if there is one.
        this.selectedIndex = this.menu.getEntries().isEmpty() ? -1 : 0;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Replaces the default labels with only the title, drawn at 0.8 scale; y is divided by 0.8 so
     * it lands at titleLabelY in unscaled pixels.
     */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.8F, 0.8F, 1.0F);
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 70, (int)((float)this.titleLabelY / 0.8F), 16777215, false);
        graphics.pose().popPose();
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        this.renderList(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<LeaderAssignJobMenu.AssignJobEntry> entries = menu.getEntries();
        // Stops at the list end, so a partly filled last page draws fewer than seven rows.
        int lastVisible = Math.min(this.listStartIndex + LIST_VISIBLE, entries.size());

        for(int i = this.listStartIndex; i < lastVisible; ++i) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT;
            boolean selected = i == this.selectedIndex;
            // The row texture stacks two 13-pixel states in an 89x26 sheet: v 0 is normal and v 13
            // is hovered or selected.
            graphics.blit(ABILITY_BAR, x, y, 0.0F, !hovered && !selected ? 0.0F : 13.0F, LIST_WIDTH, LIST_HEIGHT, LIST_WIDTH, 26);
            LeaderAssignJobMenu.AssignJobEntry entry = entries.get(i);
            Component line = Component.literal(entry.subordinateName() + " -> ").append(entry.job().getDisplayName());
            RenderHelper.drawShortenedTextWithTooltip(graphics, this.font, line, line, x, y, 3, 3, LIST_WIDTH - 1, LIST_HEIGHT, mouseX, mouseY, 16777215, true, this);
        }

        // The button's hover highlight is drawn only while an entry is selected, using the
        // background texture region just below the 140-pixel panel.
        if (this.selectedIndex >= 0 && this.selectedIndex < entries.size()) {
            if (mouseX >= this.leftPos + 162 && mouseX < this.leftPos + 182 && mouseY >= this.topPos + 116 && mouseY < this.topPos + 136) {
                graphics.blit(BACKGROUND, this.leftPos + 162, this.topPos + 116, 0, this.imageHeight, 20, 20);
            }
        }
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        if (this.selectedIndex >= 0 && this.selectedIndex < this.menu.getEntries().size()) {
            if (mouseX >= this.leftPos + 162 && mouseX < this.leftPos + 182 && mouseY >= this.topPos + 116 && mouseY < this.topPos + 136) {
                // The tooltip follows the Shift state, matching the button id chosen on click.
                Component key = this.hasShiftDown() ? Component.translatable("trnightmare.skill.leader.confirm.stop") : Component.translatable("trnightmare.skill.leader.confirm.assign");
                graphics.renderTooltip(this.font, key, mouseX, mouseY);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar is checked first, so its area never selects a row.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }
        List<LeaderAssignJobMenu.AssignJobEntry> entries = menu.getEntries();
        if (this.selectedIndex >= 0 && this.selectedIndex < entries.size() && mouseX >= this.leftPos + 162 && mouseX < this.leftPos + 182 && mouseY >= this.topPos + 116 && mouseY < this.topPos + 136) {
            // Ids 0..n-1 assign and n..2n-1 stop; with 5 entries and row 2 selected, a click sends
            // 2, or 7 with Shift.
            int buttonId = this.hasShiftDown() ? this.selectedIndex + entries.size() : this.selectedIndex;
            // The menu validates the id on the client first; only then is the click sent to the
            // server through the game mode.
            if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null && this.menu.clickMenuButton(this.minecraft.player, buttonId)) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
                return true;
            }
            // A click on the button that fails returns false, without reaching row selection or
            // the superclass.
            return false;
        }

        int lastVisible = Math.min(this.listStartIndex + LIST_VISIBLE, entries.size());
        for(int i = this.listStartIndex; i < lastVisible; ++i) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            if (mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT) {
                this.selectedIndex = i;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        // Clicks outside the rows and button fall through to normal container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The scroll delta always reaches the scroll bar, and the event is still passed on to the
        // superclass.
        this.scrolledScrollBar(deltaY);
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag goes to the scroll bar first and reaches the superclass only if the bar does not
        // take it.
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The accessors below hold the scroll state for the IScrollBar contract.
     */
    public float getScrollOffset() {
        return this.scrollOffset;
    }

    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public int getListStartIndex() {
        return this.listStartIndex;
    }

    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    public int getScrollBarX() {
        // The bar sits just right of the 89-pixel list, at panel x 98.
        return this.leftPos + 98;
    }

    public int getScrollBarY() {
        return this.topPos + LIST_Y;
    }

    public int getScrollBarTotalSpace() {
        // 91 pixels equals seven 13-pixel rows, so the bar spans the visible list height.
        return 91;
    }

    public int getScrollBarListSize() {
        return this.menu.getEntries().size();
    }

    public int getScrollBarRenderCount() {
        return LIST_VISIBLE;
    }
}
