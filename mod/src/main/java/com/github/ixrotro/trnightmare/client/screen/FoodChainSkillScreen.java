/*
 * Client screen for trading skills between the player and a target shown by FoodChainSkillMenu.
 * The player's transferable skills appear on the left, the target's eligible skills on the right
 * and the chosen skill in a centre detail panel. Each side has its own search filter, scroll
 * position, single selection and set of multi-selected ids. init must run before anything draws or
 * handles input, because it creates the search fields and builds both filtered lists. All drawing
 * happens in renderBg at fixed offsets from a centred frame. Clicks on the action buttons turn the
 * chosen registry ids into a RequestFoodChainTransferPacket sent to the server.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.FoodChainSkillMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestFoodChainTransferPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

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
 * The whole window is the container area. Every element sits at a fixed offset from a 488x232
 * frame centred on the screen, and the click and hover tests repeat the same geometry as the
 * drawing code.
 */
public class FoodChainSkillScreen extends AbstractContainerScreen<FoodChainSkillMenu> {
    /**
     * Rows drawn per list. Rows sit 12 px apart, so each list area is 96 px tall. A list's scroll
     * index can go no higher than its size minus this value.
     */
    private static final int LIST_VISIBLE = 8;
    /**
     * Colours are packed ARGB ints passed directly to GuiGraphics fill and drawString. A negative
     * literal only means the top alpha bit is set.
     */
    private static final int PANEL = -754317037;
    private static final int PANEL_INNER = -569241566;
    private static final int PANEL_DEEP = -989395438;
    private static final int PAGE_BACKGROUND = -268237815;
    private static final int TITLE_ACCENT = -1582337;
    private static final int TITLE_ACCENT_SOFT = 1725019903;
    private static final int SECONDARY_ACCENT = -6589441;
    private static final int SECONDARY_ACCENT_SOFT = 865825791;
    private static final int TEXT_MAIN = -527617;
    private static final int TEXT_MUTED = -3293209;
    private static final int HOVER_ACCENT = -2637313;
    private static final int ROW_SELECTED = -802285491;
    private static final int ROW_HOVER = -870181581;
    private static final int ROW_IDLE = -1710355432;
    private static final int BUTTON_BASE = -767285654;
    private static final int BUTTON_HOVER = -530761311;
    private static final int DETAIL_BACKDROP = 571875637;
    private static final int PANEL_BANNER = 622860090;
    private static final int SEARCH_FRAME = -535753183;
    private static final int BACKDROP_STRIPE = 0x00060913;
    private static final int BACKDROP_GLOW_A = 337585500;
    private static final int BACKDROP_GLOW_B = 271860862;
    private static final int BACKDROP_GLOW_C = 441632224;
    private static final int CHAIN_LINK = -7309872;
    private static final int CHAIN_LINK_SHADOW = -15397339;
    private static final int CHAIN_HIGHLIGHT = -858113;
    /**
     * Each hint is passed to the EditBox and also drawn by renderSearchFieldHint while its field
     * is empty and unfocused.
     */
    private static final String SELF_SEARCH_HINT = "Search your skills";
    private static final String TARGET_SEARCH_HINT = "Search target skills";

    /**
     * These hold only the skills from the menu that match the current filter. The scroll indices,
     * row hit tests and "All" buttons all index into these lists, not the menu's full lists.
     */
    private final List<ManasSkill> filteredTeach = new ArrayList<>();
    private final List<ManasSkill> filteredReceive = new ArrayList<>();

    /**
     * These stay null until init runs, which is why keyPressed and charTyped check for null.
     */
    private EditBox selfSearchField;
    private EditBox targetSearchField;
    /**
     * The filter text is kept in fields so it survives init running again on a resize; init puts
     * it back into the new EditBoxes.
     */
    private String selfFilter = "";
    private String targetFilter = "";
    /**
     * This is the primary selection on each side. Rows compare against it by identity to draw the
     * selected style.
     */
    private ManasSkill selectedTeachSkill;
    private ManasSkill selectedReceiveSkill;
    /**
     * Decides which side's selection the detail panel shows when both sides have one.
     */
    private boolean showingTeachSelection = true;
    /**
     * When true, resolveSelections sends the id sets below instead of the single primary
     * selection.
     */
    private boolean multiSelectionEnabled;
    /**
     * The sets hold registry ids rather than skill objects. Insertion order is kept, so the
     * transfer list follows the order in which skills were ticked.
     */
    private final Set<ResourceLocation> multiSelectedTeachSkillIds = new LinkedHashSet<>();
    private final Set<ResourceLocation> multiSelectedReceiveSkillIds = new LinkedHashSet<>();

    /**
     * Index of the first visible row on each side, kept within 0 to size minus LIST_VISIBLE.
     */
    private int teachListStartIndex;
    private int receiveListStartIndex;
    /**
     * A single description scroll offset serves both sides. It is reset whenever the shown skill
     * can change through a click, a filter edit or a side switch.
     */
    private int descriptionOffset;

    public FoodChainSkillScreen(FoodChainSkillMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // Setting imageWidth, imageHeight, leftPos and topPos after super.init makes the container
        // span the whole window from the origin, so the layout helpers can use absolute screen
        // coordinates.
        super.init();
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        this.leftPos = 0;
        this.topPos = 0;

        // Every text change stores the filter, resets this side's list scroll and the description
        // scroll, then rebuilds the filtered list so the indices stay valid.
        this.selfSearchField = this.createSearchField(this.selfSearchFieldX(), this.searchFieldY(), SELF_SEARCH_HINT,
                value -> {
                    this.selfFilter = value;
                    this.teachListStartIndex = 0;
                    this.descriptionOffset = 0;
                    this.rebuildTeachFilter();
                });
        this.targetSearchField = this.createSearchField(this.targetSearchFieldX(), this.searchFieldY(),
                TARGET_SEARCH_HINT, value -> {
                    this.targetFilter = value;
                    this.receiveListStartIndex = 0;
                    this.descriptionOffset = 0;
                    this.rebuildReceiveFilter();
                });

        this.addRenderableWidget(this.selfSearchField);
        this.addRenderableWidget(this.targetSearchField);
        // Restores the previous filter text after a re-init. The rebuild calls below build both
        // lists whether or not the responder ran.
        this.selfSearchField.setValue(this.selfFilter);
        this.targetSearchField.setValue(this.targetFilter);

        this.rebuildTeachFilter();
        this.rebuildReceiveFilter();

        // If only the target side has a selection, the detail panel starts on the receive side
        // instead of showing nothing.
        if (this.selectedTeachSkill == null && this.selectedReceiveSkill != null) {
            this.showingTeachSelection = false;
        }
    }

