/*
 * Draws and drives a three-panel command screen for a leader's subordinates: a searchable roster
 * on the left, the selected subordinate's profile in the center, and a right panel whose buttons
 * depend on the menu's mode, with a header and a footer around them. All game data (entries, mode,
 * current group, status) is read from the menu each frame. The screen keeps only view state:
 * filter text, selected UUID, list offset, profile tab and content scroll. A left click is tried
 * against mode tabs, profile tabs, roster rows and then action buttons. Actions become integer ids
 * that the menu checks locally before they are sent to the server. Render and hit-test code share
 * the same position helpers, so any layout change must keep the two in step.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.menu.LeaderCommandMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * Implements GuiScaleFit.Sized by reporting the fixed frame size from fitWidth and fitHeight;
 * every other position is derived from the centered frame origin.
 */
public class LeaderCommandScreen extends AbstractNightmareFrameScreen<LeaderCommandMenu> implements GuiScaleFit.Sized {
    /**
     * Shared colour set passed to the inherited frame, panel, button and text helpers; its
     * accessors (textMain, edgeColor, warningColor and so on) pick the colour for each role.
     */
    private static final UiPalette PALETTE = new UiPalette(0xFF140E1D, 0xFFF2CE76, 0xFF956AFF, 0xFF4AAACB, 0xFFFFF7E7, 0xFFD1C6B3, 0xFF938B7E, 0xFF98F1B8, 0xFFFF9595, 0xFFFFD16F);
    /**
     * With a 608 wide frame the panels sit at frameX+12 (left), frameX+206 (center) and frameX+436
     * (right); the right panel ends at frameX+596, leaving the same 12 pixel margin on both sides.
     */
    private static final int FRAME_WIDTH = 608;
    /**
     * Vertically the panels start at frameY+48 and end at frameY+288, and the footer runs from
     * frameY+294 to frameY+332, leaving 12 pixels below it.
     */
    private static final int FRAME_HEIGHT = 344;
    private static final int PANEL_HEIGHT = 240;
    private static final int FOOTER_HEIGHT = 38;
    private static final int LEFT_PANEL_WIDTH = 186;
    private static final int CENTER_PANEL_WIDTH = 222;
    private static final int RIGHT_PANEL_WIDTH = 160;
    private static final int PANEL_GAP = 8;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 24;
    /**
     * Eight rows of 24 pixels make a 192 pixel list starting at panelY+40, so it ends at
     * panelY+232, inside the 240 pixel panel.
     */
    private static final int LIST_VISIBLE = 8;
    private static final int MODE_TAB_WIDTH = 98;
    private static final int MODE_TAB_HEIGHT = 15;
    private static final int GROUP_BUTTON_WIDTH = 24;
    private static final int GROUP_BUTTON_HEIGHT = 14;
    private static final int GROUP_BUTTON_GAP = 4;
    private static final int ACTION_INSET = 10;
    private static final int JOB_BUTTON_GAP = 6;
    private static final int JOB_BUTTON_WIDTH = 67;
    private static final int JOB_BUTTON_HEIGHT = 16;
    private static final int WIDE_BUTTON_HEIGHT = 18;
    private static final int PORTRAIT_WIDTH = 66;
    private static final int PORTRAIT_HEIGHT = 76;
    private static final int BAR_ROW_HEIGHT = 9;
    private static final int PROFILE_TAB_HEIGHT = 12;
    private static final int CONTENT_LINE = 9;
    /**
     * Tab indices match the order of the tabs array built in renderProfile and the 0..2 loop in
     * handleProfileTabClick.
     */
    private static final int TAB_OVERVIEW = 0;
    private static final int TAB_SKILLS = 1;
    private static final int TAB_RECORDS = 2;
    private static final int COLOR_HEALTH = 0xFFE0555A;
    private static final int COLOR_EP = 0xFFF2CE76;
    private static final int COLOR_MAGICULE = 0xFF6FA8FF;
    private static final int COLOR_AURA = 0xFF8EE6A0;
    /**
     * Indexed by job ordinal through jobColor, which wraps larger ordinals back to the start of
     * this array.
     */
    private static final int[] JOB_COLORS = {0xFF9AA8C8, 0xFF5FC8E8, 0xFFC86A4A, 0xFFB8C4D6, 0xFF9A9A9A, 0xFF7ED46A, 0xFFA87A4A, 0xFFE2B84A};
    /**
     * Prefix for every key resolved by tr and for the tooltip keys built directly in this class.
     */
    private static final String SCREEN_KEY = "trnightmare.skill.leader.screen.";

    /**
     * Static so the view state outlives a single screen instance: removed writes these, and the
     * constructor reads them back only when the menu is a refresh.
     */
    private static String rememberedSearchFilter = "";
    private static int rememberedListStartIndex;
    private static UUID rememberedSelectedUuid;
    private static int rememberedProfileTab;

    /**
     * Subset of menu.getEntries() that passes the search, kept in menu order; listStartIndex and
     * the roster row positions index into this list, not into the menu's list.
     */
    private final List<LeaderCommandMenu.SubordinateEntry> filteredEntries = new ArrayList<>();
    /**
     * Cache of resolved skill names keyed by skill id, filled lazily by skillName and kept for the
     * life of this screen.
     */
    private final Map<String, Component> skillNames = new HashMap<>();
    private EditBox searchField;
    private String searchFilter = "";
    /**
     * Selection is held by UUID rather than by index, so it still points at the same subordinate
     * when the filter or the menu's entry order changes.
     */
    private UUID selectedSubordinateUuid;
    private int listStartIndex;
    private int profileTab;
    /**
     * Shared by the overview, skills and records tabs; it is reset to 0 when the tab or the
     * selection changes and is clamped against the current content each time the content is drawn.
     */
    private int contentScroll;

    public LeaderCommandScreen(LeaderCommandMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // A freshly opened menu starts with empty search and default selection; only a refresh
        // restores the remembered filter, scroll offset, selection and tab.
        if (menu.isRefresh()) {
            searchFilter = rememberedSearchFilter;
            listStartIndex = rememberedListStartIndex;
            selectedSubordinateUuid = rememberedSelectedUuid;
            profileTab = rememberedProfileTab;
        }
    }

