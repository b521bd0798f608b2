/*
 * Client view of a stomach snapshot, with eaten entries listed on the left and the selected
 * entry's details and four action buttons on the right. A snapshot arrives through the constructor
 * or update(), and the selection is kept by entry UUID so it survives each replacement. Every
 * REFRESH_TICKS ticks tick() sends a StomachAction with action 0 to ask for a fresh snapshot, and
 * enabled buttons send actions 1 to 4 with the selected id. kit is created in init(), so render
 * needs init() to have run. Every position is recomputed from the current width and height on each
 * call, so a resize recentres the whole layout.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class StomachOfSoulsScreen extends Screen implements GuiScaleFit.Sized {

    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF140A16,
            0xFFE08CC8,
            0xFFB45AE6,
            0xFF7A4CC2,
            0xFFF8EEF6,
            0xFFCDB8D2,
            0xFF8C7A94,
            0xFF9CEBB4,
            0xFFFF8E9E,
            0xFFFFD36E
    );

    private static final int MEMORY_COLOR = 0xFFB45AE6;
    private static final int NAME_COLOR = 0xFFE08CC8;

    /**
     * The fixed frame size is what fitWidth and fitHeight report, and every other position is an
     * offset from the frame's top-left corner.
     */
    private static final int FRAME_WIDTH = 420;
    private static final int FRAME_HEIGHT = 254;
    private static final int PANEL_TOP = 46;
    private static final int PANEL_HEIGHT = 180;
    private static final int LIST_WIDTH = 230;
    private static final int GAP = 8;

    /**
     * Used both as the list row pitch and as the vertical spacing of the action buttons.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Six rows of 24 take 144 pixels, starting 26 below the panel top, so the list ends at 170,
     * inside the 180-pixel panel.
     */
    private static final int LIST_VISIBLE = 6;
    private static final int REFRESH_TICKS = 20;

    private static final UUID NO_ENTRY = new UUID(0L, 0L);

    /** Null until init(). */
    private NightmareFrameKit kit;
    private TrNightmarePayloads.StomachSnapshot snapshot;
    /** Id of the selected entry; reset when it is no longer in the snapshot. */
    @Nullable
    private UUID selected;
    /** First visible row. */
    private int listStart;
    /** Ticks since opening; drives the refresh requests and the backdrop animation. */
    private int ticks;

    /**
     * selected is still null here, so update() selects the first entry if there is one.
     */
    public StomachOfSoulsScreen(TrNightmarePayloads.StomachSnapshot snapshot) {
        super(Component.translatable("trnightmare.witches_gluttony.stomach.title"));
        update(snapshot);
    }

    public void update(TrNightmarePayloads.StomachSnapshot incoming) {
        this.snapshot = incoming;
        List<TrNightmarePayloads.StomachEntryView> entries = snapshot.entries();
        // The selection is kept while its id is still present; otherwise it moves to the first
        // entry, or to null when the list is empty.
        if (selected == null || entries.stream().noneMatch(e -> e.id().equals(selected))) {
            selected = entries.isEmpty() ? null : entries.get(0).id();
        }
        // Clamps the scroll position to the new size: with listStart 4 and a shrink to 7 entries,
        // the maximum becomes max(0, 7 - 6) = 1, so listStart becomes 1.
        listStart = Mth.clamp(listStart, 0, Math.max(0, entries.size() - LIST_VISIBLE));
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on resize, so the kit is rebuilt with the current font.
        this.kit = new NightmareFrameKit(font);
    }

    // ───────── auto-fit ─────────

    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_TOP;
    }

    private int listX() {
        return frameX() + 12;
    }

    private int detailX() {
        return listX() + LIST_WIDTH + GAP;
    }

    private int detailWidth() {
        // 420 - (230 + 8) - 24 leaves 158 pixels for the detail panel.
        return FRAME_WIDTH - (LIST_WIDTH + GAP) - 12 * 2;
    }

    private int listRowsY() {
        return panelY() + 26;
    }

    /** Bounds {x, y, w, h} of the action buttons, stacked: return, purge, banquet, hoard. */
    private int[] button(int row) {
        // Row 0 starts 74 below the panel top and row 3 at 146, so the last 20-pixel button ends
        // at 166, inside the panel. Each button is 138 wide.
        return new int[]{detailX() + 10, panelY() + 74 + row * ROW_HEIGHT, detailWidth() - 20, 20};
    }

    @Nullable
    private TrNightmarePayloads.StomachEntryView selectedEntry() {
        // The entry is looked up again on every call, so it always reflects the latest snapshot.
        if (selected == null) return null;
        return snapshot.entries().stream()
                .filter(e -> e.id().equals(selected))
                .findFirst().orElse(null);
    }

    /** Whether the action button in the given row can be used on the entry. */
    private boolean enabled(int row, @Nullable TrNightmarePayloads.StomachEntryView entry) {
        if (entry == null) return false;
        return switch (row) {
            case 0, 1 -> entry.accessible();
            // A banquet can start only from an accessible memory entry, and only while none is
            // running (banquetSeconds at or below 0).
            case 2 -> entry.accessible() && entry.memory() && snapshot.banquetSeconds() <= 0;
            // Only the player's own entries can be toggled. Unhoarding is always allowed, but
            // hoarding needs a free slot: with 3 hoarded and a limit of 3, hoarding is disabled
            // while unhoarding stays enabled.
            case 3 -> entry.mine() && (entry.hoarded() || snapshot.hoarded() < snapshot.hoardLimit());
            default -> false;
        };
    }

    private int actionFor(int row) {
        return switch (row) {
            // Rows map to action codes 1 to 4; code 0 is the refresh request sent from tick().
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 3;
            default -> 4;
        };
    }

    private String labelFor(int row, @Nullable TrNightmarePayloads.StomachEntryView entry) {
        return switch (row) {
            case 0 -> Component.translatable("trnightmare.witches_gluttony.stomach.return").getString();
            case 1 -> Component.translatable("trnightmare.witches_gluttony.stomach.purge").getString();
            case 2 -> Component.translatable("trnightmare.witches_gluttony.stomach.banquet").getString();
            // Row 3 toggles, so its label depends on whether the entry is already hoarded; with no
            // entry it reads as hoard.
            default -> Component.translatable(entry != null && entry.hoarded()
                            ? "trnightmare.witches_gluttony.stomach.unhoard"
                            : "trnightmare.witches_gluttony.stomach.hoard")
                    .getString();
        };
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // ticks starts at 0, so the first request goes out at tick 20, about once a second at the
        // game's 20 ticks per second.
        if (ticks % REFRESH_TICKS == 0) {
            // Periodic request for a fresh snapshot.
            NightmareNetwork.sendToServer(new TrNightmarePayloads.StomachAction(0, NO_ENTRY));
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            int row = rowAt(mx, my);
            if (row >= 0) {
                // rowAt returns an index into the full entry list, including listStart, not the
                // visible row number, so it can be used directly. Selecting is local and sends
                // nothing.
                selected = snapshot.entries().get(row).id();
                clickSound();
                return true;
            }
            TrNightmarePayloads.StomachEntryView entry = selectedEntry();
            for (int i = 0; i < 4; i++) {
                // With no selected entry enabled() is false for every row, so entry.id() below is
                // never reached on null.
                if (!enabled(i, entry) || !inside(button(i), mx, my)) continue;
                clickSound();
                NightmareNetwork.sendToServer(new TrNightmarePayloads.StomachAction(actionFor(i), entry.id()));
                // Nothing changes locally; the result shows once a new snapshot is passed to
                // update().
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // signum makes any wheel movement scroll exactly one row, and a positive deltaY (wheel up)
        // lowers listStart.
        int step = (int) Math.signum(deltaY);
        // The scroll area is the whole list panel, header included, not just the rows.
        if (inside(new int[]{listX(), panelY(), LIST_WIDTH, PANEL_HEIGHT}, mx, my)) {
            listStart = Mth.clamp(listStart - step, 0, Math.max(0, snapshot.entries().size() - LIST_VISIBLE));
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    private int rowAt(double mx, double my) {
        // These row bounds must match the ones drawn in renderEntries, since both hover and click
        // hit-testing use this method.
        int x = listX() + 8;
        int w = LIST_WIDTH - 22;
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listStart + row;
            if (index >= snapshot.entries().size()) break;
            if (inside(new int[]{x, listRowsY() + row * ROW_HEIGHT, w, ROW_HEIGHT - 2}, mx, my)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean inside(int[] r, double x, double y) {
        // Rectangles are half-open, so a point on the right or bottom edge is outside and adjacent
        // rectangles never both match.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private static void clickSound() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // ───────── rendering ─────────

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No vanilla dim; render draws its own backdrop.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Adding partialTick gives a fractional time, so the backdrop animates smoothly between
        // ticks.
        float time = ticks + partialTick;
        int fx = frameX();
        int fy = frameY();
        kit.renderBackdrop(graphics, width, height, time, PALETTE, fx, fy, FRAME_WIDTH, FRAME_HEIGHT);
        kit.drawFrame(graphics, fx, fy, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);

        renderHeader(graphics);
        renderEntries(graphics, mouseX, mouseY);
        renderDetail(graphics, mouseX, mouseY);

        Component footer = Component.translatable("trnightmare.witches_gluttony.stomach.footer");
        graphics.drawCenteredString(font, kit.truncateToWidth(footer.getString(), FRAME_WIDTH - 24),
                fx + FRAME_WIDTH / 2, fy + FRAME_HEIGHT - 20, PALETTE.textDim());

        // Called last so any renderables draw on top. renderBackground is overridden to draw
        // nothing, so this call does not dim over the custom backdrop.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics graphics) {
        int fx = frameX();
        int fy = frameY();
        // Locale.ROOT keeps the upper-casing independent of the client locale.
        graphics.drawString(font, title.getString().toUpperCase(Locale.ROOT), fx + 16, fy + 11, PALETTE.textMain(), false);
        graphics.drawString(font, Component.translatable("trnightmare.witches_gluttony.stomach.subtitle"),
                fx + 16, fy + 23, PALETTE.textMuted(), false);

        Component occupancy = Component.translatable("trnightmare.witches_gluttony.stomach.eaten",
                snapshot.used(), snapshot.capacity());
        Component hoard = Component.translatable("trnightmare.witches_gluttony.stomach.hoarded",
                snapshot.hoarded(), snapshot.hoardLimit());
        kit.drawRightAlignedString(graphics, occupancy.getString(), fx + FRAME_WIDTH - 16, fy + 11, PALETTE.edgeColor());
        kit.drawRightAlignedString(graphics, hoard.getString(), fx + FRAME_WIDTH - 16, fy + 23, PALETTE.warningColor());
    }

    private void renderEntries(GuiGraphics graphics, int mouseX, int mouseY) {
        int px = listX();
        int py = panelY();
        List<TrNightmarePayloads.StomachEntryView> entries = snapshot.entries();
        kit.drawPanel(graphics, px, py, LIST_WIDTH, PANEL_HEIGHT, PALETTE);
        kit.renderPanelHeader(graphics, px, py, LIST_WIDTH,
                Component.translatable("trnightmare.witches_gluttony.stomach.entries").getString(),
                String.valueOf(entries.size()), PALETTE);

        // An empty list shows only the message, and returning early also skips the scroll bar.
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("trnightmare.witches_gluttony.stomach.empty"),
                    px + LIST_WIDTH / 2, py + PANEL_HEIGHT / 2 - 10, PALETTE.textMuted());
            return;
        }

        int x = px + 8;
        int w = LIST_WIDTH - 22;
        // Hover uses the same rowAt as clicks, so the highlighted row is always the one a click
        // would select.
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listStart + row;
            if (index >= entries.size()) break;
            TrNightmarePayloads.StomachEntryView entry = entries.get(index);
            int ry = listRowsY() + row * ROW_HEIGHT;
            kit.drawRow(graphics, x, ry, w, ROW_HEIGHT - 2, entry.id().equals(selected), index == hovered, PALETTE);

            // Marker square: its colour tells a memory entry from a name entry.
            graphics.fill(x + 5, ry + 5, x + 9, ry + 9, entry.memory() ? MEMORY_COLOR : NAME_COLOR);

            int textColor = entry.accessible() ? PALETTE.textMain() : PALETTE.textDim();
            // Reserves 70 pixels on the right for the status pills; with w = 208 the names get 138
            // pixels.
            String name = kit.truncateToWidth(entry.ownerName(), w - 70);
            graphics.drawString(font, name, x + 14, ry + 3, textColor, false);

            String by = Component.translatable(entry.mine()
                    ? "trnightmare.witches_gluttony.stomach.by_you"
                    : "trnightmare.witches_gluttony.stomach.by", entry.eaterName()).getString();
            graphics.drawString(font, kit.truncateToWidth(by, w - 70), x + 14, ry + 12, PALETTE.textMuted(), false);

            // The 28-wide kind pill sits 2 pixels in from the row's right edge. A hoard pill moves
            // 32 to the left and is 30 wide, which leaves a 2-pixel gap between them.
            int pillX = x + w - 30;
            Component kind = Component.translatable(entry.memory()
                    ? "trnightmare.witches_gluttony.stomach.memory"
                    : "trnightmare.witches_gluttony.stomach.name");
            int kindColor = entry.memory() ? MEMORY_COLOR : NAME_COLOR;
            kit.drawStatusPill(graphics, pillX, ry + 2, 28, 9, kind.getString(),
                    NightmareFrameKit.withFixedAlpha(kindColor, 80), kindColor, PALETTE.textMain());

            if (entry.hoarded()) {
                pillX -= 32;
                kit.drawStatusPill(graphics, pillX, ry + 2, 30, 9,
                        Component.translatable("trnightmare.witches_gluttony.stomach.hoard_tag").getString(),
                        NightmareFrameKit.withFixedAlpha(PALETTE.warningColor(), 80),
                        PALETTE.warningColor(), PALETTE.textMain());
            }
        }

        // Drawn in the list panel's right 10 pixels, spanning the six visible rows, from the same
        // listStart that scrolling clamps.
        kit.drawScrollBar(graphics, px + LIST_WIDTH - 10, listRowsY(),
                LIST_VISIBLE * ROW_HEIGHT, entries.size(), LIST_VISIBLE, listStart, PALETTE);
    }

    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        int px = detailX();
        int py = panelY();
        int w = detailWidth();
        int cx = px + w / 2;
        kit.drawPanel(graphics, px, py, w, PANEL_HEIGHT, PALETTE);
        // A null subtitle, when no banquet is running, leaves the header with only its title.
        String subtitle = snapshot.banquetSeconds() > 0
                ? Component.translatable("trnightmare.witches_gluttony.stomach.banqueting", snapshot.banquetSeconds()).getString()
                : null;
        kit.renderPanelHeader(graphics, px, py, w,
                Component.translatable("trnightmare.witches_gluttony.stomach.regurgitate").getString(), subtitle, PALETTE);

        TrNightmarePayloads.StomachEntryView entry = selectedEntry();
        // update() and clicks only select ids present in the snapshot, so this branch shows only
        // when the snapshot has no entries.
        if (entry == null) {
            graphics.drawCenteredString(font, Component.translatable("trnightmare.witches_gluttony.stomach.select"),
                    cx, py + 60, PALETTE.textMuted());
        } else {
            graphics.drawCenteredString(font, kit.truncateToWidth(entry.ownerName(), w - 20),
                    cx, py + 30, PALETTE.textMain());
            Component what = !entry.accessible()
                    ? Component.translatable("trnightmare.witches_gluttony.stomach.locked")
                    : Component.translatable(entry.memory()
                            ? "trnightmare.witches_gluttony.stomach.name_and_memory"
                            : "trnightmare.witches_gluttony.stomach.name_only");
            graphics.drawCenteredString(font, kit.truncateToWidth(what.getString(), w - 20),
                    cx, py + 44, entry.accessible() ? PALETTE.textMuted() : PALETTE.negativeColor());
        }

        // All four buttons are always drawn; with no entry they all appear disabled.
        for (int row = 0; row < 4; row++) {
            int[] b = button(row);
            boolean on = enabled(row, entry);
            boolean btnHovered = on && inside(b, mouseX, mouseY);
            kit.drawButton(graphics, b[0], b[1], b[2], b[3], on, btnHovered, labelFor(row, entry), PALETTE);
        }
    }
}
