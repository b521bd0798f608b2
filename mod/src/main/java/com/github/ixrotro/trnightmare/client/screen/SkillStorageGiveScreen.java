/*
 * A full-window container screen that lets the player pick skills from the menu's skill list and
 * ask for them to be granted to the menu's target. init sizes the screen to the window and builds
 * a search field whose responder rebuilds the filtered list. renderBg then draws the backdrop, the
 * frame and three panels: the skill list, the selected skill's details with the grant button, and
 * a multi-selection list. Left clicks go first to the list, toggle and multi-selection rows, then
 * to the grant button. Granting turns each chosen skill into its index in the menu's full skill
 * list, runs clickMenuButton locally, and forwards the index through handleInventoryButtonClick.
 * All coordinates come from helpers anchored on a centered 460x214 frame.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathSkill;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.SkillStorageGiveMenu;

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

/**
 * Titles, hints and button labels switch between two wordings depending on isShubMenu; layout and
 * click handling are the same in both cases.
 */
public class SkillStorageGiveScreen extends AbstractContainerScreen<SkillStorageGiveMenu> {
    private static final int BG = 0xF0070A11;
    private static final int PANEL = 0xD40E1520;
    private static final int PANEL_INNER = 0xD9152030;
    private static final int PANEL_DEEP = 0xC5121D2B;
    private static final int GOLD = 0xFFF1C15F;
    private static final int GOLD_SOFT = 0x66F1C15F;
    private static final int CYAN = 0xFF9DEBFF;
    private static final int CYAN_SOFT = 0x339DEBFF;
    private static final int TEXT = 0xFFF8F4EB;
    private static final int MUTED = 0xFFD2C3A2;
    private static final int TEAL = 0xFF78F0E7;
    /**
     * Number of rows shown at once in both lists; scroll limits are size minus this, so 10 entries
     * give start indices 0 to 2.
     */
    private static final int LIST_VISIBLE = 8;
    /**
     * Icon center offsets, taken from detailX and panelY; the name and target text are placed
     * relative to this point.
     */
    private static final int DETAIL_ICON_CENTER_X = 36;
    private static final int DETAIL_ICON_CENTER_Y = 46;
    private static final int DESCRIPTION_Y = 80;
    private static final int DESCRIPTION_LINES = 4;

    /**
     * Skills from menu.getSkills() that pass the search, kept in menu order; list rows index into
     * this, while grant requests use positions in the unfiltered list.
     */
    private final List<ManasSkill> filtered = new ArrayList<>();

    private EditBox searchField;
    /**
     * init does not reset this, so the search text survives a window resize and is written back
     * into the new field.
     */
    private String nameFilter = "";
    /**
     * Compared by reference in renderSkillList to highlight the selected row.
     */
    private ManasSkill selectedSkill;
    private int listStartIndex;
    private int descriptionOffset;

    private boolean multiSelectionEnabled;
    /**
     * Insertion order decides both the order of the multi-selection rows and the order in which
     * grant requests are sent; set membership is what lets a second click on a skill remove it.
     */
    private final Set<ResourceLocation> multiSelectedSkillIds = new LinkedHashSet<>();
    private int multiListStartIndex;

