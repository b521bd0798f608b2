/*
 * Provides the client screen for editing a deal draft held as an NBT compound: a title, a one-time
 * flag, two component lists (Offer and Receive) and a list of fine-print lines. The left panel
 * lists the entries of the active tab. The right panel is an editor whose fields and option
 * buttons change with the selected component type, and its Add/Update button writes a freshly
 * built compound into the selected slot or appends it. The draft tag, the per-tab selection and
 * scroll indices, and the editor options are shared state that every click handler reads and
 * changes. The header buttons copy the title and flag into the draft and send a copy of the whole
 * draft to the server. The constructor must shape the draft before init() builds the edit boxes,
 * and the boxes must exist before the editor is loaded.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper;
import com.github.ixrotro.trnightmare.menu.DealMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestDealCreationPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public class DealScreen extends AbstractNightmareFrameScreen<DealMenu> {
    /**
     * The ten packed ARGB colours are passed to UiPalette by position, so their order must match
     * its constructor parameters; the rest of the screen only reads them through the named
     * accessors.
     */
    private static final UiPalette PALETTE = new UiPalette(
            -15399673,
            -870298,
            -3584673,
            -8708310,
            -3108,
            -1914958,
            -4813438,
            -8397929,
            -29556,
            -14741
    );

    /**
     * All layout values are pixel sizes in GUI coordinates. The frame is centred on the screen,
     * and every rect below is computed from its corner.
     */
    private static final int FRAME_WIDTH = 518;
    private static final int FRAME_HEIGHT = 340;
    private static final int PANEL_TOP = 70;
    private static final int PANEL_HEIGHT = 240;
    private static final int LEFT_PANEL_WIDTH = 224;
    private static final int RIGHT_PANEL_WIDTH = 260;
    private static final int PANEL_GAP = 12;
    private static final int HEADER_DIVIDER_Y = 62;
    /**
     * The list area is VISIBLE_LIST_ROWS times LIST_ROW_HEIGHT, 7 × 24 = 168 px tall. Each row is
     * drawn 2 px shorter, which leaves a gap between rows.
     */
    private static final int LIST_ROW_HEIGHT = 24;
    private static final int VISIBLE_LIST_ROWS = 7;
    private static final int SMALL_BUTTON_HEIGHT = 18;
    private static final int FIELD_FRAME_HEIGHT = 16;
    /**
     * This caps both how many matches rebuildSkillSuggestions collects and how many rows are drawn
     * and clickable. With 1, only the first matching skill id is ever offered.
     */
    private static final int SUGGESTION_ROWS = 1;
    private static final int STATUS_HEIGHT = 12;

    /**
     * Every control edits this tag in place. It reaches the server only through sendDraftPacket,
     * which sends a copy.
     */
    private final CompoundTag draft;
    /**
     * Snapshots made with List.copyOf are immutable and reject null elements. skillIds feeds
     * suggestions on the Offer tab, and ownedSkillIds feeds them on the Receive tab.
     */
    private final List<String> skillIds;
    private final List<String> ownedSkillIds;

    private EditBox titleField;
    /**
     * What fieldOne and fieldTwo mean depends on selectedType. fieldOneLabel/fieldTwoLabel name
     * them, and buildEditedComponent reads them under the same meaning.
     */
    private EditBox fieldOne;
    private EditBox fieldTwo;
    private EditBox fieldThree;
    private EditBox fieldFour;
    private EditBox finePrintField;

    private Tab activeTab = Tab.OFFER;
    /**
     * These options reset to the first entry of their DealCreationHelper list whenever the type is
     * cycled or the editor is cleared. They are written into a component only for the types that
     * use them.
     */
    private String selectedType = DealCreationHelper.COMPONENT_TYPES.get(0);
    private String selectedSkillTransferType = DealCreationHelper.SKILL_TRANSFER_TYPES.get(0);
    private String selectedNamingTier = DealCreationHelper.NAMING_TIERS.get(0);
    private String selectedResourceType = DealCreationHelper.RESOURCE_TYPES.get(0);
    private boolean skillConstant;
    /**
     * Defaults to true, and loading a component without a "make_owner" key also yields true.
     */
    private boolean namingMakeOwner = true;
    private boolean oneTimeDeal;

    /**
     * -1 means nothing is selected, so the save button appends instead of replacing. Offer and
     * Receive keep separate indices, so switching tabs brings back each tab's own selection.
     */
    private int selectedOfferIndex = -1;
    private int selectedReceiveIndex = -1;
    private int selectedFinePrintIndex = -1;
    /**
     * Index of the first entry shown in each tab's list, kept within 0 to max(0, count -
     * VISIBLE_LIST_ROWS) by scrollList and deleteSelectedEntry.
     */
    private int offerStartIndex;
    private int receiveStartIndex;
    private int finePrintStartIndex;

    /**
     * This list is replaced on each rebuild rather than cleared, and it never holds more than
     * SUGGESTION_ROWS ids.
     */
    private List<String> visibleSkillSuggestions = new ArrayList<>();
    /**
     * Player tick count plus partial tick gives the backdrop a time value that keeps rising
     * between ticks. Without a player it falls back to the partial tick alone.
     */
    private float visualTime;
    private String statusMessage = "Click Save Draft to persist the current form. Click Add/Update to apply component edits.";
    private int statusColor = PALETTE.textDim();

    /**
     * The edit boxes do not exist yet here; init() creates them. ensureDraftShape runs before the
     * one-time flag is read, so getBoolean finds a byte tag either way.
     */
    public DealScreen(DealMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.draft = menu.getDraft();
        this.skillIds = List.copyOf(menu.getAllSkillIds());
        this.ownedSkillIds = List.copyOf(menu.getOwnedSkillIds());
        ensureDraftShape();
        this.oneTimeDeal = this.draft.getBoolean("onetime");
    }

    @Override
    protected void init() {
        super.init();
        this.titleField = createField(titleFieldRect(), 72, draft.getString("title"));
        this.titleField.setResponder(value -> this.draft.putString("title", value));

        this.fieldOne = createField(fieldOneRect(), 128, "");
        this.fieldOne.setResponder(value -> {
            if (isSkillEditorActive()) {
                rebuildSkillSuggestions();
            }
        });
        this.fieldTwo = createField(fieldTwoRect(), 128, "");
        this.fieldThree = createField(fieldThreeRect(), 128, "");
        this.fieldFour = createField(fieldFourRect(), 128, "");
        this.finePrintField = createField(finePrintFieldRect(), 160, "");

        addRenderableWidget(this.titleField);
        addRenderableWidget(this.fieldOne);
        addRenderableWidget(this.fieldTwo);
        addRenderableWidget(this.fieldThree);
        addRenderableWidget(this.fieldFour);
        addRenderableWidget(this.finePrintField);

        // This must come after the boxes are created, because it calls setValue on them.
        // updateFieldVisibility then hides the boxes the current type or tab does not use.
        prepareEditorForCurrentTab(false);
        updateFieldVisibility();
    }

    /**
     * The box is always 12 px tall whatever the rect height is, and it has no border, because
     * drawSearchFieldFrame draws a 16 px frame 2 px outside the rect. The max length is set before
     * the initial value, so a longer stored title is cut to 72 characters.
     */
    private EditBox createField(Rect rect, int maxLength, String initialValue) {
        EditBox field = new EditBox(this.font, rect.x(), rect.y(), rect.w(), 12, Component.empty());
        field.setBordered(false);
        field.setMaxLength(maxLength);
        field.setValue(initialValue);
        refreshSearchFieldTheme(field, PALETTE);
        return field;
    }

    /**
     * Adds any missing top-level key with an empty or false default. A key that exists with a
     * different tag type also fails the contains check and is overwritten. After this, the list
     * getters always find a list tag to return.
     */
    private void ensureDraftShape() {
        if (!draft.contains("title", Tag.TAG_STRING)) {
            draft.putString("title", "");
        }
        if (!draft.contains("onetime", Tag.TAG_BYTE)) {
            draft.putBoolean("onetime", false);
        }
        if (!draft.contains("offer_components", Tag.TAG_LIST)) {
            draft.put("offer_components", new ListTag());
        }
        if (!draft.contains("receive_components", Tag.TAG_LIST)) {
            draft.put("receive_components", new ListTag());
        }
        if (!draft.contains("fine_print", Tag.TAG_LIST)) {
            draft.put("fine_print", new ListTag());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        visualTime = minecraft != null && minecraft.player != null ? minecraft.player.tickCount + partialTick : partialTick;
        int frameX = frameX();
        int frameY = frameY();

        renderBackdrop(graphics, visualTime, PALETTE, frameX, frameY, FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX, frameY, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        drawHeaderDivider(graphics, frameX, frameY);
        drawPanel(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);

        // The theme is re-applied to all six boxes every frame, whether or not they are visible.
        refreshVisibleFieldTheme();
        renderHeader(graphics, mouseX, mouseY);
        renderDraftPanel(graphics, mouseX, mouseY);
        renderEditorPanel(graphics, mouseX, mouseY);
        renderFooter(graphics);
    }

    private void refreshVisibleFieldTheme() {
        refreshSearchFieldTheme(this.titleField, PALETTE);
        refreshSearchFieldTheme(this.fieldOne, PALETTE);
        refreshSearchFieldTheme(this.fieldTwo, PALETTE);
        refreshSearchFieldTheme(this.fieldThree, PALETTE);
        refreshSearchFieldTheme(this.fieldFour, PALETTE);
        refreshSearchFieldTheme(this.finePrintField, PALETTE);
    }

    /**
     * The helper line may use only the space between the frame's left text margin and the Finalize
     * button, less 12 px. With Finalize at frameX + 270, that is 270 - 16 - 12 = 242 px; Math.max
     * keeps the width at least 1.
     */
    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        int frameX = frameX();
        int frameY = frameY();
        Rect titleRect = titleFieldRect();
        Rect finalizeRect = finalizeButtonRect();
        String helperText = truncateToWidth(
                "Offer = target gives to you. Receive = you give to target.",
                Math.max(1, finalizeRect.x() - (frameX + 16) - 12)
        );
        graphics.drawString(this.font, "DEAL CREATION", frameX + 16, frameY + 10, PALETTE.textMain(), false);
        graphics.drawString(this.font, "Title", titleRect.x(), titleRect.y() - 9, PALETTE.textMain(), false);
        graphics.drawString(this.font, helperText, frameX + 16, frameY + 50, PALETTE.textDim(), false);

        // The frame is the field rect grown by 2 px on each side: 208 + 4 wide and
        // FIELD_FRAME_HEIGHT (12 + 4) tall.
        drawSearchFieldFrame(graphics, titleRect.x() - 2, titleRect.y() - 2, titleRect.w() + 4, FIELD_FRAME_HEIGHT, PALETTE);
        drawButton(graphics, oneTimeButtonRect(), true, isHovered(mouseX, mouseY, oneTimeButtonRect()), oneTimeDeal ? "One-time: On" : "One-time: Off");
        drawButton(graphics, saveDraftButtonRect(), true, isHovered(mouseX, mouseY, saveDraftButtonRect()), "Save Draft");
        drawButton(graphics, clearDraftButtonRect(), true, isHovered(mouseX, mouseY, clearDraftButtonRect()), "Clear Draft");
        drawButton(graphics, finalizeButtonRect(), true, isHovered(mouseX, mouseY, finalizeButtonRect()), "Finalize");
    }

    /**
     * Draws three bands across the frame, 10 px in from each side: a 2 px band under the title
     * row, then a 1 px divider and a 1 px secondary divider under the header at HEADER_DIVIDER_Y.
     */
    private void drawHeaderDivider(GuiGraphics graphics, int frameX, int frameY) {
        graphics.fill(frameX + 10, frameY + 38, frameX + FRAME_WIDTH - 10, frameY + 40, PALETTE.frameDeep());
        graphics.fill(frameX + 10, frameY + HEADER_DIVIDER_Y, frameX + FRAME_WIDTH - 10, frameY + HEADER_DIVIDER_Y + 1, PALETTE.divider());
        graphics.fill(frameX + 10, frameY + HEADER_DIVIDER_Y + 1, frameX + FRAME_WIDTH - 10, frameY + HEADER_DIVIDER_Y + 2, PALETTE.secondaryDivider());
    }

    /**
     * Rows are drawn only for entries that exist from the scroll start on, capped at 7. For
     * example, with 10 entries and a start of 5, min(7, 10 - 5) draws 5 rows. A start beyond the
     * count gives 0 rows through Math.max.
     */
    private void renderDraftPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = leftPanelX();
        int panelY = panelY();
        renderPanelHeader(graphics, panelX, panelY, LEFT_PANEL_WIDTH, "Draft", draftPanelSubtitle(), PALETTE);

        renderTabButton(graphics, mouseX, mouseY, offerTabRect(), "Offer", activeTab == Tab.OFFER);
        renderTabButton(graphics, mouseX, mouseY, receiveTabRect(), "Receive", activeTab == Tab.RECEIVE);
        renderTabButton(graphics, mouseX, mouseY, finePrintTabRect(), "Fine Print", activeTab == Tab.FINE_PRINT);

        Rect listArea = listAreaRect();
        drawInsetBox(graphics, listArea);

        int total = currentEntryCount();
        int start = currentListStartIndex();
        int visible = Math.min(VISIBLE_LIST_ROWS, Math.max(0, total - start));

        for (int i = 0; i < visible; i++) {
            int actualIndex = start + i;
            Rect rowRect = listRowRect(i);
            boolean selected = isRowSelected(actualIndex);
            boolean hovered = isHovered(mouseX, mouseY, rowRect);
            drawRow(graphics, rowRect.x(), rowRect.y(), rowRect.w(), rowRect.h(), selected, hovered, PALETTE);
            // Shows the zero-based position in the draft list, not the visible row number, so it
            // stays the same while scrolling.
            graphics.drawString(this.font, "#" + actualIndex, rowRect.x() + 6, rowRect.y() + 5, PALETTE.edgeColor(), false);
            // Label text starts 34 px into the row and is cut to the row width minus 42, which
            // leaves 8 px before the right edge and the scrollbar.
            graphics.drawString(this.font, truncateToWidth(rowLabel(actualIndex), rowRect.w() - 42), rowRect.x() + 34, rowRect.y() + 5, PALETTE.textMain(), false);
            graphics.drawString(this.font, rowDetail(actualIndex), rowRect.x() + 34, rowRect.y() + 14, PALETTE.textDim(), false);
        }

        if (total == 0) {
            renderWrappedBlockInRect(graphics, listArea, 10, 14, PALETTE.textDim(), activeTab == Tab.FINE_PRINT
                    ? "Add clauses here. They will be printed into the contract book."
                    : "No components yet. Use the editor on the right, then click Add/Update.", true);
        }

        // The scrollbar takes the rightmost 4 px of the list area and gets the total count, the
        // visible row count and the scroll start.
        drawScrollBar(graphics, listArea.x() + listArea.w() - 4, listArea.y(), listArea.h(), total, VISIBLE_LIST_ROWS, start, PALETTE);

        drawButton(graphics, newEntryButtonRect(), true, isHovered(mouseX, mouseY, newEntryButtonRect()), "New");
        // Delete is drawn disabled until the active tab has a selection. handleDraftPanelClick
        // checks the same condition, so a click on it does nothing then.
        drawButton(graphics, deleteEntryButtonRect(), hasSelection(), isHovered(mouseX, mouseY, deleteEntryButtonRect()), activeTab == Tab.FINE_PRINT ? "Delete Line" : "Delete");
    }

    /**
     * The fine-print tab shows only the clause box, its save button and a help box, then returns
     * early. The component branch below draws the type selector, the labelled fields, the option
     * buttons and either skill suggestions or help text.
     */
    private void renderEditorPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = rightPanelX();
        int panelY = panelY();
        renderPanelHeader(graphics, panelX, panelY, RIGHT_PANEL_WIDTH, activeTab == Tab.FINE_PRINT ? "Fine Print Editor" : "Component Editor",
                activeTab == Tab.FINE_PRINT ? "Printed into the contract" : DealCreationHelper.humanizeType(selectedType), PALETTE);

        if (activeTab == Tab.FINE_PRINT) {
            renderLabeledField(graphics, finePrintFieldRect(), "Clause", null);
            drawButton(graphics, saveComponentButtonRect(), true, isHovered(mouseX, mouseY, saveComponentButtonRect()), selectedFinePrintIndex >= 0 ? "Update Line" : "Add Line");
            Rect helpRect = finePrintHelpRect();
            drawInsetBox(graphics, helpRect);
            renderWrappedBlockInRect(graphics, helpRect, 8, 8, PALETTE.textDim(), "Fine print is optional, but this is where punishments, limits, and legal fluff belong.", true);
            return;
        }

        drawButton(graphics, typePrevRect(), true, isHovered(mouseX, mouseY, typePrevRect()), "<");
        drawButton(graphics, typeNextRect(), true, isHovered(mouseX, mouseY, typeNextRect()), ">");
        drawInsetBox(graphics, typeLabelRect());
        graphics.drawCenteredString(this.font, Component.literal(DealCreationHelper.humanizeType(selectedType)),
                typeLabelRect().x() + typeLabelRect().w() / 2,
                centeredTextY(typeLabelRect(), 1),
                PALETTE.textMain());

        String labelOne = fieldOneLabel();
        String labelTwo = fieldTwoLabel();
        String labelThree = fieldThreeLabel();
        String labelFour = fieldFourLabel();

        // A null label means the current type does not use that field. The same null check in
        // updateFieldVisibility hides the box, so the label, the frame and the box appear or
        // vanish together.
        if (labelOne != null) {
            renderLabeledField(graphics, fieldOneRect(), labelOne, fieldOneHint());
        }
        if (labelTwo != null) {
            renderLabeledField(graphics, fieldTwoRect(), labelTwo, fieldTwoHint());
        }
        if (labelThree != null) {
            renderLabeledField(graphics, fieldThreeRect(), labelThree, fieldThreeHint());
        }
        if (labelFour != null) {
            renderLabeledField(graphics, fieldFourRect(), labelFour, fieldFourHint());
        }

        if (showOptionButtonOne()) {
            drawButton(graphics, optionButtonOneRect(), true, isHovered(mouseX, mouseY, optionButtonOneRect()), optionButtonOneLabel());
        }
        if (showOptionButtonTwo()) {
            drawButton(graphics, optionButtonTwoRect(), true, isHovered(mouseX, mouseY, optionButtonTwoRect()), optionButtonTwoLabel());
        }
        if (showOptionButtonThree()) {
            drawButton(graphics, optionButtonThreeRect(), true, isHovered(mouseX, mouseY, optionButtonThreeRect()), optionButtonThreeLabel());
        }

        drawButton(graphics, saveComponentButtonRect(), true, isHovered(mouseX, mouseY, saveComponentButtonRect()),
                selectedComponentIndex() >= 0 ? "Update Component" : "Add Component");

        // The suggestion area and the component help box share the same top edge, so only one of
        // them is drawn.
        if (isSkillEditorActive()) {
            renderSkillSuggestions(graphics, mouseX, mouseY);
        } else {
            Rect helpRect = componentHelpRect();
            drawInsetBox(graphics, helpRect);
            renderWrappedBlockInRect(graphics, helpRect, 8, 8, PALETTE.textDim(), componentHelpText(), true);
        }
    }

    /**
     * The label sits 9 px above the rect, and the frame is 2 px outside it like the title field. A
     * hint is drawn only when a non-null hint is given and the rect maps to a box.
     */
    private void renderLabeledField(GuiGraphics graphics, Rect rect, String label, String hint) {
        graphics.drawString(this.font, label, rect.x(), rect.y() - 9, PALETTE.textMain(), false);
        drawSearchFieldFrame(graphics, rect.x() - 2, rect.y() - 2, rect.w() + 4, FIELD_FRAME_HEIGHT, PALETTE);
        if (hint != null) {
            EditBox field = fieldForRect(rect);
            if (field != null) {
                renderSearchFieldHint(graphics, field, hint, rect.w() - 6, PALETTE);
            }
        }
    }

    /**
     * Finds a box by comparing rect values, and the first match wins. fieldOneRect and
     * finePrintFieldRect hold the same coordinates, so a fine-print rect resolves to fieldOne. The
     * only fine-print call passes a null hint, so the lookup is never reached for it.
     */
    private EditBox fieldForRect(Rect rect) {
        if (rect.equals(fieldOneRect())) {
            return this.fieldOne;
        }
        if (rect.equals(fieldTwoRect())) {
            return this.fieldTwo;
        }
        if (rect.equals(fieldThreeRect())) {
            return this.fieldThree;
        }
        if (rect.equals(fieldFourRect())) {
            return this.fieldFour;
        }
        if (rect.equals(finePrintFieldRect())) {
            return this.finePrintField;
        }
        return null;
    }

    /**
     * Paints a filled box with a 1 px inset body. The top and bottom edges are painted next, then
     * the left and right edges, so the side colour covers the four corner pixels.
     */
    private void drawInsetBox(GuiGraphics graphics, Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), PALETTE.panelInner());
        graphics.fill(rect.x() + 1, rect.y() + 1, rect.x() + rect.w() - 1, rect.y() + rect.h() - 1, PALETTE.frameDeep());
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + 1, PALETTE.edgeColor());
        graphics.fill(rect.x(), rect.y() + rect.h() - 1, rect.x() + rect.w(), rect.y() + rect.h(), PALETTE.edgeColor());
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.y() + rect.h(), PALETTE.supportColor());
        graphics.fill(rect.x() + rect.w() - 1, rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), PALETTE.supportColor());
    }

    /**
     * The inset box is always drawn. When there are no matches, the prompt text fills it in place
     * of rows.
     */
    private void renderSkillSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect area = suggestionAreaRect();
        drawInsetBox(graphics, area);
        int rows = Math.min(SUGGESTION_ROWS, visibleSkillSuggestions.size());
        for (int i = 0; i < rows; i++) {
            Rect row = suggestionRowRect(i);
            boolean hovered = isHovered(mouseX, mouseY, row);
            drawRow(graphics, row.x(), row.y(), row.w(), row.h(), false, hovered, PALETTE);
            graphics.drawString(this.font, truncateToWidth(visibleSkillSuggestions.get(i), row.w() - 10), row.x() + 6, row.y() + 6, PALETTE.textMain(), false);
        }
        if (visibleSkillSuggestions.isEmpty()) {
            renderWrappedBlockInRect(graphics, area, 6, 6, PALETTE.textDim(), "Type part of a skill id to filter your available skill list.", true);
        }
    }

    /**
     * The status message gets what remains after the right-aligned summary and 20 px of padding.
     * On the 498 px footer, a 150 px summary leaves 328 px for the message. Both strings are
     * centred vertically: with the 9 px vanilla line height and an 18 px bar, (18 - 9) / 2 = 4 px
     * from the top.
     */
    private void renderFooter(GuiGraphics graphics) {
        Rect footerRect = footerBarRect();
        drawInsetBox(graphics, footerRect);
        String summary = footerSummary();
        int summaryWidth = this.font.width(summary);
        int messageWidth = Math.max(1, footerRect.w() - summaryWidth - 20);
        graphics.drawString(this.font,
                truncateToWidth(statusMessage, messageWidth),
                footerRect.x() + 6,
                footerRect.y() + Math.max(0, (footerRect.h() - this.font.lineHeight) / 2),
                statusColor,
                false);
        drawRightAlignedString(graphics,
                this.font,
                summary,
                footerRect.x() + footerRect.w() - 6,
                footerRect.y() + Math.max(0, (footerRect.h() - this.font.lineHeight) / 2),
                PALETTE.textMuted());
    }

    /**
     * For example, it gives "Target gives to you · 3" on the Offer tab when three components
     * exist.
     */
    private String draftPanelSubtitle() {
        return tabSubtitle() + " · " + currentEntryCount();
    }

    private String footerSummary() {
        return "Offer " + offerCount() + " | Receive " + receiveCount() + " | Clauses " + clauseCount();
    }

    /**
     * The counts are read from the draft on every frame, so the footer always reflects the latest
     * edits without a cached total.
     */
    private int offerCount() {
        return draft.getList("offer_components", Tag.TAG_COMPOUND).size();
    }

    private int receiveCount() {
        return draft.getList("receive_components", Tag.TAG_COMPOUND).size();
    }

    private int clauseCount() {
        return finePrintList().size();
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isHovered(mouseX, mouseY, finalizeButtonRect())) {
            graphics.renderTooltip(this.font, Component.literal("Creates the stored server-side deal and gives you the contract book."), mouseX, mouseY);
            return;
        }
        if (isHovered(mouseX, mouseY, saveDraftButtonRect())) {
            graphics.renderTooltip(this.font, Component.literal("Persists the current draft so reopening the screen restores it."), mouseX, mouseY);
            return;
        }
        if (isHovered(mouseX, mouseY, clearDraftButtonRect())) {
            graphics.renderTooltip(this.font, Component.literal("Clears the local editor and the saved server draft."), mouseX, mouseY);
            return;
        }
        if (isHovered(mouseX, mouseY, oneTimeButtonRect())) {
            graphics.renderTooltip(this.font, Component.literal("If enabled, the stored deal is deleted after one acceptance."), mouseX, mouseY);
            return;
        }
        if (activeTab != Tab.FINE_PRINT && isHovered(mouseX, mouseY, typeLabelRect())) {
            graphics.renderTooltip(this.font, Component.literal("Cycle the component type with the arrow buttons."), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (handleHeaderClick(mouseX, mouseY)) {
                return true;
            }
            if (handleDraftPanelClick(mouseX, mouseY)) {
                return true;
            }
            if (handleEditorClick(mouseX, mouseY)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Clear empties the local draft before sending, so the server receives an empty copy together
     * with the CLEAR action. The Finalize status is set as soon as the packet is sent, before any
     * reply.
     */
    private boolean handleHeaderClick(double mouseX, double mouseY) {
        if (isHovered(mouseX, mouseY, oneTimeButtonRect())) {
            // The flag is written into the draft at once, so a Save or Finalize that follows sends
            // it even without syncTopLevelFields.
            oneTimeDeal = !oneTimeDeal;
            draft.putBoolean("onetime", oneTimeDeal);
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, saveDraftButtonRect())) {
            syncTopLevelFields();
            sendDraftPacket(RequestDealCreationPacket.Action.SAVE);
            setStatus("Draft saved.", PALETTE.positiveColor());
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, clearDraftButtonRect())) {
            resetDraft();
            sendDraftPacket(RequestDealCreationPacket.Action.CLEAR);
            setStatus("Draft cleared.", PALETTE.warningColor());
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, finalizeButtonRect())) {
            syncTopLevelFields();
            sendDraftPacket(RequestDealCreationPacket.Action.FINALIZE);
            setStatus("Finalizing draft on the server...", PALETTE.edgeColor());
            clickSound();
            return true;
        }
        return false;
    }

    /**
     * Tabs are tested first, then the visible list rows, then New and Delete. A click on a row
     * below the last entry is ignored here, because the computed index would be past the end of
     * the list.
     */
    private boolean handleDraftPanelClick(double mouseX, double mouseY) {
        if (isHovered(mouseX, mouseY, offerTabRect())) {
            // switchTab plays its own click sound. A click on the tab that is already active
            // returns true silently.
            switchTab(Tab.OFFER);
            return true;
        }
        if (isHovered(mouseX, mouseY, receiveTabRect())) {
            switchTab(Tab.RECEIVE);
            return true;
        }
        if (isHovered(mouseX, mouseY, finePrintTabRect())) {
            switchTab(Tab.FINE_PRINT);
            return true;
        }

        for (int i = 0; i < VISIBLE_LIST_ROWS; i++) {
            Rect rowRect = listRowRect(i);
            if (isHovered(mouseX, mouseY, rowRect)) {
                int actualIndex = currentListStartIndex() + i;
                if (actualIndex < currentEntryCount()) {
                    selectRow(actualIndex);
                    clickSound();
                    return true;
                }
            }
        }

        if (isHovered(mouseX, mouseY, newEntryButtonRect())) {
            // forceNew clears the editor and the selection, so the next save appends a new entry
            // instead of updating one.
            prepareEditorForCurrentTab(true);
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, deleteEntryButtonRect()) && hasSelection()) {
            deleteSelectedEntry();
            clickSound();
            return true;
        }
        return false;
    }

    /**
     * On the fine-print tab only the save button reacts. On component tabs, option buttons are
     * hit-tested only while they are shown, so an invisible button's area does nothing.
     */
    private boolean handleEditorClick(double mouseX, double mouseY) {
        if (activeTab == Tab.FINE_PRINT) {
            if (isHovered(mouseX, mouseY, saveComponentButtonRect())) {
                saveFinePrintLine();
                clickSound();
                return true;
            }
            return false;
        }

        if (isHovered(mouseX, mouseY, typePrevRect())) {
            cycleComponentType(-1);
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, typeNextRect())) {
            cycleComponentType(1);
            clickSound();
            return true;
        }
        if (showOptionButtonOne() && isHovered(mouseX, mouseY, optionButtonOneRect())) {
            handleOptionButtonOne();
            clickSound();
            return true;
        }
        if (showOptionButtonTwo() && isHovered(mouseX, mouseY, optionButtonTwoRect())) {
            handleOptionButtonTwo();
            clickSound();
            return true;
        }
        if (isHovered(mouseX, mouseY, saveComponentButtonRect())) {
            saveCurrentComponent();
            clickSound();
            return true;
        }

        if (isSkillEditorActive()) {
            int rows = Math.min(SUGGESTION_ROWS, visibleSkillSuggestions.size());
            for (int i = 0; i < rows; i++) {
                Rect row = suggestionRowRect(i);
                if (isHovered(mouseX, mouseY, row)) {
                    // setValue fires fieldOne's responder, which rebuilds the suggestions with the
                    // chosen id as the new filter.
                    this.fieldOne.setValue(visibleSkillSuggestions.get(i));
                    setStatus("Loaded skill suggestion.", PALETTE.positiveColor());
                    clickSound();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isHovered(mouseX, mouseY, listAreaRect())) {
            scrollList((int) -Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (handleFieldKeyPress(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (handleFieldCharType(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Visible boxes are tried in declaration order. A focused box swallows every key it does not
     * handle except Escape, so keys such as the inventory key do not close the screen while
     * typing, while Escape still reaches the superclass.
     */
    private boolean handleFieldKeyPress(int keyCode, int scanCode, int modifiers) {
        for (EditBox field : visibleFields()) {
            if (field.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (field.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each visible box is offered the character. Vanilla EditBox accepts characters only while
     * focused, so the focused box takes it.
     */
    private boolean handleFieldCharType(char codePoint, int modifiers) {
        for (EditBox field : visibleFields()) {
            if (field.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null checks cover events that arrive before init() has created the boxes. Only boxes
     * made visible by updateFieldVisibility take part in key and character routing.
     */
    private List<EditBox> visibleFields() {
        List<EditBox> fields = new ArrayList<>();
        if (this.titleField != null && this.titleField.visible) {
            fields.add(this.titleField);
        }
        if (this.fieldOne != null && this.fieldOne.visible) {
            fields.add(this.fieldOne);
        }
        if (this.fieldTwo != null && this.fieldTwo.visible) {
            fields.add(this.fieldTwo);
        }
        if (this.fieldThree != null && this.fieldThree.visible) {
            fields.add(this.fieldThree);
        }
        if (this.fieldFour != null && this.fieldFour.visible) {
            fields.add(this.fieldFour);
        }
        if (this.finePrintField != null && this.finePrintField.visible) {
            fields.add(this.finePrintField);
        }
        return fields;
    }

    /**
     * prepareEditorForCurrentTab reloads the new tab's own selection into the editor, or clears it
     * when that tab has none, before the visibility of the boxes is updated.
     */
    private void switchTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        prepareEditorForCurrentTab(false);
        updateFieldVisibility();
        setStatus("Switched to " + tab.label + ".", PALETTE.edgeColor());
        clickSound();
    }

    /**
     * An index that is out of range, for example after the list shrank, is treated like forceNew.
     * For components this resets the type to the first entry too, because clearComponentEditor is
     * called with keepType false.
     */
    private void prepareEditorForCurrentTab(boolean forceNew) {
        if (activeTab == Tab.FINE_PRINT) {
            if (forceNew || selectedFinePrintIndex < 0 || selectedFinePrintIndex >= finePrintList().size()) {
                selectedFinePrintIndex = -1;
                finePrintField.setValue("");
            } else {
                finePrintField.setValue(finePrintList().getString(selectedFinePrintIndex));
            }
            return;
        }

        int selectedIndex = selectedComponentIndex();
        if (forceNew || selectedIndex < 0 || selectedIndex >= currentComponentList().size()) {
            clearComponentEditor(false);
        } else {
            loadComponentIntoEditor(currentComponentList().getCompound(selectedIndex));
        }
        rebuildSkillSuggestions();
    }

    /**
     * Each option is checked against its allowed list and falls back to the first entry, so a
     * stored component with an unknown type or tier still loads. The boxes are emptied before the
     * type-specific fill, so values from the previously edited type never carry over. An item
     * component shows only its first item, with the count raised to at least 1.
     */
    private void loadComponentIntoEditor(CompoundTag comp) {
        selectedType = comp.getString("type");
        if (!DealCreationHelper.COMPONENT_TYPES.contains(selectedType)) {
            selectedType = DealCreationHelper.COMPONENT_TYPES.get(0);
        }
        selectedSkillTransferType = comp.contains("transfer_type", Tag.TAG_STRING)
                ? comp.getString("transfer_type") : DealCreationHelper.SKILL_TRANSFER_TYPES.get(0);
        if (!DealCreationHelper.SKILL_TRANSFER_TYPES.contains(selectedSkillTransferType)) {
            selectedSkillTransferType = DealCreationHelper.SKILL_TRANSFER_TYPES.get(0);
        }
        selectedNamingTier = comp.contains("naming_tier", Tag.TAG_STRING)
                ? comp.getString("naming_tier") : DealCreationHelper.NAMING_TIERS.get(0);
        if (!DealCreationHelper.NAMING_TIERS.contains(selectedNamingTier)) {
            selectedNamingTier = DealCreationHelper.NAMING_TIERS.get(0);
        }
        // A resource type is taken from "data" only when it is a known resource type. Other
        // component types also store free text under "data", and that text must not be read as a
        // resource type.
        selectedResourceType = comp.contains("data", Tag.TAG_STRING) && DealCreationHelper.RESOURCE_TYPES.contains(comp.getString("data"))
                ? comp.getString("data") : DealCreationHelper.RESOURCE_TYPES.get(0);
        skillConstant = comp.getBoolean("constant");
        namingMakeOwner = !comp.contains("make_owner") || comp.getBoolean("make_owner");

        fieldOne.setValue("");
        fieldTwo.setValue("");
        fieldThree.setValue("");
        fieldFour.setValue("");

        switch (selectedType) {
            case "attribute" -> {
                fieldOne.setValue(comp.getString("attribute_id"));
                fieldTwo.setValue(formatNumeric(comp.getDouble("percentage")));
            }
            case "skill" -> {
                fieldOne.setValue(comp.getString("skill_id"));
                if ("modes".equals(selectedSkillTransferType)) {
                    fieldTwo.setValue(joinModes(comp));
                } else if ("mode_lock".equals(selectedSkillTransferType)) {
                    fieldTwo.setValue(comp.getString("locked_mode"));
                }
            }
            case "item" -> {
                ListTag items = comp.getList("items", Tag.TAG_COMPOUND);
                if (!items.isEmpty()) {
                    CompoundTag item = items.getCompound(0);
                    fieldOne.setValue(item.getString("item_id"));
                    fieldTwo.setValue(String.valueOf(Math.max(1, item.getInt("count"))));
                } else {
                    fieldOne.setValue(comp.getString("data"));
                }
            }
            case "existence_value" -> fieldOne.setValue(formatNumeric(comp.getDouble("amount")));
            // A positive int "amount" is shown as a number. Otherwise the raw "data" text is
            // shown, which is empty when the field was saved blank.
            case "awakening_souls" -> {
                int amount = comp.contains("amount", Tag.TAG_INT) ? comp.getInt("amount") : 0;
                if (amount > 0) {
                    fieldOne.setValue(String.valueOf(amount));
                } else {
                    fieldOne.setValue(comp.getString("data"));
                }
            }
            case "naming" -> {
                // "naming_name" is preferred, then "name"; getString returns an empty string when
                // neither key exists.
                fieldOne.setValue(comp.contains("naming_name", Tag.TAG_STRING) ? comp.getString("naming_name") : comp.getString("name"));
                if (comp.contains("custom_cost", Tag.TAG_DOUBLE)) {
                    fieldTwo.setValue(formatNumeric(comp.getDouble("custom_cost")));
                }
            }
            case "subordinate_soul" -> {
                // hasUUID needs the UUID stored under that key. If it is absent, the free text
                // from "data" is shown instead.
                if (comp.hasUUID("subordinate_uuid")) {
                    fieldOne.setValue(comp.getUUID("subordinate_uuid").toString());
                } else {
                    fieldOne.setValue(comp.getString("data"));
                }
            }
            case "devil_power" -> fieldOne.setValue(formatNumeric(comp.getDouble("percentage")));
            default -> {
            }
        }

        updateFieldVisibility();
        rebuildSkillSuggestions();
    }

    /**
     * keepType true is used after a delete, so the chosen type stays while every other option and
     * box resets. Only the Offer or Receive selection is cleared; the fine-print selection is left
     * alone.
     */
    private void clearComponentEditor(boolean keepType) {
        if (!keepType) {
            selectedType = DealCreationHelper.COMPONENT_TYPES.get(0);
        }
        selectedSkillTransferType = DealCreationHelper.SKILL_TRANSFER_TYPES.get(0);
        selectedNamingTier = DealCreationHelper.NAMING_TIERS.get(0);
        selectedResourceType = DealCreationHelper.RESOURCE_TYPES.get(0);
        skillConstant = false;
        namingMakeOwner = true;
        fieldOne.setValue("");
        fieldTwo.setValue("");
        fieldThree.setValue("");
        fieldFour.setValue("");
        if (activeTab == Tab.OFFER) {
            selectedOfferIndex = -1;
        } else if (activeTab == Tab.RECEIVE) {
            selectedReceiveIndex = -1;
        }
        updateFieldVisibility();
        rebuildSkillSuggestions();
    }

    /**
     * A box is both visible and active only when the tab is a component tab and its label is
     * non-null. The fine-print box takes the same rect as fieldOne and is shown exactly when the
     * component boxes are not, so the two never overlap on screen.
     */
    private void updateFieldVisibility() {
        boolean finePrint = activeTab == Tab.FINE_PRINT;
        fieldOne.visible = !finePrint && fieldOneLabel() != null;
        fieldTwo.visible = !finePrint && fieldTwoLabel() != null;
        fieldThree.visible = !finePrint && fieldThreeLabel() != null;
        fieldFour.visible = !finePrint && fieldFourLabel() != null;
        fieldOne.active = fieldOne.visible;
        fieldTwo.active = fieldTwo.visible;
        fieldThree.active = fieldThree.visible;
        fieldFour.active = fieldFour.visible;
        finePrintField.visible = finePrint;
        finePrintField.active = finePrint;
    }

    /**
     * Wraps in both directions: with N types, index 0 and delta -1 give (0 - 1 + N) % N = N - 1.
     * The selection is kept, so saving after cycling replaces the selected component with one of
     * the new type.
     */
    private void cycleComponentType(int delta) {
        int currentIndex = DealCreationHelper.COMPONENT_TYPES.indexOf(selectedType);
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        int nextIndex = (currentIndex + delta + DealCreationHelper.COMPONENT_TYPES.size()) % DealCreationHelper.COMPONENT_TYPES.size();
        selectedType = DealCreationHelper.COMPONENT_TYPES.get(nextIndex);
        selectedSkillTransferType = DealCreationHelper.SKILL_TRANSFER_TYPES.get(0);
        selectedNamingTier = DealCreationHelper.NAMING_TIERS.get(0);
        selectedResourceType = DealCreationHelper.RESOURCE_TYPES.get(0);
        skillConstant = false;
        namingMakeOwner = true;
        fieldOne.setValue("");
        fieldTwo.setValue("");
        fieldThree.setValue("");
        fieldFour.setValue("");
        updateFieldVisibility();
        rebuildSkillSuggestions();
        setStatus("Editing " + DealCreationHelper.humanizeType(selectedType) + ".", PALETTE.edgeColor());
    }

    /**
     * Always steps forward through the list. Visibility is refreshed because fieldTwo's label, and
     * so its box, depends on the skill transfer type and the naming tier.
     */
    private void handleOptionButtonOne() {
        switch (selectedType) {
            case "skill" -> selectedSkillTransferType = cycleInList(DealCreationHelper.SKILL_TRANSFER_TYPES, selectedSkillTransferType, 1);
            case "existence_value" -> selectedResourceType = cycleInList(DealCreationHelper.RESOURCE_TYPES, selectedResourceType, 1);
            case "naming" -> selectedNamingTier = cycleInList(DealCreationHelper.NAMING_TIERS, selectedNamingTier, 1);
            default -> {
            }
        }
        updateFieldVisibility();
        rebuildSkillSuggestions();
    }

    /**
     * Constant can only be toggled for the share and modes transfers, matching showOptionButtonTwo
     * and the two transfers for which buildEditedComponent writes "constant".
     */
    private void handleOptionButtonTwo() {
        if ("skill".equals(selectedType) && ("share".equals(selectedSkillTransferType) || "modes".equals(selectedSkillTransferType))) {
            skillConstant = !skillConstant;
        } else if ("naming".equals(selectedType)) {
            namingMakeOwner = !namingMakeOwner;
        }
    }

    /**
     * An unknown current value counts as index 0 before delta is added. values must not be empty,
     * or the modulo divides by zero and throws ArithmeticException.
     */
    private String cycleInList(List<String> values, String current, int delta) {
        int index = values.indexOf(current);
        if (index < 0) {
            index = 0;
        }
        int next = (index + delta + values.size()) % values.size();
        return values.get(next);
    }

    /**
     * buildEditedComponent throws IllegalArgumentException with a readable message on bad input.
     * The draft is changed only after it returns, so a failed save leaves the list as it was.
     * Reloading the saved compound afterwards brings the boxes into the stored form, for example a
     * count of 0 shown as 1.
     */
    private void saveCurrentComponent() {
        try {
            CompoundTag component = buildEditedComponent();
            ListTag list = currentComponentList();
            int selectedIndex = selectedComponentIndex();
            if (selectedIndex >= 0 && selectedIndex < list.size()) {
                list.set(selectedIndex, component);
            } else {
                list.add(component);
                selectedIndex = list.size() - 1;
            }
            setSelectedIndex(selectedIndex);
            loadComponentIntoEditor(component);
            setStatus("Component saved.", PALETTE.positiveColor());
        } catch (IllegalArgumentException ex) {
            setStatus(ex.getMessage(), PALETTE.negativeColor());
        }
    }

    /**
     * Every component gets "type" and a "direction" decided by the tab: the Offer tab means target
     * to maker, and anything else means maker to target. Types not listed get only those two keys.
     */
    private CompoundTag buildEditedComponent() {
        CompoundTag comp = new CompoundTag();
        comp.putString("type", selectedType);
        comp.putString("direction", activeTab == Tab.OFFER ? "from_target_to_maker" : "from_maker_to_target");

        switch (selectedType) {
            case "attribute" -> {
                String attributeId = requireText(fieldOne, "Attribute id");
                comp.putString("data", attributeId);
                comp.putString("attribute_id", attributeId);
                // A blank percent defaults to 10.0, while non-numeric text fails the save.
                comp.putDouble("percentage", parseDoubleOrDefault(fieldTwo, "Percent", 10.0D));
            }
            case "skill" -> {
                String skillId = requireText(fieldOne, "Skill id");
                comp.putString("data", skillId);
                comp.putString("skill_id", skillId);
                comp.putString("transfer_type", selectedSkillTransferType);
                if ("modes".equals(selectedSkillTransferType)) {
                    // The modes CSV is required only for the modes transfer, and the locked mode
                    // only for mode_lock. "constant" is written only when it is true, so its
                    // absence means off.
                    comp.putIntArray("modes", parseModes(requireText(fieldTwo, "Modes CSV")));
                    if (skillConstant) {
                        comp.putBoolean("constant", true);
                    }
                } else if ("mode_lock".equals(selectedSkillTransferType)) {
                    comp.putString("locked_mode", requireText(fieldTwo, "Locked mode"));
                } else if ("share".equals(selectedSkillTransferType) && skillConstant) {
                    comp.putBoolean("constant", true);
                }
            }
            case "item" -> {
                String itemId = requireText(fieldOne, "Item id");
                // A blank count defaults to 1, and any value below 1 is stored as 1: "0" and "-3"
                // both become 1.
                int count = parseIntegerOrDefault(fieldTwo, "Count", 1);
                comp.putString("data", itemId);
                ListTag items = new ListTag();
                CompoundTag item = new CompoundTag();
                item.putString("item_id", itemId);
                item.putInt("count", Math.max(1, count));
                item.putString("from", "target");
                items.add(item);
                comp.put("items", items);
                comp.putBoolean("one_time", true);
            }
            case "existence_value" -> {
                comp.putString("data", selectedResourceType);
                double amount = parseDoubleOrDefault(fieldOne, "Amount", 0.0D);
                // A blank or zero amount leaves "amount" out of the compound. Negative amounts are
                // left out as well.
                if (amount > 0.0D) {
                    comp.putDouble("amount", amount);
                }
            }
            case "awakening_souls" -> {
                String amountText = fieldOne.getValue().trim();
                // Blank input writes neither key. Non-blank input must parse as an int, and the
                // raw trimmed text is also kept as "data".
                if (!amountText.isEmpty()) {
                    int amount = parseIntegerOrDefault(fieldOne, "Soul points", 0);
                    comp.putInt("amount", amount);
                    comp.putString("data", amountText);
                }
            }
            case "naming" -> {
                String name = fieldOne.getValue().trim();
                if (!name.isEmpty()) {
                    comp.putString("data", name);
                    comp.putString("name", name);
                    comp.putString("naming_name", name);
                }
                comp.putBoolean("make_owner", namingMakeOwner);
                comp.putString("naming_tier", selectedNamingTier);
                // A custom cost is written only for the "custom" tier and only when the box is not
                // blank. Other tiers ignore whatever text the box holds.
                if ("custom".equals(selectedNamingTier) && !fieldTwo.getValue().trim().isEmpty()) {
                    comp.putDouble("custom_cost", parseDoubleOrDefault(fieldTwo, "Custom cost", 0.0D));
                }
            }
            case "subordinate_soul" -> {
                String data = fieldOne.getValue().trim();
                if (!data.isEmpty()) {
                    comp.putString("data", data);
                    // Text that is not a valid UUID string makes UUID.fromString throw. It is
                    // caught here, so only "data" keeps the text and the save still succeeds.
                    try {
                        comp.putUUID("subordinate_uuid", UUID.fromString(data));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            case "devil_power" -> {
                double percentage = parseDoubleOrDefault(fieldOne, "Percentage", 10.0D);
                // The stored percentage is clamped to 0 to 100, while "data" keeps the formatted
                // input as typed: an input of 150 stores 100.0 and "150".
                comp.putDouble("percentage", Mth.clamp(percentage, 0.0D, 100.0D));
                comp.putString("data", formatNumeric(percentage));
            }
            default -> {
            }
        }
        return comp;
    }

    /**
     * Blank text after trimming is rejected with a status message. Otherwise the line replaces the
     * selected clause or is appended and selected, so the next save updates it.
     */
    private void saveFinePrintLine() {
        String text = finePrintField.getValue().trim();
        if (text.isEmpty()) {
            setStatus("Fine print cannot be blank.", PALETTE.negativeColor());
            return;
        }
        ListTag finePrint = finePrintList();
        if (selectedFinePrintIndex >= 0 && selectedFinePrintIndex < finePrint.size()) {
            finePrint.set(selectedFinePrintIndex, StringTag.valueOf(text));
        } else {
            finePrint.add(StringTag.valueOf(text));
            selectedFinePrintIndex = finePrint.size() - 1;
        }
        finePrintField.setValue(text);
        setStatus("Fine print saved.", PALETTE.positiveColor());
    }

    /**
     * After removal, the scroll start is clamped to max(0, min(start, size - 7)). For example, 9
     * entries with start 2 become 8 entries, whose largest start is 1, so start becomes 1.
     */
    private void deleteSelectedEntry() {
        if (activeTab == Tab.FINE_PRINT) {
            if (selectedFinePrintIndex >= 0 && selectedFinePrintIndex < finePrintList().size()) {
                finePrintList().remove(selectedFinePrintIndex);
                selectedFinePrintIndex = -1;
                finePrintField.setValue("");
                finePrintStartIndex = Math.max(0, Math.min(finePrintStartIndex, Math.max(0, finePrintList().size() - VISIBLE_LIST_ROWS)));
                setStatus("Fine print removed.", PALETTE.warningColor());
            }
            return;
        }

        ListTag list = currentComponentList();
        int selectedIndex = selectedComponentIndex();
        if (selectedIndex >= 0 && selectedIndex < list.size()) {
            list.remove(selectedIndex);
            setSelectedIndex(-1);
            // keepType true keeps the current type, so several components of one type can be
            // removed and re-added without cycling again.
            clearComponentEditor(true);
            setStatus("Component removed.", PALETTE.warningColor());
            if (activeTab == Tab.OFFER) {
                offerStartIndex = Math.max(0, Math.min(offerStartIndex, Math.max(0, list.size() - VISIBLE_LIST_ROWS)));
            } else {
                receiveStartIndex = Math.max(0, Math.min(receiveStartIndex, Math.max(0, list.size() - VISIBLE_LIST_ROWS)));
            }
        }
    }

    /**
     * The editor loads the entry only when the index is inside the list. The click handler passes
     * only such indices.
     */
    private void selectRow(int actualIndex) {
        if (activeTab == Tab.FINE_PRINT) {
            selectedFinePrintIndex = actualIndex;
            if (actualIndex >= 0 && actualIndex < finePrintList().size()) {
                finePrintField.setValue(finePrintList().getString(actualIndex));
            }
            return;
        }

        setSelectedIndex(actualIndex);
        if (actualIndex >= 0 && actualIndex < currentComponentList().size()) {
            loadComponentIntoEditor(currentComponentList().getCompound(actualIndex));
        }
    }

    /**
     * Does nothing on the fine-print tab, which keeps its own index in selectedFinePrintIndex.
     */
    private void setSelectedIndex(int index) {
        if (activeTab == Tab.OFFER) {
            selectedOfferIndex = index;
        } else if (activeTab == Tab.RECEIVE) {
            selectedReceiveIndex = index;
        }
    }

    /**
     * Clamps the new start to 0 to max(0, count - 7). With 10 entries, the start stays between 0
     * and 3.
     */
    private void scrollList(int amount) {
        if (amount == 0) {
            return;
        }
        int maxStart = Math.max(0, currentEntryCount() - VISIBLE_LIST_ROWS);
        switch (activeTab) {
            case OFFER -> offerStartIndex = Mth.clamp(offerStartIndex + amount, 0, maxStart);
            case RECEIVE -> receiveStartIndex = Mth.clamp(receiveStartIndex + amount, 0, maxStart);
            case FINE_PRINT -> finePrintStartIndex = Mth.clamp(finePrintStartIndex + amount, 0, maxStart);
        }
    }

    /**
     * Replaces the three lists with new empty lists and resets every selection and scroll index.
     * The active tab is kept. Setting the title box fires its responder, which writes the same
     * empty title into the draft.
     */
    private void resetDraft() {
        draft.putString("title", "");
        draft.putBoolean("onetime", false);
        draft.put("offer_components", new ListTag());
        draft.put("receive_components", new ListTag());
        draft.put("fine_print", new ListTag());
        oneTimeDeal = false;
        selectedOfferIndex = -1;
        selectedReceiveIndex = -1;
        selectedFinePrintIndex = -1;
        offerStartIndex = 0;
        receiveStartIndex = 0;
        finePrintStartIndex = 0;
        titleField.setValue("");
        clearComponentEditor(false);
        finePrintField.setValue("");
        updateFieldVisibility();
    }

    /**
     * The responder stores the title untrimmed on every keystroke, so this trims it before
     * anything is sent.
     */
    private void syncTopLevelFields() {
        draft.putString("title", titleField.getValue().trim());
        draft.putBoolean("onetime", oneTimeDeal);
    }

    /**
     * Sending a copy separates the packet's tag from the draft, which keeps being edited after the
     * send.
     */
    private void sendDraftPacket(RequestDealCreationPacket.Action action) {
        syncTopLevelFields();
        NightmareNetwork.sendToServer(new RequestDealCreationPacket(action, draft.copy()));
    }

    /**
     * The filter is a case-insensitive substring match of fieldOne's trimmed text. An empty filter
     * matches every id, so the first id of the source list is offered. Collection stops at
     * SUGGESTION_ROWS matches, in the source list's order.
     */
    private void rebuildSkillSuggestions() {
        visibleSkillSuggestions = new ArrayList<>();
        if (!isSkillEditorActive()) {
            return;
        }

        String filter = fieldOne.getValue().trim().toLowerCase(Locale.ROOT);
        List<String> source = activeTab == Tab.RECEIVE ? ownedSkillIds : skillIds;
        for (String skillId : source) {
            if (!filter.isEmpty() && !skillId.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            visibleSkillSuggestions.add(skillId);
            if (visibleSkillSuggestions.size() >= SUGGESTION_ROWS) {
                break;
            }
        }
    }

    private boolean isSkillEditorActive() {
        return activeTab != Tab.FINE_PRINT && "skill".equals(selectedType);
    }

    /**
     * Any tab other than Offer maps to the receive list, the fine-print tab included, so callers
     * check the tab first. getList hands back the stored list itself when it is empty or holds
     * compounds, so add, set and remove on the result change the draft directly.
     */
    private ListTag currentComponentList() {
        return activeTab == Tab.OFFER
                ? draft.getList("offer_components", Tag.TAG_COMPOUND)
                : draft.getList("receive_components", Tag.TAG_COMPOUND);
    }

    private ListTag finePrintList() {
        return draft.getList("fine_print", Tag.TAG_STRING);
    }

    /**
     * Returns the entry count of the active tab, which bounds row drawing, clicks and scrolling.
     */
    private int currentEntryCount() {
        return activeTab == Tab.FINE_PRINT ? finePrintList().size() : currentComponentList().size();
    }

    private int currentListStartIndex() {
        return switch (activeTab) {
            case OFFER -> offerStartIndex;
            case RECEIVE -> receiveStartIndex;
            case FINE_PRINT -> finePrintStartIndex;
        };
    }

    /**
     * On the fine-print tab this returns the Receive index. Callers that care about fine print
     * test the tab before calling it.
     */
    private int selectedComponentIndex() {
        return activeTab == Tab.OFFER ? selectedOfferIndex : selectedReceiveIndex;
    }

    private boolean hasSelection() {
        return activeTab == Tab.FINE_PRINT ? selectedFinePrintIndex >= 0 : selectedComponentIndex() >= 0;
    }

    private boolean isRowSelected(int actualIndex) {
        return activeTab == Tab.FINE_PRINT ? selectedFinePrintIndex == actualIndex : selectedComponentIndex() == actualIndex;
    }

    /**
     * Fine-print rows show the clause text itself. Component rows use
     * DealCreationHelper.describeComponent on the stored compound.
     */
    private String rowLabel(int actualIndex) {
        if (activeTab == Tab.FINE_PRINT) {
            return finePrintList().getString(actualIndex);
        }
        return DealCreationHelper.describeComponent(currentComponentList().getCompound(actualIndex));
    }

    private String rowDetail(int actualIndex) {
        if (activeTab == Tab.FINE_PRINT) {
            return "Printed verbatim in the contract";
        }
        return activeTab == Tab.OFFER ? "Target gives this to you" : "You give this to the target";
    }

    private String tabSubtitle() {
        return switch (activeTab) {
            case OFFER -> "Target gives to you";
            case RECEIVE -> "You give to target";
            case FINE_PRINT -> "Optional clauses";
        };
    }

    /**
     * A null result hides fieldOne and skips its label, and the default case gives null for any
     * type without a first field.
     */
    private String fieldOneLabel() {
        return switch (selectedType) {
            case "attribute" -> "Attribute Id";
            case "skill" -> "Skill Id";
            case "item" -> "Item Id";
            case "existence_value" -> "Amount";
            case "awakening_souls" -> "Soul Points";
            case "naming" -> "Name (optional)";
            case "subordinate_soul" -> "Subordinate UUID (optional)";
            case "devil_power" -> "Percentage";
            default -> null;
        };
    }

    /**
     * Skill components use fieldTwo only for the modes and mode_lock transfers, and naming uses it
     * only for the "custom" tier. This matches the cases in which buildEditedComponent reads
     * fieldTwo.
     */
    private String fieldTwoLabel() {
        return switch (selectedType) {
            case "attribute" -> "Percent";
            case "skill" -> "modes".equals(selectedSkillTransferType) || "mode_lock".equals(selectedSkillTransferType)
                    ? "Modes / Locked Mode" : null;
            case "item" -> "Count";
            case "naming" -> "custom".equals(selectedNamingTier) ? "Custom Cost" : null;
            default -> null;
        };
    }

    private String fieldThreeLabel() {
        return null;
    }

    private String fieldFourLabel() {
        return null;
    }

    /**
     * Hints are shown through renderSearchFieldHint for the matching box. The attribute hint is
     * the first id in DealCreationHelper.ATTRIBUTE_IDS.
     */
    private String fieldOneHint() {
        return switch (selectedType) {
            case "attribute" -> DealCreationHelper.ATTRIBUTE_IDS.get(0);
            case "skill" -> activeTab == Tab.RECEIVE ? "Uses your owned skill list" : "Any registered skill id";
            case "item" -> "minecraft:diamond";
            case "existence_value" -> "5000";
            case "awakening_souls" -> "1000";
            case "naming" -> "Target custom name";
            case "subordinate_soul" -> "Blank = first claimed soul";
            case "devil_power" -> "25";
            default -> null;
        };
    }

    private String fieldTwoHint() {
        return switch (selectedType) {
            case "attribute" -> "10";
            case "skill" -> "modes=0,1 or default";
            case "item" -> "1";
            case "naming" -> "custom".equals(selectedNamingTier) ? "100000" : null;
            default -> null;
        };
    }

    private String fieldThreeHint() {
        return null;
    }

    private String fieldFourHint() {
        return null;
    }

    /**
     * The types listed here are the same ones handleOptionButtonOne cycles; any other type has no
     * first option button.
     */
    private boolean showOptionButtonOne() {
        return switch (selectedType) {
            case "skill", "existence_value", "naming" -> true;
            default -> false;
        };
    }

    /**
     * Mirrors handleOptionButtonTwo: skill shows the constant toggle only for share and modes, and
     * naming always shows the make-owner toggle.
     */
    private boolean showOptionButtonTwo() {
        return switch (selectedType) {
            case "skill" -> "share".equals(selectedSkillTransferType) || "modes".equals(selectedSkillTransferType);
            case "naming" -> true;
            default -> false;
        };
    }

    private boolean showOptionButtonThree() {
        return false;
    }

    /**
     * Each label names the option and its current value, for example "Transfer: " followed by the
     * selected skill transfer type.
     */
    private String optionButtonOneLabel() {
        return switch (selectedType) {
            case "skill" -> "Transfer: " + selectedSkillTransferType;
            case "existence_value" -> "Resource: " + selectedResourceType;
            case "naming" -> "Tier: " + selectedNamingTier;
            default -> "";
        };
    }

    private String optionButtonTwoLabel() {
        return switch (selectedType) {
            case "skill" -> skillConstant ? "Constant: On" : "Constant: Off";
            case "naming" -> namingMakeOwner ? "Make Owner: Yes" : "Make Owner: No";
            default -> "";
        };
    }

    private String optionButtonThreeLabel() {
        return "";
    }

    private String componentHelpText() {
        return switch (selectedType) {
            case "attribute" -> "Attribute percentages are shared through the deal modifier system.";
            case "skill" -> "Modes / constant only matter for transfers that support them.";
            case "item" -> "Items are taken from the giver when the deal is accepted.";
            case "existence_value" -> "Leave amount empty or zero to move the giver's entire base pool.";
            case "awakening_souls" -> "Use soul points if you want the contract to describe the trade explicitly.";
            case "naming" -> "Naming rights can optionally set the deal maker as the permanent owner.";
            case "subordinate_soul" -> "Blank subordinate UUID falls back to the giver's first claimed soul.";
            case "devil_power" -> "Only the deal maker should place devil power in the Receive section.";
            default -> "This component has no extra fields.";
        };
    }

    /**
     * Throws IllegalArgumentException with the label in its message. saveCurrentComponent catches
     * it and shows the message in the footer.
     */
    private String requireText(EditBox field, String label) {
        String value = field.getValue().trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(label + " is required.");
        }
        return value;
    }

    /**
     * Blank input returns the fallback. Anything Double.parseDouble rejects becomes an
     * IllegalArgumentException naming the field, while forms it accepts such as "1e3" parse
     * normally, giving 1000.
     */
    private double parseDoubleOrDefault(EditBox field, String label, double fallback) {
        String value = field.getValue().trim();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(label + " must be a number.");
        }
    }

    /**
     * Decimal text such as "2.5" and values outside the int range both fail Integer.parseInt and
     * produce the "must be an integer" error.
     */
    private int parseIntegerOrDefault(EditBox field, String label, int fallback) {
        String value = field.getValue().trim();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(label + " must be an integer.");
        }
    }

    /**
     * Each token is trimmed, so "0, 1" gives [0, 1]. An empty token inside the list, as in "0,,1",
     * fails. String.split drops trailing empty strings, so "0,1," also gives [0, 1].
     */
    private int[] parseModes(String value) {
        String[] tokens = value.split(",");
        int[] modes = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                modes[i] = Integer.parseInt(tokens[i].trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Modes must be a comma-separated list of integers.");
            }
        }
        return modes;
    }

    /**
     * Inverse of parseModes: [0, 1] becomes "0,1". A missing or empty array gives an empty string.
     */
    private String joinModes(CompoundTag comp) {
        int[] modes = comp.contains("modes", Tag.TAG_INT_ARRAY) ? comp.getIntArray("modes") : new int[0];
        if (modes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < modes.length; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(modes[i]);
        }
        return builder.toString();
    }

    /**
     * Values within 0.0001 of a whole number are printed without decimals, so 9.99995 gives "10".
     * Others get two decimals, so 12.5 gives "12.50". Locale.ROOT keeps the dot as the decimal
     * separator, so Double.parseDouble can read the text back when it is saved again.
     */
    private String formatNumeric(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The message and colour are both read by renderFooter on the next frame.
     */
    private void setStatus(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
    }

    /**
     * Unpacks the rect and always uses this screen's palette.
     */
    private void drawButton(GuiGraphics graphics, Rect rect, boolean enabled, boolean hovered, String text) {
        drawButton(graphics, rect.x(), rect.y(), rect.w(), rect.h(), enabled, hovered, text, PALETTE);
    }

    /**
     * The active tab is filled with the accent colour at alpha 150 and edged in the edge colour.
     * The hover overlay is drawn only on inactive tabs, 2 px inside the border.
     */
    private void renderTabButton(GuiGraphics graphics, int mouseX, int mouseY, Rect rect, String label, boolean active) {
        int fill = active
                ? withFixedAlpha(PALETTE.accentColor(), 150)
                : PALETTE.buttonBase();
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), fill);
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + 1, active ? PALETTE.edgeColor() : PALETTE.supportColor());
        graphics.fill(rect.x(), rect.y() + rect.h() - 1, rect.x() + rect.w(), rect.y() + rect.h(), active ? PALETTE.edgeColor() : PALETTE.supportColor());
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.y() + rect.h(), active ? PALETTE.edgeColor() : PALETTE.supportColor());
        graphics.fill(rect.x() + rect.w() - 1, rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), active ? PALETTE.edgeColor() : PALETTE.supportColor());
        if (!active && isHovered(mouseX, mouseY, rect)) {
            graphics.fill(rect.x() + 2, rect.y() + 2, rect.x() + rect.w() - 2, rect.y() + rect.h() - 2,
                    withFixedAlpha(PALETTE.supportColor(), 64));
        }
        graphics.drawCenteredString(this.font, Component.literal(label), rect.x() + rect.w() / 2, centeredTextY(rect, 1), PALETTE.textMain());
    }

    /**
     * Both mouse handlers and rendering go through this, so the hit area always matches the drawn
     * rect.
     */
    private boolean isHovered(double mouseX, double mouseY, Rect rect) {
        return isMouseOverRect(mouseX, mouseY, rect.x(), rect.y(), rect.w(), rect.h());
    }

    private int renderWrappedBlock(GuiGraphics graphics, int x, int y, int width, int color, String text) {
        int currentY = y;
        for (String line : wrapPlainText(text, width)) {
            graphics.drawString(this.font, line, x, currentY, color, false);
            currentY += 10;
        }
        return currentY;
    }

    /**
     * Wraps to the rect width minus both paddings, and rightPadding affects only that width. With
     * the 9 px vanilla line height, lines step 10 px, so two lines need 9 + 10 = 19 px: in a 26 px
     * help box they start at y + 3. Content taller than the box starts at the top and runs past
     * the bottom, and without centring text starts 8 px down.
     */
    private void renderWrappedBlockInRect(GuiGraphics graphics, Rect rect, int leftPadding, int rightPadding, int color,
            String text, boolean centerVertically) {
        int width = Math.max(1, rect.w() - leftPadding - rightPadding);
        List<String> lines = wrapPlainText(text, width);
        int lineStep = Math.max(10, this.font.lineHeight + 1);
        int contentHeight = this.font.lineHeight;
        if (!lines.isEmpty()) {
            contentHeight += Math.max(0, lines.size() - 1) * lineStep;
        }
        int drawY = rect.y() + 8;
        if (centerVertically) {
            drawY = rect.y() + Math.max(0, (rect.h() - contentHeight) / 2);
        }
        int currentY = drawY;
        int drawX = rect.x() + leftPadding;
        for (String line : lines) {
            graphics.drawString(this.font, line, drawX, currentY, color, false);
            currentY += lineStep;
        }
    }

    /**
     * For an 18 px button and a 9 px line height, (18 - 9) / 2 = 4, plus an offset of 1, puts the
     * text at y + 5.
     */
    private int centeredTextY(Rect rect, int offset) {
        return rect.y() + Math.max(0, (rect.h() - this.font.lineHeight) / 2) + offset;
    }

    /**
     * When the GUI is narrower than 518 px, the result is negative and the frame extends past the
     * left edge.
     */
    private int frameX() {
        return (this.width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (this.height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_TOP;
    }

    private int leftPanelX() {
        return frameX() + 10;
    }

    /**
     * 224 + 12 places the right panel at frameX + 246. Its 260 px width ends at frameX + 506,
     * which leaves the same 12 px margin as the left side.
     */
    private int rightPanelX() {
        return leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
    }

    private Rect titleFieldRect() {
        return new Rect(frameX() + 50, frameY() + 28, 208, 12);
    }

    private Rect oneTimeButtonRect() {
        return new Rect(frameX() + 270, frameY() + 25, 100, SMALL_BUTTON_HEIGHT);
    }

    private Rect saveDraftButtonRect() {
        return new Rect(frameX() + 376, frameY() + 25, 58, SMALL_BUTTON_HEIGHT);
    }

    private Rect clearDraftButtonRect() {
        return new Rect(frameX() + 438, frameY() + 25, 64, SMALL_BUTTON_HEIGHT);
    }

    /**
     * Finalize spans frameX + 270 to + 502, from the left edge of the one-time button to the right
     * edge of Clear Draft in the row above.
     */
    private Rect finalizeButtonRect() {
        return new Rect(frameX() + 270, frameY() + 46, 232, SMALL_BUTTON_HEIGHT);
    }

    /**
     * The three tabs sit at panel offsets 10 to 72, 78 to 146 and 152 to 214, with 6 px gaps,
     * inside the 224 px left panel.
     */
    private Rect offerTabRect() {
        return new Rect(leftPanelX() + 10, panelY() + 26, 62, SMALL_BUTTON_HEIGHT);
    }

    private Rect receiveTabRect() {
        return new Rect(leftPanelX() + 78, panelY() + 26, 68, SMALL_BUTTON_HEIGHT);
    }

    private Rect finePrintTabRect() {
        return new Rect(leftPanelX() + 152, panelY() + 26, 62, SMALL_BUTTON_HEIGHT);
    }

    private Rect listAreaRect() {
        return new Rect(leftPanelX() + 10, panelY() + 50, LEFT_PANEL_WIDTH - 24, VISIBLE_LIST_ROWS * LIST_ROW_HEIGHT);
    }

    /**
     * visibleIndex counts from the top of the list area, 0 to 6. Rows are 22 px tall on a 24 px
     * pitch.
     */
    private Rect listRowRect(int visibleIndex) {
        Rect area = listAreaRect();
        return new Rect(area.x(), area.y() + visibleIndex * LIST_ROW_HEIGHT, area.w(), LIST_ROW_HEIGHT - 2);
    }

    private Rect newEntryButtonRect() {
        Rect listArea = listAreaRect();
        return new Rect(listArea.x(), panelY() + PANEL_HEIGHT - 26, 96, SMALL_BUTTON_HEIGHT);
    }

    private Rect deleteEntryButtonRect() {
        Rect listArea = listAreaRect();
        return new Rect(listArea.x() + listArea.w() - 96, panelY() + PANEL_HEIGHT - 26, 96, SMALL_BUTTON_HEIGHT);
    }

    /**
     * The previous arrow, the type label and the next arrow share one row: 22 px at +12, 184 px
     * from +38, then 22 px at +226, ending 12 px before the panel's right edge.
     */
    private Rect typePrevRect() {
        return new Rect(rightPanelX() + 12, panelY() + 28, 22, SMALL_BUTTON_HEIGHT);
    }

    private Rect typeLabelRect() {
        return new Rect(rightPanelX() + 38, panelY() + 28, RIGHT_PANEL_WIDTH - 76, SMALL_BUTTON_HEIGHT);
    }

    private Rect typeNextRect() {
        return new Rect(rightPanelX() + RIGHT_PANEL_WIDTH - 34, panelY() + 28, 22, SMALL_BUTTON_HEIGHT);
    }

    /**
     * The editor boxes are stacked 30 px apart from panel offset 66. The label above each box
     * needs the 9 px just over it.
     */
    private Rect fieldOneRect() {
        return new Rect(rightPanelX() + 12, panelY() + 66, RIGHT_PANEL_WIDTH - 24, 12);
    }

    private Rect fieldTwoRect() {
        return new Rect(rightPanelX() + 12, panelY() + 96, RIGHT_PANEL_WIDTH - 24, 12);
    }

    private Rect fieldThreeRect() {
        return new Rect(rightPanelX() + 12, panelY() + 126, RIGHT_PANEL_WIDTH - 24, 12);
    }

    private Rect fieldFourRect() {
        return new Rect(rightPanelX() + 12, panelY() + 156, RIGHT_PANEL_WIDTH - 24, 12);
    }

    private Rect optionButtonOneRect() {
        return new Rect(rightPanelX() + 12, panelY() + 128, RIGHT_PANEL_WIDTH - 24, SMALL_BUTTON_HEIGHT);
    }

    private Rect optionButtonTwoRect() {
        return new Rect(rightPanelX() + 12, panelY() + 150, RIGHT_PANEL_WIDTH - 24, SMALL_BUTTON_HEIGHT);
    }

    private Rect optionButtonThreeRect() {
        return new Rect(rightPanelX() + 12, panelY() + 194, RIGHT_PANEL_WIDTH - 24, SMALL_BUTTON_HEIGHT);
    }

    private Rect saveComponentButtonRect() {
        return new Rect(rightPanelX() + 12, panelY() + PANEL_HEIGHT - 26, RIGHT_PANEL_WIDTH - 24, SMALL_BUTTON_HEIGHT);
    }

    private Rect suggestionAreaRect() {
        return new Rect(rightPanelX() + 12, panelY() + 182, RIGHT_PANEL_WIDTH - 24, 32);
    }

    /**
     * The first suggestion row starts 12 px into the 32 px area and is 18 px tall, so it ends 2 px
     * above the area's bottom.
     */
    private Rect suggestionRowRect(int visibleIndex) {
        Rect area = suggestionAreaRect();
        return new Rect(area.x(), area.y() + 12 + visibleIndex * 20, area.w(), 18);
    }

    /**
     * Holds the same values as fieldOneRect. updateFieldVisibility shows only one of the two boxes
     * at a time.
     */
    private Rect finePrintFieldRect() {
        return new Rect(rightPanelX() + 12, panelY() + 66, RIGHT_PANEL_WIDTH - 24, 12);
    }

    private Rect componentHelpRect() {
        return new Rect(rightPanelX() + 12, panelY() + 182, RIGHT_PANEL_WIDTH - 24, 26);
    }

    private Rect finePrintHelpRect() {
        return new Rect(rightPanelX() + 12, panelY() + 108, RIGHT_PANEL_WIDTH - 24, 84);
    }

    /**
     * An 18 px bar inset 10 px from both frame sides, sitting 4 px above the frame's bottom edge.
     */
    private Rect footerBarRect() {
        return new Rect(frameX() + 10, frameY() + FRAME_HEIGHT - 22, FRAME_WIDTH - 20, 18);
    }

    /**
     * The label is used only in the "Switched to" status message.
     */
    private enum Tab {
        OFFER("Offer"),
        RECEIVE("Receive"),
        FINE_PRINT("Fine Print");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Record equality compares all four values, which fieldForRect relies on to tell boxes apart.
     */
    private record Rect(int x, int y, int w, int h) {
    }
}
