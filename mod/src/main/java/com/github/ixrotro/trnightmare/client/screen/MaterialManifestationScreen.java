/*
 * Draws the Codex grid of creatable entries, a search box, a dissolve button and an animated magic
 * circle, and forwards clicks to the server-side menu as inventory button ids. Entries come from
 * menu.entries(). refilter narrows them to the index list that the grid, hit-testing and cell
 * lookup all read through scrollRow. A grid click or the dissolve button goes through sendButton,
 * which starts a client-side CHARGING phase at once. containerTick advances motes and spin, polls
 * the menu's result sequence, and calls onResult to switch phase. Rendering then reads the shared
 * phase, phaseTicks, focusStack and focusColor state to draw the circle, the focused item and the
 * status line.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.menu.MaterialManifestationMenu;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * The Material Manifestation machine's screen.
 *
 * <p>The whole GUI is hand-drawn with bevelled pixel panels rather than a texture: the Codex grid on
 * the left, and the magic circle on the right. Clicks send button ids to the menu and the
 * <em>circle animates</em> (charge ring, burst, materialise, dissolve) around the item involved.
 */
public class MaterialManifestationScreen extends AbstractContainerScreen<MaterialManifestationMenu> {

    // ---- layout ----------------------------------------------------------------------------

    private static final int GRID_X = 8;
    /**
     * Grid origin relative to the GUI top-left; cells sit 18 px apart but are drawn 17 px wide, so
     * COLUMNS * 18 = 144 is the grid width that the search well, status well and hit test all use.
     */
    private static final int GRID_Y = 34;
    /**
     * Eight columns by five rows gives 40 visible cells; scrolling moves by whole rows of eight
     * entries.
     */
    private static final int COLUMNS = 8;
    private static final int ROWS = 5;

    /**
     * Motes and the focused item share this GUI-relative coordinate space; CIRCLE_RADIUS is the
     * rim that charging motes spawn from and the unshrunk outer ring radius.
     */
    private static final int CIRCLE_X = 201;        // circle centre, relative to the GUI origin
    private static final int CIRCLE_Y = 62;
    private static final int CIRCLE_RADIUS = 32;

    // ---- palette ---------------------------------------------------------------------------

    private static final int FRAME_OUTER = 0xFF_0E_0A_16;
    private static final int FRAME_LIGHT = 0xFF_45_36_70;
    private static final int FRAME_DARK = 0xFF_14_0F_22;
    private static final int PANEL = 0xFF_23_1B_38;
    private static final int PANEL_INSET = 0xFF_17_12_2A;
    private static final int CELL_BG = 0xFF_1C_16_30;
    private static final int TEXT = 0xFF_E6_DD_FF;
    private static final int TEXT_DIM = 0xFF_9C_90_C0;
    /**
     * These two colours override focusColor for the rings in ringColor during the FAILURE and
     * DISSOLVING phases.
     */
    private static final int FAIL = 0xFF_E0_48_48;
    private static final int DISSOLVE = 0xFF_5C_E0_E8;

    // ---- animation -------------------------------------------------------------------------

    private enum Phase { IDLE, CHARGING, SUCCESS, FAILURE, DISSOLVING }

    /** A mote drifting in the circle, relative to the GUI's top-left corner. */
    private record Mote(float x, float y, float vx, float vy, int life, int maxLife, int color, int size) {
        /**
         * Moves by the current velocity, then damps it by 0.92 so motes decelerate, e.g. vx 2.0
         * becomes 1.84 and then 1.69; records are immutable, so containerTick replaces each mote
         * with its stepped copy.
         */
        Mote step() {
            return new Mote(x + vx, y + vy, vx * 0.92F, vy * 0.92F, life - 1, maxLife, color, size);
        }
    }

    /**
     * Null until init runs, which is why refilter checks for null before reading the query.
     */
    private EditBox searchBox;
    /**
     * Holds indices into menu.entries(), in entry order, not grid positions; entryAt and
     * cellPosition translate between the two through scrollRow.
     */
    private final List<Integer> filtered = new ArrayList<>();
    /**
     * Counts whole rows scrolled and is kept within 0..maxScroll() by refilter and mouseScrolled.
     */
    private int scrollRow;

