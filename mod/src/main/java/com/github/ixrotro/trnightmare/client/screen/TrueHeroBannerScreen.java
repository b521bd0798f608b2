/*
 * Draws a paged storage menu on a 256×184 panel, with 27 slots to a page. It masks the slots past
 * the menu's capacity and shows previous and next arrows only where another page exists. The
 * current page and the capacity are read from the menu every time they are needed, so the screen
 * keeps no paging state of its own. An arrow click first runs the menu's own button handler on the
 * client, and only if that returns true is it sent to the server as an inventory button id: 0 for
 * previous, 1 for next.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
import com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu;

import io.github.manasmods.tensura.util.client.RenderHelper;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class TrueHeroBannerScreen extends AbstractContainerScreen<TrueHeroBannerMenu> {
    // Two page backgrounds (256×184): page 0 and the other pages. The atlas below the panel
    // (V184) holds the disabled-slot mask and the page arrows.
    private static final ResourceLocation BACKGROUND_PAGE0 =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/truehero/trueherogui.png");
    private static final ResourceLocation BACKGROUND_OTHER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/truehero/trueherogui2.png");
    /**
     * Both arrows have an 18×10 hit box at these offsets from the panel origin, and renderBg and
     * mouseClicked repeat the same bounds, so a change here must be made in both.
     */
    private static final int PAGE_PREV_X = 31, PAGE_NEXT_X = 185, PAGE_BUTTON_Y = 81;
    private static final int PANEL_HEIGHT = 184;
    private static final int ATLAS_Y = 184;

    public TrueHeroBannerScreen(TrueHeroBannerMenu menu, Inventory inventory, @NotNull Component title) {
        super(menu, inventory, title);
        // These are set in the constructor so that the base screen's init centres the panel on the
        // right size.
        this.imageWidth = 256;
        this.imageHeight = PANEL_HEIGHT;
    }

    /** The storage capacity, as reported by the menu. */
    private int maxSize() {
        return this.menu.getSpatialContainerSize();
    }

    /** The page shown, as reported by the menu (changed via the menu buttons). */
    private int page() {
        return this.menu.getPage();
    }

    /** Page 0 uses its own background; other pages share the second one. */
    private ResourceLocation background() {
        return this.page() == 0 ? BACKGROUND_PAGE0 : BACKGROUND_OTHER;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it sits above the slots and labels.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is centred on the panel width, while the inventory label is centred on the
        // helper's X.
        int centerX = TrueHeroMemoryHelper.guiLabelCenterX();
        RenderHelper.drawCenteredText(graphics, this.font, this.title, imageWidth / 2,
                this.titleLabelY + 5, Color.WHITE.getRGB(), false);
        RenderHelper.drawCenteredText(graphics, this.font, this.playerInventoryTitle, centerX,
                this.inventoryLabelY + 17, 4210752, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        ResourceLocation bg = this.background();
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        graphics.blit(bg, x, y, 0, 0, this.imageWidth, this.imageHeight);

        // Mask the unused slots of this page:
        int leftPerPage = this.maxSize() - 27 * this.page();
        // leftPerPage starts as the slots still owed to this page. For example, with capacity 40
        // on page 1 it is 13, so row 0 and the first four slots of row 1 stay open and the other
        // 14 are masked.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                if (leftPerPage <= 0) {
                    int sx = x + TrueHeroMemoryHelper.spatialSlotX(col) - 1;
                    int sy = y + TrueHeroMemoryHelper.spatialSlotY(this.page(), row) - 1;
                    // The mask is the 18×18 tile at V184, drawn one pixel up and left of the slot
                    // position so it also covers the slot's border.
                    graphics.blit(bg, sx, sy, 0, ATLAS_Y, 18, 18);
                }
                leftPerPage--;
            }
        }

        // Previous/next page arrows
        if (this.page() > 0) {
            boolean hovered = mouseX >= x + PAGE_PREV_X && mouseX < x + PAGE_PREV_X + 18
                    && mouseY >= y + PAGE_BUTTON_Y && mouseY < y + PAGE_BUTTON_Y + 10;
            // The hovered arrow uses the atlas row at V212 and the idle one V202; previous takes
            // U0 and next U18.
            graphics.blit(bg, x + PAGE_PREV_X, y + PAGE_BUTTON_Y, 0, ATLAS_Y + (hovered ? 28 : 18), 18, 10);
        }
        // The last page index is (capacity − 1) / 27. Capacity 27 gives 0, so there is no next
        // arrow, and 40 gives 1. Java division truncates toward zero, so a capacity of 0 also
        // gives 0.
        if (this.page() < (this.maxSize() - 1) / 27) {
            boolean hovered = mouseX >= x + PAGE_NEXT_X && mouseX < x + PAGE_NEXT_X + 18
                    && mouseY >= y + PAGE_BUTTON_Y && mouseY < y + PAGE_BUTTON_Y + 10;
            graphics.blit(bg, x + PAGE_NEXT_X, y + PAGE_BUTTON_Y, 18, ATLAS_Y + (hovered ? 28 : 18), 18, 10);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.minecraft == null) return false;
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // The page bound is checked again here, so a click on a hidden arrow does nothing.
        if (mouseX >= x + PAGE_PREV_X && mouseX < x + PAGE_PREV_X + 18
                && mouseY >= y + PAGE_BUTTON_Y && mouseY < y + PAGE_BUTTON_Y + 10
                && this.page() > 0 && this.menu.clickMenuButton(this.minecraft.player, 0)) {
            this.clickButton(0);
            return true;
        }
        if (mouseX >= x + PAGE_NEXT_X && mouseX < x + PAGE_NEXT_X + 18
                && mouseY >= y + PAGE_BUTTON_Y && mouseY < y + PAGE_BUTTON_Y + 10
                && this.page() < (this.maxSize() - 1) / 27
                && this.menu.clickMenuButton(this.minecraft.player, 1)) {
            this.clickButton(1);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void clickButton(int id) {
        // With no game mode, neither the sound nor the server request is sent, although the menu
        // handler has already run.
        if (this.minecraft.gameMode == null) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK, 1.0F));
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
    }

}
