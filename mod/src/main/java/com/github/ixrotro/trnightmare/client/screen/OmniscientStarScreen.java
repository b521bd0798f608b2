/*
 * Implements a three-panel client screen over the player snapshots that the menu supplies: a
 * searchable player list on the left, a top-down map centred on the selected player in the middle,
 * and a scrollable detail sheet on the right. Typing in the search field sets nameFilter and calls
 * updateFiltered, which rebuilds the filtered list and keeps the selection inside it. Each frame,
 * renderBg draws the list, then the map, then the details. The map pass rebuilds renderedMarkers
 * and hoveredMarker, and renderTooltip reads them after super.render. Every position comes from
 * frameX and frameY, which centre a fixed 560 by 320 frame, so widgets are moved again on every
 * frame.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.menu.OmniscientStarMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class OmniscientStarScreen extends AbstractNightmareFrameScreen<OmniscientStarMenu>
        implements GuiScaleFit.Sized {
    /**
     * Fixed colour set passed to every drawing helper, so all panels share one theme.
     */
    private static final UiPalette PALETTE = new UiPalette(
            0xFF0A0C19,
            0xFFF2D48B,
            0xFF3058A8,
            0xFF62D0FF,
            0xFFF7F0DF,
            0xFFD6C9AC,
            0xFF847B67,
            0xFF67D6B7,
            0xFFE06378,
            0xFFF0B163);

    /**
     * The horizontal layout fits exactly: a 14 margin, a 146 panel, a 10 gap, a 220 panel, a 10
     * gap and a 146 panel add up to 560 - 14 = 546, which leaves a 14 margin on the right.
     */
    private static final int FRAME_WIDTH = 560;
    private static final int FRAME_HEIGHT = 320;
    private static final int PANEL_Y_OFFSET = 58;
    private static final int PANEL_HEIGHT = 248;
    private static final int PANEL_GAP = 10;
    private static final int LEFT_PANEL_WIDTH = 146;
    private static final int CENTER_PANEL_WIDTH = 220;
    private static final int RIGHT_PANEL_WIDTH = 146;
    private static final int SEARCH_HEIGHT = 12;
    /**
     * Rows are 18 pixels apart but drawn 16 high, which leaves a 2-pixel gap; ten rows span 180
     * pixels, the height of the list's scroll hit area.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 10;
    private static final int MAP_SIZE = 192;
    /**
     * Markers appear only when both the X and Z distance from the selected player are at most this
     * many blocks, so the visible area is a square, not a circle.
     */
    private static final int MAP_RADIUS_BLOCKS = 500;

    private EditBox searchField;
    private String nameFilter = "";

    /**
     * The players whose names match nameFilter, in the menu's order; it is replaced, never changed
     * in place, each time updateFiltered runs.
     */
    private List<OmniscientStarMenu.PlayerSnapshot> filtered = List.of();
    /**
     * Once updateFiltered has run, this is either null (only when filtered is empty) or an element
     * of filtered.
     */
    private OmniscientStarMenu.PlayerSnapshot selected;
    /**
     * Index of the first visible row, kept between 0 and filtered.size() - VISIBLE_ROWS.
     */
    private int listStartIndex;
    /**
     * Index of the first visible detail line; it is reset to 0 when the selection changes and
     * clamped again on each render.
     */
    private int detailScroll;

    /**
     * Rebuilt from scratch by renderMapPanel on every frame; hit testing and tooltips read the
     * last frame's markers.
     */
    private List<MapMarker> renderedMarkers = List.of();
    private MapMarker hoveredMarker;

    public OmniscientStarScreen(OmniscientStarMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The callback scrolls the list back to the top before filtering, so a narrower match list
        // never opens part-way down.
        searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), nameFilter, value -> {
            nameFilter = value;
            listStartIndex = 0;
            updateFiltered();
        }, PALETTE);
        addRenderableWidget(searchField);
        // Runs once at init so that the list and the default selection exist before the first
        // frame, even when nameFilter is still empty.
        updateFiltered();
        syncInteractiveWidgetPositions();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        refreshSearchFieldTheme(searchField, PALETTE);
        // Widgets are moved on every frame, not only in init, so they follow the frame whenever
        // width or height change.
        syncInteractiveWidgetPositions();
        // Animation clock for the backdrop: the player's tick count plus partialTick, or
        // partialTick alone when no player exists.
        float hoverTime = (minecraft != null && minecraft.player != null ? minecraft.player.tickCount : 0) + partialTick;
        renderBackdrop(graphics, hoverTime, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        renderHeader(graphics);
        renderPanelShell(graphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, Component.translatable("trnightmare.omniscient.players.title").getString(), filtered.size() + " signals");
        renderPanelShell(graphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, PANEL_HEIGHT, Component.translatable("trnightmare.omniscient.map.title").getString(), selected == null ? Component.translatable("trnightmare.omniscient.awaiting_target").getString() : truncateToWidth(selected.playerName(), 86));
        renderPanelShell(graphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, PANEL_HEIGHT, Component.translatable("trnightmare.omniscient.info.title").getString(), selected == null ? Component.translatable("trnightmare.omniscient.awaiting_target").getString() : truncateToWidth(formatDimension(selected.dimensionId()), 86));
        // The frame is drawn 2 pixels outside the field on the left and right, so it is 4 pixels
        // wider than the field.
        drawSearchFieldFrame(graphics, searchField.getX() - 2, searchField.getY() - 2, searchField.getWidth() + 4, SEARCH_HEIGHT, PALETTE);
        renderSearchFieldHint(graphics, searchField, Component.translatable("trnightmare.omniscient.search").getString(), searchField.getWidth() - 8, PALETTE);
        renderListPanel(graphics, mouseX, mouseY);
        renderMapPanel(graphics, mouseX, mouseY);
        renderInfoPanel(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Called after super.render so tooltips draw above the panels, and after renderBg has
        // refreshed hoveredMarker for this frame.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // A hovered map marker takes priority and shows the name with coordinates; the list
        // tooltip is then skipped.
        if (hoveredMarker != null) {
            OmniscientStarMenu.PlayerSnapshot snapshot = hoveredMarker.snapshot();
            graphics.renderTooltip(font, Component.literal(snapshot.playerName() + " - " + coordinateReadout(snapshot.x(), snapshot.y(), snapshot.z())), mouseX, mouseY);
            return;
        }
        OmniscientStarMenu.PlayerSnapshot hoveredRow = hoveredRow(mouseX, mouseY);
        // A row tooltip appears only when the full name is wider than the name column, that is,
        // when the drawn name was truncated.
        if (hoveredRow != null && font.width(hoveredRow.playerName()) > listNameWidth()) {
            graphics.renderTooltip(font, Component.literal(hoveredRow.playerName()), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled here; every other button goes straight to the
        // superclass.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (searchField != null && searchField.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // A left click anywhere outside the field removes its focus, so keys stop going to it.
        if (searchField != null) {
            searchField.setFocused(false);
        }

        OmniscientStarMenu.PlayerSnapshot clickedRow = hoveredRow(mouseX, mouseY);
        if (clickedRow != null) {
            // Clicking the row that is already selected keeps its detail scroll position and only
            // plays the click sound.
            if (!clickedRow.equals(selected)) {
                selected = clickedRow;
                detailScroll = 0;
            }
            clickSound();
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling up (deltaY > 0) moves toward earlier entries, so the step is -1; a zero deltaY
        // falls through to the superclass.
        int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
        if (step == 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }

        // The hit area covers the ten row slots (180 pixels) plus 8 pixels to the right for the
        // scroll bar. For example, with 14 players the start index is clamped to 0..4.
        if (isMouseOverRect(mouseX, mouseY, listRowsX(), listRowsY(), listRowWidth() + 8, 180)) {
            listStartIndex = Mth.clamp(listStartIndex + step, 0, Math.max(0, filtered.size() - VISIBLE_ROWS));
            return true;
        }

        if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 8, detailTextHeight())) {
            // Lines are built again here, so the scroll limit matches what the info panel will
            // draw for the current selection.
            int maxScroll = Math.max(0, buildInfoLines().size() - detailVisibleLines());
            detailScroll = Mth.clamp(detailScroll + step, 0, maxScroll);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchField != null && searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field has focus, every key except code 256 is consumed, so typed keys never
        // reach the superclass handler; code 256 still passes through.
        if (searchField != null && searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The field gets the character first; the superclass sees it only if the field does not
        // accept it.
        return (searchField != null && searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
    }

    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(font, Component.literal("King of Uruk // ").append(title.copy()), frameX() + 18, frameY() + 14, PALETTE.textMain(), false);
        graphics.drawString(font, Component.translatable("trnightmare.omniscient.subtitle"), frameX() + 18, frameY() + 27, PALETTE.textMuted(), false);
        drawStatusPill(graphics, frameX() + FRAME_WIDTH - 124, frameY() + 14, 108, 12,
                Component.translatable("trnightmare.omniscient.threshold").getString(),
                withFixedAlpha(PALETTE.accentColor(), 64),
                PALETTE.edgeColor(),
                PALETTE.textMain());
    }

    private void renderPanelShell(GuiGraphics graphics, int x, int y, int width, int height, String title, String subtitle) {
        drawPanel(graphics, x, y, width, height, PALETTE);
        renderPanelHeader(graphics, x, y, width, title, subtitle, PALETTE);
    }

    private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // Rows drawn are those from listStartIndex up to ten further on, stopping at the end of
        // the list; the hit test in hoveredRow uses the same range.
        int max = Math.min(listStartIndex + VISIBLE_ROWS, filtered.size());
        for (int i = listStartIndex; i < max; i++) {
            OmniscientStarMenu.PlayerSnapshot snapshot = filtered.get(i);
            int rowY = listRowsY() + (i - listStartIndex) * ROW_HEIGHT;
            boolean selectedRow = snapshot.equals(selected);
            boolean hovered = isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16);
            drawRow(graphics, listRowsX(), rowY, listRowWidth(), 16, selectedRow, hovered, PALETTE);

            // Selected rows switch to dark text, giving contrast against the highlighted row fill
            // drawn by drawRow.
            int nameColor = selectedRow ? 0xFF131722 : PALETTE.textMain();
            int valueColor = selectedRow ? 0xFF232B38 : PALETTE.textMuted();
            graphics.drawString(font, truncateToWidth(snapshot.playerName(), listNameWidth()), listRowsX() + 6, rowY + 5, nameColor, false);
            drawRightAlignedString(graphics, font, formatEp(snapshot.ep()), listRowsX() + listRowWidth() - 6, rowY + 5, valueColor);
        }

        if (filtered.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("trnightmare.omniscient.players.empty"), leftPanelX() + LEFT_PANEL_WIDTH / 2, listRowsY() + 40, PALETTE.textMuted());
        }

        // The scroll bar uses the same row count, window size and start index as the list, so the
        // thumb tracks listStartIndex.
        drawScrollBar(graphics, leftPanelX() + LEFT_PANEL_WIDTH - 9, listRowsY(), 178, filtered.size(), VISIBLE_ROWS, listStartIndex, PALETTE);
    }

    private void renderMapPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hover state is cleared before anything is drawn, so a marker hovered in an earlier frame
        // cannot leave a tooltip behind.
        hoveredMarker = null;
        renderedMarkers = List.of();

        int mapX = mapX();
        int mapY = mapY();

        graphics.fill(mapX, mapY, mapX + MAP_SIZE, mapY + MAP_SIZE, withFixedAlpha(PALETTE.panelInner(), 240));
        graphics.fill(mapX + 2, mapY + 2, mapX + MAP_SIZE - 2, mapY + MAP_SIZE - 2, mixOpaque(0xFF07111B, PALETTE.panelDeep(), 0.38f));
        graphics.fill(mapX, mapY, mapX + MAP_SIZE, mapY + 1, PALETTE.edgeColor());
        graphics.fill(mapX, mapY + MAP_SIZE - 1, mapX + MAP_SIZE, mapY + MAP_SIZE, PALETTE.edgeColor());
        graphics.fill(mapX, mapY, mapX + 1, mapY + MAP_SIZE, PALETTE.supportColor());
        graphics.fill(mapX + MAP_SIZE - 1, mapY, mapX + MAP_SIZE, mapY + MAP_SIZE, PALETTE.supportColor());

        // Three inner grid lines at quarters of 192 pixels: offsets 48, 96 and 144.
        for (int i = 1; i < 4; i++) {
            int gridX = mapX + (MAP_SIZE * i / 4);
            int gridY = mapY + (MAP_SIZE * i / 4);
            graphics.fill(gridX, mapY + 1, gridX + 1, mapY + MAP_SIZE - 1, withFixedAlpha(PALETTE.supportColor(), 52));
            graphics.fill(mapX + 1, gridY, mapX + MAP_SIZE - 1, gridY + 1, withFixedAlpha(PALETTE.supportColor(), 52));
        }

        // The centre pixel (offset 96) is where the selected player sits, and the brighter
        // cross-hair lines pass through it.
        int centerX = mapX + MAP_SIZE / 2;
        int centerY = mapY + MAP_SIZE / 2;
        graphics.fill(centerX, mapY + 1, centerX + 1, mapY + MAP_SIZE - 1, withFixedAlpha(PALETTE.edgeColor(), 112));
        graphics.fill(mapX + 1, centerY, mapX + MAP_SIZE - 1, centerY + 1, withFixedAlpha(PALETTE.edgeColor(), 112));
        graphics.drawCenteredString(font, Component.literal("N"), centerX, mapY + 4, PALETTE.textMuted());
        graphics.drawCenteredString(font, Component.literal("S"), centerX, mapY + MAP_SIZE - 12, PALETTE.textMuted());
        graphics.drawString(font, "W", mapX + 4, centerY - 4, PALETTE.textMuted(), false);
        graphics.drawString(font, "E", mapX + MAP_SIZE - 10, centerY - 4, PALETTE.textMuted(), false);
        drawRightAlignedString(graphics, font, Component.translatable("trnightmare.omniscient.map.radius").getString(), mapX + MAP_SIZE - 6, mapY + 6, PALETTE.textMuted());

        if (selected != null) {
            renderedMarkers = buildMarkers(centerX, centerY);
            hoveredMarker = findHoveredMarker(mouseX, mouseY);
            // Markers are drawn in two passes, the others first and then the selected one, so the
            // selected marker is always on top.
            for (MapMarker marker : renderedMarkers) {
                if (!marker.selected()) {
                    drawMapMarker(graphics, marker, marker.equals(hoveredMarker));
                }
            }
            for (MapMarker marker : renderedMarkers) {
                if (marker.selected()) {
                    drawMapMarker(graphics, marker, marker.equals(hoveredMarker));
                }
            }

        } else {
            List<String> wrapped = wrapPlainText(
                    Component.translatable("trnightmare.omniscient.map.awaiting").getString(),
                    MAP_SIZE - 40);
            // Vertically centres the wrapped message: each line takes lineHeight + 1 pixels, and
            // half the block's height is subtracted from the map's centre.
            int startY = mapY + MAP_SIZE / 2 - wrapped.size() * (font.lineHeight + 1) / 2;
            for (int i = 0; i < wrapped.size(); i++) {
                graphics.drawCenteredString(font, Component.literal(wrapped.get(i)),
                        mapX + MAP_SIZE / 2,
                        startY + i * (font.lineHeight + 1),
                        PALETTE.textMuted());
            }
        }

        // The hover cross-hair and coordinates appear only while a player is selected and the
        // cursor is inside the 192 by 192 map.
        HoverCoord hoveredCoord = hoveredMapCoord(mouseX, mouseY);
        if (hoveredCoord != null) {
            graphics.fill(mouseX, mapY + 1, mouseX + 1, mapY + MAP_SIZE - 1, withFixedAlpha(PALETTE.supportColor(), 80));
            graphics.fill(mapX + 1, mouseY, mapX + MAP_SIZE - 1, mouseY + 1, withFixedAlpha(PALETTE.supportColor(), 80));
        }

        // The status pill shows the hovered map coordinate first, then the selected player's
        // position, then a waiting message.
        String coordText = hoveredCoord != null
                ? coordinateReadout(hoveredCoord.x(), hoveredCoord.y(), hoveredCoord.z())
                : (selected == null
                ? Component.translatable("trnightmare.omniscient.awaiting_target").getString()
                : coordinateReadout(selected.x(), selected.y(), selected.z()));
        drawStatusPill(graphics, mapX, mapY + MAP_SIZE + 10, MAP_SIZE, 12, coordText,
                withFixedAlpha(PALETTE.accentColor(), 52),
                PALETTE.edgeColor(),
                PALETTE.textMain());
    }

    private void renderInfoPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        List<InfoLine> lines = buildInfoLines();
        int visibleLines = detailVisibleLines();
        int maxScroll = Math.max(0, lines.size() - visibleLines);
        // detailScroll is clamped again because the line count can shrink after a selection
        // change, which may leave a stale scroll beyond the end.
        detailScroll = Mth.clamp(detailScroll, 0, maxScroll);

        int end = Math.min(detailScroll + visibleLines, lines.size());
        for (int i = detailScroll; i < end; i++) {
            InfoLine line = lines.get(i);
            graphics.drawString(font, truncateToWidth(line.text(), detailTextWidth()), detailTextX(), detailTextY() + (i - detailScroll) * (font.lineHeight + 1), line.color(), false);
        }

        drawScrollBar(graphics, rightPanelX() + RIGHT_PANEL_WIDTH - 8, detailTextY(), detailTextHeight(), lines.size(), visibleLines, detailScroll, PALETTE);
    }

    private void drawMapMarker(GuiGraphics graphics, MapMarker marker, boolean hovered) {
        int color = marker.selected()
                ? PALETTE.edgeColor()
                : (hovered ? PALETTE.warningColor() : PALETTE.supportColor());
        int radius = marker.selected() ? 3 : 2;
        // The fill covers x - radius to x + radius + 1, so the square is 5 pixels wide for other
        // players and 7 for the selected one.
        graphics.fill(marker.x() - radius, marker.y() - radius, marker.x() + radius + 1, marker.y() + radius + 1, withFixedAlpha(color, 228));

        if (marker.selected()) {
            // The selected marker also gets an 11-pixel cross (offsets -5 to +5) through its
            // centre.
            graphics.fill(marker.x() - 5, marker.y(), marker.x() + 6, marker.y() + 1, withFixedAlpha(PALETTE.textMain(), 192));
            graphics.fill(marker.x(), marker.y() - 5, marker.x() + 1, marker.y() + 6, withFixedAlpha(PALETTE.textMain(), 192));
        }
    }

    private List<MapMarker> buildMarkers(int centerX, int centerY) {
        if (selected == null) {
            return List.of();
        }

        List<MapMarker> markers = new ArrayList<>();
        // At 0.178 pixels per block, the 500-block limit maps to round(89.0) = 89 pixels. From the
        // centre offset of 96, markers land between 7 and 185, and even the 3-pixel selected
        // marker stays inside the 192-pixel map.
        double scale = 0.178;
        for (OmniscientStarMenu.PlayerSnapshot snapshot : menu.getSnapshots()) {
            // Only players in the same dimension as the selected one are plotted; the selected
            // player always passes this test and lands at the centre.
            if (!snapshot.dimensionId().equals(selected.dimensionId())) {
                continue;
            }
            int deltaX = snapshot.x() - selected.x();
            int deltaZ = snapshot.z() - selected.z();
            if (Math.abs(deltaX) > MAP_RADIUS_BLOCKS || Math.abs(deltaZ) > MAP_RADIUS_BLOCKS) {
                continue;
            }
            int markerX = centerX + (int) Math.round(deltaX * scale);
            // World Z maps to screen Y, so larger Z values are drawn lower, which matches the S
            // label at the bottom.
            int markerY = centerY + (int) Math.round(deltaZ * scale);
            markers.add(new MapMarker(snapshot, markerX, markerY, snapshot.equals(selected)));
        }
        return markers;
    }

    private MapMarker findHoveredMarker(int mouseX, int mouseY) {
        // Returns the first match in list order; because hit boxes are larger than the drawn
        // squares, nearby markers can overlap, and the earliest one wins.
        for (MapMarker marker : renderedMarkers) {
            if (marker.contains(mouseX, mouseY)) {
                return marker;
            }
        }
        return null;
    }

    private HoverCoord hoveredMapCoord(int mouseX, int mouseY) {
        if (selected == null || !isMouseOverRect(mouseX, mouseY, mapX(), mapY(), MAP_SIZE, MAP_SIZE)) {
            return null;
        }

        // The pixel offset from the map centre is divided by the marker scale of 0.178 pixels per
        // block, relative to the selected player. For example, mouseX = mapX + 96 gives an offset
        // of 0 blocks.
        double relX = ((double) (mouseX - mapX() - MAP_SIZE / 2)) / 0.178;
        double relZ = ((double) (mouseY - mapY() - MAP_SIZE / 2)) / 0.178;
        int worldX = selected.x() + (int) Math.round(relX);
        int worldZ = selected.z() + (int) Math.round(relZ);
        // The map is flat, so the hovered coordinate takes its Y from the selected player.
        return new HoverCoord(worldX, selected.y(), worldZ);
    }

    private List<InfoLine> buildInfoLines() {
        if (selected == null) {
            return List.of(new InfoLine(Component.translatable("trnightmare.omniscient.info.awaiting").getString(), PALETTE.textMuted()));
        }

        List<InfoLine> lines = new ArrayList<>();
        // Line order: name, EP, blank, location heading, coordinates, wrapped dimension, blank,
        // then three skill sections that each end with a blank line.
        lines.add(new InfoLine(Component.translatable("trnightmare.omniscient.player", selected.playerName()).getString(), PALETTE.edgeColor()));
        lines.add(new InfoLine(Component.translatable("trnightmare.omniscient.ep", formatEp(selected.ep())).getString(), PALETTE.textMain()));
        lines.add(new InfoLine("", PALETTE.textDim()));
        lines.add(new InfoLine(Component.translatable("trnightmare.omniscient.section.location").getString(), PALETTE.textMuted()));
        lines.add(new InfoLine(coordinateReadout(selected.x(), selected.y(), selected.z()), PALETTE.textMain()));
        for (String dimensionLine : wrapPlainText(Component.translatable("trnightmare.omniscient.dimension", formatDimension(selected.dimensionId())).getString(), detailTextWidth())) {
            lines.add(new InfoLine(dimensionLine, PALETTE.textMain()));
        }
        lines.add(new InfoLine("", PALETTE.textDim()));

        appendSkillSection(lines, Component.translatable("trnightmare.omniscient.section.ultimates").getString(), selected.ultimateNames());
        appendSkillSection(lines, Component.translatable("trnightmare.omniscient.section.uniques").getString(), selected.uniqueNames());
        appendSkillSection(lines, Component.translatable("trnightmare.omniscient.section.resistances").getString(), selected.resistanceNames());

        return lines;
    }

    private void appendSkillSection(List<InfoLine> lines, String title, List<String> skills) {
        lines.add(new InfoLine(title, PALETTE.textMuted()));
        if (skills.isEmpty()) {
            lines.add(new InfoLine(Component.translatable("trnightmare.omniscient.none_detected").getString(), PALETTE.textDim()));
        } else {
            int bulletWidth = font.width("- ");
            // Text width left after the bullet and a 4-pixel margin, never below 20. For example,
            // detailTextWidth() = 124 gives 124 - width("- ") - 4.
            int contentWidth = Math.max(20, detailTextWidth() - bulletWidth - 4);
            for (String skill : skills) {
                List<String> wrapped = wrapPlainText(skill, contentWidth);
                for (int i = 0; i < wrapped.size(); i++) {
                    // Continuation lines are indented by two spaces, so wrapped text sits under
                    // the skill name and not under the bullet.
                    String prefix = i == 0 ? "- " : "  ";
                    lines.add(new InfoLine(prefix + wrapped.get(i), PALETTE.textMain()));
                }
            }
        }
        lines.add(new InfoLine("", PALETTE.textDim()));
    }

    private void updateFiltered() {
        // Matching is a case-insensitive substring test after trimming, using Locale.ROOT so that
        // results do not depend on the system language; a blank filter keeps every player.
        String needle = nameFilter == null ? "" : nameFilter.trim().toLowerCase(Locale.ROOT);
        filtered = menu.getSnapshots().stream()
                .filter(snapshot -> needle.isEmpty() || snapshot.playerName().toLowerCase(Locale.ROOT).contains(needle))
                .toList();

        listStartIndex = Mth.clamp(listStartIndex, 0, Math.max(0, filtered.size() - VISIBLE_ROWS));
        // The current selection is kept if it still matches (by equals); otherwise the first match
        // is selected, or null when nothing matches, and the detail scroll resets.
        if (selected == null || !filtered.contains(selected)) {
            selected = filtered.isEmpty() ? null : filtered.get(0);
            detailScroll = 0;
        }
    }

    private void syncInteractiveWidgetPositions() {
        if (searchField != null) {
            searchField.setX(searchFieldX());
            searchField.setY(searchFieldY());
            searchField.setWidth(searchFieldWidth());
        }
    }

    private OmniscientStarMenu.PlayerSnapshot hoveredRow(double mouseX, double mouseY) {
        int max = Math.min(listStartIndex + VISIBLE_ROWS, filtered.size());
        for (int i = listStartIndex; i < max; i++) {
            int rowY = listRowsY() + (i - listStartIndex) * ROW_HEIGHT;
            // Uses the same 16-pixel row height and spacing as renderListPanel, so clicks and
            // tooltips hit exactly the drawn rows.
            if (isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, listRowWidth(), 16)) {
                return filtered.get(i);
            }
        }
        return null;
    }

    private int detailVisibleLines() {
        // Number of detail lines that fit in 210 pixels at lineHeight + 1 each, at least 1; a line
        // height of 9 gives 21 lines.
        return Math.max(1, detailTextHeight() / (font.lineHeight + 1));
    }

    private int frameX() {
        // Centres the frame on screen; for example, a scaled width of 854 gives (854 - 560) / 2 =
        // 147.
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_Y_OFFSET;
    }

    private int leftPanelX() {
        return frameX() + 14;
    }

    private int centerPanelX() {
        return leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
    }

    private int rightPanelX() {
        return centerPanelX() + CENTER_PANEL_WIDTH + PANEL_GAP;
    }

    private int searchFieldX() {
        return leftPanelX() + 10;
    }

    private int searchFieldY() {
        return panelY() + 28;
    }

    private int searchFieldWidth() {
        return LEFT_PANEL_WIDTH - 20;
    }

    private int listRowsX() {
        return leftPanelX() + 10;
    }

    private int listRowsY() {
        return panelY() + 46;
    }

    private int listRowWidth() {
        return LEFT_PANEL_WIDTH - 24;
    }

    private int listNameWidth() {
        // The rightmost 38 pixels of a row are kept for the right-aligned EP value, so names are
        // truncated before they reach it.
        return listRowWidth() - 38;
    }

    private int mapX() {
        // Centres the map in the 220-pixel panel: (220 - 192) / 2 = 14 pixels of margin on each
        // side.
        return centerPanelX() + (CENTER_PANEL_WIDTH - MAP_SIZE) / 2;
    }

    private int mapY() {
        return panelY() + 30;
    }

    private int detailTextX() {
        return rightPanelX() + 10;
    }

    private int detailTextY() {
        return panelY() + 28;
    }

    private int detailTextWidth() {
        return RIGHT_PANEL_WIDTH - 22;
    }

    private int detailTextHeight() {
        return 210;
    }

    private String formatDimension(String dimensionId) {
        // Splits an id of the form namespace:path. Without a colon, the whole id is the path and
        // the namespace is empty.
        int separator = dimensionId.indexOf(':');
        String namespace = separator >= 0 ? dimensionId.substring(0, separator) : "";
        String path = separator >= 0 ? dimensionId.substring(separator + 1) : dimensionId;

        // Runs of underscores, hyphens or slashes become word breaks, and each word is
        // capitalised. For example, "minecraft:the_nether" becomes "The Nether", and
        // "abc:deep-caves/low" becomes "abc - Deep Caves Low".
        String[] parts = path.split("[_\\-/]+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }

        // If the path has only separator characters, no words remain, so the raw path is shown.
        String pretty = builder.length() == 0 ? path : builder.toString();
        if (namespace.isBlank() || "minecraft".equals(namespace)) {
            return pretty;
        }
        return namespace + " - " + pretty;
    }

    private String coordinateReadout(int x, int y, int z) {
        return "X " + x + "  Y " + y + "  Z " + z;
    }

    /**
     * Picks the largest unit that applies. For example, 1,234,567 gives "1.23M", 12,345 gives
     * "12.3K" and 999.4 gives "999". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    private static String formatEp(double ep) {
        if (ep >= 1_000_000) {
            return String.format("%.2fM", ep / 1_000_000.0D);
        }
        if (ep >= 1_000) {
            return String.format("%.1fK", ep / 1_000.0D);
        }
        return String.format("%.0f", ep);
    }

    private record InfoLine(String text, int color) {
    }

    private record HoverCoord(int x, int y, int z) {
    }

    private record MapMarker(OmniscientStarMenu.PlayerSnapshot snapshot, int x, int y, boolean selected) {
        private boolean contains(double mouseX, double mouseY) {
            // The hit box is one pixel wider on each side than the drawn square. A non-selected
            // marker at x = 100 accepts mouse X values from 97 up to but not including 104.
            int radius = selected ? 4 : 3;
            return mouseX >= x - radius && mouseX < x + radius + 1 && mouseY >= y - radius && mouseY < y + radius + 1;
        }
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
