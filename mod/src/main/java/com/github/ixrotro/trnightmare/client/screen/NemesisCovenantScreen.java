/*
 * Shows a server-sent snapshot of the nemesis covenant and turns clicks into action packets. open
 * either builds the screen or passes the new snapshot to the one already showing. That screen's
 * update keeps the same member selected by id and resets the reject confirmation. render and
 * mouseClicked each recompute the same layout from left() and top(), so an offset changed in one
 * must change in the other. Three actions go back to the server: 0 summons and closes the screen,
 * 1 rejects after a second confirming click, and 2 bestows the clicked skill.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.NemesisCovenantSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.NemesisCovenantActionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.text.DecimalFormat;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The nemesis covenant menu: a roster of covenant members on the left and, for the selected
 * one, summon and reject buttons plus a scrollable list of skills to bestow on the right.
 * The header shows the member count against the cap and the available magicule.
 */
public class NemesisCovenantScreen extends Screen {

    private static final int W = 340;
    private static final int H = 214;
    /**
     * Heights in pixels of a roster row and a skill row, and how many skill rows the visible list
     * holds.
     */
    private static final int ROW = 17, SKILL_ROW = 12, SKILL_ROWS = 8;

    private static final int BACK = 0xF0070912;
    private static final int PANEL = 0xE00D1224, EDGE = 0xFF2C47C9, SUPPORT = 0xFF141C46;
    private static final int ROW_IDLE = 0xC0101630, ROW_HOVER = 0xD01B2A66, ROW_SELECTED = 0xE02C3F9A;
    private static final int TEXT = 0xFFE4E9FF, MUTED = 0xFF8C96C8;
    private static final int GOOD = 0xFF7FD6FF, BAD = 0xFFFF6B7A;

    /**
     * Formats whole numbers with grouping separators and no decimals, for magicule and skill
     * costs.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");

    /**
     * Replaced on each update. selected indexes into its member list, and skillScroll is the index
     * of the first skill row shown.
     */
    private NemesisCovenantSnapshotPacket data;
    private int selected;
    private int skillScroll;
    /**
     * Set by a first click on reject, and cleared by a selection change, a new snapshot or a
     * confirmed reject. The reject label switches while it is set.
     */
    private boolean confirmReject;

    private NemesisCovenantScreen(NemesisCovenantSnapshotPacket data) {
        super(Component.translatable("trnightmare.nemesis.menu.title"));
        this.data = data;
    }

    public static void open(NemesisCovenantSnapshotPacket data) {
        Minecraft mc = Minecraft.getInstance();
        // Reusing the open screen keeps its scroll position and lets update carry the selection
        // across refreshes.
        if (mc.screen instanceof NemesisCovenantScreen existing) {
            existing.update(data);
        } else {
            mc.setScreen(new NemesisCovenantScreen(data));
        }
    }

