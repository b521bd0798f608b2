/*
 * Draws and drives a paged container screen for HeroBannerBlessingMenu, with 27 storage slots, 3
 * rows of 9, per page. Page and storage size are read from the menu on every call, so the
 * background texture, the greyed slots and which of the previous and next buttons appear all
 * follow menu state. A click on a visible button is first checked with the client menu's
 * clickMenuButton. Only then is it sent to the server as inventory button 0 (previous) or 1
 * (next), with a click sound.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
import com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu;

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

/**
 * Screen for the True Hero Banner menu. Draws the page background at 256x184,
 * greys out spatial storage slots beyond the container's size and shows the
 * page navigation buttons.
 */
public class HeroBannerBlessingScreen extends AbstractContainerScreen<HeroBannerBlessingMenu> {

    private static final ResourceLocation BACKGROUND_PAGE0 = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/truehero/trueherogui.png");

    private static final ResourceLocation BACKGROUND_OTHER = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/truehero/trueherogui2.png");
    // Page nav button positions relative to the panel.
    private static final int PAGE_PREV_X = 31;   // previous page
    private static final int PAGE_NEXT_X = 185;  // next page
    private static final int PAGE_BUTTON_Y = 81;
    /**
     * Equal to ATLAS_Y, so the sprite row begins at the first texture row that the panel blit does
     * not cover.
     */
    private static final int PANEL_HEIGHT = 184;
    // Texture row below the panel that holds the greyed slot tile and button sprites.
    private static final int ATLAS_Y = 184;

    public HeroBannerBlessingScreen(HeroBannerBlessingMenu menu, Inventory inventory, @NotNull Component title) {
        super(menu, inventory, title);
        // These must match the background texture size, 256x184.
        this.imageWidth = 256;
        this.imageHeight = PANEL_HEIGHT;
    }

    /**
     * Both values come from the menu on each call, so the screen keeps no page state of its own.
     */
    private int maxSize() { return this.menu.getSpatialContainerSize(); }

    private int page() { return this.menu.getPage(); }

    private ResourceLocation background() {
        return this.page() == 0 ? BACKGROUND_PAGE0 : BACKGROUND_OTHER;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, float partialTick) {
        super.render(graphics, x, y, partialTick);
        // Called after super.render so slot tooltips are drawn above the panel.
        this.renderTooltip(graphics, x, y);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int x, int y) {
        // Title and player inventory label, both centred.
        int centerX = TrueHeroMemoryHelper.guiLabelCenterX();
        RenderHelper.drawCenteredText(graphics, this.font, this.title, this.imageWidth / 2, this.titleLabelY + 5,
                java.awt.Color.WHITE.getRGB(), false);
        // 4210752 is 0x404040, a dark grey; positions here are relative to the panel's top-left
        // corner.
        RenderHelper.drawCenteredText(graphics, this.font, this.playerInventoryTitle,
                centerX, this.inventoryLabelY + 17, 4210752, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int x, int y) {
        ResourceLocation bg = this.background();
        int widthOffset = (this.width - this.imageWidth) / 2;
        int heightOffset = (this.height - this.imageHeight) / 2;

        graphics.blit(bg, widthOffset, heightOffset, 0, 0, this.imageWidth, this.imageHeight);

        // Slots past the container's size on this page are covered with the 18x18
        // greyed tile, drawn one pixel up and left of the slot position.
        int remaining = this.maxSize() - 27 * this.page();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                if (remaining <= 0) {
                    int slotX = widthOffset + TrueHeroMemoryHelper.spatialSlotX(col) - 1;
                    int slotY = heightOffset + TrueHeroMemoryHelper.spatialSlotY(this.page(), row) - 1;
                    graphics.blit(bg, slotX, slotY, 0, ATLAS_Y, 18, 18);
                }
                remaining--;
            }
        }

        // The previous-button sprite is 18x10 at u 0 of the atlas row, at v offset 18 normally and
        // 28 when the cursor is over it; the next button uses u 18.
        if (this.page() > 0) {
            boolean hover = x >= widthOffset + PAGE_PREV_X && x < widthOffset + PAGE_PREV_X + 18
                    && y >= heightOffset + PAGE_BUTTON_Y && y < heightOffset + PAGE_BUTTON_Y + 10;
            graphics.blit(bg, widthOffset + PAGE_PREV_X, heightOffset + PAGE_BUTTON_Y,
                    0, ATLAS_Y + (hover ? 28 : 18), 18, 10);
        }
        // (maxSize - 1) / 27 is the last page index: size 27 gives 0 and size 28 gives 1. Size 0
        // also gives 0, because integer division truncates toward zero, so no next button appears.
        if (this.page() < (this.maxSize() - 1) / 27) {
            boolean hover = x >= widthOffset + PAGE_NEXT_X && x < widthOffset + PAGE_NEXT_X + 18
                    && y >= heightOffset + PAGE_BUTTON_Y && y < heightOffset + PAGE_BUTTON_Y + 10;
            graphics.blit(bg, widthOffset + PAGE_NEXT_X, heightOffset + PAGE_BUTTON_Y,
                    18, ATLAS_Y + (hover ? 28 : 18), 18, 10);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (this.minecraft == null) return false;

        int widthOffset = (this.width - this.imageWidth) / 2;
        int heightOffset = (this.height - this.imageHeight) / 2;

        if (x >= widthOffset + PAGE_PREV_X && x < widthOffset + PAGE_PREV_X + 18
                && y >= heightOffset + PAGE_BUTTON_Y && y < heightOffset + PAGE_BUTTON_Y + 10) {
            // The page test repeats the visibility rule, so a click where a hidden button would be
            // does nothing; the local clickMenuButton must also accept the id before anything is
            // sent.
            if (this.page() > 0 && this.menu.clickMenuButton(this.minecraft.player, 0)) {
                this.clickButton(0);
                return true;
            }
        }
        if (x >= widthOffset + PAGE_NEXT_X && x < widthOffset + PAGE_NEXT_X + 18
                && y >= heightOffset + PAGE_BUTTON_Y && y < heightOffset + PAGE_BUTTON_Y + 10) {
            if (this.page() < (this.maxSize() - 1) / 27 && this.menu.clickMenuButton(this.minecraft.player, 1)) {
                this.clickButton(1);
                return true;
            }
        }

        return super.mouseClicked(x, y, button);
    }

    /**
     * Plays the UI click sound and sends the button id for this container to the server; with no
     * game mode it does neither.
     */
    private void clickButton(int id) {
        if (this.minecraft.gameMode == null) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
    }
}
