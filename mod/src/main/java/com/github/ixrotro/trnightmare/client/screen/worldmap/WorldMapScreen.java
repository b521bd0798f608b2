/*
 * Shows a pannable, zoomable map of region images, structure landmarks, waypoints and players,
 * next to a side panel that lists either structure types or waypoints. All map data is read from
 * WorldMapClient's shared collections; each frame first calls WorldMapClient.upload, then draws
 * the map, list, header, footer and hover tooltip in that order. Clicks in the panel pick list
 * rows, while clicks on the map select waypoints, go to the viewport, or on the right button send
 * teleport and waypoint packets to the server. Waypoint edits travel as WorldMapWaypointPacket
 * with numeric action codes, and waypointsChanged drops a stale selection and rebuilds the widgets
 * once the list changes.
 */
package com.github.ixrotro.trnightmare.client.screen.worldmap;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.WorldMapSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap.WorldMapWaypoints;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapChunksPacket;
import com.github.ixrotro.trnightmare.network.play2server.WorldMapTeleportPacket;
import com.github.ixrotro.trnightmare.network.play2server.WorldMapWaypointPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * World map screen with a structure list and a waypoint list in a side panel.
 */
public class WorldMapScreen extends Screen {

    /**
     * Side panel width in pixels; the panel spans from width - PANEL - 4 to width - 4, and the map
     * ends 8 pixels to its left.
     */
    private static final int PANEL = 170;

    private final UIBuilder.Viewport map = new UIBuilder.Viewport(0.125f, 8.0f);
    private final UIBuilder.ScrollList list = new UIBuilder.ScrollList(12);

    /**
     * Structure key highlighted on the map and in the list; selectedIndex is the position, in the
     * distance-sorted landmarks of that type, that focus last centred on.
     */
    private String selectedType;
    private int selectedIndex;

    /**
     * Static, so the chosen tab is kept when the screen is closed and a new instance is opened.
     */
    private static boolean waypointTab;
    /**
     * A waypoint id, or -1 for none; selectedWaypoint() turns an id missing from the current list
     * into null.
     */
    private int selectedWaypoint = -1;
    /**
     * Null while the structures tab is shown, so rename and saveHere fall back to an empty name or
     * return.
     */
    private EditBox nameField;

    public WorldMapScreen() {
        super(Component.translatable("trnightmare.skill.world_map.title"));
        var player = Minecraft.getInstance().player;
        // Without a player the viewport keeps its initial centre.
        if (player != null) map.center(player.getX(), player.getZ());
    }

    @Override
    protected void init() {
        // init runs again on every rebuildWidgets and resize, so the map bounds and all panel
        // widgets are recomputed from the current size and tab.
        map.bounds(8, 22, width - PANEL - 12, height - 22);

        int px = panelLeft(), pw = panelRight() - px;
        // Two buttons share each row with a 2 pixel gap: pw is 170, so half is 84, and the second
        // button starts at px + 86 and ends at px + 170.
        int half = pw / 2 - 1;
        addRenderableWidget(UIBuilder.button(px, map.top(), half, 16,
                Component.translatable("trnightmare.skill.world_map.tab_structures"),
                () -> tab(false)).selected(!waypointTab));
        addRenderableWidget(UIBuilder.button(px + half + 2, map.top(), half, 16,
                Component.translatable("trnightmare.skill.world_map.tab_waypoints"),
                () -> tab(true)).selected(waypointTab));

        // The editing block fills the bottom 56 pixels of the panel (field at bottom - 56, buttons
        // at bottom - 36 and bottom - 16), which is why listBottom stops 60 pixels above the map
        // bottom on this tab.
        if (waypointTab) {
            WorldMapWaypoints.Waypoint sel = selectedWaypoint();
            int bottom = map.bottom();
            // Prefilled with the selected waypoint's name; the change callback is empty because
            // the value is read only when a button is pressed.
            nameField = UIBuilder.field(font, px, bottom - 56, pw, 16,
                    sel == null ? "" : sel.name(), s -> {});
            nameField.setHint(Component.translatable("trnightmare.skill.world_map.name_hint"));
            addRenderableWidget(nameField);
            addRenderableWidget(UIBuilder.button(px, bottom - 36, half, 16,
                    Component.translatable("trnightmare.skill.world_map.rename"),
                    this::rename).enabled(sel != null));
            addRenderableWidget(UIBuilder.button(px + half + 2, bottom - 36, half, 16,
                    Component.translatable("trnightmare.skill.world_map.delete"),
                    this::delete).enabled(sel != null));
            addRenderableWidget(UIBuilder.button(px, bottom - 16, half, 16,
                    Component.translatable("trnightmare.skill.world_map.save_here"), this::saveHere));
            addRenderableWidget(UIBuilder.button(px + half + 2, bottom - 16, half, 16,
                    Component.translatable("trnightmare.skill.world_map.teleport"),
                    this::teleportSelected).enabled(sel != null));
        } else {
            nameField = null;
        }
    }

