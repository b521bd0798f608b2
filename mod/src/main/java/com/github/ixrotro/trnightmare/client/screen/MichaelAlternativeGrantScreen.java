/*
 * Client screen that lets the player pick one Alternative route from the menu's choice list and
 * send it to the server as a transfer request. Each frame, renderBg draws three panels: a
 * scrollable list of route rows, a detail panel with a glyph and wrapped notes, and an action
 * panel holding the confirm button. Clicks and wheel events change the selected id, the list start
 * index and the detail scroll, and the render methods read that state back on the next frame.
 * Route ids are read by parseVariant from paths of the form "alternative_mode/<n>", where 0 means
 * the full grant. Confirming sends one packet and closes the container.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.AlternativeGrantMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestFoodChainTransferPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * All controls are drawn and hit-tested by coordinate helpers on every frame rather than being
 * registered as widgets, so drawing and click handling must use the same rectangles.
 */
public class MichaelAlternativeGrantScreen extends AbstractMichaelSelectionScreen<AlternativeGrantMenu> {
    /**
     * Rows are hit-tested 16 px tall, so an 18 px pitch leaves a 2 px gap between them that
     * selects nothing.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int BUTTON_WIDTH = 118;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Nine rows of 18 px give the 162 px height used for the list's scroll hit area.
     */
    private static final int VISIBLE_ROWS = 9;

    /**
     * Null until init picks the first choice, and it stays null when the menu offers no choices.
     */
    private ResourceLocation selectedChoiceId;
    /**
     * Index of the top visible row, kept between 0 and the choice count minus VISIBLE_ROWS by
     * mouseScrolled.
     */
    private int listStartIndex;
    /**
     * First visible detail line; set back to 0 when a new row is picked and re-clamped on every
     * detail render.
     */
    private int detailScroll;

    public MichaelAlternativeGrantScreen(AlternativeGrantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The selection is filled only when it is still null, so a second init, as on a resize,
        // keeps the player's current pick.
        if (this.selectedChoiceId == null && !this.menu.getChoices().isEmpty()) {
            this.selectedChoiceId = this.menu.getChoices().get(0);
        }
    }

