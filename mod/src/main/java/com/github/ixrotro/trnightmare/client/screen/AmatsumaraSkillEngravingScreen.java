/*
 * Shows Amatsumara's engravable skills in the researcher enchanting layout and reuses the parent's
 * scroll bar. The list length comes from getScrollBarListSize, and the visible window from
 * getListStartIndex and getScrollBarRenderCount. Each frame, a skill turns gold when the item in
 * input slot 0 already carries it. Clicking a row only sends a request packet asking to add a
 * missing skill or remove a present one; the screen itself changes nothing.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraSkillEngraveHelper;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;
import com.github.ixrotro.trnightmare.network.play2server.RequestAmatsumaraSkillEngravingPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.ResearcherEnchantingScreen;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Amatsumara's skill engraving: the enchanting layout, but the list holds the skills the wielder
 * may engrave. Clicking a row engraves the skill on the input item, or removes it when the item
 * already carries it (the server checks and applies it).
 */
public class AmatsumaraSkillEngravingScreen extends ResearcherEnchantingScreen {
    private final AmatsumaraSkillEngravingMenu engraving;

    public AmatsumaraSkillEngravingScreen(AmatsumaraSkillEngravingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.engraving = menu;
    }

    private List<ResourceLocation> skills() {
        return this.engraving.getEngravableSkills();
    }

    @Override
    public int getScrollBarListSize() {
        // This size sets the range of the inherited scroll bar, so it must follow the same list
        // that renderBg and mouseClicked index.
        return skills().size();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.renderBg(graphics, partialTick, mouseX, mouseY);
        // The order is the parent background, then the scroll bar, then the skill names on top.
        this.renderScrollBar(graphics, mouseX, mouseY);
        ItemStack item = this.engraving.getItemInput().getItem(0);
        List<ResourceLocation> skills = skills();
        int last = Math.min(getListStartIndex() + getScrollBarRenderCount(), skills.size());
        for (int i = getListStartIndex(); i < last; i++) {
            ResourceLocation id = skills.get(i);
            // Rows sit 13 pixels apart starting 67 pixels below the top. mouseClicked repeats this
            // formula, which keeps the hit areas lined up with the drawn names.
            int y = this.topPos + 67 + (i - getListStartIndex()) * 13;
            // With an empty input slot, every name is drawn white.
            boolean engraved = !item.isEmpty() && AmatsumaraSkillEngraveHelper.itemHasSkill(item, id);
            int color = engraved ? ChatFormatting.GOLD.getColor() : 0xFFFFFF;
            RenderHelper.drawShortenedText(graphics, this.font, skillName(id), this.leftPos + 27, y + 3, 80, color, true);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A press on the scroll bar wins over any row underneath it.
        if (this.clickedScrollBar(mouseX, mouseY)) return true;
        List<ResourceLocation> skills = skills();
        ItemStack item = this.engraving.getItemInput().getItem(0);
        int last = Math.min(getListStartIndex() + getScrollBarRenderCount(), skills.size());
        for (int i = getListStartIndex(); i < last; i++) {
            int y = this.topPos + 67 + (i - getListStartIndex()) * 13;
            // Each row's hit box spans x 8 to 107 and 13 pixels in height. While the input slot is
            // empty, no row reacts and the click passes on to super.
            if (!item.isEmpty() && RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + 8, this.leftPos + 107, y, y + 13)) {
                ResourceLocation id = skills.get(i);
                // The flag is true to engrave when the client's copy of the item lacks the skill
                // and false to remove it; for example, a gold row sends false.
                PacketDistributor.sendToServer(new RequestAmatsumaraSkillEngravingPacket(id, !AmatsumaraSkillEngraveHelper.itemHasSkill(item, id)));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return this.scrolledScrollBar(deltaY) || super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The scrolling state is cleared on any button release before the parent handles the
        // release.
        this.setScrolling(false);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private static Component skillName(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // An id missing from the registry is listed by its raw id string instead of a skill name.
        return skill == null ? Component.literal(id.toString()) : skill.getName();
    }
}
