/*
 * Full-window container screen that lists the skills the menu offers in four sections and sends
 * the chosen skills to the server. `init` builds the search box and the sections, and
 * `rebuildFilter` recomputes `filtered` from the selected section and the search text while
 * keeping `selectedSkill` and the multi-selection set consistent with it. `renderBg` draws the
 * animated backdrop, the panels and every panel's contents from that shared state. Clicks go first
 * to the section rows, then to the skill rows, the toggle and the multi-list rows, and finally to
 * the action button, which sends `RequestSkillStorageMenuPacket` with the section's button id and
 * the selected registry ids. Every coordinate comes from `frameX`/`frameY`, which center a 488x232
 * frame on the screen.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.SkillStorageMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestSkillStorageMenuPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class SkillStorageScreen extends AbstractContainerScreen<SkillStorageMenu> {
    /**
     * Number of rows shown at once in both the archive list and the multi-selection list; scroll
     * positions in each range from 0 to size - 8.
     */
    private static final int LIST_VISIBLE = 8;
    /**
     * Colors are packed ARGB ints passed straight to `GuiGraphics.fill` and `drawString`;
     * `getTheme` returns this unless a subclass overrides it, and the blank subtitle makes
     * `renderBg` skip the subtitle line.
     */
    protected static final StorageTheme DEFAULT_THEME = new StorageTheme(
        -737208541,
        -569106126,
        -989196006,
        -268039662,
        -933537,
        1727119711,
        -6427649,
        865987583,
        -461589,
        -2964574,
        -8851225,
        -801877894,
        -870041520,
        -1709891278,
        -762682068,
        -525830349,
        572339020,
        622934872,
        -1609293518,
        463133,
        443272920,
        340432320,
        273975500,
        1148776679,
        "SKILL STORAGE",
        "",
        "Search archive"
    );
    /**
     * Icon center offsets are relative to `detailX`/`detailY`, so the icon sits 53 px in, which is
     * the middle of the 106-px detail panel.
     */
    private static final int DETAIL_ICON_CENTER_X = 53;
    private static final int DETAIL_ICON_CENTER_Y = 46;
    /**
     * The description starts 99 px below the panel top and shows 4 lines spaced 10 px apart;
     * `isOverDescription` uses the same box for scrolling.
     */
    private static final int DESCRIPTION_Y = 99;
    private static final int DESCRIPTION_LINES = 4;

    /**
     * Refilled on every `init`, so after a resize the sections hold fresh lists from the menu.
     */
    private final List<Section> sections = new ArrayList<>();
    /**
     * Subset of `selectedSection.skills()` that passes `matchesFilter`, in section order; list
     * rendering and skill clicks both index into it.
     */
    private final List<ManasSkill> filtered = new ArrayList<>();

    private EditBox searchField;
    /**
     * Kept as a field so that re-running `init` after a resize puts the same search text back into
     * the new `EditBox`.
     */
    private String nameFilter = "";
    private Section selectedSection;
    private ManasSkill selectedSkill;
    /**
     * Index in `filtered` of the first visible row.
     */
    private int listStartIndex;
    private int descriptionOffset;
    private boolean multiSelectionEnabled;
    /**
     * Registry ids picked in multi-selection mode; the `LinkedHashSet` rejects duplicates and
     * keeps click order, which is the order shown in the panel and sent in the packet.
     */
    private final Set<ResourceLocation> multiSelectedSkillIds = new LinkedHashSet<>();
    private int multiListStartIndex;

    public SkillStorageScreen(SkillStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    protected StorageTheme getTheme() {
        return DEFAULT_THEME;
    }

    @Override
    protected void init() {
        super.init();
        StorageTheme theme = getTheme();
        // The screen claims the whole window, with image size equal to screen size and origin 0,0,
        // so every layout helper below works in absolute screen coordinates.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        this.leftPos = 0;
        this.topPos = 0;

        this.searchField = new EditBox(this.font, searchFieldX(), searchFieldY(), searchFieldWidth(), 12, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setTextColor(theme.textMain());
        this.searchField.setTextColorUneditable(theme.textMain());
        this.searchField.setMaxLength(64);
        this.searchField.setHint(Component.literal(theme.searchHint()));
        // Each edit resets both scroll positions before refiltering, so a shorter result list
        // never starts past its end.
        this.searchField.setResponder(value -> {
            this.nameFilter = value;
            this.listStartIndex = 0;
            this.descriptionOffset = 0;
            this.rebuildFilter();
        });
        this.addRenderableWidget(this.searchField);
        // Restores the saved text into the new box; the section list is only rebuilt below, so the
        // `rebuildFilter` at the end of `init` recomputes against the fresh sections.
        this.searchField.setValue(this.nameFilter);

        this.sections.clear();
        // Each section carries a label, a subtitle for the detail panel, its skill list from the
        // menu, the id sent to the server, and the action button text.
        this.sections.add(new Section("Store Memory", "Absorb owned skills into storage", this.menu.getStoredSkills(), -100, "Store"));
        this.sections.add(new Section("Recreate Skill", "Manifest a stored skill back into the self", this.menu.getCreationSkills(), -101, "Create"));
        this.sections.add(new Section("Update Mastery", "Refresh stored mastery from the current skill", this.menu.getUpdateSkills(), -102, "Update"));
        this.sections.add(new Section("Duplicate Skill", "Forge a fresh copy from repeated creation", this.menu.getDuplicationSkills(), -103, "Duplicate"));

        // Re-init always returns to the first section; `rebuildFilter` keeps the previous
        // `selectedSkill` only if that section's filtered list still contains it.
        this.selectedSection = this.sections.get(0);
        this.rebuildFilter();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // `super.render` calls `renderBg` and then draws widgets such as the search box on top;
        // the tooltip is drawn last so it stays above everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        StorageTheme theme = getTheme();
        // Animation clock in ticks: player tick count plus the partial tick for smooth motion, or
        // just the partial tick when no player exists.
        float time = (this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount : 0) + partialTick;
        this.renderBackdrop(graphics, time);
        this.renderDataHalo(graphics, time);

        // Panels sit side by side at frame offsets 12, 124, 254 and 366, with widths 108, 126, 106
        // and 112, all 148 tall from frameY + 40; the hit-test helpers assume these positions.
        this.drawPanel(graphics, this.frameX(), this.frameY(), 488, 232, theme.titleAccent());
        this.drawPanel(graphics, this.sectionX(), this.sectionY(), 108, 148);
        this.drawPanel(graphics, this.listX(), this.listY(), 126, 148);
        this.drawPanel(graphics, this.detailX(), this.detailY(), 106, 148);
        this.drawPanel(graphics, this.multiPanelX(), this.multiPanelY(), 112, 148);
        this.drawSearchFieldFrame(graphics, this.searchFieldX() - 2, this.searchFieldY() - 2, this.searchFieldWidth() + 4, 16);

        graphics.drawString(this.font, theme.title(), this.frameX() + 14, this.frameY() + 12, theme.textMain(), false);
        if (!theme.subtitle().isBlank()) {
            graphics.drawString(this.font, theme.subtitle(), this.frameX() + 14, this.frameY() + 24, theme.titleAccent(), false);
        }

        this.renderSections(graphics, mouseX, mouseY);
        this.renderSkillList(graphics, mouseX, mouseY);
        this.renderDetails(graphics);
        this.renderMultiSelectionPanel(graphics, mouseX, mouseY);
        this.renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom layout.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; the handlers run in order and the first one that
        // returns true consumes the click.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        } else if (this.handleSectionClick(mouseX, mouseY) || this.handleSkillClick(mouseX, mouseY) || this.handleActionClick(mouseX, mouseY)) {
            return true;
        } else {
            return super.mouseClicked(mouseX, mouseY, button);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel up (positive deltaY) moves the start back. Example: 12 skills, start 3, one notch
        // down gives 4, clamped to the maximum 12 - 8 = 4.
        if (this.isOverList(mouseX, mouseY) && this.filtered.size() > LIST_VISIBLE) {
            this.listStartIndex = Mth.clamp(this.listStartIndex + (int)(-deltaY), 0, this.filtered.size() - LIST_VISIBLE);
            return true;
        } else if (this.isOverDescription(mouseX, mouseY)) {
            // The limit comes from the current wrapped description, so a short description (4
            // lines or fewer) cannot scroll at all.
            int max = Math.max(0, this.descriptionLines().size() - DESCRIPTION_LINES);
            this.descriptionOffset = Mth.clamp(this.descriptionOffset + (int)(-deltaY), 0, max);
            return true;
        } else if (this.isOverMultiList(mouseX, mouseY)) {
            int max = Math.max(0, this.multiSelectedSkillIds.size() - LIST_VISIBLE);
            this.multiListStartIndex = Mth.clamp(this.multiListStartIndex + (int)(-deltaY), 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box sees keys first; while it is focused every other key is swallowed, except
        // key code 256 (GLFW's Escape), so typed letters cannot trigger screen shortcuts but
        // Escape still closes.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.isVisible()) {
            if (keyCode == 256) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters reach the box only while it is focused; otherwise they go to the normal
        // screen handling.
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    private void renderSections(GuiGraphics graphics, int mouseX, int mouseY) {
        StorageTheme theme = getTheme();
        graphics.drawString(this.font, "Functions", this.sectionX() + 10, this.sectionY() + 8, theme.titleAccent(), false);
        for (int i = 0; i < this.sections.size(); i++) {
            // Section rows are 22 px tall and 28 px apart starting 26 px below the panel top;
            // `handleSectionClick` repeats this geometry, so the two must change together.
            int rowY = this.sectionY() + 26 + i * 28;
            Section section = this.sections.get(i);
            boolean selected = section == this.selectedSection;
            boolean hover = mouseX >= this.sectionX() + 8 && mouseX < this.sectionX() + 100 && mouseY >= rowY && mouseY < rowY + 22;
            this.drawRow(graphics, this.sectionX() + 8, rowY, 92, 22, selected, hover);
            graphics.drawString(this.font,
                this.font.plainSubstrByWidth(section.label(), 84),
                this.sectionX() + 14,
                rowY + 5,
                selected ? theme.textMain() : theme.secondaryAccent(),
                false
            );
        }
    }

    private void renderSkillList(GuiGraphics graphics, int mouseX, int mouseY) {
        StorageTheme theme = getTheme();
        graphics.drawString(this.font, "Archive", this.listX() + 10, this.listY() + 8, theme.titleAccent(), false);
        int start = this.listStartIndex;
        int end = Math.min(this.filtered.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            // Skill rows are 12 px apart starting 40 px below the panel top and hit-tested as 11
            // px tall, the same as in `handleSkillClick`.
            int rowY = this.listY() + 40 + (i - start) * 12;
            ManasSkill skill = this.filtered.get(i);
            boolean selected = skill == this.selectedSkill;
            boolean multiSelected = this.isMultiSelected(skill);
            boolean hover = mouseX >= this.listX() + 8 && mouseX < this.listX() + 118 && mouseY >= rowY && mouseY < rowY + 11;
            this.drawRow(graphics, this.listX() + 8, rowY, 110, 11, selected, hover);
            // The "+ " prefix marks skills that are in the multi-selection set.
            String name = (multiSelected ? "+ " : "") + skill.getName().getString();
            graphics.drawString(this.font,
                this.font.plainSubstrByWidth(name, 100),
                this.listX() + 12,
                rowY + 2,
                selected ? theme.textMain() : theme.secondaryAccent(),
                false
            );
        }
    }

    private void renderDetails(GuiGraphics graphics) {
        StorageTheme theme = getTheme();
        graphics.drawString(this.font, "Manifest", this.detailX() + 10, this.detailY() + 8, theme.titleAccent(), false);
        if (this.selectedSkill == null) {
            // With nothing selected, the icon, name and description are skipped, because each of
            // them needs `selectedSkill`.
            graphics.drawCenteredString(this.font, Component.literal("No skill selected"), this.detailX() + 53, this.detailY() + 56, theme.textMuted());
            return;
        }

        int cx = this.detailX() + DETAIL_ICON_CENTER_X;
        int cy = this.detailY() + DETAIL_ICON_CENTER_Y;
        graphics.fill(cx - 26, cy - 26, cx + 26, cy + 26, theme.detailBackdrop());
        this.drawOrbitRing(graphics, cx, cy, 24, 0.0F, theme.titleAccentSoft());
        this.drawOrbitRing(graphics, cx, cy, 19, 1.8F, theme.secondaryAccentSoft());
        // When `forSkill` returns null, the icon and its dark square are not drawn.
        ResourceLocation icon = SkillIconEffective.forSkill(this.selectedSkill);
        if (icon != null) {
            graphics.fill(cx - 17, cy - 17, cx + 17, cy + 17, 0x44131E2B);
            graphics.blit(icon, cx - 16, cy - 16, 0.0F, 0.0F, 32, 32, 32, 32);
        }
        graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(this.selectedSkill.getName().getString(), 94), cx, this.detailY() + 76, theme.textMain());
        if (this.selectedSection != null) {
            graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(this.selectedSection.subtitle(), 94), cx, this.detailY() + 87, theme.secondaryAccent());
        }

        List<FormattedCharSequence> lines = this.descriptionLines();
        int start = Math.min(this.descriptionOffset, Math.max(0, lines.size() - DESCRIPTION_LINES));
        for (int i = start; i < Math.min(lines.size(), start + DESCRIPTION_LINES); i++) {
            graphics.drawString(this.font, lines.get(i), this.detailX() + 10, this.detailY() + DESCRIPTION_Y + (i - start) * 10, theme.textMain(), false);
        }
    }

    private void renderMultiSelectionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        StorageTheme theme = getTheme();
        graphics.drawString(this.font, "Multi-Selection", this.multiPanelX() + 10, this.multiPanelY() + 8, theme.titleAccent(), false);
        this.drawButton(graphics, this.multiToggleX(), this.multiToggleY(), 92, 18, true, this.isOverMultiToggle(mouseX, mouseY), this.multiSelectionEnabled ? "Disable" : "Enable");

        // Copied to a list for index access; handleMultiListClick uses the same copy order and
        // start clamp so clicks match the drawn rows.
        List<ResourceLocation> ids = new ArrayList<>(this.multiSelectedSkillIds);
        if (ids.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("No selected skills"), this.multiPanelX() + 56, this.multiPanelY() + 66, theme.textMuted());
            return;
        }

        int start = Math.min(this.multiListStartIndex, Math.max(0, ids.size() - LIST_VISIBLE));
        for (int i = start; i < Math.min(ids.size(), start + LIST_VISIBLE); i++) {
            int rowY = this.multiPanelY() + 52 + (i - start) * 10;
            ResourceLocation id = ids.get(i);
            // When the registry cannot resolve the id, the row falls back to showing the raw id
            // text.
            ManasSkill skill = id == null ? null : this.findSkillById(id);
            boolean hover = mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 104 && mouseY >= rowY && mouseY < rowY + 9;
            graphics.fill(this.multiPanelX() + 8, rowY, this.multiPanelX() + 104, rowY + 9, hover ? theme.rowHover() : theme.rowIdle());
            String name = skill != null ? skill.getName().getString() : id.toString();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(name, 82), this.multiPanelX() + 11, rowY + 1, theme.secondaryAccent(), false);
            // Only a marker: a click anywhere on the row removes the entry, see
            // `handleMultiListClick`.
            graphics.drawString(this.font, "X", this.multiPanelX() + 96, rowY + 1, theme.titleAccent(), false);
        }
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // The button is drawn enabled exactly when `handleActionClick` would send something, since
        // both use `resolveActionSelections`.
        boolean hasSelection = !this.resolveActionSelections().isEmpty();
        this.drawButton(graphics, this.primaryButtonX(), this.primaryButtonY(), 86, 18, hasSelection, this.isOverPrimaryButton(mouseX, mouseY), this.actionButtonLabel());
    }

    private boolean handleSectionClick(double mouseX, double mouseY) {
        for (int i = 0; i < this.sections.size(); i++) {
            int rowY = this.sectionY() + 26 + i * 28;
            // Changing section refilters at once; in multi mode that also drops picked ids that do
            // not belong to the new section.
            if (mouseX >= this.sectionX() + 8 && mouseX < this.sectionX() + 100 && mouseY >= rowY && mouseY < rowY + 22) {
                this.selectedSection = this.sections.get(i);
                this.rebuildFilter();
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    private boolean handleSkillClick(double mouseX, double mouseY) {
        int start = this.listStartIndex;
        int end = Math.min(this.filtered.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            int rowY = this.listY() + 40 + (i - start) * 12;
            if (mouseX >= this.listX() + 8 && mouseX < this.listX() + 118 && mouseY >= rowY && mouseY < rowY + 11) {
                // Selecting a skill resets the description scroll. In multi mode the click also
                // toggles membership: `add` returns false when the id is already present, and the
                // id is then removed.
                this.selectedSkill = this.filtered.get(i);
                this.descriptionOffset = 0;
                ResourceLocation id = this.getSkillId(this.selectedSkill);
                if (this.multiSelectionEnabled && id != null) {
                    if (!this.multiSelectedSkillIds.add(id)) {
                        this.multiSelectedSkillIds.remove(id);
                    }
                    this.clampMultiList();
                }
                this.clickSound();
                return true;
            }
        }

        // Disabling clears the whole picked set; enabling seeds it with the currently selected
        // skill, so the button count starts at 1 when a skill is selected.
        if (this.isOverMultiToggle(mouseX, mouseY)) {
            this.multiSelectionEnabled = !this.multiSelectionEnabled;
            if (!this.multiSelectionEnabled) {
                this.multiSelectedSkillIds.clear();
                this.multiListStartIndex = 0;
            } else if (this.selectedSkill != null) {
                ResourceLocation id = this.getSkillId(this.selectedSkill);
                if (id != null) {
                    this.multiSelectedSkillIds.add(id);
                }
            }
            this.clickSound();
            return true;
        }

        // Clicks outside the list and the toggle fall through to removing a row from the
        // multi-selection list.
        return this.handleMultiListClick(mouseX, mouseY);
    }

    private boolean handleActionClick(double mouseX, double mouseY) {
        if (this.selectedSection != null && this.isOverPrimaryButton(mouseX, mouseY)) {
            List<ResourceLocation> selectedIds = this.resolveActionSelections();
            // Returning false with no selection lets the click fall through to
            // `super.mouseClicked`.
            if (selectedIds.isEmpty()) {
                return false;
            }
            this.clickSound();
            // Only ids are sent; the section's `buttonId` tells the server side which of the four
            // actions was requested.
            NightmareNetwork.sendToServer(new RequestSkillStorageMenuPacket(this.selectedSection.buttonId(), selectedIds));
            return true;
        }
        return false;
    }

    private boolean isMultiSelected(ManasSkill skill) {
        ResourceLocation id = this.getSkillId(skill);
        return id != null && this.multiSelectedSkillIds.contains(id);
    }

    /**
     * In multi mode only the picked set counts, even when a skill is highlighted, so an empty set
     * disables the button; otherwise the highlighted skill's id is used, or nothing.
     */
    private List<ResourceLocation> resolveActionSelections() {
        if (this.multiSelectionEnabled) {
            return new ArrayList<>(this.multiSelectedSkillIds);
        }

        ResourceLocation selectedId = this.getSkillId(this.selectedSkill);
        return selectedId == null ? List.of() : List.of(selectedId);
    }

    private String actionButtonLabel() {
        if (this.selectedSection == null) {
            return "";
        }

        int count = this.resolveActionSelections().size();
        // The count is added only in multi mode, e.g. "Store x3"; single mode shows the plain
        // text.
        if (this.multiSelectionEnabled && count > 0) {
            return this.selectedSection.buttonText() + " x" + count;
        }
        return this.selectedSection.buttonText();
    }

    /**
     * Central refresh after any change of section or search text: rebuilds `filtered`, resets
     * scroll, fixes up `selectedSkill` and prunes the multi-selection set.
     */
    private void rebuildFilter() {
        ManasSkill previousSelection = this.selectedSkill;
        this.filtered.clear();
        if (this.selectedSection != null) {
            for (ManasSkill skill : this.selectedSection.skills()) {
                if (this.matchesFilter(skill)) {
                    this.filtered.add(skill);
                }
            }
        }
        this.listStartIndex = 0;
        this.descriptionOffset = 0;
        // The previous selection survives only if the new list contains it; otherwise the first
        // match is chosen, or null when nothing matches.
        this.selectedSkill = previousSelection != null && this.filtered.contains(previousSelection)
            ? previousSelection
            : this.filtered.isEmpty() ? null : this.filtered.get(0);

        // The set is pruned against the section's full skill list rather than `filtered`, so picks
        // hidden by the search text are kept.
        if (!this.multiSelectionEnabled) {
            this.multiSelectedSkillIds.clear();
        } else if (this.selectedSection != null) {
            this.multiSelectedSkillIds.removeIf(id -> this.selectedSection.skills().stream().noneMatch(skill -> id.equals(this.getSkillId(skill))));
        }

        // Pruning can shrink the set below the current scroll position, so the multi-list start is
        // clamped again.
        this.clampMultiList();
    }

    private List<FormattedCharSequence> descriptionLines() {
        // Wraps the description to 90 px, matching the description scroll box; its line count
        // bounds `descriptionOffset`.
        return this.selectedSkill == null ? List.of() : this.font.split(this.selectedSkill.getSkillDescription(), 90);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        this.drawPanel(graphics, x, y, w, h, this.getTheme().secondaryAccent());
    }

    /**
     * Three stacked fills inset by 0, 2 and 4 px give layered depth, then 1-px edges in the given
     * color and a 10-px banner strip inset 6 px behind the panel heading.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, int edgeColor) {
        StorageTheme theme = getTheme();
        graphics.fill(x, y, x + w, y + h, theme.panel());
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, theme.panelInner());
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, theme.panelDeep());
        graphics.fill(x, y, x + w, y + 1, edgeColor);
        graphics.fill(x, y + h - 1, x + w, y + h, edgeColor);
        graphics.fill(x, y, x + 1, y + h, edgeColor);
        graphics.fill(x + w - 1, y, x + w, y + h, edgeColor);
        graphics.fill(x + 6, y + 6, x + w - 6, y + 16, theme.panelBanner());
    }

    private void drawRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hover) {
        StorageTheme theme = getTheme();
        // Selected takes priority over hover, and hover over idle, for both the fill and the 2-px
        // left accent bar.
        graphics.fill(x, y, x + w, y + h, selected ? theme.rowSelected() : hover ? theme.rowHover() : theme.rowIdle());
        graphics.fill(x, y, x + 2, y + h, selected ? theme.titleAccent() : hover ? theme.hoverAccent() : theme.secondaryAccentSoft());
        graphics.fill(x, y + h - 1, x + w, y + h, selected ? theme.titleAccent() : theme.secondaryAccent());
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hover, String text) {
        StorageTheme theme = getTheme();
        // A disabled button uses a fixed color and ignores hover, and its highlight strip is drawn
        // only when it is both enabled and hovered.
        graphics.fill(x, y, x + w, y + h, !enabled ? 0x903B3B3B : hover ? theme.buttonHover() : theme.buttonBase());
        graphics.fill(x, y, x + w, y + 1, theme.titleAccent());
        graphics.fill(x, y + h - 1, x + w, y + h, theme.titleAccent());
        if (enabled && hover) {
            graphics.fill(x + 4, y + 2, x + w - 4, y + h - 2, theme.secondaryAccentSoft());
        }
        graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, y + 5, enabled ? theme.textMain() : theme.textMuted());
    }

    private void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int w, int h) {
        StorageTheme theme = getTheme();
        graphics.fill(x, y, x + w, y + h, theme.searchFrame());
        graphics.fill(x, y, x + w, y + 1, theme.titleAccent());
        graphics.fill(x, y + h - 1, x + w, y + h, theme.titleAccent());
        graphics.fill(x, y, x + 1, y + h, theme.secondaryAccent());
        graphics.fill(x + w - 1, y, x + w, y + h, theme.secondaryAccent());
    }

    private void clickSound() {
        // Plays the standard UI click at pitch 1.0 through the client sound manager.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private boolean handleMultiListClick(double mouseX, double mouseY) {
        List<ResourceLocation> ids = new ArrayList<>(this.multiSelectedSkillIds);
        // The start index is clamped the same way as in `renderMultiSelectionPanel`, so a click
        // lands on the row that is drawn there.
        int start = Math.min(this.multiListStartIndex, Math.max(0, ids.size() - LIST_VISIBLE));
        for (int i = start; i < Math.min(ids.size(), start + LIST_VISIBLE); i++) {
            int rowY = this.multiPanelY() + 52 + (i - start) * 10;
            if (mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 104 && mouseY >= rowY && mouseY < rowY + 9) {
                this.multiSelectedSkillIds.remove(ids.get(i));
                this.clampMultiList();
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    private void clampMultiList() {
        // Keeps the multi-list scroll in range. Example: 10 picked ids allow starts 0 to 2, and
        // removing two of them forces the start to 0.
        this.multiListStartIndex = Mth.clamp(this.multiListStartIndex, 0, Math.max(0, this.multiSelectedSkillIds.size() - LIST_VISIBLE));
    }

    private boolean matchesFilter(ManasSkill skill) {
        // Matching ignores case and surrounding spaces and uses `Locale.ROOT`; blank text matches
        // every skill. A skill matches if its display name or registry id contains the text, e.g.
        // "fire" matches the id "ns:fireball".
        String filter = this.nameFilter == null ? "" : this.nameFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isEmpty() || skill == null) {
            return true;
        }
        String skillName = skill.getName() == null ? "" : skill.getName().getString().toLowerCase(Locale.ROOT);
        ResourceLocation id = this.getSkillId(skill);
        String skillId = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        return skillName.contains(filter) || skillId.contains(filter);
    }

    private ResourceLocation getSkillId(ManasSkill skill) {
        // Ids come from the skill registry; null is passed through, so callers treat a null id as
        // "not selectable".
        return skill == null ? null : SkillAPI.getSkillRegistry().getId(skill);
    }

    private ManasSkill findSkillById(ResourceLocation id) {
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    private void renderBackdrop(GuiGraphics graphics, float time) {
        StorageTheme theme = getTheme();
        graphics.fill(0, 0, this.width, this.height, theme.pageBackground());
        // Horizontal 2-px stripes every 4 px. The sine gives wave in -1..1, so alpha runs from
        // 0x08 to 0x16, and it replaces the stripe color's own alpha while the RGB is kept.
        for (int yy = 0; yy < this.height; yy += 4) {
            float wave = (float)Math.sin(yy * 0.14F + time / 12.0F);
            int alpha = 0x08 + (int)((wave + 1.0F) * 7.0F);
            graphics.fill(0, yy, this.width, yy + 2, (alpha << 24) | (theme.backdropStripe() & 0x00FFFFFF));
        }
        this.drawGlowSquare(graphics, this.width - 120, 54, 84, theme.backdropGlowA());
        this.drawGlowSquare(graphics, this.width - 180, this.height - 76, 62, theme.backdropGlowB());
        this.drawGlowSquare(graphics, 108, 82, 48, theme.backdropGlowC());
        // Two bands of moving pulses cross the frame at different heights; the 27-tick offset
        // keeps them out of phase.
        this.drawFlowBand(graphics, time, this.frameX() - 20, this.frameY() + 34, 540, 12, theme.titleAccentSoft());
        this.drawFlowBand(graphics, time + 27.0F, this.frameX() - 14, this.frameY() + 170, 532, 10, theme.secondaryAccentSoft());
    }

    private void renderDataHalo(GuiGraphics graphics, float time) {
        StorageTheme theme = getTheme();
        // `frameX() + 244` and `frameY() + 116` are the middle of the 488x232 frame, so the halo
        // is centered on the screen.
        int centerX = this.frameX() + 244;
        int centerY = this.frameY() + 116;
        // The rings turn at different speeds, and the middle one in the opposite direction,
        // because the rotation is time times a per-ring factor.
        this.drawOrbitRing(graphics, centerX, centerY, 108, time * 0.020F, theme.titleAccentSoft());
        this.drawOrbitRing(graphics, centerX, centerY, 88, time * -0.030F, theme.secondaryAccentSoft());
        this.drawOrbitRing(graphics, centerX, centerY, 66, time * 0.040F, theme.haloAccentMid());
        this.drawDataNodes(graphics, centerX, centerY, 104, time, theme.titleAccent());
        this.drawDataNodes(graphics, centerX, centerY, 82, time + 19.0F, theme.secondaryAccent());
    }

    private void drawGlowSquare(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        graphics.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, color);
        // The inner square is half the size, drawn over the outer one with 65% of its alpha, so
        // the center reads brighter.
        graphics.fill(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2, this.withAlpha(color, 0.65F));
    }

    private void drawFlowBand(GuiGraphics graphics, float time, int x, int y, int width, int height, int color) {
        for (int i = 0; i < width; i += 18) {
            // The offset (time*2 + i) % 36 lies in 0..35, so pulses slide right and wrap every 36
            // px. Both edges are clamped to the band's end.
            int pulseX = Math.min(x + width, x + i + (int)((time * 2.0F + i) % 36.0F));
            graphics.fill(pulseX, y, Math.min(x + width, pulseX + 8), y + height, color);
        }
    }

    private void drawOrbitRing(GuiGraphics graphics, int centerX, int centerY, int radius, float rotation, int color) {
        // 54 single-pixel dots, with y scaled by 0.46 to flatten the circle into an ellipse.
        // Example: radius 108 gives a half-height of about 50 px.
        for (int i = 0; i < 54; i++) {
            double angle = rotation + (Math.PI * 2.0D) * i / 54.0D;
            int px = centerX + (int)Math.round(Math.cos(angle) * radius);
            int py = centerY + (int)Math.round(Math.sin(angle) * radius * 0.46D);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    private void drawDataNodes(GuiGraphics graphics, int centerX, int centerY, int radius, float time, int color) {
        for (int i = 0; i < 8; i++) {
            // Eight 3x3 nodes spaced evenly, all advancing 0.03 rad per tick; the second call's
            // 19-tick offset shifts its phase.
            double angle = time * 0.030F + (Math.PI * 2.0D) * i / 8.0D;
            int px = centerX + (int)Math.round(Math.cos(angle) * radius);
            int py = centerY + (int)Math.round(Math.sin(angle) * radius * 0.46D);
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    private int withAlpha(int color, float alphaScale) {
        // Scales only the alpha byte and clamps it to 0..255. Example: alpha 0x80 (128) times 0.65
        // is 83.2, which rounds to 83.
        int alpha = (color >>> 24) & 0xFF;
        int scaledAlpha = Math.max(0, Math.min(255, Math.round(alpha * alphaScale)));
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    private boolean isOverList(double mouseX, double mouseY) {
        // Covers all 8 row slots even when fewer rows are shown, so scrolling works anywhere over
        // the list area.
        return mouseX >= this.listX() + 8 && mouseX < this.listX() + 118 && mouseY >= this.listY() + 40 && mouseY < this.listY() + 40 + LIST_VISIBLE * 12;
    }

    private boolean isOverDescription(double mouseX, double mouseY) {
        // The box starts 2 px above the first description line and spans 90 px, the wrap width.
        return mouseX >= this.detailX() + 8 && mouseX < this.detailX() + 98 && mouseY >= this.detailY() + DESCRIPTION_Y - 2 && mouseY < this.detailY() + DESCRIPTION_Y + DESCRIPTION_LINES * 10;
    }

    private boolean isOverPrimaryButton(double mouseX, double mouseY) {
        return mouseX >= this.primaryButtonX() && mouseX < this.primaryButtonX() + 86 && mouseY >= this.primaryButtonY() && mouseY < this.primaryButtonY() + 18;
    }

    private boolean isOverMultiToggle(double mouseX, double mouseY) {
        return mouseX >= this.multiToggleX() && mouseX < this.multiToggleX() + 92 && mouseY >= this.multiToggleY() && mouseY < this.multiToggleY() + 18;
    }

    private boolean isOverMultiList(double mouseX, double mouseY) {
        // Covers 8 rows of 10 px starting 52 px below the panel top, the same layout as the drawn
        // multi-list.
        return mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 104 && mouseY >= this.multiPanelY() + 52 && mouseY < this.multiPanelY() + 52 + LIST_VISIBLE * 10;
    }

    private int frameX() {
        // The frame is centered horizontally; windows narrower than 488 px make this negative, and
        // the frame is then clipped on the left.
        return this.width / 2 - 244;
    }

    private int frameY() {
        return this.height / 2 - 116;
    }

    private int sectionX() {
        return this.frameX() + 12;
    }

    private int sectionY() {
        return this.frameY() + 40;
    }

    private int listX() {
        return this.frameX() + 124;
    }

    private int listY() {
        return this.frameY() + 40;
    }

    private int detailX() {
        return this.frameX() + 254;
    }

    private int detailY() {
        return this.frameY() + 40;
    }

    private int multiPanelX() {
        return this.frameX() + 366;
    }

    private int multiPanelY() {
        return this.frameY() + 40;
    }

    private int searchFieldX() {
        return this.listX() + 10;
    }

    private int searchFieldY() {
        return this.listY() + 21;
    }

    private int searchFieldWidth() {
        return 102;
    }

    private int multiToggleX() {
        return this.multiPanelX() + 10;
    }

    private int multiToggleY() {
        return this.multiPanelY() + 22;
    }

    private int primaryButtonX() {
        return this.detailX() + 10;
    }

    private int primaryButtonY() {
        return this.frameY() + 196;
    }

    /**
     * One selectable function: label for its row, subtitle for the detail panel, the skills it
     * offers, the id sent to the server and the action button text.
     */
    private record Section(String label, String subtitle, List<ManasSkill> skills, int buttonId, String buttonText) {
    }

    /**
     * Color set and heading strings for the screen; colors are ARGB ints, the title and subtitle
     * go in the frame header, and `searchHint` is the search box's placeholder.
     */
    protected record StorageTheme(
        int panel,
        int panelInner,
        int panelDeep,
        int pageBackground,
        int titleAccent,
        int titleAccentSoft,
        int secondaryAccent,
        int secondaryAccentSoft,
        int textMain,
        int textMuted,
        int hoverAccent,
        int rowSelected,
        int rowHover,
        int rowIdle,
        int buttonBase,
        int buttonHover,
        int detailBackdrop,
        int panelBanner,
        int searchFrame,
        int backdropStripe,
        int backdropGlowA,
        int backdropGlowB,
        int backdropGlowC,
        int haloAccentMid,
        String title,
        String subtitle,
        String searchHint
    ) {
    }
}
