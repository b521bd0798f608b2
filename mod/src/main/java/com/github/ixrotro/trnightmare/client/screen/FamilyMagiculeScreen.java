/*
 * Displays one family's shared-magicule state and lets the local player give or ask for magicule
 * from a chosen member. A FamilySnapshot arrives through the constructor or update, which replaces
 * the member list while keeping the selection by UUID and keeping scroll offsets in range. Mouse
 * handlers change selection, scroll and the provide-hold flag. tick turns that flag into repeated
 * FamilyAction payloads and otherwise sends a periodic refresh. render draws a header, then the
 * members list, the centre panel for the selected member and the stored-totals panel, all through
 * the NightmareFrameKit built in init, so init must run before any rendering.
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

/**
 * Family magicule screen: left column = members with magicule bars, center = selected
 * member (hold-to-provide / request), right column = each member's stored magicule
 * per type (Sentient Being / Carnation).
 */
public class FamilyMagiculeScreen extends Screen implements GuiScaleFit.Sized {
    /**
     * Ten colours passed to every kit draw call; the code reads them only through named accessors
     * such as textMain, warningColor and rowSelected.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF0A0E1C, 0xFF8FE3FF, 0xFFFF9EC7, 0xFF7C8CFF, 0xFFF2F6FF,
            0xFFB9C4DA, 0xFF7D86A0, 0xFF8DF5B5, 0xFFFF8E9E, 0xFFFFD36E);

    private static final int SENTIENT_COLOR = 0xFF8FE3FF;
    private static final int CARNATION_COLOR = 0xFFFF9EC7;
    private static final int MAGICULE_COLOR = 0xFF6FA8FF;

    /**
     * Fixed frame size in GUI units, reported through fitWidth and fitHeight for
     * GuiScaleFit.Sized; every panel position below is derived from it.
     */
    private static final int FRAME_WIDTH = 468;
    private static final int FRAME_HEIGHT = 270;
    private static final int PANEL_TOP = 46;
    private static final int PANEL_HEIGHT = 196;
    /**
     * Three columns fill the frame: 12 margin + 146 list + 8 gap + 136 centre + 8 gap + 146 stored
     * + 12 margin = 468, which is what centerWidth computes.
     */
    private static final int SIDE_WIDTH = 146;
    private static final int GAP = 8;
    private static final int ROW_HEIGHT = 26;
    /**
     * Six member rows of 26 px give 156 px, which equals the scroll bar height PANEL_HEIGHT - 40
     * used in renderMembers.
     */
    private static final int LIST_VISIBLE = 6;
    private static final int STORED_ROW_HEIGHT = 12;
    private static final int STORED_VISIBLE = 9;

    /**
     * While provide is held, a provide action is resent every 10 ticks (twice a second at the
     * usual 20 ticks per second); the provide bar's pulse animation uses the same period.
     */
    private static final int PROVIDE_PULSE_TICKS = 10;
    private static final int REFRESH_TICKS = 20;

    /** Sentinel UUID meaning "no target" for the heartbeat payload. */
    private static final UUID NO_TARGET = new UUID(0L, 0L);

    /**
     * Null until init runs, because it needs the screen's font; render dereferences it without a
     * check.
     */
    private NightmareFrameKit kit;
    private String familyName;
    private List<TrNightmarePayloads.FamilyMember> members;
    /**
     * Kept as a UUID rather than a list index so it survives a snapshot swap that reorders or
     * resizes members; null when no other member exists.
     */
    private @Nullable UUID selected;
    /**
     * First member index shown in the left list; storedStart is the same for the right column, and
     * the two scroll independently.
     */
    private int listStart;
    private int storedStart;
    /**
     * Set by a press on the provide button and cleared by any left release or a row click; tick
     * and render both read it.
     */
    private boolean holdingProvide;
    /**
     * Only ever incremented; it drives the pulse and refresh timing by modulus and feeds the
     * animation time.
     */
    private int ticks;

