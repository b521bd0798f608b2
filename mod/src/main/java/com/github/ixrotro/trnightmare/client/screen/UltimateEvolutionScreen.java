/*
 * Draws a client-side container screen that lists evolution entries from the menu, shows the
 * selected entry's progress and checklist, and sends an evolve request for it. The search box
 * feeds rebuildFilter, which fills filteredEntries from menu.getEntries(), and the list, selection
 * and detail panels then read that subset. The chosen entry is kept as a skill id rather than an
 * index, and selectedEntry() looks it up again on each call. A click on the action button runs the
 * menu's button handler on the client, sends the same button index to the server, and stores a
 * short-lived pending animation. containerTick queues that animation if the player's open menu
 * changes before the countdown runs out. Everything else is layout arithmetic and animated
 * decoration driven by visualTime.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.client.event.UltimateEvolutionAnimationClient;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenu;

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
import org.lwjgl.glfw.GLFW;

/**
 * Implements GuiScaleFit.Sized by reporting the fixed frame size, and draws every panel at offsets
 * from frameX()/frameY() so the whole layout stays centred at any window size.
 */
public class UltimateEvolutionScreen extends AbstractNightmareFrameScreen<UltimateEvolutionMenu> implements GuiScaleFit.Sized {
    /**
     * Number of container ticks a pending local animation survives while this menu stays open; if
     * the menu does not change within that window, the animation is dropped.
     */
    private static final int LOCAL_ANIMATION_CONFIRM_TICKS = 8;
    /**
     * Shared colour set for the screen; code below reads it only through its accessors, so change
     * a colour here rather than at the draw calls.
     */
    private static final UiPalette PALETTE = new UiPalette(
            0xFF09070F,
            0xFFF2E2C6,
            0xFF955BFF,
            0xFF55D8FF,
            0xFFFFF8EF,
            0xFFD5C6B5,
            0xFF8D8398,
            0xFFFFC86D,
            0xFFFF8E8E,
            0xFFFFC56C
    );

    /**
     * Outer frame size in GUI pixels. The three panels (190 + 8 + 154 + 8 + 184) start 12 px in,
     * so they end at frame offset 556, inside the 560 width.
     */
    private static final int FRAME_WIDTH = 560;
    private static final int FRAME_HEIGHT = 316;
    /**
     * Panels start 50 px below the frame top and are 214 px tall. The footer starts 8 px after
     * them, at frame offset 272, and with its 40 px height it ends at 312 of 316.
     */
    private static final int PANEL_TOP = 50;
    private static final int PANEL_HEIGHT = 214;
    private static final int FOOTER_HEIGHT = 40;
    private static final int PANEL_GAP = 8;
    private static final int LIST_WIDTH = 190;
    private static final int CENTER_WIDTH = 154;
    private static final int DETAIL_WIDTH = 184;

    /**
     * Row and line metrics shared by the drawing code and the hit tests, so a change here moves
     * both the visuals and the clickable areas.
     */
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 20;
    /**
     * Rows drawn at once; scroll clamps use filteredEntries.size() - LIST_VISIBLE as the last
     * valid start index.
     */
    private static final int LIST_VISIBLE = 8;
    private static final int DETAIL_LINE_HEIGHT = 10;

    /**
     * Entries from the menu that pass the current search, in menu order. Indices into this list
     * are not menu indices; submitAction uses selectedMenuIndex() for that reason.
     */
    private final List<UltimateEvolutionMenu.EvolutionEntry> filteredEntries = new ArrayList<>();

    private EditBox searchField;
    /**
     * Kept across init() calls, so a resize recreates the search box with the same text and
     * filters the list again.
     */
    private String searchFilter = "";
    /**
     * Index in filteredEntries of the top visible row, always clamped to between 0 and max(0, size
     * - LIST_VISIBLE).
     */
    private int listStartIndex;
    /**
     * First wrapped checklist line shown; reset to 0 whenever the selection changes, and clamped
     * again on each detail render.
     */
    private int detailStartIndex;
    /**
     * Animation clock in ticks, set at the start of renderBg and read by the rotating rings,
     * spokes, dots and the sweep band.
     */
    private float visualTime;
    /**
     * Selection stored as a skill id so it survives filtering, scrolling and changes to the menu's
     * entry list; null means nothing is selected.
     */
    private ResourceLocation selectedSkillId;
    /**
     * Snapshot of the entry whose button was just pressed, waiting to be queued as a local
     * animation once the menu changes.
     */
    private PendingAnimation pendingLocalAnimation;
    /**
     * Remaining ticks for pendingLocalAnimation; counted down in containerTick.
     */
    private int pendingLocalAnimationTicks;

