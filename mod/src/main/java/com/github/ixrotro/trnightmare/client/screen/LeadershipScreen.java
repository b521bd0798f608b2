/*
 * Client-side screen listing the menu's leadership entries, each shown as a subordinate name
 * followed by its translated task. The player selects one row, and a confirm button sends the
 * selected index as a menu button id. Drawing and click handling share the same row geometry
 * starting at listStartIndex, at most seven rows at a time. The scroll state kept in this class is
 * exposed through the IScrollBar accessors. There is no Shift variant here: the button id sent is
 * the selected index itself.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.LeadershipMenu;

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

public class LeadershipScreen extends AbstractContainerScreen<LeadershipMenu> implements IScrollBar {
    /**
     * The confirm highlight is taken from the 20 by 20 area starting at v = imageHeight, directly
     * below the 233 by 140 panel.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");

    /**
     * The k-th visible row is at y = LIST_Y + k * LIST_HEIGHT relative to topPos; seven 13-pixel
     * rows span 91 pixels.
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
     * -1 means nothing selected; each use checks it against the current entry count rather than
     * assuming it stays in range.
     */
    private int selectedIndex = -1;

    public LeadershipScreen(LeadershipMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        // init runs again on resize, so each time the view scrolls back to the top and preselects
        // entry 0 if any exist.
        this.selectedIndex = this.menu.getEntries().isEmpty() ? -1 : 0;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.8F, 0.8F, 1.0F);
        // Title coordinates are in 0.8-scaled space; dividing titleLabelY by 0.8 cancels the scale
        // so the label keeps its usual vertical position.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 70, (int) (this.titleLabelY / 0.8F), 0xFFFFFF, false);
        graphics.pose().popPose();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        this.renderList(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<LeadershipMenu.LeadershipEntry> entries = this.menu.getEntries();
        // With 3 entries and listStartIndex 0 only three rows are drawn; the min keeps entries.get
        // in range.
        int lastVisible = Math.min(this.listStartIndex + LIST_VISIBLE, entries.size());
        for (int i = this.listStartIndex; i < lastVisible; ++i) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT;
            boolean selected = i == this.selectedIndex;
            // The row texture is 26 pixels tall with two frames; v 13 selects the highlighted
            // frame for hovered or selected rows.
            graphics.blit(ABILITY_BAR, x, y, 0.0F, hovered || selected ? 13.0F : 0.0F, LIST_WIDTH, LIST_HEIGHT, LIST_WIDTH, LIST_HEIGHT * 2);

            LeadershipMenu.LeadershipEntry entry = entries.get(i);
            // The task part is a translation key built from the task id, so a task id with no lang
            // entry shows as the raw key.
            Component line = Component.literal(entry.subordinateName() + " -> ")
                    .append(Component.translatable("trnightmare.skill.leadership.task." + entry.task().id()));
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

        // The highlight is limited to a valid selection, the same condition that enables the click
        // in mouseClicked.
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
        // Nothing beyond the base tooltip is drawn without a valid selection.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getEntries().size()) {
            return;
        }

        int buttonX = this.leftPos + 162;
        int buttonY = this.topPos + 116;
        boolean confirmHovered = mouseX >= buttonX && mouseX < buttonX + 20 && mouseY >= buttonY && mouseY < buttonY + 20;
        if (confirmHovered) {
            graphics.renderTooltip(this.font, Component.translatable("trnightmare.skill.leadership.confirm"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Scroll bar clicks take priority over button and row clicks.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }

        List<LeadershipMenu.LeadershipEntry> entries = this.menu.getEntries();
        if (this.selectedIndex >= 0 && this.selectedIndex < entries.size()) {
            int buttonX = this.leftPos + 162;
            int buttonY = this.topPos + 116;
            boolean confirmHovered = mouseX >= buttonX && mouseX < buttonX + 20 && mouseY >= buttonY && mouseY < buttonY + 20;
            if (confirmHovered) {
                // clickMenuButton is tried on the client menu first; the sound and the
                // server-bound button click with the same index follow only when it returns true.
                if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null
                        && this.menu.clickMenuButton(this.minecraft.player, this.selectedIndex)) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, this.selectedIndex);
                    return true;
                }
                // A rejected click on the confirm button still ends handling here, so it never
                // changes the selection.
                return false;
            }
        }

        // Hit-testing mirrors renderList's row positions, e.g. with listStartIndex 3, a click from
        // topPos + 43 up to but not including topPos + 56 selects entry 3.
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
        // The scroll bar moves first, then the base screen still receives the event.
        this.scrolledScrollBar(deltaY);
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Short-circuit: the base drag handler runs only if the scroll bar does not consume the
        // drag.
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
        // x 98 places the bar just past the list's right edge at 6 + 89 = 95.
        return this.leftPos + 98;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + LIST_Y;
    }

    @Override
    public int getScrollBarTotalSpace() {
        // Matches the visible list height, 7 rows of 13 pixels.
        return 91;
    }

    @Override
    public int getScrollBarListSize() {
        // The bar's range is the full entry count, not just the visible rows.
        return this.menu.getEntries().size();
    }

    @Override
    public int getScrollBarRenderCount() {
        return LIST_VISIBLE;
    }
}