    /** Waypoint list changed — drop a selection that no longer exists and relayout. */
    public void waypointsChanged() {
        // Clears the id when the selected waypoint is gone, so the Rename, Delete and Teleport
        // buttons come back disabled after the rebuild.
        if (selectedWaypoint() == null) selectedWaypoint = -1;
        rebuildWidgets();
    }

    private void tab(boolean waypoints) {
        waypointTab = waypoints;
        // The row count differs between tabs, so the scroll offset starts over.
        list.reset();
        rebuildWidgets();
    }

    private WorldMapWaypoints.Waypoint selectedWaypoint() {
        // Linear search by id over the waypoints WorldMapClient returns for the current context.
        for (var w : WorldMapClient.waypointsHere()) if (w.id() == selectedWaypoint) return w;
        return null;
    }

    private int panelLeft() { return width - PANEL - 4; }
    private int panelRight() { return width - 4; }
    private int listTop() { return map.top() + 20; }
    private int listBottom() { return waypointTab ? map.bottom() - 60 : map.bottom(); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UIBuilder.backdrop(graphics, width, height, 0xFF0B0F18);
        UIBuilder.panel(graphics, panelLeft(), map.top(), panelRight(), map.bottom());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the widgets first, so everything drawn afterwards (map, list,
        // tooltip) appears on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        WorldMapClient.upload();
        renderMap(graphics);
        renderList(graphics, mouseX, mouseY);
        renderHeader(graphics);
        renderFooter(graphics, mouseX, mouseY);
        renderHover(graphics, mouseX, mouseY);
    }

    private void renderMap(GuiGraphics g) {
        map.frame(g);
        map.clip(g);
        // Each region entry covers a square of 128 blocks; an entry at x = -2 starts at block -256
        // and is drawn scaled by the viewport scale.
        int tile = 128;
        for (var entry : WorldMapClient.REGIONS.all()) {
            // Regions outside the viewport are skipped.
            if (!map.visible((double) entry.x * tile, (double) entry.y * tile, tile)) continue;
            UIBuilder.blitScaled(g, entry.id, map.screenX((double) entry.x * tile),
                    map.screenY((double) entry.y * tile), tile, map.scale());
        }
        for (var lm : WorldMapClient.LANDMARKS) {
            // Landmarks of the selected type are highlighted only on the structures tab, as a
            // yellow dot of radius 2 instead of a white one of radius 1.
            boolean selected = !waypointTab && lm.structure().equals(selectedType);
            UIBuilder.dot(g, (int) map.screenX(lm.x() + 0.5), (int) map.screenY(lm.z() + 0.5),
                    selected ? 2 : 1, selected ? 0xFFFFE45A : 0xFFFFFFFF);
        }
        for (var w : WorldMapClient.waypointsHere()) {
            int x = (int) map.screenX(w.x() + 0.5), y = (int) map.screenY(w.z() + 0.5);
            boolean selected = w.id() == selectedWaypoint;
            // Forces a fully opaque alpha byte onto the waypoint's colour value.
            UIBuilder.diamond(g, x, y, selected ? 4 : 3, 0xFF000000 | w.color());
            // Names are drawn only for the selected waypoint, or for all of them once the scale
            // reaches 1.
            if (selected || map.scale() >= 1.0f)
                g.drawString(font, w.name(), x + 6, y - 4, selected ? 0xFFFFE45A : 0xFFFFFFFF);
        }
        var mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (var p : mc.level.players()) {
                int x = (int) map.screenX(p.getX()), y = (int) map.screenY(p.getZ());
                // The local player gets a heading marker turned by its yaw; everyone else is a
                // small cyan dot.
                if (p == mc.player) UIBuilder.headingMarker(g, x, y, p.getYRot(), 0xFFFFC23C, 0xFFFF5A3C);
                else UIBuilder.dot(g, x, y, 1, 0xFF6CD8FF);
            }
        }
        // Closes the clip opened by map.clip, so later drawing is not cut to the map area.
        map.unclip(g);
    }