    public UltimateEvolutionScreen(UltimateEvolutionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // Each edit stores the text, jumps the list back to the top and rebuilds the filtered
        // list, so the view never points past the new, possibly shorter list.
        this.searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), searchFilter, value -> {
            this.searchFilter = value;
            this.listStartIndex = 0;
            this.rebuildFilter();
        }, PALETTE);
        this.addRenderableWidget(this.searchField);
        // Runs once on open and on every re-init so filteredEntries and the default selection
        // exist before the first frame.
        this.rebuildFilter();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Draws the action-button tooltip after the whole screen, so it appears above the panels.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Does nothing unless a button press left a pending animation and the client player
        // exists.
        if (this.pendingLocalAnimation == null || this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        // The player's open container is no longer this menu, for example because the server
        // closed or replaced it after the evolve request. The stored snapshot is then queued and
        // the pending state cleared, so it is queued at most once.
        if (this.minecraft.player.containerMenu != this.menu) {
            UltimateEvolutionAnimationClient.queueLocal(
                    this.pendingLocalAnimation.skillId(),
                    this.pendingLocalAnimation.skillName(),
                    this.pendingLocalAnimation.sourceSkillId(),
                    this.pendingLocalAnimation.sourceSkillIds(),
                    this.pendingLocalAnimation.sourceLabel()
            );
            this.pendingLocalAnimation = null;
            this.pendingLocalAnimationTicks = 0;
            return;
        }
        // Countdown while the menu is still open. With 8 ticks the animation is kept for 8 ticks,
        // and on the eighth it reaches 0 and is discarded unqueued.
        if (this.pendingLocalAnimationTicks > 0) {
            this.pendingLocalAnimationTicks--;
        }
        if (this.pendingLocalAnimationTicks <= 0) {
            this.pendingLocalAnimation = null;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        refreshSearchFieldTheme(this.searchField, PALETTE);
        // Adding partialTick to the player's integer tick count gives a smoothly increasing time
        // between ticks. Without a player, only the partial tick is used, so the animations barely
        // move.
        this.visualTime = this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount + partialTick : partialTick;
        // Drawing order matters: backdrop, then the frame, then the panel bodies, then text and
        // content. Each later fill paints over the earlier ones.
        this.renderTheaterBackdrop(graphics, this.frameX(), this.frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        this.drawTheaterFrame(graphics, this.frameX(), this.frameY(), FRAME_WIDTH, FRAME_HEIGHT);

        this.drawThemedPanel(graphics, this.listX(), this.panelY(), LIST_WIDTH, PANEL_HEIGHT, PALETTE.accentColor(), PALETTE.supportColor());
        this.drawThemedPanel(graphics, this.centerX(), this.panelY(), CENTER_WIDTH, PANEL_HEIGHT, this.currentAccentColor(), this.currentSupportGlow());
        this.drawThemedPanel(graphics, this.detailX(), this.panelY(), DETAIL_WIDTH, PANEL_HEIGHT, PALETTE.supportColor(), PALETTE.edgeColor());
        this.drawThemedPanel(graphics, this.footerX(), this.footerY(), FRAME_WIDTH - 24, FOOTER_HEIGHT, PALETTE.edgeColor(), PALETTE.supportColor());
        this.drawSearchFieldFrame(graphics, this.searchFieldX(), this.searchFieldY(), this.searchFieldWidth(), SEARCH_HEIGHT, PALETTE);

        // The header, hint, panel contents and footer read the current selection, so they are
        // drawn after the panel backgrounds that depend on its accent colour.
        this.renderHeader(graphics);

        this.renderSearchFieldHint(graphics, this.searchField, "Search", this.searchFieldWidth() - 8, PALETTE);

        this.renderListPanel(graphics, mouseX, mouseY);
        this.renderSelectionPanel(graphics);
        this.renderDetailPanel(graphics, mouseX, mouseY);
        this.renderFooter(graphics);
    }

    /**
     * Left empty so the default container title and inventory labels are not drawn over the custom
     * header.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Replaces the container tooltip. The only tooltip is the action button's text, which is the
     * action label when the entry is activatable and the status label otherwise.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        UltimateEvolutionMenu.EvolutionEntry selectedEntry = this.selectedEntry();
        if (selectedEntry == null) {
            return;
        }
        // Uses the same rectangle as drawEvolutionButton and mouseClicked (18 px tall), so hover,
        // tooltip and click always agree.
        if (this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18)) {
            graphics.renderTooltip(this.font, Component.literal(selectedEntry.activatable() ? selectedEntry.actionLabel() : selectedEntry.statusLabel()), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; every other button goes straight to the default
        // handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Clicks inside the search box go to the default handling, which focuses the box and
        // places the cursor.
        if (this.searchField != null && this.searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Any other left click drops focus from the search box, so keyPressed stops swallowing
        // keys.
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }

        // Row clicks take priority over the action button. A hit selects the row's entry by id and
        // scrolls the checklist back to the top.
        int listIndex = this.listIndexAt(mouseX, mouseY);
        if (listIndex >= 0) {
            this.selectedSkillId = this.filteredEntries.get(listIndex).skillId();
            this.detailStartIndex = 0;
            this.clickSound();
            return true;
        }

        // The button only reacts when the selected entry is activatable; on a disabled button the
        // click falls through to the default handling.
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        if (entry != null && entry.activatable() && this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18)) {
            this.clickSound();
            this.submitAction();
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Scrolling moves one row or one line per wheel event, whatever the wheel delta's size.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // A positive deltaY (wheel up) gives step -1 and moves toward the start of the list; a
        // negative one gives +1. A zero vertical delta is passed on.
        int step = deltaY > 0.0 ? -1 : (deltaY < 0.0 ? 1 : 0);
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        // The hit area is 6 px wider than the rows so it covers the scroll bar at listX + 180. The
        // rows themselves span listX + 8 to listX + 180.
        if (this.isMouseOverRect(mouseX, mouseY, this.listRowsX(), this.listRowsY(), this.listRowsWidth() + 6, ROW_HEIGHT * LIST_VISIBLE)) {
            // Example: with 12 filtered entries and 8 visible, the start index stays between 0 and
            // 4.
            this.listStartIndex = Mth.clamp(this.listStartIndex + step, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
            return true;
        }
        // The detail area scrolls by wrapped lines. Its limit is recomputed from the freshly built
        // lines, because wrapping and the selected entry both change the count.
        if (this.isMouseOverRect(mouseX, mouseY, this.detailTextX(), this.detailTextY(), this.detailTextWidth(), this.detailTextHeight())) {
            int visibleLines = this.visibleDetailLines();
            // Example: 20 wrapped lines with 15 visible (150 / 10) allow start indices 0 to 5.
            int maxStart = Math.max(0, this.buildRenderedDetailLines().size() - visibleLines);
            this.detailStartIndex = Mth.clamp(this.detailStartIndex + step, 0, maxStart);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box gets every key first, so editing keys such as backspace and arrows work
        // on it.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the box is focused, every other key except Escape is consumed here, so typed
        // letters never reach the container's own key handling. Escape still reaches the default
        // handling.
        if (this.searchField != null && this.searchField.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go to the search box first; only characters it rejects reach the default
     * handling.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return (this.searchField != null && this.searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    /**
     * Rebuilds filteredEntries from the menu's full list, then repairs the scroll position and the
     * selection to fit the new list.
     */
    private void rebuildFilter() {
        this.filteredEntries.clear();
        // Lower-cased with Locale.ROOT and trimmed. A null, empty or all-space filter matches
        // every entry.
        String needle = this.searchFilter == null ? "" : this.searchFilter.toLowerCase(Locale.ROOT).trim();
        for (UltimateEvolutionMenu.EvolutionEntry entry : this.menu.getEntries()) {
            // A non-blank needle keeps only entries for which matchesFilter finds it.
            if (!needle.isBlank() && !this.matchesFilter(entry, needle)) {
                continue;
            }
            this.filteredEntries.add(entry);
        }
        // Clamps the list start so the list still shows a full page when possible; an empty list
        // gives 0.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
        // With nothing left to show, the selection is cleared, so the selection and detail panels
        // show their empty states.
        if (this.filteredEntries.isEmpty()) {
            this.selectedSkillId = null;
            this.detailStartIndex = 0;
            return;
        }
        // The current selection is kept if it is still among the filtered entries; otherwise the
        // first visible entry becomes selected and the checklist scrolls back to the top.
        if (this.selectedSkillId == null || this.filteredEntries.stream().noneMatch(entry -> entry.skillId().equals(this.selectedSkillId))) {
            this.selectedSkillId = this.filteredEntries.get(0).skillId();
            this.detailStartIndex = 0;
        }
    }

    /**
     * Case-insensitive substring match against the display name, the route label or the full skill
     * id text. The needle must already be lower-cased by the caller.
     */
    private boolean matchesFilter(UltimateEvolutionMenu.EvolutionEntry entry, String needle) {
        return entry.displayName().toLowerCase(Locale.ROOT).contains(needle)
                || entry.routeLabel().toLowerCase(Locale.ROOT).contains(needle)
                || entry.skillId().toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Draws the title, a centred "ULTIMATE SKILL" pill (frame offset 280 - 52 = 228) and two
     * counter pills along the top right.
     */
    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(this.font, "ULTIMATE EVOLUTION", this.frameX() + 16, this.frameY() + 11, PALETTE.textMain(), false);
        this.drawStatusPill(graphics, this.frameX() + FRAME_WIDTH / 2 - 52, this.frameY() + 14, 104, 11, "ULTIMATE SKILL", withFixedAlpha(mixOpaque(PALETTE.supportColor(), 0xFF11151D, 0.82f), 68), PALETTE.supportColor(), PALETTE.textMuted());

        int ready = this.readyCount();
        int queued = this.queuedCount();
        int readyWidth = 64;
        int queuedWidth = 60;
        // Pills are laid out from the right edge. queuedX is frameX + 560 - 18 - 60 = frameX +
        // 482, and readyX is 482 - 64 - 6 = frameX + 412, so the two sit 6 px apart.
        int queuedX = this.frameX() + FRAME_WIDTH - 18 - queuedWidth;
        int readyX = queuedX - readyWidth - 6;
        this.drawStatusPill(graphics, readyX, this.frameY() + 14, readyWidth, 12, ready + " ready", withFixedAlpha(mixOpaque(PALETTE.warningColor(), 0xFF221910, 0.38f), 114), PALETTE.edgeColor(), PALETTE.textMain());
        this.drawStatusPill(graphics, queuedX, this.frameY() + 14, queuedWidth, 12, queued + " queued", withFixedAlpha(mixOpaque(PALETTE.accentColor(), 0xFF151127, 0.42f), 112), PALETTE.edgeColor(), PALETTE.textMain());
    }

    /**
     * Draws the list header, then up to LIST_VISIBLE rows starting at listStartIndex, each with a
     * condition pill and two text lines, then a scroll bar.
     */
    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        this.renderPanelHeader(graphics, this.listX(), this.panelY(), LIST_WIDTH, "Evolution Routes", this.filteredEntries.size() + " visible", PALETTE);
        if (this.filteredEntries.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("No active evolution routes"), this.listX() + LIST_WIDTH / 2, this.panelY() + 94, PALETTE.textMuted());
            graphics.drawCenteredString(this.font, Component.literal("Gain EP, mastery, or slots"), this.listX() + LIST_WIDTH / 2, this.panelY() + 106, PALETTE.textDim());
            return;
        }

        // The end index is capped by the list size, so a short last page draws only the rows that
        // exist.
        int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
        for (int i = this.listStartIndex; i < max; i++) {
            UltimateEvolutionMenu.EvolutionEntry entry = this.filteredEntries.get(i);
            // Row positions are relative to the first visible row; listIndexAt uses the same
            // formula for hit tests.
            int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            boolean selected = entry.skillId().equals(this.selectedSkillId);
            // Rows are 19 px tall inside a 20 px step, leaving a 1 px gap between them.
            boolean hovered = this.isMouseOverRect(mouseX, mouseY, this.listRowsX(), rowY, this.listRowsWidth(), 19);
            this.drawRouteRow(graphics, this.listRowsX(), rowY, this.listRowsWidth(), 19, selected, hovered, entry);
            // The pill shows met/total, or "--" when an entry reports no conditions. It takes its
            // fill and outline from the entry's status colour.
            this.drawStatusPill(graphics, this.listRowsX() + this.listRowsWidth() - 34, rowY + 3, 28, 10, entry.totalConditions() <= 0 ? "--" : (entry.metConditions() + "/" + entry.totalConditions()), withFixedAlpha(this.statusColor(entry.statusKind()), 68), this.statusColor(entry.statusKind()), PALETTE.textMain());
            graphics.drawString(this.font, this.truncateToWidth(entry.displayName(), this.listRowsWidth() - 44), this.listRowsX() + 6, rowY + 3, selected ? PALETTE.textMain() : PALETTE.supportColor(), false);
            graphics.drawString(this.font, this.truncateToWidth(entry.statusLabel() + " / " + entry.routeLabel(), this.listRowsWidth() - 12), this.listRowsX() + 6, rowY + 11, this.statusColor(entry.statusKind()), false);
        }
        this.drawScrollBar(graphics, this.listX() + LIST_WIDTH - 10, this.listRowsY(), ROW_HEIGHT * LIST_VISIBLE - 2, this.filteredEntries.size(), LIST_VISIBLE, this.listStartIndex, PALETTE);
    }

    /**
     * Draws the progress text and bar even with no selection, where both show 0%. The sigil, icon
     * card, title and status appear only when an entry is selected.
     */
    private void renderSelectionPanel(GuiGraphics graphics) {
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        this.renderPanelHeader(graphics, this.centerX(), this.panelY(), CENTER_WIDTH, "Progress", "", PALETTE);
        // The text and bar both come from progressPercent, so they always agree.
        graphics.drawString(this.font, this.truncateToWidth(this.progressTrackerText(entry), CENTER_WIDTH - 20), this.centerX() + 10, this.panelY() + 17, PALETTE.textMuted(), false);
        this.drawProgressBar(graphics, this.centerX() + 10, this.panelY() + 28, CENTER_WIDTH - 20, 6, this.progressRatio(entry), withFixedAlpha(this.currentAccentColor(), 216), PALETTE);
        // Returns after the placeholder text when nothing is selected, so no entry data is read
        // below this point.
        if (entry == null) {
            graphics.drawCenteredString(this.font, Component.literal("Select a route"), this.centerX() + CENTER_WIDTH / 2, this.panelY() + 98, PALETTE.textMuted());
            return;
        }

        ManasSkill skill = this.selectedSkill();
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        int accent = this.currentAccentColor();
        // Card geometry: a 94 × 76 box starting 30 px into the 154 px panel, with the sigil
        // centred on the panel's middle and the card's vertical centre.
        int cardX = this.centerX() + 30;
        int cardY = this.panelY() + 42;
        int cardW = CENTER_WIDTH - 60;
        int cardH = 76;
        int coreX = this.centerX() + CENTER_WIDTH / 2;
        int coreY = cardY + cardH / 2;

        this.renderManifestSigil(graphics, coreX, coreY, 36, accent);

        this.drawVerticalLabel(graphics, "ULTIMATE", this.centerX() + 11, this.panelY() + 42, 7, PALETTE.edgeColor());
        this.drawVerticalLabel(graphics, "SKILL", this.centerX() + CENTER_WIDTH - 11, this.panelY() + 58, 7, this.currentSupportGlow());
        this.drawFocusedCard(graphics, cardX, cardY, cardW, cardH, accent);

        // Centres the 32 px icon horizontally in the 94 px card (offset 31) and places it 22 px
        // below the card's top.
        int iconX = cardX + (cardW - 32) / 2;
        int iconY = cardY + 22;
        // With no icon resource, a "?" is drawn at the same spot instead.
        if (icon != null) {
            graphics.blit(icon, iconX, iconY, 0.0f, 0.0f, 32, 32, 32, 32);
        } else {
            graphics.drawCenteredString(this.font, Component.literal("?"), coreX, iconY + 12, PALETTE.textMain());
        }

        graphics.drawCenteredString(this.font, Component.literal("ULTIMATE SKILL"), coreX, this.panelY() + 126, PALETTE.textMuted());
        // The name is wrapped to the panel width minus 26 px, and at most two lines are drawn, 9
        // px apart; anything longer is cut off.
        List<String> titleLines = this.wrapPlainText(entry.displayName(), CENTER_WIDTH - 26);
        int titleY = this.panelY() + 138;
        for (int i = 0; i < Math.min(2, titleLines.size()); i++) {
            graphics.drawCenteredString(this.font, Component.literal(titleLines.get(i)), coreX, titleY + i * 9, PALETTE.textMain());
        }

        int infoY = this.panelY() + 160;
        this.drawStatusPill(graphics, this.centerX() + 26, infoY, CENTER_WIDTH - 52, 14, entry.statusLabel(), withFixedAlpha(mixOpaque(accent, 0xFF16121F, 0.44f), 116), PALETTE.edgeColor(), PALETTE.textMain());
        graphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth("Route / " + entry.routeLabel(), CENTER_WIDTH - 22)), coreX, infoY + 20, this.currentSupportGlow());
        graphics.drawCenteredString(this.font, Component.literal(entry.totalConditions() <= 0 ? "Checklist unavailable" : ("Checklist " + entry.metConditions() + " / " + entry.totalConditions())), coreX, infoY + 31, PALETTE.textMain());
    }

    /**
     * Draws the checklist lines from buildRenderedDetailLines with a tinted band behind each, a
     * scroll bar, and the action button at the bottom of the panel.
     */
    private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        this.renderPanelHeader(graphics, this.detailX(), this.panelY(), DETAIL_WIDTH, "Route Checklist", entry == null ? "no route selected" : entry.displayName(), PALETTE);
        if (entry == null) {
            graphics.drawCenteredString(this.font, Component.literal("No route selected"), this.detailX() + DETAIL_WIDTH / 2, this.panelY() + 98, PALETTE.textMuted());
            return;
        }

        List<DetailRenderLine> lines = this.buildRenderedDetailLines();
        int visible = this.visibleDetailLines();
        int maxStart = Math.max(0, lines.size() - visible);
        // Re-clamped on each frame because the line count can shrink when the menu's data or the
        // selection changes, which would leave an out-of-range start.
        this.detailStartIndex = Mth.clamp(this.detailStartIndex, 0, maxStart);

        int y = this.detailTextY();
        for (int i = this.detailStartIndex; i < Math.min(lines.size(), this.detailStartIndex + visible); i++) {
            DetailRenderLine line = lines.get(i);
            // Blank lines take up a line's height but get no band or text.
            if (line.text().isBlank()) {
                y += DETAIL_LINE_HEIGHT;
                continue;
            }
            // The row style is chosen by comparing the line's colour with the palette. Any line
            // coloured with accentColor gets the section band and any line coloured with
            // supportColor gets the sub-header band, whatever prefix produced it.
            boolean sectionHeader = line.color() == PALETTE.accentColor();
            boolean subHeader = line.color() == PALETTE.supportColor();
            int band = sectionHeader
                    ? withFixedAlpha(mixOpaque(PALETTE.accentColor(), 0xFF0E1217, 0.72f), 60)
                    : subHeader
                    ? withFixedAlpha(mixOpaque(PALETTE.supportColor(), 0xFF0E1217, 0.72f), 38)
                    : withFixedAlpha(mixOpaque(0xFF0B0F15, line.color(), 0.12f), 24);
            // The band runs 2 px beyond the text on each side and covers 9 of the 10 px line
            // height.
            graphics.fill(this.detailTextX() - 2, y - 1, this.detailTextX() + this.detailTextWidth() + 2, y + 8, band);
            graphics.drawString(this.font, this.truncateToWidth(line.text(), this.detailTextWidth()), this.detailTextX(), y, line.color(), false);
            y += DETAIL_LINE_HEIGHT;
        }
        this.drawScrollBar(graphics, this.detailX() + DETAIL_WIDTH - 8, this.detailTextY(), this.detailTextHeight(), lines.size(), visible, this.detailStartIndex, PALETTE);

        // Hover state drives the button's brighter look; the same rectangle is used for clicks and
        // the tooltip.
        boolean hovered = this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18);
        graphics.drawCenteredString(this.font, Component.literal("Manifestation control"), this.detailX() + DETAIL_WIDTH / 2, this.actionButtonY() - 10, PALETTE.textDim());
        this.drawEvolutionButton(graphics, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18, entry.activatable(), hovered, entry.activatable() ? entry.actionLabel() : entry.statusLabel(), PALETTE);
    }

    /**
     * Footer with counts over all menu entries, not just the filtered ones, plus fixed help text.
     */
    private void renderFooter(GuiGraphics graphics) {
        String metrics = "Ready " + this.readyCount() + " | Queued " + this.queuedCount() + " | Routes " + this.menu.getEntries().size();
        graphics.drawString(this.font, "NOTICE:", this.footerX() + 12, this.footerY() + 6, PALETTE.warningColor(), false);
        this.drawRightAlignedString(graphics, this.font, this.truncateToWidth(metrics, 184), this.footerX() + FRAME_WIDTH - 36, this.footerY() + 6, PALETTE.textMuted());
        graphics.drawString(this.font, this.truncateToWidth("Complete the checklist, then press the button to evolve.", 316), this.footerX() + 12, this.footerY() + 18, PALETTE.textMain(), false);
        // Wraps the help sentence but draws only its first wrapped line; the loop bound of 1 sets
        // that limit.
        List<String> bodyLines = this.wrapPlainText("Gain EP to update the tracking.", FRAME_WIDTH - 48);
        for (int i = 0; i < Math.min(1, bodyLines.size()); i++) {
            graphics.drawString(this.font, this.truncateToWidth(bodyLines.get(i), FRAME_WIDTH - 48), this.footerX() + 12, this.footerY() + 29 + i * 9, PALETTE.textMuted(), false);
        }
    }

    /**
     * Turns the selected entry's raw detail lines into wrapped, coloured lines. It is rebuilt on
     * each call, which happens every frame and on each detail scroll.
     */
    private List<DetailRenderLine> buildRenderedDetailLines() {
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        if (entry == null) {
            return List.of();
        }

        List<DetailRenderLine> lines = new ArrayList<>();
        // Blank input lines are kept as blank output lines, so they still take up a row.
        for (String raw : entry.detailLines()) {
            if (raw.isBlank()) {
                lines.add(new DetailRenderLine("", PALETTE.textMain()));
                continue;
            }

            int color = PALETTE.textMain();
            String body = raw;
            // A leading marker picks the colour and is then stripped. "# ", "> " and "! " are 2
            // characters and "[OK] " and "[NO] " are 5. For example, "[OK] Reach level" becomes
            // "Reach level" in the positive colour. Only the first matching marker is removed.
            if (raw.startsWith("# ")) {
                color = PALETTE.accentColor();
                body = raw.substring(2);
            } else if (raw.startsWith("> ")) {
                color = PALETTE.supportColor();
                body = raw.substring(2);
            } else if (raw.startsWith("! ")) {
                color = PALETTE.warningColor();
                body = raw.substring(2);
            } else if (raw.startsWith("[OK] ")) {
                color = PALETTE.positiveColor();
                body = raw.substring(5);
            } else if (raw.startsWith("[NO] ")) {
                color = PALETTE.negativeColor();
                body = raw.substring(5);
            }

            // Every wrapped piece of one input line keeps that line's colour, so one checklist
            // item can span several rows.
            for (String wrapped : this.wrapPlainText(body, this.detailTextWidth())) {
                lines.add(new DetailRenderLine(wrapped, color));
            }
        }
        return lines;
    }

    /**
     * Returns the filtered-list index of the visible row under the mouse, or -1. It uses the same
     * row geometry as renderListPanel.
     */
    private int listIndexAt(double mouseX, double mouseY) {
        int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
        for (int i = this.listStartIndex; i < max; i++) {
            int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            if (this.isMouseOverRect(mouseX, mouseY, this.listRowsX(), rowY, this.listRowsWidth(), 19)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the evolve request for the selected entry. It does nothing without a selection that is
     * still in the menu or without a client player and game mode.
     */
    private void submitAction() {
        // The button id is the entry's position in the menu's full list, not in filteredEntries,
        // so filtering does not change which entry is requested.
        int index = this.selectedMenuIndex();
        if (index < 0 || this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
            return;
        }
        // The entry is read before the local click runs, so the animation snapshot holds the
        // values from before the click.
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        // The menu's own button handler runs on the client first. If it rejects the index, nothing
        // is sent and no animation is stored.
        if (!this.menu.clickMenuButton(this.minecraft.player, index)) {
            return;
        }
        // Stores the snapshot and starts the countdown; containerTick queues it only if the menu
        // changes before the countdown ends.
        if (entry != null) {
            this.pendingLocalAnimation = new PendingAnimation(entry.skillId(), entry.displayName(), entry.sourceSkillId(), entry.sourceSkillIds(), entry.routeLabel());
            this.pendingLocalAnimationTicks = LOCAL_ANIMATION_CONFIRM_TICKS;
        }
        // Sends the same index to the server as a container button click.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, index);
    }

    /**
     * Looks the selected id up in the menu's full list, not the filtered one. It returns null when
     * nothing is selected or the id is no longer in the menu.
     */
    private UltimateEvolutionMenu.EvolutionEntry selectedEntry() {
        if (this.selectedSkillId == null) {
            return null;
        }
        for (UltimateEvolutionMenu.EvolutionEntry entry : this.menu.getEntries()) {
            if (entry.skillId().equals(this.selectedSkillId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Resolves the selected entry's id through the skill registry; returns null when there is no
     * selected entry.
     */
    private ManasSkill selectedSkill() {
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        return entry == null ? null : SkillAPI.getSkillRegistry().get(entry.skillId());
    }

    /**
     * Linear search for the selected id in the menu's full list; -1 means no selection or no
     * match.
     */
    private int selectedMenuIndex() {
        if (this.selectedSkillId == null) {
            return -1;
        }
        List<UltimateEvolutionMenu.EvolutionEntry> entries = this.menu.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).skillId().equals(this.selectedSkillId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts menu entries whose status kind is 1 or 2; the header and footer show this number as
     * "ready".
     */
    private int readyCount() {
        int count = 0;
        for (UltimateEvolutionMenu.EvolutionEntry entry : this.menu.getEntries()) {
            if (entry.statusKind() == 1 || entry.statusKind() == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts menu entries whose status kind is 3, shown as "queued".
     */
    private int queuedCount() {
        int count = 0;
        for (UltimateEvolutionMenu.EvolutionEntry entry : this.menu.getEntries()) {
            if (entry.statusKind() == 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps status kinds 1 to 4 to palette colours. Any other value, including 0 or negatives,
     * falls back to the muted text colour.
     */
    private int statusColor(int statusKind) {
        return switch (statusKind) {
            case 1 -> PALETTE.positiveColor();
            case 2 -> PALETTE.warningColor();
            case 3 -> PALETTE.accentColor();
            case 4 -> PALETTE.negativeColor();
            default -> PALETTE.textMuted();
        };
    }

    /**
     * Percentage of conditions met, from 0 to 100, for the progress text and bar.
     */
    private int progressPercent(UltimateEvolutionMenu.EvolutionEntry entry) {
        if (entry == null) {
            return 0;
        }
        // With no conditions, the result depends only on whether the entry can be activated: 100
        // if so, else 0.
        if (entry.totalConditions() <= 0) {
            return entry.activatable() ? 100 : 0;
        }
        // Rounded, then clamped so a met count above the total still gives 100. Example: 2 of 3
        // gives 66.67, which rounds to 67.
        return Mth.clamp(Math.round(entry.metConditions() * 100.0f / entry.totalConditions()), 0, 100);
    }

    /**
     * The same percentage as a 0 to 1 fraction for drawProgressBar; 67 becomes 0.67.
     */
    private float progressRatio(UltimateEvolutionMenu.EvolutionEntry entry) {
        return this.progressPercent(entry) / 100.0f;
    }

    private String progressTrackerText(UltimateEvolutionMenu.EvolutionEntry entry) {
        return this.progressPercent(entry) + "% -> 100% tracker";
    }

    /**
     * Status colour of the selected entry, or the warning colour with no selection. The centre
     * panel, route rows, buttons and backdrop all tint from it.
     */
    private int currentAccentColor() {
        UltimateEvolutionMenu.EvolutionEntry entry = this.selectedEntry();
        return entry == null ? PALETTE.warningColor() : this.statusColor(entry.statusKind());
    }

    /**
     * Blends the current accent with the palette's support colour, so the glow follows the
     * selection's status.
     */
    private int currentSupportGlow() {
        return mixOpaque(this.currentAccentColor(), PALETTE.supportColor(), 0.56f);
    }

    /**
     * Fills the whole screen, then draws static and animated decoration around a focus point at
     * the frame's horizontal centre, 133 px below its top.
     */
    private void renderTheaterBackdrop(GuiGraphics graphics, int frameX, int frameY, int frameWidth, int frameHeight) {
        graphics.fill(0, 0, this.width, this.height, 0xFF04060C);
        // Scanlines are 2 px tall every 4 px. Their alpha follows a sine wave in the row's y and
        // visualTime, so the pattern drifts.
        for (int yy = 0; yy < this.height; yy += 4) {
            float wave = (float) Math.sin(yy * 0.18f + this.visualTime / 9.5f);
            // The wave runs from -1 to 1, so (wave + 1) * 5 runs from 0 to 10 and the alpha stays
            // between 7 and 17.
            int alpha = 7 + Math.round((wave + 1.0f) * 5.0f);
            graphics.fill(0, yy, this.width, yy + 2, (alpha << 24) | 0x070a12);
        }

        int focusX = frameX + frameWidth / 2;
        int focusY = frameY + 133;
        int accent = this.currentAccentColor();
        // The grid extends 22 px beyond the frame on each side and 14 px above and below, so it
        // shows around the frame's edges.
        this.drawHudGrid(graphics, frameX - 22, frameY - 14, frameWidth + 44, frameHeight + 28, withFixedAlpha(PALETTE.supportColor(), 8), withFixedAlpha(PALETTE.edgeColor(), 16));
        this.drawSweepBand(graphics, frameX + 14, frameY + 54, frameWidth - 28, frameHeight - 94, withFixedAlpha(accent, 24));
        this.drawGlowSquare(graphics, focusX, focusY, 148, withFixedAlpha(PALETTE.warningColor(), 18));
        this.drawGlowSquare(graphics, focusX, focusY, 112, withFixedAlpha(this.currentSupportGlow(), 22));
        this.drawDiamondOutline(graphics, focusX, focusY, 122, 1, withFixedAlpha(PALETTE.warningColor(), 34), 0);
        this.drawDiamondOutline(graphics, focusX, focusY, 90, 1, withFixedAlpha(PALETTE.supportColor(), 24), 0);
        this.drawRing(graphics, focusX, focusY, 136, 1, withFixedAlpha(PALETTE.edgeColor(), 38), this.visualTime * 1.4, 0.44f);
        this.drawRing(graphics, focusX, focusY, 104, 1, withFixedAlpha(accent, 46), -this.visualTime * 1.9, 0.62f);
        this.drawRing(graphics, focusX, focusY, 82, 1, withFixedAlpha(PALETTE.supportColor(), 42), this.visualTime * 1.15, 0.56f);
        this.drawSpokes(graphics, focusX, focusY, 20, 142, this.visualTime * 1.2, 12, withFixedAlpha(PALETTE.warningColor(), 24));
        this.drawOrbitDots(graphics, focusX, focusY, 118, -this.visualTime * 1.5, withFixedAlpha(PALETTE.textMain(), 164));
        this.drawOrbitDots(graphics, focusX, focusY, 92, this.visualTime * 1.1, withFixedAlpha(this.currentSupportGlow(), 160));
        this.drawCrosshair(graphics, focusX, focusY, 176, withFixedAlpha(PALETTE.edgeColor(), 46));
        this.drawReticleNodes(graphics, focusX, focusY, 146, withFixedAlpha(PALETTE.textMain(), 150), withFixedAlpha(this.currentSupportGlow(), 120));

        this.drawGlowSquare(graphics, frameX + 72, frameY + 74, 54, withFixedAlpha(PALETTE.accentColor(), 18));
        this.drawGlowSquare(graphics, frameX + frameWidth - 78, frameY + 78, 62, withFixedAlpha(PALETTE.supportColor(), 16));
        this.drawGlowSquare(graphics, frameX + frameWidth - 116, frameY + frameHeight - 78, 58, withFixedAlpha(accent, 18));

        this.drawTelemetryColumn(graphics, frameX + 8, frameY + 58, frameHeight - 116, withFixedAlpha(PALETTE.supportColor(), 156), withFixedAlpha(PALETTE.edgeColor(), 136), true);
        this.drawTelemetryColumn(graphics, frameX + frameWidth - 9, frameY + 58, frameHeight - 116, withFixedAlpha(this.currentSupportGlow(), 156), withFixedAlpha(PALETTE.edgeColor(), 136), false);
    }

    /**
     * Builds the frame as nested fills inset by 2 px each step, plus coloured edges, two header
     * rule lines at y + 40 and y + 42, and decorative barcodes, ticks and corner markers.
     */
    private void drawTheaterFrame(GuiGraphics graphics, int x, int y, int w, int h) {
        // A translucent shadow 4 px larger than the frame on every side, drawn first so the opaque
        // frame covers its middle.
        graphics.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0x36000000);
        graphics.fill(x, y, x + w, y + h, 0xFF0A0F17);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF171E28);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF10151D);
        graphics.fill(x, y, x + w, y + 2, PALETTE.edgeColor());
        graphics.fill(x, y + h - 2, x + w, y + h, PALETTE.edgeColor());
        graphics.fill(x, y, x + 2, y + h, PALETTE.supportColor());
        graphics.fill(x + w - 2, y, x + w, y + h, PALETTE.supportColor());
        graphics.fill(x + 8, y + 40, x + w - 8, y + 41, PALETTE.supportColor());
        graphics.fill(x + 8, y + 42, x + w - 8, y + 43, withFixedAlpha(PALETTE.edgeColor(), 102));
        this.drawPanelCornerBrackets(graphics, x, y, w, h, PALETTE.edgeColor(), PALETTE.supportColor());
        this.drawEdgeBarcode(graphics, x + 18, y + 8, 34, false, PALETTE.edgeColor());
        this.drawEdgeBarcode(graphics, x + w - 54, y + 8, 34, false, PALETTE.edgeColor());
        this.drawEdgeBarcode(graphics, x + 18, y + h - 10, 34, false, PALETTE.supportColor());
        this.drawEdgeBarcode(graphics, x + w - 54, y + h - 10, 34, false, PALETTE.supportColor());
        this.drawEdgeBarcode(graphics, x + 8, y + 20, 28, true, PALETTE.supportColor());
        this.drawEdgeBarcode(graphics, x + w - 10, y + 20, 28, true, PALETTE.supportColor());
        this.drawFrameTicks(graphics, x + 14, y + 46, w - 28, true, withFixedAlpha(PALETTE.supportColor(), 110));
        this.drawFrameTicks(graphics, x + 14, y + h - 47, w - 28, true, withFixedAlpha(PALETTE.edgeColor(), 102));
        this.drawFrameTicks(graphics, x + 14, y + 52, h - 104, false, withFixedAlpha(PALETTE.supportColor(), 66));
        this.drawFrameTicks(graphics, x + w - 20, y + 52, h - 104, false, withFixedAlpha(PALETTE.edgeColor(), 66));
        this.drawFrameMarkers(graphics, x + 26, y + 26, x + w - 26, y + h - 26);
    }

    /**
     * Draws a panel with three layered fills, a top banner, a faint ruled grid and corner
     * brackets. primary and secondary tint the edges and grid, while the top and bottom edges
     * always use the palette edge colour.
     */
    private void drawThemedPanel(GuiGraphics graphics, int x, int y, int w, int h, int primary, int secondary) {
        int outer = withFixedAlpha(mixOpaque(0xFF090B10, primary, 0.08f), 240);
        int inner = withFixedAlpha(mixOpaque(0xFF10151D, secondary, 0.10f), 246);
        int deep = withFixedAlpha(mixOpaque(0xFF0D1118, primary, 0.06f), 248);
        int banner = withFixedAlpha(mixOpaque(primary, 0xFF171C25, 0.72f), 204);

        graphics.fill(x, y, x + w, y + h, outer);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, inner);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, deep);
        // The banner fills a 12 px strip (y + 4 to y + 16) behind the panel header text.
        graphics.fill(x + 4, y + 4, x + w - 4, y + 16, banner);
        graphics.fill(x, y, x + w, y + 1, PALETTE.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, PALETTE.edgeColor());
        graphics.fill(x, y, x + 1, y + h, secondary);
        graphics.fill(x + w - 1, y, x + w, y + h, secondary);
        // Faint horizontal rules every 6 px from y + 24 to 4 px above the bottom.
        for (int yy = y + 24; yy < y + h - 4; yy += 6) {
            graphics.fill(x + 4, yy, x + w - 4, yy + 1, withFixedAlpha(secondary, 6));
        }
        // Faint vertical rules every 16 px starting 10 px in.
        for (int xx = x + 10; xx < x + w - 6; xx += 16) {
            graphics.fill(xx, y + 18, xx + 1, y + h - 5, withFixedAlpha(primary, 4));
        }
        graphics.fill(x + 8, y + 20, x + w - 8, y + 21, withFixedAlpha(primary, 16));
        graphics.fill(x + 8, y + h - 14, x + w - 8, y + h - 13, withFixedAlpha(secondary, 16));
        this.drawPanelCornerBrackets(graphics, x, y, w, h, primary, secondary);
    }

    /**
     * Draws a grid every 12 px, including the far edges because of <=. Every third line, at
     * offsets that are multiples of 36, uses majorColor.
     */
    private void drawHudGrid(GuiGraphics graphics, int x, int y, int w, int h, int minorColor, int majorColor) {
        for (int xx = x; xx <= x + w; xx += 12) {
            // Example: offsets 0 and 36 are major lines, while 12 and 24 are minor.
            int color = ((xx - x) % 36 == 0) ? majorColor : minorColor;
            graphics.fill(xx, y, xx + 1, y + h, color);
        }
        for (int yy = y; yy <= y + h; yy += 12) {
            int color = ((yy - y) % 36 == 0) ? majorColor : minorColor;
            graphics.fill(x, yy, x + w, yy + 1, color);
        }
    }

    /**
     * Draws a soft horizontal band, 37 rows tall, that moves up and down within the rectangle; the
     * alpha of the passed colour sets its peak strength.
     */
    private void drawSweepBand(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        int rgb = color & 0x00FFFFFF;
        int alpha = color >>> 24;
        int bandRadius = 18;
        // Maps sin from -1..1 onto 0..h-1, so the band's centre sweeps over the whole height and
        // back as visualTime grows.
        int centerY = y + Math.round(((float) Math.sin(this.visualTime * 0.07f) + 1.0f) * 0.5f * Math.max(0, h - 1));

        for (int offset = -bandRadius; offset <= bandRadius; offset++) {
            // Quadratic falloff from the centre. With alpha 24, the centre row is 24, and row ±18
            // gives (1 - 18/19)² × 24 ≈ 0.07, which rounds to 0 and is skipped.
            float falloff = 1.0f - Math.abs(offset) / (float) (bandRadius + 1);
            int rowAlpha = Math.max(0, Math.round(alpha * falloff * falloff));
            if (rowAlpha <= 0) {
                continue;
            }
            int rowY = centerY + offset;
            // Rows outside the rectangle are skipped, so the band is clipped at the top and bottom
            // while its centre is near an edge.
            if (rowY < y || rowY >= y + h) {
                continue;
            }
            graphics.fill(x, rowY, x + w, rowY + 1, (rowAlpha << 24) | rgb);
        }
    }

    /**
     * Draws a 1 px vertical rail with ticks every 10 px and three square nodes. left decides
     * whether ticks and node stubs point right (true) or left (false) of the rail.
     */
    private void drawTelemetryColumn(GuiGraphics graphics, int x, int y, int height, int railColor, int tickColor, boolean left) {
        graphics.fill(x, y, x + 1, y + height, railColor);
        for (int offset = 0; offset < height; offset += 10) {
            // Ticks at multiples of 20 are 7 px long; the ones in between are 4 px.
            int len = (offset % 20 == 0) ? 7 : 4;
            if (left) {
                graphics.fill(x, y + offset, x + len, y + offset + 1, tickColor);
            } else {
                // On the right-hand column the tick ends on the rail and extends leftwards by len
                // pixels.
                graphics.fill(x - len + 1, y + offset, x + 1, y + offset + 1, tickColor);
            }
        }

        // Nodes sit 12 px from the top, at the midpoint and 16 px from the bottom, but no higher
        // than 12. For the frame's height of 200 they land at 12, 100 and 184.
        int[] nodeOffsets = new int[]{12, height / 2, Math.max(12, height - 16)};
        for (int nodeOffset : nodeOffsets) {
            int nodeY = y + nodeOffset;
            graphics.fill(x - 2, nodeY - 2, x + 3, nodeY + 3, railColor);
            if (left) {
                graphics.fill(x + 4, nodeY, x + 10, nodeY + 1, tickColor);
            } else {
                graphics.fill(x - 9, nodeY, x - 3, nodeY + 1, tickColor);
            }
        }
    }

    /**
     * Tick marks every 12 px along a span, pointing down when horizontal and right when vertical.
     * Ticks at multiples of 24 are 5 px long, the others 2 px.
     */
    private void drawFrameTicks(GuiGraphics graphics, int x, int y, int span, boolean horizontal, int color) {
        for (int offset = 0; offset < span; offset += 12) {
            int size = (offset % 24 == 0) ? 5 : 2;
            if (horizontal) {
                graphics.fill(x + offset, y, x + offset + 1, y + size, color);
            } else {
                graphics.fill(x, y + offset, x + size, y + offset + 1, color);
            }
        }
    }

    /**
     * Draws 13 px plus-shaped markers at the four corner points, using the edge tint for the top
     * pair and the support tint for the bottom pair.
     */
    private void drawFrameMarkers(GuiGraphics graphics, int left, int top, int right, int bottom) {
        int colorA = withFixedAlpha(PALETTE.edgeColor(), 128);
        int colorB = withFixedAlpha(PALETTE.supportColor(), 114);
        graphics.fill(left - 6, top, left + 6, top + 1, colorA);
        graphics.fill(left, top - 6, left + 1, top + 6, colorA);
        graphics.fill(right - 6, top, right + 6, top + 1, colorA);
        graphics.fill(right, top - 6, right + 1, top + 6, colorA);
        graphics.fill(left - 6, bottom, left + 6, bottom + 1, colorB);
        graphics.fill(left, bottom - 6, left + 1, bottom + 6, colorB);
        graphics.fill(right - 6, bottom, right + 6, bottom + 1, colorB);
        graphics.fill(right, bottom - 6, right + 1, bottom + 6, colorB);
    }

    /**
     * Eight 5 × 5 squares: four at the compass points of the radius and four on the diagonals at
     * half the radius in each axis, using integer division. With radius 146 the diagonal nodes sit
     * at ±73.
     */
    private void drawReticleNodes(GuiGraphics graphics, int centerX, int centerY, int radius, int majorColor, int minorColor) {
        int[][] nodes = new int[][]{
                {0, -radius},
                {radius, 0},
                {0, radius},
                {-radius, 0},
                {-radius / 2, -radius / 2},
                {radius / 2, -radius / 2},
                {radius / 2, radius / 2},
                {-radius / 2, radius / 2}
        };
        for (int i = 0; i < nodes.length; i++) {
            int[] node = nodes[i];
            // The first four entries, the compass points, use majorColor; the diagonal ones use
            // minorColor.
            int color = (i < 4) ? majorColor : minorColor;
            graphics.fill(centerX + node[0] - 2, centerY + node[1] - 2, centerX + node[0] + 3, centerY + node[1] + 3, color);
        }
    }

    /**
     * Four L-shaped brackets with 10 px arms, inset 4 px from each corner. The top two use primary
     * and the bottom two use secondary.
     */
    private void drawPanelCornerBrackets(GuiGraphics graphics, int x, int y, int w, int h, int primary, int secondary) {
        int len = 10;
        graphics.fill(x + 4, y + 4, x + 4 + len, y + 5, primary);
        graphics.fill(x + 4, y + 4, x + 5, y + 4 + len, primary);
        graphics.fill(x + w - 4 - len, y + 4, x + w - 4, y + 5, primary);
        graphics.fill(x + w - 5, y + 4, x + w - 4, y + 4 + len, primary);
        graphics.fill(x + 4, y + h - 5, x + 4 + len, y + h - 4, secondary);
        graphics.fill(x + 4, y + h - 4 - len, x + 5, y + h - 4, secondary);
        graphics.fill(x + w - 4 - len, y + h - 5, x + w - 4, y + h - 4, secondary);
        graphics.fill(x + w - 5, y + h - 4 - len, x + w - 4, y + h - 4, secondary);
    }

    /**
     * Draws bars whose lengths cycle through the pattern, with a 1 px gap after each. The last bar
     * is cut to fit the span.
     */
    private void drawEdgeBarcode(GuiGraphics graphics, int x, int y, int span, boolean vertical, int color) {
        int[] pattern = new int[]{1, 2, 3, 1, 4, 2, 1, 3, 2, 4, 1, 2};
        int cursor = 0;
        int index = 0;
        while (cursor < span) {
            // Example for span 34: bars of 1, 2, 3, 1, 4, 2, 1, 3, 2 and 4 bring the cursor to 33,
            // and an 11th bar of min(1, 1) = 1 ends it at 35.
            int size = Math.min(pattern[index % pattern.length], span - cursor);
            if (vertical) {
                graphics.fill(x, y + cursor, x + 2, y + cursor + size, color);
            } else {
                graphics.fill(x + cursor, y, x + cursor + size, y + 2, color);
            }
            // The cursor advances by the bar plus a 1 px gap, so the loop always moves forward and
            // ends.
            cursor += size + 1;
            index++;
        }
    }

    /**
     * Row background for one list entry, tinted by its status colour and changed by selection and
     * hover.
     */
    private void drawRouteRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hovered, UltimateEvolutionMenu.EvolutionEntry entry) {
        int accent = this.statusColor(entry.statusKind());
        // Selected beats hovered: a selected row under the mouse is still drawn with the selected
        // fill.
        int fill = selected
                ? withFixedAlpha(mixOpaque(PALETTE.edgeColor(), accent, 0.20f), 238)
                : hovered
                ? withFixedAlpha(mixOpaque(0xFF171E27, accent, 0.28f), 224)
                : withFixedAlpha(0xFF0F141C, 212);
        int inner = selected
                ? withFixedAlpha(mixOpaque(0xFF171E29, accent, 0.24f), 240)
                : withFixedAlpha(0xFF121721, 236);
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, inner);
        graphics.fill(x, y, x + w, y + 1, selected ? PALETTE.edgeColor() : withFixedAlpha(accent, 116));
        graphics.fill(x, y + h - 1, x + w, y + h, selected ? PALETTE.edgeColor() : withFixedAlpha(this.currentSupportGlow(), 116));
        // A 2 px stripe on the left edge shows the entry's status colour, or the edge colour when
        // the row is selected.
        graphics.fill(x, y, x + 2, y + h, selected ? PALETTE.edgeColor() : accent);
        graphics.fill(x + w - 2, y + 3, x + w - 1, y + h - 3, withFixedAlpha(PALETTE.supportColor(), selected ? 142 : 66));
    }

    /**
     * Layers glows, three rotating rings turning at different speeds and directions, spokes, two
     * dot orbits, a filled diamond and a crosshair around one centre, all sized from radius. With
     * radius 36 the rings sit at 54, 42 and 26.
     */
    private void renderManifestSigil(GuiGraphics graphics, int centerX, int centerY, int radius, int accent) {
        this.drawGlowSquare(graphics, centerX, centerY, radius + 18, withFixedAlpha(PALETTE.warningColor(), 22));
        this.drawGlowSquare(graphics, centerX, centerY, radius + 4, withFixedAlpha(this.currentSupportGlow(), 22));
        this.drawRing(graphics, centerX, centerY, radius + 18, 1, withFixedAlpha(PALETTE.edgeColor(), 42), this.visualTime * 1.8, 0.44f);
        this.drawRing(graphics, centerX, centerY, radius + 6, 1, withFixedAlpha(accent, 50), -this.visualTime * 2.1, 0.64f);
        this.drawRing(graphics, centerX, centerY, radius - 10, 1, withFixedAlpha(PALETTE.supportColor(), 48), this.visualTime * 1.3, 0.58f);
        this.drawSpokes(graphics, centerX, centerY, 12, radius + 22, this.visualTime * 1.25, 18, withFixedAlpha(PALETTE.warningColor(), 27));
        this.drawOrbitDots(graphics, centerX, centerY, radius + 8, -this.visualTime * 1.5, withFixedAlpha(PALETTE.textMain(), 162));
        this.drawOrbitDots(graphics, centerX, centerY, radius - 6, this.visualTime * 1.15, withFixedAlpha(this.currentSupportGlow(), 150));
        this.drawDiamondOutline(graphics, centerX, centerY, radius - 2, 2, withFixedAlpha(PALETTE.edgeColor(), 170), withFixedAlpha(accent, 24));
        this.drawCrosshair(graphics, centerX, centerY, radius + 28, withFixedAlpha(PALETTE.edgeColor(), 60));
    }

    /**
     * Card behind the skill icon. Its diamond radius is min(w, h)/2 - 10, which is 28 for the 94 ×
     * 76 card.
     */
    private void drawFocusedCard(GuiGraphics graphics, int x, int y, int w, int h, int accent) {
        int fill = withFixedAlpha(mixOpaque(0xFF080A0E, accent, 0.05f), 218);
        int inner = withFixedAlpha(0xFF11161E, 238);
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, inner);
        graphics.fill(x, y, x + w, y + 1, PALETTE.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, PALETTE.edgeColor());
        graphics.fill(x, y, x + 1, y + h, this.currentSupportGlow());
        graphics.fill(x + w - 1, y, x + w, y + h, this.currentSupportGlow());
        // The diamond is both outlined and filled, since its fill colour has a non-zero alpha.
        this.drawDiamondOutline(graphics, x + w / 2, y + h / 2, Math.min(w, h) / 2 - 10, 1, withFixedAlpha(PALETTE.edgeColor(), 148), withFixedAlpha(accent, 16));
    }

    /**
     * Draws the action button. When enabled it is tinted by the current accent and brightens on
     * hover; when disabled it uses fixed grey colours whatever the hover state.
     */
    private void drawEvolutionButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hovered, String text, UiPalette palette) {
        int accent = this.currentAccentColor();
        // On hover the accent-to-warning mix weight rises from 0.40 to 0.56 and the alpha from 212
        // to 238.
        int fill = enabled
                ? withFixedAlpha(mixOpaque(accent, palette.warningColor(), hovered ? 0.56f : 0.40f), hovered ? 238 : 212)
                : 0x9A444A58;
        int inner = enabled
                ? withFixedAlpha(mixOpaque(0xFF0D1016, accent, hovered ? 0.18f : 0.10f), 238)
                : 0xCC181C24;
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, inner);
        graphics.fill(x, y, x + w, y + 1, palette.edgeColor());
        graphics.fill(x, y + h - 1, x + w, y + h, enabled ? this.currentSupportGlow() : palette.textDim());
        graphics.fill(x, y, x + 1, y + h, palette.edgeColor());
        graphics.fill(x + w - 1, y, x + w, y + h, palette.edgeColor());
        graphics.fill(x + 6, y + 4, x + w - 6, y + 5, withFixedAlpha(palette.textMain(), enabled ? 34 : 16));
        graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, y + 5, enabled ? palette.textMain() : palette.textMuted());
    }

    /**
     * Draws concentric translucent squares shrinking by 8 px, so the overlap builds up toward the
     * centre into a soft glow.
     */
    private void drawGlowSquare(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int rgb = color & 0x00FFFFFF;
        int alpha = color >>> 24;
        // Example: radius 148 gives squares of half-size 148, 140, ... down to 4, 19 in total.
        for (int current = radius; current > 0; current -= 8) {
            // Alpha scales with each square's size relative to the outermost one, using integer
            // division, but never drops below 2. With alpha 18 and radius 148, the second square
            // gets 18 × 140 / 148 = 17.
            int scaledAlpha = Math.max(2, alpha * current / Math.max(1, radius));
            graphics.fill(centerX - current, centerY - current, centerX + current, centerY + current, (scaledAlpha << 24) | rgb);
        }
    }

    /**
     * Draws a ring as 120 small squares, one every 3°, with three bright lobes in the alpha that
     * rotate with rotation.
     */
    private void drawRing(GuiGraphics graphics, int centerX, int centerY, int radius, int thickness, int color, double rotation, float shimmerStrength) {
        int alpha = color >>> 24;
        int rgb = color & 0x00FFFFFF;
        // Each point is a square of side 2 × thickness + 1 centred on the rounded position on the
        // circle.
        for (double angle = 0.0; angle < 360.0; angle += 3.0) {
            double radians = Math.toRadians(angle);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            double phase = Math.toRadians(angle + rotation);
            // shimmer varies between 1 - shimmerStrength and 1. Using sin(3·phase) gives three
            // peaks around the circle, and rotation shifts them.
            float shimmer = 1.0f - shimmerStrength + (float) ((Math.sin(phase * 3.0) + 1.0) * 0.5 * shimmerStrength);
            // Alpha is floored at 24 and capped at 255, so a faint colour may be drawn stronger
            // than passed. For example, alpha 38 × 0.56 ≈ 21 becomes 24.
            int shadedAlpha = Math.max(24, Math.min(255, (int) (alpha * shimmer)));
            graphics.fill(px - thickness, py - thickness, px + thickness + 1, py + thickness + 1, (shadedAlpha << 24) | rgb);
        }
    }

    /**
     * Draws dotted spokes every stepDegrees, rotated by rotation. Step 12 gives 30 spokes and step
     * 18 gives 20.
     */
    private void drawSpokes(GuiGraphics graphics, int centerX, int centerY, int innerRadius, int outerRadius, double rotation, int stepDegrees, int color) {
        for (int angle = 0; angle < 360; angle += stepDegrees) {
            double radians = Math.toRadians(angle + rotation);
            // Dots every 4 px from innerRadius up to, but not including, outerRadius.
            for (int radius = innerRadius; radius < outerRadius; radius += 4) {
                int px = centerX + (int) Math.round(Math.cos(radians) * radius);
                int py = centerY + (int) Math.round(Math.sin(radians) * radius);
                graphics.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Twelve 3 × 3 dots 30° apart on a circle, rotated by rotation degrees.
     */
    private void drawOrbitDots(GuiGraphics graphics, int centerX, int centerY, int radius, double rotation, int color) {
        for (int i = 0; i < 12; i++) {
            double radians = Math.toRadians(rotation + i * 30.0);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    /**
     * Four 1 px arms reaching radius from the centre, leaving a 12 px gap around it, plus a 5 × 5
     * centre dot.
     */
    private void drawCrosshair(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        graphics.fill(centerX - radius, centerY, centerX - 12, centerY + 1, color);
        graphics.fill(centerX + 12, centerY, centerX + radius, centerY + 1, color);
        graphics.fill(centerX, centerY - radius, centerX + 1, centerY - 12, color);
        graphics.fill(centerX, centerY + 12, centerX + 1, centerY + radius, color);
        graphics.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, color);
    }

    /**
     * Draws a diamond, the set of points where |x| + |y| = radius, optionally filled inside, with
     * an outline thickness pixels thick that grows inward.
     */
    private void drawDiamondOutline(GuiGraphics graphics, int centerX, int centerY, int radius, int thickness, int edgeColor, int fillColor) {
        // The fill is skipped when fillColor has zero alpha, so callers pass 0 for an outline
        // only.
        if (fillColor >>> 24 > 0) {
            for (int offsetX = -radius + 1; offsetX < radius; offsetX++) {
                int reach = radius - Math.abs(offsetX);
                graphics.fill(centerX + offsetX, centerY - reach + 1, centerX + offsetX + 1, centerY + reach, fillColor);
            }
        }
        for (int layer = 0; layer < thickness; layer++) {
            int ringRadius = radius - layer;
            // For each column, the outline's top and bottom pixels sit at ±(ringRadius -
            // |offsetX|); each extra layer repeats this with a radius 1 px smaller.
            for (int offsetX = -ringRadius; offsetX <= ringRadius; offsetX++) {
                int reach = ringRadius - Math.abs(offsetX);
                graphics.fill(centerX + offsetX, centerY - reach, centerX + offsetX + 1, centerY - reach + 1, edgeColor);
                graphics.fill(centerX + offsetX, centerY + reach, centerX + offsetX + 1, centerY + reach + 1, edgeColor);
            }
        }
    }

    /**
     * Writes text one character per row, step pixels apart, starting at y.
     */
    private void drawVerticalLabel(GuiGraphics graphics, String text, int x, int y, int step, int color) {
        int drawY = y;
        for (char ch : text.toCharArray()) {
            // A space leaves an empty row but still moves down, so word gaps keep their height.
            if (ch == ' ') {
                drawY += step;
            } else {
                graphics.drawString(this.font, String.valueOf(ch), x, drawY, color, false);
                drawY += step;
            }
        }
    }

    /**
     * Centres the frame on the screen. With integer division, an odd leftover puts the extra pixel
     * on the right or bottom.
     */
    private int frameX() {
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return this.frameY() + PANEL_TOP;
    }

    /**
     * 8 px below the panels, matching the gap between columns.
     */
    private int footerY() {
        return this.panelY() + PANEL_HEIGHT + 8;
    }

    private int footerX() {
        return this.frameX() + 12;
    }

    private int listX() {
        return this.frameX() + 12;
    }

    /**
     * The centre column starts after the list width plus the gap, at frame offset 210; detailX
     * follows at 372.
     */
    private int centerX() {
        return this.listX() + LIST_WIDTH + PANEL_GAP;
    }

    private int detailX() {
        return this.centerX() + CENTER_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return this.listX() + 10;
    }

    private int searchFieldY() {
        return this.panelY() + 24;
    }

    private int searchFieldWidth() {
        return LIST_WIDTH - 20;
    }

    /**
     * Row area inside the list panel. It starts 48 px below the panel top, below the header and
     * search box, and 8 rows × 20 px end at 208 of 214.
     */
    private int listRowsX() {
        return this.listX() + 8;
    }

    /**
     * Must stay in step with listIndexAt and the scroll hit area, which all take their positions
     * from this value.
     */
    private int listRowsY() {
        return this.panelY() + 48;
    }

    /**
     * 172 px wide, so rows end at listX + 180 where the scroll bar is drawn.
     */
    private int listRowsWidth() {
        return LIST_WIDTH - 18;
    }

    private int detailTextX() {
        return this.detailX() + 10;
    }

    private int detailTextY() {
        return this.panelY() + 28;
    }

    private int detailTextWidth() {
        return DETAIL_WIDTH - 20;
    }

    /**
     * Fixed height of the checklist area, from panel offset 28 to 178. It ends where the
     * "Manifestation control" label sits, 10 px above the button.
     */
    private int detailTextHeight() {
        return 150;
    }

    /**
     * 150 / 10 gives 15 visible lines; the max keeps the result at least 1.
     */
    private int visibleDetailLines() {
        return Math.max(1, this.detailTextHeight() / DETAIL_LINE_HEIGHT);
    }

    private int actionButtonX() {
        return this.detailX() + 10;
    }

    /**
     * 26 px above the panel bottom; with its 18 px height the button ends 8 px above the panel
     * edge.
     */
    private int actionButtonY() {
        return this.panelY() + PANEL_HEIGHT - 26;
    }

    private int actionButtonWidth() {
        return DETAIL_WIDTH - 20;
    }

    /**
     * One wrapped checklist row with its display colour; renderDetailPanel picks the row's band
     * style by comparing this colour with the palette.
     */
    private record DetailRenderLine(String text, int color) {
    }

    /**
     * Reports the frame's fixed size through GuiScaleFit.Sized.
     */
    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }

    /**
     * Values copied from the pressed entry for UltimateEvolutionAnimationClient.queueLocal; the
     * route label is passed as the source label.
     */
    private record PendingAnimation(ResourceLocation skillId, String skillName, String sourceSkillId,
                                    List<String> sourceSkillIds, String sourceLabel) {
    }
}
