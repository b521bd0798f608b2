/*
 * Shows the menu's list of copyable skill entries, narrows it with a search box and shows details
 * for one chosen entry. The entry list from the menu is the single source: `filtered` holds
 * indices into it, `listStartIndex` is a scroll offset into `filtered`, and `selectedIndex` points
 * back into the full list. `rebuildFilter` has to run after every search change so these three
 * stay consistent. Drawing and hit testing both use the same layout helpers, which derive every
 * position from the screen size. A click on the enabled action button sends the selected entry's
 * index to the menu as a button id.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.menu.ImaginatorMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class ImaginatorScreen extends AbstractNightmareFrameScreen<ImaginatorMenu> implements GuiScaleFit.Sized {
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(-16250344, -8395777, -5210881, -11556609, -919809, -4602662, -8550752, -7473739, -29026, -11410);
    private static final int FRAME_WIDTH = 440;
    private static final int FRAME_HEIGHT = 268;
    private static final int PANEL_TOP = 46;
    private static final int PANEL_HEIGHT = 190;
    private static final int LIST_WIDTH = 204;
    private static final int DETAIL_WIDTH = 204;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 18;
    private static final int LIST_VISIBLE = 7;
    private static final int LINE_HEIGHT = 10;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Indices into `menu.getEntries()` that match the current search, kept in the entries'
     * original order.
     */
    private final List<Integer> filtered = new ArrayList<>();
    private EditBox searchField;
    private String searchFilter = "";
    /**
     * Position in `filtered` of the first visible row, kept between 0 and max(0, filtered size −
     * 7).
     */
    private int listStartIndex;
    /**
     * Index into the full entry list, not into `filtered`, or -1 when nothing matches; it is also
     * the id sent on a copy click.
     */
    private int selectedIndex = -1;
    private float visualTime;

    public ImaginatorScreen(ImaginatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The field is created with the stored filter text, so running `init` again keeps the
        // search. Each edit resets scrolling to the top before the list is rebuilt.
        this.searchField = this.createSearchField(this.listX() + 10, this.panelY() + 26, LIST_WIDTH - 20, this.searchFilter, value -> {
            this.searchFilter = value;
            this.listStartIndex = 0;
            this.rebuildFilter();
        }, PALETTE);
        this.addRenderableWidget(this.searchField);
        // Fills `filtered` and picks a selection before the first frame is drawn.
        this.rebuildFilter();
    }

    private void rebuildFilter() {
        this.filtered.clear();
        // The needle is lowercased and trimmed, but the category is compared as it is, so a
        // category matches only if it is already lowercase. For example, " Uni " becomes "uni" and
        // matches the category "unique".
        String needle = this.searchFilter.toLowerCase(Locale.ROOT).trim();
        List<ImaginatorMenu.CopyEntry> entries = this.menu.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            ImaginatorMenu.CopyEntry entry = entries.get(i);
            if (needle.isEmpty() || entry.displayName().toLowerCase(Locale.ROOT).contains(needle) || entry.category().contains(needle)) {
                this.filtered.add(i);
            }
        }
        // A selection that still passes the filter is kept; otherwise the first match becomes
        // selected, or -1 if there are no matches.
        if (this.selectedIndex < 0 || !this.filtered.contains(this.selectedIndex)) {
            this.selectedIndex = this.filtered.isEmpty() ? -1 : this.filtered.get(0);
        }
        // Pulls the scroll offset back into range after the list shrinks: 10 matches allow offsets
        // 0–3, while 5 matches force 0.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filtered.size() - LIST_VISIBLE));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        this.refreshSearchFieldTheme(this.searchField, PALETTE);
        // Uses the player's tick count plus the partial tick so the backdrop animates smoothly;
        // with no player, only the partial tick is used.
        this.visualTime = this.minecraft == null || this.minecraft.player == null ? partialTick : this.minecraft.player.tickCount + partialTick;
        int fx = this.frameX();
        int fy = this.frameY();

        this.renderBackdrop(graphics, this.visualTime, PALETTE, fx, fy, FRAME_WIDTH, FRAME_HEIGHT);
        this.drawFrame(graphics, fx, fy, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        this.drawPanel(graphics, this.listX(), this.panelY(), LIST_WIDTH, PANEL_HEIGHT, PALETTE);
        this.drawPanel(graphics, this.detailX(), this.panelY(), DETAIL_WIDTH, PANEL_HEIGHT, PALETTE);
        this.drawSearchFieldFrame(graphics, this.listX() + 8, this.panelY() + 23, LIST_WIDTH - 16, 14, PALETTE);

        this.renderHeader(graphics);
        // The count shown is the number of filtered matches, not the total number of entries.
        this.renderPanelHeader(graphics, this.listX(), this.panelY(), LIST_WIDTH, "Analyzed Skills", this.filtered.size() + " known", PALETTE);
        this.renderSearchFieldHint(graphics, this.searchField, "Search skills", LIST_WIDTH - 28, PALETTE);

        this.renderList(graphics, mouseX, mouseY);
        this.renderDetail(graphics, mouseX, mouseY);

        String footer = "Analyze targets to learn their skills. Only one unique may be copied at a time.";
        graphics.drawCenteredString(this.font, truncateToWidth(footer, FRAME_WIDTH - 24), fx + FRAME_WIDTH / 2, fy + FRAME_HEIGHT - 22, PALETTE.textDim());
    }

    private void renderHeader(GuiGraphics graphics) {
        int fx = this.frameX();
        int fy = this.frameY();
        graphics.drawString(this.font, "IMAGINATOR", fx + 16, fy + 11, PALETTE.textMain(), false);
        graphics.drawString(this.font, "Vast Imagination", fx + 16, fy + 23, PALETTE.textMuted(), false);

        String stats = String.format(Locale.ROOT, "Knowledge %d  |  Potency x%.2f", this.menu.getKnowledgePoints(), this.menu.getPotency());
        drawRightAlignedString(graphics, this.font, stats, fx + FRAME_WIDTH - 16, fy + 17, PALETTE.edgeColor());
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.listX() + 8;
        int y = this.listRowsY();
        // Rows are 182 wide, leaving room for the scroll bar at the panel's right edge.
        int w = LIST_WIDTH - 22;

        // With no matches, a wrapped hint is drawn instead of rows, and no scroll bar appears.
        if (this.filtered.isEmpty()) {
            List<String> lines = wrapPlainText("Nothing analyzed yet. Use Skill Control: Analyze on a target.", w - 8);
            for (String line : lines) {
                graphics.drawString(this.font, line, x + 4, y + 4, PALETTE.textDim(), false);
                y += LINE_HEIGHT;
            }
            return;
        }

        for (int row = 0; row < LIST_VISIBLE; row++) {
            int filteredIndex = this.listStartIndex + row;
            if (filteredIndex >= this.filtered.size()) {
                break;
            }
            // Maps each visible row to a filtered position and then to an entry index; the
            // highlight compares that entry index with `selectedIndex`.
            int entryIndex = this.filtered.get(filteredIndex);
            ImaginatorMenu.CopyEntry entry = this.menu.getEntries().get(entryIndex);
            int rowY = y + row * ROW_HEIGHT;
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, rowY, w, 16);
            this.drawRow(graphics, x, rowY, w, 16, entryIndex == this.selectedIndex, hovered, PALETTE);

            // Status 1, which `statusLabel` shows as needing more KP, dims the name.
            int nameColor = entry.status() == 1 ? PALETTE.textDim() : PALETTE.textMain();
            // The name is cut to w − 60 so it stops before the 46-wide category pill at x + w −
            // 50.
            graphics.drawString(this.font, truncateToWidth(entry.displayName(), w - 60), x + 6, rowY + 4, nameColor, false);

            this.drawStatusPill(
                    graphics,
                    x + w - 50,
                    rowY + 3,
                    46,
                    10,
                    capitalize(entry.category()),
                    withFixedAlpha(this.categoryColor(entry.category()), 85),
                    this.categoryColor(entry.category()),
                    PALETTE.textMain()
            );
        }

        // The track is 126 tall (7 rows of 18) and receives the filtered count, so it scrolls the
        // same range that `rebuildFilter` clamps to.
        this.drawScrollBar(graphics, this.listX() + LIST_WIDTH - 10, y, ROW_HEIGHT * LIST_VISIBLE, this.filtered.size(), LIST_VISIBLE, this.listStartIndex, PALETTE);
    }

    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        ImaginatorMenu.CopyEntry entry = this.selectedEntry();
        int x = this.detailX();
        int y = this.panelY();
        this.renderPanelHeader(graphics, x, y, DETAIL_WIDTH, "Ability Copy", entry == null ? "" : statusLabel(entry), PALETTE);
        if (entry == null) {
            return;
        }

        // When the skill id is not in the registry, a "?" stands in for the icon and the
        // description is empty.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(entry.skillId());
        ResourceLocation icon = skill == null ? null : skill.getSkillIcon();
        int iconX = x + 12;
        int iconY = y + 26;
        graphics.fill(iconX - 2, iconY - 2, iconX + 34, iconY + 34, withFixedAlpha(PALETTE.edgeColor(), 64));
        if (icon != null) {
            graphics.blit(icon, iconX, iconY, 0.0F, 0.0F, 32, 32, 32, 32);
        } else {
            graphics.drawCenteredString(this.font, "?", iconX + 16, iconY + 12, PALETTE.textMain());
        }

        int textX = iconX + 42;
        int textW = DETAIL_WIDTH - 66;
        graphics.drawString(this.font, truncateToWidth(entry.displayName(), textW), textX, iconY + 2, PALETTE.textMain(), false);
        graphics.drawString(this.font, capitalize(entry.category()) + " skill", textX, iconY + 13, this.categoryColor(entry.category()), false);
        // The KP colour only compares the menu's points with the requirement; whether the button
        // is enabled depends on `status` alone.
        boolean enoughKp = this.menu.getKnowledgePoints() >= entry.kpRequired();
        graphics.drawString(this.font, "Requires " + entry.kpRequired() + " KP", textX, iconY + 24, enoughKp ? PALETTE.positiveColor() : PALETTE.negativeColor(), false);

        int descY = iconY + 42;
        // Caps the description so it ends above the button. Here descY is panelY + 68 and the
        // button sits at panelY + 162, so (162 − 68 − 4) / 10 = 9 lines.
        int maxLines = (this.actionButtonY() - descY - 4) / LINE_HEIGHT;
        String description = skill == null ? "" : skill.getSkillDescription().getString();
        List<String> lines = wrapPlainText(description, DETAIL_WIDTH - 24);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.drawString(this.font, lines.get(i), x + 12, descY + i * LINE_HEIGHT, PALETTE.textMuted(), false);
        }

        // Only status 0 enables the button; in every other case it shows the status text instead
        // of "Create Copy".
        boolean enabled = entry.status() == 0;
        boolean hovered = isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT);
        this.drawButton(graphics, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT, enabled, hovered, enabled ? "Create Copy" : statusLabel(entry), PALETTE);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        ImaginatorMenu.CopyEntry entry = this.selectedEntry();
        // Uses the same condition as the button click, so the tooltip appears only when the button
        // would respond.
        if (entry != null && entry.status() == 0 && isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT)) {
            graphics.renderTooltip(this.font, Component.literal("Create a temporary copy of this skill"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. The row hit test repeats the geometry of
        // `renderList` (18 apart, 16 tall, 182 wide), so both must change together.
        if (button == 0) {
            int x = this.listX() + 8;
            int w = LIST_WIDTH - 22;
            for (int row = 0; row < LIST_VISIBLE; row++) {
                int filteredIndex = this.listStartIndex + row;
                if (filteredIndex >= this.filtered.size()) {
                    break;
                }
                if (isMouseOverRect(mouseX, mouseY, x, this.listRowsY() + row * ROW_HEIGHT, w, 16)) {
                    this.selectedIndex = this.filtered.get(filteredIndex);
                    clickSound();
                    return true;
                }
            }
            ImaginatorMenu.CopyEntry entry = this.selectedEntry();
            if (entry != null
                    && entry.status() == 0
                    && isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT)
                    && this.minecraft != null
                    && this.minecraft.gameMode != null) {
                clickSound();
                // `selectedIndex`, the index into the full entry list rather than the filtered
                // position, is passed as the menu button id.
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, this.selectedIndex);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling over the list panel moves exactly one row per event, whatever the delta size;
        // a positive deltaY moves the view back toward the top.
        if (isMouseOverRect(mouseX, mouseY, this.listX(), this.panelY(), LIST_WIDTH, PANEL_HEIGHT)) {
            int max = Math.max(0, this.filtered.size() - LIST_VISIBLE);
            this.listStartIndex = Mth.clamp(this.listStartIndex - (int) Math.signum(deltaY), 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search field gets each key first.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field has focus, every unhandled key except 256 (GLFW Escape) is swallowed, so
        // typing cannot trigger screen shortcuts, but Escape still closes the screen.
        if (this.searchField != null && this.searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Checks bounds against the current entry list, so a stale index gives null instead of
     * throwing.
     */
    private ImaginatorMenu.CopyEntry selectedEntry() {
        List<ImaginatorMenu.CopyEntry> entries = this.menu.getEntries();
        return this.selectedIndex >= 0 && this.selectedIndex < entries.size() ? entries.get(this.selectedIndex) : null;
    }

    /**
     * Turns the status code into a label; any code outside 0–3 gives an empty string.
     */
    private static String statusLabel(ImaginatorMenu.CopyEntry entry) {
        return switch (entry.status()) {
            case 0 -> "Ready";
            case 1 -> "Need " + entry.kpRequired() + " KP";
            case 2 -> "Already Owned";
            case 3 -> "Copied";
            default -> "";
        };
    }

    /**
     * Unknown categories fall back to the muted text colour.
     */
    private int categoryColor(String category) {
        return switch (category) {
            case "intrinsic" -> -7473739;
            case "unique" -> -11410;
            case "extra" -> -8395777;
            case "common" -> -4602662;
            default -> PALETTE.textMuted();
        };
    }

    /**
     * Returns an empty string unchanged and uppercases only the first character.
     */
    private static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private int frameX() {
        // Centres the frame with integer division; a 480-wide screen gives x = 20.
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return this.frameY() + PANEL_TOP;
    }

    private int listX() {
        return this.frameX() + 12;
    }

    private int detailX() {
        // Right-aligns the detail panel with a 12 margin at frameX + 224; the list ends at frameX
        // + 216, leaving an 8 gap.
        return this.frameX() + FRAME_WIDTH - 12 - DETAIL_WIDTH;
    }

    private int listRowsY() {
        return this.panelY() + 42;
    }

    private int actionButtonX() {
        return this.detailX() + 12;
    }

    private int actionButtonY() {
        // Places the button's bottom edge 10 above the panel bottom.
        return this.panelY() + PANEL_HEIGHT - BUTTON_HEIGHT - 10;
    }

    private int actionButtonWidth() {
        return DETAIL_WIDTH - 24;
    }

    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }
}
