package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.TraceStorageSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.TraceStorageActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Trace storage grid — a floating item grid that sizes itself to its contents.
 * <ul>
 *   <li>Cells are drawn in the order the server sends them.</li>
 *   <li>Each cell shows level pips: one pip per level up to 8, filled proportionally beyond that
 *       (<= 4 pips are drawn wider).</li>
 *   <li>The grid scrolls by rows only; the column count is capped and a scrollbar is added on the
 *       right when not all rows fit on screen.</li>
 * </ul>
 * Interactions: click a cell to select; Shift + right-click to forget (first press arms it in red,
 * a second press within the confirm window forgets). All clicks are handled manually.
 */
public class TraceStorageScreen extends Screen {
    // === Geometry ===
    /** Cell size: 20px slot plus the level pips underneath (px). */
    private static final int CELL_W = 26;
    /**
     * Cell height leaves room under the slot for the pip row drawn 6px above the cell's bottom
     * edge.
     */
    private static final int CELL_H = 30;
    private static final int PAD = 8;
    private static final int HEADER = 24;
    private static final int FOOTER = 18;
    /**
     * Scrollbar width. The grid always keeps a further 2px gap between the last column and the
     * bar.
     */
    private static final int BAR = 6;
    /** Hard cap on columns per view. */
    private static final int MAX_COLS = 10;
    /** Max number of pips drawn per cell. */
    private static final int MAX_PIPS = 8;
    /** The time window for confirming a forget. */
    private static final long CONFIRM_MS = 2500L;

    // === Style palette (procedural) ===
    private static final int PANEL      = 0xF00E1116;
    private static final int PANEL_TOP  = 0xF0171C24;
    private static final int EDGE       = 0xFF3B4756;
    private static final int EDGE_DIM   = 0xFF222A33;
    private static final int SLOT       = 0xFF161B22;
    private static final int SLOT_HOVER = 0xFF232B36;
    private static final int ACCENT     = 0xFFE3A23B;   // warm gold = chosen
    private static final int ACCENT_FILL= 0x50E3A23B;
    private static final int DANGER     = 0xFFE04646;   // red = armed forget
    private static final int DANGER_FILL= 0x50E04646;
    private static final int PIP_ON     = 0xFFE3A23B;
    private static final int PIP_OFF    = 0xFF2C343E;
    private static final int TEXT       = 0xFFE8ECF1;
    private static final int MUTED      = 0xFF8D99A8;

    private List<TraceStorageSnapshotPacket.Row> rows;
    private String selected;
    private int maxLevel;
    private int capacity;

    private int scrollRow;              // topmost VISIBLE row (scrolling by rows)
    private boolean draggingBar;        // dragging the scrollbar thumb
    /** Forget arm: first shift+RMB arms (red), the second shift+RMB confirms, otherwise the timeout cancels. */
    @Nullable
    private String armedKey;
    private long armedAt;

    // Window rect (pixels), recomputed by layout().
    private int px, py, pw, ph;
    private int cols;          // columns currently shown (capped by available width and MAX_COLS)
    private int visRows;       // visible rows (by screen height)
    private int totalRows;
    private int gx, gy;        // left/top of the grid

    /** Wrapped empty-storage text - when there are no traces, the panel is sized to match it. */
    private List<FormattedCharSequence> emptyLines = List.of();

    public TraceStorageScreen(TraceStorageSnapshotPacket packet) {
        super(Component.translatable("trnightmare.trace.storage.title"));
        accept(packet);
    }

