/*
 * Renders a server-sent NBT snapshot of a demon legion and turns clicks into action packets for
 * the server. Snapshots reach the screen through receive, and accept swaps in the data, rebuilds
 * the timed notice and repairs the selection. Each render clears and refills the hit list and
 * tooltip, and mouseClicked tests clicks against the controls drawn in the latest frame. Apart
 * from the selection and the scroll offsets, what the screen shows comes from the latest snapshot.
 * Layout fields written in init and renderDetails are read back by mouseScrolled to decide which
 * list the wheel moves.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon.GoeticRank;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.KeyOfDemonsSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.KeyOfDemonsActionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The Key of Demons GUI — a two-pane view.
 *
 * <p>Left: the legion, listed with each member's presence state and its current Goetic rank.
 * Right: the selected member's details, the summon/store/forget actions, the rank buttons
 * (the current rank is shown as a pill), a revoke button, and the teachable spells.
 */
public class KeyOfDemonsScreen extends Screen {

    /**
     * Colours for every kit draw call; tooltip styles read PALETTE directly rather than the pal
     * parameter passed to the render methods.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF1A0A0C,
            0xFFE0B860,
            0xFF7A1F2B,
            0xFFB0485A,
            0xFFFFF4E0,
            0xFFE0CDB0,
            0xFF9A8670,
            0xFFA6F0C8,
            0xFFFF8E9E,
            0xFFFFD27D);

    /**
     * Row pitch of the member list; rows are drawn two pixels shorter, which leaves a gap between
     * them.
     */
    private static final int ROW_H = 24;
    private static final int SPELL_H = 18;
    /**
     * Width of the left pane, also used by renderDetails to place the right pane and by
     * mouseScrolled to detect the list area.
     */
    private static final int LIST_W = 150;

    /**
     * Latest snapshot, read on every frame; accept replaces it as a whole, and the keys read are
     * members, stored, maxStored, seal, spells and notice.
     */
    private CompoundTag data;

    /** Which demon the right pane shows. */
    private String selected = "";
    /**
     * Index of the first visible row; mouseScrolled only bounds it below by zero, and the upper
     * bound is applied during the next render.
     */
    private int memberScroll;
    private int spellScroll;

    /**
     * Counts client ticks while open; drives the refresh timer and the backdrop animation.
     */
    private int ticks;
    private Component notice;
    private boolean noticeGood;
    /**
     * Countdown for the notice line, set to 100 ticks, which is five seconds at the game's 20
     * ticks per second.
     */
    private int noticeTicks;

    /**
     * Built in init from the screen font.
     */
    private NightmareFrameKit kit;
    /**
     * Clickable areas in draw order; mouseClicked takes the first one that contains the pointer.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Negative so it cannot clash with the action codes sent to the server: 0 refresh, 1 store, 2
     * summon, 3 rank or revoke, 4 teach, 5 forget.
     */
    private static final int SELECT = -10;
    /**
     * The value is a rank id for rank buttons or a spell id for teach buttons, and empty
     * otherwise; revoke shares action 3 but carries an empty value.
     */
    private record Hit(int x, int y, int w, int h, int action, String id, String value, boolean enabled) {}
    /**
     * Set by whichever control is hovered during render and drawn last so it sits above everything
     * else.
     */
    private List<Component> tooltip;

    private int frameX, frameY, frameW, frameH;
    private int bodyY, bodyH;
    /**
     * Spell list bounds, written in renderDetails; spellH is zero when no member is selected,
     * which turns off wheel input for that list.
     */
    private int spellX, spellY, spellW, spellH;

    public KeyOfDemonsScreen(CompoundTag data) {
        super(Component.translatable("trnightmare.solomon.key.title"));
        // Runs before init, so only data and selection are set here; layout waits for init.
        accept(data);
    }

    /** Routes a fresh snapshot into the open screen instead of stacking a new one. */
    public static void receive(KeyOfDemonsSnapshotPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // An open screen is refreshed in place and keeps its selection and scroll offsets.
        if (mc.screen instanceof KeyOfDemonsScreen screen) {
            screen.accept(packet.data());
        } else if (packet.open()) {
            mc.setScreen(new KeyOfDemonsScreen(packet.data()));
        }
    }

