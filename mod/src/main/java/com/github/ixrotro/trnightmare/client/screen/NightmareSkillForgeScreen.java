/*
 * A client screen for a skill menu that works in one of several modes, chosen by the menu's mode
 * number: mode 4 is evolution, modes 1 and 3 forge skills (3 is permanent), and any other mode
 * recycles or destroys them. Three fixed panels show a filterable, scrolling list of the menu's
 * entries, a card for the selected entry, and scrolling detail text above an action button. The
 * action goes through the menu's clickMenuButton and is only sent to the server when that call
 * accepts it. In evolution mode, a preview with more than one eligible result opens a
 * four-question overlay. Its packed answers are sent with the entry index when the revealed result
 * is claimed. Quiz state is cleared by closeQuiz, which selection changes and filtering also call.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.evolution.SkillEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.evolution.SkillEvolutionQuizHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarothSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarteSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerSkill;
import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.menu.NightmareSkillForgeMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

/**
 * Reports the fixed frame size to GuiScaleFit through fitWidth and fitHeight, and centres every
 * panel and the quiz overlay from this.width and this.height.
 */
public class NightmareSkillForgeScreen extends AbstractNightmareFrameScreen<NightmareSkillForgeMenu> implements GuiScaleFit.Sized {
    /**
     * The frame is 556 by 292; every panel coordinate below is an offset from the centred frame
     * origin given by frameX and frameY.
     */
    private static final int FRAME_WIDTH = 556;
    private static final int FRAME_HEIGHT = 292;
    private static final int PANEL_GAP = 10;
    /**
     * Vertical distance from the frame top to the top of all three panels, which share listY as
     * their y.
     */
    private static final int PANEL_TOP = 52;
    /**
     * Also places the action button, since actionButtonY is listY + 218 - 28, and through it sets
     * how tall the detail text area is.
     */
    private static final int PANEL_HEIGHT = 218;
    private static final int LIST_WIDTH = 176;
    private static final int CENTER_WIDTH = 154;
    /**
     * Eleven rows of 13 px give a 143 px list area, which both scrolling and hitListIndex test
     * against.
     */
    private static final int LIST_ROW_HEIGHT = 13;
    private static final int LIST_VISIBLE = 11;
    private static final int DETAIL_LINE_HEIGHT = 10;
    private static final int QUIZ_WIDTH = 340;
    private static final int QUIZ_HEIGHT = 224;
    /**
     * Depth offset applied while drawing the quiz overlay, so it sits above the panels and the
     * search field widget drawn by super.render.
     */
    private static final float QUIZ_OVERLAY_Z = 400.0F;
    /**
     * With a value of 1, each opened quiz allows one retake; openQuiz resets the count to zero.
     */
    private static final int QUIZ_MAX_RETAKES = 1;
    /**
     * Picked once in the constructor from the menu's ability type and used for every colour on the
     * screen.
     */
    private final UiPalette palette;
    /**
     * Menu entries that pass the name filter, kept in menu order; list rows index into this list,
     * while server actions use selectedEntryIndex into the full entry list.
     */
    private final List<ResourceLocation> filteredEntries = new ArrayList<>();
    /**
     * Indexed by the underlying question index, not the display position; each slot holds the
     * original choice index picked, or -1 while unanswered.
     */
    private final int[] quizAnswers = new int[4];
    /**
     * Permutation mapping display position 0..3 to the underlying question index.
     */
    private final int[] quizQuestionOrder = new int[4];
    /**
     * Indexed first by display position and then by button slot; the value is the original choice
     * index that the button shows and records.
     */
    private final int[][] quizChoiceOrder = new int[4][4];
    private EditBox searchField;
    private String nameFilter = "";
    /**
     * First visible list row, kept within 0 to max(0, size - 11).
     */
    private int listStartIndex;
    /**
     * First visible detail line; both scrolling and renderDetailPanel clamp it against the current
     * line count.
     */
    private int detailStartIndex;
    /**
     * Null when nothing is selected; after refreshFilteredEntries it is either null or an element
     * of filteredEntries.
     */
    private ResourceLocation selectedSkillId;
    private boolean quizOpen;
    /**
     * Set once the fourth answer is given; from then on clicks only reach the Manifest and Retake
     * boxes.
     */
    private boolean quizReveal;
    private int quizQuestionIndex;
    private int quizRetakesUsed;
    /**
     * XORed into every blot seed, so a retake draws different inkblots for the same questions.
     */
    private int quizInkblotSalt;
    /**
     * Post-incremented by each seed request and never reset, so two sessions with identical inputs
     * still shuffle differently.
     */
    private long quizShuffleNonce;
    /**
     * Computed when the reveal starts; it stays null when there is no preview or selectResult
     * returns null.
     */
    private ResourceLocation revealedResultId;

    public NightmareSkillForgeScreen(NightmareSkillForgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.palette = this.resolvePalette(menu.getAbility());
        // Start with every answer unanswered, matching the state that closeQuiz restores.
        Arrays.fill(this.quizAnswers, -1);
    }

    /**
     * Runs on first open and again whenever the screen is re-initialised. The search field is
     * rebuilt each time from the stored nameFilter, so typed text survives a resize.
     */
    @Override
    protected void init() {
        super.init();
        this.searchField = createSearchField(this.listX() + 10, this.listY() + 24, this.listWidth() - 20, this.nameFilter,
                value -> {
                    this.nameFilter = value;
                    this.listStartIndex = 0;
                    this.refreshFilteredEntries();
                }, this.palette);
        this.addRenderableWidget(this.searchField);
        // Fills filteredEntries from the menu's entries and selects the first match when nothing
        // valid is selected.
        this.refreshFilteredEntries();
    }

