/*
 * Displays the server-sent Vanity mining snapshot in a non-pausing screen and sends the player's
 * copy choice back. The static receive method opens the screen, replaces its snapshot tag, or
 * closes it when the tag's closed flag is set; tick asks the server for fresh data every ten ticks
 * so those updates keep arriving. Each render reads every value from the current tag and rebuilds
 * the list of clickable copy buttons, and mouseClicked tests clicks only against the buttons
 * recorded by the most recent frame. init must run before render, because it creates the frame kit
 * and sets the frame and list geometry that render relies on.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityActions;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.VanitySnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.VanityActionPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Shows server-pushed Vanity mining snapshots and lets the player pick one skill at a time to copy.
 * Drawn with {@link NightmareFrameKit} chrome.
 */
public class VanityMiningScreen extends Screen {

    /**
     * Colour set passed to every frame kit call; it is package-private, so other classes in this
     * package can read it.
     */
    static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF140606, 0xFFFF4A4A, 0xFF8A0A14, 0xFFFF6A5A, 0xFFF8EEEE,
            0xFFD8C4C4, 0xFF9A8686, 0xFFFF3A3A, 0xFFFFB0A0, 0xFFFF7A4A);

    /**
     * Vertical pitch of one skill row; the drawn row is ROW_H - 3 high, which leaves a 3-pixel gap
     * between rows.
     */
    private static final int ROW_H = 26;
    private static final int ICON = 18;
    private static final int BUTTON_W = 70;

    /**
     * Records whether each icon texture exists, so the resource lookup runs once per icon instead
     * of every frame; it is static, so results carry over to later screen instances.
     */
    private static final Map<ResourceLocation, Boolean> ICON_EXISTS = new HashMap<>();

    /**
     * Latest snapshot, swapped out whole by receive and read again on every render.
     */
    private CompoundTag data;
    private NightmareFrameKit kit;
    private int ticks;
    /**
     * Index of the first visible row; mouseScrolled only keeps it at zero or above, and render
     * clamps the upper end against the current row count.
     */
    private int scroll;

    private record Hit(int x, int y, int w, int h, String skill) {}

    /**
     * Click targets for enabled copy buttons, rebuilt on each render.
     */
    private final List<Hit> hits = new ArrayList<>();
    private int frameX, frameY, frameW, frameH, listY, listH;

    public VanityMiningScreen(CompoundTag data) {
        super(Component.translatable("trnightmare.vanity.mining.title"));
        this.data = data;
    }

    /**
     * If this screen is showing, a closed flag closes it and any other snapshot replaces its data.
     * Otherwise a new screen opens only when the packet asks to open and the snapshot is not
     * closed, so updates that arrive while another screen is up are dropped.
     */
    public static void receive(VanitySnapshotPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        boolean closed = packet.data().getBoolean("closed");
        if (mc.screen instanceof VanityMiningScreen screen) {
            if (closed) {
                screen.onClose();
            } else {
                screen.data = packet.data();
            }
        } else if (packet.open() && !closed) {
            mc.setScreen(new VanityMiningScreen(packet.data()));
        }
    }

    @Override protected void init() {
        this.kit = new NightmareFrameKit(this.font);
        // The frame is the window minus 32 pixels, capped at 380x260 and centred; a 320x240 window
        // gives 288x208 at (16,16), listY 94 and listH 118, with the list starting under a
        // 78-pixel header.
        this.frameW = Math.min(this.width - 32, 380);
        this.frameH = Math.min(this.height - 32, 260);
        this.frameX = (this.width - this.frameW) / 2;
        this.frameY = (this.height - this.frameH) / 2;
        this.listY = this.frameY + 78;
        this.listH = this.frameH - 78 - 12;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void tick() {
        this.ticks++;
        // Periodically ask the server for a fresh snapshot
        if (this.ticks % 10 == 0) {
            NightmareNetwork.sendToServer(new VanityActionPacket(15, new CompoundTag()));
        }
    }

    // The backdrop is drawn by the frame kit in render
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Whole rows that fit the list area, at least one so the scroll clamp and the row loop always
     * get a positive window; listH 118 gives 4.
     */
    private int rows() {
        return Math.max(1, this.listH / ROW_H);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        AbstractNightmareFrameScreen.UiPalette pal = PALETTE;
        // Cleared first so clicks can only match buttons drawn in this frame.
        this.hits.clear();
        this.kit.renderBackdrop(graphics, this.width, this.height, this.ticks + partialTick,
                pal, this.frameX, this.frameY, this.frameW, this.frameH);
        this.kit.drawFrame(graphics, this.frameX, this.frameY, this.frameW, this.frameH, pal);

        int x = this.frameX + 12;
        int y = this.frameY + 10;
        graphics.drawString(this.font, this.title, x, y, pal.textMain(), false);
        // The target tag needs the level's registries to decode, so before a level exists this
        // line stays blank.
        Component target = this.minecraft != null && this.minecraft.level != null
                ? VanityActions.decode(this.data.get("target"), this.minecraft.level.registryAccess())
                : Component.empty();
        graphics.drawString(this.font, target, x, y + 14, pal.supportColor(), false);
        String stats = Component.translatable("trnightmare.vanity.mining.stats",
                String.format(Locale.ROOT, "%.0f", this.data.getFloat("hp")),
                String.format(Locale.ROOT, "%.0f", this.data.getFloat("maxHp")),
                String.format(Locale.ROOT, "%.0f", this.data.getDouble("shp")),
                compact(this.data.getDouble("ep"))).getString();
        graphics.drawString(this.font, stats, x, y + 14 + 12, pal.textMuted(), false);
        // Share of time left, left/total, with total floored at 1 against division by zero and the
        // result clamped to 0..1; 600 left of 1200 fills half the bar.
        float left = (float) this.data.getLong("left") / Math.max(1, this.data.getLong("total"));
        int bw = this.frameW - 24;
        this.kit.drawProgressBar(graphics, x, y + 14 + 26, bw, 5, Mth.clamp(left, 0f, 1f), pal.accentColor(), pal);
        // left counts ticks, so dividing by 20 shows whole seconds; 610 shows as 30.
        graphics.drawString(this.font, Component.translatable("trnightmare.vanity.mining.left",
                        this.data.getLong("left") / 20), x, y + 14 + 35, pal.textDim(), false);

        List<CompoundTag> rows = new ArrayList<>();
        // getList with TAG_COMPOUND only returns compound entries, so each cast holds.
        for (Tag t : this.data.getList("skills", Tag.TAG_COMPOUND)) {
            rows.add((CompoundTag) t);
        }
        int visible = rows();
        // Keeps the last page full: 10 rows with 4 visible allow scroll 0 to 6, and fewer rows
        // than visible pin it at 0.
        this.scroll = Mth.clamp(this.scroll, 0, Math.max(0, rows.size() - visible));
        if (rows.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("trnightmare.vanity.mining.empty"),
                    this.frameX + this.frameW / 2, this.listY + 20, pal.textDim());
        }

        // Id of the skill being copied; its row is highlighted and its button disabled.
        String copying = this.data.getString("copying");
        int lw = this.frameW - 24 - 8;
        for (int i = 0; i < visible && i + this.scroll < rows.size(); i++) {
            CompoundTag row = rows.get(i + this.scroll);
            int ry = this.listY + i * ROW_H;
            boolean hover = inside(mouseX, mouseY, x, ry, lw, ROW_H - 3);
            String id = row.getString("id");
            this.kit.drawRow(graphics, x, ry, lw, ROW_H - 3, id.equals(copying), hover, pal);

            // When no registered skill matches the id, the raw id string becomes the displayed
            // name.
            ManasSkill skill = SkillAPI.getSkillRegistry()
                    .get(ResourceLocation.tryParse(id));
            Component name = skill != null && skill.getName() != null ? skill.getName() : Component.literal(id);
            icon(graphics, pal, skill, name, x + 4, ry + 2);

            int tx = x + ICON + 10;
            // Width left for name and subtitle after the icon, the button and margins; lw 256
            // gives 144 pixels, and longer text is truncated.
            int textW = lw - ICON - BUTTON_W - 24;
            graphics.drawString(this.font, this.kit.truncateToWidth(name.getString(), textW), tx, ry + 3, pal.textMain(), false);
            String sub = Component.translatable("trnightmare.vanity.mining.modes", row.getInt("modes")).getString()
                    + (row.getBoolean("ult")
                    ? "  ·  " + Component.translatable("trnightmare.vanity.ultimate").getString() : "");
            graphics.drawString(this.font, this.kit.truncateToWidth(sub, textW), tx, ry + 13, pal.textDim(), false);

            int bx = x + lw - BUTTON_W - 6;
            float progress = row.getFloat("progress");
            this.kit.drawProgressBar(graphics, bx - 60, ry + 9, 52, 5, progress, pal.positiveColor(), pal);
            // Progress at or above 0.999 counts as done, so float rounding just under 1 still
            // shows as finished.
            boolean done = progress >= 0.999f;
            String label = done
                    ? Component.translatable("trnightmare.vanity.mining.done").getString()
                    : id.equals(copying)
                        ? Component.translatable("trnightmare.vanity.mining.copying_short").getString()
                        : Component.translatable("trnightmare.vanity.mining.copy").getString();
            // Only rows that are neither done nor already being copied get a click target.
            boolean enabled = !done && !id.equals(copying);
            this.kit.drawButton(graphics, bx, ry + 3, BUTTON_W, 16, enabled,
                    inside(mouseX, mouseY, bx, ry + 3, BUTTON_W, 16), label, pal);
            if (enabled) {
                this.hits.add(new Hit(bx, ry + 3, BUTTON_W, 16, id));
            }
        }
        this.kit.drawScrollBar(graphics, this.frameX + this.frameW - 16, this.listY,
                this.listH - 2, rows.size(), visible, this.scroll, pal);
        // super.render draws any added widgets; this screen adds none in init.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void icon(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, ManasSkill skill,
                      Component name, int x, int y) {
        // Only TensuraSkill provides an icon location; other skills and unknown ids go straight to
        // the letter fallback.
        ResourceLocation iconLoc = skill instanceof TensuraSkill tensura ? tensura.getSkillIcon() : null;
        // The existence check is cached per location, so a missing texture is looked up once and
        // then always falls back.
        if (iconLoc != null && ICON_EXISTS.computeIfAbsent(iconLoc,
                l -> Minecraft.getInstance().getResourceManager().getResource(l).isPresent())) {
            graphics.blit(iconLoc, x, y, 0.0f, 0.0f, ICON, ICON, ICON, ICON);
            return;
        }
        // Fallback: a framed square with the skill name's first letter
        graphics.fill(x, y, x + ICON, y + ICON, 0xFF2A0A0A);
        graphics.fill(x + 1, y + 1, x + ICON - 1, y + ICON - 1, 0xFF441414);
        // An empty name shows "?"; otherwise its first character is shown in upper case.
        String letter = name.getString().isEmpty() ? "?" : name.getString().substring(0, 1).toUpperCase(Locale.ROOT);
        graphics.drawCenteredString(this.font, letter, x + ICON / 2, y + 5, pal.textMain());
    }

    /**
     * Left clicks only: the first matching hit sends its skill id in the payload, plays the UI
     * click sound and consumes the event.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (Hit hit : this.hits) {
                if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                    CompoundTag payload = new CompoundTag();
                    payload.putString("skill", hit.skill());
                    NightmareNetwork.sendToServer(new VanityActionPacket(16, payload));
                    if (this.minecraft != null) {
                        this.minecraft.getSoundManager().play(
                                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves one row per wheel notch whatever the delta; only the lower bound is applied here,
        // and render clamps the upper bound on the next frame.
        this.scroll = Math.max(0, this.scroll - (int) Math.signum(scrollY));
        return true;
    }

    /**
     * Half-open test: left and top edges count as inside, right and bottom edges do not, so
     * touching rectangles never both match.
     */
    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Shortens to one decimal with a K, M or B suffix; 1,234,567 becomes 1.2M and 999 stays 999,
     * while negative values fall through to the plain form.
     */
    static String compact(double value) {
        if (value >= 1_000_000_000) {
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000);
        }
        if (value >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        }
        if (value >= 1_000) {
            return String.format(Locale.ROOT, "%.1fK", value / 1_000);
        }
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
