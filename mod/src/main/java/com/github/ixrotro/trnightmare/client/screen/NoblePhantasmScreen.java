/*
 * Lists the menu's enabled phantasm types, filters them by a typed name, shows details of the
 * chosen one and sends a summon request for it. Enabled types are copied into `filtered`;
 * `selected`, `listStartIndex` and `descriptionOffset` all point into that list or into the detail
 * lines built for the selection. Availability is read from the menu's selectable flags at the same
 * index as the phantasm list, while the active count and limit come from the local player.
 * Summoning sends the phantasm's list index as a menu button click. `init` must run before mouse
 * clicks are handled, since it creates the search field that `mouseClicked` reads.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.menu.NoblePhantasmMenu;
import com.github.ixrotro.trnightmare.registry.NoblePhantasmItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class NoblePhantasmScreen extends AbstractNightmareFrameScreen<NoblePhantasmMenu> implements GuiScaleFit.Sized {
    /**
     * Shared by every draw call in the class; it is built once in the static block at the end of
     * the class.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE;
    private static final int WIDTH = 356;
    private static final int HEIGHT = 238;
    /**
     * Row count used by list drawing, the click hit test, the list scroll clamp and the scroll
     * bar, so changing it alone keeps all four consistent.
     */
    private static final int LIST_VISIBLE = 9;
    /**
     * Lines are drawn 10 px apart, so this count together with that spacing decides how much of
     * the description shows before scrolling.
     */
    private static final int DETAIL_VISIBLE_LINES = 7;
    private static final int LIST_PANEL_X = 12;
    private static final int LIST_PANEL_Y = 42;
    private static final int LIST_PANEL_W = 150;
    private static final int LIST_PANEL_H = 184;
    private static final int DETAIL_PANEL_X = 170;
    private static final int DETAIL_PANEL_Y = 42;
    private static final int DETAIL_PANEL_W = 174;
    private static final int DETAIL_PANEL_H = 184;
    private static final int SEARCH_X = 10;
    private static final int SEARCH_Y = 28;
    private static final int SEARCH_W = 130;
    private static final int SEARCH_H = 14;
    /**
     * Row offsets are relative to the list panel. ROW_GAP is one pixel taller than ROW_H, which
     * leaves a 1 px gap between rows; the third visible row sits at topPos + 42 + 50 + 30.
     */
    private static final int ROW_X = 10;
    private static final int ROW_Y = 50;
    private static final int ROW_W = 126;
    private static final int ROW_H = 14;
    private static final int ROW_GAP = 15;
    private static final int DETAIL_TEXT_BOX_Y = 74;
    private static final int DETAIL_TEXT_BOX_H = 62;
    private static final int ACTION_BUTTON_H = 18;
    private static final int ACTION_BUTTON_W = 150;
    /**
     * Holds the enabled phantasms that match the name filter, in menu order, and is rebuilt only
     * by updateFiltered.
     */
    private final List<NoblePhantasmType> filtered = new ArrayList();
    @Nullable
    private NoblePhantasmType selected;
    private EditBox searchField;
    private String nameFilter = "";
    /**
     * Index in `filtered` of the top visible row, kept between 0 and max(0, size - LIST_VISIBLE).
     */
    private int listStartIndex;
    /**
     * First detail line shown; it resets on a new selection or filter change and is re-clamped
     * each time the detail panel is drawn.
     */
    private int descriptionOffset;

    public NoblePhantasmScreen(NoblePhantasmMenu handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // Set here as well as in init so the size is already right before init runs.
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
    }

    protected void init() {
        super.init();
        // Reapplied after super.init, then used to centre the frame; a 480 px wide window gives
        // leftPos = (480 - 356) / 2 = 62.
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        // Scroll positions reset on every init, for example after a resize, while nameFilter is
        // kept and passed back into the new search field.
        this.listStartIndex = 0;
        this.descriptionOffset = 0;
        // Any edit to the search text restarts both scroll positions at the top and rebuilds the
        // list with the new text.
        Consumer<String> onChanged = value -> {
            this.nameFilter = value;
            this.listStartIndex = 0;
            this.descriptionOffset = 0;
            this.updateFiltered();
        };
        this.searchField = createSearchField(this.leftPos + LIST_PANEL_X + SEARCH_X, this.topPos + LIST_PANEL_Y + SEARCH_Y, SEARCH_W, this.nameFilter, onChanged, PALETTE);
        this.addRenderableWidget(this.searchField);
        // Fills the list for the current filter so it is populated when the screen opens.
        this.updateFiltered();
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        // Drawn after the rest of the screen so the tooltips appear on top.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Player ticks plus partial ticks drive the animated backdrop; without a player only the
        // partial tick is used.
        float timeInTicks = this.minecraft != null && this.minecraft.player != null ? (float)this.minecraft.player.tickCount + partialTicks : partialTicks;
        renderBackdrop(graphics, timeInTicks, PALETTE, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, PALETTE);
        drawPanel(graphics, this.leftPos + LIST_PANEL_X, this.topPos + LIST_PANEL_Y, LIST_PANEL_W, LIST_PANEL_H, PALETTE);
        drawPanel(graphics, this.leftPos + DETAIL_PANEL_X, this.topPos + DETAIL_PANEL_Y, DETAIL_PANEL_W, DETAIL_PANEL_H, PALETTE);
        // The order matters because later fills draw over earlier ones, so text and rows stay on
        // top of the panels.
        this.drawOrnaments(graphics);
        this.drawTitles(graphics);
        this.drawSearchArea(graphics);
        this.drawList(graphics, mouseX, mouseY);
        this.drawDetail(graphics, mouseX, mouseY);
        this.drawActionArea(graphics, mouseX, mouseY);
        // The list scroll bar runs along the right edge of the list panel, starting at the first
        // row, and takes its position from listStartIndex.
        drawScrollBar(graphics, this.leftPos + LIST_PANEL_X + LIST_PANEL_W - 8, this.topPos + LIST_PANEL_Y + ROW_Y, 133, this.filtered.size(), LIST_VISIBLE, this.listStartIndex, PALETTE);
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        // Hovering the 36 px preview square wins over the action button, and the tooltip shows the
        // selected phantasm's item stack.
        if (this.selected != null && isMouseOverRect(mouseX, mouseY, this.previewX(), this.previewY(), 36, 36)) {
            ItemStack tooltipStack = new ItemStack(NoblePhantasmItems.get(this.selected));
            graphics.renderTooltip(this.font, tooltipStack, mouseX, mouseY);
        } else if (isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), ACTION_BUTTON_W, ACTION_BUTTON_H)) {
            graphics.renderTooltip(this.font, this.actionTooltip(), mouseX, mouseY);
        }

    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button gets the list and button handling; other buttons go straight to the
        // parent.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        } else {
            // A click anywhere outside the search field removes its focus, which stops keyPressed
            // from swallowing keys.
            if (!this.searchField.isHovered()) {
                this.searchField.setFocused(false);
            }

            if (isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), ACTION_BUTTON_W, ACTION_BUTTON_H)) {
                // A click on the summon button ends here with trySummonSelected's result and never
                // reaches the rows or the parent.
                return this.trySummonSelected();
            } else {
                // Uses the same row geometry as drawList. With listStartIndex 3, a click on the
                // third visible row selects filtered index 5.
                int endIndex = Math.min(this.listStartIndex + LIST_VISIBLE, this.filtered.size());

                for(int index = this.listStartIndex; index < endIndex; ++index) {
                    int rowY = this.topPos + LIST_PANEL_Y + ROW_Y + (index - this.listStartIndex) * ROW_GAP;
                    if (isMouseOverRect(mouseX, mouseY, this.leftPos + LIST_PANEL_X + ROW_X, rowY, ROW_W, ROW_H)) {
                        clickSound();
                        this.selected = this.filtered.get(index);
                        // A newly picked phantasm shows its description from the first line.
                        this.descriptionOffset = 0;
                        return true;
                    }
                }

                return super.mouseClicked(mouseX, mouseY, button);
            }
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The detail text scrolls first; when it cannot, scrolling falls through to the list.
        if (this.selected != null && isMouseOverRect(mouseX, mouseY, this.detailTextX(), this.detailTextY(), this.detailTextW(), DETAIL_TEXT_BOX_H)) {
            // Lines are rebuilt to find the limit; 10 lines with 7 visible allow offsets 0 to 3.
            int maxOffset = Math.max(0, this.buildDetailLines(this.selected).size() - DETAIL_VISIBLE_LINES);
            if (maxOffset > 0 && scrollY != (double)0.0F) {
                // A positive scrollY (wheel up) moves one line toward the start, and the result is
                // clamped to 0..maxOffset.
                this.descriptionOffset = Math.max(0, Math.min(maxOffset, this.descriptionOffset + (scrollY > (double)0.0F ? -1 : 1)));
                return true;
            }
        }

        // The list scrolls wherever the mouse is, but only when there are more than LIST_VISIBLE
        // entries.
        if (this.filtered.size() > LIST_VISIBLE && scrollY != (double)0.0F) {
            int maxStart = Math.max(0, this.filtered.size() - LIST_VISIBLE);
            this.listStartIndex = Math.max(0, Math.min(maxStart, this.listStartIndex + (scrollY > (double)0.0F ? -1 : 1)));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box gets each key first and consumes what it handles.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        } else if (this.searchField != null && this.searchField.isFocused() && keyCode != 256) {
            // While typing in the search field, swallow every key except Escape.
            return true;
        } else {
            // Keys reach the parent only when the search field is unfocused or Escape is pressed.
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the search box first.
        if (this.searchField != null && this.searchField.charTyped(codePoint, modifiers)) {
            return true;
        } else {
            return super.charTyped(codePoint, modifiers);
        }
    }

    private void drawTitles(GuiGraphics graphics) {
        // Title is cut to the frame width minus 60 px so it stays clear of the frame edges.
        String titleText = truncateToWidth(Component.translatable("trnightmare.skill.mode.gilgamesh.phantasmal").getString(), this.imageWidth - 60);
        graphics.drawCenteredString(this.font, Component.literal(titleText), this.leftPos + this.imageWidth / 2, this.topPos + 17, PALETTE.textMain());
    }

    private void drawSearchArea(GuiGraphics graphics) {
        int panelX = this.leftPos + LIST_PANEL_X;
        int panelY = this.topPos + LIST_PANEL_Y;
        // Header shows matches against all enabled types, for example "3 / 12" when a filter keeps
        // 3 of 12.
        renderPanelHeader(graphics, panelX, panelY, LIST_PANEL_W, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.list").getString(), this.filtered.size() + " / " + this.availablePhantasmTotal(), PALETTE);
        int searchX = panelX + SEARCH_X;
        int searchY = panelY + SEARCH_Y;
        drawSearchFieldFrame(graphics, searchX, searchY, SEARCH_W, SEARCH_H, PALETTE);
        graphics.drawString(this.font, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.search").getString(), searchX, searchY - 10, PALETTE.textMuted(), false);
        renderSearchFieldHint(graphics, this.searchField, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.search").getString(), 122, PALETTE);
    }

    private void drawList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clamped so that when fewer than LIST_VISIBLE entries remain below listStartIndex, the
        // loop stops at the end of the list.
        int endIndex = Math.min(this.listStartIndex + LIST_VISIBLE, this.filtered.size());

        for(int index = this.listStartIndex; index < endIndex; ++index) {
            NoblePhantasmType type = this.filtered.get(index);
            int rowX = this.leftPos + LIST_PANEL_X + ROW_X;
            int rowY = this.topPos + LIST_PANEL_Y + ROW_Y + (index - this.listStartIndex) * ROW_GAP;
            boolean isSelectedRow = type == this.selected;
            boolean hovered = isMouseOverRect(mouseX, mouseY, rowX, rowY, ROW_W, ROW_H);
            drawRow(graphics, rowX, rowY, ROW_W, ROW_H, isSelectedRow, hovered, PALETTE);
            // The marker and the name colour both reflect the menu's selectable flag for that
            // type.
            int dotColor = this.isTypeAvailable(type) ? PALETTE.positiveColor() : PALETTE.warningColor();
            graphics.fill(rowX + 6, rowY + 5, rowX + 10, rowY + 9, dotColor);
            int nameColor = this.isTypeAvailable(type) ? PALETTE.textMain() : PALETTE.textMuted();
            String name = truncateToWidth(Component.translatable(type.nameKey()).getString(), 104);
            graphics.drawString(this.font, name, rowX + 16, rowY + 3, nameColor, false);
        }

    }

    private void drawDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = this.leftPos + DETAIL_PANEL_X;
        int panelY = this.topPos + DETAIL_PANEL_Y;
        // With no selection the header shows the ready label; otherwise it shows the selected
        // type's ready or cooldown label.
        renderPanelHeader(graphics, panelX, panelY, DETAIL_PANEL_W, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.detail").getString(), this.selected == null ? Component.translatable("trnightmare.skill.gilgamesh.phantasmal.ready").getString() : this.statusLabel(this.selected), PALETTE);
        if (this.selected == null) {
            graphics.drawString(this.font, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.no_selection"), panelX + 12, panelY + 64, PALETTE.textMuted(), false);
        } else {
            ItemStack preview = new ItemStack(NoblePhantasmItems.get(this.selected));
            // An outer 36 px frame and an inner 32 px box sit behind the item, which is drawn at
            // double size.
            graphics.fill(this.previewX() - 3, this.previewY() - 3, this.previewX() + 33, this.previewY() + 33, PALETTE.searchFrame());
            graphics.fill(this.previewX() - 1, this.previewY() - 1, this.previewX() + 31, this.previewY() + 31, PALETTE.panelDeep());
            this.renderPreviewItem(graphics, preview);
            String name = truncateToWidth(Component.translatable(this.selected.nameKey()).getString(), 104);
            // The name is cut again to 36 px so it stays left of the status pill at panelX + 92.
            graphics.drawString(this.font, truncateToWidth(name, 36), panelX + 56, panelY + 34, PALETTE.textMain(), false);
            // The pill starts at panelX + 92, and its fill and border colours follow availability.
            drawStatusPill(graphics, panelX + DETAIL_PANEL_W - 82, panelY + 30, 70, 12, this.statusLabel(this.selected), this.isTypeAvailable(this.selected) ? withFixedAlpha(PALETTE.positiveColor(), 108) : withFixedAlpha(PALETTE.warningColor(), 116), this.isTypeAvailable(this.selected) ? PALETTE.positiveColor() : PALETTE.warningColor(), PALETTE.textMain());
            int textX = this.detailTextX();
            int textY = this.detailTextY();
            int textW = this.detailTextW();
            graphics.fill(textX - 4, textY - 4, textX + textW + 4, textY + DETAIL_TEXT_BOX_H, withFixedAlpha(PALETTE.panelInner(), 132));
            graphics.fill(textX - 4, textY - 4, textX + textW + 4, textY - 3, withFixedAlpha(PALETTE.edgeColor(), 112));
            List<DetailLine> lines = this.buildDetailLines(this.selected);
            // The offset is clamped because the line count can shrink, for example when the
            // cooldown notice disappears. It is written back so later scrolling starts from the
            // clamped value; with 12 lines and an offset of 9, start becomes 5 and end becomes 12.
            int start = Math.max(0, Math.min(this.descriptionOffset, Math.max(0, lines.size() - DETAIL_VISIBLE_LINES)));
            int end = Math.min(start + DETAIL_VISIBLE_LINES, lines.size());
            this.descriptionOffset = start;

            for(int index = start; index < end; ++index) {
                DetailLine line = lines.get(index);
                graphics.drawString(this.font, line.text(), textX, textY + (index - start) * 10, line.color(), false);
            }

            // The scroll bar appears only when the lines overflow the visible seven.
            if (lines.size() > DETAIL_VISIBLE_LINES) {
                drawScrollBar(graphics, textX + textW + 3, textY, 58, lines.size(), DETAIL_VISIBLE_LINES, this.descriptionOffset, PALETTE);
            }

        }
    }

    private void drawActionArea(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = this.leftPos + DETAIL_PANEL_X;
        int infoX = panelX + 12;
        // Info text sits 40 px above the panel bottom, and the button occupies the last 18 px of
        // the panel.
        int infoY = this.topPos + DETAIL_PANEL_Y + DETAIL_PANEL_H - 40;
        // Shows the player's current active count against the limit from maxActivePhantasms.
        graphics.drawString(this.font, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.active", this.activePhantasmCount(), this.maxActivePhantasms()), infoX, infoY, PALETTE.textMuted(), false);
        graphics.drawString(this.font, Component.translatable("trnightmare.skill.mode.gilgamesh.phantasmal"), infoX, infoY + 10, PALETTE.textDim(), false);
        // The button is enabled only when canSummonSelected holds, and only an enabled button
        // shows hover.
        drawButton(graphics, this.actionButtonX(), this.actionButtonY(), ACTION_BUTTON_W, ACTION_BUTTON_H, this.canSummonSelected(), this.canSummonSelected() && isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), ACTION_BUTTON_W, ACTION_BUTTON_H), Component.translatable("trnightmare.phantasm.summon").getString(), PALETTE);
    }

    /**
     * The pose is scaled by 2, so coordinates are halved to land at the preview origin. The 16 px
     * item becomes 32 px, and rounding can shift odd positions by a pixel.
     */
    private void renderPreviewItem(GuiGraphics graphics, ItemStack preview) {
        graphics.pose().pushPose();
        graphics.pose().scale(2.0F, 2.0F, 1.0F);
        graphics.renderItem(preview, Math.round((float)this.previewX() / 2.0F), Math.round((float)this.previewY() / 2.0F));
        graphics.pose().popPose();
    }

    /**
     * Returns true when the click is consumed, including when only a cooldown or limit message is
     * shown. It returns false when the client isn't ready, nothing is selected, or the menu
     * rejects the index.
     */
    private boolean trySummonSelected() {
        if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            if (this.selected == null) {
                return false;
            } else if (!this.isTypeAvailable(this.selected)) {
                this.minecraft.player.displayClientMessage(Component.translatable("trnightmare.phantasm.on_cooldown"), true);
                return true;
            } else if (this.isActiveLimitReached()) {
                this.minecraft.player.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.phantasmal.limit", this.maxActivePhantasms()), true);
                return true;
            } else {
                // The button id is the phantasm's index in the menu list. The menu's local
                // clickMenuButton must accept it before the same id is sent through
                // handleInventoryButtonClick.
                int id = this.menu.getPhantasms().indexOf(this.selected);
                if (id >= 0 && this.menu.clickMenuButton(this.minecraft.player, id)) {
                    clickSound();
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Matching is a case-insensitive substring test on translated names using the root locale, so
     * a filter of "Ea" matches any name containing "ea". A blank filter keeps every enabled type.
     */
    private void updateFiltered() {
        this.filtered.clear();
        if (this.nameFilter != null && !this.nameFilter.isBlank()) {
            String lowered = this.nameFilter.toLowerCase(Locale.ROOT);

            for(NoblePhantasmType type : this.menu.getPhantasms()) {
                if (type.enabled() && Component.translatable(type.nameKey()).getString().toLowerCase(Locale.ROOT).contains(lowered)) {
                    this.filtered.add(type);
                }
            }
        } else {
            for(NoblePhantasmType type : this.menu.getPhantasms()) {
                if (type.enabled()) {
                    this.filtered.add(type);
                }
            }
        }

        // The selection survives only if it is still in the list; otherwise it moves to the first
        // match, or to null when nothing matches.
        if (this.filtered.isEmpty()) {
            this.selected = null;
        } else if (this.selected == null || !this.filtered.contains(this.selected)) {
            this.selected = this.filtered.get(0);
        }

        // Keeps the top row within 0..max(0, size - LIST_VISIBLE) for the new list size.
        this.listStartIndex = Math.max(0, Math.min(this.listStartIndex, Math.max(0, this.filtered.size() - LIST_VISIBLE)));
        this.descriptionOffset = 0;
    }

    /**
     * Builds the description, engraving and effect sections separated by blank spacer lines, then
     * two fixed notes, plus a warning when the type is unavailable. It is rebuilt on each draw and
     * scroll, so the line count always matches the current state.
     */
    private List<DetailLine> buildDetailLines(NoblePhantasmType type) {
        List<DetailLine> lines = new ArrayList();
        this.addWrapped(lines, Component.translatable(type.descKey()).getString(), PALETTE.textMain(), this.detailTextW());
        lines.add(new DetailLine("", PALETTE.textMain()));
        this.addWrapped(lines, Component.translatable(type.engravingKey()).getString(), PALETTE.edgeColor(), this.detailTextW());
        lines.add(new DetailLine("", PALETTE.textMain()));
        this.addWrapped(lines, Component.translatable(type.effectKey()).getString(), PALETTE.textMuted(), this.detailTextW());
        lines.add(new DetailLine("", PALETTE.textMain()));
        this.addWrapped(lines, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.rotation").getString(), PALETTE.textDim(), this.detailTextW());
        this.addWrapped(lines, Component.translatable("trnightmare.skill.gilgamesh.phantasmal.stored_nbt").getString(), PALETTE.textDim(), this.detailTextW());
        if (!this.isTypeAvailable(type)) {
            lines.add(new DetailLine("", PALETTE.textMain()));
            this.addWrapped(lines, Component.translatable("trnightmare.phantasm.on_cooldown").getString(), PALETTE.warningColor(), this.detailTextW());
        }

        return lines;
    }

    /**
     * Each wrapped line of one text keeps that text's colour.
     */
    private void addWrapped(List<DetailLine> lines, String text, int color, int width) {
        for(String line : wrapPlainText(text, width)) {
            lines.add(new DetailLine(line, color));
        }

    }

    /**
     * The selectable flags are read at the same index as the phantasm list. A type that isn't
     * found, or whose index has no flag, counts as unavailable.
     */
    private boolean isTypeAvailable(NoblePhantasmType type) {
        int index = this.menu.getPhantasms().indexOf(type);
        return index >= 0 && index < this.menu.getSelectable().size() && this.menu.getSelectable().get(index);
    }

    private int activePhantasmCount() {
        Player player = this.minecraft != null ? this.minecraft.player : null;
        // Without a player, nothing counts as active.
        return player != null ? NoblePhantasmHelper.activeSelectionCount(player) : 0;
    }

    private int maxActivePhantasms() {
        Player player = this.minecraft != null ? this.minecraft.player : null;
        if (player == null) {
            return 1;
        } else {
            Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(player).getSkill(this.menu.getAbility());
            // The limit is 2 when the player's instance of the menu's ability is mastered, and 1
            // otherwise or with no player.
            return instance.filter((inst) -> inst.isMastered(player)).isPresent() ? 2 : 1;
        }
    }

    private boolean isActiveLimitReached() {
        // With one active phantasm and an unmastered skill, 1 >= 1, so the limit is reached.
        return this.activePhantasmCount() >= this.maxActivePhantasms();
    }

    private boolean canSummonSelected() {
        return this.selected != null && this.isTypeAvailable(this.selected) && !this.isActiveLimitReached();
    }

    /**
     * Counts every enabled type regardless of the filter; this is the denominator in the list
     * header.
     */
    private int availablePhantasmTotal() {
        int count = 0;

        for(NoblePhantasmType type : this.menu.getPhantasms()) {
            if (type.enabled()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Follows the same checks, in the same order, as trySummonSelected, so the tooltip names the
     * reason a click would fail.
     */
    private Component actionTooltip() {
        if (this.selected == null) {
            return Component.translatable("trnightmare.skill.gilgamesh.phantasmal.no_selection");
        } else if (!this.isTypeAvailable(this.selected)) {
            return Component.translatable("trnightmare.phantasm.on_cooldown");
        } else {
            return this.isActiveLimitReached() ? Component.translatable("trnightmare.skill.gilgamesh.phantasmal.limit", this.maxActivePhantasms()) : Component.translatable("trnightmare.phantasm.summon");
        }
    }

    private String statusLabel(NoblePhantasmType type) {
        return Component.translatable(this.isTypeAvailable(type) ? "trnightmare.skill.gilgamesh.phantasmal.ready" : "trnightmare.skill.gilgamesh.phantasmal.cooldown_short").getString();
    }

    /**
     * The preview, detail text and action button share the panel x + 12 left edge.
     */
    private int previewX() {
        return this.leftPos + DETAIL_PANEL_X + 12;
    }

    private int previewY() {
        return this.topPos + DETAIL_PANEL_Y + 30;
    }

    private int detailTextX() {
        return this.leftPos + DETAIL_PANEL_X + 12;
    }

    private int detailTextY() {
        return this.topPos + DETAIL_PANEL_Y + DETAIL_TEXT_BOX_Y;
    }

    private int detailTextW() {
        // A fixed width used both to wrap detail text and to size its background box.
        return 140;
    }

    private int actionButtonX() {
        return this.leftPos + DETAIL_PANEL_X + 12;
    }

    private int actionButtonY() {
        return this.topPos + DETAIL_PANEL_Y + DETAIL_PANEL_H - 18;
    }

    /**
     * Draws six crests 46 px apart from x + 42 and a column of eight chain links on each side,
     * placed every 18 px from top + 54 to top + 180. A thin divider at x + 166 separates the list
     * panel, which ends at x + 162, from the detail panel starting at x + 170.
     */
    private void drawOrnaments(GuiGraphics graphics) {
        int left = this.leftPos;
        int top = this.topPos;
        int right = left + this.imageWidth;
        graphics.fill(left + 24, top + 8, right - 24, top + 9, withFixedAlpha(PALETTE.edgeColor(), 168));

        for(int i = 0; i < 6; ++i) {
            int crestX = left + 42 + i * 46;
            graphics.fill(crestX, top + 8, crestX + 4, top + 12, PALETTE.accentColor());
            graphics.fill(crestX + 1, top + 7, crestX + 3, top + 13, withFixedAlpha(PALETTE.textMain(), 114));
        }

        for(int y = top + 54; y <= top + 182; y += 18) {
            this.drawChainLink(graphics, left + 6, y);
            this.drawChainLink(graphics, right - 12, y);
        }

        graphics.fill(left + 166, top + 44, left + 168, top + 222, withFixedAlpha(PALETTE.edgeColor(), 100));
    }

    /**
     * Each link is a 6 x 8 px hollow box: two edge-coloured horizontal bars and two
     * support-coloured sides.
     */
    private void drawChainLink(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 6, y + 2, withFixedAlpha(PALETTE.edgeColor(), 160));
        graphics.fill(x, y + 6, x + 6, y + 8, withFixedAlpha(PALETTE.edgeColor(), 160));
        graphics.fill(x, y + 1, x + 2, y + 7, withFixedAlpha(PALETTE.supportColor(), 144));
        graphics.fill(x + 4, y + 1, x + 6, y + 7, withFixedAlpha(PALETTE.supportColor(), 144));
    }

    /**
     * Reports the fixed frame size to GuiScaleFit so it can fit the screen.
     */
    public int fitWidth() {
        return WIDTH;
    }

    public int fitHeight() {
        return HEIGHT;
    }

    static {
        PALETTE = new AbstractNightmareFrameScreen.UiPalette(-15988715, -931474, -7580440, -9285603, -3639, -2570592, -7636838, -5842565, -2725291, -867478);
    }

    /**
     * One wrapped detail line with its colour; empty text serves as a spacer.
     */
    private static record DetailLine(String text, int color) {
    }
}
