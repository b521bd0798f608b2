/*
 * Shows a scrollable list of target names taken from the menu, seven rows at a time, and turns a
 * click on a row into a menu button press. renderBg draws the background, the visible rows and the
 * scrollbar, and mouseClicked hit-tests the same row rectangles that renderButtons draws. The
 * scroll fields and the geometry getters at the end are what the IScrollBar helpers called here
 * work from, and listStartIndex is the index of the first name shown.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.PazuzuEnterMindMenu;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class PazuzuEnterMindScreen extends AbstractContainerScreen<PazuzuEnterMindMenu> implements IScrollBar {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura","textures/gui/skill_creation/skill_creation.png");
    protected static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura","textures/gui/ability_button.png");

    /**
     * Lombok generates the getters and setters that fill in the IScrollBar accessors used
     * throughout the screen.
     */
    @Getter @Setter
    private float scrollOffset;
    @Getter @Setter
    protected boolean scrolling;
    @Getter @Setter
    private int listStartIndex;

    public PazuzuEnterMindScreen(PazuzuEnterMindMenu pMenu, Inventory pPlayerInventory, Component pTitle) {
        // The passed title is ignored, and the window is titled with the name of the menu's
        // ability instead.
        super(pMenu, pPlayerInventory, pMenu.getAbility().getName());

        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        // Resetting here puts the list back at its first entry each time the screen is
        // initialised, including after a resize.
        this.setScrollOffset(0);
        this.setListStartIndex(0);
    }

    public void render(@NotNull GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        super.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
        this.renderTooltip(guiGraphics, pMouseX, pMouseY);
    }

    public void renderLabels(GuiGraphics graphics, int pMouseX, int pMouseY) {
        // The x of 56 is in panel coordinates, because labels are drawn relative to the panel.
        // 16777215 is 0xFFFFFF, plain white.
        RenderHelper.drawCenteredText(graphics, this.font, Component.literal("§l§nEnter Mind of:"), 56, this.titleLabelY, 16777215, false);
    }

    protected void renderBg(@NotNull GuiGraphics guiGraphics, float pPartialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        guiGraphics.blit(BACKGROUND, x, y, 0, 0,this.imageWidth, this.imageHeight);

        List<String> names = this.menu.getTargetNames();
        // This is one past the last visible index. With 10 names and listStartIndex 5, min(5 + 7,
        // 10) gives 10, so five rows are drawn.
        int last = Math.min(this.getListStartIndex() + this.getScrollBarRenderCount(), names.size());
        this.renderButtons(guiGraphics, mouseX, mouseY, last, names);

        this.renderScrollBar(guiGraphics, mouseX, mouseY);
    }

    private void renderButtons(GuiGraphics guiGraphics, int pMouseX, int pMouseY, int pLastVisibleElementIndex, List<String> names) {
        for(int i = this.getListStartIndex(); i < pLastVisibleElementIndex && i < names.size(); ++i) {
            int x = this.leftPos + 6;
            // Rows are 13 pixels tall, starting at topPos + 43. With listStartIndex 2, name 4 sits
            // in the third slot at topPos + 69.
            int y = this.topPos + 43 + (i - this.getListStartIndex()) * 13;
            int offset = 0;
            boolean clicked = pMouseX >= x && pMouseY >= y && pMouseX < x + 89 && pMouseY < y + 13;
            if (clicked) {
                offset = 13;
            }

            // The button texture is 89 by 26 with the hovered state in its lower half, so hovering
            // shifts the source v by one row height.
            guiGraphics.blit(ABILITY_BAR, x, y, 0.0F, offset, 89, 13, 89, 26);
            Component name = Component.literal(names.get(i));
            RenderHelper.drawShortenedTextWithTooltip(guiGraphics, this.font, name, name, x, y, 3, 3, 88, 13, pMouseX, pMouseY, 5636095, true, this);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int pButton) {
        if (this.clickedScrollBar(x, y)) {
            return true;
        } else {
            List<String> names = this.menu.getTargetNames();
            int lastDisplayedIndex = Math.min(this.getListStartIndex() + this.getScrollBarRenderCount(), names.size());

            // i indexes the full name list rather than a visible slot, and it is what gets sent as
            // the button id.
            for(int i = this.getListStartIndex(); i < lastDisplayedIndex; i++) {
                int pX = this.leftPos + 6;
                int pY = this.topPos + 43 + (i - this.getListStartIndex()) * 13;
                if (names.size() <= i) {
                    break;
                }

                if (x >= pX && y >= pY && x < pX + 89 && y < pY + 13) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    // The menu is asked first on the client, and the same id goes to the server
                    // only when it accepts. If it refuses, the click falls through to super.
                    if (this.menu.clickMenuButton(this.minecraft.player, i)) {
                        if (this.minecraft.gameMode != null) {
                            this.minecraft.gameMode.handleInventoryButtonClick((this.menu).containerId, i);
                        }
                        return true;
                    }
                }
            }

            return super.mouseClicked(x, y, pButton);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double pDeltaX, double pDeltaY) {
        // Scroll input also reaches super, whether or not the list moved.
        this.scrolledScrollBar(pDeltaY);
        return super.mouseScrolled(mouseX, mouseY, pDeltaX, pDeltaY);
    }

    public boolean mouseDragged(double pMouseX, double pMouseY, int pButton, double pDragX, double pDragY) {
        return this.draggedScrollBar(pMouseY) || super.mouseDragged(pMouseX, pMouseY, pButton, pDragX, pDragY);
    }

    public int getScrollBarX() {
        // Sits just right of the row buttons, which span leftPos + 6 to leftPos + 95.
        return this.leftPos + 98;
    }

    public int getScrollBarY() {
        return this.topPos + 43;
    }

    public int getScrollBarTotalSpace() {
        // Seven rows of 13 pixels each: 7 × 13 = 91.
        return 91;
    }

    public int getScrollBarListSize() {
        return this.menu.getTargetNames().size();
    }

    public int getScrollBarRenderCount() {
        return 7;
    }
}