    /** Entry from the network: refresh the opened screen or open a new one. */
    public static void receive(TraceStorageSnapshotPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof TraceStorageScreen screen) {
            screen.accept(packet);
        } else if (packet.open()) {
            mc.setScreen(new TraceStorageScreen(packet));
        }
    }

    private void accept(TraceStorageSnapshotPacket packet) {
        // Copy the rows so the screen's list is independent of the packet's list.
        this.rows = new ArrayList<>(packet.rows());
        this.selected = packet.selected();
        // At least 1, so the proportional pip math never divides by zero.
        this.maxLevel = Math.max(1, packet.maxLevel());
        this.capacity = packet.capacity();
        // After refresh, drop the armed forget if its key is no longer present.
        if (armedKey != null && rows.stream().noneMatch(r -> r.key().equals(armedKey))) {
            armedKey = null;
        }
        // Before init() the width is still 0 and the font is not set, so the constructor's call
        // must not lay out yet.
        if (this.width > 0) layout();   // re-layout after refresh (once initialized)
    }

    @Override
    protected void init() {
        layout();
    }

    @Override
    public boolean isPauseScreen() {
        return false;   // the world keeps running
    }

    // === Size the panel from the content ===

    private void layout() {
        // Floor of 60px keeps the sizes positive on very small windows.
        int availW = Math.max(60, width - 16);
        int availH = Math.max(60, height - 16);

        // Heading needs the title and the count side by side, with a 24px gap.
        int titleW = font.width(title) + font.width(countText()) + 24;
        if (rows.isEmpty()) {
            // Empty storage: only title + empty text + hint, sized to the wrapped text.
            cols = 1;
            totalRows = 1;
            visRows = 1;
            pw = Mth.clamp(Math.max(200, titleW), 0, availW);
            emptyLines = font.split(Component.translatable("trnightmare.trace.storage.empty"), pw - 16);
            // Each wrapped line takes 10px, plus 16px padding. It is never shorter than one cell.
            int gridH = Math.max(CELL_H, emptyLines.size() * 10 + 16);   // the text area
            ph = Math.min(availH, HEADER + gridH + FOOTER);
        } else {
            // Columns = as many as fit beside the scrollbar space, capped at MAX_COLS.
            cols = Mth.clamp((availW - 2 * PAD - BAR - 2) / CELL_W, 1, MAX_COLS);
            // Ceiling division. For example, 23 items in 10 columns make 3 rows.
            totalRows = Math.max(1, (rows.size() + cols - 1) / cols);
            // A single row shrinks to the number of items.
            if (totalRows == 1) {
                // Example: 3 items give 3 columns instead of 10, so the panel hugs them.
                cols = Math.max(1, Math.min(cols, rows.size()));
            }
            int fitRows = Math.max(1, (availH - HEADER - FOOTER) / CELL_H);
            visRows = Math.min(totalRows, fitRows);

            int gridW = cols * CELL_W + (scrollable() ? (BAR + 2) : 0);
            // Panel is at least 160px wide and wide enough for the heading, but never wider than
            // the screen allows.
            pw = Math.min(availW, Math.max(Math.max(gridW + 2 * PAD, titleW), 160));
            ph = HEADER + visRows * CELL_H + FOOTER;
        }
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // Recomputed here because the empty branch never sets a grid width. The grid is centred
        // inside the panel.
        int gridW = cols * CELL_W + (scrollable() ? (BAR + 2) : 0);
        gx = px + (pw - gridW) / 2;
        gy = py + HEADER;
        // A refresh can shrink the content, so keep the top row in range.
        scrollRow = Mth.clamp(scrollRow, 0, maxScroll());
    }

    private boolean scrollable() {
        // An empty storage is never scrollable, whatever the row counts say.
        return !rows.isEmpty() && totalRows > visRows;
    }

    private int maxScroll() {
        return Math.max(0, totalRows - visRows);
    }

    private Component countText() {
        return Component.translatable("trnightmare.trace.storage.count",
                rows == null ? 0 : rows.size(), capacity);
    }

    /** Index of the item at the cursor (-1 if none). */
    private int indexAt(double mx, double my) {
        // Needed because a cast truncates toward zero. Without it, a cursor just left of or above
        // the grid would map to column or row 0.
        if (rows.isEmpty() || mx < gx || my < gy) return -1;
        int col = (int) ((mx - gx) / CELL_W);
        int row = (int) ((my - gy) / CELL_H);
        if (col >= cols || row >= visRows) return -1;
        // Example: scrollRow 2, 10 columns, visible row 1, column 3 gives index 33.
        int index = (row + scrollRow) * cols + col;   // first visible + visible position
        return index < rows.size() ? index : -1;
    }

    private boolean armed(String key) {
        // An arm counts only within the confirm window. A stale arm is treated as unarmed even
        // before render clears it.
        return key.equals(armedKey) && System.currentTimeMillis() - armedAt <= CONFIRM_MS;
    }

    // === Render ===

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Clear the arm once the window has expired, so the red state disappears without input.
        if (armedKey != null && System.currentTimeMillis() - armedAt > CONFIRM_MS) {
            armedKey = null;   // the confirm window has expired
        }

        // Semi-transparent panel with a border.
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, EDGE);
        // The panel covers the edge fill except for a 1px outer border.
        g.fillGradient(px, py, px + pw, py + ph, PANEL_TOP, PANEL);
        g.fill(px + 1, py + HEADER - 5, px + pw - 1, py + HEADER - 4, EDGE_DIM);    // header divider
        g.fill(px + 1, py + ph - FOOTER + 2, px + pw - 1, py + ph - FOOTER + 3, EDGE_DIM); // hint divider

        // Heading: count on the right - the title is cut so they never overlap.
        Component count = countText();
        int countW = font.width(count);
        // Keep at least 10px of title, even when the count is wide.
        String title = font.plainSubstrByWidth(this.title.getString(),
                Math.max(10, pw - countW - 24));
        g.drawString(font, title, px + PAD, py + 7, ACCENT, false);
        g.drawString(font, count, px + pw - PAD - countW, py + 7, MUTED, false);

        // Hint line in muted text.
        String hint = font.plainSubstrByWidth(
                Component.translatable(rows.isEmpty()
                        ? "trnightmare.trace.storage.hint_empty" : "trnightmare.trace.storage.hint").getString(),
                pw - 2 * PAD);
        g.drawString(font, hint, px + (pw - font.width(hint)) / 2, py + ph - FOOTER + 7, MUTED, false);

        if (rows.isEmpty()) {
            // Vertically centre the wrapped empty text between the header and the footer.
            int top = gy + (ph - HEADER - FOOTER - emptyLines.size() * 10) / 2;
            for (int i = 0; i < emptyLines.size(); i++) {
                var line = emptyLines.get(i);
                g.drawString(font, line, px + (pw - font.width(line)) / 2, top + i * 10, MUTED, false);
            }
            return;
        }

        int hovered = indexAt(mouseX, mouseY);
        // Only the visible rows are drawn. They run from the first index of scrollRow, up to
        // visRows full rows or the list end.
        int first = scrollRow * cols;
        int last = Math.min(rows.size(), first + visRows * cols);
        for (int i = first; i < last; i++) {
            TraceStorageSnapshotPacket.Row row = rows.get(i);
            int slot = i - first;
            int cx = gx + (slot % cols) * CELL_W;
            int cy = gy + (slot / cols) * CELL_H;
            drawCell(g, row, cx, cy, i == hovered);
        }

        if (scrollable()) {
            int bx = gx + cols * CELL_W + 2;
            int trackTop = gy + 1, trackH = visRows * CELL_H - 4;
            g.fill(bx, trackTop, bx + BAR, trackTop + trackH, EDGE_DIM);
            // Thumb size is proportional to the visible share, at least 10px. Example: trackH 146,
            // 5 of 20 rows gives 36px.
            int thumbH = Math.max(10, trackH * visRows / totalRows);
            // Thumb position is spread over the free track. At maxScroll the thumb touches the
            // track bottom.
            int thumbY = trackTop + (trackH - thumbH) * scrollRow / Math.max(1, maxScroll());
            g.fill(bx, thumbY, bx + BAR, thumbY + thumbH, draggingBar ? ACCENT : EDGE);
        }

        if (hovered >= 0) {
            g.renderComponentTooltip(font, tooltip(rows.get(hovered)), mouseX, mouseY);
        }
    }

    private void drawCell(GuiGraphics g, TraceStorageSnapshotPacket.Row row,
                          int cx, int cy, boolean hovered) {
        // Slot + frame: selected = accent frame + background; armed forget = red.
        int sx = cx + 3, sy = cy + 2;    // slot inset within the cell
        boolean isSelected = row.key().equals(selected);
        boolean isArmed = armed(row.key());
        int border = isArmed ? DANGER : isSelected ? ACCENT : hovered ? EDGE : EDGE_DIM;
        // A 22px frame with a 20px slot inside it. The 16px item sits 2px in from the slot edge.
        g.fill(sx - 1, sy - 1, sx + 17 + 4, sy + 17 + 4, border);
        g.fill(sx, sy, sx + 17 + 3, sy + 17 + 3, hovered ? SLOT_HOVER : SLOT);
        if (isArmed) {
            g.fill(sx, sy, sx + 17 + 3, sy + 17 + 3, DANGER_FILL);
        } else if (isSelected) {
            g.fillGradient(sx, sy, sx + 17 + 3, sy + 17 + 3, ACCENT_FILL, 0x10E3A23B);
        }

        g.renderItem(row.stack(), sx + 2, sy + 2);
        g.renderItemDecorations(font, row.stack(), sx + 2, sy + 2);

        // Level pips: one pip per level up to MAX_PIPS; above that the pips are filled
        // proportionally (rounded up, so any level shows at least one pip).
        int pips = Math.min(maxLevel, MAX_PIPS);
        // Example: maxLevel 20 and level 7 give ceil(7 * 8 / 20) = ceil(2.8) = 3 filled pips.
        int filled = Mth.clamp(maxLevel <= MAX_PIPS
                ? row.level()
                : Mth.ceil(row.level() * (float) MAX_PIPS / maxLevel), 0, pips);
        int pipW = pips <= 4 ? 4 : 2;              // <= 4 pips are drawn wider
        // Pips are separated by 1px. Example: 8 pips of width 2 span 23px, which is centred in the
        // 26px cell at offset 1.
        int total = pips * (pipW + 1) - 1;
        int pipX = cx + (CELL_W - total) / 2;
        int pipY = cy + CELL_H - 6;
        for (int p = 0; p < pips; p++) {
            int x = pipX + p * (pipW + 1);
            // Filled pips turn red while the forget is armed.
            g.fill(x, pipY, x + pipW, pipY + 2, p < filled ? (isArmed ? DANGER : PIP_ON) : PIP_OFF);
        }
    }

    private List<Component> tooltip(TraceStorageSnapshotPacket.Row row) {
        // Copied into a mutable list so the extra lines can be appended.
        List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(minecraft, row.stack()));
        lines.add(Component.empty());
        lines.add(Component.translatable("trnightmare.trace.storage.level", row.level(), maxLevel)
                .withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("trnightmare.trace.storage.times", row.times())
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("trnightmare.trace.storage.cost", Math.round(row.cost())).withStyle(ChatFormatting.AQUA));
        if (row.key().equals(selected)) {
            lines.add(Component.translatable("trnightmare.trace.storage.selected").withStyle(ChatFormatting.YELLOW));
        } else {
            lines.add(Component.translatable("trnightmare.trace.storage.click_select").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (armed(row.key())) {
            lines.add(Component.translatable("trnightmare.trace.storage.forget_confirm").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        } else {
            lines.add(Component.translatable("trnightmare.trace.storage.forget_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    // === Input ===

    private boolean onBar(double mx, double my) {
        if (!scrollable()) return false;
        int bx = gx + cols * CELL_W + 2;
        // Hit area reaches 1px beyond the bar on each side, and it spans the visible grid height.
        return mx >= bx - 1 && mx < bx + BAR + 1 && my >= gy && my < gy + visRows * CELL_H;
    }

    private void dragBar(double my) {
        int trackTop = gy + 1, trackH = visRows * CELL_H - 4;
        // Cursor position on the track maps to 0..1, then to a row. Example: t 0.5 with maxScroll
        // 15 rounds to row 8.
        double t = Mth.clamp((my - trackTop) / Math.max(1, trackH), 0.0, 1.0);
        scrollRow = Mth.clamp((int) Math.round(t * maxScroll()), 0, maxScroll());
    }

    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag.
        if (button == 0 && onBar(mouseX, mouseY)) {   // the scrollbar takes precedence over the grid
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        int index = indexAt(mouseX, mouseY);
        if (index >= 0) {
            TraceStorageSnapshotPacket.Row row = rows.get(index);
            if (button == 0) {
                // Any left-click on a cell cancels an armed forget, even when it is on the already
                // selected cell.
                armedKey = null;   // selecting disarms the forget
                if (!row.key().equals(selected)) {
                    // The select action (0) is sent only when the selection actually changes.
                    selected = row.key();   // optimistic UI, the server sends the next snapshot
                    NightmareNetwork.sendToServer(
                            new TraceStorageActionPacket(0, row.key()));
                    click();
                }
                return true;
            }
            if (button == 1 && hasShiftDown()) {   // shift + right click: arm, then confirm to forget
                if (armed(row.key())) {
                    // Forget action (1). The arm is cleared first, so a third press starts a new
                    // arm.
                    armedKey = null;   // second shift+RMB = confirm: forget
                    NightmareNetwork.sendToServer(
                            new TraceStorageActionPacket(1, row.key()));
                    if (minecraft != null) {
                        minecraft.getSoundManager().play(SimpleSoundInstance
                                .forUI(SoundEvents.ITEM_BREAK, 1.0F));
                    }
                } else {
                    armedKey = row.key();   // first shift+RMB = arm (red) until the timeout
                    armedAt = System.currentTimeMillis();
                    click();
                }
                return true;
            }
        }
        // Clicks outside cells, or with other buttons, fall through.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a bar drag.
        draggingBar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!scrollable() || deltaY == 0) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        // One row per wheel step, whatever the delta's size. Scrolling up moves toward row 0.
        scrollRow = Mth.clamp(scrollRow - (int) Math.signum(deltaY), 0, maxScroll());
        return true;
    }
}