    private Map<String, List<WorldMapChunksPacket.Landmark>> grouped() {
        // A TreeMap orders the types by key, so renderList, mouseClicked and mouseScrolled see the
        // same row order as long as LANDMARKS is unchanged between calls.
        Map<String, List<WorldMapChunksPacket.Landmark>> grouped = new TreeMap<>();
        for (var lm : WorldMapClient.LANDMARKS)
            grouped.computeIfAbsent(lm.structure(), k -> new ArrayList<>()).add(lm);
        return grouped;
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int px = panelLeft(), right = panelRight();
        // Scissoring hides rows scrolled above or below the list area.
        g.enableScissor(px, listTop(), right, listBottom());
        int index = 0;
        if (waypointTab) {
            var player = Minecraft.getInstance().player;
            for (var w : WorldMapClient.waypointsHere()) {
                int y = list.rowY(index++, listTop());
                // Rounded straight-line distance from the player to the waypoint's block centre;
                // empty when there is no player.
                String dist = player == null ? "" : Math.round(Math.sqrt(player.distanceToSqr(
                        w.x() + 0.5, w.y(), w.z() + 0.5))) + "m";
                UIBuilder.row(g, font, px + 10, y, right, list.rowHeight(), w.name(), dist,
                        w.id() == selectedWaypoint, mouseX, mouseY, listTop());
                UIBuilder.swatch(g, px + 3, y + 3, 6, w.color());
            }
            // index is still 0 only when no waypoint was listed, so a placeholder text is shown
            // instead.
            if (index == 0)
                UIBuilder.label(g, font, Component.translatable("trnightmare.skill.world_map.no_waypoints"),
                        px + 4, listTop() + 2, 0xFF9FB4CC);
        } else {
            for (var entry : grouped().entrySet()) {
                UIBuilder.row(g, font, px, list.rowY(index++, listTop()), right, list.rowHeight(),
                        UIBuilder.prettyId(entry.getKey()), "x" + entry.getValue().size(),
                        entry.getKey().equals(selectedType), mouseX, mouseY, listTop());
            }
        }
        g.disableScissor();
    }

