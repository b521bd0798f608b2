/*
 * Client screen for browsing, searching and equipping the titles listed by a TitleManagerMenu. The
 * menu's entries are narrowed by a search box into filteredEntries. A paged list on the left shows
 * them, and the selected title, kept by id, feeds a summary card in the centre panel, a scrollable
 * text panel on the right, and a footer with Activate and Clear Active buttons. Everything sits in
 * a fixed 532 by 304 frame centred on the screen, and small position helpers give drawing,
 * hit-testing and scrolling the same rectangles. Each button action first runs the menu's
 * clickMenuButton locally, then sends the same button id to the server through the game mode.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.title.TitleBenefits;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleRequirement;
import com.github.ixrotro.trnightmare.feature.title.TitleStatIncrease;
import com.github.ixrotro.trnightmare.menu.TitleManagerMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Implements GuiScaleFit.Sized by reporting the fixed frame size from fitWidth and fitHeight.
 */
public class TitleManagerScreen extends AbstractNightmareFrameScreen<TitleManagerMenu> implements GuiScaleFit.Sized {
    /**
     * One colour set is passed to every drawing helper so the frame, panels, rows, pills and text
     * share a single scheme; only its accessor names are used below.
     */
    private static final UiPalette PALETTE = new UiPalette(
            0xFF151016,
            0xFFFFD685,
            0xFFB87CFF,
            0xFF6E68D9,
            0xFFFFF8E9,
            0xFFD4C7A8,
            0xFF988E79,
            0xFF9DF1C7,
            0xFFFF9797,
            0xFFFFD47E
    );

    /**
     * The widths add up across the frame: 12 margin + 168 + 8 gap + 150 + 8 gap + 174 + 12 margin
     * = 532.
     */
    private static final int FRAME_WIDTH = 532;
    private static final int FRAME_HEIGHT = 304;
    private static final int PANEL_HEIGHT = 196;
    private static final int FOOTER_HEIGHT = 40;
    private static final int LEFT_PANEL_WIDTH = 168;
    private static final int CENTER_PANEL_WIDTH = 150;
    private static final int RIGHT_PANEL_WIDTH = 174;
    private static final int PANEL_GAP = 8;
    private static final int SEARCH_HEIGHT = 12;
    /**
     * Each list row takes 16 px but is drawn and hit-tested 15 px tall, leaving a 1 px gap; 9
     * visible rows use 144 px.
     */
    private static final int ROW_HEIGHT = 16;
    private static final int LIST_VISIBLE = 9;
    private static final int BUTTON_WIDTH = 102;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Entries from menu.getEntries() in menu order that match the search text; recomputed only by
     * rebuildFilter, which runs from init and from the search field's responder.
     */
    private final List<TitleManagerMenu.Entry> filteredEntries = new ArrayList<>();
    private EditBox searchField;
    /**
     * Kept outside the widget and passed back into createSearchField, so text typed before a later
     * init call is restored in the new field.
     */
    private String searchFilter = "";
    /**
     * The selection is stored as an id rather than a list position, so it survives refiltering and
     * shifting indices.
     */
    private ResourceLocation selectedTitleId;
    /**
     * Index into filteredEntries of the first visible row, held within 0 to max(0, size - 9).
     */
    private int listStartIndex;
    /**
     * Number of wrapped detail lines skipped at the top of the right panel; renderDetailPanel
     * re-clamps it every frame.
     */
    private int detailScroll;

