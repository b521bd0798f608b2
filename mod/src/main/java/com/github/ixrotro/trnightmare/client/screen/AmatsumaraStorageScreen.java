/*
 * Draws a paged storage screen of 3 rows by 9 slots, plus two tab buttons and previous/next page
 * arrows, all at fixed offsets within one background texture. The page number and container size
 * are read from the menu once, in the constructor, and every drawing and click check works from
 * those two values. A click on a tab or arrow is first passed to the menu's clickMenuButton with
 * an id (-1 and -2 for the tabs, 0 for previous, 1 for next). Only if that returns true does
 * clickButton play a sound and send the same id to the server.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public class AmatsumaraStorageScreen extends AbstractContainerScreen<AmatsumaraStorageMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/amatsumara/amaterasuma_3.png");
    private final int maxSize;
    private final int page;

    public AmatsumaraStorageScreen(AmatsumaraStorageMenu pMenu, Inventory pPlayerInventory, @NotNull Component pTitle) {
        // The title passed in is not used; the screen title is the name of the menu's skill.
        super(pMenu, pPlayerInventory, pMenu.getSkill().getName());
        this.maxSize = pMenu.getSpatialContainerSize();
        this.page = pMenu.getPage();
        // The texture area below row 201 holds the extra sprites: the greyed slot at v = 201, and
        // the arrows at v = 219 (normal) and v = 229 (hovered).
        this.imageWidth = 256;
        this.imageHeight = 201;
    }

    public void render(@NotNull GuiGraphics graphics, int x, int y, float partialTick) {
        super.render(graphics, x, y, partialTick);
        // Tooltips are drawn after super.render so they appear above the slots and items.
        this.renderTooltip(graphics, x, y);
    }

    protected void renderLabels(GuiGraphics graphics, int x, int y) {
        // The text is centred at x 88 relative to the panel; the title is white and the inventory
        // label is dark grey.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 88, this.titleLabelY + 25, Color.WHITE.getRGB(), false);
        RenderHelper.drawCenteredText(graphics, this.font, this.playerInventoryTitle, 88, this.inventoryLabelY + 35, 4210752, false);
    }

    protected void renderBg(@NotNull GuiGraphics graphics, float partialTick, int x, int y) {
        int widthOffset = (this.width - this.imageWidth) / 2;
        int heightOffset = (this.height - this.imageHeight) / 2;
        graphics.blit(BACKGROUND, widthOffset, heightOffset, 0, 0, 256, this.imageHeight);
        // Counts how many slots are in use on this page. For example, with maxSize 40 on page 1,
        // size starts at 13, so the first 13 slots stay open and the other 14 are covered.
        int size = this.maxSize - 27 * page;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Once the count reaches zero, every later cell on the page gets the greyed slot
                // sprite drawn over it.
                if (size <= 0) {
                    graphics.blit(BACKGROUND, widthOffset + 7 + col * 18, heightOffset + 43 + row * 18, 0, this.imageHeight, 18, 18);
                }
                size--;
            }
        }
        // The previous arrow is drawn only after the first page, and its 18x10 hover box matches
        // the click area in mouseClicked.
        if (page > 0) {
            boolean hovering = x >= widthOffset + 7 && x < widthOffset + 25 && y >= heightOffset + 99 && y < heightOffset + 109;
            graphics.blit(BACKGROUND, widthOffset + 7, heightOffset + 99, 0, this.imageHeight + (hovering ? 28 : 18), 18, 10);
        }
        // (maxSize-1)/27 is the index of the last page. With 54 slots it gives 1 (two pages), with
        // 55 it gives 2, and with 0 slots the integer division truncates to 0, so no next arrow
        // appears.
        if (page < (maxSize-1) / 27) {
            boolean hovering = x >= widthOffset + 151 && x < widthOffset + 169 && y >= heightOffset + 99 && y < heightOffset + 109;
            graphics.blit(BACKGROUND, widthOffset + 151, heightOffset + 99, 18, this.imageHeight + (hovering ? 28 : 18), 18, 10);
        }
        // leftPos and topPos equal widthOffset and heightOffset; these three icons mark the tab
        // positions, and the one at x 8 has no tooltip or click area here.
        graphics.renderItem(new ItemStack(Items.ENDER_CHEST), this.leftPos + 8, this.topPos + 5);
        graphics.renderItem(new ItemStack(Items.ENCHANTING_TABLE), this.leftPos + 34,  this.topPos + 6);
        graphics.renderItem(new ItemStack(Items.NETHER_STAR), this.leftPos + 60,  this.topPos + 6);
    }

    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        super.renderTooltip(graphics, x, y);
        int widthOffset = (this.width - this.imageWidth) / 2;
        int heightOffset = (this.height - this.imageHeight) / 2;
        // The tooltip boxes cover x 29–53 and 55–79 and y 1–22, which lines up with the tab icons
        // at x 34 and 60.
        if (x >= widthOffset + 29 && x < widthOffset + 29 + 25 && y >= heightOffset + 1 && y < heightOffset + 1 + 22)
            graphics.renderTooltip(this.font, Component.translatable("tensura.researcher_menu.enchantment_tab"), x, y);
        else if (x >= widthOffset + 29 + 26 && x < widthOffset + 29 + 26 + 25 && y >= heightOffset + 1 && y < heightOffset + 1 + 22)
            graphics.renderTooltip(this.font, Component.translatable("trnightmare.amatsumara.skill_engrave_tab"), x, y);
    }

    public boolean mouseClicked(double x, double y, int button) {
        // With no client instance there is no player to pass to the menu, so the click is left
        // unhandled.
        if (this.minecraft == null)
            return false;
        int widthOffset = (this.width - this.imageWidth) / 2;
        int heightOffset = (this.height - this.imageHeight) / 2;
        // The bounds are tested before the menu call, so clickMenuButton runs only for a click
        // inside the button.
        if (x >= widthOffset + 29 && x < widthOffset + 29 + 25 && y >= heightOffset + 2 && y < heightOffset + 2 + 21 && this.menu.clickMenuButton(this.minecraft.player, -1)) {
            this.clickButton(-1);
            return true;
        } else if (x >= widthOffset + 29 + 26 && x < widthOffset + 29 + 26 + 25 && y >= heightOffset + 2 && y < heightOffset + 2 + 21 && this.menu.clickMenuButton(this.minecraft.player, -2)) {
            this.clickButton(-2);
            return true;
        } else if (x >= widthOffset + 7 && x < widthOffset + 7 + 18 && y >= heightOffset + 99 && y < heightOffset + 99 + 10 && page > 0 && this.menu.clickMenuButton(this.minecraft.player, 0)) {
            this.clickButton(0);
            return true;
        } else if (x >= widthOffset + 7 + 18 + 126 && x < widthOffset + 7 + 18 * 2 + 126 && y >= heightOffset + 99 && y < heightOffset + 99 + 10 && page < (maxSize-1) / 27 && this.menu.clickMenuButton(this.minecraft.player, 1)) {
            this.clickButton(1);
            return true;
        } else
            return super.mouseClicked(x, y, button);
    }

    private void clickButton(int id) {
        // Without a game mode, neither the sound nor the server request is sent.
        if (this.minecraft.gameMode == null)
            return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // This sends the button id to the server, where the server-side menu handles the same id.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
    }
}
