/*
 * Shows a free-standing screen, with no container behind it, that lists the skills whose ids were
 * passed in for a target entity. The player picks one and sends a copy request naming the target
 * and that skill. The ids are resolved against the skill registry once, at construction; typing in
 * the search box narrows them into `filtered`, which the row drawing and row clicks both index
 * into. The scroll bar's click, drag and wheel handling comes from IScrollBar, which reads the
 * track geometry and list size from the getters at the end of the class and writes back through
 * its setters.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

public class OcularAnalysisScreen extends Screen implements IScrollBar {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("nightmare", "textures/gui/ocular_analysis.png");

    private static final ResourceLocation ABILITY_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");

    /**
     * Sent back unchanged in the copy request, so the server can tell whose skill is meant.
     */
    private final int targetId;
    /**
     * Fixed at construction from a stream toList, so later filtering only ever makes new lists or
     * reuses this one.
     */
    private final List<ManasSkill> skills;

    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    private List<ManasSkill> filtered = new ArrayList<>();
    private ManasSkill selectedSkill = null;
    private int textStartIndex;

    private EditBox searchField;
    private String nameFilter = "";

    /**
     * There is no container parent here, so the panel position is computed in init and kept in
     * these fields.
     */
    private int leftPos;
    private int topPos;
    private int imageWidth = 233;
    private int imageHeight = 140;

    public OcularAnalysisScreen(int targetId, List<ResourceLocation> skillIds) {
        super(Component.literal("Ocular Analysis"));
        this.targetId = targetId;
        // Ids missing from the registry are dropped, and the rest are sorted by registry path,
        // giving a stable alphabetical order independent of the input order.
        this.skills = skillIds.stream().map(id -> SkillAPI.getSkillRegistry().get(id)).filter(Objects::nonNull).sorted(Comparator.comparing(s -> s.getRegistryName().getPath())).toList();
        this.filtered = new ArrayList<>(this.skills);
    }

    @Override
    protected void init() {
        super.init();
        // Centres the 233x140 panel; this runs again on each init, so the panel follows window
        // resizes.
        leftPos = (this.width - imageWidth) / 2;
        topPos = (this.height - imageHeight) / 2;

        scrollOffset = 0;
        listStartIndex = 0;

        searchField = new EditBox(font, leftPos + 19, topPos + 27, 79, 9, Component.empty());
        searchField.setBordered(false);
        // Resetting the scroll through the IScrollBar setters keeps the scroll helpers and the
        // rows in step after the list shrinks.
        searchField.setResponder(s -> {
            nameFilter = s;
            this.setScrollOffset(0);
            this.setListStartIndex(0);
            updateFilteredSkills();
        });
        addRenderableWidget(searchField);

        // Restores the previous search text into the new box after a re-init.
        if (nameFilter != null) {
            searchField.setValue(nameFilter);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn first, then widgets, then rows and the tooltip on top, so the search
        // box and rows are not hidden by the texture.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderButtons(guiGraphics, mouseX, mouseY);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // Draws the usual screen backdrop first, then the panel texture through the overload
        // below.
        this.renderBackground(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected void renderBackground(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    private void renderButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        List<ManasSkill> list = filtered;
        // Shows at most seven rows (getScrollBarRenderCount) starting at listStartIndex, clipped
        // to the list's end.
        int lastVisible = Math.min(listStartIndex + getScrollBarRenderCount(), list.size());
        for (int i = listStartIndex; i < lastVisible; i++) {
            int x = leftPos + 6;
            int y = topPos + 43 + (i - listStartIndex) * 13;
            boolean hovering = mouseX >= x && mouseY >= y && mouseX < x + 89 && mouseY < y + 13;
            int offset = hovering ? 13 : 0;

            guiGraphics.blit(ABILITY_BAR, x, y, 0, offset, 89, 13, 89, 26);

            ManasSkill skill = list.get(i);
            MutableComponent name = skill.getName();

            // Names are always drawn in 16777215, whatever their own style colour.
            RenderHelper.drawShortenedTextWithTooltip(guiGraphics, font, name, name, x, y, 3, 3, 88, 13, mouseX, mouseY, 16777215, true, this);
        }

        // The copy button is only highlighted when a skill is selected.
        if (mouseX >= leftPos + 162 && mouseX < leftPos + 182 && mouseY >= topPos + 116 && mouseY < topPos + 136) {
            if (selectedSkill != null) {
                guiGraphics.blit(BACKGROUND, leftPos + 162, topPos + 116, 0, 140, 20, 20);
            }
        }
    }

    public void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (mouseX >= leftPos + 162 && mouseX < leftPos + 182 && mouseY >= topPos + 116 && mouseY < topPos + 136) {
            if (selectedSkill != null) {
                guiGraphics.renderTooltip(this.font, Component.literal("Copy Skill"), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The scroll bar gets the click first, so a hit on it never also selects a row.
        if (clickedScrollBar(x, y)) return true;

        if (!searchField.isHovered()) {
            searchField.setFocused(false);
        }

        // With a selection, the copy button sends the target id and the skill's registry name,
        // then closes the screen. Without one, the click falls through to the row checks.
        if (x >= leftPos + 162 && x < leftPos + 182 && y >= topPos + 116 && y < topPos + 136) {
            if (selectedSkill != null) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                NightmareNetwork.sendToServer(new TrNightmarePayloads.LuciferCopySkill(this.targetId, this.selectedSkill.getRegistryName()));
                this.onClose();
                return true;
            }
        }

        List<ManasSkill> list = filtered;
        int lastVisible = Math.min(listStartIndex + getScrollBarRenderCount(), list.size());
        for (int i = listStartIndex; i < lastVisible; i++) {
            int px = leftPos + 6;
            int py = topPos + 43 + (i - listStartIndex) * 13;
            if (x >= px && y >= py && x < px + 89 && y < py + 13) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                selectedSkill = list.get(i);
                textStartIndex = 0;
                return true;
            }
        }

        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel scrolls the description offset when the cursor is over the text area, and the
        // list otherwise; the offset never goes below 0.
        if (RenderHelper.mouseOver(mouseX, mouseY, leftPos + 125, leftPos + 219, topPos + 43, topPos + 109)) {
            this.textStartIndex = Math.max(textStartIndex + (int) -deltaY, 0);
        } else {
            this.scrolledScrollBar(deltaY);
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The scroll bar's drag handling gets the drag first; only when it declines does the
        // parent handler run.
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    protected void updateFilteredSkills() {
        if (nameFilter == null || nameFilter.isBlank()) {
            // A blank filter reuses the full list itself rather than copying it.
            this.filtered = this.skills;
        } else {
            // Matching is a case-insensitive substring test on each skill name's text.
            this.filtered = this.skills.stream().filter(s -> s.getName().getString().toLowerCase().contains(nameFilter.toLowerCase())).toList();
        }
        this.scrolledScrollBar(0D);
    }

    @Override
    public int getScrollBarX() { return leftPos + 98; }
    @Override
    public int getScrollBarY() { return topPos + 43; }
    @Override
    public int getScrollBarTotalSpace() { return 91; }
    @Override
    public int getScrollBarListSize() { return filtered.size(); }
    @Override
    public int getScrollBarRenderCount() { return 7; }
    @Override
    public float getScrollOffset() { return scrollOffset; }
    @Override
    public void setScrollOffset(float scrollOffset) { this.scrollOffset = scrollOffset; }
    @Override
    public boolean isScrolling() { return scrolling; }
    @Override
    public void setScrolling(boolean scrolling) { this.scrolling = scrolling; }
    @Override
    public void setListStartIndex(int listStartIndex) { this.listStartIndex = listStartIndex; }

}