    private void accept(CompoundTag data) {
        this.data = data;
        // Without a notice in the snapshot, the earlier notice keeps counting down rather than
        // being cleared.
        if (data.contains("notice", Tag.TAG_COMPOUND)) {
            CompoundTag n = data.getCompound("notice");
            ListTag rawArgs = n.getList("args", Tag.TAG_STRING);
            Object[] args = new Object[rawArgs.size()];
            for (int i = 0; i < rawArgs.size(); i++) {
                // Each raw argument is turned into a component before being passed to the
                // translatable key.
                args[i] = argument(rawArgs.getString(i));
            }
            this.notice = Component.translatable(n.getString("key"), args);
            this.noticeGood = n.getBoolean("good");
            this.noticeTicks = 100;
        }
        // A selection that no longer exists falls back to the first member.
        if (find(selected) == null) {
            ListTag members = members();
            // An empty legion leaves the selection empty, so find returns null and the right pane
            // shows the select prompt.
            selected = members.isEmpty() ? "" : members.getCompound(0).getString("id");
            // The spell offset belonged to the old member, so it is reset.
            spellScroll = 0;
        }
    }

    /** {@code #key:} arguments become translatables, {@code #skill:} arguments skill names, the rest literals. */
    private static Component argument(String raw) {
        // For example "#key:a.b" becomes the translatable key a.b, and an unregistered "#skill:"
        // id is shown as its raw text by skillName.
        if (raw.startsWith("#key:")) {
            return Component.translatable(raw.substring("#key:".length()));
        }
        if (raw.startsWith("#skill:")) {
            return skillName(raw.substring("#skill:".length()));
        }
        return Component.literal(raw);
    }

    @Override
    protected void init() {
        this.kit = new NightmareFrameKit(this.font);
        // The frame keeps a 20-pixel margin on each side, capped at 460 by 270; a 400-wide window
        // gives frameW 360 and frameX 20.
        this.frameW = Math.min(this.width - 40, 460);
        this.frameH = Math.min(this.height - 40, 270);
        this.frameX = (this.width - this.frameW) / 2;
        this.frameY = (this.height - this.frameH) / 2;
        // 46 pixels leave room for the title at +12 and the status line at +25; bodyH also keeps a
        // 10-pixel bottom margin.
        this.bodyY = this.frameY + 46;
        this.bodyH = this.frameH - 46 - 10;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }

