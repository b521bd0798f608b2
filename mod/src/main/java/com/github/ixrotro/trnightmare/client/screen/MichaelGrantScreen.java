/*
 * Client screen for picking one skill from the menu's skill list, narrowing it with a search box,
 * inspecting the pick in a center panel and sending it to the server. The search field's responder
 * rewrites the filter and calls rebuildFilter, which refills filteredSkills and repairs
 * listStartIndex and selectedSkill. Each frame renderBg draws the list, focus and action panels
 * from that shared state, and the mouse handlers change the same fields using the same row
 * geometry. A left click on the confirm rectangle calls sendSelection, which sends the target
 * subordinate UUID, teach flag, a one-element id list and the mode in a
 * RequestFoodChainTransferPacket. Most labels, colors and the send fallback switch on whether the
 * menu mode is Ultimate Dominion.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelGrantHelper;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.FoodChainMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestFoodChainTransferPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class MichaelGrantScreen extends AbstractMichaelSelectionScreen<FoodChainMenu> {
    /**
     * Used only as the height of the frame drawn around the search field.
     */
    private static final int SEARCH_HEIGHT = 12;
    /**
     * Vertical stride between list rows; each row's hit box and background are 16 tall, so 2 px
     * separate rows.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int BUTTON_WIDTH = 118;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Nine rows at an 18 px stride give the 162 px band that mouseScrolled treats as the list
     * area.
     */
    private static final int VISIBLE_ROWS = 9;

    /**
     * Matching skills in the order of menu.getSkills(); listStartIndex and the row loops index
     * into this list, not the menu's.
     */
    private final List<ManasSkill> filteredSkills = new ArrayList<>();

    private EditBox searchField;
    /**
     * Passed to createSearchField on each init, so a rebuilt field starts with the last typed
     * text.
     */
    private String searchFilter = "";
    /**
     * May be null; rebuildFilter keeps it only while it is still in filteredSkills.
     */
    private ManasSkill selectedSkill;
    /**
     * Index of the top visible row, kept in the range 0 to max(0, size - 9).
     */
    private int listStartIndex;
    /**
     * First detail line shown; clamped again while rendering, because the line count changes with
     * the selection.
     */
    private int detailScroll;

    public MichaelGrantScreen(FoodChainMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        this.searchField = createSearchField(
                leftPanelX() + 10,
                leftPanelY() + 31,
                170,
                this.searchFilter,
                value -> {
                    // The scroll resets to the top before the rebuild, so a narrower result never
                    // starts past its end.
                    this.searchFilter = value;
                    this.listStartIndex = 0;
                    rebuildFilter();
                },
                PALETTE
        );
        this.addRenderableWidget(this.searchField);

        // The responder runs on edits; this call fills the list for the current text when the
        // screen opens or is rebuilt.
        rebuildFilter();
        syncInteractiveWidgetPositions();
    }

    @Override
    protected void syncInteractiveWidgetPositions() {
        if (this.searchField != null) {
            this.searchField.setX(leftPanelX() + 10);
            this.searchField.setY(leftPanelY() + 31);
            this.searchField.setWidth(170);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        refreshSearchFieldTheme(this.searchField, PALETTE);
        // Runs every frame so the search field follows the left panel when its position changes,
        // for example during a drag started in mouseClicked.
        syncInteractiveWidgetPositions();
        renderMichaelBackdrop(graphics, partialTick);
        renderMichaelHeader(
                graphics,
                modeHeader(),
                modeSubtitle(),
                modePill(),
                withFixedAlpha(modeAccentColor(), 88),
                modeAccentColor()
        );

        // The subtitle counts filtered skills, not all skills on the menu.
        renderMichaelPanelShell(graphics, leftPanelX(), leftPanelY(), 194, 216, archiveTitle(), filteredSkills.size() + " visible");
        // The frame sits 2 px outside the field on each side, hence the -2 offsets and the +4
        // width.
        drawSearchFieldFrame(graphics, this.searchField.getX() - 2, this.searchField.getY() - 2, this.searchField.getWidth() + 4, SEARCH_HEIGHT, PALETTE);
        renderSearchFieldHint(graphics, this.searchField, "Search archive", this.searchField.getWidth() - 8, PALETTE);

        renderMichaelPanelShell(graphics, centerPanelX(), centerPanelY(), 166, 216, "Selected Seal", selectedSkill == null ? "Awaiting focus" : skillName(selectedSkill).getString());
        renderMichaelPanelShell(graphics, rightPanelX(), rightPanelY(), 154, 216, "Invocation Matrix", canConfirmSelection() ? "Ready to confirm" : "Selection required");

        renderListPanel(graphics, mouseX, mouseY);
        renderFocusPanel(graphics, mouseX, mouseY);
        renderActionPanel(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        ResourceLocation selectedId = selectedSkillId();
        // The icon tooltip needs both a selection and a registry id for it; otherwise the confirm
        // button is checked instead.
        if (selectedId != null && isMouseOverRect(mouseX, mouseY, iconX(), iconY(), 36, 36)) {
            MutableComponent hover = skillName(selectedSkill);
            // Copies the name before appending, so the component returned by skillName is not
            // changed.
            hover = hover.copy().append("\n").append(Component.literal(selectedId.toString()).withColor(PALETTE.textMuted()));
            graphics.renderTooltip(this.font, hover, mouseX, mouseY);
            return;
        }
        if (isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(this.font, Component.literal(confirmTooltip()), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks go through the custom hit tests; other buttons go straight to the
        // parent.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // A click on the field is handed to the parent so the widget can take focus; any other
        // left click removes focus first.
        if (this.searchField != null && this.searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }

        // Panel dragging is checked before the button and rows, so a press that starts a drag
        // never also selects or sends.
        if (beginPanelDrag(mouseX, mouseY)) {
            clickSound();
            return true;
        }

        if (isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            // Returns false without calling super when nothing can be sent.
            return sendSelection();
        }

        // Uses the same geometry as renderListPanel: with listStartIndex 3, entry 5 is at
        // listRowsY() + (5 - 3) * 18 = +36.
        int max = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filteredSkills.size());
        for (int i = this.listStartIndex; i < max; i++) {
            int rowY = listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            if (isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16)) {
                this.selectedSkill = this.filteredSkills.get(i);
                // A new selection shows its details from the first line.
                this.detailScroll = 0;
                clickSound();
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Positive deltaY (wheel up) gives step -1, moving toward index 0; zero deltaY goes to the
        // parent unchanged.
        int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }

        // The hit area runs 6 px past the row width, covering the scroll bar drawn at leftPanelX()
        // + 184. With 20 skills the start index is clamped to 0..11.
        if (isMouseOverRect(mouseX, mouseY, listRowsX(), listRowsY(), listRowWidth() + 6, VISIBLE_ROWS * ROW_HEIGHT)) {
            this.listStartIndex = Mth.clamp(this.listStartIndex + step, 0, Math.max(0, this.filteredSkills.size() - VISIBLE_ROWS));
            return true;
        }

        if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 6, detailTextHeight())) {
            // Rebuilds the lines only to count them; with 15 lines and 8 visible, detailScroll
            // stays within 0..7.
            int maxScroll = Math.max(0, buildDetailLines().size() - detailVisibleLines());
            this.detailScroll = Mth.clamp(this.detailScroll + step, 0, maxScroll);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The field sees every key first; keys it consumes go no further.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the search box has focus, swallow every key except Escape (256).
        if (this.searchField != null && this.searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the search field first and reach the parent only if the field
        // does not take them.
        return (this.searchField != null && this.searchField.charTyped(codePoint, modifiers))
                || super.charTyped(codePoint, modifiers);
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int max = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filteredSkills.size());
        for (int i = this.listStartIndex; i < max; i++) {
            ManasSkill skill = this.filteredSkills.get(i);
            int rowY = listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            // Compared by reference, matching the instance stored by mouseClicked and
            // rebuildFilter.
            boolean selected = skill == this.selectedSkill;
            boolean hovered = isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16);

            drawRow(graphics, listRowsX(), rowY, listRowWidth(), 16, selected, hovered, PALETTE);

            ResourceLocation icon = SkillIconEffective.forSkill(skill);
            if (icon != null) {
                // Draws the full texture scaled to a 10x10 box, inset 4 px from the row's left
                // edge and 3 px from its top.
                graphics.blit(icon, listRowsX() + 4, rowY + 3, 0.0F, 0.0F, 10, 10, 10, 10);
            }

            MutableComponent name = skillName(skill);
            // Uses the color from the name's own style, such as a colored TensuraSkill name, and
            // falls back to textMain.
            int textColor = name.getStyle().getColor() != null ? name.getStyle().getColor().getValue() : PALETTE.textMain();
            // Text starts 18 px in, so it is cut 22 px short of the row width to leave a right
            // margin.
            graphics.drawString(this.font, truncateToWidth(name.getString(), listRowWidth() - 22), listRowsX() + 18, rowY + 4, textColor, false);
        }

        if (this.filteredSkills.isEmpty()) {
            // leftPanelX() + 97 is the middle of the 194 px wide left panel.
            graphics.drawCenteredString(this.font, Component.literal("No matching skill signatures."), leftPanelX() + 97, listRowsY() + 44, PALETTE.textMuted());
        }

        // The bar is 158 px tall and gets the total, visible count and start index, so its thumb
        // tracks listStartIndex.
        drawScrollBar(graphics, leftPanelX() + 194 - 10, listRowsY(), 158, this.filteredSkills.size(), VISIBLE_ROWS, this.listStartIndex, PALETTE);
    }

    private void renderFocusPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        ManasSkill skill = this.selectedSkill;
        if (skill == null) {
            graphics.drawCenteredString(this.font, Component.literal("Select a skill to inspect the seal."), centerPanelX() + 83, centerPanelY() + 92, PALETTE.textMuted());
        } else {
            // A 40x40 frame and a 36x36 box sit behind the 32x32 icon, each inset 2 px from the
            // one outside it.
            graphics.fill(iconX() - 2, iconY() - 2, iconX() + 38, iconY() + 38, withFixedAlpha(PALETTE.edgeColor(), 48));
            graphics.fill(iconX(), iconY(), iconX() + 36, iconY() + 36, withFixedAlpha(PALETTE.panelDeep(), 232));
            ResourceLocation icon = SkillIconEffective.forSkill(skill);
            if (icon != null) {
                graphics.blit(icon, iconX() + 2, iconY() + 2, 0.0F, 0.0F, 32, 32, 32, 32);
            }

            MutableComponent name = skillName(skill);
            graphics.drawCenteredString(this.font, truncateToWidth(name.getString(), 144), centerPanelX() + 83, centerPanelY() + 66, PALETTE.textMain());

            // The registry id line is skipped when the registry has no id for the skill.
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) {
                graphics.drawCenteredString(this.font, truncateToWidth(id.toString(), 144), centerPanelX() + 83, centerPanelY() + 78, PALETTE.textDim());
            }

            List<String> lines = buildDetailLines();
            int maxScroll = Math.max(0, lines.size() - detailVisibleLines());
            // This clamp writes back to the field, so a shorter description after a change of
            // selection cannot leave the view past the end.
            this.detailScroll = Mth.clamp(this.detailScroll, 0, maxScroll);
            int end = Math.min(lines.size(), this.detailScroll + detailVisibleLines());
            for (int i = this.detailScroll; i < end; i++) {
                graphics.drawString(this.font, truncateToWidth(lines.get(i), detailTextWidth()), detailTextX(), detailTextY() + (i - this.detailScroll) * 11, i == 0 ? PALETTE.textMuted() : PALETTE.textMain(), false);
            }

            // The bar is as tall as the detail area (92 px) and spans the full line count.
            drawScrollBar(graphics, centerPanelX() + 166 - 10, detailTextY(), detailTextHeight(), lines.size(), detailVisibleLines(), this.detailScroll, PALETTE);
        }
    }

    private void renderActionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int statusColor = canConfirmSelection() ? PALETTE.positiveColor() : PALETTE.warningColor();
        drawStatusPill(graphics, rightPanelX() + 12, rightPanelY() + 28, 130, 12, canConfirmSelection() ? "Seal primed" : "Await selection", withFixedAlpha(statusColor, 80), statusColor, PALETTE.textMain());

        int glyphCenterX = rightPanelX() + 77;
        int glyphCenterY = rightPanelY() + 76;
        // Dominion mode draws the sigil; the other mode draws a cross, a square and the mode code
        // instead.
        if (MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())) {
            drawDominionSigil(graphics, glyphCenterX, glyphCenterY, 28,
                    withFixedAlpha(PALETTE.textMain(), 184),
                    withFixedAlpha(PALETTE.edgeColor(), 146),
                    withFixedAlpha(PALETTE.supportColor(), 132));
        } else {
            // The horizontal and vertical bars are 57 px long and 2 px thick, centered on the
            // glyph point.
            graphics.fill(glyphCenterX - 28, glyphCenterY - 1, glyphCenterX + 29, glyphCenterY + 1, withFixedAlpha(PALETTE.supportColor(), 72));
            graphics.fill(glyphCenterX - 1, glyphCenterY - 28, glyphCenterX + 1, glyphCenterY + 29, withFixedAlpha(PALETTE.edgeColor(), 72));
            graphics.fill(glyphCenterX - 16, glyphCenterY - 16, glyphCenterX + 17, glyphCenterY + 17, withFixedAlpha(PALETTE.accentColor(), 40));
            graphics.drawCenteredString(this.font, modeCoreLabel(), glyphCenterX, glyphCenterY - 4, PALETTE.textMain());
            graphics.drawCenteredString(this.font, "Mode", glyphCenterX, glyphCenterY + 8, PALETTE.textMuted());
        }

        List<String> actionLines = wrapPlainText(modeNotice(), 130);
        // At most six wrapped lines of the notice are drawn; the rest are dropped.
        for (int i = 0; i < Math.min(6, actionLines.size()); i++) {
            graphics.drawString(this.font, truncateToWidth(actionLines.get(i), 130), rightPanelX() + 12, rightPanelY() + 118 + i * 11, i == 0 ? PALETTE.textMuted() : PALETTE.textMain(), false);
        }

        boolean hovered = isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT);
        drawButton(graphics, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT, canConfirmSelection(), hovered, confirmLabel(), PALETTE);
    }

    private void rebuildFilter() {
        this.filteredSkills.clear();
        // The filter is trimmed and lowercased with Locale.ROOT, so matching does not depend on
        // the player's locale.
        String filter = this.searchFilter == null ? "" : this.searchFilter.trim().toLowerCase(Locale.ROOT);

        for (ManasSkill skill : this.menu.getSkills()) {
            // Matches a case-insensitive substring of getName(), not of the colored name shown in
            // the rows; an empty filter keeps every skill.
            String name = skill.getName().getString().toLowerCase(Locale.ROOT);
            if (!filter.isEmpty() && !name.contains(filter)) {
                continue;
            }
            this.filteredSkills.add(skill);
        }

        // Clamps the start after the list shrinks: 12 matches allow a start of 0..3, so a start of
        // 8 becomes 3.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredSkills.size() - VISIBLE_ROWS));
        // With no matches the selection is cleared, so the focus panel shows its prompt.
        if (this.filteredSkills.isEmpty()) {
            this.selectedSkill = null;
            this.detailScroll = 0;
            return;
        }

        // Keeps a selection that still matches; otherwise the first match is selected and the
        // detail scroll resets.
        if (this.selectedSkill == null || !this.filteredSkills.contains(this.selectedSkill)) {
            this.selectedSkill = this.filteredSkills.get(0);
            this.detailScroll = 0;
        }
    }

    private boolean sendSelection() {
        ResourceLocation skillId = selectedSkillIdForSend();
        if (skillId == null) {
            return false;
        }
        clickSound();
        // Always sends one id, even in Dominion mode, where the id may come from the fallback in
        // selectedSkillIdForSend.
        NightmareNetwork.sendToServer(new RequestFoodChainTransferPacket(
                this.menu.getTargetSubordinateUuid(),
                this.menu.isTeachMode(),
                List.of(skillId),
                this.menu.getMode()
        ));
        return true;
    }

    private MutableComponent skillName(ManasSkill skill) {
        // A null skill fails the instanceof check and falls through to the "Unknown" literal.
        if (skill instanceof TensuraSkill tensuraSkill) {
            return tensuraSkill.getColoredName();
        }
        return skill == null ? Component.literal("Unknown") : skill.getChatDisplayName(false);
    }

    private String modeHeader() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "Regalia Dominion" : "MICHAEL ORACLE // " + modeBanner();
    }

    private ResourceLocation selectedSkillId() {
        if (this.selectedSkill == null) {
            return null;
        }
        return SkillAPI.getSkillRegistry().getId(this.selectedSkill);
    }

    /**
     * In Ultimate Dominion mode, with no selection this falls back to the first entry of the
     * unfiltered menu list, not the filtered one. So there the button is enabled whenever the menu
     * has any skills and the registry knows the id of the one that would be sent. Ultimate
     * Enchantment mode sends nothing without a selection.
     */
    private ResourceLocation selectedSkillIdForSend() {
        if (this.selectedSkill == null) {
            if (!MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())) {
                return null;
            }
            // Falls back to the first menu skill only when the menu has any and the registry has
            // an id for it.
            return this.menu.getSkills().isEmpty() ? null : SkillAPI.getSkillRegistry().getId(this.menu.getSkills().get(0));
        }
        return SkillAPI.getSkillRegistry().getId(this.selectedSkill);
    }

    /**
     * Builds one header line, the wrapped mode notice, a blank line and the wrapped description;
     * both rendering and scroll limits use this count.
     */
    private List<String> buildDetailLines() {
        List<String> lines = new ArrayList<>();
        // Without a selection there is a single line, so the scroll limit is 0.
        if (this.selectedSkill == null) {
            lines.add("Select a record to sync its details here.");
            return lines;
        }
        if (MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())) {
            lines.add("Preview record");
            lines.addAll(wrapPlainText("Ultimate Dominion copies every valid Virtue skill from the target at once. The highlighted entry is shown here for inspection only.", detailTextWidth()));
        } else {
            lines.add("Transmission notice");
            lines.addAll(wrapPlainText("Ultimate Enchantment bestows the highlighted ultimate on the subordinate as a temporary grant. Choose the seal you want to transfer.", detailTextWidth()));
        }
        lines.add("");
        lines.addAll(wrapPlainText(this.selectedSkill.getSkillDescription().getString(), detailTextWidth()));
        return lines;
    }

    private String archiveTitle() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "Virtue Ledger" : "Ultimate Archive";
    }

    private String modeBanner() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "REGALIA DOMINION" : "ULTIMATE ENCHANTMENT";
    }

    private String modeSubtitle() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())
                ? "Your Virtues are mine!"
                : "Oracle channel for temporary ultimate bestowal";
    }

    private String modePill() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "" : "Enchantment";
    }

    private int modeAccentColor() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? PALETTE.accentColor() : PALETTE.edgeColor();
    }

    private String modeCoreLabel() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "R-D" : "U-E";
    }

    private String modeNotice() {
        if (MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())) {
            return "Executing dominion will copy every valid Virtue skill found on the bound subordinate and extinguish their attached egos.";
        }
        return "Select a single ultimate from your own archive and transmit it as a temporary seal to the subordinate.";
    }

    /**
     * The button state, status pill and right panel subtitle all follow the send path, so confirm
     * is enabled exactly when sendSelection would send.
     */
    private boolean canConfirmSelection() {
        return selectedSkillIdForSend() != null;
    }

    private String confirmLabel() {
        return MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode()) ? "Confirm" : "Grant Ultimate";
    }

    private String confirmTooltip() {
        if (MichaelGrantHelper.isUltimateDominionMode(this.menu.getMode())) {
            return "Copy every valid Virtue skill from the target.";
        }
        return "Grant the highlighted ultimate to the subordinate.";
    }

    private int listRowsX() {
        return leftPanelX() + 10;
    }

    private int listRowsY() {
        return leftPanelY() + 52;
    }

    private int listRowWidth() {
        return 170;
    }

    private int iconX() {
        // An offset of 65 plus the 36 px box leaves 65 px on the right, centering it in the 166 px
        // center panel.
        return centerPanelX() + 65;
    }

    private int iconY() {
        return centerPanelY() + 24;
    }

    private int detailTextX() {
        // A 10 px offset and the 144 px text width stay inside the 166 px panel, leaving room for
        // the bar at +156.
        return centerPanelX() + 10;
    }

    private int detailTextY() {
        return centerPanelY() + 98;
    }

    private int detailTextWidth() {
        return 144;
    }

    private int detailTextHeight() {
        return 92;
    }

    private int detailVisibleLines() {
        // Eight lines at 11 px need 88 px, which fits the 92 px detail height.
        return 8;
    }

    private int confirmButtonX() {
        // 18 + 118 + 18 = 154, so the button is centered in the right panel.
        return rightPanelX() + 18;
    }

    private int confirmButtonY() {
        // Places the button's bottom edge 14 px above the bottom of the 216 px panel, at
        // rightPanelY() + 184.
        return rightPanelY() + 216 - BUTTON_HEIGHT - 14;
    }
}