    /**
     * While the quiz is open, the overlay replaces the tooltip and is drawn after everything else
     * the superclass renders.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (this.quizOpen) {
            // The first flush commits the already batched screen geometry at normal depth before
            // the pose is translated. The second flush draws the overlay's batched quads while the
            // translated pose is still pushed.
            graphics.flush();
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, QUIZ_OVERLAY_Z);
            this.renderQuizOverlay(graphics, mouseX, mouseY);
            graphics.flush();
            graphics.pose().popPose();
            // Returning here keeps the action button tooltip from showing through the overlay.
            return;
        }
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Animation time for the backdrop is the player's tick count plus the partial tick; with
        // no player it falls back to the partial tick alone.
        float time = this.minecraft != null && this.minecraft.player != null
                ? (float) this.minecraft.player.tickCount + partialTick : partialTick;
        // Draw order matters: backdrop, frame and header first, then the three empty panel shells,
        // then each panel's contents on top.
        this.renderBackdrop(graphics, time, this.palette, this.frameX(), this.frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        this.drawFrame(graphics, this.frameX(), this.frameY(), FRAME_WIDTH, FRAME_HEIGHT, this.palette);
        this.renderHeader(graphics);
        drawPanel(graphics, this.listX(), this.listY(), this.listWidth(), PANEL_HEIGHT, this.palette);
        drawPanel(graphics, this.centerX(), this.listY(), this.centerWidth(), PANEL_HEIGHT, this.palette);
        drawPanel(graphics, this.detailX(), this.listY(), this.detailWidth(), PANEL_HEIGHT, this.palette);
        this.renderListPanel(graphics, mouseX, mouseY);
        this.renderSelectionPanel(graphics);
        this.renderDetailPanel(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The action button is the only element with a tooltip, and it has none while the quiz
        // covers it or nothing is selected.
        if (this.quizOpen || this.selectedSkillId == null) {
            return;
        }
        // The 18 px height matches the drawn action button and the click test in mouseClicked.
        if (isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18)) {
            graphics.renderTooltip(this.font, Component.literal(this.actionTooltip()), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; every other button goes straight to the superclass.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (this.quizOpen) {
            // handleQuizClick always returns true, so no click reaches the list or the button
            // under the overlay.
            return this.handleQuizClick(mouseX, mouseY);
        }
        // Any left click outside the search field drops its focus, so later keys reach the screen
        // again.
        if (this.searchField != null && !this.searchField.isMouseOver(mouseX, mouseY)) {
            this.searchField.setFocused(false);
        }
        int listIndex = this.hitListIndex(mouseX, mouseY);
        // hitListIndex returns -1 for clicks outside the rows or below the last entry. Selecting
        // an entry also closes any quiz that was running.
        if (listIndex >= 0) {
            this.selectSkill(this.filteredEntries.get(listIndex));
            this.clickSound();
            return true;
        }
        if (this.selectedSkillId != null && isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18)) {
            // A click on a disabled button does nothing here and falls through to the superclass.
            if (this.canActivateSelection()) {
                this.clickSound();
                this.activateSelection();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // All wheel input is swallowed while the quiz is open, so nothing underneath scrolls.
        if (this.quizOpen) {
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, this.listRowsX(), this.listRowsY(), this.listRowsWidth(), LIST_ROW_HEIGHT * LIST_VISIBLE)) {
            // The wheel delta is negated so scrolling up lowers the start index. For example, with
            // 20 entries maxStart is 9, and scrolling down from 8 reaches 9 and then stays
            // clamped. The int cast turns fractional deltas below 1 into 0.
            int maxStart = Math.max(0, this.filteredEntries.size() - LIST_VISIBLE);
            this.listStartIndex = Mth.clamp(this.listStartIndex + (int) -deltaY, 0, maxStart);
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, this.detailTextX(), this.detailTextY(), this.detailTextWidth(),
                this.detailTextHeight())) {
            // Detail lines are rebuilt here only to learn how many there are, so the clamp uses
            // the same line count that rendering uses.
            List<String> lines = this.buildDetailLines();
            int visible = this.visibleDetailLines();
            int maxStart = Math.max(0, lines.size() - visible);
            this.detailStartIndex = Mth.clamp(this.detailStartIndex + (int) -deltaY, 0, maxStart);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the quiz is open, every key is consumed. Key code 256 claims the revealed result
        // during the reveal and cancels the quiz before it.
        if (this.quizOpen) {
            if (keyCode == 256) {
                if (this.quizReveal) {
                    this.claimRevealed();
                } else {
                    this.closeQuiz();
                }
            }
            return true;
        }
        // The search field gets first chance at each key, for example to move the cursor or delete
        // text.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field is focused, every other key except 256 is swallowed so typing never
        // reaches the superclass key handling; key 256 still passes through.
        if (this.searchField != null && this.searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.quizOpen) {
            return true;
        }
        // Characters only reach the search field while it has focus; otherwise they go to the
        // superclass.
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Rebuilds the filtered list from the menu entries and repairs the selection and scroll state
     * so they still refer to visible rows.
     */
    private void refreshFilteredEntries() {
        this.filteredEntries.clear();
        // The filter is trimmed and lower-cased with Locale.ROOT; a blank filter keeps every
        // entry.
        String filter = this.nameFilter == null ? "" : this.nameFilter.trim().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : this.menu.getEntries()) {
            if (!filter.isBlank() && !this.matchesFilter(id, filter)) {
                continue;
            }
            this.filteredEntries.add(id);
        }
        // With no matches there is nothing to select, so selection, both scroll positions and any
        // quiz are all reset.
        if (this.filteredEntries.isEmpty()) {
            this.selectedSkillId = null;
            this.listStartIndex = 0;
            this.detailStartIndex = 0;
            this.closeQuiz();
            return;
        }
        // When the current selection is filtered out, the first match is selected instead.
        // selectSkill also resets the detail scroll and closes the quiz.
        if (this.selectedSkillId == null || !this.filteredEntries.contains(this.selectedSkillId)) {
            this.selectSkill(this.filteredEntries.get(0));
        }
        // For example, 15 matches with 11 visible rows allow a start index of at most 4.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
    }

    /**
     * Substring match, first against the full id string (namespace and path) and then against the
     * resolved skill's display name; entries that do not resolve can only match by id.
     */
    private boolean matchesFilter(ResourceLocation id, String filter) {
        if (id.toString().toLowerCase(Locale.ROOT).contains(filter)) {
            return true;
        }
        ManasSkill skill = SkillEvolutionHelper.resolveSkill(id);
        return skill != null && skill.getName().getString().toLowerCase(Locale.ROOT).contains(filter);
    }

    private void selectSkill(ResourceLocation id) {
        this.selectedSkillId = id;
        this.detailStartIndex = 0;
        // Closing the quiz here means answers given for one entry can never be submitted with
        // another entry's index.
        this.closeQuiz();
    }

    private void activateSelection() {
        if (this.selectedSkillId == null) {
            return;
        }
        if (this.isEvolutionMode()) {
            SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
            if (preview == null) {
                return;
            }
            // More than one eligible result requires the quiz; otherwise the quiz action is sent
            // at once with 0 as the packed answers.
            if (preview.eligibleResults().size() > 1) {
                this.openQuiz();
                return;
            }
            this.submitAction(NightmareSkillForgeMenu.quizAction(this.selectedEntryIndex(), 0));
            return;
        }
        // Outside evolution mode, the action id is just the entry's index in the menu's full entry
        // list.
        this.submitAction(this.selectedEntryIndex());
    }

    private void submitAction(int actionId) {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
            return;
        }
        // The menu is asked on the client first; only when it accepts the id is the same id sent
        // to the server with this container id, so a client-side refusal sends no packet.
        if (!this.menu.clickMenuButton(this.minecraft.player, actionId)) {
            return;
        }
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, actionId);
    }

    /**
     * Starts a fresh session with the retake count at zero and unfocuses the search field so typed
     * keys cannot edit it behind the overlay.
     */
    private void openQuiz() {
        this.quizOpen = true;
        this.quizRetakesUsed = 0;
        this.randomizeQuizSession();
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
    }

    private void retakeQuiz() {
        if (!this.canRetakeQuiz()) {
            return;
        }
        // The retake is counted before reshuffling; randomizeQuizSession also clears the answers
        // and the revealed result.
        this.quizRetakesUsed++;
        this.randomizeQuizSession();
    }

    /**
     * Resets every per-session value. The shuffle orders and quizShuffleNonce are left as they
     * are, because the next openQuiz overwrites the orders and the nonce must keep advancing.
     */
    private void closeQuiz() {
        this.quizOpen = false;
        this.quizReveal = false;
        this.quizQuestionIndex = 0;
        this.quizRetakesUsed = 0;
        this.quizInkblotSalt = 0;
        this.revealedResultId = null;
        Arrays.fill(this.quizAnswers, -1);
    }

    private void claimRevealed() {
        if (!this.quizReveal) {
            return;
        }
        // The index is taken from the menu's full entry list, not filteredEntries. If the entry is
        // not found (-1), nothing is sent, but the quiz still closes.
        int entryIndex = this.selectedEntryIndex();
        if (entryIndex >= 0) {
            this.submitAction(NightmareSkillForgeMenu.quizAction(entryIndex, SkillEvolutionQuizHelper.packAnswers(this.quizAnswers)));
        }
        this.closeQuiz();
    }

    @Override
    public void onClose() {
        // Closing the screen during the reveal claims the result instead of discarding it; a quiz
        // closed before the reveal is simply dropped.
        if (this.quizOpen && this.quizReveal) {
            this.claimRevealed();
        }
        super.onClose();
    }

    private boolean handleQuizClick(double mouseX, double mouseY) {
        // During the reveal, clicks only act on the Manifest and Retake boxes, which do not
        // overlap (x 18..180 and 210..322 within the 340 px panel). Any other click is swallowed.
        if (this.quizReveal) {
            if (this.quizManifestBox().contains(mouseX, mouseY)) {
                this.claimRevealed();
                return true;
            }
            // Retake is only hit-tested while a retake remains.
            if (this.canRetakeQuiz() && this.quizRetakeBox().contains(mouseX, mouseY)) {
                this.retakeQuiz();
                return true;
            }
            return true;
        }

        if (this.quizCancelBox().contains(mouseX, mouseY)) {
            this.closeQuiz();
            return true;
        }

        // Back steps to the previous display position and then clears the answer for the question
        // shown there, so the player must answer it again.
        if (this.quizQuestionIndex > 0 && this.quizBackBox().contains(mouseX, mouseY)) {
            this.quizQuestionIndex--;
            this.quizAnswers[this.currentQuizQuestionIndex()] = -1;
            return true;
        }

        // The displayed position is mapped to the underlying question, whose choices are listed in
        // their original order.
        int questionIndex = this.currentQuizQuestionIndex();
        SkillEvolutionQuizHelper.QuizQuestion question = SkillEvolutionQuizHelper.questions().get(questionIndex);
        for (int i = 0; i < question.choices().size(); i++) {
            if (this.quizChoiceBox(i).contains(mouseX, mouseY)) {
                // The button slot is mapped back to the original choice. For example, if
                // quizQuestionOrder is {2,0,3,1} at position 1, the question is 0; with
                // quizChoiceOrder[1] = {3,1,0,2}, button 2 stores answers[0] = 0.
                this.quizAnswers[questionIndex] = this.quizChoiceOrder[this.quizQuestionIndex][i];
                // The fourth answer (position 3) ends the questions: the reveal starts and the
                // result is resolved from the complete answer set.
                if (this.quizQuestionIndex >= 3) {
                    this.quizReveal = true;
                    this.revealedResultId = this.resolveQuizResultId().orElse(null);
                } else {
                    this.quizQuestionIndex++;
                }
                return true;
            }
        }

        // Clicks on empty overlay space are consumed as well.
        return true;
    }

    private void renderHeader(GuiGraphics graphics) {
        // When the menu has no ability, the fixed title is shown instead.
        String abilityName = this.menu.getAbility() != null ? this.menu.getAbility().getName().getString() : "Skill Forge";
        graphics.drawString(this.font, truncateToWidth(abilityName, 366), this.frameX() + 18, this.frameY() + 16, this.palette.textMain(), false);
        String modeLabel = this.modeTitle();
        // The mode pill is the text width plus 14 px, capped at 150, and right-aligned 18 px
        // inside the frame's right edge.
        int pillWidth = Math.min(150, this.font.width(modeLabel) + 14);
        drawStatusPill(graphics, this.frameX() + FRAME_WIDTH - 18 - pillWidth, this.frameY() + 12, pillWidth, 16,
                modeLabel, this.palette.buttonBase(), this.palette.edgeColor(), this.palette.textMain());
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, this.listX(), this.listY(), this.listWidth(), "Skill Archive",
                this.filteredEntries.size() + " listed", this.palette);
        // The frame is drawn 2 px outside the search field on every side.
        drawSearchFieldFrame(graphics, this.searchField.getX() - 2, this.searchField.getY() - 2, this.searchField.getWidth() + 4,
                16, this.palette);
        renderSearchFieldHint(graphics, this.searchField, "Filter by skill or id", this.searchField.getWidth() - 8, this.palette);

        if (this.filteredEntries.isEmpty()) {
            // The empty message tells apart an empty menu from a filter that matched nothing.
            graphics.drawCenteredString(this.font, Component.literal(this.nameFilter.isBlank() ? "No available skills" : "No matching skills"),
                    this.listX() + this.listWidth() / 2, this.listY() + 98, this.palette.textMuted());
            return;
        }

        // Only the window from listStartIndex for up to 11 rows is drawn; the last page may hold
        // fewer rows.
        int end = Math.min(this.filteredEntries.size(), this.listStartIndex + LIST_VISIBLE);
        for (int i = this.listStartIndex; i < end; i++) {
            int drawIndex = i - this.listStartIndex;
            int rowY = this.listRowsY() + drawIndex * LIST_ROW_HEIGHT;
            ResourceLocation id = this.filteredEntries.get(i);
            ManasSkill skill = SkillEvolutionHelper.resolveSkill(id);
            boolean selected = id.equals(this.selectedSkillId);
            // Rows are 12 px tall on a 13 px pitch, which leaves a 1 px gap between them; the
            // click test in hitListIndex uses the full 13 px.
            boolean hovered = isMouseOverRect(mouseX, mouseY, this.listRowsX(), rowY, this.listRowsWidth(), 12);
            drawRow(graphics, this.listRowsX(), rowY, this.listRowsWidth(), 12, selected, hovered, this.palette);
            String name = skill != null ? skill.getName().getString() : id.toString();
            // The name is truncated to leave 44 px on the right for the three-letter type code.
            graphics.drawString(this.font, truncateToWidth(name, this.listRowsWidth() - 44), this.listRowsX() + 6, rowY + 2,
                    selected ? this.palette.textMain() : this.palette.supportColor(), false);
            drawRightAlignedString(graphics, this.font, this.typeShort(skill), this.listRowsX() + this.listRowsWidth() - 6, rowY + 2,
                    selected ? this.palette.textMain() : this.palette.textMuted());
        }

        // The scroll bar uses the total count, the visible count and the start index to size and
        // place its thumb.
        drawScrollBar(graphics, this.listX() + this.listWidth() - 8, this.listRowsY(), 142,
                this.filteredEntries.size(), LIST_VISIBLE, this.listStartIndex, this.palette);
    }

    private void renderSelectionPanel(GuiGraphics graphics) {
        String subtitle = this.selectedSkillId == null ? "Awaiting selection" : this.selectionSubtitle();
        renderPanelHeader(graphics, this.centerX(), this.listY(), this.centerWidth(), "Selected Skill", subtitle, this.palette);

        if (this.selectedSkillId == null) {
            graphics.drawCenteredString(this.font, Component.literal("Choose an entry"), this.centerX() + this.centerWidth() / 2,
                    this.listY() + 98, this.palette.textMuted());
            return;
        }

        ManasSkill skill = this.selectedSkill();
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        // A 60 px icon box centred in the 154 px panel, with a 4 px inset and 1 px edge lines at
        // top and bottom; the 32 px icon sits 14 px in, so it is centred.
        int iconBoxX = this.centerX() + (this.centerWidth() - 60) / 2;
        int iconBoxY = this.listY() + 28;
        graphics.fill(iconBoxX, iconBoxY, iconBoxX + 60, iconBoxY + 60, this.palette.panelInner());
        graphics.fill(iconBoxX + 4, iconBoxY + 4, iconBoxX + 56, iconBoxY + 56, this.palette.searchFrame());
        graphics.fill(iconBoxX, iconBoxY, iconBoxX + 60, iconBoxY + 1, this.palette.edgeColor());
        graphics.fill(iconBoxX, iconBoxY + 59, iconBoxX + 60, iconBoxY + 60, this.palette.edgeColor());

        if (icon != null) {
            graphics.blit(icon, iconBoxX + 14, iconBoxY + 14, 0.0F, 0.0F, 32, 32, 32, 32);
        }

        // The name wraps to the panel width minus 28 px, and at most two wrapped lines are drawn.
        List<String> nameLines = wrapPlainText(skill != null ? skill.getName().getString() : this.selectedSkillId.toString(), this.centerWidth() - 28);
        int nameY = this.listY() + 96;
        for (int i = 0; i < Math.min(2, nameLines.size()); i++) {
            graphics.drawCenteredString(this.font, Component.literal(nameLines.get(i)), this.centerX() + this.centerWidth() / 2,
                    nameY + i * 10, this.palette.textMain());
        }

        graphics.drawCenteredString(this.font, Component.literal(this.typeLabel(skill)), this.centerX() + this.centerWidth() / 2,
                this.listY() + 120, this.palette.textMuted());

        String status = this.selectionStatus();
        int statusFill = this.selectionStatusFill();
        int statusBorder = this.selectionStatusBorder();
        // The status pill is the text width plus 16 px, capped at the panel width minus 24, and
        // centred.
        int statusWidth = Math.min(this.centerWidth() - 24, this.font.width(status) + 16);
        drawStatusPill(graphics, this.centerX() + (this.centerWidth() - statusWidth) / 2, this.listY() + 136, statusWidth, 15, status,
                statusFill, statusBorder, this.palette.textMain());

        int lineY = this.listY() + 160;
        // Summary lines are drawn 11 px apart and truncated rather than wrapped.
        for (String line : this.buildSummaryLines()) {
            graphics.drawCenteredString(this.font, Component.literal(truncateToWidth(line, this.centerWidth() - 18)),
                    this.centerX() + this.centerWidth() / 2, lineY, this.palette.supportColor());
            lineY += 11;
        }
    }

    private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, this.detailX(), this.listY(), this.detailWidth(), this.detailTitle(),
                this.detailSubtitle(), this.palette);

        if (this.selectedSkillId == null) {
            graphics.drawCenteredString(this.font, Component.literal("No entry selected"), this.detailX() + this.detailWidth() / 2,
                    this.listY() + 98, this.palette.textMuted());
            return;
        }

        List<String> detailLines = this.buildDetailLines();
        int visible = this.visibleDetailLines();
        // The start index is clamped against the current line count and written back, so a shorter
        // text after a selection change never leaves the view scrolled past its end.
        int start = Math.min(this.detailStartIndex, Math.max(0, detailLines.size() - visible));
        this.detailStartIndex = start;
        int lineY = this.detailTextY();
        for (int i = start; i < Math.min(detailLines.size(), start + visible); i++) {
            String line = detailLines.get(i);
            // Blank lines from buildDetailLines only add vertical space between sections.
            if (line.isBlank()) {
                lineY += DETAIL_LINE_HEIGHT;
                continue;
            }
            int color = this.palette.textMain();
            String render = line;
            // A two-character prefix picks the colour and is stripped before drawing: "# " accent,
            // "! " warning, "+ " positive, "- " negative, "> " support. Lines without a prefix use
            // the main text colour.
            if (line.startsWith("# ")) {
                render = line.substring(2);
                color = this.palette.accentColor();
            } else if (line.startsWith("! ")) {
                render = line.substring(2);
                color = this.palette.warningColor();
            } else if (line.startsWith("+ ")) {
                render = line.substring(2);
                color = this.palette.positiveColor();
            } else if (line.startsWith("- ")) {
                render = line.substring(2);
                color = this.palette.negativeColor();
            } else if (line.startsWith("> ")) {
                render = line.substring(2);
                color = this.palette.supportColor();
            }
            graphics.drawString(this.font, truncateToWidth(render, this.detailTextWidth()), this.detailTextX(), lineY, color, false);
            lineY += DETAIL_LINE_HEIGHT;
        }

        drawScrollBar(graphics, this.detailX() + this.detailWidth() - 8, this.detailTextY(), this.detailTextHeight(),
                detailLines.size(), visible, this.detailStartIndex, this.palette);

        boolean hover = isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18);
        // The button is drawn enabled only when canActivateSelection holds, and mouseClicked uses
        // the same check.
        drawButton(graphics, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), 18,
                this.canActivateSelection(), hover, this.actionText(), this.palette);
    }

    private void renderQuizOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        // A translucent black fill dims the whole screen behind the quiz panel.
        graphics.fill(0, 0, this.width, this.height, 0xC8000000);
        drawPanel(graphics, this.quizX(), this.quizY(), QUIZ_WIDTH, QUIZ_HEIGHT, this.palette);
        this.fillQuizOverlayBody(graphics);

        if (this.quizReveal) {
            this.renderQuizReveal(graphics, mouseX, mouseY);
            return;
        }

        int questionIndex = this.currentQuizQuestionIndex();
        SkillEvolutionQuizHelper.QuizQuestion question = SkillEvolutionQuizHelper.questions().get(questionIndex);
        // The header shows the display position 1..4, not the underlying question index.
        renderPanelHeader(graphics, this.quizX(), this.quizY(), QUIZ_WIDTH, "Rorschach Reading", "Question " + (this.quizQuestionIndex + 1)
                + " / 4", this.palette);

        // Inkblot drawing on the left
        int blotX = this.quizX() + 18;
        int blotY = this.quizY() + 30;
        // The seed is built from the recipe id (or the selected skill id when there is no recipe)
        // and the question index, then XORed with the session salt. It is the same every frame, so
        // the blot stays still while the question is shown.
        this.renderInkblot(graphics, blotX, blotY, 132, 94, SkillEvolutionQuizHelper.blotSeed(this.selectedRecipeId().orElse(this.selectedSkillId), questionIndex) ^ this.quizInkblotSalt);

        // Question text on the right
        int textX = this.quizX() + 164;
        int textY = this.quizY() + 36;
        for (String line : wrapPlainText(question.prompt(), 158)) {
            graphics.drawString(this.font, line, textX, textY, this.palette.textMain(), false);
            textY += DETAIL_LINE_HEIGHT;
        }

        for (int i = 0; i < question.choices().size(); i++) {
            HitBox choiceBox = this.quizChoiceBox(i);
            boolean hover = choiceBox.contains(mouseX, mouseY);
            // Button i shows the label of original choice quizChoiceOrder[position][i], the same
            // mapping handleQuizClick records.
            drawButton(graphics, choiceBox.x(), choiceBox.y(), choiceBox.w(), choiceBox.h(), true, hover,
                    question.choices().get(this.quizChoiceOrder[this.quizQuestionIndex][i]).label(), this.palette);
        }

        boolean cancelHover = this.quizCancelBox().contains(mouseX, mouseY);
        drawButton(graphics, this.quizCancelBox().x(), this.quizCancelBox().y(), this.quizCancelBox().w(), this.quizCancelBox().h(),
                true, cancelHover, "Cancel", this.palette);
        if (this.quizQuestionIndex > 0) {
            boolean backHover = this.quizBackBox().contains(mouseX, mouseY);
            drawButton(graphics, this.quizBackBox().x(), this.quizBackBox().y(), this.quizBackBox().w(), this.quizBackBox().h(),
                    true, backHover, "Back", this.palette);
        }

    }

    /**
     * Three nested fills, each inset 3 px, blend fixed base colours toward the palette's shadow
     * tint by 0.16, 0.22 and 0.28 to shade the body inward.
     */
    private void fillQuizOverlayBody(GuiGraphics graphics) {
        int left = this.quizX() + 5;
        int top = this.quizY() + 17;
        int right = this.quizX() + QUIZ_WIDTH - 5;
        int bottom = this.quizY() + QUIZ_HEIGHT - 5;
        graphics.fill(left, top, right, bottom, mixOpaque(-16248549, this.palette.shadowTint(), 0.16F));
        graphics.fill(left + 3, top + 3, right - 3, bottom - 3, mixOpaque(-15721942, this.palette.shadowTint(), 0.22F));
        graphics.fill(left + 6, top + 6, right - 6, bottom - 6, mixOpaque(-15326925, this.palette.shadowTint(), 0.28F));
    }

    private void renderQuizReveal(GuiGraphics graphics, int mouseX, int mouseY) {
        renderPanelHeader(graphics, this.quizX(), this.quizY(), QUIZ_WIDTH, "Reading Resolved", "Manifested result", this.palette);
        // With no resolved result, the icon lookup gets null and the name falls back to "Unknown
        // Result".
        ManasSkill result = this.revealedResultId == null ? null : SkillEvolutionHelper.resolveSkill(this.revealedResultId);
        ResourceLocation icon = SkillIconEffective.forSkill(result);
        int iconBoxX = this.quizX() + 22;
        int iconBoxY = this.quizY() + 36;
        graphics.fill(iconBoxX, iconBoxY, iconBoxX + 66, iconBoxY + 66, this.palette.panelInner());
        graphics.fill(iconBoxX + 4, iconBoxY + 4, iconBoxX + 62, iconBoxY + 62, this.palette.searchFrame());
        if (icon != null) {
            graphics.blit(icon, iconBoxX + 17, iconBoxY + 17, 0.0F, 0.0F, 32, 32, 32, 32);
        }
        int textX = this.quizX() + 100;
        String resultName = result != null ? result.getName().getString() : "Unknown Result";
        graphics.drawString(this.font, truncateToWidth(resultName, 222), textX, this.quizY() + 44, this.palette.textMain(), false);
        graphics.drawString(this.font, truncateToWidth(this.typeLabel(result), 222), textX, this.quizY() + 58, this.palette.textMuted(), false);

        int lineY = this.quizY() + 82;
        String reading = SkillEvolutionQuizHelper.revealText(this.revealedResultId);
        for (String line : wrapPlainText(reading, 218)) {
            graphics.drawString(this.font, line, textX, lineY, this.palette.supportColor(), false);
            lineY += DETAIL_LINE_HEIGHT;
        }

        lineY += 8;
        graphics.drawString(this.font, "The pattern has locked onto this path.", textX, lineY, this.palette.textMain(), false);
        graphics.drawString(this.font, "Manifest it to complete the evolution.", textX, lineY + 12, this.palette.textMuted(), false);
        boolean manifestHover = this.quizManifestBox().contains(mouseX, mouseY);
        drawButton(graphics, this.quizManifestBox().x(), this.quizManifestBox().y(), this.quizManifestBox().w(), this.quizManifestBox().h(),
                this.revealedResultId != null, manifestHover, "Manifest", this.palette);
        boolean retakeHover = this.quizRetakeBox().contains(mouseX, mouseY);
        drawButton(graphics, this.quizRetakeBox().x(), this.quizRetakeBox().y(), this.quizRetakeBox().w(), this.quizRetakeBox().h(),
                this.canRetakeQuiz(), retakeHover, this.canRetakeQuiz() ? "Retake" : "Retake Used", this.palette);
    }

    /**
     * Clears progress and regenerates the salt, the question order and the four choice orders from
     * one seeded Random. The order of these calls is fixed, so reordering them would change every
     * shuffle produced from the same seed.
     */
    private void randomizeQuizSession() {
        this.quizReveal = false;
        this.quizQuestionIndex = 0;
        this.revealedResultId = null;
        Arrays.fill(this.quizAnswers, -1);
        Random random = new Random(this.nextQuizSeed());
        this.quizInkblotSalt = random.nextInt();
        fillShuffledRange(this.quizQuestionOrder, 4, random);
        for (int i = 0; i < 4; i++) {
            fillShuffledRange(this.quizChoiceOrder[i], 4, random);
        }
    }

    /**
     * Mixes several sources into one long. The int hash codes are sign-extended and rotated by
     * different amounts (9, 21, 33, 43, 17) so their bits land in different positions instead of
     * cancelling under XOR. The nonce and the game time make repeated sessions differ.
     */
    private long nextQuizSeed() {
        // The nonce is post-incremented, so every call, including retakes, gets a new value.
        long seed = 0x9E3779B97F4A7C15L ^ this.quizShuffleNonce++;
        if (this.selectedSkillId != null) {
            seed ^= Long.rotateLeft(this.selectedSkillId.toString().hashCode(), 9);
        }
        ResourceLocation recipeId = this.selectedRecipeId().orElse(null);
        if (recipeId != null) {
            seed ^= Long.rotateLeft(recipeId.toString().hashCode(), 21);
        }
        if (this.menu.getAbilityId() != null) {
            seed ^= Long.rotateLeft(this.menu.getAbilityId().toString().hashCode(), 33);
        }
        if (this.minecraft != null && this.minecraft.player != null) {
            seed ^= this.minecraft.player.getUUID().getMostSignificantBits();
            seed ^= Long.rotateLeft(this.minecraft.player.getUUID().getLeastSignificantBits(), 17);
            // Game time times 31 changes the seed on every tick, so opening the quiz at different
            // moments gives different shuffles.
            seed ^= this.minecraft.player.level().getGameTime() * 31L;
            seed ^= Long.rotateLeft(this.minecraft.player.level().dimension().location().hashCode(), 43);
        }
        return seed;
    }

    /**
     * In-place Fisher-Yates shuffle of 0..length-1: each step swaps slot i with a random slot in
     * 0..i. With length 4 that is three swaps, and any of the 24 orders can result.
     */
    private void fillShuffledRange(int[] target, int length, Random random) {
        for (int i = 0; i < length; i++) {
            target[i] = i;
        }
        for (int i = length - 1; i > 0; i--) {
            int swapIndex = random.nextInt(i + 1);
            int value = target[i];
            target[i] = target[swapIndex];
            target[swapIndex] = value;
        }
    }

    private int currentQuizQuestionIndex() {
        // The position is clamped to 0..3 so the lookup is always valid, including during the
        // reveal, where the position stays at 3.
        return this.quizQuestionOrder[Mth.clamp(this.quizQuestionIndex, 0, 3)];
    }

    private boolean canRetakeQuiz() {
        // True until the number of retakes used reaches the limit of 1.
        return this.quizRetakesUsed < QUIZ_MAX_RETAKES;
    }

    /**
     * Draws a mirrored inkblot: 24 blobs on the left half, each copied across the vertical centre
     * line, plus a lighter offset blob on every third one.
     */
    private void renderInkblot(GuiGraphics graphics, int x, int y, int width, int height, int seed) {
        graphics.fill(x, y, x + width, y + height, this.palette.panelInner());
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, this.palette.searchFrame());
        graphics.fill(x, y, x + width, y + 1, this.palette.edgeColor());
        graphics.fill(x, y + height - 1, x + width, y + height, this.palette.edgeColor());

        int centerX = x + width / 2;
        Random random = new Random(seed);
        int accent = withFixedAlpha(this.palette.supportColor(), 32);
        int blot = 0xDD06070C;
        for (int i = 0; i < 24; i++) {
            int radiusX = 5 + random.nextInt(14);
            int radiusY = 4 + random.nextInt(10);
            // Blob centres stay left of the middle. For width 132, leftX lies in x+14..x+55 and
            // the mirrored copies in x+77..x+118. Math.max keeps the nextInt bound at least 1 for
            // small boxes.
            int leftX = x + 14 + random.nextInt(Math.max(1, width / 2 - 24));
            int centerY = y + 12 + random.nextInt(Math.max(1, height - 24));
            drawInkBlob(graphics, leftX, centerY, radiusX, radiusY, blot);
            // Reflects across the centre line: the mirrored x is 2 * centerX - leftX.
            drawInkBlob(graphics, centerX * 2 - leftX, centerY, radiusX, radiusY, blot);
            // Iterations 0, 3, ... 21 add the accent blob, eight pairs in all, shifted 1 px and
            // shrunk by 3 px per radius with a minimum of 2.
            if ((i % 3) == 0) {
                drawInkBlob(graphics, leftX + 1, centerY + 1, Math.max(2, radiusX - 3), Math.max(2, radiusY - 3), accent);
                drawInkBlob(graphics, centerX * 2 - leftX - 1, centerY + 1, Math.max(2, radiusX - 3), Math.max(2, radiusY - 3), accent);
            }
        }
        // A 2 px translucent line marks the mirror axis, leaving an 8 px margin at top and bottom.
        graphics.fill(centerX - 1, y + 8, centerX + 1, y + height - 8, withFixedAlpha(this.palette.edgeColor(), 54));
    }

    /**
     * Fills one row per y offset, and each row's half-width shrinks linearly with the distance
     * from the centre row. For example, with radiusX 10 and radiusY 4, the centre row has half 10
     * and the outermost rows have 1 - 4/5 = 0.2, so half 2; each row spans 2 * half + 1 pixels.
     */
    private void drawInkBlob(GuiGraphics graphics, int centerX, int centerY, int radiusX, int radiusY, int color) {
        for (int yy = -radiusY; yy <= radiusY; yy++) {
            // Dividing by radiusY + 1 keeps the outermost rows above zero width; the Math.max also
            // keeps every row at least 1 px wide.
            float span = 1.0F - ((float) Math.abs(yy) / (float) (radiusY + 1));
            int half = Math.max(1, Math.round(radiusX * span));
            graphics.fill(centerX - half, centerY + yy, centerX + half + 1, centerY + yy + 1, color);
        }
    }

    /**
     * Returns four short lines for the selection card that depend on the mode, two when no preview
     * exists, and none when the selected id resolves to no skill.
     */
    private List<String> buildSummaryLines() {
        List<String> lines = new ArrayList<>();
        ManasSkill skill = this.selectedSkill();
        if (skill == null) {
            return lines;
        }
        if (this.isEvolutionMode()) {
            SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
            if (preview == null) {
                lines.add("No recipe");
                lines.add("No data");
                return lines;
            }
            lines.add("Attempt: " + SkillEvolutionHelper.formatMp(preview.attemptCost()) + " MP");
            // The word "outcome" is pluralised for any count other than 1.
            lines.add(preview.eligibleResults().size() + " outcome" + (preview.eligibleResults().size() == 1 ? "" : "s"));
            lines.add(preview.eligibleResults().size() > 1 ? "Inkblot test required" : "Single manifest");
            lines.add(preview.meetsRequirements() ? "Prereqs aligned" : "Missing prerequisites");
            return lines;
        }
        if (this.isCreateMode()) {
            lines.add(this.isPermanentCreateMode() ? "Permanent forge" : "Temporary forge");
            lines.add(this.menu.getAbility() instanceof AstarothSkill ? "Sacrilegious archive" : "Creation archive");
            lines.add("Consumes pool magicules");
            lines.add("Selection ready");
            return lines;
        }
        lines.add(this.menu.getAbility() instanceof AstarothSkill ? "Destruction route" : "Recycle route");
        lines.add("Refunds stored cost");
        lines.add("One entry per use");
        lines.add("Selection ready");
        return lines;
    }

    /**
     * Rebuilt on every render and scroll, so it always reflects the current selection and preview.
     * Prefixed lines get their colour in renderDetailPanel.
     */
    private List<String> buildDetailLines() {
        List<String> lines = new ArrayList<>();
        ManasSkill skill = this.selectedSkill();
        if (skill == null) {
            return lines;
        }

        this.addWrapped(lines, "# Description", this.detailTextWidth());
        this.addWrapped(lines, skill.getSkillDescription().getString(), this.detailTextWidth());
        lines.add("");

        // Evolution mode appends the recipe sections and stops there; the forge and dismantle
        // texts are for the other modes.
        if (this.isEvolutionMode()) {
            this.buildEvolutionDetailLines(lines);
            return lines;
        }

        if (this.isCreateMode()) {
            this.addWrapped(lines, "# Forge Route", this.detailTextWidth());
            this.addWrapped(lines, this.isPermanentCreateMode()
                    ? "This menu forges the selected skill as a permanent learn when the stored archive allows it."
                    : "This menu forges the selected skill as a temporary learned form.", this.detailTextWidth());
            this.addWrapped(lines, this.menu.getAbility() instanceof AstarothSkill
                    ? "The archive is fed by sacrilegious domination storage."
                    : this.menu.getAbility() instanceof AstarteSkill
                    ? "The archive obeys Astarte's heavenly forging rules."
                    : "The archive is built from Designer analysis data.", this.detailTextWidth());
            this.addWrapped(lines, "Magicules are spent from your current pool on manifest.", this.detailTextWidth());
            if (this.isPermanentCreateMode()) {
                // Warning line shown only in permanent create mode.
                this.addWrapped(lines, "! Legendary forms do not appear in permanent forging lists.", this.detailTextWidth());
            }
            return lines;
        }

        this.addWrapped(lines, "# Dismantle Route", this.detailTextWidth());
        this.addWrapped(lines, this.menu.getAbility() instanceof AstarothSkill
                ? "Destroying the skill returns its stored magicule value and removes it from your learned list."
                : "Recycling the skill returns its stored magicule value and removes it from your learned list.", this.detailTextWidth());
        this.addWrapped(lines, "Magic and battlewill entries are filtered out before they reach this menu.", this.detailTextWidth());
        this.addWrapped(lines, "Used recycle entries are hidden from future recycle lists for this owner skill.", this.detailTextWidth());
        return lines;
    }

    /**
     * Appends recipe sections separated by blank lines: costs, required skills, items and effects,
     * possible results, and a quiz note when there is more than one result.
     */
    private void buildEvolutionDetailLines(List<String> lines) {
        SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
        if (preview == null) {
            this.addWrapped(lines, "! No evolution recipe was found for this entry.", this.detailTextWidth());
            return;
        }

        this.addWrapped(lines, "# Evolution Costs", this.detailTextWidth());
        this.addWrapped(lines, "> Attempt cost: " + SkillEvolutionHelper.formatMp(preview.attemptCost()) + " MP", this.detailTextWidth());
        this.addWrapped(lines, "> Max result threshold: " + SkillEvolutionHelper.formatMp(preview.maxResultAcquiringCost()) + " MP",
                this.detailTextWidth());
        this.addWrapped(lines, preview.meetsRequirements() ? "+ Requirements currently met." : "! Requirements are still missing.",
                this.detailTextWidth());

        lines.add("");
        this.addWrapped(lines, "# Required Skills", this.detailTextWidth());
        if (preview.recipe().requiredSkills().isEmpty()) {
            this.addWrapped(lines, "> None", this.detailTextWidth());
        } else {
            for (ResourceLocation id : preview.recipe().requiredSkills()) {
                ManasSkill required = SkillEvolutionHelper.resolveSkill(id);
                // Required skills that do not resolve are listed by their raw id instead of a
                // name.
                String name = required != null ? required.getName().getString() : id.toString();
                this.addWrapped(lines, "> " + name, this.detailTextWidth());
            }
        }

        lines.add("");
        this.addWrapped(lines, "# Required Items", this.detailTextWidth());
        if (preview.recipe().requiredItems().isEmpty()) {
            this.addWrapped(lines, "> None", this.detailTextWidth());
        } else {
            for (SkillEvolutionRecipe.ItemRequirement req : preview.recipe().requiredItems()) {
                this.addWrapped(lines, "> " + this.itemName(req.item()) + " x" + req.count(), this.detailTextWidth());
            }
        }

        lines.add("");
        this.addWrapped(lines, "# Required Effects", this.detailTextWidth());
        if (preview.recipe().requiredEffects().isEmpty()) {
            this.addWrapped(lines, "> None", this.detailTextWidth());
        } else {
            for (SkillEvolutionRecipe.EffectRequirement req : preview.recipe().requiredEffects()) {
                // The effect level shown is the amplifier plus 1, so amplifier 0 displays as Lv.1.
                this.addWrapped(lines, "> " + this.effectName(req.effect()) + " Lv." + (req.amplifier() + 1), this.detailTextWidth());
            }
        }

        lines.add("");
        this.addWrapped(lines, "# Possible Evolutions", this.detailTextWidth());
        if (preview.eligibleResults().isEmpty()) {
            this.addWrapped(lines, "! No valid results remain.", this.detailTextWidth());
        } else {
            for (SkillEvolutionRecipe.WeightedResult result : preview.eligibleResults()) {
                ManasSkill resultSkill = SkillEvolutionHelper.resolveSkill(result.skill());
                String name = resultSkill != null ? resultSkill.getName().getString() : result.skill().toString();
                this.addWrapped(lines, "> " + name, this.detailTextWidth());
            }
        }

        // The quiz note appears under the same condition that makes activateSelection open the
        // quiz.
        if (preview.eligibleResults().size() > 1) {
            lines.add("");
            this.addWrapped(lines, "# Inkblot Test", this.detailTextWidth());
            this.addWrapped(lines, "A four-question reading decides which result manifests. No weighted roll is used here.",
                    this.detailTextWidth());
        }
    }

    private void addWrapped(List<String> lines, String text, int width) {
        lines.addAll(wrapPlainText(text, width));
    }

    private java.util.Optional<SkillEvolutionHelper.EvolutionPreview> selectedPreview() {
        // Empty outside evolution mode or without a player or a selection. Callers rely on this
        // instead of checking the mode themselves, and each call asks SkillEvolutionHelper again.
        if (!this.isEvolutionMode() || this.minecraft == null || this.minecraft.player == null || this.selectedSkillId == null) {
            return java.util.Optional.empty();
        }
        return SkillEvolutionHelper.preview(this.minecraft.player, this.menu.getAbilityId(), this.selectedSkillId);
    }

    private java.util.Optional<ResourceLocation> selectedRecipeId() {
        // Used to seed the blots and the session; empty whenever selectedPreview is empty.
        return this.selectedPreview().map(preview -> preview.recipe().id());
    }

    private java.util.Optional<ResourceLocation> resolveQuizResultId() {
        SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
        if (preview == null) {
            return java.util.Optional.empty();
        }
        // The packed answers choose among the preview's eligible results; a null from selectResult
        // becomes an empty Optional.
        SkillEvolutionRecipe.WeightedResult result = SkillEvolutionQuizHelper.selectResult(preview.recipe(), preview.eligibleResults(),
                SkillEvolutionQuizHelper.packAnswers(this.quizAnswers));
        return result == null ? java.util.Optional.empty() : java.util.Optional.of(result.skill());
    }

    private ManasSkill selectedSkill() {
        return this.selectedSkillId == null ? null : SkillEvolutionHelper.resolveSkill(this.selectedSkillId);
    }

    private boolean canActivateSelection() {
        if (this.selectedSkillId == null) {
            return false;
        }
        // Forge and recycle modes need only a selection; evolution also needs the input owned, the
        // requirements met and at least one eligible result.
        if (!this.isEvolutionMode()) {
            return true;
        }
        SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
        return preview != null && preview.inputOwned() && preview.meetsRequirements() && !preview.eligibleResults().isEmpty();
    }

    private String actionText() {
        if (this.selectedSkillId == null) {
            return "Select a skill";
        }
        if (this.isEvolutionMode()) {
            SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
            // The label switches to the quiz wording under the same more-than-one-result condition
            // that activateSelection checks.
            if (preview != null && preview.eligibleResults().size() > 1) {
                return "Begin Inkblot Test";
            }
            return "Manifest Evolution";
        }
        if (this.isCreateMode()) {
            return this.isPermanentCreateMode() ? "Forge Permanent Skill" : "Forge Temporary Skill";
        }
        return this.menu.getAbility() instanceof AstarothSkill ? "Destroy Skill" : "Recycle Skill";
    }

    private String actionTooltip() {
        if (this.isEvolutionMode()) {
            return "Use the selected evolution route.";
        }
        if (this.isCreateMode()) {
            return "Forge the selected archived skill.";
        }
        return this.menu.getAbility() instanceof AstarothSkill
                ? "Destroy the selected learned skill for a refund."
                : "Recycle the selected learned skill for a refund.";
    }

    private String selectionSubtitle() {
        ManasSkill skill = this.selectedSkill();
        if (skill == null) {
            return "Awaiting selection";
        }
        return this.typeLabel(skill);
    }

    /**
     * The checks run in priority order, so an entry with a missing input reports "Input Missing"
     * even if its requirements also fail.
     */
    private String selectionStatus() {
        if (this.selectedSkillId == null) {
            return "Idle";
        }
        if (this.isEvolutionMode()) {
            SkillEvolutionHelper.EvolutionPreview preview = this.selectedPreview().orElse(null);
            if (preview == null) {
                return "No Recipe";
            }
            if (!preview.inputOwned()) {
                return "Input Missing";
            }
            if (!preview.meetsRequirements()) {
                return "Requirements Missing";
            }
            if (preview.eligibleResults().isEmpty()) {
                return "No Results";
            }
            if (preview.eligibleResults().size() > 1) {
                return "Inkblot Selection";
            }
            return "Single Result";
        }
        return this.isCreateMode() ? "Forge Ready" : "Recycle Ready";
    }

    private int selectionStatusFill() {
        String status = this.selectionStatus();
        // Colours are chosen by comparing the exact labels from selectionStatus, so renaming a
        // label there means updating this method and selectionStatusBorder as well.
        if ("Requirements Missing".equals(status) || "Input Missing".equals(status) || "No Recipe".equals(status) || "No Results".equals(status)) {
            return withFixedAlpha(this.palette.negativeColor(), 70);
        }
        if ("Inkblot Selection".equals(status)) {
            return withFixedAlpha(this.palette.warningColor(), 66);
        }
        return withFixedAlpha(this.palette.positiveColor(), 66);
    }

    private int selectionStatusBorder() {
        String status = this.selectionStatus();
        if ("Requirements Missing".equals(status) || "Input Missing".equals(status) || "No Recipe".equals(status) || "No Results".equals(status)) {
            return this.palette.negativeColor();
        }
        if ("Inkblot Selection".equals(status)) {
            return this.palette.warningColor();
        }
        return this.palette.positiveColor();
    }

    private String detailTitle() {
        if (this.isEvolutionMode()) {
            return "Evolution Matrix";
        }
        if (this.isCreateMode()) {
            return "Forge Notes";
        }
        return this.menu.getAbility() instanceof AstarothSkill ? "Destruction Notes" : "Recycle Notes";
    }

    private String detailSubtitle() {
        if (this.selectedSkillId == null) {
            return "No selection";
        }
        if (this.isEvolutionMode()) {
            // Always says "outcomes" in the plural, even for a single result.
            return this.selectedPreview()
                    .map(preview -> preview.eligibleResults().size() + " outcomes")
                    .orElse("No recipe");
        }
        // Only recycle or destroy mode with an AstarothSkill ability gets the special subtitle.
        return this.menu.getAbility() instanceof AstarothSkill && !this.isCreateMode() ? "Sloth archive" : "Current selection";
    }

    private String modeTitle() {
        if (this.isEvolutionMode()) {
            return "Skill Evolution";
        }
        if (this.isCreateMode()) {
            if (this.menu.getAbility() instanceof AstarothSkill) {
                return this.isPermanentCreateMode() ? "Sacrilegious Permanent Forge" : "Sacrilegious Forge";
            }
            if (this.menu.getAbility() instanceof AstarteSkill) {
                return this.isPermanentCreateMode() ? "Heavenly Permanent Forge" : "Heavenly Forge";
            }
            return this.isPermanentCreateMode() ? "Permanent Forge" : "Skill Forge";
        }
        if (this.menu.getAbility() instanceof AstarothSkill) {
            return "Skill Destruction";
        }
        return "Skill Recycling";
    }

    /**
     * Skills that are not Tensura Skill instances get the generic label; unlisted types show their
     * enum name with underscores replaced by spaces.
     */
    private String typeLabel(ManasSkill skill) {
        if (!(skill instanceof Skill ts)) {
            return "Skill";
        }
        return switch (ts.getType()) {
            case COMMON -> "Common Skill";
            case UNIQUE -> "Unique Skill";
            case EXTRA -> "Extra Skill";
            case RESISTANCE -> "Resistance Skill";
            case ULTIMATE -> "Ultimate Skill";
            case INTRINSIC -> "Intrinsic Skill";
            default -> ts.getType().name().replace('_', ' ');
        };
    }

    /**
     * Three-letter codes for the list rows; types without a code, and non-Skill entries, show
     * "SKL".
     */
    private String typeShort(ManasSkill skill) {
        if (!(skill instanceof Skill ts)) {
            return "SKL";
        }
        return switch (ts.getType()) {
            case COMMON -> "COM";
            case UNIQUE -> "UNI";
            case EXTRA -> "EXT";
            case RESISTANCE -> "RES";
            case ULTIMATE -> "ULT";
            case INTRINSIC -> "INT";
            default -> "SKL";
        };
    }

    /**
     * Looks the item up in the built-in registry and shows its translated name, falling back to
     * the raw id when the lookup returns null.
     */
    private String itemName(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            return id.toString();
        }
        return Component.translatable(item.getDescriptionId()).getString();
    }

    /**
     * Same lookup as itemName, for mob effects.
     */
    private String effectName(ResourceLocation id) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(id);
        if (effect == null) {
            return id.toString();
        }
        return Component.translatable(effect.getDescriptionId()).getString();
    }

    /**
     * Position in the menu's full entry list, which is what action ids encode; -1 when nothing is
     * selected or the id is no longer an entry.
     */
    private int selectedEntryIndex() {
        return this.selectedSkillId == null ? -1 : this.menu.getEntries().indexOf(this.selectedSkillId);
    }

    /**
     * Returns the index into filteredEntries of the row under the cursor, or -1.
     */
    private int hitListIndex(double mouseX, double mouseY) {
        if (!isMouseOverRect(mouseX, mouseY, this.listRowsX(), this.listRowsY(), this.listRowsWidth(), LIST_ROW_HEIGHT * LIST_VISIBLE)) {
            return -1;
        }
        // For example, a cursor 30 px below the first row gives row 30 / 13 = 2, so the index is
        // listStartIndex + 2; rows past the last entry return -1.
        int relative = (int) ((mouseY - this.listRowsY()) / LIST_ROW_HEIGHT);
        int index = this.listStartIndex + relative;
        return index >= 0 && index < this.filteredEntries.size() ? index : -1;
    }

    private int visibleDetailLines() {
        // With the fixed layout the text area is 190 - 24 - 8 = 158 px, so 15 lines are visible;
        // the minimum of 1 prevents a zero page size.
        return Math.max(1, this.detailTextHeight() / DETAIL_LINE_HEIGHT);
    }

    private boolean isEvolutionMode() {
        // Mode 4 is the only mode treated as evolution.
        return this.menu.getMode() == 4;
    }

    private boolean isCreateMode() {
        // Modes 1 and 3 both forge skills; any mode other than 1, 3 or 4 is treated as recycle or
        // destroy.
        return this.menu.getMode() == 1
                || this.menu.getMode() == 3;
    }

    private boolean isPermanentCreateMode() {
        return this.menu.getMode() == 3;
    }

    /**
     * Picks a fixed ten-colour palette by ability type; abilities of any other type get the last
     * palette.
     */
    private UiPalette resolvePalette(ManasSkill ability) {
        if (ability instanceof AstarothSkill) {
            return new UiPalette(-14415845, -3508481, -8705025, -35658, -528641,
                    -2639137, -7112802, -8395854, -33641, -11143);
        }
        if (ability instanceof AstarteSkill) {
            return new UiPalette(-14478026, -7781, -4617729, -3636, -1040,
                    -1780301, -5859979, -8132416, -25986, -9605);
        }
        if (ability instanceof DesignerSkill) {
            return new UiPalette(-16311774, -8787201, -14180901, -4655617, -983809,
                    -4531228, -8873823, -7737152, -29299, -10369);
        }
        return new UiPalette(-15594720, -4623105, -9814567, -1914881, -725505,
                -2899993, -7372636, -8132416, -29299, -10369);
    }

    private int frameX() {
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int listX() {
        return this.frameX() + 18;
    }

    private int listY() {
        return this.frameY() + PANEL_TOP;
    }

    private int listWidth() {
        return LIST_WIDTH;
    }

    private int centerX() {
        return this.listX() + this.listWidth() + PANEL_GAP;
    }

    private int centerWidth() {
        return CENTER_WIDTH;
    }

    private int detailX() {
        return this.centerX() + this.centerWidth() + PANEL_GAP;
    }

    private int detailWidth() {
        // The remaining width after both 18 px margins, the two fixed panels and two gaps: 556 -
        // 36 - 176 - 154 - 20 = 170, so the detail panel ends exactly 18 px inside the frame.
        return FRAME_WIDTH - 18 - 18 - LIST_WIDTH - CENTER_WIDTH - PANEL_GAP * 2;
    }

    private int listRowsX() {
        return this.listX() + 10;
    }

    private int listRowsY() {
        // List rows start 46 px below the panel top, below the header and the search field at +24.
        return this.listY() + 46;
    }

    private int listRowsWidth() {
        // Leaves 10 px padding on the left and 16 px on the right, where the scroll bar sits 8 px
        // in from the panel edge.
        return this.listWidth() - 20 - 6;
    }

    private int detailTextX() {
        return this.detailX() + 10;
    }

    private int detailTextY() {
        return this.listY() + 24;
    }

    private int detailTextWidth() {
        // Text is 28 px narrower than the panel (170 - 28 = 142) to leave room for padding and the
        // scroll bar.
        return this.detailWidth() - 20 - 8;
    }

    private int detailTextHeight() {
        // The detail text stops 8 px above the action button, so the scroll area and the button
        // never overlap.
        return this.actionButtonY() - this.detailTextY() - 8;
    }

    private int actionButtonX() {
        return this.detailX() + 10;
    }

    private int actionButtonY() {
        return this.listY() + PANEL_HEIGHT - 28;
    }

    private int actionButtonWidth() {
        return this.detailWidth() - 20;
    }

    private int quizX() {
        return (this.width - QUIZ_WIDTH) / 2;
    }

    private int quizY() {
        return (this.height - QUIZ_HEIGHT) / 2;
    }

    /**
     * Two columns of 148 by 22 px buttons 8 px apart, at y offsets 134 and 164. Slot 0 is
     * top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
     */
    private HitBox quizChoiceBox(int index) {
        int w = 148;
        int h = 22;
        // Two columns for 4 choices: left (0,2) and right (1,3)
        int col = index % 2;
        int row = index / 2;
        int x = this.quizX() + 18 + col * (w + 8);
        int y = this.quizY() + 134 + row * 30;
        return new HitBox(x, y, w, h);
    }

    private HitBox quizCancelBox() {
        // Cancel sits bottom-left and Back bottom-right (x 242..322); both are only hit-tested
        // before the reveal.
        return new HitBox(this.quizX() + 18, this.quizY() + QUIZ_HEIGHT - 28, 80, 18);
    }

    private HitBox quizBackBox() {
        return new HitBox(this.quizX() + QUIZ_WIDTH - 98, this.quizY() + QUIZ_HEIGHT - 28, 80, 18);
    }

    private HitBox quizManifestBox() {
        // Manifest and Retake sit 4 px higher than Cancel and Back and are taller; they are only
        // used during the reveal.
        return new HitBox(this.quizX() + 18, this.quizY() + QUIZ_HEIGHT - 32, 162, 20);
    }

    private HitBox quizRetakeBox() {
        return new HitBox(this.quizX() + QUIZ_WIDTH - 130, this.quizY() + QUIZ_HEIGHT - 32, 112, 20);
    }

    private record HitBox(int x, int y, int w, int h) {
        private boolean contains(double mouseX, double mouseY) {
            // The right and bottom edges are excluded, so two boxes that touch never both claim
            // the same point.
            return mouseX >= this.x && mouseX < this.x + this.w && mouseY >= this.y && mouseY < this.y + this.h;
        }
    }

    @Override
    public int fitWidth() {
        // Reports the frame width so the scale fitting can make the whole 556 by 292 frame fit on
        // screen.
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }
}