    @Override
    public void tick() {
        this.ticks++;
        if (this.noticeTicks > 0) this.noticeTicks--;
        // Request a fresh snapshot every 20 ticks while the screen is open.
        if (this.ticks % 20 == 0) {
            // Action 0 with empty id and value is the refresh request; the first one goes out on
            // the 20th tick after opening.
            NightmareNetwork.sendToServer(new KeyOfDemonsActionPacket(0, "", ""));
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No vanilla background is drawn behind the frame.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        AbstractNightmareFrameScreen.UiPalette pal = PALETTE;
        // Cleared first so that areas from the previous frame, such as scrolled-away rows, cannot
        // receive clicks.
        this.hits.clear();
        this.tooltip = null;
        this.kit.renderBackdrop(graphics, this.width, this.height, this.ticks + partialTick, pal,
                this.frameX, this.frameY, this.frameW, this.frameH);
        this.kit.drawFrame(graphics, this.frameX, this.frameY, this.frameW, this.frameH, pal);
        graphics.drawString(this.font, this.title, this.frameX + 12, this.frameY + 12, pal.textMain(), false);

        String stored = tr("trnightmare.solomon.key.stored_count", this.data.getInt("stored"), this.data.getInt("maxStored"));
        this.kit.drawRightAlignedString(graphics, stored, this.frameX + this.frameW - 12, this.frameY + 12, pal.textMuted());

        String line;
        int color;
        // Priority: a live notice, then the seal text, then the default hint.
        if (this.noticeTicks > 0 && this.notice != null) {
            line = this.notice.getString();
            color = this.noticeGood ? pal.positiveColor() : pal.negativeColor();
        } else if (!this.data.getString("seal").isEmpty()) {
            line = tr("trnightmare.solomon.key.seal", this.data.getString("seal"));
            color = pal.warningColor();
        } else {
            line = tr("trnightmare.solomon.key.hint");
            color = pal.textDim();
        }
        // Truncated to the frame width less 12 pixels of padding on each side.
        graphics.drawString(this.font, this.kit.truncateToWidth(line, this.frameW - 24),
                this.frameX + 12, this.frameY + 25, color, false);

        renderMembers(graphics, pal, mouseX, mouseY);
        renderDetails(graphics, pal, mouseX, mouseY);

        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip is not covered.
        if (this.tooltip != null) {
            graphics.renderComponentTooltip(this.font, this.tooltip, mouseX, mouseY);
        }
    }

    private void renderMembers(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int mouseX, int mouseY) {
        int x = this.frameX + 12;
        int y = this.bodyY;
        int w = LIST_W;
        int h = this.bodyH;
        this.kit.drawPanel(graphics, x, y, w, h, pal);
        ListTag members = members();
        graphics.drawString(this.font, tr("trnightmare.solomon.key.legion", members.size()), x + 8, y + 7, pal.textMain(), false);

        int listY = y + 20;
        int listH = h - 24;
        // With a 270-high frame, bodyH is 214, listH is 190 and rows is 7, so a 10-member legion
        // can scroll up to offset 3.
        int rows = Math.max(1, listH / ROW_H);
        this.memberScroll = Mth.clamp(this.memberScroll, 0, Math.max(0, members.size() - rows));
        if (members.isEmpty()) {
            int ty = listY + 6;
            for (String part : this.kit.wrapPlainText(tr("trnightmare.solomon.key.empty"), w - 16)) {
                graphics.drawString(this.font, part, x + 8, ty, pal.textDim(), false);
                ty += 10;
            }
        }
        for (int i = 0; i < rows && i + this.memberScroll < members.size(); i++) {
            CompoundTag row = members.getCompound(i + this.memberScroll);
            String id = row.getString("id");
            int ry = listY + i * ROW_H;
            // 14 pixels are kept clear on the right for the scroll bar at x + w - 8.
            int rw = w - 14;
            boolean hover = inside(mouseX, mouseY, x + 4, ry, rw, ROW_H - 2);
            this.kit.drawRow(graphics, x + 4, ry, rw, ROW_H - 2, id.equals(this.selected), hover, pal);
            graphics.drawString(this.font, this.kit.truncateToWidth(row.getString("name"), rw - 10), x + 9, ry + 3, pal.textMain(), false);

            String sub = stateLabel(row.getInt("state"));
            GoeticRank rank = GoeticRank.byId(row.getString("rank"));
            // When byId gives null for the stored rank, the row shows only the state.
            if (rank != null) {
                sub += "  ·  " + tr(rank.langKey());
            }
            graphics.drawString(this.font, this.kit.truncateToWidth(sub, rw - 10), x + 9, ry + 13, stateColor(row.getInt("state"), pal), false);
            // Only visible rows get hit areas, so scrolled-off members cannot be clicked.
            this.hits.add(new Hit(x + 4, ry, rw, ROW_H - 2, SELECT, id, "", true));
        }
        this.kit.drawScrollBar(graphics, x + w - 8, listY, listH - 2, members.size(), rows, this.memberScroll, pal);
    }

    private void renderDetails(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int mouseX, int mouseY) {
        // The right pane starts 8 pixels after the list and ends 12 pixels inside the frame; at
        // full size its width is 278.
        int x = this.frameX + 12 + LIST_W + 8;
        int w = this.frameX + this.frameW - 12 - x;
        int y = this.bodyY;
        int h = this.bodyH;
        this.kit.drawPanel(graphics, x, y, w, h, pal);

        CompoundTag member = find(this.selected);
        if (member == null) {
            graphics.drawCenteredString(this.font, tr("trnightmare.solomon.key.select"), x + w / 2, y + h / 2 - 4, pal.textDim());
            // Zeroed so mouseScrolled ignores the spell area while nothing is selected.
            this.spellH = 0;
            return;
        }
        String id = member.getString("id");
        int state = member.getInt("state");
        // State 0 is present, 1 is stored, and any other value is shown as absent.
        boolean present = state == 0;
        boolean player = member.getBoolean("player");
        String rankId = member.getString("rank");
        GoeticRank current = GoeticRank.byId(rankId);

        this.kit.renderPanelHeader(graphics, x, y - 1, w, member.getString("name"),
                stateLabel(state), pal);
        int cy = y + 22;

        // Species, plus EP while the demon is present.
        String kind = player ? tr("trnightmare.solomon.key.player") : entityName(member.getString("type"));
        if (present) {
            kind += "  ·  EP " + compact(member.getDouble("ep"));
        }
        graphics.drawString(this.font, this.kit.truncateToWidth(kind, w - 16), x + 8, cy, pal.textMuted(), false);
        cy += 11;

        String rankLine = current == null
                ? tr("trnightmare.solomon.key.unranked")
                : tr("trnightmare.solomon.key.rank", tr(current.langKey()));
        graphics.drawString(this.font, this.kit.truncateToWidth(rankLine, w - 16), x + 8, cy,
                current == null ? pal.textDim() : pal.edgeColor(), false);
        cy += 13;

        // Lifecycle actions. Storing is only offered for present non-player demons with free room.
        int bw = (w - 16 - 8) / 3;
        boolean canStore = present && !player && this.data.getInt("stored") < this.data.getInt("maxStored");
        // Summon (action 2) is enabled unless the state is 2, and forget (action 5) unless the
        // demon is stored.
        drawButton(graphics, pal, x + 8, cy, bw, tr("trnightmare.solomon.key.summon"),
                2, id, "", state != 2,
                mouseX, mouseY, tr(player ? "trnightmare.solomon.key.summon.player" : "trnightmare.solomon.key.summon.desc"));
        drawButton(graphics, pal, x + 8 + bw + 4, cy, bw, tr("trnightmare.solomon.key.store"),
                1, id, "", canStore, mouseX, mouseY,
                tr(player ? "trnightmare.solomon.key.store.player" : "trnightmare.solomon.key.store.desc"));
        drawButton(graphics, pal, x + 8 + 2 * (bw + 4), cy, bw, tr("trnightmare.solomon.key.forget"),
                5, id, "", state != 1,
                mouseX, mouseY, tr("trnightmare.solomon.key.forget.desc"));
        cy += 21;

        // One button per rank, followed by the revoke button.
        int rw = (w - 16 - 12) / 4;
        GoeticRank[] ranks = GoeticRank.values();
        for (int i = 0; i <= ranks.length; i++) {
            int bx = x + 8 + (i % 4) * (rw + 4);
            int by = cy + (i / 4) * 18;
            if (i == ranks.length) {
                drawButton(graphics, pal, bx, by, rw, tr("trnightmare.solomon.key.revoke"),
                        3, id, "", present && current != null,
                        mouseX, mouseY, tr("trnightmare.solomon.key.revoke.desc"));
                continue;
            }
            GoeticRank rank = ranks[i];
            // Tooltip lines are built for every rank, but they are only used when that button is
            // hovered.
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable(rank.langKey()));
            for (String part : this.kit.wrapPlainText(tr(rank.langKey() + ".desc"), 200)) {
                lines.add(Component.literal(part).withStyle(s -> s.withColor(PALETTE.textMuted())));
            }
            // Another member already holding this rank is named in the tooltip as a warning.
            String holder = holderOf(rank, id);
            if (holder != null) {
                lines.add(Component.literal(tr("trnightmare.solomon.key.held_by", holder))
                        .withStyle(s -> s.withColor(PALETTE.warningColor())));
            }
            if (rank == current) {
                // The current rank is a button that is already pressed.
                this.kit.drawStatusPill(graphics, bx, by, rw, 16, tr(rank.langKey()),
                        0xFF3A2A12, pal.edgeColor(), pal.edgeColor());
                if (inside(mouseX, mouseY, bx, by, rw, 16)) {
                    this.tooltip = lines;
                }
            } else {
                boolean hover = inside(mouseX, mouseY, bx, by, rw, 16);
                this.kit.drawButton(graphics, bx, by, rw, 16, present, hover,
                        this.kit.truncateToWidth(tr(rank.langKey()), rw - 6), pal);
                // A disabled rank still gets a hit area, so mouseClicked swallows the click
                // instead of passing it on.
                this.hits.add(new Hit(bx, by, rw, 16, 3, id, rank.id(), present));
                if (hover) {
                    if (!present) {
                        lines.add(Component.literal(tr("trnightmare.solomon.key.must_be_present.short"))
                                .withStyle(s -> s.withColor(PALETTE.negativeColor())));
                    }
                    this.tooltip = lines;
                }
            }
        }
        // 38 pixels fit two 18-pixel rows, which is room for eight buttons including revoke.
        cy += 38;

        // Spells: the owner's spell rows, shown with this demon's knowledge against them.
        ListTag spells = this.data.getList("spells", Tag.TAG_STRING);
        Set<String> knows = new HashSet<>();
        for (Tag e : member.getList("knows", Tag.TAG_STRING)) {
            knows.add(e.getAsString());
        }
        graphics.drawString(this.font, tr("trnightmare.solomon.key.teach.header", spells.size()), x + 8, cy, pal.textMain(), false);
        cy += 12;
        this.spellX = x + 6;
        this.spellY = cy;
        this.spellW = w - 12 - 8;
        // The spell area runs from the header to 6 pixels above the panel bottom and is never
        // negative.
        this.spellH = Math.max(0, y + h - 6 - cy);
        int rows = Math.max(1, this.spellH / SPELL_H);
        this.spellScroll = Mth.clamp(this.spellScroll, 0, Math.max(0, spells.size() - rows));
        // Absent demons get no spell rows and no teach buttons.
        if (!present) {
            graphics.drawString(this.font, this.kit.truncateToWidth(tr("trnightmare.solomon.key.must_be_present.short"), this.spellW),
                    this.spellX + 2, cy + 2, pal.textDim(), false);
            return;
        }
        if (spells.isEmpty()) {
            graphics.drawString(this.font, this.kit.truncateToWidth(tr("trnightmare.solomon.key.no_spells"), this.spellW),
                    this.spellX + 2, cy + 2, pal.textDim(), false);
            return;
        }
        // Width of the teach button or known pill at the right of each row; the spell name is
        // truncated to leave room for it.
        int teachW = 52;
        for (int i = 0; i < rows && i + this.spellScroll < spells.size(); i++) {
            String spell = spells.getString(i + this.spellScroll);
            int ry = this.spellY + i * SPELL_H;
            boolean hover = inside(mouseX, mouseY, this.spellX, ry, this.spellW, SPELL_H - 2);
            this.kit.drawRow(graphics, this.spellX, ry, this.spellW, SPELL_H - 2, false, hover, pal);
            graphics.drawString(this.font, this.kit.truncateToWidth(skillName(spell).getString(), this.spellW - teachW - 14),
                    this.spellX + 6, ry + 4, pal.textMain(), false);
            int bx = this.spellX + this.spellW - teachW - 2;
            // Known spells get a pill with no hit area, so they cannot be taught again from here.
            if (knows.contains(spell)) {
                this.kit.drawStatusPill(graphics, bx, ry + 1, teachW, 14,
                        tr("trnightmare.solomon.key.known"), 0xFF1E3A2C, pal.positiveColor(), pal.positiveColor());
            } else {
                boolean bh = inside(mouseX, mouseY, bx, ry + 1, teachW, 14);
                this.kit.drawButton(graphics, bx, ry + 1, teachW, 14, true, bh,
                        tr("trnightmare.solomon.key.teach"), pal);
                // Action 4 carries the spell id as the value.
                this.hits.add(new Hit(bx, ry + 1, teachW, 14, 4, id, spell, true));
            }
        }
        this.kit.drawScrollBar(graphics, x + w - 10, this.spellY, this.spellH - 2, spells.size(), rows, this.spellScroll, pal);
    }