    @Override
    protected void init() {
        super.init();
        // Called again whenever the screen is re-initialised, so the box is recreated with the
        // current filter text. The list offset is reset only when the text really changes, which
        // keeps the scroll position when the callback fires with unchanged text.
        searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), searchFilter, value -> {
            if (!value.equals(searchFilter)) {
                listStartIndex = 0;
            }
            searchFilter = value;
            rebuildFilter();
        }, PALETTE);
        addRenderableWidget(searchField);
        // Runs once here as well because the callback above fires only on edits, and the filtered
        // list must exist before the first frame.
        rebuildFilter();
    }

    @Override
    public void removed() {
        // Saves the view state for the next refreshed screen; it overwrites whatever an earlier
        // screen stored.
        rememberedSearchFilter = searchFilter;
        rememberedListStartIndex = listStartIndex;
        rememberedSelectedUuid = selectedSubordinateUuid;
        rememberedProfileTab = profileTab;
        super.removed();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they appear above the widgets and every panel.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        refreshSearchFieldTheme(searchField, PALETTE);
        // The backdrop animation time is the player's tick count plus the partial tick; it falls
        // back to the partial tick alone when no player is present.
        float time = minecraft != null && minecraft.player != null ? minecraft.player.tickCount + partialTick : partialTick;
        // Drawing order matters: backdrop, frame and panel backgrounds come first so the header,
        // roster, profile, action panel and footer text are painted over them.
        renderBackdrop(graphics, time, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        drawPanel(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, footerX(), footerY(), FRAME_WIDTH - 24, FOOTER_HEIGHT, PALETTE);
        drawSearchFieldFrame(graphics, searchFieldX(), searchFieldY(), searchFieldWidth(), SEARCH_HEIGHT, PALETTE);

        renderHeader(graphics, mouseX, mouseY);
        renderSearchFieldHint(graphics, searchField, tr("search"), searchFieldWidth() - 8, PALETTE);
        renderRoster(graphics, mouseX, mouseY);
        renderProfile(graphics, mouseX, mouseY);
        renderActionPanel(graphics, mouseX, mouseY);
        renderFooter(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Custom layout draws all labels directly.
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        List<Component> tooltip = tooltipAt(mouseX, mouseY);
        if (tooltip != null && !tooltip.isEmpty()) {
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    @Nullable
    private List<Component> tooltipAt(int mouseX, int mouseY) {
        // Checks run in priority order: resource bar rows, then skill rows (only on the skills
        // tab), then group buttons in modes 1 and 2, then the buttons of the current mode. The
        // first match wins and null means no tooltip.
        LeaderCommandMenu.SubordinateEntry entry = selectedEntry();
        if (entry != null) {
            List<Component> bar = barTooltip(entry.profile(), mouseX, mouseY);
            if (bar != null) return bar;
            if (profileTab == TAB_SKILLS) {
                LeaderCommandMenu.SkillLine skill = skillAt(entry.profile(), mouseX, mouseY);
                if (skill != null) {
                    List<Component> lines = new ArrayList<>();
                    lines.add(skillName(skill.id()).copy().withColor(skillColor(skill.type())));
                    lines.add(Component.literal(prettyType(skill.type())).withColor(PALETTE.textMuted()));
                    lines.add(skill.mastered()
                            ? Component.translatable(SCREEN_KEY + "skill_mastered").withColor(PALETTE.warningColor())
                            : Component.translatable(SCREEN_KEY + "skill_mastery", Math.round(skill.mastery() * 100.0F)));
                    if (skill.temporary()) lines.add(Component.translatable(SCREEN_KEY + "skill_temporary").withColor(PALETTE.textDim()));
                    if (skill.boosts()) lines.add(Component.translatable(SCREEN_KEY + "skill_boosts").withColor(PALETTE.positiveColor()));
                    return lines;
                }
            }
        }

        int mode = menu.getMode();
        // Group buttons exist only in the group modes, so mode 0 skips this hit test even though
        // the same screen area holds job buttons there.
        if (mode != 0 && isOverGroupButtons(mouseX, mouseY)) {
            int group = groupIndexAt(mouseX, mouseY);
            if (group >= 0) {
                return List.of(isGroupUnlocked(group)
                        ? Component.translatable(SCREEN_KEY + "tooltip.select_group", group)
                        : Component.translatable(SCREEN_KEY + "tooltip.group_locked"));
            }
        }

        // The three branches mirror renderActionPanel: mode 0 is single-subordinate jobs, mode 1
        // is group membership, and any other mode is the group project panel.
        if (mode == 0) {
            int jobIndex = jobButtonIndexAt(mouseX, mouseY, jobGridStartY());
            if (jobIndex >= 0 && jobIndex < LeaderJob.values().length) {
                return List.of(LeaderJob.values()[jobIndex].getDisplayName(), Component.translatable(SCREEN_KEY + "tooltip.backup"));
            }
            if (isMouseOverRect(mouseX, mouseY, wideButtonX(), assignStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return List.of(Component.translatable(SCREEN_KEY + "tooltip.stop_job"));
            }
        } else if (mode == 1) {
            if (isMouseOverRect(mouseX, mouseY, wideButtonX(), groupAssignButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return List.of(Component.translatable(SCREEN_KEY + "tooltip.assign_group"));
            }
            if (isMouseOverRect(mouseX, mouseY, wideButtonX(), groupRemoveButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return List.of(Component.translatable(SCREEN_KEY + "tooltip.remove_group"));
            }
        } else {
            int jobIndex = jobButtonIndexAt(mouseX, mouseY, groupProjectJobGridY());
            if (jobIndex >= 0 && jobIndex < LeaderJob.values().length) {
                return List.of(Component.translatable(SCREEN_KEY + "tooltip.group_job", LeaderJob.values()[jobIndex].getDisplayName()));
            }
            if (isMouseOverRect(mouseX, mouseY, wideButtonX(), groupProjectStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return List.of(Component.translatable(SCREEN_KEY + "tooltip.stop_group_jobs"));
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; the others go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // A click inside the search box is passed on so the edit box can take focus and place the
        // cursor.
        if (searchField != null && searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Any other left click unfocuses the box, so later keystrokes stop going into the filter.
        if (searchField != null) searchField.setFocused(false);

        // Handlers are tried in this order and the first that returns true consumes the click;
        // unhandled clicks fall through to the default container handling.
        if (handleModeTabClick(mouseX, mouseY)) return true;
        if (handleProfileTabClick(mouseX, mouseY)) return true;
        if (handleListClick(mouseX, mouseY)) return true;
        if (handleActionClick(mouseX, mouseY)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel up (positive deltaY) gives step -1, moving toward the start of the list; a purely
        // horizontal scroll gives 0 and is passed on.
        int step = deltaY > 0.0 ? -1 : deltaY < 0.0 ? 1 : 0;
        if (step == 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        if (isMouseOverRect(mouseX, mouseY, listX(), listStartY(), rowWidth() + 6, LIST_VISIBLE * ROW_HEIGHT)) {
            // The upper bound keeps a full page visible: with 12 filtered entries and 8 visible
            // rows the offset stays between 0 and 4.
            listStartIndex = Mth.clamp(listStartIndex + step, 0, Math.max(0, filteredEntries.size() - LIST_VISIBLE));
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, centerPanelX(), contentTop(), CENTER_PANEL_WIDTH, contentHeight())) {
            // Only the lower bound is applied here; renderProfile or renderSkills clamps the upper
            // bound against the content on the next frame.
            contentScroll = Math.max(0, contentScroll + step);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The edit box gets first chance at every key so that editing keys work while it has
        // focus.
        if (searchField != null && searchField.keyPressed(keyCode, scanCode, modifiers)) return true;
        // While the box is focused every other key is swallowed except Escape (GLFW key 256), so
        // keys bound elsewhere, such as the inventory key, cannot close the screen while typing,
        // but Escape still can.
        if (searchField != null && searchField.isFocused() && keyCode != 256) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the search box first and reach the default handling only if the
        // box rejects them.
        return (searchField != null && searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    /**
     * Rebuilds the filtered list and then keeps a valid selection. It keeps the current selection,
     * or else the menu's preferred subordinate, if that one still passes the filter; otherwise it
     * picks the first targeted entry; otherwise the first filtered entry. If nothing passes the
     * filter, the selection is cleared.
     */
    private void rebuildFilter() {
        UUID preferred = selectedSubordinateUuid != null
                ? selectedSubordinateUuid
                : menu.getPreferredSubordinateUuid();
        filteredEntries.clear();
        for (LeaderCommandMenu.SubordinateEntry entry : menu.getEntries()) {
            if (matchesSearch(entry)) filteredEntries.add(entry);
        }
        // The offset is clamped before selection so a shrinking list never leaves the roster
        // starting past its end.
        listStartIndex = Mth.clamp(listStartIndex, 0, Math.max(0, filteredEntries.size() - LIST_VISIBLE));
        if (filteredEntries.isEmpty()) {
            selectedSubordinateUuid = null;
            return;
        }
        if (preferred != null && containsFiltered(preferred)) {
            selectedSubordinateUuid = preferred;
            return;
        }
        for (LeaderCommandMenu.SubordinateEntry entry : filteredEntries) {
            if (entry.targeted()) {
                selectedSubordinateUuid = entry.subordinateUuid();
                return;
            }
        }
        selectedSubordinateUuid = filteredEntries.get(0).subordinateUuid();
    }

    private boolean matchesSearch(LeaderCommandMenu.SubordinateEntry entry) {
        // A null or blank filter matches every entry.
        if (searchFilter == null || searchFilter.isBlank()) return true;
        // Trimming lets a filter such as " wolf " match the same entries as "wolf"; the comparison
        // is case-insensitive using the root locale.
        String needle = searchFilter.toLowerCase(Locale.ROOT).trim();
        // Every compared field is the localised text the player sees (name, type, group label,
        // state label), so a search matches what is shown on screen.
        if (entry.subordinateName().toLowerCase(Locale.ROOT).contains(needle)
                || entry.typeName().toLowerCase(Locale.ROOT).contains(needle)
                || groupLabel(entry).toLowerCase(Locale.ROOT).contains(needle)
                || stateLabel(entry.jobState()).toLowerCase(Locale.ROOT).contains(needle)) return true;
        if (entry.currentJob() != null
                && entry.currentJob().getDisplayName().getString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        // Also matches any skill's displayed name; this resolves and caches names through
        // skillName even for entries that are never drawn.
        for (LeaderCommandMenu.SkillLine skill : entry.profile().skills()) {
            if (skillName(skill.id()).getString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /**
     * Linear scan of the filtered list by UUID; used by rebuildFilter to test whether the
     * preferred selection survived filtering.
     */
    private boolean containsFiltered(UUID uuid) {
        for (LeaderCommandMenu.SubordinateEntry entry : filteredEntries) {
            if (entry.subordinateUuid().equals(uuid)) return true;
        }
        return false;
    }

    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title.getString().toUpperCase(Locale.ROOT),
                frameX() + 16, frameY() + 10, PALETTE.textMain(), false);

        // Mode tabs sit 102 pixels apart starting at frameX+16, so the third tab ends at
        // frameX+318; the selected tab also gets a 2 pixel underline just below it.
        for (int mode = 0; mode <= 2; mode++) {
            int x = modeTabX(mode);
            int y = modeTabY();
            boolean selected = menu.getMode() == mode;
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, y, MODE_TAB_WIDTH, MODE_TAB_HEIGHT);
            drawButton(graphics, x, y, MODE_TAB_WIDTH, MODE_TAB_HEIGHT, true, hovered || selected,
                    modeLabel(mode), PALETTE);
            if (selected) {
                graphics.fill(x + 4, y + MODE_TAB_HEIGHT, x + MODE_TAB_WIDTH - 4, y + MODE_TAB_HEIGHT + 2, PALETTE.edgeColor());
            }
        }

        // The pills are laid out leftward from frameX+592: group (58 wide) at right-58, nearby
        // count (62) at right-126, and mastery (82) at right-214, with 6 pixel gaps between them.
        int right = frameX() + FRAME_WIDTH - 16;
        int pillY = frameY() + 10;
        int groupW = 58;
        int nearbyW = 62;
        int masteryW = 82;
        drawStatusPill(graphics, right - groupW, pillY, groupW, 11,
                tr("group", menu.getCurrentGroup()), withFixedAlpha(PALETTE.supportColor(), 72), PALETTE.edgeColor(), PALETTE.textMain());
        drawStatusPill(graphics, right - groupW - 6 - nearbyW, pillY, nearbyW, 11,
                tr("nearby_count", menu.getEntries().size()), withFixedAlpha(PALETTE.accentColor(), 76), PALETTE.edgeColor(), PALETTE.textMain());
        drawStatusPill(graphics, right - groupW - nearbyW - 12 - masteryW, pillY, masteryW, 11,
                tr("mastery", Math.round(menu.getStatus().mastery() * 100.0F)), withFixedAlpha(PALETTE.warningColor(), 64), PALETTE.edgeColor(), PALETTE.textMain());
        float mastery = menu.getStatus().mastery();
        // A 3 pixel progress bar under the mastery pill shows the same mastery fraction as a bar.
        drawProgressBar(graphics, right - groupW - nearbyW - 12 - masteryW, pillY + 13, masteryW, 3, mastery, PALETTE.warningColor(), PALETTE);
    }

    private void renderRoster(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, tr("roster"),
                tr("visible_count", filteredEntries.size()), PALETTE);

        // Only rows from listStartIndex up to eight rows later are drawn, stopping early at the
        // end of the filtered list.
        int max = Math.min(listStartIndex + LIST_VISIBLE, filteredEntries.size());
        for (int i = listStartIndex; i < max; i++) {
            LeaderCommandMenu.SubordinateEntry entry = filteredEntries.get(i);
            int rowY = listStartY() + (i - listStartIndex) * ROW_HEIGHT;
            int x = listX();
            int w = rowWidth();
            boolean selected = entry.subordinateUuid().equals(selectedSubordinateUuid);
            // Rows are drawn one pixel shorter than the row pitch to leave a visible gap;
            // handleListClick uses the same height so clicks match the drawn rows.
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, rowY, w, ROW_HEIGHT - 1);
            drawRow(graphics, x, rowY, w, ROW_HEIGHT - 1, selected, hovered, PALETTE);
            // The left marker uses the current job's colour, or a dim tone when the subordinate
            // has no job.
            int marker = entry.currentJob() == null ? withFixedAlpha(PALETTE.textDim(), 144) : jobColor(entry.currentJob());
            graphics.fill(x + 3, rowY + 3, x + 6, rowY + ROW_HEIGHT - 5, marker);
            int pillColor = entry.assignedGroup() >= 0 ? PALETTE.supportColor() : PALETTE.textDim();
            // A negative assigned group means ungrouped and shows "--"; otherwise the pill shows
            // the group, for example "G3".
            drawStatusPill(graphics, x + w - 30, rowY + 3, 26, 10,
                    entry.assignedGroup() >= 0 ? "G" + entry.assignedGroup() : "--",
                    withFixedAlpha(pillColor, 80), pillColor, PALETTE.textMain());

            int nameColor = entry.targeted() ? PALETTE.warningColor() : PALETTE.textMain();
            // Named subordinates get a star prefix, and the name is truncated to leave room for
            // the group pill on the right.
            String name = (entry.profile().named() ? "✦ " : "") + entry.subordinateName();
            graphics.drawString(font, truncateToWidth(name, w - 44), x + 10, rowY + 3, nameColor, false);
            graphics.drawString(font, truncateToWidth(rowStatus(entry), w - 16), x + 10, rowY + 12,
                    statusColor(entry.jobState()), false);

            LeaderCommandMenu.Profile profile = entry.profile();
            // A maximum health of zero or less yields a ratio of 0 instead of dividing by zero;
            // the ratio is also clamped to 0..1 before sizing the bar.
            float hp = profile.maxHealth() <= 0.0F ? 0.0F : profile.health() / profile.maxHealth();
            int barX = x + 10;
            int barW = w - 16;
            graphics.fill(barX, rowY + ROW_HEIGHT - 4, barX + barW, rowY + ROW_HEIGHT - 3, withFixedAlpha(0xFF000000, 128));
            graphics.fill(barX, rowY + ROW_HEIGHT - 4,
                    barX + Math.round(barW * Mth.clamp(hp, 0.0F, 1.0F)), rowY + ROW_HEIGHT - 3, healthColor(hp));
        }
        // The scroll bar sits in the 9 pixels at the right edge of the left panel and covers the
        // eight visible rows.
        drawScrollBar(graphics, leftPanelX() + LEFT_PANEL_WIDTH - 9, listStartY(), LIST_VISIBLE * ROW_HEIGHT - 2,
                filteredEntries.size(), LIST_VISIBLE, listStartIndex, PALETTE);
    }

    private void renderProfile(GuiGraphics graphics, int mouseX, int mouseY) {
        LeaderCommandMenu.SubordinateEntry entry = selectedEntry();
        renderPanelHeader(graphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, tr("profile"),
                entry == null ? tr("no_selection") : entry.typeName(), PALETTE);
        // With no selection only the header and a message are drawn, so the tabs and content below
        // are not shown and handleProfileTabClick ignores clicks there.
        if (entry == null) {
            graphics.drawCenteredString(font, Component.translatable(SCREEN_KEY + "no_subordinates"),
                    centerPanelX() + CENTER_PANEL_WIDTH / 2, panelY() + 110, PALETTE.textMuted());
            return;
        }
        LeaderCommandMenu.Profile profile = entry.profile();

        // Portrait.
        int px = portraitX();
        int py = portraitY();
        graphics.fill(px, py, px + PORTRAIT_WIDTH, py + PORTRAIT_HEIGHT, withFixedAlpha(PALETTE.statBack(), 216));
        graphics.fill(px, py, px + PORTRAIT_WIDTH, py + 1, PALETTE.edgeColor());
        graphics.fill(px, py + PORTRAIT_HEIGHT - 1, px + PORTRAIT_WIDTH, py + PORTRAIT_HEIGHT, PALETTE.edgeColor());
        graphics.fill(px, py, px + 1, py + PORTRAIT_HEIGHT, PALETTE.supportColor());
        graphics.fill(px + PORTRAIT_WIDTH - 1, py, px + PORTRAIT_WIDTH, py + PORTRAIT_HEIGHT, PALETTE.supportColor());
        // The portrait needs the live client entity, found by its network id; when that entity is
        // not loaded on the client, a text message replaces it.
        LivingEntity living = resolveEntity(profile.entityId());
        if (living != null) {
            float size = Math.max(living.getBbHeight(), living.getBbWidth() * 1.2F);
            // Scale fits the larger of height and 1.2 times width into 62 pixels, clamped to
            // 6..46. For a 1.8 tall, 0.6 wide entity, 62/1.8 gives 34. A size below 0.5 is treated
            // as 0.5, giving 124, which is clamped to 46.
            int scale = (int) Mth.clamp((PORTRAIT_HEIGHT - 14.0F) / Math.max(0.5F, size), 6.0F, 46.0F);
            // The scissor keeps large models inside the portrait border.
            graphics.enableScissor(px + 1, py + 1, px + PORTRAIT_WIDTH - 1, py + PORTRAIT_HEIGHT - 1);
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, px + 2, py + 2,
                    px + PORTRAIT_WIDTH - 2, py + PORTRAIT_HEIGHT - 2,
                    scale, 0.0625F, mouseX, mouseY, living);
            graphics.disableScissor();
        } else {
            graphics.drawCenteredString(font, Component.translatable(SCREEN_KEY + "out_of_view"),
                    px + PORTRAIT_WIDTH / 2, py + PORTRAIT_HEIGHT / 2 - 4, PALETTE.textDim());
        }

        int ix = px + PORTRAIT_WIDTH + 8;
        int iw = centerPanelX() + CENTER_PANEL_WIDTH - 10 - ix;
        int iy = py;
        // The name wraps to at most two lines, 10 pixels apart; the type line follows on whatever
        // line comes next.
        for (String line : wrapPlainText(entry.subordinateName(), iw).stream().limit(2).toList()) {
            graphics.drawString(font, line, ix, iy, entry.targeted() ? PALETTE.warningColor() : PALETTE.textMain(), false);
            iy += 10;
        }
        graphics.drawString(font, truncateToWidth(entry.typeName(), iw), ix, iy, PALETTE.textMuted(), false);
        iy += 11;
        // Badges are placed left to right, so badgeX grows with each optional badge and the state
        // pill takes the remaining width, up to 56 pixels.
        int badgeX = ix;
        if (profile.named()) {
            drawStatusPill(graphics, badgeX, iy, 34, 10, tr("badge.named"), withFixedAlpha(PALETTE.edgeColor(), 80), PALETTE.edgeColor(), PALETTE.textMain());
            badgeX += 38;
        }
        if (entry.targeted()) {
            drawStatusPill(graphics, badgeX, iy, 36, 10, tr("target"), withFixedAlpha(PALETTE.warningColor(), 86), PALETTE.warningColor(), PALETTE.textMain());
            badgeX += 40;
        }
        drawStatusPill(graphics, badgeX, iy, Math.min(56, ix + iw - badgeX), 10,
                stateLabel(entry.jobState()), withFixedAlpha(statusColor(entry.jobState()), 80), statusColor(entry.jobState()), PALETTE.textMain());
        iy += 15;
        // Stats are drawn in two columns, each half of the info width.
        int half = iw / 2;
        graphics.drawString(font, tr("stat.attack", oneDecimal(profile.attack())), ix, iy, PALETTE.textMain(), false);
        graphics.drawString(font, tr("stat.armor", Math.round(profile.armor())), ix + half, iy, PALETTE.textMain(), false);
        iy += 10;
        graphics.drawString(font, tr("stat.speed", String.format(Locale.ROOT, "%.2f", profile.speed())), ix, iy, PALETTE.textMain(), false);
        graphics.drawString(font, tr("stat.work", String.format(Locale.ROOT, "%.2f", entry.workSpeed())),
                ix + half, iy, PALETTE.positiveColor(), false);

        // Resource bars.
        int by = barsY();
        drawStatBar(graphics, by, tr("bar.health"), profile.health(), profile.maxHealth(), COLOR_HEALTH);
        drawStatBar(graphics, by + BAR_ROW_HEIGHT, tr("bar.ep"), profile.ep(), profile.maxEp(), COLOR_EP);
        drawStatBar(graphics, by + BAR_ROW_HEIGHT * 2, tr("bar.magicule"), profile.magicule(), profile.maxMagicule(), COLOR_MAGICULE);
        drawStatBar(graphics, by + BAR_ROW_HEIGHT * 3, tr("bar.aura"), profile.aura(), profile.maxAura(), COLOR_AURA);

        // Content tabs.
        String[] tabs = {tr("tab.overview"), tr("tab.skills", profile.skills().size()), tr("tab.records")};
        // Three tabs 64 pixels wide ((222-20-8)/3) with 4 pixel gaps, at centerPanelX+10, +78 and
        // +146.
        for (int tab = 0; tab < tabs.length; tab++) {
            int tx = profileTabX(tab);
            int ty = profileTabY();
            boolean hovered = isMouseOverRect(mouseX, mouseY, tx, ty, profileTabWidth(), PROFILE_TAB_HEIGHT);
            drawButton(graphics, tx, ty, profileTabWidth(), PROFILE_TAB_HEIGHT, true, hovered || profileTab == tab,
                    tabs[tab], PALETTE);
        }

        int cx = centerPanelX() + 10;
        int cw = CENTER_PANEL_WIDTH - 20;
        int top = contentTop();
        // The content area is 73 pixels high (panelY+161 to panelY+234), so 73/9 gives 8 visible
        // lines.
        int visibleLines = contentHeight() / CONTENT_LINE;
        // Long lines are truncated and rows outside the area are clipped by this scissor.
        graphics.enableScissor(cx - 2, top, cx + cw + 2, top + contentHeight());
        if (profileTab == TAB_SKILLS) {
            renderSkills(graphics, profile, cx, top, cw, visibleLines);
        } else {
            List<Line> lines = profileTab == TAB_RECORDS ? recordLines(entry) : overviewLines(entry, cw);
            // Clamping here enforces the upper bound that mouseScrolled leaves open: 12 lines with
            // 8 visible allow a scroll of 0..4.
            contentScroll = Mth.clamp(contentScroll, 0, Math.max(0, lines.size() - visibleLines));
            for (int i = 0; i < visibleLines && i + contentScroll < lines.size(); i++) {
                Line line = lines.get(i + contentScroll);
                graphics.drawString(font, truncateToWidth(line.text(), cw), cx, top + i * CONTENT_LINE, line.color(), false);
            }
        }
        graphics.disableScissor();
    }
    /**
     * One line of tab content with its colour, so overview and records can share the same draw
     * loop.
     */
    private record Line(String text, int color) {}

    /**
     * Builds the overview tab: group, job, optional backup job, status, rank and lifetime tally
     * when a job is set, distance, role, notes, last issue, and the job summary. Long text is
     * wrapped to the given width.
     */
    private List<Line> overviewLines(LeaderCommandMenu.SubordinateEntry entry, int width) {
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(tr("detail.group", groupLabel(entry)), PALETTE.textMain()));
        lines.add(new Line(tr("detail.job", jobLabel(entry)),
                entry.currentJob() == null ? PALETTE.textMuted() : jobColor(entry.currentJob())));
        if (entry.fallbackJob() != null) {
            // The backup line switches wording depending on whether the backup job is the one
            // running now.
            lines.add(new Line(tr(entry.fallbackActive() ? "detail.backup_active" : "detail.backup",
                    entry.fallbackJob().getDisplayName()), PALETTE.textMuted()));
        }
        lines.add(new Line(tr("detail.status", stateLabel(entry.jobState())), statusColor(entry.jobState())));

        // Rank and lifetime tally for the current job.
        if (entry.currentJob() != null) {
            lines.add(new Line(rankLine(entry), PALETTE.edgeColor()));
            // The lifetime tally uses the work-log category of the current job to choose its
            // report key, with the count as the argument.
            lines.add(new Line(tr("detail.lifetime", Component.translatable(
                    "trnightmare.skill.leader.report." + LeaderWorkLog.Category.of(entry.currentJob()).key(),
                    entry.lifetimeCount())), PALETTE.textMuted()));
        }

        lines.add(new Line(tr("detail.distance", String.format(Locale.ROOT, "%.1f", entry.distance())), PALETTE.textMuted()));
        LeaderCommandMenu.Profile profile = entry.profile();
        lines.add(new Line(tr("detail.role", Component.translatable("trnightmare.skill.leader.role." + profile.role())),
                PALETTE.edgeColor()));
        boolean conditionsHeader = false;
        for (LeaderCommandMenu.Note note : profile.notes()) {
            // The conditions heading is added once, before the first condition note; notes listed
            // before it appear without a heading.
            if (note.condition() && !conditionsHeader) {
                lines.add(new Line(tr("detail.conditions"), PALETTE.edgeColor()));
                conditionsHeader = true;
            }
            int color = note.condition() ? PALETTE.positiveColor() : PALETTE.textMain();
            // Note keys are translated with their stored arguments and indented by two spaces;
            // each wrapped part keeps the note's colour.
            for (String part : wrapPlainText("  " + I18n.get(note.key(), note.args().toArray()), width)) {
                lines.add(new Line(part, color));
            }
        }
        // A blank last error means there is no issue, so the section is left out.
        if (!entry.lastError().isBlank()) {
            lines.add(new Line(tr("detail.last_issue"), PALETTE.negativeColor()));
            for (String part : wrapPlainText(issueLabel(entry.lastError()), width)) {
                lines.add(new Line(part, PALETTE.negativeColor()));
            }
        }
        for (String part : wrapPlainText(jobSummary(entry.currentJob()), width)) {
            lines.add(new Line(part, PALETTE.textDim()));
        }
        return lines;
    }

    private List<Line> recordLines(LeaderCommandMenu.SubordinateEntry entry) {
        List<Line> lines = new ArrayList<>();
        LeaderCommandMenu.Profile profile = entry.profile();
        // Lineage lines appear only for a generation above zero.
        if (profile.generation() > 0) {
            lines.add(new Line(tr("records.lineage", profile.generation()), 0xFFD9A2FF));
            lines.add(new Line("  " + tr("records.parents", profile.parents()), PALETTE.textMuted()));
        }
        lines.add(new Line(tr("records.work"), PALETTE.edgeColor()));
        boolean any = false;
        for (LeaderWorkLog.Category category : LeaderWorkLog.Category.values()) {
            // Lifetime counts are indexed by category ordinal; a shorter array counts as zero
            // instead of throwing, and only nonzero categories are listed.
            int count = category.ordinal() < profile.lifetime().length ? profile.lifetime()[category.ordinal()] : 0;
            if (count > 0) {
                lines.add(new Line("  " + Component.translatable(
                        "trnightmare.skill.leader.report." + category.key(), count).getString(), PALETTE.textMain()));
                any = true;
            }
        }
        if (!any) lines.add(new Line("  " + tr("records.none"), PALETTE.textDim()));
        lines.add(new Line(tr("records.ranks"), PALETTE.edgeColor()));
        any = false;
        // Experience is indexed by job ordinal the same way; each job with XP shows its rank name,
        // worker name and raw XP.
        for (LeaderJob job : LeaderJob.values()) {
            int xp = job.ordinal() < profile.jobXp().length ? profile.jobXp()[job.ordinal()] : 0;
            if (xp > 0) {
                int rank = LeaderJobExperience.rankForXp(xp);
                lines.add(new Line("  " + Component.translatable("trnightmare.skill.leader.rank." + rank).getString()
                        + " " + LeaderJobExperience.workerName(job).getString() + " - " + xp + " XP",
                        jobColor(job)));
                any = true;
            }
        }
        if (!any) lines.add(new Line("  " + tr("records.no_ranks"), PALETTE.textDim()));
        return lines;
    }

    /**
     * Draws one skill per line with a type-coloured square, an optional boost mark, the name, and
     * a star or mastery percentage on the right. It uses the shared contentScroll so that skillAt
     * maps the mouse to the same rows.
     */
    private void renderSkills(GuiGraphics graphics, LeaderCommandMenu.Profile profile, int x, int top, int width, int visibleLines) {
        List<LeaderCommandMenu.SkillLine> skills = profile.skills();
        if (skills.isEmpty()) {
            graphics.drawString(font, tr("no_skills"), x, top, PALETTE.textDim(), false);
            return;
        }
        contentScroll = Mth.clamp(contentScroll, 0, Math.max(0, skills.size() - visibleLines));
        for (int i = 0; i < visibleLines && i + contentScroll < skills.size(); i++) {
            LeaderCommandMenu.SkillLine skill = skills.get(i + contentScroll);
            int y = top + i * CONTENT_LINE;
            int color = skillColor(skill.type());
            graphics.fill(x, y + 2, x + 4, y + 6, color);
            // The right-hand text is measured first so the name can be truncated to the space left
            // between the name start and that text.
            String right = skill.mastered() ? "★" : (Math.round(skill.mastery() * 100.0F) + "%");
            int rightW = font.width(right);
            int nameX = x + 7;
            if (skill.boosts()) {
                graphics.drawString(font, "⚒", nameX, y, PALETTE.positiveColor(), false);
                nameX += font.width("⚒ ");
            }
            graphics.drawString(font, truncateToWidth(skillName(skill.id()).getString(), x + width - rightW - 6 - nameX),
                    nameX, y, color, false);
            graphics.drawString(font, right, x + width - rightW, y,
                    skill.mastered() ? PALETTE.warningColor() : PALETTE.textMuted(), false);
        }
    }

    /**
     * Each bar row has an 18 pixel label, then a bar of 222-20-18-70-6 = 108 pixels, and numbers
     * right-aligned to the inner edge of the panel.
     */
    private void drawStatBar(GuiGraphics graphics, int y, String label, float value, float max, int color) {
        int x = centerPanelX() + 10;
        int labelW = 18;
        int numbersW = 70;
        int barW = CENTER_PANEL_WIDTH - 20 - labelW - numbersW - 6;
        graphics.drawString(font, label, x, y, PALETTE.textMuted(), false);
        // A maximum of zero or less gives an empty bar instead of dividing by zero.
        float ratio = max <= 0.0F ? 0.0F : value / max;
        drawProgressBar(graphics, x + labelW, y + 1, barW, 6, ratio, color, PALETTE);
        // Values are shortened by compact, for example 1234/12345 is shown as "1.2k/12k".
        String numbers = compact(value) + "/" + compact(max);
        drawRightAlignedString(graphics, font, numbers, x + CENTER_PANEL_WIDTH - 20, y, PALETTE.textMain());
    }

    @Nullable
    private List<Component> barTooltip(LeaderCommandMenu.Profile profile, int mouseX, int mouseY) {
        int x = centerPanelX() + 10;
        int y = barsY();
        // Only the four bar rows react; row is the mouse offset divided by the 9 pixel row height,
        // so row 2 is the magicule bar.
        if (!isMouseOverRect(mouseX, mouseY, x, y, CENTER_PANEL_WIDTH - 20, BAR_ROW_HEIGHT * 4)) return null;
        int row = (mouseY - y) / BAR_ROW_HEIGHT;
        String[] keys = {"bar.health_full", "bar.ep_full", "bar.magicule_full", "bar.aura_full"};
        float[][] values = {
                {profile.health(), profile.maxHealth()},
                {profile.ep(), profile.maxEp()},
                {profile.magicule(), profile.maxMagicule()},
                {profile.aura(), profile.maxAura()}
        };
        if (row < 0 || row >= keys.length) return null;
        // Full values use grouping separators with no decimals, for example 12345.6 becomes
        // "12,346".
        return List.of(Component.translatable(SCREEN_KEY + keys[row],
                String.format(Locale.ROOT, "%,.0f", values[row][0]),
                String.format(Locale.ROOT, "%,.0f", values[row][1])));
    }

    @Nullable
    private LeaderCommandMenu.SkillLine skillAt(LeaderCommandMenu.Profile profile, int mouseX, int mouseY) {
        int x = centerPanelX() + 10;
        int top = contentTop();
        if (!isMouseOverRect(mouseX, mouseY, x, top, CENTER_PANEL_WIDTH - 20, contentHeight())) return null;
        // Converts the mouse row to an index by adding contentScroll, matching renderSkills; any
        // row past the end of the list gives null.
        int index = (mouseY - top) / CONTENT_LINE + contentScroll;
        return index >= 0 && index < profile.skills().size() ? profile.skills().get(index) : null;
    }

    private void renderActionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int mode = menu.getMode();
        if (mode == 0) {
            renderAssignJobPanel(graphics, mouseX, mouseY);
        } else if (mode == 1) {
            renderGroupManagementPanel(graphics, mouseX, mouseY);
        } else {
            renderGroupProjectPanel(graphics, mouseX, mouseY);
        }
    }

    /**
     * Single-subordinate mode: the job grid is enabled only with a selection, highlights the
     * current job and marks the backup job; the stop button is enabled only when a job is running.
     */
    private void renderAssignJobPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        LeaderCommandMenu.SubordinateEntry entry = selectedEntry();
        renderPanelHeader(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, tr("job_orders"), "", PALETTE);
        renderJobGrid(graphics, mouseX, mouseY, jobGridStartY(), entry != null,
                entry == null ? null : entry.currentJob(), entry == null ? null : entry.fallbackJob(), false);
        boolean canStop = entry != null && entry.currentJob() != null;
        boolean hovered = isMouseOverRect(mouseX, mouseY, wideButtonX(), assignStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT);
        drawButton(graphics, wideButtonX(), assignStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT,
                canStop, hovered, tr("stop_job"), PALETTE);

        // The backup hint is wrapped into lines below the stop button.
        int hintY = assignStopButtonY() + WIDE_BUTTON_HEIGHT + 8;
        for (String line : wrapPlainText(tr("hint.backup"), RIGHT_PANEL_WIDTH - 20)) {
            graphics.drawString(font, line, rightPanelX() + ACTION_INSET, hintY, PALETTE.textDim(), false);
            hintY += CONTENT_LINE;
        }
    }

    /**
     * Group management mode: selecting a group changes the menu's current group, while the assign
     * and remove buttons act on the selected subordinate and are enabled only when one is
     * selected.
     */
    private void renderGroupManagementPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        LeaderCommandMenu.SubordinateEntry entry = selectedEntry();
        renderPanelHeader(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, tr("group_control"), "", PALETTE);
        renderGroupButtons(graphics, mouseX, mouseY);

        int textY = groupButtonsBottomY() + 10;
        graphics.drawString(font, tr("current_group", menu.getCurrentGroup()), rightPanelX() + ACTION_INSET, textY, PALETTE.textMain(), false);
        graphics.drawString(font, tr("nearby_members", currentGroupMemberCount()),
                rightPanelX() + ACTION_INSET, textY + 11, PALETTE.textMuted(), false);
        graphics.drawString(font, truncateToWidth(tr("selected", entry == null ? tr("none") : groupLabel(entry)),
                RIGHT_PANEL_WIDTH - 20), rightPanelX() + ACTION_INSET, textY + 22, PALETTE.textMuted(), false);

        boolean hasSelection = entry != null;
        boolean assignHovered = isMouseOverRect(mouseX, mouseY, wideButtonX(), groupAssignButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT);
        boolean removeHovered = isMouseOverRect(mouseX, mouseY, wideButtonX(), groupRemoveButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT);
        drawButton(graphics, wideButtonX(), groupAssignButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT,
                hasSelection, assignHovered, tr("assign_group"), PALETTE);
        drawButton(graphics, wideButtonX(), groupRemoveButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT,
                hasSelection, removeHovered, tr("remove_group"), PALETTE);
    }

    /**
     * Group project mode: the job grid is enabled when the current group has at least one nearby
     * member, and the stop button when at least one member has a job.
     */
    private void renderGroupProjectPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, tr("group_project"), "", PALETTE);
        renderGroupButtons(graphics, mouseX, mouseY);

        int groupCount = currentGroupMemberCount();
        int activeCount = currentGroupActiveJobCount();
        int textY = groupButtonsBottomY() + 8;
        graphics.drawString(font, tr("selected_group", menu.getCurrentGroup()), rightPanelX() + ACTION_INSET, textY, PALETTE.textMain(), false);
        graphics.drawString(font, tr("nearby_members", groupCount), rightPanelX() + ACTION_INSET, textY + 10, PALETTE.textMuted(), false);
        graphics.drawString(font, tr("active_jobs", activeCount), rightPanelX() + ACTION_INSET, textY + 20, PALETTE.textMuted(), false);

        renderJobGrid(graphics, mouseX, mouseY, groupProjectJobGridY(), groupCount > 0, null, null, true);
        boolean hovered = isMouseOverRect(mouseX, mouseY, wideButtonX(), groupProjectStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT);
        drawButton(graphics, wideButtonX(), groupProjectStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT,
                activeCount > 0, hovered, tr("stop_group_jobs"), PALETTE);
    }

    /**
     * Lays jobs out two per row, 20 pixels apart, in columns at rightPanelX+10 and +83.
     * jobButtonIndexAt and the stop button positions rely on this same geometry.
     */
    private void renderJobGrid(GuiGraphics graphics, int mouseX, int mouseY, int startY, boolean enabled,
                               @Nullable LeaderJob activeJob, @Nullable LeaderJob backupJob, boolean projectMode) {
        LeaderJob[] jobs = LeaderJob.values();
        for (int i = 0; i < jobs.length; i++) {
            int x = jobButtonX(i);
            int y = startY + (i / 2) * 20;
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, y, JOB_BUTTON_WIDTH, JOB_BUTTON_HEIGHT);
            boolean active = activeJob == jobs[i];
            String label = truncateToWidth(jobs[i].getDisplayName().getString(), JOB_BUTTON_WIDTH - 12);
            drawButton(graphics, x, y, JOB_BUTTON_WIDTH, JOB_BUTTON_HEIGHT, enabled, hovered || active, label, PALETTE);
            // The colour strip on each button is faded to alpha 80 while the grid is disabled.
            graphics.fill(x + 2, y + 3, x + 4, y + JOB_BUTTON_HEIGHT - 3,
                    enabled ? jobColor(jobs[i]) : withFixedAlpha(jobColor(jobs[i]), 80));
            // A small corner mark in the support colour flags the backup job.
            if (backupJob == jobs[i]) {
                graphics.fill(x + JOB_BUTTON_WIDTH - 5, y + 2, x + JOB_BUTTON_WIDTH - 2, y + 5, PALETTE.supportColor());
            }
        }
        // When disabled, a hint explains why: no group members in project mode, otherwise no
        // selected subordinate.
        if (!enabled) {
            int y = startY + ((jobs.length + 1) / 2) * 20 - 12;
            Component hint = Component.translatable(SCREEN_KEY + (projectMode ? "no_group_members" : "select_subordinate"));
            graphics.drawCenteredString(font, hint, rightPanelX() + RIGHT_PANEL_WIDTH / 2, y, PALETTE.textMuted());
        }
    }

    private void renderGroupButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // The number of buttons drawn comes from LeaderGroupHelper, while isGroupUnlocked uses the
        // status's own limit, so buttons beyond that limit are drawn disabled.
        for (int group = 0; group < LeaderGroupHelper.getMaxGroups(); group++) {
            int x = groupButtonX(group);
            int y = groupButtonY(group);
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, y, GROUP_BUTTON_WIDTH, GROUP_BUTTON_HEIGHT);
            boolean selected = menu.getCurrentGroup() == group;
            drawButton(graphics, x, y, GROUP_BUTTON_WIDTH, GROUP_BUTTON_HEIGHT, isGroupUnlocked(group),
                    hovered || selected, Integer.toString(group), PALETTE);
        }
    }

    private void renderFooter(GuiGraphics graphics) {
        int territory = menu.getStatus().territoryChunks();
        // When a territory is reported, the metrics show range, territory chunks and nearby count;
        // otherwise they show range, nearby count, the current group and its member count.
        String metrics = territory > 0
                ? tr("footer.metrics_territory", Math.round(menu.getStatus().range()),
                        territory, menu.getEntries().size())
                : tr("footer.metrics", Math.round(menu.getStatus().range()),
                        menu.getEntries().size(), menu.getCurrentGroup(), currentGroupMemberCount());
        drawRightAlignedString(graphics, font, truncateToWidth(metrics, 200),
                footerX() + FRAME_WIDTH - 36, footerY() + 8, PALETTE.textMuted());
        graphics.drawString(font, truncateToWidth(footerTitle(), FRAME_WIDTH - 260),
                footerX() + 12, footerY() + 8, PALETTE.textMain(), false);
        graphics.drawString(font, truncateToWidth(footerBody(), FRAME_WIDTH - 48),
                footerX() + 12, footerY() + 21, PALETTE.textMuted(), false);
    }

    private boolean handleModeTabClick(double mouseX, double mouseY) {
        for (int mode = 0; mode <= 2; mode++) {
            if (isMouseOverRect(mouseX, mouseY, modeTabX(mode), modeTabY(), MODE_TAB_WIDTH, MODE_TAB_HEIGHT)) {
                // Clicking the tab of the mode already active sends nothing and returns false, so
                // the click falls through to the later handlers.
                return mode != menu.getMode() && dispatchAction(LeaderCommandMenu.encodeSetMode(mode));
            }
        }
        return false;
    }

    private boolean handleProfileTabClick(double mouseX, double mouseY) {
        // The tabs are drawn only when a subordinate is selected, so clicks there are ignored
        // without one.
        if (selectedEntry() == null) return false;
        for (int tab = 0; tab < 3; tab++) {
            if (isMouseOverRect(mouseX, mouseY, profileTabX(tab), profileTabY(), profileTabWidth(), PROFILE_TAB_HEIGHT)) {
                // Switching tabs resets the scroll because each tab has a different number of
                // lines; clicking the open tab is still consumed.
                if (profileTab != tab) {
                    profileTab = tab;
                    contentScroll = 0;
                    clickSound();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same row geometry as renderRoster, so only rows drawn on screen can be clicked.
     */
    private boolean handleListClick(double mouseX, double mouseY) {
        int max = Math.min(listStartIndex + LIST_VISIBLE, filteredEntries.size());
        for (int i = listStartIndex; i < max; i++) {
            int rowY = listStartY() + (i - listStartIndex) * ROW_HEIGHT;
            if (isMouseOverRect(mouseX, mouseY, listX(), rowY, rowWidth(), ROW_HEIGHT - 1)) {
                UUID uuid = filteredEntries.get(i).subordinateUuid();
                // The content scroll is reset only when a different subordinate is picked, so
                // re-clicking the current row keeps the position.
                if (!uuid.equals(selectedSubordinateUuid)) {
                    contentScroll = 0;
                }
                selectedSubordinateUuid = uuid;
                clickSound();
                return true;
            }
        }
        return false;
    }

    private boolean handleActionClick(double mouseX, double mouseY) {
        int mode = menu.getMode();
        // In modes 1 and 2 a click over the group grid selects that group; a locked group returns
        // false and the click falls through.
        if (mode != 0 && isOverGroupButtons(mouseX, mouseY)) {
            int group = groupIndexAt(mouseX, mouseY);
            if (group >= 0) {
                return isGroupUnlocked(group) && dispatchAction(LeaderCommandMenu.encodeSetCurrentGroup(group));
            }
        }

        if (mode == 0) {
            // Actions carry the index in the menu's full entry list, not the filtered index,
            // because the encoded id refers to the menu's own list.
            int entryIndex = selectedMenuEntryIndex();
            int jobIndex = jobButtonIndexAt(mouseX, mouseY, jobGridStartY());
            if (entryIndex >= 0 && jobIndex >= 0 && jobIndex < LeaderJob.values().length) {
                LeaderJob job = LeaderJob.values()[jobIndex];
                // Shift-clicking a job sets it as the backup job instead of assigning it.
                return dispatchAction(hasShiftDown()
                        ? LeaderCommandMenu.encodeSetFallback(entryIndex, job)
                        : LeaderCommandMenu.encodeAssignJob(entryIndex, job));
            }
            if (entryIndex >= 0 && isMouseOverRect(mouseX, mouseY, wideButtonX(), assignStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return dispatchAction(LeaderCommandMenu.encodeClearJob(entryIndex));
            }
            return false;
        }

        if (mode == 1) {
            int entryIndex = selectedMenuEntryIndex();
            if (entryIndex >= 0 && isMouseOverRect(mouseX, mouseY, wideButtonX(), groupAssignButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return dispatchAction(LeaderCommandMenu.encodeAssignToGroup(entryIndex, menu.getCurrentGroup()));
            }
            if (entryIndex >= 0 && isMouseOverRect(mouseX, mouseY, wideButtonX(), groupRemoveButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
                return dispatchAction(LeaderCommandMenu.encodeRemoveFromGroup(entryIndex));
            }
            return false;
        }

        // Group project mode: the guards match the enabled states drawn in
        // renderGroupProjectPanel, so disabled buttons send nothing.
        int jobIndex = jobButtonIndexAt(mouseX, mouseY, groupProjectJobGridY());
        if (currentGroupMemberCount() > 0 && jobIndex >= 0 && jobIndex < LeaderJob.values().length) {
            return dispatchAction(LeaderCommandMenu.encodeAssignGroupJob(menu.getCurrentGroup(), LeaderJob.values()[jobIndex]));
        }
        if (currentGroupActiveJobCount() > 0 && isMouseOverRect(mouseX, mouseY, wideButtonX(), groupProjectStopButtonY(), wideButtonWidth(), WIDE_BUTTON_HEIGHT)) {
            return dispatchAction(LeaderCommandMenu.encodeClearGroupJobs(menu.getCurrentGroup()));
        }
        return false;
    }

    /**
     * The action is first applied to the client menu; only if the menu accepts it does this play
     * the click sound and send the same id to the server for this container. It returns false when
     * there is no player or game mode.
     */
    private boolean dispatchAction(int actionId) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) return false;
        if (!menu.clickMenuButton(minecraft.player, actionId)) return false;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, actionId);
        return true;
    }

    @Nullable
    private LeaderCommandMenu.SubordinateEntry selectedEntry() {
        if (selectedSubordinateUuid == null) return null;
        for (LeaderCommandMenu.SubordinateEntry entry : menu.getEntries()) {
            if (entry.subordinateUuid().equals(selectedSubordinateUuid)) return entry;
        }
        return null;
    }

    /**
     * Same lookup as selectedEntry but returns the index into menu.getEntries(), or -1, for
     * encoding actions.
     */
    private int selectedMenuEntryIndex() {
        if (selectedSubordinateUuid == null) return -1;
        List<LeaderCommandMenu.SubordinateEntry> entries = menu.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).subordinateUuid().equals(selectedSubordinateUuid)) return i;
        }
        return -1;
    }

    @Nullable
    private LivingEntity resolveEntity(int entityId) {
        if (minecraft == null || minecraft.level == null) return null;
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private Component skillName(String id) {
        // On the first request for an id it is parsed as a resource location and looked up in the
        // skill registry. If the id does not parse, the skill is unknown, or its name is null, the
        // fallback is the path (or the raw id) with underscores turned into spaces, for example a
        // path of "fire_ball" shows "fire ball".
        return skillNames.computeIfAbsent(id, key -> {
            ResourceLocation location = ResourceLocation.tryParse(key);
            ManasSkill skill = location == null ? null : SkillAPI.getSkillRegistry().get(location);
            Component name = skill == null ? null : skill.getName();
            if (name == null) {
                String path = location == null ? key : location.getPath();
                return Component.literal(path.replace('_', ' '));
            }
            return name;
        });
    }

    /**
     * Counts entries in the menu whose assigned group equals the current group; ungrouped entries
     * have a negative group and are never counted while the current group is zero or more.
     */
    private int currentGroupMemberCount() {
        int count = 0;
        for (LeaderCommandMenu.SubordinateEntry entry : menu.getEntries()) {
            if (entry.assignedGroup() == menu.getCurrentGroup()) count++;
        }
        return count;
    }

    /**
     * Same count, limited to members that currently have a job; it enables the group stop button.
     */
    private int currentGroupActiveJobCount() {
        int count = 0;
        for (LeaderCommandMenu.SubordinateEntry entry : menu.getEntries()) {
            if (entry.assignedGroup() == menu.getCurrentGroup() && entry.currentJob() != null) count++;
        }
        return count;
    }

    /**
     * Groups are unlocked from index 0 up to, but not including, the status's group limit.
     */
    private boolean isGroupUnlocked(int group) {
        return group < menu.getStatus().maxGroups();
    }

    private int frameX() {
        // Centers the frame on the screen; integer division drops the odd pixel.
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int modeTabX(int mode) {
        // Tabs are 98 wide with 4 pixel gaps, so tab 2 starts at frameX+220.
        return frameX() + 16 + mode * (MODE_TAB_WIDTH + 4);
    }

    private int modeTabY() {
        return frameY() + 24;
    }

    private int panelY() {
        return frameY() + 48;
    }

    private int footerY() {
        return panelY() + PANEL_HEIGHT + 6;
    }

    private int footerX() {
        return frameX() + 12;
    }

    private int leftPanelX() {
        return frameX() + 12;
    }

    private int centerPanelX() {
        return leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
    }

    private int rightPanelX() {
        return centerPanelX() + CENTER_PANEL_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return leftPanelX() + 8;
    }

    private int searchFieldY() {
        return panelY() + 22;
    }

    private int searchFieldWidth() {
        return LEFT_PANEL_WIDTH - 16;
    }

    private int listX() {
        return leftPanelX() + 6;
    }

    private int listStartY() {
        return panelY() + 40;
    }

    private int rowWidth() {
        return LEFT_PANEL_WIDTH - 18;
    }

    private int portraitX() {
        return centerPanelX() + 10;
    }

    private int portraitY() {
        return panelY() + 22;
    }

    private int barsY() {
        return portraitY() + PORTRAIT_HEIGHT + 6;
    }

    private int profileTabY() {
        return barsY() + BAR_ROW_HEIGHT * 4 + 4;
    }

    private int profileTabWidth() {
        return (CENTER_PANEL_WIDTH - 20 - 8) / 3;
    }

    private int profileTabX(int tab) {
        return centerPanelX() + 10 + tab * (profileTabWidth() + 4);
    }

    private int contentTop() {
        return profileTabY() + PROFILE_TAB_HEIGHT + 5;
    }

    private int contentHeight() {
        // Content area height: from contentTop down to 6 pixels above the bottom of the panel;
        // with the constants above this is 73.
        return panelY() + PANEL_HEIGHT - 6 - contentTop();
    }

    private int wideButtonX() {
        return rightPanelX() + ACTION_INSET;
    }

    private int wideButtonWidth() {
        return RIGHT_PANEL_WIDTH - 20;
    }

    private int groupButtonX(int group) {
        // Group buttons form rows of five, 28 pixels apart horizontally; group 7 lands in column 2
        // of row 1.
        return rightPanelX() + ACTION_INSET + (group % 5) * (GROUP_BUTTON_WIDTH + GROUP_BUTTON_GAP);
    }

    private int groupButtonY(int group) {
        // Rows are 18 pixels apart starting at panelY+34, so the second row starts at panelY+52.
        return panelY() + 34 + (group / 5) * (GROUP_BUTTON_HEIGHT + GROUP_BUTTON_GAP);
    }

    private int groupButtonsBottomY() {
        // Uses group 5, the first button of the second row, to find the grid's bottom edge:
        // panelY+52+14 = panelY+66. The group panels place their text and buttons below this.
        return groupButtonY(5) + GROUP_BUTTON_HEIGHT;
    }

    private int jobGridStartY() {
        return panelY() + 30;
    }

    private int groupProjectJobGridY() {
        // The project job grid starts 36 pixels below the group grid, at panelY+102, leaving room
        // for the three status lines.
        return groupButtonsBottomY() + 36;
    }

    private int jobButtonX(int index) {
        return rightPanelX() + ACTION_INSET + (index % 2) * (JOB_BUTTON_WIDTH + JOB_BUTTON_GAP);
    }

    private int assignStopButtonY() {
        // (n+1)/2 rounds the row count up, so the stop button sits 6 pixels below the last job
        // row. For example, 7 jobs take 4 rows, giving jobGridStartY+86.
        return jobGridStartY() + ((LeaderJob.values().length + 1) / 2) * 20 + 6;
    }

    private int groupAssignButtonY() {
        // Assign sits at panelY+118 and remove 26 pixels lower at panelY+144.
        return groupButtonsBottomY() + 52;
    }

    private int groupRemoveButtonY() {
        return groupAssignButtonY() + WIDE_BUTTON_HEIGHT + 8;
    }

    private int groupProjectStopButtonY() {
        return groupProjectJobGridY() + ((LeaderJob.values().length + 1) / 2) * 20 + 6;
    }

    private boolean isOverGroupButtons(double mouseX, double mouseY) {
        // A single rectangle spanning five columns and two rows, 136 by 32 pixels, used as a quick
        // test before groupIndexAt checks each button.
        return isMouseOverRect(mouseX, mouseY, groupButtonX(0), groupButtonY(0),
                5 * GROUP_BUTTON_WIDTH + 4 * GROUP_BUTTON_GAP,
                2 * GROUP_BUTTON_HEIGHT + GROUP_BUTTON_GAP);
    }

    /**
     * Returns the group whose button contains the mouse, or -1 for the gaps between buttons.
     */
    private int groupIndexAt(double mouseX, double mouseY) {
        for (int group = 0; group < LeaderGroupHelper.getMaxGroups(); group++) {
            if (isMouseOverRect(mouseX, mouseY, groupButtonX(group), groupButtonY(group), GROUP_BUTTON_WIDTH, GROUP_BUTTON_HEIGHT)) {
                return group;
            }
        }
        return -1;
    }

    /**
     * Mirrors renderJobGrid's two-column, 20 pixel row layout; the startY argument lets it serve
     * both the single-job grid and the project grid.
     */
    private int jobButtonIndexAt(double mouseX, double mouseY, int startY) {
        for (int i = 0; i < LeaderJob.values().length; i++) {
            int x = jobButtonX(i);
            int y = startY + (i / 2) * 20;
            if (isMouseOverRect(mouseX, mouseY, x, y, JOB_BUTTON_WIDTH, JOB_BUTTON_HEIGHT)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prefixes the key with SCREEN_KEY and resolves it to a plain string immediately, so the
     * result can be measured, truncated and wrapped.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(SCREEN_KEY + key, args).getString();
    }

    private String issueLabel(String issue) {
        // The last error may be a translation key or literal text; text with no matching key is
        // shown as it is.
        return I18n.exists(issue) ? I18n.get(issue) : issue;
    }

    private static String modeKey(int mode) {
        // Any mode other than 1 or 2 falls back to the assign-job keys.
        return switch (mode) {
            case 1 -> "group_management";
            case 2 -> "group_project";
            default -> "assign_job";
        };
    }

    private String modeLabel(int mode) {
        return Component.translatable("trnightmare.skill.mode.leader." + modeKey(mode)).getString();
    }

    private String footerTitle() {
        return tr("footer." + modeKey(menu.getMode()) + ".title");
    }

    private String footerBody() {
        // In project mode the footer shows today's work counts when formatCounts returns a
        // component, and otherwise the mode's normal body text.
        if (menu.getMode() == 2) {
            Component today = LeaderWorkLog.formatCounts(menu.getStatus().today());
            if (today != null) return tr("today", today);
        }
        return tr("footer." + modeKey(menu.getMode()) + ".body");
    }

    private String rankLine(LeaderCommandMenu.SubordinateEntry entry) {
        int rank = LeaderJobExperience.rankForXp(entry.jobXp());
        Component name = Component.translatable("trnightmare.skill.leader.rank." + rank);
        Component worker = LeaderJobExperience.workerName(entry.currentJob());
        if (rank >= 2) return tr("detail.rank_max", name, worker);
        // Rank 2 or above shows the maximum-rank text. Otherwise the next XP target is 500 from
        // rank 0 and 2000 from rank 1; these targets are fixed here rather than read from
        // LeaderJobExperience.
        int next = rank == 0 ? 500 : 2000;
        return tr("detail.rank", name, worker, entry.jobXp(), next);
    }

    private String rowStatus(LeaderCommandMenu.SubordinateEntry entry) {
        if (entry.currentJob() == null) return tr("awaiting_orders");
        return entry.currentJob().getDisplayName().getString() + " / " + stateLabel(entry.jobState());
    }

    private String jobLabel(LeaderCommandMenu.SubordinateEntry entry) {
        return entry.currentJob() == null ? tr("no_job") : entry.currentJob().getDisplayName().getString();
    }

    private String groupLabel(LeaderCommandMenu.SubordinateEntry entry) {
        return entry.assignedGroup() >= 0 ? tr("group", entry.assignedGroup()) : tr("ungrouped");
    }

    private String stateLabel(JobState state) {
        // The state key is built from the enum constant name in lower case, so a new JobState
        // constant needs a matching translation.
        return Component.translatable("trnightmare.skill.leader.state." + state.name().toLowerCase(Locale.ROOT)).getString();
    }

    private int statusColor(JobState state) {
        // Working is positive; returning and waiting are warnings; failed and cancelled are
        // negative; every other state is muted.
        return switch (state) {
            case WORKING -> PALETTE.positiveColor();
            case RETURNING, WAITING -> PALETTE.warningColor();
            case FAILED, CANCELLED -> PALETTE.negativeColor();
            default -> PALETTE.textMuted();
        };
    }

    private String jobSummary(@Nullable LeaderJob job) {
        if (job == null) return tr("awaiting_next_order");
        // The summary key is the job's translation key with ".summary" appended.
        return Component.translatable(job.getTranslationKey() + ".summary").getString();
    }

    private static int jobColor(LeaderJob job) {
        // floorMod wraps the ordinal onto the eight colours: ordinal 9 uses the colour at index 1.
        return JOB_COLORS[Math.floorMod(job.ordinal(), JOB_COLORS.length)];
    }

    private static int healthColor(float ratio) {
        // Above half health is positive, above a quarter is warning, and the rest is negative: 0.3
        // gives warning.
        if (ratio > 0.5F) return PALETTE.positiveColor();
        return ratio > 0.25F ? PALETTE.warningColor() : PALETTE.negativeColor();
    }

    private static int skillColor(String type) {
        // Substring checks run in this order, so the first matching keyword decides the colour;
        // "RESIST" also matches longer words such as resistance.
        String upper = type.toUpperCase(Locale.ROOT);
        if (upper.contains("ULTIMATE")) return 0xFFD9A2FF;
        if (upper.contains("UNIQUE")) return 0xFFFFD16F;
        if (upper.contains("EXTRA")) return 0xFF7FD8FF;
        if (upper.contains("INTRINSIC")) return 0xFF98F1B8;
        if (upper.contains("RESIST")) return 0xFFB8C4D6;
        if (upper.contains("COMMON")) return PALETTE.textMain();
        return PALETTE.textMuted();
    }

    private static String prettyType(String type) {
        // Turns an enum-style type into a readable label: "EXTRA_SKILL" becomes "Extra skill"; an
        // empty type stays empty.
        String lower = type.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String compact(double value) {
        // Tiers by absolute value so negatives shorten too: 2,500,000 gives "2.5M", 12,345 gives
        // "12k", 1,234 gives "1.2k", and values under 1,000 are shown rounded with no decimals.
        double abs = Math.abs(value);
        if (abs >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000.0);
        if (abs >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
        if (abs >= 10_000) return String.format(Locale.ROOT, "%.0fk", value / 1_000.0);
        if (abs >= 1_000) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private static String oneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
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