    /**
     * update runs before init here, so kit is still null, but update itself draws nothing.
     */
    public FamilyMagiculeScreen(TrNightmarePayloads.FamilySnapshot snapshot) {
        super(Component.translatable("trnightmare.family_magicule.title"));
        update(snapshot);
    }

    /**
     * Can be called on an open screen; it swaps the member list in place without reopening the
     * screen.
     */
    public void update(TrNightmarePayloads.FamilySnapshot snapshot) {
        this.familyName = snapshot.familyName();
        this.members = snapshot.members();
        // A selection is kept only if its UUID is still in the new list; otherwise it moves to the
        // first member that is not the local player, or null. A still-present self selection is
        // kept here, and init is what rejects it.
        if (selected == null || members.stream().noneMatch(m -> m.uuid().equals(selected))) {
            this.selected = members.stream()
                    .filter(m -> !isSelf(m))
                    .map(TrNightmarePayloads.FamilyMember::uuid)
                    .findFirst().orElse(null);
        }
        // Keeps the offset in range after the list shrinks, e.g. listStart 4 with 10 members, then
        // 5 members arrive: the maximum becomes max(0, 5 - 6) = 0, so listStart becomes 0.
        this.listStart = Mth.clamp(listStart, 0, Math.max(0, members.size() - LIST_VISIBLE));
        this.storedStart = Mth.clamp(storedStart, 0, Math.max(0, members.size() - STORED_VISIBLE));
    }

    @Override
    protected void init() {
        super.init();
        kit = new NightmareFrameKit(font);
        // Runs on open and on each resize; it drops a missing or self selection, since the local
        // player cannot be targeted.
        TrNightmarePayloads.FamilyMember current = selectedMember();
        if (current == null || isSelf(current)) {
            selected = members.stream()
                    .filter(m -> !isSelf(m))
                    .map(TrNightmarePayloads.FamilyMember::uuid)
                    .findFirst().orElse(null);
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

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Centres the fixed frame; integer division can leave the frame one pixel off centre on odd
     * sizes.
     */
    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_TOP;
    }

    private int leftX() {
        return frameX() + 12;
    }

    private int centerX() {
        return leftX() + SIDE_WIDTH + GAP;
    }

    /**
     * 468 - 24 - 292 - 16 = 136.
     */
    private int centerWidth() {
        return FRAME_WIDTH - 24 - 2 * SIDE_WIDTH - 2 * GAP;
    }

    private int rightX() {
        return frameX() + FRAME_WIDTH - 12 - SIDE_WIDTH;
    }

    private int listRowsY() {
        return panelY() + 26;
    }

    /** { x, y, w, h } of the center hold-to-provide button. */
    private int[] provideButton() {
        // The 34 px height is the click area; drawButton draws only the top 22 px, so the provide
        // hint drawn 25 px below the top also accepts the press.
        return new int[] {centerX() + 12, panelY() + 104, centerWidth() - 24, 34};
    }

    /** { x, y, w, h } of the center request button. */
    private int[] requestButton() {
        // Sits below the provide area (104 + 34 = 138) with an 8 px gap.
        return new int[] {centerX() + 12, panelY() + 146, centerWidth() - 24, 18};
    }

    /**
     * Linear search by UUID; null when nothing is selected or the selected member is no longer in
     * the list.
     */
    private @Nullable TrNightmarePayloads.FamilyMember selectedMember() {
        if (selected == null) {
            return null;
        }
        return members.stream().filter(m -> m.uuid().equals(selected)).findFirst().orElse(null);
    }

    /**
     * Returns false while there is no client player, so every member then counts as targetable if
     * online.
     */
    private boolean isSelf(TrNightmarePayloads.FamilyMember member) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && member.uuid().equals(mc.player.getUUID());
    }

