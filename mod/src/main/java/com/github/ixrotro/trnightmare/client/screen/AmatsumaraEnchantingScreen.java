/*
 * Enchanting screen that reuses the inherited researcher enchanting logic but draws its own
 * background, three item icons and a differently colored enchantment list. The list rows come from
 * the inherited filtered list and scroll window, and each row shows a name bar, a checkbox and a
 * level box. A tab region at the top of the screen has its own tooltip. Clicking that tab first
 * runs menu button -2 on the client and, only if the menu accepts it, forwards the same button id
 * to the server. The title passed to the constructor is not forwarded to the parent.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu;

import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.client.screen.ResearcherEnchantingScreen;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;
import io.github.manasmods.tensura.util.client.RenderHelper;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.NotNull;

public class AmatsumaraEnchantingScreen extends ResearcherEnchantingScreen {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/amatsumara/amaterasuma2.png");
    private static final ResourceLocation NAME_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/researcher/enchantment_name.png");
    private static final ResourceLocation LEVEL_BOX =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/researcher/enchantment_level.png");
    private static final ResourceLocation CHECKBOX =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/checkbox.png");

    public AmatsumaraEnchantingScreen(AmatsumaraEnchantingMenu menu, Inventory inventory, @NotNull Component title) {
        super(menu, inventory);
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mX, int mY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        // The button highlight sprite lies directly below the main image in the same texture,
        // which is why its v coordinate is imageHeight. It is drawn only while an item is in the
        // input slot.
        boolean hovering = mX >= this.leftPos + 145 && mX < this.leftPos + 165 && mY >= this.topPos + 44 && mY < this.topPos + 62;
        if (hovering && !this.menu.getItemInput().isEmpty()) {
            graphics.blit(BACKGROUND, this.leftPos + 145, this.topPos + 44, 0, this.imageHeight, 20, 18);
        }

        this.renderScrollBar(graphics, mX, mY);
        this.renderAmatsumaraEnchantments(graphics, mX, mY);
        graphics.renderItem(new ItemStack(Items.ENDER_CHEST), this.leftPos + 8, this.topPos + 6);
        graphics.renderItem(new ItemStack(Items.ENCHANTING_TABLE), this.leftPos + 34, this.topPos + 5);
        graphics.renderItem(new ItemStack(Items.NETHER_STAR), this.leftPos + 60, this.topPos + 5);
    }

    private void renderAmatsumaraEnchantments(GuiGraphics graphics, int mX, int mY) {
        // Uses the parent's filtered list, so any filtering done there also decides which
        // enchantments appear here.
        List<Holder<Enchantment>> enchantments = this.filtered;
        ItemEnchantments itemEnchantments = this.menu.getAllEnchantments();
        int pos = 0;

        // Walks the visible window from the scroll start index, stopping at either the render
        // count or the end of the list, whichever comes first.
        for (int i = this.getListStartIndex(); i < this.getListStartIndex() + this.getScrollBarRenderCount() && i < enchantments.size(); ++i) {
            Holder<Enchantment> enchantment = enchantments.get(i);
            Component name = enchantment.value().description();
            ChatFormatting color = getAmatsumaraColor(enchantment);
            // The player's chosen enchantments for this skill are looked up again for every row. A
            // level of 0 from this map means nothing is chosen for that enchantment.
            ItemEnchantments map = IResearcherEnchanter.getSelectedEnchantments(this.menu.getPlayer(), this.menu.getSkill());
            int offsetY = pos * 13;
            int selectedLevel = map.getLevel(enchantment);
            boolean checkBoxHovered = false;
            boolean levelBoxHovered = false;
            boolean barHovered = RenderHelper.mouseOver(
                    mX,
                    mY,
                    this.leftPos + 21,
                    this.leftPos + 107,
                    this.topPos + 67 + offsetY,
                    this.topPos + 80 + offsetY
            );
            // Hover checks run in order (bar, then checkbox, then level box), and a later part is
            // tested only when no earlier one is hovered, so at most one part is highlighted per
            // row.
            if (!barHovered) {
                checkBoxHovered = RenderHelper.mouseOver(
                        mX,
                        mY,
                        this.leftPos + 8,
                        this.leftPos + 21,
                        this.topPos + 67 + offsetY,
                        this.topPos + 80 + offsetY
                );
                if (!checkBoxHovered) {
                    levelBoxHovered = RenderHelper.mouseOver(
                            mX,
                            mY,
                            this.leftPos + 107,
                            this.leftPos + 122,
                            this.topPos + 67 + offsetY,
                            this.topPos + 80 + offsetY
                    );
                }
            }

            int nameBarOffsetY = barHovered ? 13 : 0;
            // Each 26 by 26 sprite sheet holds 13-pixel cells. The checkbox column follows hover,
            // while its row shows the checked state only when a level is chosen and an item is
            // present.
            int checkBoxUvOffsetX = checkBoxHovered ? 13 : 0;
            int levelBoxUvOffsetY = levelBoxHovered && selectedLevel > 0 ? 13 : 0;
            int checkBoxUvOffsetY = selectedLevel > 0 && !this.menu.getItemInput().isEmpty() ? 13 : 0;
            graphics.blit(NAME_BAR, this.leftPos + 22, this.topPos + 67 + offsetY, 0.0F, nameBarOffsetY, 86, 13, 85, 26);
            graphics.blit(LEVEL_BOX, this.leftPos + 107, this.topPos + 67 + pos * 13, 0.0F, levelBoxUvOffsetY, 15, 13, 15, 26);
            graphics.blit(CHECKBOX, this.leftPos + 8, this.topPos + 67 + offsetY, checkBoxUvOffsetX, checkBoxUvOffsetY, 13, 13, 26, 26);
            RenderHelper.drawShortenedText(
                    graphics,
                    this.font,
                    name,
                    this.leftPos + 27,
                    this.topPos + 70 + offsetY,
                    80,
                    color.getColor() == null ? 0 : color.getColor(),
                    true
            );
            // When no level is chosen, the row falls back to the level already on the input item,
            // which is 0 if the item lacks that enchantment.
            if (selectedLevel == 0) {
                selectedLevel = itemEnchantments.getLevel(enchantment);
            }

            // Levels up to 10 use translation keys, so 3 becomes "enchantment.level.3". Higher
            // levels such as 11 are shown as plain digits.
            MutableComponent levelText = selectedLevel <= 10
                    ? Component.translatable("enchantment.level." + selectedLevel)
                    : Component.literal(String.valueOf(selectedLevel));
            RenderHelper.drawCenteredText(graphics, this.font, levelText, this.leftPos + 115, this.topPos + 70 + pos * 13, 0xAAAAAA, false);
            ++pos;
        }
    }

    private static ChatFormatting getAmatsumaraColor(Holder<Enchantment> enchantment) {
        // Curses are tested first, so an enchantment tagged both as a curse and as an engraving is
        // shown red.
        if (enchantment.is(EnchantmentTags.CURSE)) {
            return ChatFormatting.RED;
        }
        if (enchantment.is(TensuraTags.Enchantments.ENGRAVING)) {
            return ChatFormatting.GOLD;
        }
        return ChatFormatting.AQUA;
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mX, int mY) {
        // While the mouse is over the tab, this tooltip replaces the inherited tooltips.
        if (RenderHelper.mouseOver(mX, mY, this.leftPos + 55, this.leftPos + 80, this.topPos + 1, this.topPos + 23)) {
            graphics.renderTooltip(this.font, Component.translatable("trnightmare.amatsumara.skill_engrave_tab"), mX, mY);
            return;
        }
        super.renderTooltip(graphics, mX, mY);
    }

    @Override
    public boolean mouseClicked(double mX, double mY, int button) {
        // The button is applied to the client-side menu first, and the click is forwarded only
        // when that local call succeeds.
        if (RenderHelper.mouseOver(mX, mY, this.leftPos + 55, this.leftPos + 80, this.topPos + 2, this.topPos + 23)
                && this.menu.clickMenuButton(this.minecraft.player, -2)) {
            // When there is no game mode, the local menu has already handled button -2, but
            // nothing is sent to the server.
            if (this.minecraft.gameMode == null) {
                return false;
            }

            ScreenHelper.clicked();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, -2);
            return true;
        }

        return super.mouseClicked(mX, mY, button);
    }
}