    /**
     * Nothing to reposition here, because the button and rows are recomputed from the panel
     * positions each frame.
     */
    @Override
    protected void syncInteractiveWidgetPositions() {
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderMichaelBackdrop(graphics, partialTick);
        renderMichaelHeader(
                graphics,
                "MICHAEL ORACLE // ALTERNATIVE ROUTES",
                "Proxy-right allotment board with movable theorem shards",
                this.menu.getChoices().size() + " routes",
                withFixedAlpha(PALETTE.accentColor(), 84),
                PALETTE.accentColor()
        );
        renderMichaelPanelShell(graphics, leftPanelX(), leftPanelY(), 194, 216, "Route Matrix", this.menu.getChoices().size() + " records");
        // The notice panel's subtitle shows the selected route's display name.
        renderMichaelPanelShell(graphics, centerPanelX(), centerPanelY(), 166, 216, "Route Notice", this.selectedChoiceId == null ? "No route selected" : choiceName(this.selectedChoiceId).getString());
        renderMichaelPanelShell(graphics, rightPanelX(), rightPanelY(), 154, 216, "Grant Seal", this.selectedChoiceId == null ? "Awaiting route" : "Ready to bestow");

        renderListPanel(graphics, mouseX, mouseY);
        renderDetailPanel(graphics);
        renderActionPanel(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip sits on top of the panels.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            graphics.renderTooltip(this.font, Component.literal("Bestow the selected Alternative route."), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects or confirms; other buttons go straight to the parent.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Starting a panel drag takes precedence over the confirm button and the rows beneath it.
        if (beginPanelDrag(mouseX, mouseY)) {
            clickSound();
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
            // The result of sendChoice is returned directly, so a click with no selection reports
            // false without trying the rows or the parent.
            return sendChoice();
        }
        // Only the visible rows are tested, and index i maps to slot i - listStartIndex; with
        // listStartIndex 3, a click 36 px below listRowsY() lands in slot 2 and selects choice 5.
        int max = Math.min(this.listStartIndex + VISIBLE_ROWS, this.menu.getChoices().size());
        for (int i = this.listStartIndex; i < max; i++) {
            int rowY = listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            if (isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16)) {
                this.selectedChoiceId = this.menu.getChoices().get(i);
                this.detailScroll = 0;
                clickSound();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // A positive deltaY (wheel up) gives step -1, which moves toward earlier entries.
        int step = deltaY > 0.0D ? -1 : deltaY < 0.0D ? 1 : 0;
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        // The extra 6 px of width covers the scroll bar strip to the right of the rows.
        if (isMouseOverRect(mouseX, mouseY, listRowsX(), listRowsY(), listRowWidth() + 6, 162)) {
            // With 12 choices the start index can reach at most 3; with 9 or fewer it stays 0.
            this.listStartIndex = Mth.clamp(this.listStartIndex + step, 0, Math.max(0, this.menu.getChoices().size() - VISIBLE_ROWS));
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 6, detailTextHeight())) {
            // The detail lines are rebuilt here so the scroll limit matches what the detail panel
            // will draw.
            int maxScroll = Math.max(0, buildDetailLines().size() - detailVisibleLines());
            this.detailScroll = Mth.clamp(this.detailScroll + step, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int max = Math.min(this.listStartIndex + VISIBLE_ROWS, this.menu.getChoices().size());
        for (int i = this.listStartIndex; i < max; i++) {
            ResourceLocation choiceId = this.menu.getChoices().get(i);
            int rowY = listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
            boolean selected = choiceId.equals(this.selectedChoiceId);
            boolean hovered = isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16);
            drawRow(graphics, listRowsX(), rowY, listRowWidth(), 16, selected, hovered, PALETTE);
            // A malformed id parses to -1 and is shown with the accent colour and a "-1" badge.
            int variant = parseVariant(choiceId);
            int badgeColor = variant == 0 ? PALETTE.edgeColor() : PALETTE.accentColor();
            drawStatusPill(
                    graphics,
                    listRowsX() + 4,
                    rowY + 3,
                    18,
                    10,
                    variant == 0 ? "F" : Integer.toString(variant),
                    withFixedAlpha(badgeColor, 84),
                    badgeColor,
                    PALETTE.textMain()
            );
            // The name is cut 30 px short of the row width to leave room for the badge, which
            // starts at +4 and is 18 px wide, before the text at +28.
            graphics.drawString(this.font, truncateToWidth(choiceName(choiceId).getString(), listRowWidth() - 30), listRowsX() + 28, rowY + 4, PALETTE.textMain(), false);
        }

        if (this.menu.getChoices().isEmpty()) {
            graphics.drawCenteredString(this.font, Component.literal("No routes remain to grant."), leftPanelX() + 97, listRowsY() + 44, PALETTE.textMuted());
        }

        // The scroll bar sits in the last 10 px of the 194 px wide list panel.
        drawScrollBar(graphics, leftPanelX() + 194 - 10, listRowsY(), 158, this.menu.getChoices().size(), VISIBLE_ROWS, this.listStartIndex, PALETTE);
    }

    private void renderDetailPanel(GuiGraphics graphics) {
        if (this.selectedChoiceId == null) {
            graphics.drawCenteredString(this.font, Component.literal("Select a route to inspect it."), centerPanelX() + 83, centerPanelY() + 92, PALETTE.textMuted());
            return;
        }

        int variant = parseVariant(this.selectedChoiceId);
        int glyphCenterX = centerPanelX() + 83;
        int glyphCenterY = centerPanelY() + 52;
        int glyphColor = variant == 0 ? PALETTE.edgeColor() : PALETTE.accentColor();
        // A translucent 37 px square, crossed by two thin bars, forms the glyph behind the variant
        // label.
        graphics.fill(glyphCenterX - 18, glyphCenterY - 18, glyphCenterX + 19, glyphCenterY + 19, withFixedAlpha(glyphColor, 34));
        graphics.fill(glyphCenterX - 1, glyphCenterY - 20, glyphCenterX + 1, glyphCenterY + 21, withFixedAlpha(PALETTE.supportColor(), 74));
        graphics.fill(glyphCenterX - 20, glyphCenterY - 1, glyphCenterX + 21, glyphCenterY + 1, withFixedAlpha(PALETTE.supportColor(), 74));
        // The label reads "FULL" for variant 0 and otherwise "R-" plus the number, for example
        // "R-2".
        graphics.drawCenteredString(this.font, variant == 0 ? "FULL" : "R-" + variant, glyphCenterX, glyphCenterY - 4, PALETTE.textMain());

        graphics.drawCenteredString(this.font, truncateToWidth(choiceName(this.selectedChoiceId).getString(), 144), glyphCenterX, centerPanelY() + 80, PALETTE.textMain());

        List<String> lines = buildDetailLines();
        int maxScroll = Math.max(0, lines.size() - detailVisibleLines());
        // The offset is clamped again while drawing because the line count depends on the current
        // selection and on how the text wraps.
        this.detailScroll = Mth.clamp(this.detailScroll, 0, maxScroll);
        int end = Math.min(lines.size(), this.detailScroll + detailVisibleLines());
        for (int i = this.detailScroll; i < end; i++) {
            graphics.drawString(this.font, truncateToWidth(lines.get(i), detailTextWidth()), detailTextX(), detailTextY() + (i - this.detailScroll) * 11, i == 0 ? PALETTE.textMuted() : PALETTE.textMain(), false);
        }

        drawScrollBar(graphics, centerPanelX() + 166 - 10, detailTextY(), detailTextHeight(), lines.size(), detailVisibleLines(), this.detailScroll, PALETTE);
    }

    private void renderActionPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ready = this.selectedChoiceId != null;
        int statusColor = ready ? PALETTE.positiveColor() : PALETTE.warningColor();
        // The pill shows the positive colour once a route is selected and the warning colour
        // before that.
        drawStatusPill(graphics, rightPanelX() + 12, rightPanelY() + 28, 130, 12, ready ? "Route primed" : "Await route", withFixedAlpha(statusColor, 80), statusColor, PALETTE.textMain());

        List<String> notes = wrapPlainText(
                "Each Alternative route is consumed once until it is revoked from the subordinate. Full Alternative uses the complete grant instead of a proxy route.",
                130
        );
        // At most seven wrapped note lines are drawn, and the first is muted like a heading.
        for (int i = 0; i < Math.min(7, notes.size()); i++) {
            graphics.drawString(this.font, truncateToWidth(notes.get(i), 130), rightPanelX() + 12, rightPanelY() + 64 + i * 11, i == 0 ? PALETTE.textMuted() : PALETTE.textMain(), false);
        }

        boolean hovered = isMouseOverRect(mouseX, mouseY, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT);
        // The ready flag is passed to drawButton, so the button's look follows whether a route is
        // selected.
        drawButton(graphics, confirmButtonX(), confirmButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT, ready, hovered, "Bestow Route", PALETTE);
    }

    private boolean sendChoice() {
        // Nothing is sent without a selection or a client player, and false tells mouseClicked the
        // click was not handled.
        if (this.selectedChoiceId == null || this.minecraft == null || this.minecraft.player == null) {
            return false;
        }
        clickSound();
        // The request carries the target subordinate and the menu's mode, with the selected id as
        // a one-element list.
        NightmareNetwork.sendToServer(new RequestFoodChainTransferPacket(this.menu.getTargetSubordinateUuid(), false, List.of(this.selectedChoiceId), this.menu.getMode()));
        // The container is closed right after sending, so the screen does not stay open waiting
        // for a reply.
        this.minecraft.player.closeContainer();
        return true;
    }

    /**
     * Variant 0 maps to the full key, and any other variant n maps to the mode key with index n -
     * 1; for example "alternative_mode/3" uses "...alternative.2".
     */
    private MutableComponent choiceName(ResourceLocation choiceId) {
        if (choiceId == null) {
            return Component.literal("?");
        }
        int variant = parseVariant(choiceId);
        if (variant == 0) {
            return Component.translatable("trnightmare.skill.michael.alternative_mode.full");
        }
        return Component.translatable("trnightmare.skill.mode.alternative." + (variant - 1));
    }

    /**
     * Only the path is checked, not the namespace; a null id, a missing prefix or a suffix that is
     * not an integer all give -1.
     */
    private int parseVariant(ResourceLocation choiceId) {
        if (choiceId == null || !choiceId.getPath().startsWith("alternative_mode/")) {
            return -1;
        }
        String raw = choiceId.getPath().substring("alternative_mode/".length());
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Lines are built as a heading, a wrapped sentence that depends on the variant, a blank
     * spacer, and then the wrapped translated description, all wrapped to the detail text width.
     */
    private List<String> buildDetailLines() {
        List<String> lines = new ArrayList<>();
        if (this.selectedChoiceId == null) {
            lines.add("Select a route to inspect it here.");
            return lines;
        }

        int variant = parseVariant(this.selectedChoiceId);
        lines.add("Transmission note");
        if (variant == 0) {
            lines.addAll(wrapPlainText("This route grants the complete Alternative skill instead of a single proxy sub-route.", detailTextWidth()));
        } else {
            lines.addAll(wrapPlainText("This route grants Alternative with the highlighted proxy mode preset already embedded into the bestowed skill.", detailTextWidth()));
        }
        lines.add("");
        lines.addAll(wrapPlainText(Component.translatable("trnightmare.skill.michael.alternative_mode.description").getString(), detailTextWidth()));
        return lines;
    }

    private int listRowsX() {
        return leftPanelX() + 10;
    }

    private int listRowsY() {
        return leftPanelY() + 32;
    }

    private int listRowWidth() {
        // The 170 px row width plus the 6 px scroll margin make up the list's scroll hit width.
        return 170;
    }

    private int detailTextX() {
        return centerPanelX() + 10;
    }

    private int detailTextY() {
        return centerPanelY() + 98;
    }

    private int detailTextWidth() {
        return 144;
    }

    private int detailTextHeight() {
        // 92 px fits eight 11 px lines, matching detailVisibleLines.
        return 92;
    }

    private int detailVisibleLines() {
        return 8;
    }

    private int confirmButtonX() {
        return rightPanelX() + 18;
    }

    private int confirmButtonY() {
        // The button's bottom edge sits 14 px above the bottom of the 216 px panel, so its top is
        // rightPanelY() + 184.
        return rightPanelY() + 216 - BUTTON_HEIGHT - 14;
    }
}