    public TitleManagerScreen(TitleManagerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The responder resets the list to the top before refiltering, because the old start index
        // could point past a shorter result list.
        this.searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), searchFilter, value -> {
            searchFilter = value;
            listStartIndex = 0;
            rebuildFilter();
        }, PALETTE);
        addRenderableWidget(searchField);
        // The first rebuild fills the list and, when nothing is selected yet, selects the first
        // entry.
        rebuildFilter();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear above the panels and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Refreshed every frame before anything else is drawn, ahead of the search field frame and
        // hint.
        refreshSearchFieldTheme(searchField, PALETTE);
        // Player ticks plus the partial tick give a smoothly rising time value for the backdrop;
        // without a player only the partial tick is used.
        float time = minecraft != null && minecraft.player != null ? minecraft.player.tickCount + partialTick : partialTick;
        renderBackdrop(graphics, time, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);

        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        drawPanel(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        // The footer panel spans the frame minus 12 px on each side, 532 - 24 = 508 px wide.
        drawPanel(graphics, frameX() + 12, footerY(), FRAME_WIDTH - 24, FOOTER_HEIGHT, PALETTE);
        drawSearchFieldFrame(graphics, searchFieldX(), searchFieldY(), searchFieldWidth(), SEARCH_HEIGHT, PALETTE);

        // Text and contents are drawn after all panel backgrounds so they land on top of them.
        renderHeader(graphics);
        renderSearchFieldHint(graphics, searchField, "Search titles", searchFieldWidth() - 8, PALETTE);
        renderListPanel(graphics, mouseX, mouseY);
        renderCenterPanel(graphics);
        renderDetailPanel(graphics);
        renderFooter(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Uses the same button rectangles as mouseClicked and renderFooter, and words the tooltip
        // by whether the action is possible right now; super is never called, so only these two
        // tooltips appear.
        if (isMouseOverRect(mouseX, mouseY, activateButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.literal(canActivateSelected() ? "Activate selected title" : "Select an owned inactive title"), mouseX, mouseY);
            return;
        }
        if (isMouseOverRect(mouseX, mouseY, clearButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.literal(hasActiveTitle() ? "Clear active title" : "No active title to clear"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go straight to default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Clicks inside the search field go to default handling so the EditBox can take focus and
        // place the cursor.
        if (searchField != null && searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Any other left click drops search focus, which stops keyPressed from swallowing every
        // key.
        if (searchField != null) {
            searchField.setFocused(false);
        }

        if (isMouseOverRect(mouseX, mouseY, activateButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            // The action's result is returned directly, so a click on an unavailable button
            // returns false without reaching super.
            return activateSelected();
        }
        if (isMouseOverRect(mouseX, mouseY, clearButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            return clearActive();
        }

        // Only the visible window is hit-tested; with listStartIndex 3, entry i = 6 sits in the
        // fourth slot at listStartY() + 48.
        int max = Math.min(listStartIndex + LIST_VISIBLE, filteredEntries.size());
        for (int i = listStartIndex; i < max; i++) {
            int rowY = listStartY() + ((i - listStartIndex) * ROW_HEIGHT);
            if (isMouseOverRect(mouseX, mouseY, listX(), rowY, rowWidth(), ROW_HEIGHT - 1)) {
                selectedTitleId = filteredEntries.get(i).title().id();
                // A new selection starts its detail text from the top.
                detailScroll = 0;
                clickSound();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Positive deltaY (wheel up) moves one step toward the start, negative one step toward the
        // end; a zero vertical delta is passed on untouched.
        int step = deltaY > 0.0 ? -1 : deltaY < 0.0 ? 1 : 0;
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }

        // The list area is widened by 6 px so scrolling over the scrollbar at the panel's right
        // edge also moves the list.
        if (isMouseOverRect(mouseX, mouseY, listX(), listStartY(), rowWidth() + 6, LIST_VISIBLE * ROW_HEIGHT)) {
            // With 20 filtered entries the start index ranges over 0 to 11; with 9 or fewer it
            // stays 0.
            listStartIndex = Mth.clamp(listStartIndex + step, 0, Math.max(0, filteredEntries.size() - LIST_VISIBLE));
            return true;
        }
        // The detail lines are rebuilt to learn their count: 15 lines fit (156 / 10), so 20 lines
        // allow a scroll of up to 5.
        if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 8, detailTextHeight())) {
            TitleManagerMenu.Entry entry = selectedEntry();
            if (entry == null) {
                // The scroll is consumed even with nothing selected, so it never reaches default
                // handling over the detail area.
                return true;
            }
            int maxScroll = Math.max(0, buildDetailLines(entry).size() - detailVisibleLines());
            detailScroll = Mth.clamp(detailScroll + step, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search field gets the first chance at every key, including editing keys such as
        // backspace and arrows.
        if (searchField != null && searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field is focused, every key except 256 (GLFW's escape) is swallowed, so keys
        // bound to other actions do not fire during typing; escape still reaches super.
        if (searchField != null && searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the search field first and reach super only when the field does
        // not use them.
        return (searchField != null && searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(font, "TITLE MANAGER", frameX() + 16, frameY() + 12, PALETTE.textMain(), false);

        // Shows the first entry flagged active across the full entry list, whatever the search, or
        // a placeholder, truncated to 180 px.
        String activeTitle = menu.getEntries().stream()
                .filter(TitleManagerMenu.Entry::active)
                .map(entry -> entry.title().name())
                .findFirst()
                .orElse("No Active Title");
        drawRightAlignedString(graphics, font, truncateToWidth(activeTitle, 180), frameX() + FRAME_WIDTH - 18, frameY() + 12, PALETTE.textMain());

        // Counts ownership over all menu entries, not the filtered ones, e.g. "3 / 12 owned".
        String ownedLabel = ownedCount() + " / " + menu.getEntries().size() + " owned";
        int pillWidth = 66;
        // The pill's right edge lines up with the right-aligned active title at frameX() + 514,
        // one line below it.
        int pillX = frameX() + FRAME_WIDTH - 18 - pillWidth;
        drawStatusPill(graphics, pillX, frameY() + 23, pillWidth, 11, ownedLabel, withFixedAlpha(PALETTE.accentColor(), 78), PALETTE.edgeColor(), PALETTE.textMain());
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The subtitle counts filtered entries, so it changes as the search narrows.
        renderPanelHeader(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, "Title Archive", filteredEntries.size() + " visible", PALETTE);

        int max = Math.min(listStartIndex + LIST_VISIBLE, filteredEntries.size());
        for (int i = listStartIndex; i < max; i++) {
            TitleManagerMenu.Entry entry = filteredEntries.get(i);
            int rowY = listStartY() + ((i - listStartIndex) * ROW_HEIGHT);
            // Highlighting compares ids, so it follows selectedTitleId however the list is
            // filtered or scrolled.
            boolean selected = entry.title().id().equals(selectedTitleId);
            boolean hovered = isMouseOverRect(mouseX, mouseY, listX(), rowY, rowWidth(), ROW_HEIGHT - 1);
            drawRow(graphics, listX(), rowY, rowWidth(), ROW_HEIGHT - 1, selected, hovered, PALETTE);

            Status status = statusOf(entry);
            int pillWidth = 34;
            // The status pill is inset 4 px from the row's right edge, and the name is truncated
            // to 148 - 34 - 16 = 98 px so it never runs under the pill.
            int pillX = listX() + rowWidth() - pillWidth - 4;
            drawStatusPill(graphics, pillX, rowY + 3, pillWidth, 10, status.label(), withFixedAlpha(status.color(), 86), status.color(), PALETTE.textMain());

            // Titles that are neither owned nor active are drawn muted instead of in their style
            // colour.
            int titleColor = entry.owned() || entry.active() ? titleColor(entry.title()) : PALETTE.textMuted();
            graphics.drawString(font, truncateToWidth(entry.title().name(), rowWidth() - pillWidth - 16), listX() + 6, rowY + 4, titleColor, false);
        }

        // The scrollbar runs 142 px, two short of the nine-row block, and takes total count,
        // visible count and start index as the list uses them.
        drawScrollBar(graphics, leftPanelX() + LEFT_PANEL_WIDTH - 10, listStartY(), (LIST_VISIBLE * ROW_HEIGHT) - 2, filteredEntries.size(), LIST_VISIBLE, listStartIndex, PALETTE);
    }

    private void renderCenterPanel(GuiGraphics graphics) {
        TitleManagerMenu.Entry entry = selectedEntry();
        String subtitle = entry == null ? "nothing selected" : statusOf(entry).fullLabel();
        renderPanelHeader(graphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, "Selected Title", subtitle, PALETTE);

        if (entry == null) {
            graphics.drawCenteredString(font, Component.literal("Select a title"), centerPanelX() + (CENTER_PANEL_WIDTH / 2), panelY() + 88, PALETTE.textMuted());
            return;
        }

        TitleDefinition title = entry.title();
        // The card is inset 14 px on both sides, 122 px wide and 74 px tall, starting 28 px below
        // the panel top.
        int cardX = centerPanelX() + 14;
        int cardY = panelY() + 28;
        int cardW = CENTER_PANEL_WIDTH - 28;
        int cardH = 74;
        int titleColor = titleColor(title);

        // The card is built from fills: a translucent back, title-coloured top and bottom edges,
        // support-coloured sides and two faint inner rules 10 px in from the top and bottom.
        graphics.fill(cardX, cardY, cardX + cardW, cardY + cardH, withFixedAlpha(PALETTE.statBack(), 208));
        graphics.fill(cardX, cardY, cardX + cardW, cardY + 1, titleColor);
        graphics.fill(cardX, cardY + cardH - 1, cardX + cardW, cardY + cardH, titleColor);
        graphics.fill(cardX, cardY, cardX + 1, cardY + cardH, PALETTE.supportColor());
        graphics.fill(cardX + cardW - 1, cardY, cardX + cardW, cardY + cardH, PALETTE.supportColor());
        graphics.fill(cardX + 10, cardY + 10, cardX + cardW - 10, cardY + 11, withFixedAlpha(titleColor, 64));
        graphics.fill(cardX + 10, cardY + cardH - 11, cardX + cardW - 10, cardY + cardH - 10, withFixedAlpha(titleColor, 64));

        // The name wraps to 102 px, and at most three lines are kept, drawn 11 px apart from 18 px
        // down, so they stay above the type pill at cardY + 52.
        List<String> titleLines = wrapPlainText(title.name(), cardW - 20).stream().limit(3).toList();
        int textY = cardY + 18;
        for (String line : titleLines) {
            graphics.drawCenteredString(font, Component.literal(line), cardX + (cardW / 2), textY, titleColor);
            textY += 11;
        }
        // A blank type string is shown as "Untyped".
        drawStatusPill(graphics, cardX + 18, cardY + cardH - 22, cardW - 36, 12, title.type().isBlank() ? "Untyped" : title.type(), withFixedAlpha(PALETTE.accentColor(), 70), PALETTE.edgeColor(), PALETTE.textMain());

        // Information starts 8 px below the card; each label has its value 10 px under it, with 16
        // px between groups.
        int infoY = cardY + cardH + 8;
        graphics.drawString(font, "Requirements", centerPanelX() + 14, infoY, PALETTE.textMain(), false);
        graphics.drawString(font, truncateToWidth(requirementProgress(entry), cardW), centerPanelX() + 14, infoY + 10, PALETTE.textMuted(), false);

        graphics.drawString(font, "Holder Limit", centerPanelX() + 14, infoY + 26, PALETTE.textMain(), false);
        // A negative maxHolders means no limit; zero or more is shown as the number.
        graphics.drawString(font, title.maxHolders() < 0 ? "Unlimited" : Integer.toString(title.maxHolders()), centerPanelX() + 14, infoY + 36, PALETTE.textMuted(), false);

        graphics.drawString(font, "Registry ID", centerPanelX() + 14, infoY + 52, PALETTE.textMain(), false);
        graphics.drawString(font, truncateToWidth(title.id().toString(), cardW), centerPanelX() + 14, infoY + 62, PALETTE.textMuted(), false);
    }

    private void renderDetailPanel(GuiGraphics graphics) {
        TitleManagerMenu.Entry entry = selectedEntry();
        String subtitle = entry == null ? "title details" : truncateToWidth(entry.title().name(), 96);
        renderPanelHeader(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, "Acquisition & Benefits", subtitle, PALETTE);

        // The detail lines are rebuilt every frame from the current selection, so they always
        // match the entry data.
        List<InfoLine> lines = entry == null ? buildEmptyDetailLines() : buildDetailLines(entry);
        int maxScroll = Math.max(0, lines.size() - detailVisibleLines());
        // Clamped here as well as in mouseScrolled, because the line count can shrink when the
        // selection or search changes, leaving an old scroll value too large.
        detailScroll = Mth.clamp(detailScroll, 0, maxScroll);

        int start = detailScroll;
        int end = Math.min(lines.size(), start + detailVisibleLines());
        int drawY = detailTextY();
        // Only lines detailScroll up to detailScroll + 15 are drawn, 10 px apart.
        for (int i = start; i < end; i++) {
            InfoLine line = lines.get(i);
            graphics.drawString(font, line.text(), detailTextX(), drawY, line.color(), false);
            drawY += 10;
        }

        drawScrollBar(graphics, rightPanelX() + RIGHT_PANEL_WIDTH - 10, detailTextY(), detailTextHeight(), lines.size(), detailVisibleLines(), detailScroll, PALETTE);
    }

    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        TitleManagerMenu.Entry entry = selectedEntry();
        // The footer shows the description on its first line and requirement progress on its
        // second, each cut to 240 px so they stay clear of the buttons.
        String leftText = entry == null ? "Select a title from the archive." : entry.title().description();
        graphics.drawString(font, truncateToWidth(leftText, 240), frameX() + 24, footerY() + 9, PALETTE.textMain(), false);
        String rightText = entry == null ? "No title selected." : requirementProgress(entry);
        graphics.drawString(font, truncateToWidth(rightText, 240), frameX() + 24, footerY() + 21, PALETTE.textMuted(), false);

        boolean activateHover = isMouseOverRect(mouseX, mouseY, activateButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT);
        boolean clearHover = isMouseOverRect(mouseX, mouseY, clearButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT);
        // The enabled state comes from the same checks that guard activateSelected and
        // clearActive.
        drawButton(graphics, activateButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT, canActivateSelected(), activateHover, "Activate", PALETTE);
        drawButton(graphics, clearButtonX(), footerButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT, hasActiveTitle(), clearHover, "Clear Active", PALETTE);
    }

    // Applies the activation on the client menu first, then forwards the same button id to the server
    private boolean activateSelected() {
        TitleManagerMenu.Entry entry = selectedEntry();
        if (entry == null || !canActivateSelected() || minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return false;
        }

        // The button id is the entry's position in menu.getEntries(), not in filteredEntries, so
        // it does not depend on the search; if the title is missing or the local clickMenuButton
        // returns false, nothing is sent.
        int index = entryIndex(entry.title().id());
        if (index < 0 || !menu.clickMenuButton(minecraft.player, index)) {
            return false;
        }
        clickSound();
        // The server receives the same id only after the local call has accepted it.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
        return true;
    }

    private boolean clearActive() {
        if (!hasActiveTitle() || minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return false;
        }
        // Clearing uses button id -1 and follows the same order as activation: local call first,
        // then the same id to the server.
        if (!menu.clickMenuButton(minecraft.player, -1)) {
            return false;
        }
        clickSound();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, -1);
        return true;
    }

    // Rebuilds the filtered title list and keeps the current selection stable when it still matches
    private void rebuildFilter() {
        // A null filter counts as empty. The needle is lowercased with the root locale and
        // trimmed, so surrounding spaces never block a match, and an empty needle keeps every
        // entry.
        String needle = searchFilter == null ? "" : searchFilter.toLowerCase(Locale.ROOT).trim();
        filteredEntries.clear();

        for (TitleManagerMenu.Entry entry : menu.getEntries()) {
            TitleDefinition title = entry.title();
            // An entry matches when its name, description, type or full id contains the needle as
            // a case-insensitive substring.
            if (needle.isEmpty()
                    || title.name().toLowerCase(Locale.ROOT).contains(needle)
                    || title.description().toLowerCase(Locale.ROOT).contains(needle)
                    || title.type().toLowerCase(Locale.ROOT).contains(needle)
                    || title.id().toString().toLowerCase(Locale.ROOT).contains(needle)) {
                filteredEntries.add(entry);
            }
        }

        // The current selection is kept only if its id is still among the filtered entries.
        boolean found = false;
        if (selectedTitleId != null) {
            for (TitleManagerMenu.Entry entry : filteredEntries) {
                if (entry.title().id().equals(selectedTitleId)) {
                    found = true;
                    break;
                }
            }
        }
        // Otherwise the first filtered entry is selected, or null when nothing matches, and the
        // detail scroll restarts at the top.
        if (!found) {
            selectedTitleId = filteredEntries.isEmpty() ? null : filteredEntries.get(0).title().id();
            detailScroll = 0;
        }

        // The list start is clamped last, after the list may have shrunk.
        listStartIndex = Mth.clamp(listStartIndex, 0, Math.max(0, filteredEntries.size() - LIST_VISIBLE));
    }

    /**
     * Searches filteredEntries only, so it returns null whenever the selected id is not in the
     * current result list; it scans the list linearly and is called several times per frame.
     */
    private TitleManagerMenu.Entry selectedEntry() {
        if (selectedTitleId == null) {
            return null;
        }
        for (TitleManagerMenu.Entry entry : filteredEntries) {
            if (entry.title().id().equals(selectedTitleId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the position in the full menu list, or -1 when no entry has that id.
     */
    private int entryIndex(ResourceLocation titleId) {
        List<TitleManagerMenu.Entry> entries = menu.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).title().id().equals(titleId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Activation needs a selected entry that is owned and not already active.
     */
    private boolean canActivateSelected() {
        TitleManagerMenu.Entry entry = selectedEntry();
        return entry != null && entry.owned() && !entry.active();
    }

    /**
     * Checks the full entry list, so Clear Active stays enabled even when the active title is
     * filtered out.
     */
    private boolean hasActiveTitle() {
        return menu.getEntries().stream().anyMatch(TitleManagerMenu.Entry::active);
    }

    private int ownedCount() {
        int count = 0;
        for (TitleManagerMenu.Entry entry : menu.getEntries()) {
            if (entry.owned()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds sections for status, description, acquisition, requirements when any are listed,
     * benefits and a holder limit when one is set, separated by blank lines with coloured headers.
     * Every piece is wrapped to detailTextWidth() so each InfoLine fills exactly one 10 px row,
     * which the scroll math relies on.
     */
    private List<InfoLine> buildDetailLines(TitleManagerMenu.Entry entry) {
        List<InfoLine> lines = new ArrayList<>();
        TitleDefinition title = entry.title();

        lines.add(new InfoLine("Status", PALETTE.edgeColor()));
        appendWrapped(lines, statusOf(entry).fullLabel(), statusOf(entry).color());
        appendWrapped(lines, requirementProgress(entry), PALETTE.textMuted());
        lines.add(new InfoLine("", PALETTE.textMuted()));

        lines.add(new InfoLine("Description", PALETTE.edgeColor()));
        appendWrapped(lines, title.description().isBlank() ? "No description was provided." : title.description(), PALETTE.textMain());
        lines.add(new InfoLine("", PALETTE.textMuted()));

        lines.add(new InfoLine("Acquisition", PALETTE.edgeColor()));
        appendWrapped(lines, title.acquisition().isBlank() ? "No acquisition note was provided." : title.acquisition(), PALETTE.textMain());
        if (!title.requirements().isEmpty()) {
            lines.add(new InfoLine("", PALETTE.textMuted()));
            lines.add(new InfoLine("Requirements", PALETTE.edgeColor()));
            for (TitleRequirement requirement : title.requirements()) {
                appendWrapped(lines, "- " + describeRequirement(requirement), PALETTE.textMain());
            }
        }
        lines.add(new InfoLine("", PALETTE.textMuted()));

        lines.add(new InfoLine("Benefits", PALETTE.accentColor()));
        List<String> benefits = describeBenefits(title.benefits());
        if (benefits.isEmpty()) {
            appendWrapped(lines, "No direct passive bonuses.", PALETTE.textDim());
        } else {
            for (String benefit : benefits) {
                appendWrapped(lines, "- " + benefit, PALETTE.textMain());
            }
        }
        // Any non-negative limit, zero included, is added as a warning line.
        if (title.maxHolders() >= 0) {
            lines.add(new InfoLine("", PALETTE.textMuted()));
            appendWrapped(lines, "Holder limit: " + title.maxHolders(), PALETTE.warningColor());
        }
        return lines;
    }

    private List<InfoLine> buildEmptyDetailLines() {
        List<InfoLine> lines = new ArrayList<>();
        appendWrapped(lines, "Choose a title to inspect its acquisition path and passive bonuses.", PALETTE.textMuted());
        return lines;
    }

    /**
     * Wraps to 142 px and adds one InfoLine per wrapped line, all in one colour.
     */
    private void appendWrapped(List<InfoLine> lines, String text, int color) {
        for (String line : wrapPlainText(text, detailTextWidth())) {
            lines.add(new InfoLine(line, color));
        }
    }

    /**
     * With requirements the text reads e.g. "Progress 2 / 3 needed (4 listed)"; without any, it
     * depends only on ownership.
     */
    private String requirementProgress(TitleManagerMenu.Entry entry) {
        TitleDefinition title = entry.title();
        if (title.requirements().isEmpty()) {
            return entry.owned() ? "Already secured." : "No formal requirements.";
        }
        return "Progress " + entry.metRequirements() + " / " + title.requiredRequirements() + " needed (" + title.requirements().size() + " listed)";
    }

    /**
     * Checks run in a fixed order: active, then owned, then obtainableNow, else locked, so an
     * active title shows ACT even though it is also owned.
     */
    private Status statusOf(TitleManagerMenu.Entry entry) {
        if (entry.active()) {
            return new Status("ACT", "Active title equipped", PALETTE.edgeColor());
        }
        if (entry.owned()) {
            return new Status("OWN", "Owned and ready to equip", PALETTE.positiveColor());
        }
        if (entry.obtainableNow()) {
            return new Status("RDY", "Requirements met; acquisition should be available", PALETTE.warningColor());
        }
        return new Status("LCK", "Requirements still missing", PALETTE.negativeColor());
    }

    /**
     * Known requirement types become fixed sentences, with a count or level defaulting to 1 and
     * numeric values to 0.0 when the parameter is absent. Any other type is humanized and followed
     * by its raw parameters, e.g. type "mob_tamed" with {count=5} gives "Mob Tamed: Count 5.".
     */
    private String describeRequirement(TitleRequirement requirement) {
        return switch (requirement.type()) {
            case "player_level" -> "Reach player level " + requirement.intParameter("level", 1) + ".";
            case "mastered_magic_count" -> "Master " + requirement.intParameter("count", 1) + " magic skills.";
            case "has_skill" -> "Learn the skill " + skillName(requirement.parameter("skill")) + ".";
            case "kills" -> "Defeat " + requirement.intParameter("count", 1) + " " + humanize(requirement.parameter("target_type")) + " targets.";
            case "kills_with_effect" -> "Defeat " + requirement.intParameter("count", 1) + " " + humanize(requirement.parameter("target_type")) + " targets while they have " + effectName(requirement.parameter("effect")) + ".";
            case "has_effect" -> "Have the effect " + effectName(requirement.parameter("effect")) + ".";
            case "attribute_value" -> "Raise " + attributeName(requirement.parameter("attribute")) + " to " + trimNumber(requirement.doubleParameter("value", 0.0)) + ".";
            case "has_title" -> "Own the title " + titleName(requirement.parameter("title")) + ".";
            case "race_contains" -> "Have a race containing \"" + requirement.parameter("value") + "\".";
            case "minimum_ep" -> "Reach " + trimNumber(requirement.doubleParameter("amount", 0.0)) + " EP.";
            case "demon_lord_seed" -> "Awaken as a Demon Lord Seed.";
            case "hero_egg" -> "Awaken a Hero Egg.";
            case "true_demon_lord" -> "Become a True Demon Lord.";
            case "true_hero" -> "Become a True Hero.";
            default -> humanize(requirement.type()) + describeParameters(requirement.parameters());
        };
    }

    /**
     * Lists only non-neutral benefits: ratios and regeneration when above 0, multipliers when not
     * exactly 1.0. For example, passiveEpRatio 0.05 gives "Passive EP gain +5%" and
     * damageMultiplier 1.25 gives "Damage x1.25".
     */
    private List<String> describeBenefits(TitleBenefits benefits) {
        List<String> lines = new ArrayList<>();
        if (benefits.passiveEpRatio() > 0.0) {
            lines.add("Passive EP gain +" + trimPercent(benefits.passiveEpRatio()));
        }
        if (benefits.damageMultiplier() != 1.0) {
            lines.add("Damage x" + trimNumber(benefits.damageMultiplier()));
        }
        if (benefits.experienceMultiplier() != 1.0) {
            lines.add("Experience x" + trimNumber(benefits.experienceMultiplier()));
        }
        if (benefits.damageReductionMultiplier() != 1.0) {
            lines.add("Damage taken x" + trimNumber(benefits.damageReductionMultiplier()));
        }
        if (benefits.healthRegenPerSecond() > 0.0) {
            lines.add("Regenerate " + trimNumber(benefits.healthRegenPerSecond()) + " health per second");
        }
        if (benefits.doubleLoot()) {
            lines.add("Double loot drops");
        }
        if (!benefits.targetTypes().isEmpty()) {
            lines.add("Targets: " + String.join(", ", benefits.targetTypes().stream().map(this::humanize).toList()));
        }
        if (!benefits.exclusions().isEmpty()) {
            lines.add("Excludes: " + String.join(", ", benefits.exclusions().stream().map(this::humanize).toList()));
        }
        for (TitleStatIncrease increase : benefits.statIncreases()) {
            // Add operations show the flat amount and both multiply operations show a percentage,
            // followed by the humanized operation name.
            lines.add(attributeName(increase.attribute().toString()) + " +" + (increase.operation() == AttributeModifier.Operation.ADD_VALUE ? trimNumber(increase.amount()) : trimPercent(increase.amount())) + " (" + humanize(increase.operation().name()) + ")");
        }
        // Skill and effect ids are turned to display names through the same lookup helpers the
        // requirement text uses.
        for (ResourceLocation skillId : benefits.skillRewards()) {
            lines.add("Skill reward: " + skillName(skillId.toString()));
        }
        for (ResourceLocation effectId : benefits.passiveEffects()) {
            lines.add("Passive effect: " + effectName(effectId.toString()));
        }
        return lines;
    }

    /**
     * Returns "." for no parameters, otherwise ": " plus humanized keys with raw values,
     * comma-separated and in the map's iteration order, e.g. ": Count 5, Target zombie.".
     */
    private String describeParameters(Map<String, String> parameters) {
        if (parameters.isEmpty()) {
            return ".";
        }
        StringBuilder builder = new StringBuilder(": ");
        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(humanize(entry.getKey())).append(" ").append(entry.getValue());
            first = false;
        }
        builder.append('.');
        return builder.toString();
    }

    private int titleColor(TitleDefinition title) {
        String raw = title.style().color();
        if (raw == null || raw.isBlank()) {
            return PALETTE.edgeColor();
        }
        // parseColor yields a DataResult; a failed parse falls back to the edge colour just like a
        // blank string does.
        return TextColor.parseColor(raw).result().map(TextColor::getValue).orElse(PALETTE.edgeColor());
    }

    /**
     * All three name helpers share one pattern: text that does not parse as an id is humanized
     * whole, a parsed id with no registry entry is humanized by its path, and otherwise the
     * registered display name is used.
     */
    private String skillName(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            return humanize(rawId);
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill == null ? humanize(id) : skill.getName().getString();
    }

    private String effectName(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            return humanize(rawId);
        }
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(id);
        // The effect's description id is translated on the client to get its display name.
        return effect == null ? humanize(id) : Component.translatable(effect.getDescriptionId()).getString();
    }

    private String attributeName(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            return humanize(rawId);
        }
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(id);
        // Attributes use the same translation approach as effects, through their description id.
        return attribute == null ? humanize(id) : Component.translatable(attribute.getDescriptionId()).getString();
    }

    /**
     * Title names come from the menu's own entries, not a registry, so only titles this menu lists
     * resolve to their real names.
     */
    private String titleName(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            return humanize(rawId);
        }
        for (TitleManagerMenu.Entry entry : menu.getEntries()) {
            if (entry.title().id().equals(id)) {
                return entry.title().name();
            }
        }
        return humanize(id);
    }

    /**
     * Converts a ratio to a percentage before trimming, e.g. 0.125 becomes 12.5 and then "12.5%".
     */
    private String trimPercent(double value) {
        return trimNumber(value * 100.0) + "%";
    }

    /**
     * Rounds to two decimals and strips trailing zeros, then a trailing dot: 1.50 gives "1.5" and
     * 2.00 gives "2". Requiring a "." in the loop stops stripping once the dot is gone, so the
     * zero in "10" survives.
     */
    private String trimNumber(double value) {
        String raw = String.format(Locale.ROOT, "%.2f", value);
        while (raw.contains(".") && (raw.endsWith("0") || raw.endsWith("."))) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw;
    }

    /**
     * Only the path is used, so "minecraft:max_health" becomes "Max Health".
     */
    private String humanize(ResourceLocation id) {
        return humanize(id.getPath());
    }

    /**
     * Treats ':', '_' and '-' as word breaks, then capitalizes each word and lowercases the rest,
     * e.g. "minecraft:max_health" gives "Minecraft Max Health"; if no words remain, the raw string
     * is returned unchanged.
     */
    private String humanize(String raw) {
        String[] parts = raw.replace(':', ' ').replace('_', ' ').replace('-', ' ').trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.isEmpty() ? raw : builder.toString();
    }

    /**
     * Centres the frame; integer division drops the odd pixel when the leftover space is odd.
     */
    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    /**
     * Panels start 46 px below the frame top, leaving room for the header line and the owned pill.
     */
    private int panelY() {
        return frameY() + 46;
    }

    /**
     * The footer starts at frameY() + 250 and, being 40 px tall, ends 14 px above the frame
     * bottom.
     */
    private int footerY() {
        return panelY() + PANEL_HEIGHT + PANEL_GAP;
    }

    private int leftPanelX() {
        return frameX() + 12;
    }

    private int centerPanelX() {
        // The centre panel starts at frameX() + 188 and the right panel at frameX() + 346, which
        // ends at frameX() + 520, 12 px inside the frame.
        return leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
    }

    private int rightPanelX() {
        return centerPanelX() + CENTER_PANEL_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return leftPanelX() + 10;
    }

    /**
     * The search field sits 24 px below the panel top, under the panel header; the list begins 18
     * px below it.
     */
    private int searchFieldY() {
        return panelY() + 24;
    }

    private int searchFieldWidth() {
        return LEFT_PANEL_WIDTH - 20;
    }

    private int listX() {
        return leftPanelX() + 10;
    }

    /**
     * The nine rows run from panelY() + 42 to panelY() + 186, inside the 196 px panel.
     */
    private int listStartY() {
        return searchFieldY() + 18;
    }

    private int rowWidth() {
        return LEFT_PANEL_WIDTH - 20;
    }

    private int detailTextX() {
        return rightPanelX() + 12;
    }

    private int detailTextY() {
        return panelY() + 28;
    }

    private int detailTextWidth() {
        // A 142 px wrap width leaves space on the right for the scrollbar at the panel's edge.
        return RIGHT_PANEL_WIDTH - 32;
    }

    private int detailTextHeight() {
        return PANEL_HEIGHT - 40;
    }

    /**
     * (196 - 40) / 10 gives 15 lines of 10 px each.
     */
    private int detailVisibleLines() {
        return detailTextHeight() / 10;
    }

    private int footerButtonY() {
        return footerY() + 11;
    }

    /**
     * Activate starts at frameX() + 406 and Clear Active 8 px further left at frameX() + 296; both
     * are 18 px tall from footerY() + 11.
     */
    private int activateButtonX() {
        return frameX() + FRAME_WIDTH - 24 - BUTTON_WIDTH;
    }

    private int clearButtonX() {
        return activateButtonX() - 8 - BUTTON_WIDTH;
    }

    /**
     * One pre-wrapped row of detail text together with its colour.
     */
    private record InfoLine(String text, int color) {
    }

    /**
     * Short label for list pills, long label for panel subtitles and detail text, and the colour
     * both use.
     */
    private record Status(String label, String fullLabel, int color) {
    }

    /**
     * Reports the fixed frame size rather than the screen size through the Sized interface.
     */
    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }
}