    public SkillStorageGiveScreen(SkillStorageGiveMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The screen covers the whole window, so the container origin is zero and the layout
        // helpers center everything on width and height themselves.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        this.leftPos = 0;
        this.topPos = 0;
        // init runs on first open and again on every resize, so scroll positions and the
        // multi-selection are reset each time.
        this.listStartIndex = 0;
        this.descriptionOffset = 0;
        this.multiSelectionEnabled = false;
        this.multiSelectedSkillIds.clear();
        this.multiListStartIndex = 0;

        this.searchField = new EditBox(this.font, this.searchFieldX(), this.searchFieldY(), this.searchFieldWidth(), 12, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setTextColor(TEXT);
        this.searchField.setTextColorUneditable(TEXT);
        this.searchField.setMaxLength(64);
        this.searchField.setHint(Component.literal(this.isShubMenu() ? "Search memories" : "Search stored skills"));
        // Runs on every text change; scroll and description offsets go back to the top because the
        // old positions may no longer exist in the new list.
        this.searchField.setResponder(value -> {
            this.nameFilter = value;
            this.listStartIndex = 0;
            this.descriptionOffset = 0;
            this.rebuildFilter();
        });
        this.addRenderableWidget(this.searchField);
        // Restores the search text kept from an earlier init.
        this.searchField.setValue(this.nameFilter);

        this.rebuildFilter();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws renderBg and the search widget; the tooltip is drawn afterwards so it
        // sits on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Animation clock in ticks: the player's tick count plus the partial tick gives smooth
        // motion between ticks, and it falls back to the partial tick alone when no player exists.
        float time = (this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount : 0) + partialTick;
        this.renderBackdrop(graphics, time);

        // Panels sit at x offsets 12, 156 and 324 with widths 132, 164 and 116, so the right panel
        // ends at 440, 20px inside the 460-wide frame.
        this.drawPanel(graphics, this.frameX(), this.frameY(), 460, 214, GOLD);
        this.drawPanel(graphics, this.listX(), this.panelY(), 132, 148, CYAN);
        this.drawPanel(graphics, this.detailX(), this.panelY(), 164, 148, CYAN);
        this.drawPanel(graphics, this.multiPanelX(), this.panelY(), 116, 148, CYAN);
        // The frame is 2px larger than the field on each side.
        this.drawSearchFieldFrame(graphics, this.searchFieldX() - 2, this.searchFieldY() - 2, this.searchFieldWidth() + 4, 16);

        graphics.drawString(this.font, this.menuTitle(), this.frameX() + 14, this.frameY() + 10, TEXT, false);
        graphics.drawString(this.font, "Target: " + this.menu.getTargetName(), this.frameX() + 14, this.frameY() + 24, GOLD, false);

        this.renderSkillList(graphics, mouseX, mouseY);
        this.renderDetail(graphics, mouseX, mouseY, time);
        this.renderMultiSelectionPanel(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // A click consumed by the list, toggle or multi-selection rows stops here, so it never
        // reaches the grant check.
        if (this.handleSkillClick(mouseX, mouseY)) return true;
        if (this.handleActionClick(mouseX, mouseY)) return true;
        // Unhandled clicks fall through to the default handling, which lets the search field gain
        // focus.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel delta is negated so scrolling up moves the start back, and it is truncated to
        // int, so a delta of 0.5 moves nothing; the list only scrolls when it holds more than
        // eight skills.
        if (this.isOverList(mouseX, mouseY) && this.filtered.size() > LIST_VISIBLE) {
            this.listStartIndex = Mth.clamp(this.listStartIndex + (int) -deltaY, 0, this.filtered.size() - LIST_VISIBLE);
            return true;
        }
        if (this.isOverDescription(mouseX, mouseY)) {
            // With 7 wrapped lines and 4 visible, the offset can go from 0 to 3.
            int max = Math.max(0, this.descriptionLines().size() - DESCRIPTION_LINES);
            this.descriptionOffset = Mth.clamp(this.descriptionOffset + (int) -deltaY, 0, max);
            return true;
        }
        if (this.isOverMultiList(mouseX, mouseY)) {
            // Scroll limit for the multi-selection rows, e.g. 11 ids give starts 0 to 3.
            int max = Math.max(0, this.multiSelectedSkillIds.size() - LIST_VISIBLE);
            this.multiListStartIndex = Mth.clamp(this.multiListStartIndex + (int) -deltaY, 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search field sees every key first so editing keys act on the text.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) return true;
        // While typing in the search field, swallow every key except Escape so keybinds don't close the screen
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters reach the field only while it is focused, so typing elsewhere is not
        // captured.
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    private void renderSkillList(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.skillListTitle(), this.listX() + 10, this.panelY() + 8, GOLD, false);
        int start = this.listStartIndex;
        int end = Math.min(this.filtered.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            // Rows are 12px tall on a 13px pitch starting 40px below the panel top;
            // handleSkillClick and isOverList use the same geometry and must change with it.
            int rowY = this.panelY() + 40 + (i - start) * 13;
            boolean selected = this.filtered.get(i) == this.selectedSkill;
            boolean hover = mouseX >= this.listX() + 8 && mouseX < this.listX() + 124 && mouseY >= rowY && mouseY < rowY + 12;
            this.drawRow(graphics, this.listX() + 8, rowY, 116, 12, selected, hover);
            // Names are cut to 108px so they fit inside the 116px row with its padding.
            graphics.drawString(this.font, this.font.plainSubstrByWidth(this.filtered.get(i).getName().getString(), 108), this.listX() + 12, rowY + 2, selected ? TEXT : CYAN, false);
        }
    }

    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        graphics.drawString(this.font, "Bestow", this.detailX() + 10, this.panelY() + 8, GOLD, false);
        if (this.selectedSkill == null) {
            // With nothing selected the button is still drawn, enabled only when multi-selection
            // ids remain.
            graphics.drawCenteredString(this.font, Component.literal(this.emptySelectionText()), this.detailX() + 82, this.panelY() + 60, MUTED);
            this.drawButton(graphics, this.grantButtonX(), this.grantButtonY(), 92, 18, !this.multiSelectedSkillIds.isEmpty(), this.isOverGrant(mouseX, mouseY), this.grantButtonText());
            return;
        }

        int cx = this.detailX() + DETAIL_ICON_CENTER_X;
        int cy = this.panelY() + DETAIL_ICON_CENTER_Y;
        // Dark square 52px wide behind the rings and icon.
        graphics.fill(cx - 26, cy - 26, cx + 26, cy + 26, 0x221D334C);
        // The two rings turn in opposite directions at different speeds, driven by the tick clock.
        drawOrbitRing(graphics, cx, cy, 24, time * 0.03F, GOLD_SOFT);
        drawOrbitRing(graphics, cx, cy, 19, time * -0.04F, CYAN_SOFT);

        // When no icon is found only the rings are drawn.
        ResourceLocation icon = SkillIconEffective.forSkill(this.selectedSkill);
        if (icon != null) {
            graphics.fill(cx - 17, cy - 17, cx + 17, cy + 17, 0x44131E2B);
            graphics.blit(icon, cx - 16, cy - 16, 0f, 0f, 32, 32, 32, 32);
        }

        // With the icon center at detailX + 36, text starts at detailX + 68 and gets 88px of width
        // up to detailX + 156.
        int textX = cx + 32;
        int textWidth = this.detailX() + 156 - textX;
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.selectedSkill.getName().getString(), textWidth), textX, cy - 10, TEXT, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth("To " + this.menu.getTargetName(), textWidth), textX, cy + 2, CYAN, false);
        List<FormattedCharSequence> lines = this.descriptionLines();
        // Draws at most four wrapped lines starting at descriptionOffset.
        for (int i = this.descriptionOffset; i < Math.min(lines.size(), this.descriptionOffset + DESCRIPTION_LINES); i++) {
            graphics.drawString(this.font, lines.get(i), this.detailX() + 10, this.panelY() + DESCRIPTION_Y + (i - this.descriptionOffset) * 10, TEXT, false);
        }

        boolean hover = this.isOverGrant(mouseX, mouseY);
        boolean enabled = this.selectedSkill != null || !this.multiSelectedSkillIds.isEmpty();
        this.drawButton(graphics, this.grantButtonX(), this.grantButtonY(), 92, 18, enabled, hover, this.grantButtonText());
    }