    private void drawButton(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal,
                            int x, int y, int w, String label, int action, String id, String value,
                            boolean enabled, int mouseX, int mouseY, String hint) {
        boolean hover = inside(mouseX, mouseY, x, y, w, 16);
        this.kit.drawButton(graphics, x, y, w, 16, enabled, hover, this.kit.truncateToWidth(label, w - 6), pal);
        // Added even when disabled, so a click on a disabled button is consumed without sending
        // anything.
        this.hits.add(new Hit(x, y, w, 16, action, id, value, enabled));
        // A null or empty hint leaves any tooltip set earlier unchanged.
        if (hover && hint != null && !hint.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (String part : this.kit.wrapPlainText(hint, 200)) {
                lines.add(Component.literal(part));
            }
            this.tooltip = lines;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons go straight to super.
        if (button == 0) {
            for (Hit hit : this.hits) {
                if (!inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                    continue;
                }
                // Selecting changes only local state, and no packet is sent.
                if (hit.action() == SELECT) {
                    if (!hit.id().equals(this.selected)) {
                        this.selected = hit.id();
                        this.spellScroll = 0;
                    }
                } else {
                    if (!hit.enabled()) {
                        // Disabled controls consume the click silently, with no sound.
                        return true;
                    }
                    NightmareNetwork.sendToServer(new KeyOfDemonsActionPacket(hit.action(), hit.id(), hit.value()));
                }
                if (this.minecraft != null) {
                    this.minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                }
                return true;
            }
        }
        // Clicks that miss every hit area fall through to the base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The sign alone is kept, so each wheel event moves one row; scrolling up gives a positive
        // value and lowers the offset.
        int step = (int) Math.signum(scrollY);
        if (inside(mouseX, mouseY, this.frameX + 12, this.bodyY, LIST_W, this.bodyH)) {
            this.memberScroll = Math.max(0, this.memberScroll - step);
        } else if (this.spellH > 0 && inside(mouseX, mouseY, this.spellX, this.spellY, this.spellW + 10, this.spellH)) {
            this.spellScroll = Math.max(0, this.spellScroll - step);
        }
        // Wheel input is always consumed, even outside both lists.
        return true;
    }

    // --------------------------------------------------------------------- data

    private ListTag members() {
        // A missing key gives an empty list, so the code copes with a snapshot that has no
        // members.
        return this.data.getList("members", Tag.TAG_COMPOUND);
    }

    private CompoundTag find(String id) {
        // An empty or null id counts as no selection.
        if (id == null || id.isEmpty()) {
            return null;
        }
        // Linear scan; with duplicate ids the first member wins.
        for (Tag e : members()) {
            CompoundTag member = (CompoundTag) e;
            if (member.getString("id").equals(id)) {
                return member;
            }
        }
        return null;
    }

    /** The name of the first member other than {@code except} that holds {@code rank}, or null. */
    private String holderOf(GoeticRank rank, String except) {
        for (Tag e : members()) {
            CompoundTag member = (CompoundTag) e;
            // Compares the rank's id with each member's stored rank string and skips the selected
            // member.
            if (!member.getString("id").equals(except) && rank.id().equals(member.getString("rank"))) {
                return member.getString("name");
            }
        }
        return null;
    }

    private static String stateLabel(int state) {
        return switch (state) {
            case 0 -> tr("trnightmare.solomon.key.state.present");
            case 1 -> tr("trnightmare.solomon.key.state.stored");
            // State 2 and any unknown value both read as absent.
            default -> tr("trnightmare.solomon.key.state.absent");
        };
    }

    private static int stateColor(int state, AbstractNightmareFrameScreen.UiPalette pal) {
        return switch (state) {
            case 0 -> pal.positiveColor();
            case 1 -> pal.warningColor();
            default -> pal.textDim();
        };
    }

    private static String entityName(String type) {
        ResourceLocation id = ResourceLocation.tryParse(type);
        if (id == null) {
            // Text that does not parse as a resource location is shown as is; an unregistered type
            // falls back the same way.
            return type;
        }
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(t -> t.getDescription().getString())
                .orElse(type);
    }

    private static Component skillName(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Falls back to the raw id text when the id does not parse, is not registered, or the
        // skill has no name.
        return (skill == null || skill.getName() == null) ? Component.literal(raw) : skill.getName();
    }

    private static String tr(String key, Object... args) {
        // Resolved at once to a plain string in the current client language.
        return Component.translatable(key, args).getString();
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: x = 10 with w = 5 covers 10 up to but not including 15.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Compact magnitudes for EP readouts. */
    private static String compact(double value) {
        // For example 1,234,567 becomes "1.2M" and 15,500 becomes "15.5K"; values below 1,000,
        // negatives included, are shown with no decimals.
        if (value >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000);
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        if (value >= 1_000) return String.format(Locale.ROOT, "%.1fK", value / 1_000);
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
