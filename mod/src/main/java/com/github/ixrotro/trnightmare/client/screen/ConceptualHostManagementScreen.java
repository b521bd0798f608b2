/*
 * Drives a three-panel host-management screen over a ConceptualHostManagementMenu: a searchable
 * skill list, a focus card for the selected skill, and an action panel whose buttons send encoded
 * action ids to the server as RequestHostManagementMenuActionPacket. Skill data is always read
 * from menu.getEntries(); the screen keeps only skill ids (selected, boosted, merged, studied)
 * plus a filtered copy rebuilt by rebuildFilter, and resolves entries by id each time it needs
 * one. Divine Wisdom menus add a Loan button, an energy-mode cycle and a third button row, which
 * also moves the action text down. The Study button opens a modal orb-clicking round that
 * containerTick advances on wall-clock time. Its result is sent as a half-point reward and
 * mirrored in localStudyBonus, so mastery shown on screen rises before the menu reports anything
 * new. Toggles such as optimizeSelected and energyMode change locally before sending and are
 * restored if sending reports failure.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode;
import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreHostManagementMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestHostManagementMenuActionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * Shared host-management screen for the conceptual and Divine Wisdom host menus.
 */
public class ConceptualHostManagementScreen<M extends ConceptualHostManagementMenu>
        extends AbstractNightmareFrameScreen<M>
        implements GuiScaleFit.Sized {
    /**
     * Colour set handed to every shared drawing helper from the base screen. Panels, pills and
     * text take their colours from it, except the study-orb colours and the fixed modal fills
     * below.
     */
    private static final UiPalette PALETTE = new UiPalette(
            0xFF09070F,
            0xFFF0E6FF,
            0xFF8B5DFF,
            0xFF59C9FF,
            0xFFFFFAFF,
            0xFFD0C3E8,
            0xFF8B839C,
            0xFFA9F1D5,
            0xFFFF808A,
            0xFFFFD27B
    );

    /**
     * Frame and panel geometry in GUI pixels. From frameX()+12 the list panel is 188 wide, then an
     * 8 gap, the centre panel 164, another 8 gap and the right panel 160, so the right panel ends
     * at frameX()+540 inside the 544 frame. Rows are spaced 20 apart but drawn 19 tall, leaving a
     * one-pixel gap, and the 8 visible rows fill 160 pixels from 28 below the panel top.
     */
    private static final int FRAME_WIDTH = 544;
    private static final int FRAME_HEIGHT = 316;
    private static final int PANEL_TOP = 50;
    private static final int PANEL_HEIGHT = 208;
    private static final int FOOTER_HEIGHT = 42;
    private static final int PANEL_GAP = 8;
    private static final int LIST_WIDTH = 188;
    private static final int CENTER_WIDTH = 164;
    private static final int RIGHT_WIDTH = 160;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 20;
    private static final int LIST_VISIBLE = 8;
    private static final int BUTTON_WIDTH = 62;
    private static final int BUTTON_HEIGHT = 16;
    /**
     * Study modal size; unlike the panels, the modal is centred on the whole screen rather than on
     * the frame.
     */
    private static final int STUDY_MODAL_WIDTH = 332;
    private static final int STUDY_MODAL_HEIGHT = 214;
    /**
     * Study timing uses wall-clock milliseconds. A spawn is attempted every 320 to 580 ms (the
     * minimum plus 0..variance inclusive), each orb lives 1600 to 2900 ms inclusive, and no more
     * than STUDY_MAX_ORBS orbs are on the board at once.
     */
    private static final int STUDY_MAX_ORBS = 8;
    private static final long STUDY_SPAWN_MIN_MILLIS = 320L;
    private static final long STUDY_SPAWN_VARIANCE_MILLIS = 260L;
    private static final long STUDY_ORB_MIN_LIFETIME = 1600L;
    private static final long STUDY_ORB_MAX_LIFETIME = 2900L;
    /**
     * Shell and inner colours per orb type. Each orb is drawn as a shell disc with a disc two
     * pixels smaller in the inner colour on top of it.
     */
    private static final int STUDY_BLUE = 0xFF78DAFF;
    private static final int STUDY_BLUE_INNER = 0xFFEAF8FF;
    private static final int STUDY_RED = 0xFFFF5E72;
    private static final int STUDY_RED_INNER = 0xFFFFE0E5;
    private static final int STUDY_GOLD = 0xFFFFD86E;
    private static final int STUDY_GOLD_INNER = 0xFFFFF5D2;
    private static final int STUDY_SILVER = 0xFFDCE5F4;
    private static final int STUDY_SILVER_INNER = 0xFFF8FBFF;
    // One in this many rolls yields a silver or gold orb.
    private static final int STUDY_RARE_ROLLS = 11;

    /**
     * Menu entries that match the current search text, kept in menu order. Indices from
     * listIndexAt and listStartIndex refer to this list, not to menu.getEntries().
     */
    private final List<ConceptualHostManagementMenu.SkillEntry> filteredEntries = new ArrayList<>();
    /**
     * Client-side mastery gained from study rewards already sent, keyed by skill id.
     * displayedMastery adds it to the entry's mastery, and applyLocalStudyGain caps each value at
     * the entry's remaining headroom.
     */
    private final Map<String, Double> localStudyBonus = new HashMap<>();
    /**
     * Single source for orb type, radius, position, lifetime and spawn delay.
     */
    private final Random studyRandom = new Random();
    /**
     * Orbs currently on the board, oldest first. Clicks test them in this order and remove the
     * first one hit.
     */
    private final List<StudyOrb> studyOrbs = new ArrayList<>();
    /**
     * Read once from the menu. When false, every action button is drawn disabled, tooltips and
     * texts switch to observation wording, and handleActionClick rejects every action.
     */
    private final boolean hostActionsEnabled;

    /**
     * Recreated on every init(), so it is null only before the first init. The null checks in the
     * input handlers cover that window.
     */
    private EditBox searchField;
    private String searchFilter = "";
    /**
     * Stored as an id rather than an entry so the selection survives refiltering. The entry is
     * looked up again with entryById wherever it is needed.
     */
    private String selectedSkillId;
    /**
     * Ids this screen treats as boosted and merged. They are seeded from the entry flags in the
     * constructor and overwritten as soon as the matching action is sent, so at most one skill
     * shows as boosted and one as merged.
     */
    private String boostSkillId;
    private String mergeSkillId;
    /**
     * Flipped on click before the packet is built so the packet carries the new state. It is
     * restored if sending reports failure.
     */
    private boolean optimizeSelected;
    // Local copy of the energy mode so the mode button updates immediately on click.
    private EnergyOptimizationMode energyMode = EnergyOptimizationMode.MAGICULE;
    /**
     * Index of the first visible list row, kept within 0..max(0, filteredEntries.size() -
     * LIST_VISIBLE). With 11 filtered entries it ranges from 0 to 3.
     */
    private int listStartIndex;
    /**
     * First visible line of the action-text block. It is reset when a row is selected and clamped
     * every frame in renderActionText.
     */
    private int actionTextScroll;
    /**
     * Animation clock in ticks plus partial tick, refreshed in renderBg and passed to the backdrop
     * renderer.
     */
    private float visualTime;
    /**
     * While true, the study modal takes every left click, key, typed character and scroll, and the
     * tooltip and tick logic serve it alone.
     */
    private boolean studyOverlayOpen;
    /**
     * Set just before the reward packet goes out. It blocks a second cash-out and freezes orb
     * spawning and expiry until the overlay is opened again.
     */
    private boolean studyActionSubmitted;
    /**
     * Skill id captured when the overlay opens; the reward is sent for this id's menu index, not
     * for whatever is selected in the list.
     */
    private String studyOverlaySkillId;
    /**
     * System.currentTimeMillis value at which the next orb spawn becomes due.
     */
    private long nextStudySpawnAt;
    /**
     * Safe-orb clicks in the current round, one counter per colour. Each count sets its own
     * colour's multiplier in studyMultiplier.
     */
    private int blueOrbClicks;
    private int goldOrbClicks;
    private int silverOrbClicks;

    /**
     * Copies the host-action flag, the optimize state and, for Divine Wisdom menus, the energy
     * mode from the menu. It then seeds the boosted and merged ids from the entry flags; if
     * several entries carry a flag, the last one in menu order wins.
     */
    public ConceptualHostManagementScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.hostActionsEnabled = menu.supportsHostActions();
        this.optimizeSelected = menu.isOptimizeSelected();
        if (menu instanceof DivineWisdomCoreHostManagementMenu divineMenu) {
            this.energyMode = divineMenu.getEnergyMode();
        }
        for (ConceptualHostManagementMenu.SkillEntry entry : menu.getEntries()) {
            if (entry.boosted()) {
                this.boostSkillId = entry.skillId();
            }
            if (entry.merged()) {
                this.mergeSkillId = entry.skillId();
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // The search box is rebuilt on every init, for example after a resize, and starts from the
        // saved searchFilter so typed text is kept. Its responder stores the text, scrolls the
        // list back to the top and refilters.
        this.searchField = createSearchField(
                searchFieldX(),
                searchFieldY(),
                searchFieldWidth(),
                this.searchFilter,
                value -> {
                    this.searchFilter = value;
                    this.listStartIndex = 0;
                    rebuildFilter();
                },
                PALETTE
        );
        this.addRenderableWidget(this.searchField);

        // Runs after the widget exists so the filtered list and a default selection are ready for
        // the first frame, even with an empty search.
        rebuildFilter();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Orb spawning and expiry run only while the modal is open. They read the system clock, so
        // the spawn rate does not depend on the tick rate.
        if (this.studyOverlayOpen) {
            tickStudyMinigame();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Called after the full render so the tooltip draws over the panels and the study overlay.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Reapplies the palette to the search box before anything is drawn each frame.
        refreshSearchFieldTheme(this.searchField, PALETTE);

        // Uses the player's tick count plus the partial tick for smooth animation, and falls back
        // to the partial tick alone when there is no client player.
        this.visualTime = this.minecraft != null && this.minecraft.player != null
                ? this.minecraft.player.tickCount + partialTick
                : partialTick;

        renderBackdrop(graphics, this.visualTime, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);

        // Panel backgrounds come first and content is drawn over them. The footer panel spans
        // FRAME_WIDTH - 24 = 520 pixels.
        drawPanel(graphics, listX(), panelY(), LIST_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, centerX(), panelY(), CENTER_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, rightX(), panelY(), RIGHT_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, footerX(), footerY(), FRAME_WIDTH - 24, FOOTER_HEIGHT, PALETTE);
        drawSearchFieldFrame(graphics, searchFieldX(), searchFieldY(), searchFieldWidth(), SEARCH_HEIGHT, PALETTE);

        renderHeader(graphics);
        renderSearchFieldHint(graphics, this.searchField, "Search", searchFieldWidth() - 8, PALETTE);
        renderListPanel(graphics, mouseX, mouseY);
        renderFocusPanel(graphics);
        renderActionPanel(graphics, mouseX, mouseY);
        renderFooter(graphics);

        // The overlay is drawn last, after a translucent full-screen fill that dims everything
        // beneath it.
        if (this.studyOverlayOpen) {
            graphics.fill(0, 0, this.width, this.height, 0x9A03020A);
            renderStudyOverlay(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The background renderer owns the label layout in this screen.
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // While the modal is open, only its two button tooltips can appear; their rectangles match
        // those in renderStudyOverlay and handleStudyOverlayClick. The early return keeps
        // action-panel tooltips from showing through the modal.
        if (this.studyOverlayOpen) {
            if (isMouseOverRect(mouseX, mouseY, studyRedeemButtonX(), studyButtonsY(), 104, 18)) {
                graphics.renderTooltip(this.font, Component.literal("Cash out the current payout"), mouseX, mouseY);
            } else if (isMouseOverRect(mouseX, mouseY, studyCloseButtonX(), studyButtonsY(), 78, 18)) {
                graphics.renderTooltip(this.font, Component.literal("Close the study board"), mouseX, mouseY);
            }
            return;
        }

        // Tooltips also show over disabled buttons. With host actions off, actionTooltip gives
        // every id the same explanation.
        int action = actionButtonAt(mouseX, mouseY);
        if (action < 0) {
            return;
        }

        Component tooltip = actionTooltip(action);
        graphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks get custom handling; any other button goes straight to the base screen.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // With the modal open, the overlay handler consumes nearly every click. Only a cash-out
        // that cannot be sent returns false and lets the base screen see it.
        if (this.studyOverlayOpen) {
            return handleStudyOverlayClick(mouseX, mouseY) || super.mouseClicked(mouseX, mouseY, button);
        }

        // Clicks on the search box reach the widget through the base handler so it can take focus.
        // Any other left click removes focus first, so later keys are not typed into the box.
        if (this.searchField != null && this.searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }

        // Selecting a row also resets the action-text scroll, because the text length differs from
        // skill to skill.
        int listIndex = listIndexAt(mouseX, mouseY);
        if (listIndex >= 0) {
            this.selectedSkillId = this.filteredEntries.get(listIndex).skillId();
            this.actionTextScroll = 0;
            clickSound();
            return true;
        }

        // Action ids are dispatched even for buttons drawn disabled; handleActionClick rechecks
        // eligibility and returns false when the action cannot run.
        int action = actionButtonAt(mouseX, mouseY);
        if (action >= 0) {
            return handleActionClick(action);
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (this.studyOverlayOpen) {
            return true;
        }

        // A positive deltaY moves the view one step toward the start and a negative one a step
        // toward the end. A zero delta is passed on unchanged.
        int step = deltaY > 0.0D ? -1 : deltaY < 0.0D ? 1 : 0;
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }

        // The hit area is widened by 6 pixels to include the scroll bar. The start index is
        // clamped so the last page stays full whenever there are more than LIST_VISIBLE entries.
        if (isMouseOverRect(mouseX, mouseY, listRowsX(), listRowsY(), listRowsWidth() + 6, LIST_VISIBLE * ROW_HEIGHT)) {
            this.listStartIndex = Mth.clamp(this.listStartIndex + step, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
            return true;
        }

        // The action text is rebuilt here only to count its lines. The scroll is consumed only
        // when that count exceeds the visible lines; otherwise the event falls through.
        if (isMouseOverRect(mouseX, mouseY, actionTextX(), actionTextY(), actionTextWidth() + 8, actionTextHeight())) {
            int maxScroll = Math.max(0, buildActionTextLines(selectedEntry()).size() - actionTextVisibleLines());
            if (maxScroll > 0) {
                this.actionTextScroll = Mth.clamp(this.actionTextScroll + step, 0, maxScroll);
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.studyOverlayOpen) {
            // Key code 256 is GLFW's Escape. Here it closes only the modal, not the whole screen,
            // and every other key is swallowed while the modal is open.
            if (keyCode == 256) {
                closeStudyOverlay();
                return true;
            }
            return true;
        }

        // Keys the search box handles are consumed. While the box has focus, every other key
        // except Escape is consumed too, so letters typed into it are not also read as base-screen
        // shortcuts, while Escape can still close the screen.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (this.searchField != null && this.searchField.isFocused() && keyCode != 256) {
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters are dropped while the modal is open; otherwise the search box gets the
        // first chance at them.
        if (this.studyOverlayOpen) {
            return true;
        }

        return (this.searchField != null && this.searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    private void rebuildFilter() {
        this.filteredEntries.clear();

        // Matches the lowercased, trimmed search text as a substring of either the display name or
        // the skill id. A blank search keeps every entry.
        String needle = this.searchFilter == null ? "" : this.searchFilter.toLowerCase(Locale.ROOT).trim();
        for (ConceptualHostManagementMenu.SkillEntry entry : this.menu.getEntries()) {
            if (!needle.isBlank()
                    && !entry.displayName().toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.skillId().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            this.filteredEntries.add(entry);
        }

        // Clamps the scroll start to the new list size so a shorter result list never starts past
        // its last page.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
        if (this.filteredEntries.isEmpty()) {
            this.selectedSkillId = null;
            return;
        }

        // Keeps the current selection only if it survived the filter, and otherwise selects the
        // first match. An empty result clears the selection above, which blanks the focus panel
        // and the skill part of the action text.
        if (this.selectedSkillId == null
                || this.filteredEntries.stream().noneMatch(entry -> entry.skillId().equals(this.selectedSkillId))) {
            this.selectedSkillId = this.filteredEntries.get(0).skillId();
        }
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(this.font, "HOST MANAGEMENT", frameX() + 16, frameY() + 12, PALETTE.textMain(), false);
        // Host name upper-cased, truncated to 150 pixels and right-aligned 18 pixels inside the
        // frame edge.
        drawRightAlignedString(
                graphics,
                this.font,
                truncateToWidth(this.menu.getHostName().toUpperCase(Locale.ROOT), 150),
                frameX() + FRAME_WIDTH - 18,
                frameY() + 12,
                PALETTE.textMain()
        );
        // Pill fills use a fixed alpha of 70 so the state colour tints the pill rather than
        // covering it. The link state comes from the menu, while the optimize pill reflects the
        // local flag.
        drawStatusPill(
                graphics,
                frameX() + FRAME_WIDTH - 148,
                frameY() + 23,
                66,
                11,
                this.menu.isHostModeActive() ? "HOSTED" : "UNLINKED",
                withFixedAlpha(this.menu.isHostModeActive() ? PALETTE.positiveColor() : PALETTE.negativeColor(), 70),
                PALETTE.edgeColor(),
                PALETTE.textMain()
        );
        drawStatusPill(
                graphics,
                frameX() + FRAME_WIDTH - 76,
                frameY() + 23,
                58,
                11,
                this.optimizeSelected ? "OPT ON" : "OPT OFF",
                withFixedAlpha(this.optimizeSelected ? PALETTE.accentColor() : PALETTE.textDim(), 70),
                PALETTE.edgeColor(),
                PALETTE.textMain()
        );
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, listX(), panelY(), LIST_WIDTH, "Host Skill List", this.filteredEntries.size() + " tracked", PALETTE);

        if (this.filteredEntries.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("No host skills found"), listX() + (LIST_WIDTH / 2), panelY() + 98, PALETTE.textMuted());
        } else {
            // Draws rows from listStartIndex up to LIST_VISIBLE of them. Row i sits (i -
            // listStartIndex) * 20 below listRowsY(), the same arithmetic listIndexAt uses for hit
            // testing.
            int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
            for (int i = this.listStartIndex; i < max; i++) {
                ConceptualHostManagementMenu.SkillEntry entry = this.filteredEntries.get(i);
                int rowY = listRowsY() + ((i - this.listStartIndex) * ROW_HEIGHT);
                boolean selected = entry.skillId().equals(this.selectedSkillId);
                boolean hovered = isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowsWidth(), 19);

                drawRow(graphics, listRowsX(), rowY, listRowsWidth(), 19, selected, hovered, PALETTE);
                // The ratio pill switches to the positive colour once displayed mastery, local
                // study bonus included, reaches the maximum.
                int ratioPillColor = displayedMastery(entry) >= entry.maxMastery()
                        ? PALETTE.positiveColor()
                        : PALETTE.supportColor();
                drawStatusPill(
                        graphics,
                        listRowsX() + listRowsWidth() - 38,
                        rowY + 3,
                        32,
                        10,
                        masteryRatioLabel(entry),
                        withFixedAlpha(ratioPillColor, 66),
                        ratioPillColor,
                        PALETTE.textMain()
                );
                // The name is truncated to leave 48 pixels on the right for the ratio pill.
                graphics.drawString(
                        this.font,
                        truncateToWidth(entry.displayName(), listRowsWidth() - 48),
                        listRowsX() + 6,
                        rowY + 3,
                        selected ? PALETTE.textMain() : PALETTE.supportColor(),
                        false
                );

                String supportLine = entrySupportLine(entry);
                graphics.drawString(
                        this.font,
                        truncateToWidth(supportLine, listRowsWidth() - 12),
                        listRowsX() + 6,
                        rowY + 11,
                        entrySupportColor(entry),
                        false
                );
            }

            // The scroll bar covers 8 rows × 20 − 2 = 158 pixels and receives the total, visible
            // and start counts to size and place its thumb.
            drawScrollBar(graphics, listX() + LIST_WIDTH - 10, listRowsY(), ROW_HEIGHT * LIST_VISIBLE - 2, this.filteredEntries.size(), LIST_VISIBLE, this.listStartIndex, PALETTE);
        }
    }

    private void renderFocusPanel(GuiGraphics graphics) {
        ConceptualHostManagementMenu.SkillEntry entry = selectedEntry();
        renderPanelHeader(graphics, centerX(), panelY(), CENTER_WIDTH, "Host Skill", entry == null ? "no selection" : entry.displayName(), PALETTE);

        if (entry == null) {
            graphics.drawCenteredString(this.font, Component.literal("Select a host skill"), centerX() + (CENTER_WIDTH / 2), panelY() + 98, PALETTE.textMuted());
            return;
        }

        // The icon card is 92×76; the 32-pixel icon is centred horizontally ((92 − 32) / 2 = 30)
        // and placed 20 pixels down.
        int iconCardX = centerX() + 36;
        int iconCardY = panelY() + 36;
        int iconCardW = 92;
        int iconCardH = 76;
        drawFocusedCard(graphics, iconCardX, iconCardY, iconCardW, iconCardH, currentAccent(entry));
        renderSkillIcon(graphics, entry, iconCardX + ((iconCardW - 32) / 2), iconCardY + 20);
        graphics.drawCenteredString(this.font, Component.literal("Skill Focus"), centerX() + (CENTER_WIDTH / 2), panelY() + 121, PALETTE.textMuted());
        // Only the first two wrapped lines of the name are drawn.
        List<String> nameLines = wrapPlainText(entry.displayName(), CENTER_WIDTH - 28);
        for (int i = 0; i < Math.min(2, nameLines.size()); i++) {
            graphics.drawCenteredString(this.font, Component.literal(nameLines.get(i)), centerX() + (CENTER_WIDTH / 2), panelY() + 132 + (i * 9), PALETTE.textMain());
        }

        // A non-positive maximum shows a full bar instead of dividing by zero. Otherwise the ratio
        // is clamped to 0..1, so 37.5 of 50 fills 75%.
        float masteryRatio = entry.maxMastery() <= 0.0D ? 1.0F : (float) Mth.clamp(displayedMastery(entry) / entry.maxMastery(), 0.0D, 1.0D);
        drawProgressBar(graphics, centerX() + 16, panelY() + 156, CENTER_WIDTH - 32, 6, masteryRatio, withFixedAlpha(currentAccent(entry), 216), PALETTE);
        graphics.drawCenteredString(this.font, Component.literal(masteryLabel(entry)), centerX() + (CENTER_WIDTH / 2), panelY() + 166, PALETTE.textMain());

        // Boost and Merge reflect the ids held by this screen. The study pill reads FULL once
        // displayed mastery reaches the maximum or the entry is not study-eligible.
        drawStatusPill(graphics, centerX() + 18, panelY() + 181, 38, 11, isBoosted(entry) ? "BOOST" : "--", withFixedAlpha(isBoosted(entry) ? PALETTE.warningColor() : PALETTE.textDim(), 70), PALETTE.edgeColor(), PALETTE.textMain());
        drawStatusPill(graphics, centerX() + 62, panelY() + 181, 38, 11, isMerged(entry) ? "MERGE" : "--", withFixedAlpha(isMerged(entry) ? PALETTE.accentColor() : PALETTE.textDim(), 70), PALETTE.edgeColor(), PALETTE.textMain());
        drawStatusPill(graphics, centerX() + 106, panelY() + 181, 40, 11, isStudyEligible(entry) ? "STUDY" : "FULL", withFixedAlpha(isStudyEligible(entry) ? PALETTE.positiveColor() : PALETTE.textDim(), 70), PALETTE.edgeColor(), PALETTE.textMain());
    }

    private void renderActionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, rightX(), panelY(), RIGHT_WIDTH, "Support Actions", this.menu.getHostName(), PALETTE);
        ConceptualHostManagementMenu.SkillEntry entry = selectedEntry();

        // The energy pill is tinted with the support colour while optimize is armed.
        drawStatusPill(graphics, rightX() + 12, panelY() + 28, RIGHT_WIDTH - 24, 12, energyStatusLabel(), withFixedAlpha(this.optimizeSelected ? PALETTE.supportColor() : PALETTE.textDim(), 62), PALETTE.edgeColor(), PALETTE.textMain());

        // Study needs an eligible skill below maximum mastery, and Boost and Merge need
        // supportEligible. The remaining buttons depend only on host actions being enabled.
        boolean canStudy = entry != null && isStudyEligible(entry);
        boolean canSupport = entry != null && entry.supportEligible();
        boolean canAct = this.hostActionsEnabled;

        // Buttons are 62×16 in two columns 70 pixels apart, with rows 24 pixels apart at panel
        // offsets 50, 74 and 98. actionButtonAt repeats these numbers, so a layout change must be
        // made in both places.
        int leftX = rightX() + 12;
        int rightX = leftX + BUTTON_WIDTH + 8;
        int row1Y = panelY() + 50;
        int row2Y = row1Y + BUTTON_HEIGHT + 8;
        int row3Y = row2Y + BUTTON_HEIGHT + 8;

        drawButton(graphics, leftX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct && canStudy, isMouseOverRect(mouseX, mouseY, leftX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT), "Study", PALETTE);
        drawButton(graphics, rightX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct && canSupport, isMouseOverRect(mouseX, mouseY, rightX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT), "Boost", PALETTE);
        drawButton(graphics, leftX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct && canSupport, isMouseOverRect(mouseX, mouseY, leftX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT), "Merge", PALETTE);

        // Divine Wisdom menus put Loan in slot 3 and add a third row for the energy toggle (slot
        // 4) and the mode cycle (slot 5). Other menus put the optimize toggle in slot 3 and draw
        // no third row.
        if (isDivineWisdomMenu()) {
            drawButton(graphics, rightX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct, isMouseOverRect(mouseX, mouseY, rightX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT), "Loan", PALETTE);
            drawButton(graphics, leftX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct, isMouseOverRect(mouseX, mouseY, leftX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT), this.optimizeSelected ? "Energy Off" : "Energy On", PALETTE);
            drawButton(graphics, rightX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct, isMouseOverRect(mouseX, mouseY, rightX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT), "Mode " + this.energyMode.shortLabel(), PALETTE);
        } else {
            drawButton(graphics, rightX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT, canAct, isMouseOverRect(mouseX, mouseY, rightX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT), this.optimizeSelected ? "Opt Off" : "Opt On", PALETTE);
        }

        renderActionText(graphics, entry);
    }

    private void renderFooter(GuiGraphics graphics) {
        int x = footerX() + 12;
        int y = footerY() + 8;

        graphics.drawString(this.font, footerLineOne(), x, y, PALETTE.textMain(), false);
        // The three footer lines are 11 pixels apart. The middle one depends only on whether host
        // actions are enabled.
        graphics.drawString(this.font, this.hostActionsEnabled
                        ? "Study payout doubles per full set of 10 blue, silver, or gold orbs."
                        : "Player-only actions stay disabled while you observe a non-player host.", x, y + 11, PALETTE.supportColor(), false);
        graphics.drawString(this.font, footerLineThree(), x, y + 22, PALETTE.negativeColor(), false);
    }

    private void renderActionText(GuiGraphics graphics, ConceptualHostManagementMenu.SkillEntry entry) {
        List<ActionTextLine> lines = buildActionTextLines(entry);
        int maxScroll = Math.max(0, lines.size() - actionTextVisibleLines());
        // Clamped every frame because the line count changes with the selection and menu type.
        // Lines are 10 pixels apart, matching actionTextVisibleLines.
        this.actionTextScroll = Mth.clamp(this.actionTextScroll, 0, maxScroll);

        int drawY = actionTextY();
        int start = this.actionTextScroll;
        int end = Math.min(lines.size(), start + actionTextVisibleLines());
        for (int i = start; i < end; i++) {
            ActionTextLine line = lines.get(i);
            graphics.drawString(this.font, line.text(), actionTextX(), drawY, line.color(), false);
            drawY += 10;
        }

        drawScrollBar(graphics, actionTextScrollBarX(), actionTextY(), actionTextHeight(), lines.size(), actionTextVisibleLines(), this.actionTextScroll, PALETTE);
    }

    /**
     * Builds the block as colour-tagged lines already wrapped to actionTextWidth: a heading, the
     * notice lines (the second in the support colour), and, when a skill is selected, a blank
     * spacer, its name, status line and study summary. mouseScrolled calls this too, so both agree
     * on the line count.
     */
    private List<ActionTextLine> buildActionTextLines(ConceptualHostManagementMenu.SkillEntry entry) {
        List<ActionTextLine> lines = new ArrayList<>();
        lines.add(new ActionTextLine("Notice:", PALETTE.textMain()));
        for (int i = 0; i < noticeLines().size(); i++) {
            appendWrappedActionText(lines, noticeLines().get(i), i == 1 ? PALETTE.supportColor() : PALETTE.textMuted());
        }

        if (entry != null) {
            lines.add(new ActionTextLine("", PALETTE.textMuted()));
            appendWrappedActionText(lines, "Selected:", PALETTE.textMuted());
            appendWrappedActionText(lines, entry.displayName(), currentAccent(entry));
            appendWrappedActionText(lines, entrySupportLine(entry), entrySupportColor(entry));
            appendWrappedActionText(lines, studySummary(entry), PALETTE.textMain());
        }

        return lines;
    }

    /**
     * Wraps one string and appends every piece in the same colour.
     */
    private void appendWrappedActionText(List<ActionTextLine> lines, String text, int color) {
        for (String wrappedLine : wrapPlainText(text, actionTextWidth())) {
            lines.add(new ActionTextLine(wrappedLine, color));
        }
    }

    private void renderStudyOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = studyOverlayX();
        int y = studyOverlayY();
        drawModalBackdrop(graphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT);
        drawModalPanel(graphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT);

        // The subtitle falls back to a placeholder when the studied id is no longer among the menu
        // entries.
        ConceptualHostManagementMenu.SkillEntry entry = studyOverlayEntry();
        String subtitle = entry == null ? "No skill selected" : "Study " + entry.displayName() + " for " + this.menu.getHostName();
        renderPanelHeader(graphics, x, y, STUDY_MODAL_WIDTH, "Study Skill", subtitle, PALETTE);

        graphics.drawString(this.font, "Blue / Silver / Gold orbs each grant mastery.", x + 12, y + 42, PALETTE.textMain(), false);
        graphics.drawString(this.font, "Every 10 of one color doubles that color's payout.", x + 12, y + 54, PALETTE.textMuted(), false);
        graphics.drawString(this.font, "Red ends the trial instantly and halves the reward.", x + 12, y + 66, PALETTE.negativeColor(), false);
        // Each colour shows its click count and current multiplier. The two payout lines preview
        // the cash-out and red-hit rewards from the same counts, converted from half points.
        graphics.drawString(this.font, "Blue: " + this.blueOrbClicks + " x" + studyMultiplier(this.blueOrbClicks), x + 12, y + 82, STUDY_BLUE, false);
        graphics.drawString(this.font, "Silver: " + this.silverOrbClicks + " x" + studyMultiplier(this.silverOrbClicks), x + 112, y + 82, STUDY_SILVER, false);
        graphics.drawString(this.font, "Gold: " + this.goldOrbClicks + " x" + studyMultiplier(this.goldOrbClicks), x + 226, y + 82, STUDY_GOLD, false);
        graphics.drawString(this.font, "Cash out: +" + formatHalfPoints(currentStudyRewardHalfPoints(false)), x + 12, y + 94, PALETTE.positiveColor(), false);
        graphics.drawString(this.font, "Red hit: +" + formatHalfPoints(currentStudyRewardHalfPoints(true)), x + 176, y + 94, PALETTE.negativeColor(), false);

        drawInsetPanel(graphics, studyBoardX(), studyBoardY(), studyBoardWidth(), studyBoardHeight());
        // Placeholder shown until the first orb spawns or whenever the board is empty.
        if (this.studyOrbs.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("Awaiting orb fragments..."), studyBoardX() + (studyBoardWidth() / 2), studyBoardY() + 42, PALETTE.textMuted());
        }
        for (StudyOrb orb : this.studyOrbs) {
            // Shell disc first, then an inner disc 2 pixels smaller (at least radius 2) on top.
            fillCircle(graphics, orb.x, orb.y, orb.radius, orb.type.shellColor);
            fillCircle(graphics, orb.x, orb.y, Math.max(2, orb.radius - 2), orb.type.innerColor);
        }

        drawButton(graphics, studyCloseButtonX(), studyButtonsY(), 78, 18, true, isMouseOverRect(mouseX, mouseY, studyCloseButtonX(), studyButtonsY(), 78, 18), "Close", PALETTE);
        // Cash Out is drawn disabled once a reward has been submitted; Close stays enabled.
        drawButton(graphics, studyRedeemButtonX(), studyButtonsY(), 104, 18, !this.studyActionSubmitted, isMouseOverRect(mouseX, mouseY, studyRedeemButtonX(), studyButtonsY(), 104, 18), "Cash Out", PALETTE);
    }

    private boolean handleActionClick(int action) {
        ConceptualHostManagementMenu.SkillEntry entry = selectedEntry();
        // Every action needs a client player and enabled host actions. Study opens the local modal
        // without contacting the server, while Boost and Merge send an encoded action and record
        // the skill id locally only after the send succeeds.
        if (this.minecraft == null || this.minecraft.player == null) {
            return false;
        }

        if (!this.hostActionsEnabled) {
            return false;
        }

        switch (action) {
            case 0 -> {
                if (entry == null) {
                    return false;
                }
                if (!isStudyEligible(entry)) {
                    return false;
                }
                openStudyOverlay(entry.skillId());
                clickSound();
                return true;
            }
            case 1 -> {
                if (entry == null) {
                    return false;
                }
                if (!entry.supportEligible()) {
                    return false;
                }
                // Encoded actions carry the entry's index in menu.getEntries(), not in the
                // filtered list. A skill that is no longer there is ignored.
                int index = indexInMenu(entry.skillId());
                if (index < 0) {
                    return false;
                }
                if (!sendMenuAction(ConceptualHostManagementMenu.encodeBoostAction(index))) {
                    return false;
                }
                this.boostSkillId = entry.skillId();
                clickSound();
                return true;
            }
            case 2 -> {
                if (entry == null) {
                    return false;
                }
                if (!entry.supportEligible()) {
                    return false;
                }
                int index = indexInMenu(entry.skillId());
                if (index < 0) {
                    return false;
                }
                if (!sendMenuAction(ConceptualHostManagementMenu.encodeMergeAction(index))) {
                    return false;
                }
                this.mergeSkillId = entry.skillId();
                clickSound();
                return true;
            }
            case 3 -> {
                if (isDivineWisdomMenu()) {
                    if (!sendMenuAction(DivineWisdomCoreHostManagementMenu.encodeOpenLoanMenuAction())) {
                        return false;
                    }
                } else {
                    // The flag is flipped before encoding so the packet carries the new state, and
                    // restored on failure so the button label matches what was last sent.
                    boolean previous = this.optimizeSelected;
                    this.optimizeSelected = !this.optimizeSelected;
                    if (!sendMenuAction(ConceptualHostManagementMenu.encodeOptimizeToggleAction(this.optimizeSelected))) {
                        this.optimizeSelected = previous;
                        return false;
                    }
                }
                clickSound();
                return true;
            }
            case 4 -> {
                if (!isDivineWisdomMenu()) {
                    return false;
                }
                boolean previous = this.optimizeSelected;
                this.optimizeSelected = !this.optimizeSelected;
                if (!sendMenuAction(ConceptualHostManagementMenu.encodeOptimizeToggleAction(this.optimizeSelected))) {
                    this.optimizeSelected = previous;
                    return false;
                }
                clickSound();
                return true;
            }
            case 5 -> {
                if (!(this.menu instanceof DivineWisdomCoreHostManagementMenu divineMenu)) {
                    return false;
                }

                // The packet carries only a cycle request, not the chosen mode. On failure the
                // mode is reset from the menu's value rather than the previous local one.
                this.energyMode = nextEnergyMode(divineMenu);
                if (!sendMenuAction(DivineWisdomCoreHostManagementMenu.encodeEnergyModeCycleAction())) {
                    this.energyMode = divineMenu.getEnergyMode();
                    return false;
                }
                clickSound();
                return true;
            }
        }
        return false;
    }

    private boolean handleStudyOverlayClick(double mouseX, double mouseY) {
        // Checks Close first, then Cash Out, then the orbs in list order, removing the first orb
        // under the cursor. Clicks on empty parts of the overlay are still consumed by the final
        // return.
        if (isMouseOverRect(mouseX, mouseY, studyCloseButtonX(), studyButtonsY(), 78, 18)) {
            clickSound();
            closeStudyOverlay();
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, studyRedeemButtonX(), studyButtonsY(), 104, 18)) {
            return submitStudyReward(false);
        }

        for (int i = 0; i < this.studyOrbs.size(); i++) {
            StudyOrb orb = this.studyOrbs.get(i);
            if (!orb.contains(mouseX, mouseY)) {
                continue;
            }

            this.studyOrbs.remove(i);
            clickSound();

            // A red orb submits the failed reward at once; whether or not the send succeeds, the
            // click counts as handled. Safe orbs only increment their colour's count.
            if (orb.type.hazardous) {
                submitStudyReward(true);
                return true;
            }

            switch (orb.type) {
                case BLUE -> this.blueOrbClicks++;
                case GOLD -> this.goldOrbClicks++;
                case SILVER -> this.silverOrbClicks++;
                case RED -> {
                }
            }
            return true;
        }

        return true;
    }

    private void openStudyOverlay(String skillId) {
        // Starts a fresh round with counts zeroed and an empty board. The next spawn is set to
        // now, so the first tick places an orb immediately.
        this.studyOverlayOpen = true;
        this.studyOverlaySkillId = skillId;
        this.studyActionSubmitted = false;
        this.blueOrbClicks = 0;
        this.goldOrbClicks = 0;
        this.silverOrbClicks = 0;
        this.studyOrbs.clear();
        this.nextStudySpawnAt = System.currentTimeMillis();
    }

    private void closeStudyOverlay() {
        // Counts are left as they are here; openStudyOverlay resets them at the start of each
        // round.
        this.studyOverlayOpen = false;
        this.studyOverlaySkillId = null;
        this.studyActionSubmitted = false;
        this.studyOrbs.clear();
    }

    private void tickStudyMinigame() {
        // Nothing on the board changes after submission. Otherwise expired orbs are dropped first
        // so they free their slot and space for the spawn attempt that follows.
        if (this.studyActionSubmitted) {
            return;
        }

        long now = System.currentTimeMillis();
        this.studyOrbs.removeIf(orb -> orb.expireAt <= now);

        if (now >= this.nextStudySpawnAt) {
            spawnStudyOrb(now);
            // The due time advances by 320 to 580 ms even when spawnStudyOrb places nothing
            // because the board is full or crowded.
            this.nextStudySpawnAt = now + STUDY_SPAWN_MIN_MILLIS + this.studyRandom.nextInt((int) STUDY_SPAWN_VARIANCE_MILLIS + 1);
        }
    }

    private void spawnStudyOrb(long now) {
        if (this.studyOrbs.size() >= STUDY_MAX_ORBS) {
            return;
        }

        // With no safe orb on the board, an empty board included, the new orb is forced to be
        // blue, so there is always something scoring to click.
        boolean forceSafeOrb = this.studyOrbs.stream().noneMatch(orb -> !orb.type.hazardous);
        StudyOrbType type = pickStudyOrbType(forceSafeOrb);
        // Red orbs have radius 5; safe orbs get 6, 7 or 8.
        int radius = type.hazardous ? 5 : 6 + this.studyRandom.nextInt(3);

        // Keep every orb fully inside the study board, with a small margin.
        int minX = studyBoardX() + radius + 6;
        int maxX = studyBoardX() + studyBoardWidth() - radius - 6;
        int minY = studyBoardY() + radius + 6;
        int maxY = studyBoardY() + studyBoardHeight() - radius - 6;

        // Tries up to 12 random centres and rejects any that lies closer to an existing orb than
        // the two radii plus 4 pixels; for two radius-6 orbs that is 16 pixels. If all 12 fail, no
        // orb is added this time. Math.max(1, …) keeps nextInt's bound positive.
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = minX + this.studyRandom.nextInt(Math.max(1, maxX - minX + 1));
            int y = minY + this.studyRandom.nextInt(Math.max(1, maxY - minY + 1));
            boolean overlaps = false;
            for (StudyOrb orb : this.studyOrbs) {
                int minDistance = orb.radius + radius + 4;
                int dx = orb.x - x;
                int dy = orb.y - y;
                if ((dx * dx) + (dy * dy) < (minDistance * minDistance)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                // 1600 + nextInt(1301) gives a lifetime of 1600 to 2900 ms inclusive.
                long lifetime = STUDY_ORB_MIN_LIFETIME + this.studyRandom.nextInt((int) (STUDY_ORB_MAX_LIFETIME - STUDY_ORB_MIN_LIFETIME + 1));
                this.studyOrbs.add(new StudyOrb(x, y, radius, type, now + lifetime));
                return;
            }
        }
    }

    private StudyOrbType pickStudyOrbType(boolean forceSafeOrb) {
        // The rare roll comes first: 1 in 11 (about 9.1%) gives gold or silver with equal odds.
        // Otherwise a 28% roll gives red, about 25.5% overall, and the remaining 65.5% or so is
        // blue. When forced, both rolls are skipped and blue is returned.
        if (!forceSafeOrb && this.studyRandom.nextInt(STUDY_RARE_ROLLS) == 0) {
            return this.studyRandom.nextBoolean() ? StudyOrbType.GOLD : StudyOrbType.SILVER;
        }
        if (!forceSafeOrb && this.studyRandom.nextFloat() < 0.28F) {
            return StudyOrbType.RED;
        }
        return StudyOrbType.BLUE;
    }

    private boolean submitStudyReward(boolean failed) {
        // Refuses when this round has already been submitted, when there is no client player, or
        // when no skill is being studied.
        if (this.studyActionSubmitted || this.minecraft == null || this.minecraft.player == null || this.studyOverlaySkillId == null) {
            return false;
        }

        int skillIndex = indexInMenu(this.studyOverlaySkillId);
        if (skillIndex < 0) {
            return false;
        }

        // The reward is computed from the current counts, and the submitted flag is set before
        // sending so the same round cannot pay twice. On success the reward in points (half points
        // / 2) is added to the local bonus before the overlay closes.
        int rewardHalfPoints = currentStudyRewardHalfPoints(failed);
        this.studyActionSubmitted = true;
        if (!sendMenuAction(ConceptualHostManagementMenu.encodeStudyRewardAction(skillIndex, rewardHalfPoints))) {
            this.studyActionSubmitted = false;
            return false;
        }
        applyLocalStudyGain(this.studyOverlaySkillId, rewardHalfPoints / 2.0D);
        clickSound();
        closeStudyOverlay();
        return true;
    }

    private boolean sendMenuAction(int buttonId) {
        // Returns false only when there is no client player. Otherwise it sends the encoded id
        // with this menu's containerId and returns true without waiting for any reply.
        if (this.minecraft == null || this.minecraft.player == null) {
            return false;
        }
        NightmareNetwork.sendToServer(new RequestHostManagementMenuActionPacket(this.menu.containerId, buttonId));
        return true;
    }

    private void applyLocalStudyGain(String skillId, double points) {
        // Zero or negative gains and unknown ids change nothing.
        if (points <= 0.0D) {
            return;
        }

        ConceptualHostManagementMenu.SkillEntry entry = entryById(skillId);
        if (entry == null) {
            return;
        }

        double current = this.localStudyBonus.getOrDefault(skillId, 0.0D);
        // The new total is capped at maxMastery − mastery and floored at 0. Example: mastery 45 of
        // 50, a stored bonus of 3 and a gain of 4 store min(5, 7) = 5.
        double capped = Math.max(0.0D, Math.min(entry.maxMastery() - entry.mastery(), current + points));
        this.localStudyBonus.put(skillId, capped);
    }

    private int currentStudyRewardHalfPoints(boolean failed) {
        // Sums count × multiplier over the three safe colours. A cash-out doubles the sum into
        // half points, and a red hit does not, which halves the reward. Example: 12 blue and 3
        // gold give 12×2 + 3×1 = 27 points, so 54 half points (27) on cash-out or 27 half points
        // (13.5) on a red hit; the result is clamped to 0..4095.
        int totalPoints = (this.blueOrbClicks * studyMultiplier(this.blueOrbClicks))
                + (this.silverOrbClicks * studyMultiplier(this.silverOrbClicks))
                + (this.goldOrbClicks * studyMultiplier(this.goldOrbClicks));
        int halfPoints = failed ? totalPoints : totalPoints * 2;
        return Mth.clamp(halfPoints, 0, 4095);
    }

    private int studyMultiplier(int count) {
        // The multiplier doubles for every full 10 of a colour, up to 2^8: 0–9 gives 1, 10–19
        // gives 2, 25 gives 4, and 80 or more gives 256.
        return 1 << Math.min(count / 10, 8);
    }

    private String formatHalfPoints(int halfPoints) {
        // Even half-point values print as whole numbers and odd ones with one decimal: 54 prints
        // "27" and 27 prints "13.5".
        if ((halfPoints & 1) == 0) {
            return Integer.toString(halfPoints / 2);
        }
        return String.format(Locale.ROOT, "%.1f", halfPoints / 2.0D);
    }

    private void renderSkillIcon(GuiGraphics graphics, ConceptualHostManagementMenu.SkillEntry entry, int x, int y) {
        // Resolves the entry's skill from the registry and draws its 32×32 icon. When no icon
        // resource comes back, it draws a "?" where the icon would be.
        ManasSkill skill = skill(entry);
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        if (icon != null) {
            graphics.blit(icon, x, y, 0.0F, 0.0F, 32, 32, 32, 32);
            return;
        }

        graphics.drawCenteredString(this.font, Component.literal("?"), x + 16, y + 12, PALETTE.textMain());
    }

    private void drawFocusedCard(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
        // Draws a translucent accent halo 2 pixels outside the card, then three nested fills
        // tinted progressively toward the accent and support colours, then one-pixel edges: accent
        // on top and right, support colour on bottom and left.
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, withFixedAlpha(accent, 38));
        graphics.fill(x, y, x + width, y + height, withFixedAlpha(mixOpaque(0xFF0A0D15, accent, 0.12F), 255));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, withFixedAlpha(mixOpaque(0xFF131422, accent, 0.24F), 244));
        graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, withFixedAlpha(mixOpaque(0xFF111624, PALETTE.supportColor(), 0.18F), 242));
        graphics.fill(x, y, x + width, y + 1, accent);
        graphics.fill(x, y + height - 1, x + width, y + height, PALETTE.supportColor());
        graphics.fill(x, y, x + 1, y + height, PALETTE.supportColor());
        graphics.fill(x + width - 1, y, x + width, y + height, accent);
    }

    private void drawModalBackdrop(GuiGraphics graphics, int x, int y, int width, int height) {
        // A single translucent fill extending 3 pixels beyond the modal on every side.
        graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, withFixedAlpha(mixOpaque(0xFF090F18, PALETTE.accentColor(), 0.36F), 150));
    }

    private void drawModalPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Opaque nested fills and one-pixel edges, plus a tinted strip near the top behind the
        // modal header.
        graphics.fill(x, y, x + width, y + height, 0xFF090A12);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFF101425);
        graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, 0xF3151926);
        graphics.fill(x, y, x + width, y + 1, PALETTE.edgeColor());
        graphics.fill(x, y + height - 1, x + width, y + height, PALETTE.edgeColor());
        graphics.fill(x, y, x + 1, y + height, PALETTE.supportColor());
        graphics.fill(x + width - 1, y, x + width, y + height, PALETTE.supportColor());
        graphics.fill(x + 6, y + 6, x + width - 6, y + 16, withFixedAlpha(mixOpaque(PALETTE.accentColor(), PALETTE.supportColor(), 0.22F), 216));
    }

    private void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Opaque board background with one-pixel edges; the orbs are drawn on top of it.
        graphics.fill(x, y, x + width, y + height, 0xFF0B111C);
        graphics.fill(x, y, x + width, y + 1, PALETTE.edgeColor());
        graphics.fill(x, y + height - 1, x + width, y + height, PALETTE.edgeColor());
        graphics.fill(x, y, x + 1, y + height, PALETTE.supportColor());
        graphics.fill(x + width - 1, y, x + width, y + height, PALETTE.supportColor());
    }

    private void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // Fills the disc row by row: for each dy from −radius to radius the half-width is
        // floor(sqrt(r² − dy²)), covering centerX − dx through centerX + dx inclusive. For radius
        // 6 the middle row is 13 pixels wide and the top and bottom rows 1 pixel.
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.floor(Math.sqrt((radius * radius) - (dy * dy)));
            graphics.fill(centerX - dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

    private int currentAccent(ConceptualHostManagementMenu.SkillEntry entry) {
        // Accent in priority order: merged, then boosted, then study-eligible, otherwise the
        // support colour. A skill that is both merged and boosted shows the merge colour.
        if (isMerged(entry)) {
            return PALETTE.accentColor();
        }
        if (isBoosted(entry)) {
            return PALETTE.warningColor();
        }
        if (isStudyEligible(entry)) {
            return PALETTE.positiveColor();
        }
        return PALETTE.supportColor();
    }

    private double displayedMastery(ConceptualHostManagementMenu.SkillEntry entry) {
        // Menu mastery plus the local study bonus, never above the maximum.
        return Math.min(entry.maxMastery(), entry.mastery() + this.localStudyBonus.getOrDefault(entry.skillId(), 0.0D));
    }

    private String masteryLabel(ConceptualHostManagementMenu.SkillEntry entry) {
        return formatValue(displayedMastery(entry)) + " / " + formatValue(entry.maxMastery()) + " mastery";
    }

    private String masteryRatioLabel(ConceptualHostManagementMenu.SkillEntry entry) {
        // The maximum is floored at 1 so the division never hits zero, and the rounded percentage
        // is clamped to 0..100; 37.5 of 50 shows "75%".
        double max = Math.max(1.0D, entry.maxMastery());
        int ratio = (int) Math.round((displayedMastery(entry) / max) * 100.0D);
        return Mth.clamp(ratio, 0, 100) + "%";
    }

    private String formatValue(double value) {
        // Values within 0.001 of a whole number print without decimals and others with one:
        // 12.0004 prints "12", 7.5 prints "7.5".
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private boolean isBoosted(ConceptualHostManagementMenu.SkillEntry entry) {
        return entry != null && entry.skillId().equals(this.boostSkillId);
    }

    private boolean isMerged(ConceptualHostManagementMenu.SkillEntry entry) {
        return entry != null && entry.skillId().equals(this.mergeSkillId);
    }

    private boolean isStudyEligible(ConceptualHostManagementMenu.SkillEntry entry) {
        // Needs the entry's own study flag and displayed mastery below the maximum, so a local
        // study gain that reaches the maximum disables Study at once.
        return entry != null && entry.studyEligible() && displayedMastery(entry) < entry.maxMastery();
    }

    private String entrySupportLine(ConceptualHostManagementMenu.SkillEntry entry) {
        // With host actions off, every entry reads as observation only. Otherwise the wording
        // follows merged, boosted, support-eligible, then study-ready, so a support target never
        // shows the study-ready line.
        if (!this.hostActionsEnabled) {
            return "Observation only / non-player host";
        }
        if (isMerged(entry)) {
            return "Merged / permanent host anchor";
        }
        if (isBoosted(entry)) {
            return "Boosting / cooldowns cut";
        }
        if (entry.supportEligible()) {
            return "Unique or Ultimate support target";
        }
        if (isStudyEligible(entry)) {
            return "Study-ready / mastery incomplete";
        }
        return "Passive tracking only";
    }

    private int entrySupportColor(ConceptualHostManagementMenu.SkillEntry entry) {
        // Same priority as currentAccent, but falls back to muted text instead of the support
        // colour.
        if (isMerged(entry)) {
            return PALETTE.accentColor();
        }
        if (isBoosted(entry)) {
            return PALETTE.warningColor();
        }
        if (isStudyEligible(entry)) {
            return PALETTE.positiveColor();
        }
        return PALETTE.textMuted();
    }

    private String studySummary(ConceptualHostManagementMenu.SkillEntry entry) {
        // Note that the study wording is chosen by eligibility alone, while the Study button also
        // needs host actions enabled.
        if (!this.hostActionsEnabled) {
            return "Study unavailable for non-player hosts";
        }
        if (!isStudyEligible(entry)) {
            return "Study payout: capped";
        }
        return "Study payout: 1 MP per orb, color multipliers at 10+";
    }

    private boolean isDivineWisdomMenu() {
        return this.menu instanceof DivineWisdomCoreHostManagementMenu;
    }

    private Component actionTooltip(int action) {
        // Disabled hosts get one message for every button. Divine Wisdom menus describe slots 3–5
        // as Loan, energy toggle and mode cycle; other menus describe slot 3 as the optimize
        // toggle and have no slots 4 or 5.
        if (!this.hostActionsEnabled) {
            return Component.literal("Non-player hosts can be observed here, but host management actions are disabled.");
        }

        if (isDivineWisdomMenu()) {
            return switch (action) {
                case 0 -> Component.literal("Start the orb study minigame for the selected host skill.");
                case 1 -> Component.literal("Lock Ego Boost onto the selected unique or ultimate host skill.");
                case 2 -> Component.literal("Permanently bind yourself to this host skill until it disappears.");
                case 3 -> Component.literal("Open the skill loan list and grant one of your own skills to your host.");
                case 4 -> Component.literal("Arm hold-to-channel Energy Optimization into your host.");
                case 5 -> Component.literal("Cycle Energy Optimization between MP, AP, Holy Power, and Nihility.");
                default -> Component.empty();
            };
        }

        return switch (action) {
            case 0 -> Component.literal("Start the orb study minigame for the selected host skill.");
            case 1 -> Component.literal("Halve cooldown recovery for the selected unique or ultimate skill.");
            case 2 -> Component.literal("Permanently bind yourself to this host skill until it disappears.");
            case 3 -> Component.literal("Arm hold-to-transfer magicule from you to your host.");
            default -> Component.empty();
        };
    }

    private String energyStatusLabel() {
        // The Divine Wisdom wording includes the current local energy mode, so the pill updates as
        // soon as the mode cycles.
        if (!this.hostActionsEnabled) {
            return "Observation only - non-player host";
        }
        if (isDivineWisdomMenu()) {
            return this.optimizeSelected
                    ? "Energy Optimization armed - " + this.energyMode.statusLabel()
                    : "Energy Optimization idle - " + this.energyMode.statusLabel();
        }
        return this.optimizeSelected ? "Optimize Energy is armed" : "Optimize Energy is idle";
    }

    private List<String> noticeLines() {
        // Four notice lines chosen first by the host-action flag and then by menu type. The Divine
        // Wisdom set embeds the current energy mode's label, so its second line changes after a
        // mode cycle.
        if (!this.hostActionsEnabled) {
            return List.of(
                    "This host is not a player body.",
                    "You can inspect the host here,",
                    "but Study, Boost, Merge, Loan, and Energy controls are disabled.",
                    "Shift + Host Management still exits your host view."
            );
        }

        if (isDivineWisdomMenu()) {
            return List.of(
                    "Tap Host Management to reopen this board.",
                    "Hold Host Management while Energy is armed to channel " + this.energyMode.statusLabel() + ".",
                    "Loan opens your own skill list for temporary host copies.",
                    "Shift + Host Management exits your host view."
            );
        }

        return List.of(
                "Tap Host Management to reopen this board.",
                "Hold Host Management while Optimize is armed to transfer MP.",
                "Shift + Host Management exits your host view.",
                "Shift + Unity ends a borrowed body early."
        );
    }

    private String footerLineOne() {
        if (!this.hostActionsEnabled) {
            return "Non-player hosts can be viewed here even when support actions are unavailable.";
        }
        return isDivineWisdomMenu()
                ? "Unity hosts players or borrows weaker non-player bodies for a limited time."
                : "Unity binds to players or borrows weaker non-player bodies.";
    }

    private String footerLineThree() {
        if (!this.hostActionsEnabled) {
            return "Borrow a new body with Unity once your current vessel is lost.";
        }
        return isDivineWisdomMenu()
                ? "Red ends Study. Energy can channel MP, AP, Holy Power, or Nihility."
                : "Red orbs instantly end Study and cut the final reward in half.";
    }

    private EnergyOptimizationMode nextEnergyMode(DivineWisdomCoreHostManagementMenu divineMenu) {
        // Builds the modes this host offers: magicule and aura always, holy power and nihility
        // only when the menu reports support. It returns the mode after the current one, wrapping
        // around.
        List<EnergyOptimizationMode> modes = new ArrayList<>();
        modes.add(EnergyOptimizationMode.MAGICULE);
        modes.add(EnergyOptimizationMode.AURA);
        if (divineMenu.hostSupportsSpiritrons()) {
            modes.add(EnergyOptimizationMode.HOLY_POWER);
        }
        if (divineMenu.hostSupportsNihility()) {
            modes.add(EnergyOptimizationMode.NIHILITY);
        }

        // When the current mode is not offered, indexOf returns −1 and the result is the first
        // mode. Adding modes.size() keeps the sum non-negative. Example with all four modes: from
        // NIHILITY at index 3, (3 + 1 + 4) % 4 = 0, back to MAGICULE.
        int index = modes.indexOf(this.energyMode);
        return modes.get((index + 1 + modes.size()) % modes.size());
    }

    private int actionButtonAt(double mouseX, double mouseY) {
        // Hit-tests the same grid renderActionPanel draws and returns slot ids 0–5, or −1 when no
        // button is under the cursor. Slots 4 and 5 are tested only for Divine Wisdom menus, and
        // disabled buttons still return their id.
        int leftX = rightX() + 12;
        int rightX = leftX + BUTTON_WIDTH + 8;
        int row1Y = panelY() + 50;
        int row2Y = row1Y + BUTTON_HEIGHT + 8;
        int row3Y = row2Y + BUTTON_HEIGHT + 8;

        if (isMouseOverRect(mouseX, mouseY, leftX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            return 0;
        }
        if (isMouseOverRect(mouseX, mouseY, rightX, row1Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            return 1;
        }
        if (isMouseOverRect(mouseX, mouseY, leftX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            return 2;
        }
        if (isMouseOverRect(mouseX, mouseY, rightX, row2Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            return 3;
        }
        if (isDivineWisdomMenu()) {
            if (isMouseOverRect(mouseX, mouseY, leftX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                return 4;
            }
            if (isMouseOverRect(mouseX, mouseY, rightX, row3Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                return 5;
            }
        }
        return -1;
    }

    private int listIndexAt(double mouseX, double mouseY) {
        // Returns the filtered-list index of the visible row under the cursor, using the same
        // 19-pixel row boxes as renderListPanel, or −1.
        if (this.filteredEntries.isEmpty()) {
            return -1;
        }

        int end = Math.min(this.filteredEntries.size(), this.listStartIndex + LIST_VISIBLE);
        for (int i = this.listStartIndex; i < end; i++) {
            int rowY = listRowsY() + ((i - this.listStartIndex) * ROW_HEIGHT);
            if (isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowsWidth(), 19)) {
                return i;
            }
        }
        return -1;
    }

    private int indexInMenu(String skillId) {
        // Linear search of the menu's own entries; the returned index is what encoded actions
        // carry, and it is −1 when the id is absent.
        for (int i = 0; i < this.menu.getEntries().size(); i++) {
            if (this.menu.getEntries().get(i).skillId().equals(skillId)) {
                return i;
            }
        }
        return -1;
    }

    private ConceptualHostManagementMenu.SkillEntry selectedEntry() {
        return entryById(this.selectedSkillId);
    }

    private ConceptualHostManagementMenu.SkillEntry studyOverlayEntry() {
        return entryById(this.studyOverlaySkillId);
    }

    private ConceptualHostManagementMenu.SkillEntry entryById(String skillId) {
        // A null id or an id with no exact match gives null, which callers treat as no selection.
        if (skillId == null) {
            return null;
        }
        for (ConceptualHostManagementMenu.SkillEntry entry : this.menu.getEntries()) {
            if (entry.skillId().equals(skillId)) {
                return entry;
            }
        }
        return null;
    }

    private ManasSkill skill(ConceptualHostManagementMenu.SkillEntry entry) {
        if (entry == null) {
            return null;
        }
        // An id that does not parse as a ResourceLocation gives null without consulting the
        // registry.
        ResourceLocation skillId = ResourceLocation.tryParse(entry.skillId());
        return skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId);
    }

    private int frameX() {
        // Centres the frame on screen; integer division rounds odd leftovers down.
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_TOP;
    }

    private int footerY() {
        // frameY + 316 − 42 − 12 = frameY + 262, which is 4 pixels below the panels ending at
        // frameY + 258.
        return frameY() + FRAME_HEIGHT - FOOTER_HEIGHT - 12;
    }

    private int footerX() {
        return frameX() + 12;
    }

    private int listX() {
        return frameX() + 12;
    }

    private int centerX() {
        // The centre panel starts at frameX + 208 and the right panel at frameX + 380.
        return listX() + LIST_WIDTH + PANEL_GAP;
    }

    private int rightX() {
        return centerX() + CENTER_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return listX() + 10;
    }

    private int searchFieldY() {
        return frameY() + 25;
    }

    private int searchFieldWidth() {
        return LIST_WIDTH - 20;
    }

    private int listRowsX() {
        // Rows are inset 8 pixels and 170 wide, leaving room for the scroll bar at LIST_WIDTH −
        // 10.
        return listX() + 8;
    }

    private int listRowsY() {
        return panelY() + 28;
    }

    private int listRowsWidth() {
        return LIST_WIDTH - 18;
    }

    private int studyOverlayX() {
        // The modal is centred on the screen. Its 308×72 board starts 108 pixels down and its
        // buttons sit 24 pixels above the modal's bottom edge.
        return (this.width / 2) - (STUDY_MODAL_WIDTH / 2);
    }

    private int studyOverlayY() {
        return (this.height / 2) - (STUDY_MODAL_HEIGHT / 2);
    }

    private int studyBoardX() {
        return studyOverlayX() + 12;
    }

    private int studyBoardY() {
        return studyOverlayY() + 108;
    }

    private int studyBoardWidth() {
        return STUDY_MODAL_WIDTH - 24;
    }

    private int studyBoardHeight() {
        return 72;
    }

    private int studyButtonsY() {
        return studyOverlayY() + STUDY_MODAL_HEIGHT - 24;
    }

    private int studyCloseButtonX() {
        return studyOverlayX() + 12;
    }

    private int studyRedeemButtonX() {
        return studyOverlayX() + STUDY_MODAL_WIDTH - 116;
    }

    private int actionTextX() {
        return rightX() + 12;
    }

    private int actionTextY() {
        // The text starts 10 pixels below the last button row: offset 98 after two rows, or 124
        // after the third row that Divine Wisdom menus add.
        return isDivineWisdomMenu() ? panelY() + 124 : panelY() + 98;
    }

    private int actionTextWidth() {
        return RIGHT_WIDTH - 34;
    }

    private int actionTextHeight() {
        // The text runs to 12 pixels above the panel bottom: 72 pixels (7 lines of 10) for Divine
        // Wisdom menus and 98 pixels (9 lines) otherwise.
        return panelY() + PANEL_HEIGHT - 12 - actionTextY();
    }

    private int actionTextVisibleLines() {
        // At least one line, even if the text area were shorter than 10 pixels.
        return Math.max(1, actionTextHeight() / 10);
    }

    private int actionTextScrollBarX() {
        return rightX() + RIGHT_WIDTH - 10;
    }

    /**
     * Only RED is hazardous. Hazardous orbs end the round when clicked, are drawn smaller and are
     * never chosen when a safe orb is forced.
     */
    private enum StudyOrbType {
        BLUE(false, STUDY_BLUE, STUDY_BLUE_INNER),
        RED(true, STUDY_RED, STUDY_RED_INNER),
        GOLD(false, STUDY_GOLD, STUDY_GOLD_INNER),
        SILVER(false, STUDY_SILVER, STUDY_SILVER_INNER);

        private final boolean hazardous;
        private final int shellColor;
        private final int innerColor;

        StudyOrbType(boolean hazardous, int shellColor, int innerColor) {
            this.hazardous = hazardous;
            this.shellColor = shellColor;
            this.innerColor = innerColor;
        }
    }

    /**
     * One pre-wrapped line of action text together with the colour it is drawn in.
     */
    private record ActionTextLine(String text, int color) {
    }

    /**
     * Immutable board orb holding its centre, radius, type and the wall-clock time at which
     * tickStudyMinigame drops it.
     */
    private static final class StudyOrb {
        private final int x;
        private final int y;
        private final int radius;
        private final StudyOrbType type;
        private final long expireAt;

        private StudyOrb(int x, int y, int radius, StudyOrbType type, long expireAt) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.type = type;
            this.expireAt = expireAt;
        }

        /**
         * The hit test includes the rim, so a click exactly radius pixels from the centre counts.
         */
        private boolean contains(double mouseX, double mouseY) {
            double dx = mouseX - this.x;
            double dy = mouseY - this.y;
            return (dx * dx) + (dy * dy) <= (this.radius * this.radius);
        }
    }

    /**
     * Reports the fixed frame size through GuiScaleFit.Sized.
     */
    @Override
    public int fitWidth() { return FRAME_WIDTH; }

    @Override
    public int fitHeight() { return FRAME_HEIGHT; }
}