    /**
     * Gates both click actions and the enabled look of both buttons: the member must exist, be
     * online and not be the local player.
     */
    private boolean canTarget(@Nullable TrNightmarePayloads.FamilyMember member) {
        return member != null && member.online() && !isSelf(member);
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // While holding, resend the provide action every pulse; otherwise send a
        // view refresh (action 0, no target) once per second.
        if (holdingProvide && ticks % PROVIDE_PULSE_TICKS == 0 && canTarget(selectedMember())) {
            NightmareNetwork.sendToServer(new TrNightmarePayloads.FamilyAction(1, selected));
        } else if (ticks % REFRESH_TICKS == 0) {
            NightmareNetwork.sendToServer(new TrNightmarePayloads.FamilyAction(0, NO_TARGET));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Row hits are tested first, so a click on a member never also triggers a button, and
            // choosing a row ends any provide hold.
            int row = rowAt(mouseX, mouseY);
            if (row >= 0) {
                selected = members.get(row).uuid();
                holdingProvide = false;
                clickSound();
                return true;
            }
            TrNightmarePayloads.FamilyMember member = selectedMember();
            if (canTarget(member) && inside(provideButton(), mouseX, mouseY)) {
                holdingProvide = true;
                clickSound();
                // Sent at once on press so the first provide does not wait for the next pulse in
                // tick.
                NightmareNetwork.sendToServer(new TrNightmarePayloads.FamilyAction(1, selected));
                return true;
            }
            if (canTarget(member) && inside(requestButton(), mouseX, mouseY)) {
                clickSound();
                // Action 2 is sent once per click with no hold or repeat.
                NightmareNetwork.sendToServer(new TrNightmarePayloads.FamilyAction(2, selected));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // A release anywhere stops the hold, even away from the button, so dragging off the
            // button also ends it.
            holdingProvide = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the sign is used, so each scroll event moves one row whatever its size; it is
        // subtracted, so a positive deltaY moves toward the top of the list.
        int step = (int) Math.signum(deltaY);
        // Hit boxes are the full side panels; scrolling over the centre panel falls through to the
        // default handler.
        if (inside(new int[] {leftX(), panelY(), SIDE_WIDTH, PANEL_HEIGHT}, mouseX, mouseY)) {
            listStart = Mth.clamp(listStart - step, 0, Math.max(0, members.size() - LIST_VISIBLE));
            return true;
        }
        if (inside(new int[] {rightX(), panelY(), SIDE_WIDTH, PANEL_HEIGHT}, mouseX, mouseY)) {
            storedStart = Mth.clamp(storedStart - step, 0, Math.max(0, members.size() - STORED_VISIBLE));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Returns the member index, not the visible row number, or -1 when no row is hit. The width
     * excludes the scroll bar strip, and each row's hit box is 2 px shorter than its pitch, so the
     * gap between rows selects nothing.
     */
    private int rowAt(double mouseX, double mouseY) {
        int x = leftX() + 8;
        int w = SIDE_WIDTH - 22;
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listStart + row;
            if (index >= members.size()) {
                break;
            }
            if (inside(new int[] {x, listRowsY() + row * ROW_HEIGHT, w, ROW_HEIGHT - 2}, mouseX, mouseY)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean inside(int[] r, double x, double y) {
        // Half-open bounds: the left and top edges count, the right and bottom edges do not, so
        // adjacent rectangles never both match.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private static void clickSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * The empty body stops the default background; render draws the kit backdrop instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fractional tick time keeps the backdrop and pulse moving smoothly between ticks.
        float time = ticks + partialTick;
        int fx = frameX();
        int fy = frameY();
        kit.renderBackdrop(graphics, width, height, time, PALETTE, fx, fy, FRAME_WIDTH, FRAME_HEIGHT);
        kit.drawFrame(graphics, fx, fy, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);

        renderHeader(graphics);
        renderMembers(graphics, mouseX, mouseY);
        renderCenter(graphics, mouseX, mouseY, time);
        renderStored(graphics);

        String footer = "Providing draws from your stored Sentient Being / Carnation magicules first, then your own.";
        graphics.drawCenteredString(font, kit.truncateToWidth(footer, FRAME_WIDTH - 24),
                fx + FRAME_WIDTH / 2, fy + FRAME_HEIGHT - 20, PALETTE.textDim());
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics graphics) {
        int fx = frameX();
        int fy = frameY();
        graphics.drawString(font, title.getString().toUpperCase(Locale.ROOT),
                fx + 16, fy + 11, PALETTE.textMain(), false);
        graphics.drawString(font, familyName, fx + 16, fy + 23, PALETTE.textMuted(), false);
        // Counts online members for the header's "n / total online" text.
        long online = members.stream().filter(TrNightmarePayloads.FamilyMember::online).count();
        kit.drawRightAlignedString(graphics, online + " / " + members.size() + " online",
                fx + FRAME_WIDTH - 16, fy + 17, PALETTE.edgeColor());
    }

    private void renderMembers(GuiGraphics graphics, int mouseX, int mouseY) {
        int px = leftX();
        int py = panelY();
        kit.drawPanel(graphics, px, py, SIDE_WIDTH, PANEL_HEIGHT, PALETTE);
        kit.renderPanelHeader(graphics, px, py, SIDE_WIDTH,
                Component.translatable("trnightmare.family_magicule.members").getString(),
                String.valueOf(members.size()), PALETTE);
        int x = px + 8;
        int w = SIDE_WIDTH - 22;
        // Uses the same geometry as click handling, so the highlighted row is the one a click
        // would select.
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listStart + row;
            if (index >= members.size()) {
                break;
            }
            TrNightmarePayloads.FamilyMember m = members.get(index);
            int ry = listRowsY() + row * ROW_HEIGHT;
            kit.drawRow(graphics, x, ry, w, ROW_HEIGHT - 2,
                    m.uuid().equals(selected), index == hovered, PALETTE);
            graphics.fill(x + 6, ry + 6, x + 10, ry + 10,
                    m.online() ? PALETTE.positiveColor() : PALETTE.textDim());
            // Star marks the owner and "(you)" marks the local player.
            String name = (m.owner() ? "★ " : "") + m.name() + (isSelf(m) ? " (you)" : "");
            // Reserves room for the 24 px ASK pill placed at w - 28 when the member is requesting.
            int nameWidth = m.requesting() ? w - 44 : w - 18;
            graphics.drawString(font, kit.truncateToWidth(name, nameWidth),
                    x + 14, ry + 4, m.online() ? PALETTE.textMain() : PALETTE.textMuted(), false);
            if (m.requesting()) {
                kit.drawStatusPill(graphics, x + w - 28, ry + 3, 24, 9, "ASK",
                        NightmareFrameKit.withFixedAlpha(PALETTE.warningColor(), 85),
                        PALETTE.warningColor(), PALETTE.textMain());
            }
            // Online members show a magicule bar; offline members show a label in its place.
            if (m.online()) {
                kit.drawProgressBar(graphics, x + 14, ry + 15, w - 20, 4,
                        ratio(m.magicule(), m.maxMagicule()), MAGICULE_COLOR, PALETTE);
            } else {
                graphics.drawString(font, Component.translatable("trnightmare.family_magicule.offline"),
                        x + 14, ry + 14, PALETTE.textDim(), false);
            }
        }
        kit.drawScrollBar(graphics, px + SIDE_WIDTH - 10, listRowsY(),
                PANEL_HEIGHT - 40, members.size(), LIST_VISIBLE, listStart, PALETTE);
    }

    private void renderCenter(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        int px = centerX();
        int py = panelY();
        int w = centerWidth();
        int cx = px + w / 2;
        kit.drawPanel(graphics, px, py, w, PANEL_HEIGHT, PALETTE);
        TrNightmarePayloads.FamilyMember m = selectedMember();
        // Empty status when no member is selected, otherwise the translated online or offline
        // word.
        String status = m == null ? "" : (!m.online()
                ? Component.translatable("trnightmare.family_magicule.offline").getString()
                : Component.translatable("trnightmare.family_magicule.online").getString());
        kit.renderPanelHeader(graphics, px, py, w,
                Component.translatable("trnightmare.family_magicule.bond").getString(), status, PALETTE);
        if (m == null) {
            graphics.drawCenteredString(font, Component.translatable("trnightmare.family_magicule.select"),
                    cx, py + 80, PALETTE.textMuted());
            return;
        }
        graphics.drawCenteredString(font, kit.truncateToWidth(m.name(), w - 24),
                cx, py + 28, PALETTE.textMain());
        if (m.requesting()) {
            String asking = Component.translatable("trnightmare.family_magicule.is_requesting").getString();
            int pillW = Math.min(w - 24, font.width(asking) + 10);
            kit.drawStatusPill(graphics, cx - pillW / 2, py + 40, pillW, 11, asking,
                    NightmareFrameKit.withFixedAlpha(PALETTE.warningColor(), 80),
                    PALETTE.warningColor(), PALETTE.textMain());
        }
        if (m.online()) {
            kit.drawProgressBar(graphics, px + 12, py + 58, w - 24, 8,
                    ratio(m.magicule(), m.maxMagicule()), MAGICULE_COLOR, PALETTE);
            graphics.drawCenteredString(font, compact(m.magicule()) + " / " + compact(m.maxMagicule()) + " MP",
                    cx, py + 70, PALETTE.edgeColor());
            // Sum of the member's stored Sentient Being and Carnation amounts.
            double pool = m.storedSentient() + m.storedCarnation();
            graphics.drawCenteredString(font, "Stored: " + compact(pool),
                    cx, py + 84, PALETTE.textMuted());
        }

        // An offline or self selection still shows its details, but both buttons draw disabled and
        // never highlight.
        boolean usable = canTarget(m);
        int[] provide = provideButton();
        boolean provideHover = usable && inside(provide, mouseX, mouseY);
        String provideText = Component.translatable(holdingProvide
                ? "trnightmare.family_magicule.providing"
                : "trnightmare.family_magicule.provide").getString();
        kit.drawButton(graphics, provide[0], provide[1], provide[2], 22, usable,
                provideHover || holdingProvide, provideText, PALETTE);
        if (holdingProvide && usable) {
            // Phase runs from 0 to 1 each 10 ticks, e.g. time 23.5 gives 3.5 / 10 = 0.35; with a
            // 112 px button the marker travels 94 px, so it starts at 0.35 * 94 ≈ 33 px from the
            // left edge.
            float phase = (time % PROVIDE_PULSE_TICKS) / PROVIDE_PULSE_TICKS;
            int pulseX = provide[0] + Math.round((provide[2] - 18) * phase);
            graphics.fill(pulseX, provide[1] + 19, pulseX + 18, provide[1] + 21, PALETTE.accentColor());
        }
        graphics.drawCenteredString(font, Component.translatable("trnightmare.family_magicule.provide_hint"),
                cx, provide[1] + 25, PALETTE.textDim());

        int[] request = requestButton();
        boolean requestHover = usable && inside(request, mouseX, mouseY);
        kit.drawButton(graphics, request[0], request[1], request[2], request[3], usable, requestHover,
                Component.translatable("trnightmare.family_magicule.request").getString(), PALETTE);
    }

    /**
     * Shows a scrollable per-member table of stored amounts above a totals row and a two-colour
     * share bar.
     */
    private void renderStored(GuiGraphics graphics) {
        int px = rightX();
        int py = panelY();
        kit.drawPanel(graphics, px, py, SIDE_WIDTH, PANEL_HEIGHT, PALETTE);
        kit.renderPanelHeader(graphics, px, py, SIDE_WIDTH,
                Component.translatable("trnightmare.family_magicule.stored").getString(), null, PALETTE);
        int nameX = px + 10;
        int sbRight = px + SIDE_WIDTH - 50;
        int carnRight = px + SIDE_WIDTH - 14;
        int y = py + 24;
        kit.drawRightAlignedString(graphics, "SB", sbRight, y, SENTIENT_COLOR);
        kit.drawRightAlignedString(graphics, "Carn", carnRight, y, CARNATION_COLOR);
        graphics.fill(px + 8, y + 10, px + SIDE_WIDTH - 8, y + 11, PALETTE.secondaryDivider());
        y += 14;

        // Totals cover every member, including rows scrolled out of view and offline members whose
        // rows show "-".
        double totalSentient = 0;
        double totalCarnation = 0;
        for (TrNightmarePayloads.FamilyMember m : members) {
            totalSentient += m.storedSentient();
            totalCarnation += m.storedCarnation();
        }

        for (int row = 0; row < STORED_VISIBLE; row++) {
            int index = storedStart + row;
            if (index >= members.size()) {
                break;
            }
            TrNightmarePayloads.FamilyMember m = members.get(index);
            int rowY = y + row * STORED_ROW_HEIGHT;
            if (m.uuid().equals(selected)) {
                graphics.fill(px + 6, rowY - 2, px + SIDE_WIDTH - 6, rowY + STORED_ROW_HEIGHT - 2,
                        PALETTE.rowSelected());
            }
            // Names get sbRight - nameX - 30 = 56 px, leaving room for the right-aligned SB
            // figure.
            graphics.drawString(font, kit.truncateToWidth(m.name(), sbRight - nameX - 30),
                    nameX, rowY, m.online() ? PALETTE.textMain() : PALETTE.textMuted(), false);
            kit.drawRightAlignedString(graphics, m.online() ? compact(m.storedSentient()) : "-",
                    sbRight, rowY, m.online() ? SENTIENT_COLOR : PALETTE.textDim());
            kit.drawRightAlignedString(graphics, m.online() ? compact(m.storedCarnation()) : "-",
                    carnRight, rowY, m.online() ? CARNATION_COLOR : PALETTE.textDim());
        }

        int totalY = py + PANEL_HEIGHT - 34;
        graphics.fill(px + 8, totalY - 4, px + SIDE_WIDTH - 8, totalY - 3, PALETTE.divider());
        graphics.drawString(font, Component.translatable("trnightmare.family_magicule.total"),
                nameX, totalY, PALETTE.textMain(), false);
        kit.drawRightAlignedString(graphics, compact(totalSentient), sbRight, totalY, SENTIENT_COLOR);
        kit.drawRightAlignedString(graphics, compact(totalCarnation), carnRight, totalY, CARNATION_COLOR);
        double total = totalSentient + totalCarnation;
        // Share of the total that is Sentient Being, e.g. 300 and 100 give 0.75, so 0.75 * 126 ≈
        // 95 px of the bar are overlaid; 0 when nothing is stored.
        float sentientShare = total <= 0 ? 0.0F : (float) (totalSentient / total);
        int barX = px + 10;
        int barW = SIDE_WIDTH - 20;
        int barY = totalY + 13;
        // Whole bar is the carnation color; overlay the sentient share.
        kit.drawProgressBar(graphics, barX, barY, barW, 6,
                total <= 0 ? 0.0F : 1.0F, CARNATION_COLOR, PALETTE);
        // Skipped at zero so no zero-width fill is drawn.
        if (sentientShare > 0) {
            graphics.fill(barX, barY + 1, barX + Math.round(barW * sentientShare), barY + 5, SENTIENT_COLOR);
        }
    }

    private static float ratio(double value, double max) {
        // Guards against division by zero and clamps, e.g. 50 / 200 gives 0.25 and 300 / 200 gives
        // 1.0; a max of 0 or less gives 0.
        return max <= 0 ? 0.0F : (float) Mth.clamp(value / max, 0.0, 1.0);
    }

    private static String compact(double value) {
        // One decimal with a suffix from one thousand up, e.g. 1500 becomes "1.5k" and 2,345,678
        // becomes "2.3M"; smaller values are cast to long, so 42.9 shows as "42".
        if (value >= 1_000_000_000) {
            return String.format(java.util.Locale.ROOT, "%.1fB", value / 1_000_000_000.0);
        }
        if (value >= 1_000_000) {
            return String.format(java.util.Locale.ROOT, "%.1fM", value / 1_000_000.0);
        }
        if (value >= 1_000) {
            return String.format(java.util.Locale.ROOT, "%.1fk", value / 1_000.0);
        }
        return String.valueOf((long) value);
    }
}