    /**
     * The field is 110x12 with no border of its own; drawSearchFieldFrame paints the frame behind
     * it. Input is capped at 64 characters.
     */
    private EditBox createSearchField(int x, int y, String hint, Consumer<String> responder) {
        EditBox field = new EditBox(this.font, x, y, this.searchFieldWidth(), 12, Component.empty());
        field.setBordered(false);
        field.setTextColor(TEXT_MAIN);
        field.setTextColorUneditable(TEXT_MAIN);
        field.setMaxLength(64);
        field.setResponder(responder);
        return field;
    }

    /**
     * super.render calls renderBg and then draws the widgets, so the EditBoxes appear above the
     * custom background. Tooltips come last so they sit on top of everything.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Left empty to suppress the default container labels; the header text is drawn in renderBg.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Adding the player's tick count to partialTick gives a smoothly rising animation clock.
        // With no player, time stays between 0 and 1, so the animations barely move.
        float time = this.minecraft == null || this.minecraft.player == null
                ? partialTick
                : this.minecraft.player.tickCount + partialTick;

        // Drawing order sets layering: backdrop, panels, search frames, chains, hints, then panel
        // contents and buttons. Each later fill covers what came before it.
        this.renderBackdrop(graphics, time);
        this.drawPanel(graphics, this.frameX(), this.frameY(), 488, 232, TITLE_ACCENT);
        this.drawPanel(graphics, this.leftPanelX(), this.panelY(), 130, 148, SECONDARY_ACCENT);
        this.drawPanel(graphics, this.detailPanelX(), this.panelY(), 168, 148, TITLE_ACCENT);
        this.drawPanel(graphics, this.rightPanelX(), this.panelY(), 130, 148, SECONDARY_ACCENT);

        this.drawSearchFieldFrame(graphics, this.selfSearchFieldX() - 2, this.searchFieldY() - 2, this.searchFieldWidth() + 4, 16);
        this.drawSearchFieldFrame(graphics, this.targetSearchFieldX() - 2, this.searchFieldY() - 2, this.searchFieldWidth() + 4, 16);
        this.renderChainDecor(graphics, time);
        this.renderSearchFieldHint(graphics, this.selfSearchField, SELF_SEARCH_HINT);
        this.renderSearchFieldHint(graphics, this.targetSearchField, TARGET_SEARCH_HINT);

        graphics.drawString(this.font, "FOOD CHAIN", this.frameX() + 14, this.frameY() + 12, TEXT_MAIN, false);
        // The subtitle is cut to 220 px so a long target name can't run across the panels below.
        graphics.drawString(this.font, this.font.plainSubstrByWidth("Exchange with " + this.targetLabel(), 220),
                this.frameX() + 14, this.frameY() + 24, TITLE_ACCENT, false);

        this.renderTeachPanel(graphics, mouseX, mouseY);
        this.renderDetailPanel(graphics, mouseX, mouseY, time);
        this.renderReceivePanel(graphics, mouseX, mouseY);
        this.renderActionButtons(graphics, mouseX, mouseY);
    }

    /**
     * Only the left button is handled here. The handlers are tried in order and the first hit
     * consumes the click. A click that hits none of them goes to super, which focuses the search
     * fields.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (this.handleTeachSkillClick(mouseX, mouseY) || this.handleReceiveSkillClick(mouseX, mouseY)
                || this.handleMultiToggleClick(mouseX, mouseY) || this.handleActionClick(mouseX, mouseY)) {
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only lists longer than LIST_VISIBLE consume scrolling; otherwise the event falls through
        // to the next check. deltaY is negated so wheel-up moves towards the top. The int cast
        // truncates, so -1.0 moves down one row and 0.5 moves nothing. Example: 12 skills allow
        // start indices 0 to 4.
        if (this.isOverTeachList(mouseX, mouseY) && this.filteredTeach.size() > LIST_VISIBLE) {
            this.teachListStartIndex = Mth.clamp(this.teachListStartIndex + (int) -deltaY, 0,
                    this.filteredTeach.size() - LIST_VISIBLE);
            return true;
        }

        if (this.isOverReceiveList(mouseX, mouseY) && this.filteredReceive.size() > LIST_VISIBLE) {
            this.receiveListStartIndex = Mth.clamp(this.receiveListStartIndex + (int) -deltaY, 0,
                    this.filteredReceive.size() - LIST_VISIBLE);
            return true;
        }

        if (this.isOverDescription(mouseX, mouseY)) {
            // The highest offset leaves the last visible page full. Example: 9 wrapped lines with
            // 6 visible gives a range of 0 to 3. Fewer lines than fit gives 0.
            int max = Math.max(0, this.descriptionLines().size() - this.descriptionVisibleLines());
            this.descriptionOffset = Mth.clamp(this.descriptionOffset + (int) -deltaY, 0, max);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The fields see keys first so editing keys such as backspace and the arrows reach them
        // before the screen's own bindings.
        if (this.selfSearchField != null && this.selfSearchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (this.targetSearchField != null && this.targetSearchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While a search field has focus, swallow every key except Escape (256) so typing doesn't trigger screen bindings
        if ((this.selfSearchField != null && this.selfSearchField.isFocused() && this.selfSearchField.isVisible() && keyCode != 256)
                || (this.targetSearchField != null && this.targetSearchField.isFocused() && this.targetSearchField.isVisible() && keyCode != 256)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Only a focused field takes characters, so typing never lands in both fields.
        if (this.selfSearchField != null && this.selfSearchField.isFocused() && this.selfSearchField.charTyped(codePoint, modifiers)) {
            return true;
        }
        if (this.targetSearchField != null && this.targetSearchField.isFocused() && this.targetSearchField.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * The subtitle count comes from resolveTeachSelections, so it shows the ticked total in
     * multi-select mode. The x offset 65 centres messages in the 130 px panel.
     */
    private void renderTeachPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, "You", this.leftPanelX() + 10, this.panelY() + 8, TITLE_ACCENT, false);
        graphics.drawString(this.font, this.truncateToWidth(this.panelSubtitle("Provide skills", this.resolveTeachSelections().size()), 106), this.leftPanelX() + 10, this.panelY() + 20,
                SECONDARY_ACCENT, false);

        // When the menu forbids giving, a message replaces the list and no rows are drawn or
        // clickable, since handleTeachSkillClick checks the same flag.
        if (!this.menu.canTeach()) {
            graphics.drawCenteredString(this.font, Component.literal("Giving disabled"), this.leftPanelX() + 65, this.panelY() + 76, TEXT_MUTED);
            return;
        }

        if (this.filteredTeach.isEmpty()) {
            // The empty message tells apart having nothing to give from having a filter that hides
            // everything.
            String empty = this.selfFilter.isBlank() ? "No transferable skills" : "No matching skills";
            graphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(empty, 110)), this.leftPanelX() + 65, this.panelY() + 76, TEXT_MUTED);
            return;
        }

        this.renderSkillList(graphics, mouseX, mouseY, this.filteredTeach, this.teachListStartIndex, this.leftPanelX() + 10, true);
    }

    /**
     * Mirrors renderTeachPanel for the target's skills, using canReceive and the receive filter
     * and selections.
     */
    private void renderReceivePanel(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.truncateToWidth(this.targetLabel(), 106), this.rightPanelX() + 10, this.panelY() + 8, TITLE_ACCENT, false);
        graphics.drawString(this.font, this.truncateToWidth(this.panelSubtitle("Receive skills", this.resolveReceiveSelections().size()), 106), this.rightPanelX() + 10,
                this.panelY() + 20, SECONDARY_ACCENT, false);

        if (!this.menu.canReceive()) {
            graphics.drawCenteredString(this.font, Component.literal("Receiving disabled"), this.rightPanelX() + 65, this.panelY() + 76, TEXT_MUTED);
            return;
        }

        if (this.filteredReceive.isEmpty()) {
            String empty = this.targetFilter.isBlank() ? "No eligible skills" : "No matching skills";
            graphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(empty, 110)), this.rightPanelX() + 65, this.panelY() + 76, TEXT_MUTED);
            return;
        }

        this.renderSkillList(graphics, mouseX, mouseY, this.filteredReceive, this.receiveListStartIndex, this.rightPanelX() + 10, false);
    }

    /**
     * Draws at most LIST_VISIBLE rows starting at startIndex. Each row is 11 px tall on a 12 px
     * pitch, leaving a 1 px gap. The hover box matches the click box in the click handlers: listX
     * up to listX+110.
     */
    private void renderSkillList(GuiGraphics graphics, int mouseX, int mouseY, List<ManasSkill> skills, int startIndex, int listX, boolean teachList) {
        int end = Math.min(skills.size(), startIndex + LIST_VISIBLE);
        for (int i = startIndex; i < end; i++) {
            int rowY = this.listStartY() + (i - startIndex) * 12;
            ManasSkill skill = skills.get(i);
            boolean selected = teachList ? skill == this.selectedTeachSkill : skill == this.selectedReceiveSkill;
            boolean multiSelected = teachList ? this.isTeachMultiSelected(skill) : this.isReceiveMultiSelected(skill);
            boolean hover = mouseX >= listX && mouseX < listX + 110 && mouseY >= rowY && mouseY < rowY + 11;
            this.drawRow(graphics, listX, rowY, 110, 11, selected, hover);
            // A "+ " prefix marks ticked multi-select entries. The primary selection is shown by
            // row colour and text colour, so a skill can be primary without being ticked and the
            // reverse.
            String prefix = multiSelected ? "+ " : "";
            String name = this.truncateToWidth(prefix + skill.getName().getString(), 100);
            graphics.drawString(this.font, name, listX + 4, rowY + 2, selected ? TEXT_MAIN : SECONDARY_ACCENT, false);
        }
    }

    /**
     * Shows whichever skill getSelectedSkill returns. The 32x32 icon sits at offset 34, so its
     * centre is 34+16 = 50, where the two orbit rings turn in opposite directions. The backdrop
     * square spans offsets 18 to 82 around it.
     */
    private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        graphics.drawString(this.font, "Selected Skill", this.detailPanelX() + 10, this.panelY() + 8, TITLE_ACCENT, false);

        ManasSkill selectedSkill = this.getSelectedSkill();
        if (selectedSkill == null) {
            graphics.drawCenteredString(this.font, Component.literal("Select a skill"), this.detailPanelX() + 84, this.panelY() + 76, TEXT_MUTED);
            return;
        }

        int iconCenterX = this.detailPanelX() + 50;
        int iconCenterY = this.panelY() + 50;
        int detailTextX = this.detailPanelX() + 86;
        graphics.fill(this.detailPanelX() + 18, this.panelY() + 18, this.detailPanelX() + 82, this.panelY() + 82, DETAIL_BACKDROP);
        this.drawOrbitRing(graphics, iconCenterX, iconCenterY, 20, time * 0.03F, TITLE_ACCENT_SOFT);
        this.drawOrbitRing(graphics, iconCenterX, iconCenterY, 14, time * -0.04F, this.withAlpha(BACKDROP_GLOW_C, 3.0F));

        ResourceLocation icon = SkillIconEffective.forSkill(selectedSkill);
        if (icon != null) {
            graphics.blit(icon, this.detailPanelX() + 34, this.panelY() + 34, 0.0F, 0.0F, 32, 32, 32, 32);
        }

        graphics.drawString(this.font, this.truncateToWidth(selectedSkill.getName().getString(), 74), detailTextX, this.panelY() + 28, TEXT_MAIN, false);
        String transferText = this.selectionLabel();
        // The direction line and target name are drawn only when selectionLabel returns text,
        // which needs a non-null selection.
        if (!transferText.isBlank()) {
            graphics.drawString(this.font, this.truncateToWidth(transferText, 74), detailTextX, this.panelY() + 42, SECONDARY_ACCENT, false);
            graphics.drawString(this.font, this.truncateToWidth(this.targetLabel(), 74), detailTextX, this.panelY() + 54, TITLE_ACCENT, false);
        }
        graphics.drawString(this.font, this.multiSelectionEnabled ? "Multi-select" : "Single-select", detailTextX, this.panelY() + 66, TEXT_MUTED, false);

        List<FormattedCharSequence> lines = this.descriptionLines();
        int visibleLines = this.descriptionVisibleLines();
        // The offset is clamped again here so an offset kept from a longer description can never
        // start past the last page of the current one.
        int start = Math.min(this.descriptionOffset, Math.max(0, lines.size() - visibleLines));
        for (int i = start; i < Math.min(lines.size(), start + visibleLines); i++) {
            graphics.drawString(this.font, lines.get(i), this.detailPanelX() + 16, this.descriptionStartY() + (i - start) * 10, TEXT_MAIN, false);
        }

        // Hovering the icon queues a tooltip with the skill's registry id. The hover box matches
        // the 32x32 icon drawn above.
        if (mouseX >= this.detailPanelX() + 34 && mouseX < this.detailPanelX() + 66 && mouseY >= this.panelY() + 34 && mouseY < this.panelY() + 66) {
            ResourceLocation id = this.getSkillId(selectedSkill);
            if (id != null) {
                this.setTooltipForNextRenderPass(Component.literal(id.toString()));
            }
        }
    }

    /**
     * The enabled flags here must match the checks in handleActionClick; otherwise a button would
     * look active while ignoring clicks, or the reverse. The multi toggle is always enabled.
     */
    private void renderActionButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int buttonHeight = this.actionButtonHeight();
        this.drawButton(graphics, this.leftButtonX(), this.primaryButtonY(), 98, buttonHeight,
                this.menu.canTeach() && !this.resolveTeachSelections().isEmpty(), this.isOverLeftButton(mouseX, mouseY),
                this.leftButtonLabel());
        this.drawButton(graphics, this.multiToggleX(), this.primaryButtonY(), 110, buttonHeight, true,
                this.isOverMultiToggle(mouseX, mouseY), this.multiSelectionEnabled ? "Multi: ON" : "Multi: OFF");
        this.drawButton(graphics, this.rightButtonX(), this.primaryButtonY(), 98, buttonHeight,
                this.menu.canReceive() && !this.resolveReceiveSelections().isEmpty(), this.isOverRightButton(mouseX, mouseY),
                this.rightButtonLabel());
        this.drawButton(graphics, this.leftButtonX(), this.secondaryButtonY(), 98, buttonHeight,
                this.menu.canTeach() && !this.filteredTeach.isEmpty(), this.isOverLeftAllButton(mouseX, mouseY),
                "Give All");
        this.drawButton(graphics, this.rightButtonX(), this.secondaryButtonY(), 98, buttonHeight,
                this.menu.canReceive() && !this.filteredReceive.isEmpty(), this.isOverRightAllButton(mouseX, mouseY),
                "Receive All");
    }

    /**
     * Uses the same row geometry as renderSkillList. A hit makes the row the primary selection and
     * switches the detail panel to this side. In multi mode it also toggles the row's id, so
     * clicking a ticked skill again unticks it but leaves it primary. Returns false when giving is
     * disabled so other handlers can try.
     */
    private boolean handleTeachSkillClick(double mouseX, double mouseY) {
        if (!this.menu.canTeach()) {
            return false;
        }

        int start = this.teachListStartIndex;
        int end = Math.min(this.filteredTeach.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            int rowY = this.listStartY() + (i - start) * 12;
            if (mouseX >= this.leftPanelX() + 10 && mouseX < this.leftPanelX() + 120 && mouseY >= rowY && mouseY < rowY + 11) {
                this.selectedTeachSkill = this.filteredTeach.get(i);
                this.showingTeachSelection = true;
                this.descriptionOffset = 0;
                if (this.multiSelectionEnabled) {
                    this.toggleTeachSelection(this.selectedTeachSkill);
                }
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors handleTeachSkillClick for the target list, switching the detail panel to the receive
     * side.
     */
    private boolean handleReceiveSkillClick(double mouseX, double mouseY) {
        if (!this.menu.canReceive()) {
            return false;
        }

        int start = this.receiveListStartIndex;
        int end = Math.min(this.filteredReceive.size(), start + LIST_VISIBLE);
        for (int i = start; i < end; i++) {
            int rowY = this.listStartY() + (i - start) * 12;
            if (mouseX >= this.rightPanelX() + 10 && mouseX < this.rightPanelX() + 120 && mouseY >= rowY && mouseY < rowY + 11) {
                this.selectedReceiveSkill = this.filteredReceive.get(i);
                this.showingTeachSelection = false;
                this.descriptionOffset = 0;
                if (this.multiSelectionEnabled) {
                    this.toggleReceiveSelection(this.selectedReceiveSkill);
                }
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    /**
     * Turning multi mode off drops all ticks. Turning it on starts each set with that side's
     * current primary selection, so what was highlighted stays chosen.
     */
    private boolean handleMultiToggleClick(double mouseX, double mouseY) {
        if (!this.isOverMultiToggle(mouseX, mouseY)) {
            return false;
        }

        this.multiSelectionEnabled = !this.multiSelectionEnabled;
        if (!this.multiSelectionEnabled) {
            this.multiSelectedTeachSkillIds.clear();
            this.multiSelectedReceiveSkillIds.clear();
        } else {
            this.seedMultiSelectionFromCurrent();
        }
        this.clickSound();
        return true;
    }

    /**
     * Each button checks its enabled condition again, so clicks on a disabled button do nothing.
     * The "All" buttons send every id in the filtered list, meaning only the skills that match the
     * current search.
     */
    private boolean handleActionClick(double mouseX, double mouseY) {
        if (this.isOverLeftButton(mouseX, mouseY) && this.menu.canTeach() && !this.resolveTeachSelections().isEmpty()) {
            this.sendTransfer(true);
            return true;
        }
        if (this.isOverLeftAllButton(mouseX, mouseY) && this.menu.canTeach() && !this.filteredTeach.isEmpty()) {
            this.sendTransfer(true, this.collectAllTransferIds(true));
            return true;
        }
        if (this.isOverRightButton(mouseX, mouseY) && this.menu.canReceive() && !this.resolveReceiveSelections().isEmpty()) {
            this.sendTransfer(false);
            return true;
        }
        if (this.isOverRightAllButton(mouseX, mouseY) && this.menu.canReceive() && !this.filteredReceive.isEmpty()) {
            this.sendTransfer(false, this.collectAllTransferIds(false));
            return true;
        }
        return false;
    }

    /**
     * Chooses this side's resolved selection: the ticked set in multi mode, otherwise the single
     * primary skill.
     */
    private void sendTransfer(boolean teachMode) {
        List<ResourceLocation> selected = teachMode ? this.resolveTeachSelections() : this.resolveReceiveSelections();
        this.sendTransfer(teachMode, selected);
    }

    /**
     * An empty list sends nothing and plays no sound. The packet carries the target's UUID, the
     * direction flag (true sends the player's own skills), the ids and the menu's mode.
     */
    private void sendTransfer(boolean teachMode, List<ResourceLocation> selected) {
        if (selected.isEmpty()) {
            return;
        }
        this.clickSound();
        NightmareNetwork.sendToServer(new RequestFoodChainTransferPacket(
                this.menu.getTargetSubordinateUuid(),
                teachMode,
                selected,
                this.menu.getMode()
        ));
    }

    /**
     * Keeps the previous selection if it still matches the filter; otherwise picks the first
     * match, or null when nothing matches. The scroll index is clamped to the new size. Ticked ids
     * are left alone, so skills hidden by the filter are still sent by the multi-select button.
     */
    private void rebuildTeachFilter() {
        ManasSkill previousSelection = this.selectedTeachSkill;
        this.filteredTeach.clear();
        for (ManasSkill skill : this.menu.getTeachSkills()) {
            if (this.matchesFilter(skill, this.selfFilter)) {
                this.filteredTeach.add(skill);
            }
        }
        this.selectedTeachSkill = previousSelection != null && this.filteredTeach.contains(previousSelection)
                ? previousSelection
                : (this.filteredTeach.isEmpty() ? null : this.filteredTeach.get(0));
        this.teachListStartIndex = Mth.clamp(this.teachListStartIndex, 0, Math.max(0, this.filteredTeach.size() - LIST_VISIBLE));
        // If the teach side is showing but has nothing left while the other side has a selection,
        // the detail panel switches sides so it doesn't fall back without resetting the scroll.
        if (this.showingTeachSelection && this.selectedTeachSkill == null && this.selectedReceiveSkill != null) {
            this.showingTeachSelection = false;
            this.descriptionOffset = 0;
        }
    }

    /**
     * Mirror of rebuildTeachFilter for the target list. The side switch goes the other way.
     */
    private void rebuildReceiveFilter() {
        ManasSkill previousSelection = this.selectedReceiveSkill;
        this.filteredReceive.clear();
        for (ManasSkill skill : this.menu.getReceiveSkills()) {
            if (this.matchesFilter(skill, this.targetFilter)) {
                this.filteredReceive.add(skill);
            }
        }
        this.selectedReceiveSkill = previousSelection != null && this.filteredReceive.contains(previousSelection)
                ? previousSelection
                : (this.filteredReceive.isEmpty() ? null : this.filteredReceive.get(0));
        this.receiveListStartIndex = Mth.clamp(this.receiveListStartIndex, 0, Math.max(0, this.filteredReceive.size() - LIST_VISIBLE));
        if (!this.showingTeachSelection && this.selectedReceiveSkill == null && this.selectedTeachSkill != null) {
            this.showingTeachSelection = true;
            this.descriptionOffset = 0;
        }
    }

    /**
     * Matching is a case-insensitive substring test on the display name or the registry id, after
     * trimming the filter. A blank filter or a null skill always matches. Example: " Fire "
     * becomes "fire" and matches a skill named "Fire Breath".
     */
    private boolean matchesFilter(ManasSkill skill, String filterValue) {
        String filter = filterValue == null ? "" : filterValue.trim().toLowerCase(Locale.ROOT);
        if (filter.isEmpty() || skill == null) {
            return true;
        }

        String skillName = skill.getName() == null ? "" : skill.getName().getString().toLowerCase(Locale.ROOT);
        ResourceLocation id = this.getSkillId(skill);
        String skillId = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        return skillName.contains(filter) || skillId.contains(filter);
    }

    /**
     * Wraps the description to 136 px, the same width as the scroll box in isOverDescription. It
     * is wrapped again on every call, so each frame and each scroll does the work. No selection
     * gives an empty list.
     */
    private List<FormattedCharSequence> descriptionLines() {
        ManasSkill selectedSkill = this.getSelectedSkill();
        return selectedSkill == null ? List.of() : this.font.split(selectedSkill.getSkillDescription(), 136);
    }

    /**
     * Prefers the side named by showingTeachSelection, falls back to the other side's selection,
     * and returns null only when neither side has one.
     */
    private ManasSkill getSelectedSkill() {
        if (this.showingTeachSelection && this.selectedTeachSkill != null) {
            return this.selectedTeachSkill;
        }
        if (!this.showingTeachSelection && this.selectedReceiveSkill != null) {
            return this.selectedReceiveSkill;
        }
        return this.selectedTeachSkill != null ? this.selectedTeachSkill : this.selectedReceiveSkill;
    }

    /**
     * "Receiving from" is also returned when the teach side is flagged but has no selection,
     * matching getSelectedSkill's fallback.
     */
    private String selectionLabel() {
        if (this.showingTeachSelection && this.selectedTeachSkill != null) {
            return "Giving to";
        }
        if (this.selectedReceiveSkill != null) {
            return "Receiving from";
        }
        return "";
    }

    /**
     * A blank target name falls back to the literal "Target" so headers and buttons never show
     * empty text.
     */
    private String targetLabel() {
        return this.menu.getTargetName().isBlank() ? "Target" : this.menu.getTargetName();
    }

    /**
     * Looks up the skill in the SkillAPI registry. Callers treat a null id as "cannot be sent or
     * ticked".
     */
    private ResourceLocation getSkillId(ManasSkill skill) {
        return skill == null ? null : SkillAPI.getSkillRegistry().getId(skill);
    }

    private void seedMultiSelectionFromCurrent() {
        this.multiSelectedTeachSkillIds.clear();
        this.multiSelectedReceiveSkillIds.clear();
        if (this.selectedTeachSkill != null) {
            ResourceLocation teachId = this.getSkillId(this.selectedTeachSkill);
            if (teachId != null) {
                this.multiSelectedTeachSkillIds.add(teachId);
            }
        }
        if (this.selectedReceiveSkill != null) {
            ResourceLocation receiveId = this.getSkillId(this.selectedReceiveSkill);
            if (receiveId != null) {
                this.multiSelectedReceiveSkillIds.add(receiveId);
            }
        }
    }

    /**
     * Set.add returns false when the id is already present, and that case removes it, so each call
     * flips membership.
     */
    private void toggleTeachSelection(ManasSkill skill) {
        ResourceLocation skillId = this.getSkillId(skill);
        if (skillId == null) {
            return;
        }
        if (!this.multiSelectedTeachSkillIds.add(skillId)) {
            this.multiSelectedTeachSkillIds.remove(skillId);
        }
    }

    private void toggleReceiveSelection(ManasSkill skill) {
        ResourceLocation skillId = this.getSkillId(skill);
        if (skillId == null) {
            return;
        }
        if (!this.multiSelectedReceiveSkillIds.add(skillId)) {
            this.multiSelectedReceiveSkillIds.remove(skillId);
        }
    }

    /**
     * Compares by registry id rather than by object, matching how the sets are filled.
     */
    private boolean isTeachMultiSelected(ManasSkill skill) {
        ResourceLocation skillId = this.getSkillId(skill);
        return skillId != null && this.multiSelectedTeachSkillIds.contains(skillId);
    }

    private boolean isReceiveMultiSelected(ManasSkill skill) {
        ResourceLocation skillId = this.getSkillId(skill);
        return skillId != null && this.multiSelectedReceiveSkillIds.contains(skillId);
    }

    private List<ResourceLocation> resolveTeachSelections() {
        return this.resolveSelections(this.multiSelectedTeachSkillIds, this.selectedTeachSkill);
    }

    private List<ResourceLocation> resolveReceiveSelections() {
        return this.resolveSelections(this.multiSelectedReceiveSkillIds, this.selectedReceiveSkill);
    }

    /**
     * In multi mode the single selection is ignored entirely and an unmodifiable snapshot of the
     * set comes back in tick order, possibly empty. In single mode the result has exactly one id,
     * or none when there is no selection or no id.
     */
    private List<ResourceLocation> resolveSelections(Set<ResourceLocation> multiSelected, ManasSkill selectedSkill) {
        if (this.multiSelectionEnabled) {
            return List.copyOf(multiSelected);
        }
        ResourceLocation skillId = this.getSkillId(selectedSkill);
        return skillId == null ? List.of() : List.of(skillId);
    }

    private List<ResourceLocation> collectAllTransferIds(boolean teachMode) {
        return this.collectSkillIds(teachMode ? this.filteredTeach : this.filteredReceive);
    }

    /**
     * Keeps list order and drops skills whose id lookup returns null, so the result can be shorter
     * than the input.
     */
    private List<ResourceLocation> collectSkillIds(List<ManasSkill> skills) {
        if (skills.isEmpty()) {
            return List.of();
        }

        List<ResourceLocation> ids = new ArrayList<>();
        for (ManasSkill skill : skills) {
            ResourceLocation id = this.getSkillId(skill);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Example: multi mode with 3 ticked gives "Provide skills x3". Single mode or zero ticked
     * gives just the base text.
     */
    private String panelSubtitle(String base, int count) {
        return this.multiSelectionEnabled && count > 0 ? base + " x" + count : base;
    }

    /**
     * Same rule as panelSubtitle: "Give x2" with two ticked in multi mode, otherwise "Give Skill".
     */
    private String leftButtonLabel() {
        int count = this.resolveTeachSelections().size();
        return this.multiSelectionEnabled && count > 0 ? "Give x" + count : "Give Skill";
    }

    private String rightButtonLabel() {
        int count = this.resolveReceiveSelections().size();
        return this.multiSelectionEnabled && count > 0 ? "Receive x" + count : "Receive Skill";
    }

    /**
     * Every 4 px a 2 px stripe is drawn. Its alpha is 8 + (wave + 1) * 7, which runs from 8 to 22;
     * a wave of 0 gives 15. The time term shifts the sine phase, so the stripes pulse. The three
     * glow squares are fixed offsets inside the frame.
     */
    private void renderBackdrop(GuiGraphics graphics, float time) {
        graphics.fill(0, 0, this.width, this.height, PAGE_BACKGROUND);
        for (int yy = 0; yy < this.height; yy += 4) {
            float wave = (float) Math.sin(yy * 0.14F + time / 12.0F);
            int alpha = 8 + (int) ((wave + 1.0F) * 7.0F);
            graphics.fill(0, yy, this.width, yy + 2, alpha << 24 | 0x060913);
        }
        this.drawGlowSquare(graphics, this.frameX() + 62, this.frameY() + 54, 56, BACKDROP_GLOW_A);
        this.drawGlowSquare(
                graphics,
                this.frameX() + 244,
                this.frameY() + 116,
                74,
                BACKDROP_GLOW_B
        );
        this.drawGlowSquare(graphics, this.frameX() + 428, this.frameY() + 174, 48, BACKDROP_GLOW_C);
    }

    /**
     * Thin lines at frameY+116 bridge the gaps between the panels. The connector chains are drawn
     * over them, centred on the same height.
     */
    private void renderChainDecor(GuiGraphics graphics, float time) {
        graphics.fill(this.detailPanelX() + 160, this.frameY() + 116, this.rightPanelX(), this.frameY() + 118, TITLE_ACCENT_SOFT);
        graphics.fill(this.leftPanelX() + 130, this.frameY() + 116, this.detailPanelX() + 8, this.frameY() + 118, SECONDARY_ACCENT_SOFT);
        this.drawConnectorChain(graphics, this.leftPanelX() + 130, this.detailPanelX(), this.frameY() + 117);
        this.drawConnectorChain(graphics, this.detailPanelX() + 168, this.rightPanelX(), this.frameY() + 117);
        this.drawAnimatedFrameBorderChains(graphics, time);
    }

    /**
     * Corner links sit 1 px outside the frame's top-left and just inside its right and bottom
     * edges. phase rises by about 0.85 per tick. The top and right edges run forward and the
     * bottom and left run in reverse, so the links seem to circle the frame.
     */
    private void drawAnimatedFrameBorderChains(GuiGraphics graphics, float time) {
        int left = this.frameX() - 1;
        int top = this.frameY() - 1;
        int right = this.frameX() + 488 - 4;
        int bottom = this.frameY() + 232 - 4;
        int phase = Mth.floor(time * 0.85F);

        this.drawChainLink(graphics, left, top, 5, 5);
        this.drawChainLink(graphics, right, top, 5, 5);
        this.drawChainLink(graphics, left, bottom, 5, 5);
        this.drawChainLink(graphics, right, bottom, 5, 5);

        this.drawAnimatedHorizontalBorderChain(graphics, left + 8, right - 8, top, phase, false);
        this.drawAnimatedVerticalBorderChain(graphics, right, top + 8, bottom - 8, phase, false);
        this.drawAnimatedHorizontalBorderChain(graphics, left + 8, right - 8, bottom, phase, true);
        this.drawAnimatedVerticalBorderChain(graphics, left, top + 8, bottom - 8, phase, true);
    }

    /**
     * offset = phase mod 10 lies between 0 and 9. The forward loop starts one step before startX
     * and shifts right by offset, so links slide right. When offset wraps from 9 to 0 the pattern
     * lines up again, since the step is the cycle length. Example: phase 23 gives offset 3 and
     * first x = startX-7. Links may spill just past the range ends.
     */
    private void drawAnimatedHorizontalBorderChain(GuiGraphics graphics, int startX, int endX, int y, int phase,
            boolean reverse) {
        int linkWidth = 8;
        int step = 10;
        int offset = Math.floorMod(phase, step);
        if (reverse) {
            // In reverse the start is endX - 8 + 10 - offset, stepping left, so rising offsets
            // move the links leftward.
            for (int x = endX - linkWidth + step - offset; x >= startX - step; x -= step) {
                this.drawChainLink(graphics, x, y, linkWidth, 5);
            }
        } else {
            for (int x = startX - step + offset; x <= endX; x += step) {
                this.drawChainLink(graphics, x, y, linkWidth, 5);
            }
        }
    }

    /**
     * Three 5x8 links on a 4 px pitch span 13 px and are centred in the gap. Example: between the
     * left panel's edge (frameX+142) and the detail panel (frameX+160) the gap is 18, so the first
     * link starts at leftX+2. Gaps narrower than 14 get no chain. Anchors straddle both panel
     * edges.
     */
    private void drawConnectorChain(GuiGraphics graphics, int leftX, int rightX, int centerY) {
        int gapWidth = rightX - leftX;
        if (gapWidth < 14) {
            return;
        }

        int firstLinkX = leftX + (gapWidth - 13) / 2;
        this.drawChainAnchor(graphics, leftX - 2, centerY - 4);
        this.drawChainAnchor(graphics, rightX - 2, centerY - 4);

        this.drawChainLink(graphics, firstLinkX, centerY - 4, 5, 8);
        this.drawChainLink(graphics, firstLinkX + 4, centerY - 4, 5, 8);
        this.drawChainLink(graphics, firstLinkX + 8, centerY - 4, 5, 8);
    }

    /**
     * Vertical twin of drawAnimatedHorizontalBorderChain, with the same 10 px step and wrap
     * behaviour along y.
     */
    private void drawAnimatedVerticalBorderChain(GuiGraphics graphics, int x, int startY, int endY, int phase,
            boolean reverse) {
        int linkHeight = 8;
        int step = 10;
        int offset = Math.floorMod(phase, step);
        if (reverse) {
            for (int y = endY - linkHeight + step - offset; y >= startY - step; y -= step) {
                this.drawChainLink(graphics, x, y, 5, linkHeight);
            }
        } else {
            for (int y = startY - step + offset; y <= endY; y += step) {
                this.drawChainLink(graphics, x, y, 5, linkHeight);
            }
        }
    }

    /**
     * A 3-px-wide upright post with a shadow on its left, a dark slit in the middle and a
     * highlight along the top.
     */
    private void drawChainAnchor(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y + 1, x + 2, y + 7, CHAIN_LINK_SHADOW);
        graphics.fill(x + 1, y, x + 4, y + 8, CHAIN_LINK);
        graphics.fill(x + 2, y + 1, x + 3, y + 7, PANEL_DEEP);
        graphics.fill(x + 1, y, x + 4, y + 1, CHAIN_HIGHLIGHT);
    }

    /**
     * The fills run in order: a shadow offset 1 px down-right, the body, a hollow centre in
     * PANEL_DEEP, then highlights on the top and left edges. Sizes below 3 leave no visible
     * hollow.
     */
    private void drawChainLink(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x + 1, y + 1, x + w + 1, y + h + 1, CHAIN_LINK_SHADOW);
        graphics.fill(x, y, x + w, y + h, CHAIN_LINK);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_DEEP);
        graphics.fill(x + 1, y, x + w - 1, y + 1, CHAIN_HIGHLIGHT);
        graphics.fill(x, y + 1, x + 1, y + h - 1, CHAIN_HIGHLIGHT);
    }

    /**
     * radius is a half-size: the outer square spans twice the radius. An inner square half as wide
     * is layered on top at 0.65 of the colour's alpha.
     */
    private void drawGlowSquare(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        graphics.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, color);
        graphics.fill(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2,
                this.withAlpha(color, 0.65F));
    }

    /**
     * Plots 40 one-pixel dots on an ellipse whose vertical radius is 0.46 of the horizontal.
     * Example: radius 20 gives about 20 px across and 9 px up and down. rotation shifts every
     * dot's angle, and rising time turns the ring.
     */
    private void drawOrbitRing(GuiGraphics graphics, int centerX, int centerY, int radius, float rotation, int color) {
        for (int i = 0; i < 40; i++) {
            double angle = rotation + (Math.PI * 2.0D * i / 40.0D);
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius * 0.46D);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Three nested fills step inward 2 px at a time. 1 px edges in edgeColor follow, then a banner
     * strip from y+6 to y+16 that sits behind the panel titles drawn at y+8.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, int edgeColor) {
        graphics.fill(x, y, x + w, y + h, PANEL);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_INNER);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, PANEL_DEEP);
        graphics.fill(x, y, x + w, y + 1, edgeColor);
        graphics.fill(x, y + h - 1, x + w, y + h, edgeColor);
        graphics.fill(x, y, x + 1, y + h, edgeColor);
        graphics.fill(x + w - 1, y, x + w, y + h, edgeColor);
        graphics.fill(x + 6, y + 6, x + w - 6, y + 16, PANEL_BANNER);
    }

    /**
     * Selection takes precedence over hover for the body and the left stripe. The bottom line only
     * tells selected rows from the rest.
     */
    private void drawRow(GuiGraphics graphics, int x, int y, int w, int h, boolean selected, boolean hover) {
        graphics.fill(x, y, x + w, y + h, selected ? ROW_SELECTED : hover ? ROW_HOVER : ROW_IDLE);
        graphics.fill(x, y, x + 2, y + h, selected ? TITLE_ACCENT : hover ? HOVER_ACCENT : SECONDARY_ACCENT_SOFT);
        graphics.fill(x, y + h - 1, x + w, y + h, selected ? TITLE_ACCENT : SECONDARY_ACCENT);
    }

    /**
     * Disabled buttons use a fixed dim fill and muted text and show no hover highlight. The text's
     * y centring is (h - lineHeight) / 2 + 1; with h 14 and a 9 px line that is 3.
     */
    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled, boolean hover, String text) {
        int border = !enabled ? -1875166405 : hover ? BUTTON_HOVER : BUTTON_BASE;
        graphics.fill(x, y, x + w, y + h, border);
        graphics.fill(x, y, x + w, y + 1, TITLE_ACCENT);
        graphics.fill(x, y + h - 1, x + w, y + h, TITLE_ACCENT);
        if (enabled && hover) {
            graphics.fill(x + 4, y + 2, x + w - 4, y + h - 2, SECONDARY_ACCENT_SOFT);
        }
        graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, y + (h - this.font.lineHeight) / 2 + 1,
                enabled ? TEXT_MAIN : TEXT_MUTED);
    }

    /**
     * Drawn 2 px outside the field on each side, so a 12 px field gets a 16 px frame.
     */
    private void drawSearchFieldFrame(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, PANEL_INNER);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, SEARCH_FRAME);
        graphics.fill(x, y, x + w, y + 1, TITLE_ACCENT);
        graphics.fill(x, y + h - 1, x + w, y + h, TITLE_ACCENT);
        graphics.fill(x, y, x + 1, y + h, SECONDARY_ACCENT);
        graphics.fill(x + w - 1, y, x + w, y + h, SECONDARY_ACCENT);
    }

    /**
     * The hint is hidden once the field has focus or any text, so it never overlaps typed input.
     */
    private void renderSearchFieldHint(GuiGraphics graphics, EditBox field, String hint) {
        if (field == null || field.isFocused() || !field.getValue().isEmpty()) {
            return;
        }

        graphics.drawString(this.font, this.truncateToWidth(hint, this.searchFieldWidth() - 8), field.getX() + 4, field.getY() + 2, TEXT_MUTED, false);
    }

    /**
     * Newlines become spaces and the text is trimmed before measuring. Text that fits comes back
     * unchanged. Otherwise the ellipsis width is reserved and the longest prefix that fits the
     * rest is kept. A width too small even for the ellipsis, or a prefix that trims to nothing,
     * gives an empty string.
     */
    private String truncateToWidth(String text, int maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        String compact = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (this.font.width(compact) <= maxWidth) {
            return compact;
        }

        String ellipsis = "...";
        int availableWidth = maxWidth - this.font.width(ellipsis);
        if (availableWidth <= 0) {
            return "";
        }

        String trimmed = this.font.plainSubstrByWidth(compact, availableWidth).trim();
        return trimmed.isEmpty() ? "" : trimmed + ellipsis;
    }

    private void clickSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Only the alpha byte is scaled and then clamped to 0 to 255; RGB is kept. Example: alpha 64
     * with scale 3.0 gives 192, while scale 5.0 gives 320, clamped to 255.
     */
    private int withAlpha(int color, float alphaScale) {
        int alpha = color >>> 24 & 0xFF;
        int scaledAlpha = Math.max(0, Math.min(255, Math.round(alpha * alphaScale)));
        return scaledAlpha << 24 | color & 0x00FFFFFF;
    }

    /**
     * Covers the whole 8-row area, including rows below the last skill, so scrolling works
     * anywhere in the list box.
     */
    private boolean isOverTeachList(double mouseX, double mouseY) {
        return mouseX >= this.leftPanelX() + 10 && mouseX < this.leftPanelX() + 120 && mouseY >= this.listStartY()
                && mouseY < this.listStartY() + LIST_VISIBLE * 12;
    }

    private boolean isOverReceiveList(double mouseX, double mouseY) {
        return mouseX >= this.rightPanelX() + 10 && mouseX < this.rightPanelX() + 120 && mouseY >= this.listStartY()
                && mouseY < this.listStartY() + LIST_VISIBLE * 12;
    }

    /**
     * The 136 px width matches the wrap width in descriptionLines. The height is six lines of 10
     * px.
     */
    private boolean isOverDescription(double mouseX, double mouseY) {
        return mouseX >= this.detailPanelX() + 16 && mouseX < this.detailPanelX() + 152
                && mouseY >= this.descriptionStartY() && mouseY < this.descriptionStartY() + this.descriptionVisibleLines() * 10;
    }

    /**
     * Each button test uses the same x, y, width and height that renderActionButtons passes to
     * drawButton.
     */
    private boolean isOverLeftButton(double mouseX, double mouseY) {
        return mouseX >= this.leftButtonX() && mouseX < this.leftButtonX() + 98 && mouseY >= this.primaryButtonY()
                && mouseY < this.primaryButtonY() + this.actionButtonHeight();
    }

    private boolean isOverLeftAllButton(double mouseX, double mouseY) {
        return mouseX >= this.leftButtonX() && mouseX < this.leftButtonX() + 98 && mouseY >= this.secondaryButtonY()
                && mouseY < this.secondaryButtonY() + this.actionButtonHeight();
    }

    private boolean isOverRightButton(double mouseX, double mouseY) {
        return mouseX >= this.rightButtonX() && mouseX < this.rightButtonX() + 98 && mouseY >= this.primaryButtonY()
                && mouseY < this.primaryButtonY() + this.actionButtonHeight();
    }

    private boolean isOverRightAllButton(double mouseX, double mouseY) {
        return mouseX >= this.rightButtonX() && mouseX < this.rightButtonX() + 98 && mouseY >= this.secondaryButtonY()
                && mouseY < this.secondaryButtonY() + this.actionButtonHeight();
    }

    private boolean isOverMultiToggle(double mouseX, double mouseY) {
        return mouseX >= this.multiToggleX() && mouseX < this.multiToggleX() + 110 && mouseY >= this.primaryButtonY()
                && mouseY < this.primaryButtonY() + this.actionButtonHeight();
    }

    /**
     * Centres the 488 px frame horizontally; the 232 px frame uses the same rule vertically in
     * frameY.
     */
    private int frameX() {
        return this.width / 2 - 244;
    }

    private int frameY() {
        return this.height / 2 - 116;
    }

    private int panelY() {
        return this.frameY() + 40;
    }

    /**
     * Panel x offsets: left at +12 (130 wide, ending at +142), detail at +160 (168 wide, ending at
     * +328), right at +346 (ending at +476). This leaves the two 18 px gaps where the connector
     * chains go.
     */
    private int leftPanelX() {
        return this.frameX() + 12;
    }

    private int detailPanelX() {
        return this.frameX() + 160;
    }

    private int rightPanelX() {
        return this.frameX() + 346;
    }

    private int selfSearchFieldX() {
        return this.leftPanelX() + 10;
    }

    private int targetSearchFieldX() {
        return this.rightPanelX() + 10;
    }

    /**
     * The search fields sit at panelY+30. The list starts at +50, and 8 rows of 12 px end at +146,
     * inside the 148 px panel.
     */
    private int searchFieldY() {
        return this.panelY() + 30;
    }

    private int searchFieldWidth() {
        return 110;
    }

    private int listStartY() {
        return this.panelY() + 50;
    }

    /**
     * The description starts at +82. Six 10 px lines end at +142, still inside the panel.
     */
    private int descriptionStartY() {
        return this.panelY() + 82;
    }

    private int descriptionVisibleLines() {
        return 6;
    }

    /**
     * (130 - 98) / 2 = 16 centres the 98 px side buttons in their 130 px panels.
     */
    private int leftButtonX() {
        return this.leftPanelX() + 16;
    }

    private int rightButtonX() {
        return this.rightPanelX() + 16;
    }

    /**
     * (168 - 110) / 2 = 29 centres the 110 px toggle in the detail panel.
     */
    private int multiToggleX() {
        return this.detailPanelX() + 29;
    }

    /**
     * Panels end at frameY+188, so the primary row starts 2 px below them. The secondary row at
     * +206 leaves a 2 px gap after the 14 px buttons and ends at +220, inside the frame.
     */
    private int primaryButtonY() {
        return this.frameY() + 190;
    }

    private int secondaryButtonY() {
        return this.frameY() + 206;
    }

    private int actionButtonHeight() {
        return 14;
    }
}