    private final List<Mote> motes = new ArrayList<>();
    private int lastSequence;
    private Phase phase = Phase.IDLE;
    /**
     * Reset to 0 by startPhase and advanced once per tick; the phase timeouts and every timed
     * animation measure from it, adding partialTick when drawing.
     */
    private float phaseTicks;
    private int focusEntry = -1;
    private ItemStack focusStack = ItemStack.EMPTY;
    /**
     * Grey placeholder used for rings and motes until the first click or result supplies a tier or
     * dissolve colour.
     */
    private int focusColor = 0xFF_B8_B8_B8;
    /**
     * clock drives only the idle glow pulse; spin is the accumulated ring angle in radians,
     * advanced by spinSpeed each tick.
     */
    private float clock;
    private float spin;
    private float spinSpeed = 0.02f;

    // ---- lifecycle -------------------------------------------------------------------------

    public MaterialManifestationScreen(MaterialManifestationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size in pixels; the inventory label position must line up with the slot insets
        // drawn in renderBg.
        this.imageWidth = 248;
        this.imageHeight = 236;
        this.inventoryLabelX = 44;
        this.inventoryLabelY = 141;
        // Seeding from the menu's current sequence means a result already present when the screen
        // opens is not replayed as an animation.
        this.lastSequence = menu.resultSequence();
    }

