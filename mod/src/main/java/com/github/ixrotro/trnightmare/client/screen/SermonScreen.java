/*
 * Draws the Sermon container screen. The background has a frame, a box behind each slot, and a
 * preview panel. Store slots that are inactive are greyed and marked with an "x". The panel lists
 * the enchantments merged from the strengthening slots and the base damage of the weapons in the
 * arsenal slots, totalled. A tooltip explains locked slots on hover. Both renderBg and
 * renderPreview use the frame kit that init builds, so they depend on init having run.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.unique.SermonOfSwordsSkill;
import com.github.ixrotro.trnightmare.menu.SermonMenu;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.NotNull;

public class SermonScreen extends AbstractContainerScreen<SermonMenu> {

    /**
     * The colours here come back through accessors such as textMain, textMuted, textDim and
     * edgeColor for the frame and text below.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF0E1218, 0xFFB8C8DA, 0xFF3A5A7A, 0xFF7AA8D8, 0xFFF4F6FA, 0xFFC8D2DE, 0xFF8894A4, 0xFFA6F0C8,
            0xFFFF8E9E, 0xFFFFD27D
    );

    /**
     * This is the preview panel's offset from the image's left edge, so the panel is 176 - 84 - 6
     * = 86 pixels wide.
     */
    private static final int PANEL_X = 84;

    private NightmareFrameKit kit;

    public SermonScreen(SermonMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 214;
        this.inventoryLabelY = 121;
    }

    @Override
    protected void init() {
        super.init();
        // The kit is built from the screen's font and keeps it for drawing the frame and
        // truncating text.
        this.kit = new NightmareFrameKit(this.font);
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The lock tooltip is drawn before the normal item tooltip.
        this.renderLockTooltip(graphics, mouseX, mouseY);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // The frame extends 4 pixels past the image on every side, so the 176x214 image gets a
        // 184x222 frame.
        this.kit.drawFrame(graphics, x - 4, y - 4, this.imageWidth + 8, this.imageHeight + 8, PALETTE);

        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            // the first 11 slots belong to the skill's store
            boolean store = i < 11;
            // The slot's item position is inset by 1, so the 18x18 box starts one pixel up and to
            // the left.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            if (store && !slot.isActive()) {
                graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF161A22);
                graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF1C212B);
                graphics.drawCenteredString(this.font, "x", sx + 9, sy + 5, 0xFF3C4656);
            } else {
                // Active store slots get a lighter border than player inventory slots, which sets
                // the two groups apart.
                graphics.fill(sx, sy, sx + 18, sy + 18, store ? 0xFF5A7898 : 0xFF2A3442);
                graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, store ? 0xFF1A2432 : 0xFF141A22);
            }
        }

        int px = x + PANEL_X;
        int py = y + 18;
        // This gives an 86x88 panel, and the preview inside it gets 78x80 after the 4-pixel inset.
        int pw = this.imageWidth - PANEL_X - 6;
        int ph = 88;
        graphics.fill(px, py, px + pw, py + ph, 0xFF2A3442);
        graphics.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xFF111720);
        this.renderPreview(graphics, px + 4, py + 4, pw - 8, ph - 8);
    }

    private void renderPreview(GuiGraphics graphics, int x, int y, int w, int h) {
        boolean mastered = this.menu.mastered();

        List<ItemStack> strength = new ArrayList<>();
        // Only the leading store slots count as strengthening, and how many depends on mastery, so
        // the preview tracks what the skill currently allows.
        for (int i = 0; i < SermonOfSwordsSkill.strengthSlots(mastered); i++) {
            strength.add(this.menu.store().getItem(i));
        }
        ItemEnchantments merged = SermonOfSwordsSkill.merge(strength);

        graphics.drawString(this.font, "Bound blade gains", x, y, PALETTE.textMuted(), false);

        int line = y + 11;
        int maxLines = 4;
        int shown = 0;

        if (!merged.isEmpty()) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : merged.entrySet()) {
                // The limit check runs before drawing, so "+N more" takes the last line only when
                // more than maxLines entries exist. For example, 7 enchantments give 3 lines plus
                // "+4 more", while exactly 4 give no summary line.
                if (shown == maxLines - 1 && merged.size() > maxLines) {
                    // Here shown is always maxLines - 1, so with 7 entries the line reads "+4
                    // more".
                    graphics.drawString(this.font, "+" + (merged.size() - shown) + " more", x, line, PALETTE.textDim(), false);
                    line += 10;
                    break;
                }
                Holder<Enchantment> holder = entry.getKey();
                Component name = Enchantment.getFullname(holder, entry.getIntValue());
                // Engraving entries use their own colour so they stand out from ordinary
                // enchantments.
                int color = holder.is(SermonOfSwordsSkill.ENGRAVING) ? 0xFF6AE0E0 : PALETTE.textMain();
                // Names are cut to the panel width so long enchantment names stay inside the
                // panel.
                graphics.drawString(this.font, kit.truncateToWidth(name.getString(), w), x, line, color, false);
                line += 10;
                shown++;
            }
        } else {
            graphics.drawString(this.font, "Nothing yet", x, line, PALETTE.textDim(), false);
            line += 10;
        }

        int blades = 0;
        double total = 0.0;
        // Empty or non-weapon stacks in the arsenal range are skipped, so they add neither to the
        // blade count nor to the damage.
        for (int i = 0; i < SermonOfSwordsSkill.arsenalSlots(mastered); i++) {
            // arsenal slots start at store index 3
            ItemStack stack = this.menu.store().getItem(3 + i);
            if (SermonOfSwordsSkill.isWeapon(stack)) {
                blades++;
                total += SermonOfSwordsSkill.baseDamage(stack);
            }
        }

        // The footer sits 20 pixels above the bottom: two 10-pixel lines under a one-pixel rule.
        // With h = 80 it starts at y + 60.
        int footer = y + h - 20;
        graphics.fill(x, footer - 3, x + w, footer - 2, 0xFF2A3442);
        graphics.drawString(this.font, "Sermon: " + blades + (blades == 1 ? " blade" : " blades"), x, footer, PALETTE.textMuted(), false);
        // Locale.ROOT keeps the number's formatting the same in every locale. The total is drawn
        // dim until the skill is mastered.
        graphics.drawString(this.font, String.format(Locale.ROOT, "%.0f dmg per pass", total), x, footer + 10, mastered ? PALETTE.textMain() : PALETTE.textDim(), false);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, 8, 6, PALETTE.textMain(), false);
        graphics.drawString(this.font, "Strengthening", 8, 21, PALETTE.edgeColor(), false);
        graphics.drawString(this.font, "Arsenal", 8, 65, PALETTE.edgeColor(), false);
        graphics.drawString(this.font, this.playerInventoryTitle, 8, this.inventoryLabelY, PALETTE.textMuted(), false);
    }

    private void renderLockTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // This uses the same first-11 store range as renderBg. It returns on the first hit, so at
        // most one lock tooltip is drawn.
        for (int i = 0; i < 11; i++) {
            Slot slot = this.menu.slots.get(i);
            if (slot.isActive()) {
                continue;
            }
            int sx = this.leftPos + slot.x - 1;
            int sy = this.topPos + slot.y - 1;
            // The hit test matches the drawn 18x18 box, and its right and bottom edges are
            // excluded.
            if (mouseX >= sx && mouseY >= sy && mouseX < sx + 18 && mouseY < sy + 18) {
                graphics.renderTooltip(this.font, Component.literal("Unlocks when Sermon of Swords is mastered"), mouseX, mouseY);
                return;
            }
        }
    }
}