    private void update(NemesisCovenantSnapshotPacket data) {
        // The held id must be read from the old snapshot before data is replaced.
        UUID held = member() == null ? null : member().id();
        this.data = data;
        this.selected = 0;
        if (held != null) {
            // Falls back to index 0 if the held member is gone. For example, a member at index 3
            // who moves to index 1 in the new snapshot stays selected at 1.
            for (int i = 0; i < data.members().size(); i++) {
                if (data.members().get(i).id().equals(held)) this.selected = i;
            }
        }
        // Keeps the list from scrolling past the end when the skills shrink. With 12 skills the
        // limit is 12 - 8 = 4, and with 8 or fewer it is 0.
        this.skillScroll = Mth.clamp(this.skillScroll, 0, Math.max(0, data.skills().size() - SKILL_ROWS));
        this.confirmReject = false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private @Nullable NemesisCovenantSnapshotPacket.MemberView member() {
        if (this.data.members().isEmpty()) return null;
        // Clamping lets a stale selected index still resolve to a real member.
        return this.data.members().get(Mth.clamp(this.selected, 0, this.data.members().size() - 1));
    }

    private int left() {
        return (this.width - W) / 2;
    }

    private int top() {
        return (this.height - H) / 2;
    }

    /** A skill id becomes its translated name; an id that doesn't resolve is shown raw. */
    private static Component skillName(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        // skill is null when the id doesn't parse or when the registry lookup returns null, and
        // both cases fall back to the raw id text.
        ManasSkill skill = location == null ? null : SkillAPI.getSkillRegistry().get(location);
        return skill == null ? Component.literal(id) : skill.getName();
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges count as outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Filled box with a one-pixel rule. */
    private void box(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + h, color);
        // The top and bottom rules use EDGE. The side rules in SUPPORT are drawn last, so they
        // cover the corner pixels.
        g.fill(x, y, x + w, y + 1, EDGE);
        g.fill(x, y + h - 1, x + w, y + h, EDGE);
        g.fill(x, y, x + 1, y + h, SUPPORT);
        g.fill(x + w - 1, y, x + w, y + h, SUPPORT);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean active, boolean hover, int color) {
        // An inactive button gets a grey fill and MUTED text, and its hover state is ignored.
        box(g, x, y, w, h, !active ? 0x8A353A45 : hover ? ROW_HOVER : ROW_IDLE);
        // The label sits (h - 8) / 2 pixels down, which is 3 for the 14-pixel buttons.
        g.drawCenteredString(this.font, label, x + w / 2, y + (h - 8) / 2, active ? color : MUTED);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Replaces the default background with a single translucent full-screen tint.
        g.fill(0, 0, this.width, this.height, 0x9A02030A);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // super.render paints the background first, so the panels below draw over it.
        super.render(g, mouseX, mouseY, partial);
        int x = left(), y = top();
        // A faint halo 3 pixels outside the main box.
        g.fill(x - 3, y - 3, x + W + 3, y + H + 3, 0x222C47C9);
        box(g, x, y, W, H, BACK);

        // Title row.
        g.fill(x + 8, y + 22, x + W - 8, y + 23, EDGE);
        // View 1 is the summon view.
        boolean menu = this.data.view() == 1;
        // Both title keys receive the member count and the cap as arguments.
        String title = Component.translatable(menu ? "trnightmare.nemesis.menu.title.summon" : "trnightmare.nemesis.menu.title",
                this.data.members().size(), this.data.cap()).getString();
        g.drawString(this.font, title, x + 10, y + 8, TEXT, false);
        String magicule = Component.translatable("trnightmare.nemesis.menu.magicule", NUMBER.format(this.data.magicule())).getString();
        g.drawString(this.font, magicule, x + W - 10 - this.font.width(magicule), y + 8, GOOD, false);

        // --- Left column: the covenant roster. ---
        int lx = x + 8, ly = y + 28, lw = 150;
        // The panel fits exactly 10 rows plus 2 pixels of padding top and bottom: 17 * 10 + 4 =
        // 174.
        box(g, lx, ly, lw, ROW * 10 + 4, PANEL);
        if (this.data.members().isEmpty()) {
            g.drawWordWrap(this.font, Component.translatable("trnightmare.nemesis.menu.empty"), lx + 6, ly + 8, lw - 12, MUTED);
        }
        // Members past the tenth are neither drawn nor clickable, because the roster does not
        // scroll.
        for (int i = 0; i < this.data.members().size() && i < 10; i++) {
            var m = this.data.members().get(i);
            int ry = ly + 2 + i * ROW;
            boolean hover = over(mouseX, mouseY, lx + 2, ry, lw - 4, ROW - 1);
            // Selection outranks hover in the row colour.
            g.fill(lx + 2, ry, lx + lw - 2, ry + ROW - 1, i == this.selected ? ROW_SELECTED : hover ? ROW_HOVER : ROW_IDLE);
            // A 2-pixel stripe marks whether the member is present.
            g.fill(lx + 2, ry, lx + 4, ry + ROW - 1, m.present() ? GOOD : MUTED);
            // Names are cut to 110 pixels so they stay clear of the bestowed count on the right.
            g.drawString(this.font, this.font.plainSubstrByWidth(m.name(), lw - 40), lx + 8, ry + 4, m.present() ? TEXT : MUTED, false);
            String count = m.bestowed().size() + "/" + this.data.maxBestow();
            g.drawString(this.font, count, lx + lw - 6 - this.font.width(count), ry + 4, MUTED, false);
        }

        // --- Right column: the selected nemesis. ---
        int rx = x + 166, ry = y + 28, rw = W - 174;
        // rw is 340 - 174 = 166 pixels, and rx leaves an 8-pixel gap after the 150-wide roster.
        box(g, rx, ry, rw, 178, PANEL);
        var member = member();
        if (member == null) {
            g.drawWordWrap(this.font, Component.translatable("trnightmare.nemesis.menu.hint"), rx + 6, ry + 8, rw - 12, MUTED);
            // With no member, the right panel shows only the hint and nothing below is drawn.
            return;
        }
        g.drawString(this.font, this.font.plainSubstrByWidth(member.name(), rw - 12), rx + 6, ry + 6, TEXT, false);
        // Player takes precedence over temporary, and any other member is shown as bound.
        String kind = Component.translatable(member.player() ? "trnightmare.nemesis.menu.kind.player"
                : member.temporary() ? "trnightmare.nemesis.menu.kind.temporary" : "trnightmare.nemesis.menu.kind.bound").getString();
        g.drawString(this.font, kind, rx + 6, ry + 17, MUTED, false);
        ResourceLocation dim = ResourceLocation.tryParse(member.dimension());
        String where = Component.translatable(member.present() ? "trnightmare.nemesis.menu.present" : "trnightmare.nemesis.menu.absent",
                dim == null ? member.dimension() : dim.getPath()).getString();
        g.drawString(this.font, this.font.plainSubstrByWidth(where, rw - 12), rx + 6, ry + 27, member.present() ? GOOD : MUTED, false);

        // Summon / reject.
        int by = ry + 40, bw = (rw - 12 - 6) / 2;
        // Both buttons are (166 - 18) / 2 = 74 pixels wide with a 6-pixel gap, and mouseClicked
        // repeats these offsets. The summon label turns GOOD in the summon view.
        button(g, rx + 6, by, bw, 14, Component.translatable("trnightmare.nemesis.menu.summon").getString(), true,
                over(mouseX, mouseY, rx + 6, by, bw, 14), menu ? GOOD : TEXT);
        button(g, rx + 12 + bw, by, bw, 14,
                Component.translatable(this.confirmReject ? "trnightmare.nemesis.menu.reject.confirm" : "trnightmare.nemesis.menu.reject").getString(),
                true, over(mouseX, mouseY, rx + 12 + bw, by, bw, 14), BAD);

        // Skill list to bestow.
        int sy = by + 22;
        String header = Component.translatable("trnightmare.nemesis.menu.bestow", member.bestowed().size(), this.data.maxBestow()).getString();
        g.drawString(this.font, header, rx + 6, sy, TEXT, false);
        // skillTop works out to by + 34, the value mouseClicked hard-codes for the first skill
        // row.
        int skillTop = sy + 12;
        // Once the member holds maxBestow skills, no row highlights and mouseClicked ignores the
        // whole list.
        boolean skillsFull = member.bestowed().size() >= this.data.maxBestow();
        if (this.data.skills().isEmpty()) {
            g.drawString(this.font, Component.translatable("trnightmare.nemesis.menu.no_skills").getString(), rx + 6, skillTop + 2, MUTED, false);
        }
        for (int i = 0; i < SKILL_ROWS; i++) {
            // Shows skills skillScroll through skillScroll + 7, stopping early when the list runs
            // out.
            int index = this.skillScroll + i;
            if (index >= this.data.skills().size()) break;
            var skill = this.data.skills().get(index);
            int skillY = skillTop + i * SKILL_ROW;
            // Skills already bestowed are drawn in GOOD and never highlight or accept a click.
            boolean bestowed = member.bestowed().contains(skill.id());
            boolean hover = !skillsFull && !bestowed && over(mouseX, mouseY, rx + 4, skillY, rw - 8, SKILL_ROW - 1);
            g.fill(rx + 4, skillY, rx + rw - 4, skillY + SKILL_ROW - 1, hover ? ROW_HOVER : ROW_IDLE);
            // A cost above the available magicule is drawn in the warning colour but stays clickable.
            String cost = NUMBER.format(skill.cost());
            // The name gets whatever width remains after the cost text, the 7-pixel margins on
            // each side and a small gap.
            int nameWidth = rw - 18 - this.font.width(cost);
            g.drawString(this.font, this.font.plainSubstrByWidth(skillName(skill.id()).getString(), nameWidth), rx + 7, skillY + 2,
                    bestowed ? GOOD : skillsFull ? MUTED : TEXT, false);
            g.drawString(this.font, cost, rx + rw - 7 - this.font.width(cost), skillY + 2,
                    skill.cost() > this.data.magicule() ? BAD : MUTED, false);
        }
        // Scroll cue: a thin track beside the list when it outruns the panel.
        if (this.data.skills().size() > SKILL_ROWS) {
            // The thumb's height is the visible share of the track, with a minimum of 10: with 16
            // skills that is 96 * 8 / 16 = 48. Its offset scales skillScroll over the 8 possible
            // steps, so at scroll 8 the thumb sits at trackY + 48, flush with the bottom.
            int trackX = rx + rw - 3, trackY = skillTop, trackHeight = SKILL_ROWS * SKILL_ROW;
            int thumbHeight = Math.max(10, trackHeight * SKILL_ROWS / this.data.skills().size());
            int thumbY = trackY + (trackHeight - thumbHeight) * this.skillScroll / Math.max(1, this.data.skills().size() - SKILL_ROWS);
            g.fill(trackX, trackY, trackX + 2, trackY + trackHeight, 0xB0141823);
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumbHeight, EDGE);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here, and other buttons go to super.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int x = left(), y = top();
        int lx = x + 8, ly = y + 28;
        // Roster rows.
        for (int i = 0; i < this.data.members().size() && i < 10; i++) {
            // 150 repeats the roster width lw from render.
            if (over(mouseX, mouseY, lx + 2, ly + 2 + i * ROW, 150 - 4, ROW - 1)) {
                // Clicking the row that is already selected still consumes the click but plays no
                // sound.
                if (this.selected != i) {
                    this.selected = i;
                    this.confirmReject = false;
                    click();
                }
                return true;
            }
        }
        var member = member();
        if (member == null) return super.mouseClicked(mouseX, mouseY, button);
        int rx = x + 166, ry = y + 28, rw = W - 174;
        int by = ry + 40, bw = (rw - 12 - 6) / 2;
        if (over(mouseX, mouseY, rx + 6, by, bw, 14)) {
            click();
            // Action 0: summon.
            NightmareNetwork.sendToServer(new NemesisCovenantActionPacket(0, member.id(), ""));
            // Summon closes the menu right after sending its packet.
            onClose();
            return true;
        }
        if (over(mouseX, mouseY, rx + 12 + bw, by, bw, 14)) {
            click();
            // The first click only arms the confirmation. The packet goes out on the second click,
            // and the screen stays open.
            if (!this.confirmReject) {
                this.confirmReject = true;
                return true;
            }
            this.confirmReject = false;
            // Action 1: reject.
            NightmareNetwork.sendToServer(new NemesisCovenantActionPacket(1, member.id(), ""));
            return true;
        }
        // Skill list: clicking a skill bestows it.
        int skillTop = by + 34;
        // The same full check as render, so a full member's skill rows do nothing when clicked.
        if (member.bestowed().size() < this.data.maxBestow()) {
            for (int i = 0; i < SKILL_ROWS; i++) {
                int index = this.skillScroll + i;
                if (index >= this.data.skills().size()) break;
                var skill = this.data.skills().get(index);
                if (member.bestowed().contains(skill.id())) continue;
                if (over(mouseX, mouseY, rx + 4, skillTop + i * SKILL_ROW, rw - 8, SKILL_ROW - 1)) {
                    click();
                    // Action 2: bestow the skill.
                    NightmareNetwork.sendToServer(new NemesisCovenantActionPacket(2, member.id(), skill.id()));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, this.data.skills().size() - SKILL_ROWS);
        // When the list fits, max is 0 and the event passes to super.
        if (max <= 0 || scrollY == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // signum cuts any delta to one row per event, and scrolling up moves toward the top of the
        // list.
        this.skillScroll = Mth.clamp(this.skillScroll - (int) Math.signum(scrollY), 0, max);
        return true;
    }

    private void click() {
        // The UI click sound shared by roster, button and skill clicks.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
