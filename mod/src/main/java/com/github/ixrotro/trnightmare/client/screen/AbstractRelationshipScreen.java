/*
 * Draws a three-panel relationship screen for a FriendshipMenu. The left panel holds a searchable
 * request list, the middle panel an entity preview with stat bars, and the right panel the
 * selected request's requirements and effects; a Confirm button sits in the footer. The search
 * field's callback rebuilds filteredRequests, and drawing, clicks and scrolls all read that list
 * and the selected request id. evaluateRequest checks each request against the menu's stats and
 * the player's levels and inventory. That result drives the pills, the footer text, the tooltips
 * and whether Confirm sends the request's position in the menu's full list to the server.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.menu.FriendshipMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/**
 * Subclasses supply the menu type, the palette and the title strings. All layout is in fixed
 * unscaled pixels and centered on the screen.
 */
abstract class AbstractRelationshipScreen<T extends FriendshipMenu> extends AbstractNightmareFrameScreen<T> implements GuiScaleFit.Sized {
    /**
     * The frame is 520 by 292. Three 161-wide panels with 8-pixel gaps start 12 pixels in, so the
     * right panel ends at 12 + 3*161 + 2*8 = 511, nine pixels short of the frame's right edge.
     */
    private static final int FRAME_WIDTH = 520;
    private static final int FRAME_HEIGHT = 292;
    private static final int PANEL_HEIGHT = 188;
    private static final int FOOTER_HEIGHT = 40;
    private static final int PANEL_GAP = 8;
    private static final int PANEL_WIDTH = 161;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 16;
    /**
     * Rows shown at once; 8 rows of 16 pixels take 128 pixels below the search field.
     */
    private static final int LIST_VISIBLE = 8;
    private static final int FOOTER_BUTTON_WIDTH = 108;
    private static final int FOOTER_BUTTON_HEIGHT = 18;

    private final AbstractNightmareFrameScreen.UiPalette palette;
    private final String headerTitle;
    private final String talkSubtitle;
    private final String askSubtitle;
    private final String profileTitle;

    /**
     * Subset of menu.getRequests() that matches the search text, kept in the menu's order. Row
     * indexes and listStartIndex refer to this list, not to the menu's list.
     */
    private final List<FriendshipRequest> filteredRequests = new ArrayList<>();
    private EditBox searchField;
    private String searchFilter = "";
    /**
     * Selection is held by id rather than by row, so it survives refiltering. Empty means nothing
     * is selected, and rebuildFilter moves it to the first match when the selected id drops out.
     */
    private String selectedRequestId = "";
    /**
     * Index in filteredRequests of the top visible row, kept between 0 and size minus
     * LIST_VISIBLE.
     */
    private int listStartIndex;
    /**
     * Number of detail lines scrolled past; renderDetailPanel re-clamps it every frame.
     */
    private int detailScroll;
    /**
     * Detached entity built for bonded previews, reused while cachedPreviewType matches the menu's
     * entity type id.
     */
    private LivingEntity cachedPreview;
    private ResourceLocation cachedPreviewType;

    protected AbstractRelationshipScreen(
        T menu,
        Inventory inventory,
        Component title,
        AbstractNightmareFrameScreen.UiPalette palette,
        String headerTitle,
        String talkSubtitle,
        String askSubtitle,
        String profileTitle
    ) {
        super(menu, inventory, title);
        this.palette = palette;
        this.headerTitle = headerTitle;
        this.talkSubtitle = talkSubtitle;
        this.askSubtitle = askSubtitle;
        this.profileTitle = profileTitle;
    }