    @Override
    protected void init() {
        super.init();

        // Placed 14 px above the grid, inside the search well that renderBg draws at GRID_Y - 17.
        searchBox = new EditBox(font, leftPos + GRID_X + 2, topPos + GRID_Y - 14, 140, 10,
                Component.translatable("trnightmare.material_creation.search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(TEXT);
        searchBox.setHint(Component.translatable("trnightmare.material_creation.search").withStyle(ChatFormatting.DARK_GRAY));
        // Re-filters on every edit, so the grid always matches the current text.
        searchBox.setResponder(text -> refilter());
        addRenderableWidget(searchBox);

        // Dissolves the item in the menu's first slot.
        addRenderableWidget(Button.builder(Component.translatable("trnightmare.material_creation.dissolve"),
                        button -> sendButton(0, -1))
                .bounds(leftPos + 186 + 20, topPos + 114 - 1, 38, 18)
                .tooltip(Tooltip.create(Component.translatable("trnightmare.material_creation.dissolve_hint")))
                .build());

        // Runs after the search box exists so the grid starts populated; init runs again on
        // resize, which repeats this.
        refilter();
    }

    /**
     * Keeps an entry when the query is empty or appears in the registry id string or in the
     * lower-cased hover name; the query is trimmed and lower-cased with the root locale. Matches
     * stay in original entry order.
     */
    private void refilter() {
        filtered.clear();
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<MaterialCreationHelper.Entry> entries = menu.entries();
        for (int i = 0; i < entries.size(); i++) {
            MaterialCreationHelper.Entry entry = entries.get(i);
            if (query.isEmpty()
                    || entry.itemId().toString().contains(query)
                    || stackFor(entry).getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(i);
            }
        }
        // Clamping here keeps a narrowed result list from leaving the view scrolled past its last
        // row.
        scrollRow = Mth.clamp(scrollRow, 0, maxScroll());
    }

    private int maxScroll() {
        // Rounds up to full rows: 41 entries give (41 + 7) / 8 = 6 rows, minus 5 visible, so one
        // row of scroll; 40 entries give 5 rows and no scroll.
        int rows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - ROWS);
    }

    private static ItemStack stackFor(MaterialCreationHelper.Entry entry) {
        // Builds a new stack on each call; the grid calls this for every visible cell each frame,
        // and the tooltip and search call it too.
        return new ItemStack(BuiltInRegistries.ITEM.get(entry.itemId()));
    }

    // ---- buttons ---------------------------------------------------------------------------

    private void sendButton(int buttonId, int trigger) {
        // Without a game mode nothing is sent and no animation starts.
        if (minecraft == null || minecraft.gameMode == null) return;
        // Sends the id through the vanilla container-button path; the menu decides what the id
        // means and reports back via resultSequence and result.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        // Clicking plays out immediately; the authoritative feedback arrives with the synced result
        // (see below), which confirms or — for something unexpected — cuts the animation short.
        if (trigger >= 0) {
            MaterialCreationHelper.Entry entry = menu.entries().get(trigger);
            focusEntry = trigger;
            focusStack = stackFor(entry);
            focusColor = entry.tier().argb();
            startPhase(Phase.CHARGING);
            // The inbound burst is only spawned when the entry's cell is currently visible on the
            // grid.
            int[] cell = cellPosition(trigger);
            if (cell != null) {
                // Tear a burst out of the grid cell and rush it into the circle.
                for (int i = 0; i < 10; i++) {
                    // Adding 8 aims from the middle of the 16 px item icon inside the cell.
                    spawnTowardCenter(cell[0] + 8, cell[1] + 8, focusColor);
                }
            }
        } else {
            // The dissolve animation shows a copy of whatever is in slot 0 at click time; if that
            // slot is empty, renderCircleForeground draws no item.
            Slot slot = menu.getSlot(0);
            focusStack = slot.getItem().copy();
            focusColor = DISSOLVE;
            startPhase(Phase.CHARGING);
        }
    }

    /** Position of a Codex entry's cell relative to the GUI origin, or null when it is not visible. */
    private int[] cellPosition(int entryIndex) {
        // Converts an entry index to its grid cell: position 19 with scrollRow 1 gives row 19 / 8
        // - 1 = 1 and column 3, so (8 + 54, 34 + 18) = (62, 52).
        int position = filtered.indexOf(entryIndex);
        if (position < 0) return null;
        int row = position / COLUMNS - scrollRow;
        if (row < 0 || row >= ROWS) return null;
        int col = position % COLUMNS;
        return new int[]{GRID_X + col * 18, GRID_Y + row * 18};
    }

    // ---- effects ---------------------------------------------------------------------------

    private void startPhase(Phase next) {
        // Resetting the tick count matters because each phase timeout and animation curve counts
        // from the phase start.
        this.phase = next;
        this.phaseTicks = 0F;
    }

    private void spawnTowardCenter(float x, float y, int color) {
        // Spreads the distance over the mote's life and scales it by 1.6 to make up for the 0.92
        // damping: a 12-tick mote travels about 1.6 × 7.9 / 12 ≈ 1.05 of the gap and a 17-tick
        // mote about 0.89, so motes end near the centre. The jitter of up to ±0.3 is added to x
        // and subtracted from y.
        float dx = CIRCLE_X - x, dy = CIRCLE_Y - y;
        float jitter = (float) (Math.random() - 0.5) * 0.6F;
        int life = 12 + (int) (Math.random() * 6);
        motes.add(new Mote(x, y, dx / life * 1.6F + jitter, dy / life * 1.6F - jitter, life, life, color, 2));
    }

    /**
     * Emits motes from the circle centre in uniformly random directions, at speeds from 0.5 to 1.5
     * times speed, each living 10 to 19 ticks.
     */
    private void burst(int count, float speed, int color, int size) {
        for (int i = 0; i < count; i++) {
            double angle = Math.random() * Math.PI * 2;
            float velocity = speed * (0.5F + (float) Math.random());
            int life = 10 + (int) (Math.random() * 10);
            motes.add(new Mote(CIRCLE_X, CIRCLE_Y, (float) Math.cos(angle) * velocity,
                    (float) Math.sin(angle) * velocity, life, life, color, size));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        clock += 1F;
        phaseTicks += 1F;

        // Spin: lazy by default, fast when charging, winding down on success/failure.
        float targetSpeed = switch (phase) {
            case IDLE -> 0.02F;
            case CHARGING -> 0.16F;
            case SUCCESS -> phaseTicks < 10 ? 0.22F : 0.06F;
            case FAILURE -> 0.0F;
            case DISSOLVING -> 0.12F;
        };
        // Eases 20% of the way toward the target each tick, e.g. idle 0.02 toward charging 0.16
        // gives 0.048 after one tick, so spin changes smoothly instead of jumping.
        spinSpeed = Mth.lerp(0.2F, spinSpeed, targetSpeed);
        spin += spinSpeed;

        // Stepping first and removing after means a mote whose life reaches 0 this tick is dropped
        // before it is drawn.
        motes.replaceAll(Mote::step);
        motes.removeIf(mote -> mote.life <= 0);

        // While charging, motes trickle in from the rim.
        if (phase == Phase.CHARGING && (int) phaseTicks % 2 == 0) {
            double angle = Math.random() * Math.PI * 2;
            spawnTowardCenter(CIRCLE_X + (float) Math.cos(angle) * CIRCLE_RADIUS,
                    CIRCLE_Y + (float) Math.sin(angle) * CIRCLE_RADIUS, focusColor);
        }

        // Feedback arrives via the synced result.
        if (menu.resultSequence() != lastSequence) {
            lastSequence = menu.resultSequence();
            onResult(menu.result());
        }

        // Return to idle once a phase has run its course.
        if (phase == Phase.CHARGING && phaseTicks > 40) startPhase(Phase.IDLE);
        if (phase == Phase.SUCCESS && phaseTicks > 28) startPhase(Phase.IDLE);
        if ((phase == Phase.FAILURE || phase == Phase.DISSOLVING) && phaseTicks > 18) startPhase(Phase.IDLE);
    }

    /**
     * Turns a synced result into a phase and effects; any result not listed leaves the phase as it
     * is, so a running charge simply times out.
     */
    private void onResult(MaterialCreationHelper.Result result) {
        switch (result) {
            case MANIFESTED -> {
                // The index is bounds-checked before use; when it is out of range, the stack and
                // colour chosen at click time are kept.
                int entry = menu.resultEntry();
                if (entry >= 0 && entry < menu.entries().size()) {
                    focusStack = stackFor(menu.entries().get(entry));
                    focusColor = menu.entries().get(entry).tier().argb();
                }
                startPhase(Phase.SUCCESS);
                // Two shells: a fast white one and a slower one in the tier colour.
                burst(18, 2.4F, 0xFF_FF_FF_FF, 2);
                burst(12, 1.6F, focusColor, 3);
            }
            case DISSOLVED -> {
                startPhase(Phase.DISSOLVING);
                burst(26, 2.8F, DISSOLVE, 2);
            }
            case NOT_ENOUGH_MAGICULE, NOT_ENOUGH_MAX_MAGICULE, INVALID,
                 NOTHING_TO_DISSOLVE, NOT_BOUND, NO_PRICE_RECORD, NOT_IN_CODEX -> {
                startPhase(Phase.FAILURE);
                // Every listed failure plays the same bass note as UI sound, in addition to the
                // red shaking circle.
                if (minecraft != null) {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS, 0.6F));
                }
            }
            default -> {
            }
        }
    }