    private void renderHeader(GuiGraphics g) {
        UIBuilder.title(g, font, title, (map.left() + map.right()) / 2, 6);
        // Shows progress while fewer chunks have arrived than WorldMapClient.expected.
        if (WorldMapClient.CHUNKS.size() < WorldMapClient.expected)
            UIBuilder.label(g, font, Component.translatable("trnightmare.skill.world_map.charting",
                    WorldMapClient.CHUNKS.size(), WorldMapClient.expected), map.left(), 6, 0xFF9FB4CC);
    }

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        Component line;
        if (map.contains(mouseX, mouseY)) {
            // Cursor position in whole blocks; the cost is measured to the centre of that block.
            int wx = Mth.floor(map.worldX(mouseX)), wz = Mth.floor(map.worldY(mouseY));
            line = Component.translatable("trnightmare.skill.world_map.hover", wx, wz, cost(wx + 0.5, wz + 0.5));
        } else {
            line = Component.translatable("trnightmare.skill.world_map.controls");
        }
        UIBuilder.label(g, font, line, map.left(), height - 16, 0xFF9FB4CC);
    }

    /**
     * Horizontal distance from the player, ignoring height, times the configured
     * magiculePerBlockMotion, rounded; with the player at (0, 0), a target at (30, 40) and a rate
     * of 2, d is 50 and the cost is 100.
     */
    private long cost(double x, double z) {
        var player = Minecraft.getInstance().player;
        // With no player the distance and the cost are 0.
        double d = player == null ? 0 : Math.sqrt((x - player.getX()) * (x - player.getX())
                + (z - player.getZ()) * (z - player.getZ()));
        return Math.round(d * WorldMapSkill.cfg().magiculePerBlockMotion);
    }

    private WorldMapWaypoints.Waypoint waypointAt(double mouseX, double mouseY) {
        for (var w : WorldMapClient.waypointsHere()) {
            // Hit box of 4 pixels each way around the marker; the first match in list order wins.
            if (Math.abs(map.screenX(w.x() + 0.5) - mouseX) <= 4
                    && Math.abs(map.screenY(w.z() + 0.5) - mouseY) <= 4) return w;
        }
        return null;
    }

    private void renderHover(GuiGraphics g, int mouseX, int mouseY) {
        if (!map.contains(mouseX, mouseY)) return;
        var wp = waypointAt(mouseX, mouseY);
        // Waypoint tooltips take priority over landmarks, which use a smaller 3 pixel hit box.
        if (wp != null) {
            UIBuilder.tooltip(g, font, mouseX, mouseY,
                    Component.literal(wp.name()),
                    Component.literal(wp.x() + ", " + wp.y() + ", " + wp.z())
                            .withStyle(s -> s.withColor(0x9FB4CC)),
                    Component.translatable("trnightmare.skill.world_map.waypoint_hint", cost(wp.x() + 0.5, wp.z() + 0.5))
                            .withStyle(s -> s.withColor(0x9FB4CC)));
            return;
        }
        for (var lm : WorldMapClient.LANDMARKS) {
            double x = map.screenX(lm.x() + 0.5), y = map.screenY(lm.z() + 0.5);
            if (Math.abs(x - mouseX) <= 3 && Math.abs(y - mouseY) <= 3) {
                UIBuilder.tooltip(g, font, mouseX, mouseY,
                        Component.literal(UIBuilder.prettyId(lm.structure())),
                        Component.literal(lm.x() + ", " + lm.z())
                                .withStyle(s -> s.withColor(0x9FB4CC)));
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the name field win over the list and the
        // map.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        if (mouseX >= panelLeft() && mouseY >= listTop() && mouseY < listBottom()) {
            int idx = list.indexAt(mouseY, listTop());
            if (waypointTab) {
                var waypoints = WorldMapClient.waypointsHere();
                if (idx >= 0 && idx < waypoints.size()) {
                    selectWaypoint(waypoints.get(idx));
                    return true;
                }
            } else {
                // Rows come from grouped() in the same order renderList drew them, so idx matches
                // the row under the cursor.
                var rows = new java.util.ArrayList<>(grouped().entrySet());
                if (idx >= 0 && idx < rows.size()) {
                    focus(rows.get(idx).getKey(), rows.get(idx).getValue());
                    return true;
                }
            }
        }

        if (!map.contains(mouseX, mouseY)) return false;
        var marker = waypointAt(mouseX, mouseY);
        // A left click on a waypoint switches to the waypoint tab (resetting the scroll only if
        // the tab really changes) and selects it before the viewport can take the press.
        if (button == 0 && marker != null) {
            if (!waypointTab) list.reset();
            waypointTab = true;
            selectWaypoint(marker);
            return true;
        }
        // Any press the viewport takes ends here; only clicks it rejects reach the right-button
        // actions.
        if (map.press(mouseX, mouseY, button)) return true;

        if (button == 1) {
            // Shift-right-click asks the server to add a waypoint at the clicked block, named from
            // the field or empty, and keeps the screen open on the waypoint tab.
            if (hasShiftDown()) {
                String name = nameField == null ? "" : nameField.getValue();
                // action 0: add a waypoint at the clicked position
                PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                        0, 0, name,
                        Mth.floor(map.worldX(mouseX)), Mth.floor(map.worldY(mouseY))));
                if (!waypointTab) list.reset();
                waypointTab = true;
                rebuildWidgets();
                return true;
            }
            // A plain right click teleports to the waypoint under the cursor by id, or else to the
            // clicked block column; both paths close the screen.
            if (marker != null) {
                // action 4: teleport to waypoint
                PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                        4, marker.id(), "", 0, 0));
            } else {
                PacketDistributor.sendToServer(new WorldMapTeleportPacket(
                        Mth.floor(map.worldX(mouseX)), Mth.floor(map.worldY(mouseY))));
            }
            onClose();
            return true;
        }
        return false;
    }

    private void selectWaypoint(WorldMapWaypoints.Waypoint wp) {
        selectedWaypoint = wp.id();
        // Centres the map on the waypoint and rebuilds so the field and buttons reflect the new
        // selection.
        map.center(wp.x() + 0.5, wp.z() + 0.5);
        rebuildWidgets();
    }

    private void rename() {
        var sel = selectedWaypoint();
        // Sends nothing without a selection, with the structures tab shown, or when the new name
        // is blank.
        if (sel == null || nameField == null || nameField.getValue().isBlank()) return;
        // action 2: rename
        PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                2, sel.id(), nameField.getValue(), 0, 0));
    }

    private void delete() {
        var sel = selectedWaypoint();
        if (sel == null) return;
        // action 3: delete
        PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                3, sel.id(), "", 0, 0));
        // The selection is dropped locally at once; the list itself changes only when
        // waypointsChanged is triggered.
        selectedWaypoint = -1;
    }

    private void saveHere() {
        // Action 1 carries no coordinates, only the name from the field or an empty one.
        String name = nameField == null ? "" : nameField.getValue();
        // action 1: save at the player's position
        PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                1, 0, name, 0, 0));
    }

    private void teleportSelected() {
        var sel = selectedWaypoint();
        if (sel == null) return;
        PacketDistributor.sendToServer(new WorldMapWaypointPacket(
                4, sel.id(), "", 0, 0));
        // Closing also runs WorldMapClient.clear through onClose.
        onClose();
    }

    private void focus(String structure, List<WorldMapChunksPacket.Landmark> landmarks) {
        var player = Minecraft.getInstance().player;
        var sorted = new java.util.ArrayList<>(landmarks);
        // Landmarks are sorted by squared horizontal distance to the player; without a player they
        // keep their list order.
        if (player != null)
            sorted.sort(Comparator.comparingDouble(l -> (l.x() - player.getX()) * (l.x() - player.getX())
                    + (l.z() - player.getZ()) * (l.z() - player.getZ())));
        // Clicking the same type again cycles through its landmarks, nearest first: with 3
        // landmarks successive clicks give 0, 1, 2, 0. A new type starts at 0. sorted is never
        // empty here, because grouped() creates a key only when adding a landmark to it.
        selectedIndex = structure.equals(selectedType) ? (selectedIndex + 1) % sorted.size() : 0;
        selectedType = structure;
        var lm = sorted.get(selectedIndex);
        map.center(lm.x() + 0.5, lm.z() + 0.5);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release goes to the viewport before super, so its drag state ends even if a widget
        // takes the release.
        map.release(button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The viewport gets the drag first; only drags it rejects reach the widgets.
        return map.drag(button, dragX, dragY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the panel the wheel scrolls the list, bounded by the current tab's row count and
        // the visible list height; elsewhere it zooms the map around the cursor.
        if (mouseX >= panelLeft()) {
            int count = waypointTab ? WorldMapClient.waypointsHere().size() : grouped().size();
            list.scroll(scrollY, count, listBottom() - listTop());
            return true;
        }
        return map.zoom(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Every close, including the teleport paths, calls WorldMapClient.clear before the screen
        // is removed.
        WorldMapClient.clear();
        super.onClose();
    }
}