    @Override
    protected void init() {
        super.init();

        // The callback jumps back to the top of the list before refiltering, so a shorter result
        // list never starts past its end.
        this.searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), searchFilter, value -> {
            searchFilter = value;
            listStartIndex = 0;
            rebuildFilter();
        }, this.palette);
        addRenderableWidget(searchField);

        // Initial filter pass, which starts from whatever searchFilter already holds, so text
        // typed earlier is applied again when init reruns.
        rebuildFilter();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        // The tooltip is drawn after the whole screen so it sits above panels and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Re-applies the palette colors to the search field every frame before drawing.
        refreshSearchFieldTheme(searchField, palette);

        // Animation time in ticks is the player's tick count plus the partial tick, or just the
        // partial tick when no player exists.
        float time = minecraft != null && minecraft.player != null
            ? minecraft.player.tickCount + partialTicks
            : partialTicks;
        renderBackdrop(graphics, time, palette, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, palette);

        drawPanel(graphics, leftPanelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, palette);
        drawPanel(graphics, centerPanelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, palette);
        drawPanel(graphics, rightPanelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, palette);
        drawPanel(graphics, frameX() + 12, footerY(), FRAME_WIDTH - 24, FOOTER_HEIGHT, palette);

        drawSearchFieldFrame(graphics, searchFieldX(), searchFieldY(), searchFieldWidth(), SEARCH_HEIGHT, palette);

        // Text and panel contents are drawn after every panel background, so no later panel fill
        // paints over them.
        renderHeader(graphics);
        renderSearchFieldHint(graphics, searchField, "Search requests", searchFieldWidth() - 8, palette);
        renderRequestPanel(graphics, mouseX, mouseY);
        renderPreviewPanel(graphics);
        renderDetailPanel(graphics, mouseX, mouseY);
        renderFooter(graphics, mouseX, mouseY);
    }

    /**
     * Replaces the inherited tooltip with one shown only when a request is selected and the mouse
     * is over Confirm. It shows either Execute request or the first failing requirement from
     * evaluateRequest.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        FriendshipRequest request = selectedRequest();
        if (request == null || !isMouseOverRect(mouseX, mouseY, footerButtonX(), footerButtonY(), FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
            return;
        }

        RequestState state = evaluateRequest(request);
        Component tooltip = Component.literal(state.ready() ? "Execute request" : state.reason());
        graphics.renderTooltip(font, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the parent.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Clicks on the search field go to the parent so the widget can take focus. Any other left
        // click clears its focus first.
        if (searchField != null && searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (searchField != null) {
            searchField.setFocused(false);
        }

        FriendshipRequest request = selectedRequest();
        // Confirm is tested before the rows. If the request is not ready or sending fails, false
        // is returned and the click does not fall through to the list.
        if (request != null && isMouseOverRect(mouseX, mouseY, footerButtonX(), footerButtonY(), FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT)) {
            return executeRequest(request);
        }

        // Row hit boxes use ROW_HEIGHT - 1, the same height drawRow uses, so the one-pixel gap
        // between rows selects nothing. Picking a row resets detailScroll so the new request's
        // details start at the top.
        int rowWidth = rowWidth();
        int end = Math.min(listStartIndex + LIST_VISIBLE, filteredRequests.size());
        for (int i = listStartIndex; i < end; i++) {
            int rowY = listStartY() + (i - listStartIndex) * ROW_HEIGHT;
            if (isMouseOverRect(mouseX, mouseY, listX(), rowY, rowWidth, ROW_HEIGHT - 1)) {
                selectedRequestId = filteredRequests.get(i).id;
                detailScroll = 0;
                clickSound();
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up moves the view towards the start of the list.
        int delta = scrollY > 0.0 ? -1 : scrollY < 0.0 ? 1 : 0;
        // A zero vertical scroll, such as a purely horizontal one, is left to the parent.
        if (delta == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        // The list area includes 6 extra pixels for the scroll bar. For example, 12 matches and 8
        // visible rows clamp listStartIndex to 0..4, so scrolling down at 4 stays at 4.
        if (isMouseOverRect(mouseX, mouseY, listX(), listStartY(), rowWidth() + 6, ROW_HEIGHT * LIST_VISIBLE)) {
            listStartIndex = Mth.clamp(listStartIndex + delta, 0, Math.max(0, filteredRequests.size() - LIST_VISIBLE));
            return true;
        }

        // Over the detail text, the line list is rebuilt to find its length. With 14 visible lines
        // and 20 built lines, detailScroll ranges over 0..6. With nothing selected the scroll is
        // still consumed.
        if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 8, detailTextHeight())) {
            FriendshipRequest request = selectedRequest();
            if (request == null) {
                return true;
            }
            int maxScroll = Math.max(0, buildDetailLines(request).size() - detailVisibleLines());
            detailScroll = Mth.clamp(detailScroll + delta, 0, maxScroll);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search field gets key presses first.
        if (searchField != null && searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the search field is focused, every key except Escape is swallowed, so typed
        // letters do not reach the container screen's own key bindings. Escape still reaches the
        // parent.
        if (searchField != null && searchField.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go to the search field first and reach the parent only when the field does
        // not accept them.
        return (searchField != null && searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(font, headerTitle, frameX() + 16, frameY() + 12, palette.textMain(), false);

        Component entityName = Component.translatable(menu.getEntityDisplayNameKey());
        // The entity name is cut to 180 pixels and right-aligned 18 pixels in from the frame edge.
        // The mode pill sits below it with the same right edge.
        drawRightAlignedString(graphics, font, truncateToWidth(entityName.getString(), 180), frameX() + FRAME_WIDTH - 18, frameY() + 12, palette.textMain());

        // Any category other than ASK is shown as TALK MODE.
        String pillText = menu.getCategory() == FriendshipRequest.Category.ASK ? "ASK MODE" : "TALK MODE";
        int pillWidth = 58;
        int pillX = frameX() + FRAME_WIDTH - 18 - pillWidth;
        drawStatusPill(graphics, pillX, frameY() + 23, pillWidth, 11, pillText, withFixedAlpha(palette.accentColor(), 78), palette.edgeColor(), palette.textMain());
    }

    private void renderRequestPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The header count shows matches after filtering, not the menu's total.
        renderPanelHeader(graphics, leftPanelX(), panelY(), PANEL_WIDTH, "Requests", filteredRequests.size() + " queued", palette);

        int rowWidth = rowWidth();
        int end = Math.min(listStartIndex + LIST_VISIBLE, filteredRequests.size());
        for (int i = listStartIndex; i < end; i++) {
            FriendshipRequest request = filteredRequests.get(i);
            int rowY = listStartY() + (i - listStartIndex) * ROW_HEIGHT;
            boolean selected = request.id.equals(selectedRequestId);
            boolean hovered = isMouseOverRect(mouseX, mouseY, listX(), rowY, rowWidth, ROW_HEIGHT - 1);
            drawRow(graphics, listX(), rowY, rowWidth, ROW_HEIGHT - 1, selected, hovered, palette);

            // evaluateRequest runs for every visible row on every frame, so the READY or LOCKED
            // pill follows live stat and inventory changes.
            RequestState state = evaluateRequest(request);
            int pillWidth = 38;
            int pillX = listX() + rowWidth - pillWidth - 4;
            drawStatusPill(
                graphics,
                pillX,
                rowY + 3,
                pillWidth,
                10,
                state.ready() ? "READY" : "LOCKED",
                withFixedAlpha(state.ready() ? palette.positiveColor() : palette.negativeColor(), state.ready() ? 100 : 90),
                state.ready() ? palette.positiveColor() : palette.negativeColor(),
                palette.textMain()
            );

            // The label width leaves room for the 38-pixel pill plus 16 pixels of insets and
            // padding.
            String label = truncateToWidth(request.getLabel().getString(), rowWidth - pillWidth - 16);
            graphics.drawString(font, label, listX() + 6, rowY + 4, selected ? 0xFFFFFFFF : palette.textMain(), false);
        }

        // The scroll bar is the height of eight rows minus 2 pixels. It receives the filtered
        // count, the visible count and the top index.
        drawScrollBar(graphics, leftPanelX() + PANEL_WIDTH - 10, listStartY(), LIST_VISIBLE * ROW_HEIGHT - 2, filteredRequests.size(), LIST_VISIBLE, listStartIndex, palette);
    }

    private void renderPreviewPanel(GuiGraphics graphics) {
        // The subtitle reads bonded link when the menu carries bond stats, otherwise nearby link.
        renderPanelHeader(graphics, centerPanelX(), panelY(), PANEL_WIDTH, profileTitle, menu.hasBondStats() ? "bonded link" : "nearby link", palette);

        int previewX = centerPanelX() + 12;
        int previewY = panelY() + 28;
        int previewWidth = 137;
        int previewHeight = 68;
        // A translucent box frames the preview, with one-pixel edge-colored top and bottom lines
        // and support-colored sides.
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, withFixedAlpha(palette.statBack(), 200));
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + 1, palette.edgeColor());
        graphics.fill(previewX, previewY + previewHeight - 1, previewX + previewWidth, previewY + previewHeight, palette.edgeColor());
        graphics.fill(previewX, previewY, previewX + 1, previewY + previewHeight, palette.supportColor());
        graphics.fill(previewX + previewWidth - 1, previewY, previewX + previewWidth, previewY + previewHeight, palette.supportColor());

        LivingEntity preview = resolvePreviewEntity();
        if (preview != null) {
            // The scissor is inset 2 pixels inside the box, so a large model is clipped rather
            // than drawn over the frame lines. The matching disableScissor follows the render
            // call.
            graphics.enableScissor(previewX + 2, previewY + 2, previewX + previewWidth - 2, previewY + previewHeight - 2);
            // The mouse position passed is a fixed point near the bottom center of the box, so the
            // model holds a steady pose instead of turning toward the real cursor.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                previewX + 8,
                previewY + 6,
                previewX + previewWidth - 8,
                previewY + previewHeight - 6,
                previewScale(preview),
                0.0F,
                previewX + previewWidth / 2,
                previewY + previewHeight - 10,
                preview
            );
            graphics.disableScissor();
        } else {
            graphics.drawCenteredString(font, Component.literal("No Preview"), previewX + previewWidth / 2, previewY + 29, palette.textMuted());
        }

        String name = truncateToWidth(Component.translatable(menu.getEntityDisplayNameKey()).getString(), previewWidth - 10);
        graphics.drawCenteredString(font, Component.literal(name), centerPanelX() + PANEL_WIDTH / 2, previewY + previewHeight + 5, palette.textMain());

        // Stat bars start 18 pixels below the box and step by 14 pixels: a label row, then a
        // 3-pixel bar 9 pixels lower. The fourth bar, Bond, appears only for bonded menus.
        int statY = previewY + previewHeight + 18;
        int statWidth = 137;
        renderStatBar(graphics, centerPanelX() + 12, statY, statWidth, Component.translatable("trnightmare.friendship.stat.friendship").getString(), menu.getFriendship(), menu.getMaxFriendship(), palette.positiveColor());
        renderStatBar(graphics, centerPanelX() + 12, statY + 14, statWidth, Component.translatable("trnightmare.friendship.stat.dislike").getString(), menu.getDislike(), menu.getMaxDislike(), palette.negativeColor());
        renderStatBar(graphics, centerPanelX() + 12, statY + 28, statWidth, Component.translatable("trnightmare.friendship.stat.loyalty").getString(), menu.getLoyalty(), menu.getMaxLoyalty(), palette.accentColor());
        if (menu.hasBondStats()) {
            renderStatBar(graphics, centerPanelX() + 12, statY + 42, statWidth, Component.translatable("trnightmare.dragon_bond.stat.bond").getString(), menu.getBond(), menu.getMaxBond(), palette.edgeColor());
        }
    }

    private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        FriendshipRequest request = selectedRequest();
        // The subtitle is cut to 82 pixels to fit beside the panel title.
        String subtitle = request == null ? "select one" : truncateToWidth(request.getLabel().getString(), 82);
        renderPanelHeader(graphics, rightPanelX(), panelY(), PANEL_WIDTH, "Request Details", subtitle, palette);

        // With nothing selected, a single hint line is shown, and unlike built detail lines it is
        // not wrapped.
        List<InfoLine> lines = request == null
            ? List.of(new InfoLine("Select a request to inspect its requirements and effects.", palette.textMuted()))
            : buildDetailLines(request);
        // Clamping here each frame keeps detailScroll valid when the number of lines shrinks
        // between frames.
        int visibleLines = detailVisibleLines();
        int maxScroll = Math.max(0, lines.size() - visibleLines);
        detailScroll = Mth.clamp(detailScroll, 0, maxScroll);

        int start = detailScroll;
        int end = Math.min(lines.size(), start + visibleLines);
        int y = detailTextY();
        // Lines are drawn 10 pixels apart, matching detailVisibleLines = 148 / 10 = 14.
        for (int i = start; i < end; i++) {
            InfoLine line = lines.get(i);
            graphics.drawString(font, line.text(), detailTextX(), y, line.color(), false);
            y += 10;
        }

        drawScrollBar(graphics, rightPanelX() + PANEL_WIDTH - 10, detailTextY(), detailTextHeight(), lines.size(), visibleLines, detailScroll, palette);

        // When the selected request is locked, hovering over the detail text repeats the failure
        // reason as a tooltip.
        if (request != null && isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 8, detailTextHeight())) {
            RequestState state = evaluateRequest(request);
            if (!state.ready()) {
                graphics.renderTooltip(font, Component.literal(state.reason()), mouseX, mouseY);
            }
        }
    }

    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        FriendshipRequest request = selectedRequest();
        String headline = request == null ? "No request selected" : request.getLabel().getString();
        graphics.drawString(font, truncateToWidth(headline, 350), frameX() + 24, footerY() + 9, palette.textMain(), false);

        // The second footer line shows evaluateRequest's reason, green-toned when ready and
        // warning-colored when locked. evaluateRequest is called separately for the text, the
        // color and the button state.
        String detail = request == null ? "Choose a request from the left panel." : evaluateRequest(request).reason();
        int detailColor = request == null
            ? palette.textMuted()
            : evaluateRequest(request).ready() ? palette.positiveColor() : palette.warningColor();
        graphics.drawString(font, truncateToWidth(detail, 350), frameX() + 24, footerY() + 21, detailColor, false);

        boolean hovered = isMouseOverRect(mouseX, mouseY, footerButtonX(), footerButtonY(), FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT);
        // Confirm is drawn enabled only for a ready selected request, the same check
        // executeRequest repeats on click.
        boolean enabled = request != null && evaluateRequest(request).ready();
        drawButton(graphics, footerButtonX(), footerButtonY(), FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_HEIGHT, enabled, hovered, "Confirm", palette);
    }

    private void renderStatBar(GuiGraphics graphics, int x, int y, int width, String label, int value, int max, int fillColor) {
        // Without a positive max, the value is shown alone and the bar stays empty, which avoids
        // dividing by zero. For example, 30 of 100 prints 30/100 and fills 0.3 of the bar.
        String suffix = max > 0 ? value + "/" + max : Integer.toString(value);
        // The label gets whatever width remains after the suffix and an 8-pixel gap.
        String left = truncateToWidth(label, width - font.width(suffix) - 8);
        graphics.drawString(font, left, x, y, palette.textMain(), false);
        drawRightAlignedString(graphics, font, suffix, x + width, y, palette.textMuted());
        float progress = max > 0 ? (float) value / (float) max : 0.0F;
        drawProgressBar(graphics, x, y + 9, width, 3, progress, fillColor, palette);
    }

    /**
     * Re-checks readiness and the client objects before sending, returning false at the first
     * failed step.
     */
    private boolean executeRequest(FriendshipRequest request) {
        RequestState state = evaluateRequest(request);
        if (!state.ready()) {
            return false;
        }

        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return false;
        }

        // The server is sent the request's position in the menu's full list, not its row in
        // filteredRequests, so the index is the same whatever the search text.
        int requestIndex = requestIndex(request.id);
        if (requestIndex < 0) {
            return false;
        }
        // The menu's own button handler runs on the client first. Only if it accepts does the
        // sound play and the click go out with the container id.
        if (!menu.clickMenuButton(minecraft.player, requestIndex)) {
            return false;
        }

        clickSound();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, requestIndex);
        return true;
    }

    private void rebuildFilter() {
        // The filter is lowercased with Locale.ROOT and trimmed, so "  Fire " matches "campfire"
        // in a label, description or id. An empty filter keeps every request.
        String filter = searchFilter == null ? "" : searchFilter.toLowerCase(Locale.ROOT).trim();
        filteredRequests.clear();

        for (FriendshipRequest request : menu.getRequests()) {
            String label = request.getLabel().getString().toLowerCase(Locale.ROOT);
            String description = request.getDescription().getString().toLowerCase(Locale.ROOT);
            if (!filter.isEmpty() && !label.contains(filter) && !description.contains(filter) && !request.id.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            filteredRequests.add(request);
        }

        // If the selected id is no longer among the matches, selection moves to the first match,
        // or to empty when nothing matches, and detail scrolling resets.
        boolean found = false;
        for (FriendshipRequest request : filteredRequests) {
            if (request.id.equals(selectedRequestId)) {
                found = true;
                break;
            }
        }

        if (!found) {
            selectedRequestId = filteredRequests.isEmpty() ? "" : filteredRequests.get(0).id;
            detailScroll = 0;
        }
        // Clamps the top row so a shorter list cannot leave blank space after its last row; with 3
        // matches the start is forced to 0.
        listStartIndex = Mth.clamp(listStartIndex, 0, Math.max(0, filteredRequests.size() - LIST_VISIBLE));
    }

    /**
     * Looks only in the filtered list, so a request hidden by the search is never treated as
     * selected. Returns null when nothing matches.
     */
    private FriendshipRequest selectedRequest() {
        for (FriendshipRequest request : filteredRequests) {
            if (request.id.equals(selectedRequestId)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Linear search by id over the menu's full request list, returning -1 when the id is absent.
     * With duplicate ids, the first position wins.
     */
    private int requestIndex(String requestId) {
        List<FriendshipRequest> requests = menu.getRequests();
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).id.equals(requestId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the description, requirements, effects and final status as wrapped, colored lines. A
     * requirement appears only when it gates something: a minimum above 0, a dislike cap below
     * Integer.MAX_VALUE, or any item entry. Each requirement shows the current value against the
     * target.
     */
    private List<InfoLine> buildDetailLines(FriendshipRequest request) {
        List<InfoLine> lines = new ArrayList<>();
        appendWrapped(lines, request.getDescription().getString().isBlank() ? "No extra description is available for this request." : request.getDescription().getString(), palette.textMuted());
        lines.add(new InfoLine("", palette.textMuted()));
        lines.add(new InfoLine("Requirements", palette.edgeColor()));

        boolean hasRequirement = false;
        if (request.minFriendship > 0) {
            hasRequirement = true;
            appendWrapped(lines, "Friendship " + menu.getFriendship() + " / " + request.minFriendship, palette.textMain());
        }
        if (request.minLoyalty > 0) {
            hasRequirement = true;
            appendWrapped(lines, "Loyalty " + menu.getLoyalty() + " / " + request.minLoyalty, palette.textMain());
        }
        if (request.maxDislike < Integer.MAX_VALUE) {
            hasRequirement = true;
            appendWrapped(lines, "Dislike " + menu.getDislike() + " / max " + request.maxDislike, palette.textMain());
        }
        if (request.minBond > 0) {
            hasRequirement = true;
            appendWrapped(lines, "Bond " + menu.getBond() + " / " + request.minBond, palette.textMain());
        }
        if (request.minLevels > 0) {
            hasRequirement = true;
            // Player level counts as 0 when no player is present, the same rule evaluateRequest
            // uses.
            int playerLevels = minecraft != null && minecraft.player != null ? minecraft.player.experienceLevel : 0;
            appendWrapped(lines, "Player Level " + playerLevels + " / " + request.minLevels, palette.textMain());
        }
        for (FriendshipRequest.ItemRequirement itemRequirement : request.requiredItems) {
            hasRequirement = true;
            int amount = countItem(itemRequirement.itemId());
            appendWrapped(lines, itemName(itemRequirement.itemId()) + " " + amount + " / " + itemRequirement.count(), palette.textMain());
        }
        // Alternative offerings are listed under one heading in muted color. Any single entry with
        // enough count satisfies this group.
        if (!request.anyOfRequiredItems.isEmpty()) {
            hasRequirement = true;
            lines.add(new InfoLine("Any one offering:", palette.textMain()));
            for (FriendshipRequest.ItemRequirement itemRequirement : request.anyOfRequiredItems) {
                int amount = countItem(itemRequirement.itemId());
                appendWrapped(lines, "- " + itemName(itemRequirement.itemId()) + " " + amount + " / " + itemRequirement.count(), palette.textMuted());
            }
        }
        if (!hasRequirement) {
            appendWrapped(lines, "No gating requirements.", palette.textDim());
        }

        lines.add(new InfoLine("", palette.textMuted()));
        lines.add(new InfoLine("Effects", palette.accentColor()));
        boolean hasEffect = false;
        // Colors follow benefit: gains in Friendship or Loyalty are positive, while for Dislike a
        // decrease is positive and an increase is negative.
        if (request.friendshipDelta != 0) {
            hasEffect = true;
            appendWrapped(lines, "Friendship " + formatDelta(request.friendshipDelta), request.friendshipDelta > 0 ? palette.positiveColor() : palette.negativeColor());
        }
        if (request.dislikeDelta != 0) {
            hasEffect = true;
            appendWrapped(lines, "Dislike " + formatDelta(request.dislikeDelta), request.dislikeDelta < 0 ? palette.positiveColor() : palette.negativeColor());
        }
        if (request.loyaltyDelta != 0) {
            hasEffect = true;
            appendWrapped(lines, "Loyalty " + formatDelta(request.loyaltyDelta), request.loyaltyDelta > 0 ? palette.positiveColor() : palette.negativeColor());
        }
        // Shown only for a positive value, and always as an increase in Dislike.
        if (request.missingRequirementDislikeDelta > 0) {
            hasEffect = true;
            appendWrapped(lines, "Missing an offering causes +" + request.missingRequirementDislikeDelta + " Dislike.", palette.warningColor());
        }
        if (!hasEffect) {
            appendWrapped(lines, "No direct stat shifts are defined.", palette.textDim());
        }

        lines.add(new InfoLine("", palette.textMuted()));
        // The status line ends the list, so the detail panel shows the same reason as the footer
        // and the tooltips.
        RequestState state = evaluateRequest(request);
        appendWrapped(lines, state.reason(), state.ready() ? palette.positiveColor() : palette.warningColor());
        return lines;
    }

    /**
     * Wraps to detailTextWidth, 137 pixels, so every built line fits the right panel. Each wrapped
     * piece keeps the given color.
     */
    private void appendWrapped(List<InfoLine> lines, String text, int color) {
        for (String line : wrapPlainText(text, detailTextWidth())) {
            lines.add(new InfoLine(line, color));
        }
    }

    /**
     * Checks run in a fixed order and report only the first failure: friendship, loyalty, dislike
     * cap, bond, player level, each required item, then the any-of group. A maxDislike of
     * Integer.MAX_VALUE means no cap, and a minBond of 0 skips the bond check. For example,
     * friendship 10 against minFriendship 20 stops at the first check even if items are also
     * missing.
     */
    private RequestState evaluateRequest(FriendshipRequest request) {
        if (menu.getFriendship() < request.minFriendship) {
            return new RequestState(false, "Requires higher Friendship.");
        }
        if (menu.getLoyalty() < request.minLoyalty) {
            return new RequestState(false, "Requires higher Loyalty.");
        }
        if (request.maxDislike < Integer.MAX_VALUE && menu.getDislike() > request.maxDislike) {
            return new RequestState(false, "Dislike is still too high.");
        }
        if (request.minBond > 0 && menu.getBond() < request.minBond) {
            return new RequestState(false, "Requires a stronger Bond.");
        }

        // Without a player the level is 0, so any request with a positive minLevels is locked.
        int level = minecraft != null && minecraft.player != null ? minecraft.player.experienceLevel : 0;
        if (level < request.minLevels) {
            return new RequestState(false, "You need more player levels.");
        }

        for (FriendshipRequest.ItemRequirement itemRequirement : request.requiredItems) {
            if (countItem(itemRequirement.itemId()) < itemRequirement.count()) {
                return new RequestState(false, "Missing " + itemName(itemRequirement.itemId()) + ".");
            }
        }

        // An empty any-of list imposes nothing; otherwise a single entry with enough items is
        // sufficient.
        if (!request.anyOfRequiredItems.isEmpty()) {
            boolean ok = false;
            for (FriendshipRequest.ItemRequirement itemRequirement : request.anyOfRequiredItems) {
                if (countItem(itemRequirement.itemId()) >= itemRequirement.count()) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return new RequestState(false, "Bring one of the listed offerings.");
            }
        }

        return new RequestState(true, "Ready to execute this request.");
    }

    /**
     * The display name comes from a one-item stack. Only ids that resolve to air without being the
     * air id fall back to humanize.
     */
    private String itemName(ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // Unknown ids resolve to air; show a readable form of the id instead.
        if (item == Items.AIR && !itemId.equals(BuiltInRegistries.ITEM.getKey(Items.AIR))) {
            return humanize(itemId);
        }
        return new ItemStack(item).getHoverName().getString();
    }

    /**
     * Counts across the player's inventory. Ids that resolve to air, including air itself, count
     * as 0, as does the absence of a player.
     */
    private int countItem(ResourceLocation itemId) {
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return 0;
        }
        return minecraft.player.getInventory().countItem(item);
    }

    /**
     * Positive values get a plus sign, while zero and negatives print as they are: 5 becomes +5
     * and -3 stays -3.
     */
    private String formatDelta(int value) {
        return value > 0 ? "+" + value : Integer.toString(value);
    }

    /**
     * Unbonded menus show the real entity from the client level by its id, or null if it is
     * missing or not living.
     */
    private LivingEntity resolvePreviewEntity() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        if (!menu.hasBondStats()) {
            Entity raw = minecraft.level.getEntity(menu.getEntityId());
            return raw instanceof LivingEntity living ? living : null;
        }

        // Bonded entities may not be loaded nearby, so a detached instance of their type is used.
        ResourceLocation typeId = menu.getEntityTypeId();
        // A new detached entity is created only when nothing is cached or the type id has changed.
        // If creation fails or the type is not living, the cache is cleared and the next frame
        // tries again.
        if (cachedPreview == null || cachedPreviewType == null || !cachedPreviewType.equals(typeId)) {
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(typeId);
            Entity entity = entityType == null ? null : entityType.create(minecraft.level);
            if (entity instanceof LivingEntity living) {
                cachedPreview = living;
                cachedPreviewType = typeId;
            } else {
                cachedPreview = null;
                cachedPreviewType = null;
            }
        }
        return cachedPreview;
    }

    /**
     * The scale is a target size divided by the larger of height and 1.65 times width, with that
     * divisor floored at 0.8, then rounded and clamped to 14..30. A 0.6-wide, 1.8-tall unbonded
     * entity gives 54 / 1.8 = 30. A 3-wide, 4-tall bonded one gives 44 / 4.95 ≈ 8.9, rounded to 9
     * and raised to 14.
     */
    private int previewScale(LivingEntity entity) {
        float size = Math.max(entity.getBbHeight(), entity.getBbWidth() * 1.65F);
        float desired = menu.hasBondStats() ? 44.0F : 54.0F;
        return Math.max(14, Math.min(30, Math.round(desired / Math.max(0.8F, size))));
    }

    /**
     * Picks the ask subtitle for ASK menus and the talk subtitle for any other category.
     */
    private String currentSubtitle() {
        return menu.getCategory() == FriendshipRequest.Category.ASK ? askSubtitle : talkSubtitle;
    }

    private String humanize(ResourceLocation id) {
        return humanize(id.getPath());
    }

    /**
     * Turns colons, underscores and hyphens into spaces, splits on whitespace and capitalizes each
     * word's first letter, so golden_apple becomes Golden Apple. If no word remains, the raw text
     * is returned.
     */
    private String humanize(String raw) {
        String[] parts = raw.replace(':', ' ').replace('_', ' ').replace('-', ' ').trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.isEmpty() ? raw : builder.toString();
    }

    /**
     * The frame is centered on the scaled screen; for an 854-wide screen, frameX is (854 - 520) /
     * 2 = 167. Every other position derives from frameX and frameY, so they all follow resizes.
     */
    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + 46;
    }

    /**
     * The footer starts 8 pixels below the panels, at panelY + 188 + 8 = frameY + 242, and its 40
     * pixels end 10 pixels before the frame's bottom.
     */
    private int footerY() {
        return panelY() + PANEL_HEIGHT + PANEL_GAP;
    }

    private int leftPanelX() {
        return frameX() + 12;
    }

    private int centerPanelX() {
        return leftPanelX() + PANEL_WIDTH + PANEL_GAP;
    }

    private int rightPanelX() {
        return centerPanelX() + PANEL_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return leftPanelX() + 10;
    }

    private int searchFieldY() {
        return panelY() + 24;
    }

    private int searchFieldWidth() {
        return PANEL_WIDTH - 20;
    }

    private int listX() {
        return leftPanelX() + 10;
    }

    /**
     * List rows begin 6 pixels below the 12-pixel search field, at panelY + 42. Eight rows end at
     * panelY + 170, inside the 188-pixel panel.
     */
    private int listStartY() {
        return searchFieldY() + SEARCH_HEIGHT + 6;
    }

    private int rowWidth() {
        return PANEL_WIDTH - 20;
    }

    private int detailTextX() {
        return rightPanelX() + 12;
    }

    private int detailTextY() {
        return panelY() + 28;
    }

    private int detailTextWidth() {
        return PANEL_WIDTH - 24;
    }

    /**
     * The detail text area is 148 pixels tall and starts 28 pixels below the panel top.
     */
    private int detailTextHeight() {
        return PANEL_HEIGHT - 40;
    }

    private int detailVisibleLines() {
        return detailTextHeight() / 10;
    }

    /**
     * The Confirm button is right-aligned 24 pixels inside the frame and sits 11 pixels into the
     * 40-pixel footer.
     */
    private int footerButtonX() {
        return frameX() + FRAME_WIDTH - 24 - FOOTER_BUTTON_WIDTH;
    }

    private int footerButtonY() {
        return footerY() + 11;
    }

    /**
     * Reports the fixed frame size through GuiScaleFit.Sized.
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
     * One detail-panel line of text with its ARGB color.
     */
    private record InfoLine(String text, int color) {
    }

    /**
     * Outcome of evaluateRequest: whether the request can run, and the message shown in the
     * footer, the tooltips and the detail panel.
     */
    private record RequestState(boolean ready, String reason) {
    }
}