    // ---- rendering -------------------------------------------------------------------------

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The motes and focused item are drawn after super.render so they sit above the slots and
        // widgets, and tooltips are drawn last so nothing covers them.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderCircleForeground(graphics, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        renderCellTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Main panel: dark frame, light top edge, flat body.
        bevelPanel(graphics, x, y, imageWidth, imageHeight, PANEL);

        // Search box well.
        pixelInset(graphics, x + GRID_X, y + GRID_Y - 17, COLUMNS * 18, 13);

        // Codex grid well + cells.
        pixelInset(graphics, x + GRID_X - 1, y + GRID_Y - 1, COLUMNS * 18 + 2, ROWS * 18 + 2);
        renderGrid(graphics, mouseX, mouseY);
        renderScrollbar(graphics);

        // Circle well.
        pixelInset(graphics, x + 162, y + 17, 79, 91);
        renderCircle(graphics, partialTick);

        // Status line well.
        int invTop = GRID_Y + ROWS * 18 + 4;
        pixelInset(graphics, x + GRID_X, y + invTop, COLUMNS * 18, 12);

        // Small inset behind each slot.
        for (Slot slot : menu.slots) {
            pixelInset(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);
        }
    }

    /**
     * Four fills, each drawn over the last: a 1 px outer frame, a dark inner edge showing only on
     * the right and bottom, a light edge showing on the top and left, then the body inset by 2 px.
     */
    private void bevelPanel(GuiGraphics graphics, int x, int y, int width, int height, int fill) {
        graphics.fill(x, y, x + width, y + height, FRAME_OUTER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, FRAME_DARK);
        graphics.fill(x + 1, y + 1, x + width - 2, y + height - 2, FRAME_LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fill);
    }

    /**
     * The reverse of the bevel: dark on the top and left and light on the right and bottom, so the
     * area reads as recessed.
     */
    private void pixelInset(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, FRAME_DARK);
        graphics.fill(x + 1, y + 1, x + width, y + height, FRAME_LIGHT);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_INSET);
    }

    private void renderGrid(GuiGraphics graphics, int mouseX, int mouseY) {
        double magicule = currentMagicule();
        double baseMax = baseMaxMagicule();
        List<MaterialCreationHelper.Entry> entries = menu.entries();

        // Every visible cell gets its background even past the end of the results, so the grid
        // stays a full 8 by 5 block.
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            // Maps the on-screen slot to a position in the filtered list: with scrollRow 2, slot 0
            // shows filtered position 16.
            int position = scrollRow * COLUMNS + slot;
            int cx = leftPos + GRID_X + (slot % COLUMNS) * 18;
            int cy = topPos + GRID_Y + (slot / COLUMNS) * 18;
            graphics.fill(cx, cy, cx + 17, cy + 17, CELL_BG);

            if (position >= filtered.size()) continue;
            int index = filtered.get(position);
            MaterialCreationHelper.Entry entry = entries.get(index);

            boolean hovered = mouseX >= cx && mouseX < cx + 17 && mouseY >= cy && mouseY < cy + 17;
            if (hovered) {
                // Keeps the tier RGB and swaps in alpha 0x50 for a translucent hover tint.
                graphics.fill(cx, cy, cx + 17, cy + 17, (entry.tier().argb() & 0x00_FF_FF_FF) | 0x50_00_00_00);
            }

            // Tier colour rule along the cell's bottom edge.
            graphics.fill(cx, cy + 16, cx + 17, cy + 17, entry.tier().argb());

            graphics.renderItem(stackFor(entry), cx, cy);

            // Bound entries get a corner mark; entries the player cannot afford are dimmed.
            if (entry.bound()) {
                graphics.fill(cx + 14, cy, cx + 17, cy + 3, 0xFF_B0_30_30);
            }
            // Bound entries are checked against base max magicule and the rest against current
            // magicule, the same rule the tooltip uses for its red cost line.
            double budget = entry.bound() ? baseMax : magicule;
            if (budget < entry.costPerItem()) {
                graphics.fill(cx, cy, cx + 17, cy + 17, 0x99_00_00_00);
            }
        }

        // Tells apart an empty Codex from a search with no matches, wrapped to 144 - 12 = 132 px.
        if (filtered.isEmpty()) {
            Component empty = Component.translatable(menu.entries().isEmpty()
                    ? "trnightmare.material_creation.empty" : "trnightmare.material_creation.no_results");
            List<FormattedCharSequence> lines = font.split(empty, COLUMNS * 18 - 12);
            int ly = topPos + GRID_Y + 30;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, leftPos + GRID_X + 6, ly, TEXT_DIM, false);
                ly += 10;
            }
        }
    }

    private void renderScrollbar(GuiGraphics graphics) {
        int x = leftPos + GRID_X + COLUMNS * 18 + 3;
        int top = topPos + GRID_Y - 1;
        int height = ROWS * 18 + 2;
        graphics.fill(x, top, x + 4, top + height, FRAME_DARK);

        int max = maxScroll();
        // The thumb is proportional to the visible share, with a 10 px minimum: the track is 92
        // px, so one extra row gives 92 × 5 / 6 = 76 px, and the offset runs from 0 to 16 px.
        int thumb = max <= 0 ? height : Math.max(10, height * ROWS / (ROWS + max));
        int offset = max <= 0 ? 0 : (height - thumb) * scrollRow / max;
        graphics.fill(x, top + offset, x + 4, top + offset + thumb, FRAME_LIGHT);
    }

    // ---- the circle ------------------------------------------------------------------------

    private int ringColor() {
        return switch (phase) {
            case FAILURE -> FAIL;
            case DISSOLVING -> DISSOLVE;
            default -> focusColor;
        };
    }

    private void renderCircle(GuiGraphics graphics, float partialTick) {
        // Failure shakes the whole circle.
        float shake = phase == Phase.FAILURE
                ? (float) Math.sin((phaseTicks + partialTick) * 2.6F) * 2.0F * (1F - phaseTicks / 18F) : 0F;
        // The shake swings up to 2 px sideways and decays linearly to zero at tick 18, when
        // FAILURE times out.
        int cx = leftPos + CIRCLE_X + Math.round(shake);
        int cy = topPos + CIRCLE_Y;

        // Interpolates between ticks so rotation stays smooth at frame rates above the tick rate.
        float angle = spin + spinSpeed * partialTick;
        int color = ringColor();
        // Grows from 0 to 1 over the first 12 charging ticks, shrinking the outer ring from 32 to
        // 26 px and growing the core.
        float contraction = phase == Phase.CHARGING ? Math.min(1F, (phaseTicks + partialTick) / 12F) : 0F;
        float glow = switch (phase) {
            case IDLE -> 0.35F + 0.1F * (float) Math.sin(clock * 0.08F);
            case CHARGING -> 0.5F + 0.5F * contraction;
            case SUCCESS -> Math.max(0.35F, 1F - (phaseTicks + partialTick) / 28F);
            case FAILURE, DISSOLVING -> 0.9F;
        };

        // Three dotted rings; the middle one counter-rotates.
        int outerRadius = Math.round(CIRCLE_RADIUS - 6 * contraction);
        pixelRing(graphics, cx, cy, outerRadius, 20, angle, withAlpha(color, glow), 3);
        pixelRing(graphics, cx, cy, Math.round(outerRadius * 0.62F), 12, -angle * 1.6F, withAlpha(color, glow * 0.9F), 2);
        pixelRing(graphics, cx, cy, Math.round(outerRadius * 0.30F), 6, angle * 2.4F, withAlpha(0xFF_FF_FF_FF, glow * 0.7F), 2);

        // Four runes bracketing the centre.
        for (int i = 0; i < 4; i++) {
            // The runes sit 5 px outside the outer ring and turn backwards at half the ring speed;
            // the two fills form a small plus shape.
            double runeAngle = -angle * 0.5F + i * Math.PI / 2.0;
            int rx = cx + (int) Math.round(Math.cos(runeAngle) * (outerRadius + 5));
            int ry = cy + (int) Math.round(Math.sin(runeAngle) * (outerRadius + 5));
            graphics.fill(rx - 2, ry - 1, rx + 2, ry + 1, withAlpha(color, glow));
            graphics.fill(rx - 1, ry - 2, rx + 1, ry + 2, withAlpha(color, glow));
        }

        // Core: grows with the charge.
        int core = phase == Phase.CHARGING ? 2 + Math.round(4 * contraction) : 2;
        graphics.fill(cx - core, cy - core, cx + core, cy + core, withAlpha(color, Math.min(1F, glow + 0.2F)));
    }

    /** Draws square dots evenly spaced around a circle. */
    private void pixelRing(GuiGraphics graphics, int cx, int cy, int radius, int count, float angle, int color, int size) {
        for (int i = 0; i < count; i++) {
            double a = angle + i * Math.PI * 2.0 / count;
            int px = cx + (int) Math.round(Math.cos(a) * radius);
            int py = cy + (int) Math.round(Math.sin(a) * radius);
            // Subtracting size / 2 centres each square dot on its computed point.
            graphics.fill(px - size / 2, py - size / 2, px - size / 2 + size, py - size / 2 + size, color);
        }
    }

    private static int withAlpha(int argb, float alpha) {
        // Scales the colour's existing alpha rather than replacing it, e.g. 0xFF × 0.35 rounds to
        // 89, and clamps the result to 0..255.
        int a = Mth.clamp(Math.round(((argb >>> 24) & 0xFF) * alpha), 0, 255);
        return (a << 24) | (argb & 0x00_FF_FF_FF);
    }

    /** Drawn over the container: the motes and the focused item (at z=250). */
    private void renderCircleForeground(GuiGraphics graphics, float partialTick) {
        for (Mote mote : motes) {
            // Motes fade linearly as life runs out; the position is interpolated with partialTick
            // using the current velocity.
            float fade = (float) mote.life / Math.max(1, mote.maxLife);
            int mx = leftPos + Math.round(mote.x + mote.vx * partialTick);
            int my = topPos + Math.round(mote.y + mote.vy * partialTick);
            graphics.fill(mx, my, mx + mote.size, my + mote.size, withAlpha(mote.color, fade));
        }

        if (focusStack.isEmpty()) return;

        float t = phaseTicks + partialTick;
        float scale = 1F;
        float offsetX = 0F, offsetY = 0F;
        // Idle shows no item; the other phases pick a scale, and SUCCESS may also pick an offset.
        switch (phase) {
            case IDLE -> {
                return;
            }
            case CHARGING -> scale = 0.4F + 0.15F * (float) Math.sin(t * 0.6F);
            case SUCCESS -> {
                // SUCCESS timeline: ticks 0–8 flash and pop to scale 2, ticks 8–20 hold with rays,
                // and ticks 20–28 shrink to 0.6 while moving up to (-77, +154) from the centre on
                // a quadratic ease; the phase ends after tick 28.
                if (t < 8F) {
                    // Materialise: flash, then the item snaps to full size.
                    float flash = 1F - t / 8F;
                    // The flash square's half-size grows from 6 to 32 px while its alpha falls
                    // from 0.55 to 0.
                    int size = Math.round(6 + 26 * (t / 8F));
                    graphics.fill(leftPos + CIRCLE_X - size, topPos + CIRCLE_Y - size,
                            leftPos + CIRCLE_X + size, topPos + CIRCLE_Y + size,
                            withAlpha(0xFF_FF_FF_FF, flash * 0.55F));
                    scale = easeOutBack(t / 8F) * 2F;
                } else if (t < 20F) {
                    // Held up, with radiating beams in the focus colour.
                    scale = 2F + 0.08F * (float) Math.sin(t * 0.5F);
                    renderRays(graphics, t);
                } else {
                    // Shrink while travelling down and to the left.
                    float travel = Math.min(1F, (t - 20F) / 8F);
                    scale = Mth.lerp(travel, 2F, 0.6F);
                    offsetX = Mth.lerp(travel * travel, 0F, -77F);
                    offsetY = Mth.lerp(travel * travel, 0F, 154F);
                }
            }
            // Failure and dissolve shrink the item to nothing by tick 10, starting from 0.6 and
            // 1.4 respectively.
            case FAILURE -> scale = Math.max(0F, 0.6F * (1F - t / 10F));
            case DISSOLVING -> scale = Math.max(0F, 1.4F * (1F - t / 10F));
        }

        if (scale <= 0.01F) return;

        graphics.pose().pushPose();
        // A z of 250 lifts the focused item above the item icons already drawn in the slots and
        // grid.
        graphics.pose().translate(leftPos + CIRCLE_X + offsetX, topPos + CIRCLE_Y + offsetY, 250F);
        graphics.pose().scale(scale, scale, 1F);
        graphics.renderItem(focusStack, -8, -8);
        graphics.pose().popPose();
    }

    /**
     * Eight beams 45° apart, turning 0.12 rad per tick, each made of 2 px dots at radii 14, 17, …,
     * 29 whose alpha fades from 0.6 to about 0.04 at the tip.
     */
    private void renderRays(GuiGraphics graphics, float t) {
        int cx = leftPos + CIRCLE_X;
        int cy = topPos + CIRCLE_Y;
        float angle = t * 0.12F;
        for (int i = 0; i < 8; i++) {
            double a = angle + i * Math.PI / 4.0;
            for (int step = 14; step < 30; step += 3) {
                int px = cx + (int) Math.round(Math.cos(a) * step);
                int py = cy + (int) Math.round(Math.sin(a) * step);
                graphics.fill(px, py, px + 2, py + 2, withAlpha(focusColor, 0.6F * (1F - (step - 14) / 16F)));
            }
        }
    }

    /**
     * Starts at 0, ends at 1 and overshoots 1 on the way, so the item briefly grows past scale 2
     * before settling.
     */
    private static float easeOutBack(float x) {
        float c1 = 1.70158F;
        float c3 = c1 + 1;
        float clamped = Mth.clamp(x, 0F, 1F) - 1F;
        return 1F + c3 * clamped * clamped * clamped + c1 * clamped * clamped;
    }

    // ---- labels & tooltips -----------------------------------------------------------------

    @Override
    protected void renderLabels(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are GUI-relative, unlike renderBg, which adds leftPos and topPos
        // itself.
        graphics.drawString(font, title, 8, 6, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);

        // Magicule readout, right-aligned in the title row.
        Component mp = Component.translatable("trnightmare.material_creation.magicule", compact(currentMagicule()));
        Component max = Component.translatable("trnightmare.material_creation.max_magicule", compact(baseMaxMagicule()));
        // The max readout is right-aligned 8 px from the panel edge, and the current readout sits
        // 6 px to its left.
        int maxX = imageWidth - 8 - font.width(max);
        graphics.drawString(font, max, maxX, 6, 0xFF_FF_8F_8F, false);
        graphics.drawString(font, mp, maxX - 6 - font.width(mp), 6, 0xFF_7F_D4_FF, false);

        // Status line in the well below the grid.
        Component status = statusLine();
        graphics.drawString(font, status, 11, 130, TEXT_DIM, false);
    }

    /**
     * During FAILURE the text reads menu.result() at draw time, so the message always matches the
     * last synced result.
     */
    private Component statusLine() {
        return switch (phase) {
            case SUCCESS -> Component.translatable("trnightmare.material_creation.manifested").withStyle(ChatFormatting.GREEN);
            case FAILURE -> {
                String key = switch (menu.result()) {
                    case NOT_ENOUGH_MAGICULE -> "trnightmare.material_creation.not_enough";
                    case NOT_ENOUGH_MAX_MAGICULE -> "trnightmare.material_creation.not_enough_max";
                    case NOTHING_TO_DISSOLVE -> "trnightmare.material_creation.dissolve_empty";
                    case NOT_BOUND -> "trnightmare.material_creation.dissolve_not_bound";
                    case NO_PRICE_RECORD -> "trnightmare.material_creation.dissolve_no_record";
                    case NOT_IN_CODEX -> "trnightmare.material_creation.dissolve_unknown";
                    default -> "trnightmare.material_creation.failed";
                };
                yield Component.translatable(key).withStyle(ChatFormatting.RED);
            }
            case DISSOLVING -> Component.translatable("trnightmare.material_creation.dissolved").withStyle(ChatFormatting.AQUA);
            // IDLE and CHARGING show the total Codex size, not the filtered count.
            default -> Component.translatable("trnightmare.material_creation.codex_count", menu.entries().size());
        };
    }

    private void renderCellTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int index = entryAt(mouseX, mouseY);
        if (index < 0) return;
        MaterialCreationHelper.Entry entry = menu.entries().get(index);
        ItemStack stack = stackFor(entry);

        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName().copy().withStyle(entry.tier().color()));
        lines.add(entry.tier().displayName());
        // Same affordability rule as the dimming in renderGrid, so a dimmed cell has a red cost
        // line.
        double budget = entry.bound() ? baseMaxMagicule() : currentMagicule();
        ChatFormatting affordable = budget >= entry.costPerItem() ? ChatFormatting.GRAY : ChatFormatting.RED;
        lines.add(Component.translatable(entry.bound() ? "trnightmare.material_creation.cost_bound"
                        : "trnightmare.material_creation.cost", compact(entry.costPerItem()))
                .withStyle(affordable));
        lines.add(Component.translatable("trnightmare.material_creation.bulk_hint").withStyle(ChatFormatting.DARK_GRAY));
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /** Entry under the mouse, in full-index space, or -1. */
    private int entryAt(double mouseX, double mouseY) {
        double gx = mouseX - leftPos - GRID_X;
        double gy = mouseY - topPos - GRID_Y;
        // Includes the 1 px gaps between cells, which count toward the cell to their left or
        // above.
        if (gx < 0 || gy < 0 || gx >= COLUMNS * 18 || gy >= ROWS * 18) {
            return -1;
        }
        int column = (int) (gx / 18);
        int row = (int) (gy / 18);
        // Floors to a cell and adds the scroll: gx 40, gy 20 with scrollRow 2 gives column 2, row
        // 1 and position 3 × 8 + 2 = 26.
        int position = (scrollRow + row) * COLUMNS + column;
        return position < filtered.size() ? filtered.get(position) : -1;
    }

    // ---- input -----------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = entryAt(mouseX, mouseY);
        // Only a left click on a filled cell is consumed; the shift state is passed into the
        // button id built by the menu, and other clicks go to the usual container handling.
        if (index >= 0 && button == 0) {
            sendButton(MaterialManifestationMenu.manifestButton(index, Screen.hasShiftDown()), index);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling reacts only while the pointer is over the left 162 px, the grid and scrollbar
        // columns at any height, and moves one row per notch, clamped.
        if (maxScroll() > 0 && mouseX >= leftPos && mouseX < leftPos + 162) {
            scrollRow = Mth.clamp(scrollRow - (int) Math.signum(scrollY), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key must not close the screen while typing in search.
        if (keyCode != 256 && searchBox != null && searchBox.isFocused()) {
            searchBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ---- data ------------------------------------------------------------------------------

    private double currentMagicule() {
        // Falls back to 0 when there is no client player or no existence data, which makes every
        // unbound entry read as unaffordable.
        if (minecraft == null || minecraft.player == null) return 0;
        IExistence existence = TensuraStorages.getExistenceFrom(minecraft.player);
        return existence == null ? 0 : existence.getMagicule();
    }

    private double baseMaxMagicule() {
        return minecraft == null || minecraft.player == null ? 0 : EnergyHelper.getBaseMaxMagicule(minecraft.player);
    }

    /**
     * Shortens large values to one decimal with a suffix, e.g. 1234567 becomes "1.2M" and 2500
     * becomes "2.5k"; values below 1000 are rounded to whole numbers with the root locale.
     */
    private static String compact(double value) {
        if (value >= 1e12) return String.format(Locale.ROOT, "%.1fT", value / 1e12);
        if (value >= 1e9) return String.format(Locale.ROOT, "%.1fB", value / 1e9);
        if (value >= 1e6) return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        if (value >= 1e3) return String.format(Locale.ROOT, "%.1fk", value / 1e3);
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