    private void renderMultiSelectionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, "Multi-Selection", this.multiPanelX() + 10, this.panelY() + 8, GOLD, false);
        // The toggle is always drawn enabled; its label names the action the next click will take.
        this.drawButton(graphics, this.multiToggleX(), this.multiToggleY(), 96, 18, true, this.isOverMultiToggle(mouseX, mouseY), this.multiSelectionEnabled ? "Disable" : "Enable");

        // Copied into a list so rows can be addressed by index.
        List<ResourceLocation> ids = new ArrayList<>(this.multiSelectedSkillIds);
        if (ids.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("No selected skills"), this.multiPanelX() + 58, this.panelY() + 66, MUTED);
            return;
        }

        // The start is clamped again here in case the set shrank since the last scroll.
        int start = Math.min(this.multiListStartIndex, Math.max(0, ids.size() - LIST_VISIBLE));
        for (int i = start; i < Math.min(ids.size(), start + LIST_VISIBLE); i++) {
            // Rows are 9px tall on a 10px pitch starting 52px below the panel top, below the
            // toggle button at 22 to 40.
            int rowY = this.panelY() + 52 + (i - start) * 10;
            ResourceLocation id = ids.get(i);
            ManasSkill skill = this.findSkillById(id);
            boolean hover = mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 108 && mouseY >= rowY && mouseY < rowY + 9;
            graphics.fill(this.multiPanelX() + 8, rowY, this.multiPanelX() + 108, rowY + 9, hover ? 0xCC243850 : 0x8A152132);
            // If the registry has no skill for the id, the raw id is shown instead.
            String name = skill != null ? skill.getName().getString() : id.toString();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(name, 84), this.multiPanelX() + 11, rowY + 1, CYAN, false);
            // The X marks that clicking the row removes it; the whole row is the click target, not
            // just the X.
            graphics.drawString(this.font, "X", this.multiPanelX() + 100, rowY + 1, GOLD, false);
        }
    }

    private boolean handleSkillClick(double mouseX, double mouseY) {
        int start = this.listStartIndex;
        int end = Math.min(this.filtered.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            int rowY = this.panelY() + 40 + (i - start) * 13;
            if (mouseX >= this.listX() + 8 && mouseX < this.listX() + 124 && mouseY >= rowY && mouseY < rowY + 12) {
                // A row click always selects the skill for the detail view; in multi mode it also
                // toggles the skill's membership.
                this.selectedSkill = this.filtered.get(i);
                this.descriptionOffset = 0;
                ResourceLocation id = this.getSkillId(this.selectedSkill);
                if (this.multiSelectionEnabled && id != null) {
                    // add returns false when the id is already present, so that branch removes it
                    // instead.
                    if (!this.multiSelectedSkillIds.add(id)) {
                        this.multiSelectedSkillIds.remove(id);
                    }
                    this.clampMultiList();
                }
                this.clickSound();
                return true;
            }
        }

        if (this.isOverMultiToggle(mouseX, mouseY)) {
            this.multiSelectionEnabled = !this.multiSelectionEnabled;
            // Turning the mode off drops every chosen id; turning it on seeds the set with the
            // current selection.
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

        // Clicks on a multi-selection row remove that id.
        if (this.handleMultiListClick(mouseX, mouseY)) return true;

        return false;
    }

    private boolean handleActionClick(double mouseX, double mouseY) {
        if (!this.isOverGrant(mouseX, mouseY)) return false;
        // In multi mode one request is sent per chosen id, in insertion order; the set is copied
        // first so the loop is unaffected by any change to it.
        if (this.multiSelectionEnabled && !this.multiSelectedSkillIds.isEmpty()) {
            boolean clicked = false;
            for (ResourceLocation skillId : new ArrayList<>(this.multiSelectedSkillIds)) {
                int idx = this.findSkillIndex(skillId);
                // Ids that are no longer in the menu's skill list are skipped.
                if (idx < 0) continue;
                // The menu's own button handler runs on the client first, and only when it accepts
                // the index is the click forwarded to the server with the same index.
                if (this.menu.clickMenuButton(this.minecraft.player, idx)) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, idx);
                    clicked = true;
                }
            }
            // True when at least one request was forwarded.
            return clicked;
        }

        if (this.selectedSkill == null) return false;
        // The index is the skill's position in menu.getSkills(), not in the filtered list, so the
        // search has no effect on what is sent.
        int idx = this.findSkillIndex(this.getSkillId(this.selectedSkill));
        if (idx < 0) return false;
        if (this.menu.clickMenuButton(this.minecraft.player, idx)) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, idx);
            return true;
        }
        return false;
    }

    private boolean handleMultiListClick(double mouseX, double mouseY) {
        // Uses the same start clamping as renderMultiSelectionPanel so clicks hit the rows that
        // were drawn.
        List<ResourceLocation> ids = new ArrayList<>(this.multiSelectedSkillIds);
        int start = Math.min(this.multiListStartIndex, Math.max(0, ids.size() - LIST_VISIBLE));
        for (int i = start; i < Math.min(ids.size(), start + LIST_VISIBLE); i++) {
            int rowY = this.panelY() + 52 + (i - start) * 10;
            if (mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 108 && mouseY >= rowY && mouseY < rowY + 9) {
                this.multiSelectedSkillIds.remove(ids.get(i));
                this.clampMultiList();
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    private void rebuildFilter() {
        ManasSkill previousSelection = this.selectedSkill;
        // Rebuilt from scratch in menu order on every call.
        this.filtered.clear();
        for (ManasSkill skill : this.menu.getSkills()) {
            if (this.matchesFilter(skill)) {
                this.filtered.add(skill);
            }
        }
        this.listStartIndex = 0;
        this.descriptionOffset = 0;
        // Keep the current selection if it survived the filter, otherwise fall back to the first match
        this.selectedSkill = previousSelection != null && this.filtered.contains(previousSelection) ? previousSelection : (this.filtered.isEmpty() ? null : this.filtered.get(0));
        // Outside multi mode the set is emptied; in multi mode only ids missing from the full menu
        // list are dropped, so skills hidden by the search stay selected.
        if (!this.multiSelectionEnabled) {
            this.multiSelectedSkillIds.clear();
        } else {
            this.multiSelectedSkillIds.removeIf(id -> this.findSkillIndex(id) < 0);
        }
        this.clampMultiList();
    }

    private List<FormattedCharSequence> descriptionLines() {
        // Wrapped to 142px to fit the 164px detail panel with its margins; an empty list means
        // there is nothing to draw or scroll.
        return this.selectedSkill == null ? List.of() : this.font.split(this.selectedSkill.getSkillDescription(), 142);
    }

    private void renderBackdrop(GuiGraphics graphics, float time) {
        graphics.fill(0, 0, this.width, this.height, 0xF0070A11);
        // Horizontal stripes every 4px, 2px tall, whose alpha follows a sine of row and time: a
        // wave of -1 gives 8 and a wave of 1 gives 20.
        for (int yy = 0; yy < this.height; yy += 4) {
            float wave = (float) Math.sin(yy * 0.12f + time / 14f);
            int alpha = 8 + (int) ((wave + 1f) * 6f);
            // The alpha goes into the top byte and is combined with a fixed RGB.
            graphics.fill(0, yy, this.width, yy + 2, (alpha << 24) | 0x08111D);
        }
        // Two bands, the second shifted 22 ticks so their pulses are out of step.
        drawFlowBand(graphics, time, this.frameX() - 12, this.frameY() + 34, 484, 12, GOLD_SOFT);
        drawFlowBand(graphics, time + 22f, this.frameX() - 8, this.frameY() + 170, 476, 10, CYAN_SOFT);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, int edgeColor) {
        // Three nested fills inset by 0, 2 and 4px, then a 1px edge on all four sides and a header
        // strip from y+6 to y+16.
        graphics.fill(x, y, x + w, y + h, PANEL);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_INNER);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, PANEL_DEEP);
        graphics.fill(x, y, x + w, y + 1, edgeColor);
        graphics.fill(x, y + h - 1, x + w, y + h, edgeColor);
        graphics.fill(x, y, x + 1, y + h, edgeColor);
        graphics.fill(x + w - 1, y, x + w, y + h, edgeColor);
        graphics.fill(x + 6, y + 6, x + w - 6, y + 16, 0x25213B58);
    }

    private void drawRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hover) {
        // Selected wins over hover for the fill, left bar and bottom line.
        graphics.fill(x, y, x + w, y + h, selected ? 0xD034507A : hover ? 0xCC243850 : 0x9A152132);
        graphics.fill(x, y, x + 2, y + h, selected ? GOLD : hover ? TEAL : CYAN_SOFT);
        graphics.fill(x, y + h - 1, x + w, y + h, selected ? GOLD : CYAN);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hover, String text) {
        // Disabled buttons get a grey fill and muted text, and the hover highlight is shown only
        // when enabled.
        graphics.fill(x, y, x + w, y + h, !enabled ? 0x903B3B3B : hover ? 0xE0A87733 : 0xD28A652C);
        graphics.fill(x, y, x + w, y + 1, GOLD);
        graphics.fill(x, y + h - 1, x + w, y + h, GOLD);
        if (enabled && hover) graphics.fill(x + 4, y + 2, x + w - 4, y + h - 2, CYAN_SOFT);
        graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, y + 5, enabled ? TEXT : MUTED);
    }

    private void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xA0142132);
        graphics.fill(x, y, x + w, y + 1, GOLD);
        graphics.fill(x, y + h - 1, x + w, y + h, GOLD);
        graphics.fill(x, y, x + 1, y + h, CYAN);
        graphics.fill(x + w - 1, y, x + w, y + h, CYAN);
    }

    private void drawFlowBand(GuiGraphics graphics, float time, int x, int y, int width, int height, int color) {
        for (int i = 0; i < width; i += 18) {
            // Pulses start every 18px and slide up to 35px right before wrapping, because the
            // offset is taken modulo 36; both edges are cut at the band's end.
            int pulseX = Math.min(x + width, x + i + (int) ((time * 2f + i) % 36));
            graphics.fill(pulseX, y, Math.min(x + width, pulseX + 8), y + height, color);
        }
    }

    private void drawOrbitRing(GuiGraphics graphics, int centerX, int centerY, int radius, float rotation, int color) {
        // 54 points around a circle whose vertical radius is scaled by 0.46, making a flat
        // ellipse; radius 24 gives about 11px vertically.
        for (int i = 0; i < 54; i++) {
            double angle = rotation + (Math.PI * 2 * i / 54.0);
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius * 0.46);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    private void clickSound() {
        // Plays the standard UI click at pitch 1.0.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void clampMultiList() {
        // Keeps the start between 0 and size minus eight; for fewer than nine ids it is always 0.
        this.multiListStartIndex = Mth.clamp(this.multiListStartIndex, 0, Math.max(0, this.multiSelectedSkillIds.size() - LIST_VISIBLE));
    }

    private boolean matchesFilter(ManasSkill skill) {
        // The filter is trimmed and lower-cased with Locale.ROOT, so "  Fire " becomes "fire"; it
        // matches a substring of either the display name or the registry id.
        String filter = this.nameFilter == null ? "" : this.nameFilter.trim().toLowerCase(Locale.ROOT);
        // An empty filter or a null skill counts as a match.
        if (filter.isEmpty() || skill == null) return true;
        String skillName = skill.getName() == null ? "" : skill.getName().getString().toLowerCase(Locale.ROOT);
        ResourceLocation id = this.getSkillId(skill);
        String skillId = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        return skillName.contains(filter) || skillId.contains(filter);
    }

    private int findSkillIndex(ResourceLocation skillId) {
        // Linear scan over the full menu list returning the first position with this id, or -1;
        // that position is the button index the grant sends.
        for (int i = 0; i < this.menu.getSkills().size(); i++) {
            if (skillId.equals(this.getSkillId(this.menu.getSkills().get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private ResourceLocation getSkillId(ManasSkill skill) {
        // The skill's id from the skill registry; null when the skill is null.
        return skill == null ? null : SkillAPI.getSkillRegistry().getId(skill);
    }

    private ManasSkill findSkillById(ResourceLocation id) {
        // The skill registered under this id; null when the id is null.
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    private boolean isOverList(double mouseX, double mouseY) {
        // Covers all eight row slots, 104px, even when fewer rows are filled.
        return mouseX >= this.listX() + 8 && mouseX < this.listX() + 124 && mouseY >= this.panelY() + 40 && mouseY < this.panelY() + 40 + LIST_VISIBLE * 13;
    }

    private boolean isOverDescription(double mouseX, double mouseY) {
        // Spans from 2px above the first description line to the bottom of the fourth.
        return mouseX >= this.detailX() + 8 && mouseX < this.detailX() + 154 && mouseY >= this.panelY() + DESCRIPTION_Y - 2 && mouseY < this.panelY() + DESCRIPTION_Y + DESCRIPTION_LINES * 10;
    }

    /**
     * Same 92x18 box that drawButton paints.
     */
    private boolean isOverGrant(double mouseX, double mouseY) {
        return mouseX >= this.grantButtonX() && mouseX < this.grantButtonX() + 92 && mouseY >= this.grantButtonY() && mouseY < this.grantButtonY() + 18;
    }

    private boolean isOverMultiToggle(double mouseX, double mouseY) {
        return mouseX >= this.multiToggleX() && mouseX < this.multiToggleX() + 96 && mouseY >= this.multiToggleY() && mouseY < this.multiToggleY() + 18;
    }

    private boolean isOverMultiList(double mouseX, double mouseY) {
        // Covers all eight multi-selection row slots, 80px tall.
        return mouseX >= this.multiPanelX() + 8 && mouseX < this.multiPanelX() + 108 && mouseY >= this.panelY() + 52 && mouseY < this.panelY() + 52 + LIST_VISIBLE * 10;
    }

    private String menuTitle() {
        return this.isShubMenu() ? "SHUB BESTOWAL" : "SKILL BESTOWAL";
    }

    private String skillListTitle() {
        return this.isShubMenu() ? "Memories" : "Stored Skills";
    }

    private String emptySelectionText() {
        return this.isShubMenu() ? "No memory selected" : "No stored skill selected";
    }

    private String grantButtonText() {
        // The plural label appears exactly when handleActionClick would take its multi-selection
        // branch.
        if (this.multiSelectionEnabled && !this.multiSelectedSkillIds.isEmpty()) {
            return this.isShubMenu() ? "Gift selected" : "Grant selected";
        }
        return this.isShubMenu() ? "Gift skill" : "Grant skill";
    }

    private boolean isShubMenu() {
        // Chooses the wording from the type of the menu's ability.
        return this.menu.getAbility() instanceof ShubNiggurathSkill;
    }

    private int frameX() {
        // 230 and 107 are half the 460x214 frame, so for a window 854 wide the frame starts at x
        // 197.
        return this.width / 2 - 230;
    }

    private int frameY() {
        return this.height / 2 - 107;
    }

    private int listX() {
        return this.frameX() + 12;
    }

    private int detailX() {
        return this.frameX() + 156;
    }

    private int multiPanelX() {
        return this.frameX() + 324;
    }

    private int panelY() {
        // All three panels share this top, 38px below the frame top, leaving room for the title
        // and target lines.
        return this.frameY() + 38;
    }

    private int searchFieldX() {
        // The field sits inside the list panel, between its title at +8 and the first row at +40.
        return this.listX() + 10;
    }

    private int searchFieldY() {
        return this.panelY() + 21;
    }

    private int searchFieldWidth() {
        return 108;
    }

    private int multiToggleX() {
        return this.multiPanelX() + 10;
    }

    private int multiToggleY() {
        return this.panelY() + 22;
    }

    private int grantButtonX() {
        // Placed 46px into the detail panel, under the four description lines.
        return this.detailX() + 46;
    }

    private int grantButtonY() {
        // The button spans y 122 to 140 inside the 148px-tall panel.
        return this.panelY() + 122;
    }
}
