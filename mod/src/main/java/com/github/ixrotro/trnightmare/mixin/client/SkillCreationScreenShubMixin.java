/*
 * Adds a multi-selection panel and its own confirm behaviour to the skill creation screen, but
 * only while the menu's ability is a ShubNiggurathSkill. Every hook checks that ability first and
 * returns early otherwise. The mixin keeps an ordered set of chosen skill ids, an on/off flag for
 * multi-selection and a scroll offset. The click, render and scroll hooks all read and change
 * these three values, and init clears them. A click at HEAD is tried in order: the toggle button,
 * then the panel rows, then the confirm button, which sends the mode and the chosen ids to the
 * server. A click at TAIL records whatever the screen's own handler selected in the skill list.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathSkill;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestShubSkillMenuPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.SkillCreationScreen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillCreationScreen.class, remap = false)
public class SkillCreationScreenShubMixin {
    /**
     * Mirrors the screen's current selection. The TAIL click hook reads it after the screen's own
     * handler has updated it.
     */
    @Shadow private ManasSkill selectedSkill;
    /**
     * Keeps ids in the order they were added with no duplicates, so the panel rows and the
     * packet's id list share one order.
     */
    @Unique private final Set<ResourceLocation> trnightmare$selectedSkillIds = new LinkedHashSet<>();
    /**
     * While true, each click in the skill list toggles membership without Shift, and confirm sends
     * the whole set.
     */
    @Unique private boolean trnightmare$multiSelectionEnabled;
    /**
     * Index of the first visible panel row. Clamping keeps it within 0..max(0, size - 9).
     */
    @Unique private int trnightmare$multiListStartIndex;
    @Unique private static final int trnightmare$descXOffset = 125, trnightmare$descYOffset = 46, trnightmare$descWidth = 94, trnightmare$descHeight = 66;
    /**
     * Panel geometry is relative to guiLeft/guiTop. The value 9 is the number of rows shown at
     * once; nine 10 px rows fill the 90 px list hit area.
     */
    @Unique private static final int trnightmare$multiPanelXOffset = 222, trnightmare$multiPanelYOffset = 14, trnightmare$multiPanelWidth = 112, trnightmare$multiPanelHeight = 148, trnightmare$multiVisible = 9;

    /**
     * Hit box of the screen's skill list, an 89 by 91 px area, so the TAIL hook only records
     * selections made by clicking in that list.
     */
    @Unique private static boolean trnightmare$overSkillList(SkillCreationScreen self, int x, int y) { int guiLeft = self.getGuiLeft(); int guiTop = self.getGuiTop(); return x >= guiLeft + 6 && x < guiLeft + 95 && y >= guiTop + 43 && y < guiTop + 134; }

    @Unique
    private static boolean trnightmare$handlesMenu(SkillCreationScreen self) {
        // Used by each hook except the tooltip hook, which repeats the same check inline.
        return self.getMenu().getAbility() instanceof ShubNiggurathSkill;
    }

    /**
     * A 20 by 20 px box at (162, 116) from the GUI origin. A null screen never counts as hovered.
     */
    private static boolean trnightmare$overConfirmButton(SkillCreationScreen self, int x, int y) {
        if (self == null) return false;

        int guiLeft = self.getGuiLeft();
        int guiTop = self.getGuiTop();

        return x >= guiLeft + 162 && x < guiLeft + 162 + 20 && y >= guiTop + 116 && y < guiTop + 116 + 20;
    }

    /**
     * Replaces the tooltip only when a skill is selected and the cursor is on the confirm button.
     * Cancelling at HEAD stops the screen from drawing its own tooltip over this one.
     */
    @Inject(method = "renderTooltip", at = @At("HEAD"), cancellable = true)
    private void trnightmare$shubButtonTooltip(GuiGraphics guiGraphics, int x, int y, CallbackInfo ci) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;

        boolean isShub = self.getMenu().getAbility() instanceof ShubNiggurathSkill;
        if (!isShub) return;

        if (selectedSkill != null && trnightmare$overConfirmButton(self,x, y)) {
            MutableComponent component;
            // Modes 0 to 4 each get their own text key, and any other mode falls back to the
            // screen's usual create-skill key.
            switch (self.getMenu().getMode()) {
                case 0:
                    component = Component.translatable("trnightmare.skill.shub.destroy_skill");
                    break;

                case 1:
                    component = Component.translatable("trnightmare.skill.shub.create_copy");
                    break;

                case 2:
                    component = Component.translatable("trnightmare.skill.shub.recreate_skill");
                    break;

                case 3:
                    component = Component.translatable("trnightmare.skill.shub.duplicate_skill");
                    break;

                case 4:
                    component = Component.translatable("trnightmare.skill.shub.gift_hint");
                    break;

                default:
                    component = Component.translatable("tensura.skill_creator.create_skill");
            }

            Component tooltip = component;
            guiGraphics.renderTooltip(Minecraft.getInstance().font, tooltip, x, y);
            ci.cancel();
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void trnightmare$shubConfirmClick(double x, double y, int pButton, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!trnightmare$handlesMenu(self)) return;
        // The toggle is checked before the rows and both before confirm, so a left click handled
        // by the panel never reaches the screen's handler.
        if (pButton == 0 && trnightmare$handleMultiToggleClick(self, x, y)) { cir.setReturnValue(true); cir.cancel(); return; }
        if (pButton == 0 && trnightmare$handleMultiListClick(self, x, y)) { cir.setReturnValue(true); cir.cancel(); return; }

        if (selectedSkill == null) return;
        if (!trnightmare$overConfirmButton(self,(int)x, (int)y)) return;

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(selectedSkill);
        if (skillId == null) return;
        // With multi-selection off, or on but empty, only the current selection is sent. Example:
        // multi on with {a, b} while c is selected sends [a, b]; c is sent only if it was toggled
        // into the set.
        if (!trnightmare$multiSelectionEnabled || trnightmare$selectedSkillIds.isEmpty()) { trnightmare$selectedSkillIds.clear(); trnightmare$selectedSkillIds.add(skillId); }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));

        // Copies the set into a list so the packet gets the ids in insertion order.
        List<ResourceLocation> toSend = new ArrayList<>(trnightmare$selectedSkillIds);
        NightmareNetwork.sendToServer(new RequestShubSkillMenuPacket(self.getMenu().getMode(),toSend));
        // Returning true and cancelling skip the screen's own click code, so confirm does only
        // what this hook sends.
        cir.setReturnValue(true);
        cir.cancel();
    }

    /**
     * Runs after the screen's handler, so selectedSkill already reflects the click.
     */
    @Inject(method = "mouseClicked", at = @At("TAIL"))
    private void trnightmare$trackShubSelections(double x, double y, int pButton, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!trnightmare$handlesMenu(self) || pButton != 0) {
            return;
        }
        // Acts only when the screen reported the click as handled and a skill is selected.
        if (!cir.getReturnValueZ() || selectedSkill == null) {
            return;
        }
        if (!trnightmare$overSkillList(self, (int)x, (int)y)) return;
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(selectedSkill);
        if (selectedId == null) {
            return;
        }
        if (trnightmare$multiSelectionEnabled) {
            // remove returns false when the id is absent, so one call toggles it. Clicking a, b,
            // then a again leaves {b}.
            if (!trnightmare$selectedSkillIds.remove(selectedId)) trnightmare$selectedSkillIds.add(selectedId);
            trnightmare$clampMultiList();
        } else if (Screen.hasShiftDown()) {
            if (!trnightmare$selectedSkillIds.remove(selectedId)) trnightmare$selectedSkillIds.add(selectedId);
            trnightmare$clampMultiList();
        } else {
            // A plain click replaces the whole set with the clicked skill and scrolls back to the
            // top.
            trnightmare$selectedSkillIds.clear();
            trnightmare$selectedSkillIds.add(selectedId);
            trnightmare$multiListStartIndex = 0;
        }
    }

    /**
     * Each time the screen initialises it starts with an empty selection and multi-selection off.
     */
    @Inject(method = "init", at = @At("HEAD"))
    private void trnightmare$resetSelections(CallbackInfo ci) {
        trnightmare$selectedSkillIds.clear();
        trnightmare$multiSelectionEnabled = false;
        trnightmare$multiListStartIndex = 0;
    }

    /**
     * Drawn at the end of the background pass, so the panel sits under whatever the screen draws
     * later.
     */
    @Inject(method = "renderBg", at = @At("TAIL"))
    private void trnightmare$renderMultiSelectionSummary(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY, CallbackInfo ci) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!trnightmare$handlesMenu(self)) {
            return;
        }
        trnightmare$renderMultiPanel(self, guiGraphics, mouseX, mouseY);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void trnightmare$scrollMultiSelection(double mouseX, double mouseY, double deltaX, double deltaY, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!trnightmare$handlesMenu(self)) return;
        if (!trnightmare$isOverMultiList(self, mouseX, mouseY)) return;
        // Largest start index that still fills the last visible row. Example: 12 ids give max 3.
        int max = Math.max(0, trnightmare$selectedSkillIds.size() - trnightmare$multiVisible);
        // Negative deltaY moves the list down. The cast truncates, so deltaY -1.0 adds 1 and a
        // delta smaller than 1 in size moves nothing. With start 3 and max 3, scrolling down stays
        // at 3.
        trnightmare$multiListStartIndex = Mth.clamp(trnightmare$multiListStartIndex + (int)-deltaY, 0, max);
        cir.setReturnValue(true);
        cir.cancel();
    }

    /**
     * Draws a 112 by 148 px panel at (222, 14): three nested fills, a 1 px gold border, a header
     * strip, the toggle button, then up to nine rows starting 52 px down.
     */
    @Unique
    private void trnightmare$renderMultiPanel(SkillCreationScreen self, GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = self.getGuiLeft() + trnightmare$multiPanelXOffset;
        int y = self.getGuiTop() + trnightmare$multiPanelYOffset;
        Font font = Minecraft.getInstance().font;
        guiGraphics.fill(x, y, x + trnightmare$multiPanelWidth, y + trnightmare$multiPanelHeight, 0xD40F1723);
        guiGraphics.fill(x + 2, y + 2, x + trnightmare$multiPanelWidth - 2, y + trnightmare$multiPanelHeight - 2, 0xDE142132);
        guiGraphics.fill(x + 4, y + 4, x + trnightmare$multiPanelWidth - 4, y + trnightmare$multiPanelHeight - 4, 0xC50A111A);
        guiGraphics.fill(x, y, x + trnightmare$multiPanelWidth, y + 1, 0xFFF1C15F);
        guiGraphics.fill(x, y + trnightmare$multiPanelHeight - 1, x + trnightmare$multiPanelWidth, y + trnightmare$multiPanelHeight, 0xFFF1C15F);
        guiGraphics.fill(x, y, x + 1, y + trnightmare$multiPanelHeight, 0xFFF1C15F);
        guiGraphics.fill(x + trnightmare$multiPanelWidth - 1, y, x + trnightmare$multiPanelWidth, y + trnightmare$multiPanelHeight, 0xFFF1C15F);
        guiGraphics.fill(x + 6, y + 6, x + trnightmare$multiPanelWidth - 6, y + 16, 0x2521BB58);

        guiGraphics.drawString(font, "Multi-Selection", x + 10, y + 8, 0xFFF1C15F, false);
        boolean toggleHover = trnightmare$isOverMultiToggle(self, mouseX, mouseY);
        trnightmare$drawButton(guiGraphics, x + 10, y + 22, 92, 18, true, toggleHover, trnightmare$multiSelectionEnabled ? "Disable" : "Enable");

        // Works from a snapshot list because the set has no indexed access.
        List<ResourceLocation> ids = new ArrayList<>(trnightmare$selectedSkillIds);
        if (ids.isEmpty()) {
            guiGraphics.drawCenteredString(font, Component.literal("No selected skills"), x + trnightmare$multiPanelWidth / 2, y + 66, 0xFFD2C3A2);
            return;
        }
        // Start is clamped again here, so an offset left over from earlier removals never leaves
        // empty rows at the bottom.
        int start = Math.min(trnightmare$multiListStartIndex, Math.max(0, ids.size() - trnightmare$multiVisible));
        for (int i = start; i < Math.min(ids.size(), start + trnightmare$multiVisible); i++) {
            int rowY = y + 52 + (i - start) * 10;
            ResourceLocation id = ids.get(i);
            // When the registry has no skill for the id, the row shows the id string instead.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            boolean hover = mouseX >= x + 8 && mouseX < x + trnightmare$multiPanelWidth - 8 && mouseY >= rowY && mouseY < rowY + 9;
            guiGraphics.fill(x + 8, rowY, x + trnightmare$multiPanelWidth - 8, rowY + 9, hover ? 0xCC243850 : 0x8A152132);
            String name = skill != null ? skill.getName().getString() : id.toString();
            // The name is cut to 82 px (width minus 30) to leave room for the X drawn at the right
            // edge.
            guiGraphics.drawString(font, font.plainSubstrByWidth(name, trnightmare$multiPanelWidth - 30), x + 11, rowY + 1, 0xFF9DEBFF, false);
            guiGraphics.drawString(font, "X", x + trnightmare$multiPanelWidth - 16, rowY + 1, 0xFFF1C15F, false);
        }
    }

    /**
     * A disabled button is grey. An enabled one is brighter and gets an inner overlay while
     * hovered. The label sits 5 px below the top.
     */
    @Unique
    private void trnightmare$drawButton(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean enabled, boolean hover, String text) {
        guiGraphics.fill(x, y, x + w, y + h, !enabled ? 0x903B3B3B : hover ? 0xE0A87733 : 0xD28A652C);
        guiGraphics.fill(x, y, x + w, y + 1, 0xFFF1C15F);
        guiGraphics.fill(x, y + h - 1, x + w, y + h, 0xFFF1C15F);
        if (enabled && hover) {
            guiGraphics.fill(x + 4, y + 2, x + w - 4, y + h - 2, 0x339DBBFF);
        }
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, Component.literal(text), x + w / 2, y + 5, enabled ? 0xFFF8F4EB : 0xFFD2C3A2);
    }

    /**
     * Turning multi-selection off clears the set and the scroll offset. Turning it on seeds the
     * set with the current selection, if it has a registry id.
     */
    @Unique
    private boolean trnightmare$handleMultiToggleClick(SkillCreationScreen self, double mouseX, double mouseY) {
        if (!trnightmare$isOverMultiToggle(self, mouseX, mouseY)) return false;
        trnightmare$multiSelectionEnabled = !trnightmare$multiSelectionEnabled;
        if (!trnightmare$multiSelectionEnabled) { trnightmare$selectedSkillIds.clear(); trnightmare$multiListStartIndex = 0; }
        else if (selectedSkill != null) { ResourceLocation id = SkillAPI.getSkillRegistry().getId(selectedSkill); if (id != null) trnightmare$selectedSkillIds.add(id); }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        return true;
    }

    /**
     * Rebuilds the same rows and start index as the render method so hit boxes match the drawn
     * rows. Any click on a row removes that skill. Example: start 3, click 77 px below the panel
     * top, so (77 - 52) / 10 gives visible row 2, which removes id index 5.
     */
    @Unique
    private boolean trnightmare$handleMultiListClick(SkillCreationScreen self, double mouseX, double mouseY) {
        if (!trnightmare$isOverMultiList(self, mouseX, mouseY)) return false;
        List<ResourceLocation> ids = new ArrayList<>(trnightmare$selectedSkillIds);
        int start = Math.min(trnightmare$multiListStartIndex, Math.max(0, ids.size() - trnightmare$multiVisible));
        for (int i = start; i < Math.min(ids.size(), start + trnightmare$multiVisible); i++) {
            int rowY = self.getGuiTop() + trnightmare$multiPanelYOffset + 52 + (i - start) * 10;
            // Right edge 104 equals panel width 112 minus 8, the same as the drawn row fill.
            if (mouseX >= self.getGuiLeft() + trnightmare$multiPanelXOffset + 8 && mouseX < self.getGuiLeft() + trnightmare$multiPanelXOffset + 104 && mouseY >= rowY && mouseY < rowY + 9) {
                trnightmare$selectedSkillIds.remove(ids.get(i)); trnightmare$clampMultiList(); Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)); return true;
            }
        }
        return false;
    }

    /**
     * Same 92 by 18 px box as the drawn toggle button at (10, 22) inside the panel.
     */
    @Unique private boolean trnightmare$isOverMultiToggle(SkillCreationScreen self, double mouseX, double mouseY) { int x = self.getGuiLeft() + trnightmare$multiPanelXOffset + 10, y = self.getGuiTop() + trnightmare$multiPanelYOffset + 22; return mouseX >= x && mouseX < x + 92 && mouseY >= y && mouseY < y + 18; }
    /**
     * Covers nine rows of 10 px from 52 px down; the gaps between rows count as over the list for
     * scrolling.
     */
    @Unique private boolean trnightmare$isOverMultiList(SkillCreationScreen self, double mouseX, double mouseY) { int x = self.getGuiLeft() + trnightmare$multiPanelXOffset + 8, y = self.getGuiTop() + trnightmare$multiPanelYOffset + 52; return mouseX >= x && mouseX < x + 96 && mouseY >= y && mouseY < y + 90; }
    /**
     * Called after each add or remove so the offset still fits the new size.
     */
    @Unique
    private void trnightmare$clampMultiList() { trnightmare$multiListStartIndex = Mth.clamp(trnightmare$multiListStartIndex, 0, Math.max(0, trnightmare$selectedSkillIds.size() - trnightmare$multiVisible)); }
}
