/*
 * Shows a server-sent NBT snapshot as a four-tab panel (status effects, attribute modifiers, skill
 * research, law emulation) and turns clicks into action packets back to the server. Each snapshot
 * fully replaces `data`, either in an open screen or by opening a new one, and every draw reads
 * from it. Each render pass clears and rebuilds the `hits` rectangles and the `tooltip` lines.
 * `mouseClicked` then tests the rectangles from the last frame, so a click can only reach what was
 * just drawn. While open, the screen also sends an action-0 packet every 20 ticks.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.LawControlSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.LawControlActionPacket;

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
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class LawControlScreen extends Screen {

    /**
     * Tab indices; they double as positions in TABS and as the suffix of the empty-list and hint
     * translation keys.
     */
    private static final int TAB_EFFECTS = 0;
    private static final int TAB_ATTRIBUTES = 1;
    private static final int TAB_RESEARCH = 2;
    private static final int TAB_EMULATION = 3;
    /**
     * Labels must stay in the same order as the TAB_ constants, because renderTabs maps loop index
     * i straight to tab i.
     */
    private static final String[] TABS = {"Effects", "Attributes", "Research", "Emulation"};

    /**
     * Each list row takes ROW_H pixels, of which ROW_H - 3 are drawn, leaving a 3-pixel gap
     * between rows.
     */
    private static final int ROW_H = 30;
    private static final int BUTTON_W = 70;
    private static final int ICON = 18;
    private static final int CHIP = 12;

    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xFF140A22, 0xFFC79BFF, 0xFF5A2A9A, 0xFF9E5CFF, 0xFFFFF8F0,
            0xFFD8CCE8, 0xFF948AA8, 0xFFA6F0C8, 0xFFFF8E9E, 0xFFFFD27D);

    /**
     * Shared by every instance of the screen: remembers whether a skill icon texture resource
     * exists, so the resource manager is asked only once per location.
     */
    private static final Map<ResourceLocation, Boolean> ICON_EXISTS = new HashMap<>();

    /**
     * Latest snapshot from the server; receive swaps it out whole, so nothing read from it is kept
     * between frames.
     */
    private CompoundTag data;
    private int tab = TAB_EFFECTS;
    /**
     * Index of the first visible row in the current tab's list; render and mouseScrolled clamp it
     * to the list length.
     */
    private int scroll;
    private int ticks;
    /**
     * When set, the research tab hides skills whose "known" list is empty; other tabs ignore it.
     */
    private boolean statusesOnly;

    /**
     * One clickable rectangle from the last frame. action is a server action code (1 to 6), -1 -
     * tabIndex for a tab, or ACTION_FILTER. a and b are the packet arguments, and enabled gates
     * sending.
     */
    private record Hit(int x, int y, int w, int h, int action, String a, String b, boolean enabled) {
    }

    /**
     * Kept far below the tab codes (-1 to -4) so the two kinds of negative action never collide.
     */
    private static final int ACTION_FILTER = -100;
    private NightmareFrameKit kit;
    private final List<Hit> hits = new ArrayList<>();
    private final List<Component> tooltip = new ArrayList<>();
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;
    private int listY;
    private int listH;

    public LawControlScreen(CompoundTag data) {
        super(Component.translatable("trnightmare.skill.law_domination.law_control"));
        this.data = data;
        // A snapshot may carry a starting tab; it is clamped so a bad index cannot select a tab
        // that does not exist.
        if (data.contains("tab")) tab = Mth.clamp(data.getInt("tab"), 0, TABS.length - 1);
    }

    /**
     * Called for each incoming snapshot. If this screen is already open, its data is replaced in
     * place. Scroll resets only when the packet also names a tab. Otherwise a new screen opens
     * only when the packet asks for it, so plain updates are dropped while the screen is closed.
     */
    public static void receive(LawControlSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof LawControlScreen screen) {
            screen.data = packet.data();
            if (packet.data().contains("tab")) {
                screen.tab = Mth.clamp(packet.data().getInt("tab"), 0, TABS.length - 1);
                screen.scroll = 0;
            }
        } else if (packet.open()) {
            minecraft.setScreen(new LawControlScreen(packet.data()));
        }
    }

    @Override
    protected void init() {
        // Frame is at most 440x284 and keeps a 16-pixel margin on each side on small windows. The
        // list area starts 86 pixels below the frame top, after header, immunity strip and tabs,
        // and keeps 12 pixels at the bottom.
        kit = new NightmareFrameKit(font);
        frameW = Math.min(width - 32, 440);
        frameH = Math.min(height - 32, 284);
        frameX = (width - frameW) / 2;
        frameY = (height - frameH) / 2;
        listY = frameY + 86;
        listH = frameH - 86 - 12;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        ticks++;
        // Sends action 0 with empty arguments once every 20 ticks, about once a second at the
        // normal tick rate, for as long as the screen is open.
        if (ticks % 20 == 0) NightmareNetwork.sendToServer(new LawControlActionPacket(0, "", ""));
    }

    /**
     * Number of whole rows that fit, never below 1; e.g. listH 186 gives 186 / 30 = 6 rows.
     */
    private int rows() {
        return Math.max(1, listH / ROW_H);
    }

    /**
     * Picks the current tab's list from the snapshot; the research tab uses the "skills" list. The
     * statusesOnly filter applies only there. A missing key yields an empty list, not an error.
     */
    private List<CompoundTag> list() {
        String key = switch (tab) {
            case TAB_EFFECTS -> "effects";
            case TAB_ATTRIBUTES -> "mods";
            case TAB_EMULATION -> "emul";
            default -> "skills";
        };
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : data.getList(key, Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) t;
            if (tab == TAB_RESEARCH && statusesOnly && row.getList("known", Tag.TAG_STRING).isEmpty()) continue;
            out.add(row);
        }
        return out;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        AbstractNightmareFrameScreen.UiPalette pal = PALETTE;
        float time = ticks + partial;
        // Both lists are rebuilt on every frame, so a stale button or tooltip from a previous
        // layout cannot survive.
        hits.clear();
        tooltip.clear();
        kit.renderBackdrop(graphics, width, height, time, pal, frameX, frameY, frameW, frameH);
        kit.drawFrame(graphics, frameX, frameY, frameW, frameH, pal);
        renderHeader(graphics, pal, mouseX, mouseY);
        renderImmunities(graphics, pal, mouseX, mouseY);
        renderTabs(graphics, pal, mouseX, mouseY);

        List<CompoundTag> rows = list();
        int visible = rows();
        // The list can shrink between snapshots, so scroll is re-clamped on every frame; e.g. 10
        // rows with 6 visible allows scroll 0 to 4.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visible));
        int lx = frameX + 12;
        // Row width leaves room on the right for the scroll bar drawn at frameX + frameW - 16.
        int lw = frameW - 24 - 8;
        if (rows.isEmpty()) {
            // The filtered research tab gets its own message, since the raw list may be non-empty
            // while nothing passes the filter.
            Component empty = tab == TAB_RESEARCH && statusesOnly
                    ? Component.literal("No skills with known statuses yet")
                    : Component.translatable("trnightmare.skill.law_domination.law_control.empty." + tab);
            graphics.drawCenteredString(font, empty, frameX + frameW / 2, listY + listH / 2 - 4, pal.textDim());
        }
        // Draws at most `visible` rows, starting at the scroll offset, and stops early at the end
        // of the list.
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            CompoundTag row = rows.get(i + scroll);
            int ry = listY + i * ROW_H;
            boolean hover = inside(mouseX, mouseY, lx, ry, lw, ROW_H - 3);
            kit.drawRow(graphics, lx, ry, lw, ROW_H - 3, false, hover, pal);
            switch (tab) {
                case TAB_EFFECTS -> renderEffect(graphics, pal, row, lx, ry, lw, mouseX, mouseY);
                case TAB_ATTRIBUTES -> renderModifier(graphics, pal, row, lx, ry, lw, mouseX, mouseY);
                case TAB_EMULATION -> renderEmulation(graphics, pal, row, lx, ry, lw, mouseX, mouseY);
                default -> renderSkill(graphics, pal, row, lx, ry, lw, mouseX, mouseY);
            }
        }
        kit.drawScrollBar(graphics, frameX + frameW - 16, listY, listH - 2, rows.size(), visible, scroll, pal);
        // The tooltip is drawn last, after super.render, so it sits on top of rows and widgets;
        // row renderers only collect its lines.
        super.render(graphics, mouseX, mouseY, partial);
        if (!tooltip.isEmpty()) graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
    }

    /**
     * Title on the left and the MP pill right-aligned. While a research entry exists, a progress
     * bar sits 10 pixels left of the pill, and the per-tab hint goes on the second line.
     */
    private void renderHeader(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int mouseX, int mouseY) {
        int x = frameX + 12;
        int y = frameY + 10;
        graphics.drawString(font, title, x, y + 2, pal.textMain(), false);

        String mp = compact(data.getDouble("mp")) + " MP";
        int pillW = font.width(mp) + 14;
        int px = frameX + frameW - 12 - pillW;
        kit.drawStatusPill(graphics, px, y, pillW, 13, mp, 0xFF22163A, pal.supportColor(), pal.textMain());

        CompoundTag research = data.getCompound("research");
        // getCompound gives an empty tag when the key is absent, so the contains check is what
        // decides whether the bar is shown.
        if (data.contains("research")) {
            int bw = 90;
            int bx = px - bw - 10;
            kit.drawProgressBar(graphics, bx, y + 4, bw, 5, research.getFloat("progress"), pal.supportColor(), pal);
            if (inside(mouseX, mouseY, bx, y, bw, 13)) {
                // Falls back to the raw skill id string when the registry has no such skill.
                ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(research.getString("skill")));
                tooltip.add(Component.literal("Researching " + (skill != null ? skill.getName().getString() : research.getString("skill"))));
                tooltip.add(Component.literal(formatTicks((int) research.getLong("left")) + " left").withColor(pal.textDim()));
            }
        }
        graphics.drawString(font, Component.translatable("trnightmare.skill.law_domination.law_control.hint." + tab),
                x, y + 17, pal.textDim(), false);
    }

    /**
     * A strip naming how many statuses are immune, followed by as many 12-pixel chips as fit on
     * the rest of the line.
     */
    private void renderImmunities(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int mouseX, int mouseY) {
        int x = frameX + 12;
        int y = frameY + 38;
        int w = frameW - 24;
        kit.drawRow(graphics, x, y, w, 20, false, false, pal);
        ListTag immune = data.getList("immune", Tag.TAG_STRING);
        String label = immune.isEmpty() ? "No researched immunities yet"
                : "Immune to " + immune.size() + (immune.size() == 1 ? " status" : " statuses");
        graphics.drawString(font, label, x + 6, y + 6, immune.isEmpty() ? pal.textDim() : pal.positiveColor(), false);
        int ix = x + 12 + font.width(label);
        // How many chip slots (chip plus 3-pixel gap) fit between the label and the strip's right
        // edge; if none fit, the loop draws nothing.
        int room = (x + w - 6 - ix) / (CHIP + 3);
        for (int i = 0; i < immune.size() && i < room; i++) {
            // When chips overflow, the last slot shows a "+N" counter instead of an icon. E.g.
            // room 5 and 8 immunities draws 4 icons, then "+4" at i = 4.
            boolean last = i == room - 1 && immune.size() > room;
            int cx = ix + i * (CHIP + 3);
            if (last) {
                graphics.drawString(font, "+" + (immune.size() - i), cx, y + 6, pal.textMuted(), false);
                break;
            }
            String id = immune.getString(i);
            effectIcon(graphics, id, cx, y + 4, CHIP);
            if (inside(mouseX, mouseY, cx, y + 4, CHIP, CHIP)) tooltip.add(effectName(id));
        }
    }

    private void renderTabs(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int mouseX, int mouseY) {
        // The filter toggle exists only on the research tab; the tabs shrink to make space for it
        // plus a 6-pixel gap.
        int filterW = tab == TAB_RESEARCH ? 92 : 0;
        int tabsW = frameW - 24 - (filterW > 0 ? filterW + 6 : 0);
        // Four tabs share the width with 4-pixel gaps. With frameW 440 that is (416 - 12) / 4 =
        // 101 pixels, or (318 - 12) / 4 = 76 on the research tab.
        int tabW = (tabsW - 4 * (TABS.length - 1)) / TABS.length;
        int ty = frameY + 64;
        for (int i = 0; i < TABS.length; i++) {
            int tx = frameX + 12 + i * (tabW + 4);
            boolean hover = inside(mouseX, mouseY, tx, ty, tabW, 16);
            kit.drawRow(graphics, tx, ty, tabW, 16, tab == i, hover, pal);
            // Counts come from countFor, so the research tab's badge shows all skills even while
            // the statuses-only filter hides some.
            String count = String.valueOf(countFor(i));
            int textW = font.width(TABS[i]) + 6 + font.width(count) + 6;
            int sx = tx + (tabW - textW) / 2;
            graphics.drawString(font, TABS[i], sx, ty + 4, tab == i ? pal.textMain() : pal.textMuted(), false);
            int bx = sx + font.width(TABS[i]) + 4;
            graphics.fill(bx, ty + 3, bx + font.width(count) + 6, ty + 13, tab == i ? 0xFF5A2A9A : 0xFF2A1A44);
            graphics.drawString(font, count, bx + 3, ty + 4, pal.textMain(), false);
            // Tab index is encoded as -1 - i (tab 0 gives -1, tab 3 gives -4); mouseClicked
            // reverses this.
            hits.add(new Hit(tx, ty, tabW, 16, -1 - i, "", "", true));
        }
        if (filterW > 0) {
            int fx = frameX + frameW - 12 - filterW;
            boolean hover = inside(mouseX, mouseY, fx, ty, filterW, 16);
            kit.drawRow(graphics, fx, ty, filterW, 16, statusesOnly, hover, pal);
            int box = 8;
            graphics.fill(fx + 5, ty + 4, fx + 5 + box, ty + 4 + box, 0xFF2A1A44);
            // Inner square inset by 2 pixels inside the 8-pixel box marks the filter as on.
            if (statusesOnly) graphics.fill(fx + 7, ty + 6, fx + 3 + box, ty + 2 + box, pal.positiveColor());
            graphics.drawString(font, "Statuses only", fx + 17, ty + 4,
                    statusesOnly ? pal.textMain() : pal.textMuted(), false);
            hits.add(new Hit(fx, ty, filterW, 16, ACTION_FILTER, "", "", true));
        }
    }

    /**
     * Left empty so the default screen background is not painted; the backdrop comes from
     * kit.renderBackdrop in render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
    }

    /**
     * Counts unfiltered list sizes per tab, using the same key mapping as list().
     */
    private int countFor(int tab) {
        return switch (tab) {
            case TAB_EFFECTS -> data.getList("effects", Tag.TAG_COMPOUND).size();
            case TAB_ATTRIBUTES -> data.getList("mods", Tag.TAG_COMPOUND).size();
            case TAB_EMULATION -> data.getList("emul", Tag.TAG_COMPOUND).size();
            default -> data.getList("skills", Tag.TAG_COMPOUND).size();
        };
    }

    /**
     * Draws a fixed-size button and registers its hit rectangle. A disabled button still gets a
     * hit, so clicks on it are swallowed rather than passed on.
     */
    private void button(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, int x, int y, String label,
                        int action, String a, String b, boolean enabled, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, BUTTON_W, 16);
        kit.drawButton(graphics, x, y, BUTTON_W, 16, enabled, hover, label, pal);
        hits.add(new Hit(x, y, BUTTON_W, 16, action, a, b, enabled));
    }

    /**
     * Unknown or unparsable effect ids get a plain filled square instead of a sprite.
     */
    private void effectIcon(GuiGraphics graphics, String id, int x, int y, int size) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Holder<MobEffect> holder = key == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(key).orElse(null);
        if (holder == null) {
            graphics.fill(x, y, x + size, y + size, 0xFF3A2A50);
            return;
        }
        TextureAtlasSprite sprite = Minecraft.getInstance().getMobEffectTextures().get(holder);
        graphics.blit(x, y, 0, size, size, sprite);
    }

    /**
     * Falls back to the raw id text when the effect is not registered.
     */
    private static Component effectName(String id) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.tryParse(id));
        return effect != null ? effect.getDisplayName() : Component.literal(id);
    }

    /**
     * Uses a Tensura skill's icon texture only when the resource actually exists. Otherwise it
     * draws a framed tile with the first letter of the name, or "?" when the name is empty.
     */
    private void skillIcon(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, ManasSkill skill, Component name, int x, int y) {
        ResourceLocation icon = skill instanceof TensuraSkill tensura ? tensura.getSkillIcon() : null;
        if (icon != null && ICON_EXISTS.computeIfAbsent(icon, k -> Minecraft.getInstance().getResourceManager()
                .getResource(k).isPresent())) {
            graphics.blit(icon, x, y, 0, 0, ICON, ICON, ICON, ICON);
            return;
        }
        graphics.fill(x, y, x + ICON, y + ICON, 0xFF2A1A44);
        graphics.fill(x + 1, y + 1, x + ICON - 1, y + ICON - 1, 0xFF3E2766);
        String letter = name.getString().isEmpty() ? "?" : name.getString().substring(0, 1).toUpperCase(Locale.ROOT);
        graphics.drawCenteredString(font, letter, x + ICON / 2, y + 5, pal.textMain());
    }

    /**
     * One active effect: icon, name with level, remaining time, and a Remove button that sends
     * action 1 with the effect id.
     */
    private void renderEffect(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, CompoundTag row,
                              int x, int y, int w, int mouseX, int mouseY) {
        String id = row.getString("id");
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.tryParse(id));
        Component name = effect != null ? effect.getDisplayName() : Component.literal(id);
        effectIcon(graphics, id, x + 5, y + 5, ICON);
        int amp = row.getInt("amp");
        // Amplifier 0 shows no numeral; amplifier 1 shows "II".
        String level = amp > 0 ? " " + roman(amp + 1) : "";
        int dur = row.getInt("dur");
        // A negative duration is shown as "Permanent".
        String time = dur < 0 ? "Permanent" : formatTicks(dur);
        int tx = x + ICON + 11;
        // Text width leaves room for the button, the icon and the padding on both sides.
        int textW = w - BUTTON_W - ICON - 26;
        // Harmful effects are coloured negative; unknown effects use the normal text colour.
        int color = effect != null && effect.getCategory() == MobEffectCategory.HARMFUL ? pal.negativeColor() : pal.textMain();
        graphics.drawString(font, kit.truncateToWidth(name.getString() + level, textW), tx, y + 5, color, false);
        boolean immune = row.getBoolean("immune");
        String sub = time + (immune ? "  ·  Immune — cleanse will lift it" : "");
        graphics.drawString(font, kit.truncateToWidth(sub, textW), tx, y + 16,
                immune ? pal.positiveColor() : pal.textDim(), false);
        double cost = row.getDouble("cost");
        int bx = x + w - BUTTON_W - 6;
        // Enabled only while the snapshot's MP covers this effect's own cost; a row without "cost"
        // reads as 0.
        button(graphics, pal, bx, y + 6, "Remove", 1, id, "", data.getDouble("mp") >= cost, mouseX, mouseY);
        if (inside(mouseX, mouseY, bx, y + 6, BUTTON_W, 16)) tooltip.add(Component.literal("Costs " + compact(cost) + " MP"));
    }

    /**
     * One attribute modifier row; Remove sends action 2 with the attribute id and the modifier id.
     */
    private void renderModifier(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, CompoundTag row,
                                int x, int y, int w, int mouseX, int mouseY) {
        String attr = row.getString("attr");
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.tryParse(attr));
        Component name = attribute != null ? Component.translatable(attribute.getDescriptionId()) : Component.literal(attr);
        double amount = row.getDouble("amount");
        int op = row.getInt("op");
        // ADD_VALUE amounts show as plain numbers with two decimals. Other operations show as
        // percentages, e.g. 0.25 becomes "25%".
        String value = op == AttributeModifier.Operation.ADD_VALUE.ordinal()
                ? String.format(Locale.ROOT, "%.2f", amount) : String.format(Locale.ROOT, "%.0f%%", amount * 100);
        graphics.fill(x + 5, y + 5, x + 5 + ICON, y + 5 + ICON, 0xFF3A1622);
        graphics.drawCenteredString(font, "-", x + 5 + ICON / 2, y + 10, pal.negativeColor());
        int tx = x + ICON + 11;
        int textW = w - BUTTON_W - ICON - 26;
        // The name is cut 50 pixels short so it does not run into the right-aligned value.
        graphics.drawString(font, kit.truncateToWidth(name.getString(), textW - 50), tx, y + 5, pal.textMain(), false);
        kit.drawRightAlignedString(graphics, value, tx + textW, y + 5, pal.negativeColor());
        graphics.drawString(font, kit.truncateToWidth(row.getString("id"), textW), tx, y + 16, pal.textDim(), false);
        // Unlike effects, every modifier removal uses one shared cost from the snapshot root.
        double cost = data.getDouble("modCost");
        int bx = x + w - BUTTON_W - 6;
        button(graphics, pal, bx, y + 6, "Remove", 2, attr, row.getString("id"), data.getDouble("mp") >= cost, mouseX, mouseY);
        if (inside(mouseX, mouseY, bx, y + 6, BUTTON_W, 16)) tooltip.add(Component.literal("Costs " + compact(cost) + " MP"));
    }

    /**
     * One research row. A state of 2 shows an "Immune" pill. A state of 1 shows a progress bar
     * with Cancel, sending action 4. Any other state offers Research (action 3), enabled only when
     * no research is running and MP covers the shared research cost.
     */
    private void renderSkill(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, CompoundTag row,
                             int x, int y, int w, int mouseX, int mouseY) {
        String id = row.getString("id");
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
        Component name = skill != null ? skill.getName() : Component.literal(id);
        skillIcon(graphics, pal, skill, name, x + 5, y + 5);
        int state = row.getInt("state");
        int tx = x + ICON + 11;
        int textW = w - BUTTON_W - ICON - 26;
        String origin = sourceLabel(row.getInt("source"));
        // Badge width includes 8 pixels of padding; the name is truncated further to make space
        // for it.
        int originW = origin.isEmpty() ? 0 : font.width(origin) + 8;
        String shownName = kit.truncateToWidth(name.getString(), textW - originW - 4);
        graphics.drawString(font, shownName, tx, y + 4,
                state == 2 ? pal.positiveColor() : pal.textMain(), false);
        if (!origin.isEmpty()) {
            int ox = tx + font.width(shownName) + 6;
            graphics.fill(ox, y + 3, ox + originW, y + 13,
                    row.getInt("source") == 1 ? 0xFF2A2A50 : 0xFF3A2A1A);
            graphics.drawString(font, origin, ox + 4, y + 4,
                    row.getInt("source") == 1 ? pal.textMuted() : pal.warningColor(), false);
        }

        ListTag known = row.getList("known", Tag.TAG_STRING);
        if (!known.isEmpty()) {
            // At least one chip slot; overflow uses the same "+N" rule as the immunity strip.
            int room = Math.max(1, (textW - 4) / (CHIP + 3));
            for (int i = 0; i < known.size() && i < room; i++) {
                int cx = tx + i * (CHIP + 3);
                if (i == room - 1 && known.size() > room) {
                    graphics.drawString(font, "+" + (known.size() - i), cx, y + 16, pal.textMuted(), false);
                    break;
                }
                effectIcon(graphics, known.getString(i), cx, y + 15, CHIP);
                if (inside(mouseX, mouseY, cx, y + 15, CHIP, CHIP)) tooltip.add(effectName(known.getString(i)));
            }
            // The full list is shown only when no chip has already added its own tooltip on this
            // frame, so hovering one chip shows just that effect.
            if (inside(mouseX, mouseY, tx, y + 14, textW, 14) && tooltip.isEmpty()) {
                tooltip.add(Component.literal(state == 2 ? "Immune to:" : "Researching grants immunity to:"));
                for (Tag t : known) tooltip.add(Component.literal(" - ").append(effectName(t.getAsString())));
            }
        } else {
            graphics.drawString(font, "No statuses known", tx, y + 16, pal.textDim(), false);
        }

        int bx = x + w - BUTTON_W - 6;
        if (state == 2) {
            kit.drawStatusPill(graphics, bx, y + 6, BUTTON_W, 16, "Immune", 0xFF1E3A2C, pal.positiveColor(), pal.positiveColor());
        } else if (state == 1) {
            // Progress and time left come from the global research entry, not from the row.
            CompoundTag research = data.getCompound("research");
            kit.drawProgressBar(graphics, bx, y + 3, BUTTON_W, 5, research.getFloat("progress"), pal.supportColor(), pal);
            button(graphics, pal, bx, y + 10, "Cancel", 4, id, "", true, mouseX, mouseY);
            // The 7-pixel band over the progress bar, above the Cancel button, shows the time
            // left.
            if (inside(mouseX, mouseY, bx, y + 2, BUTTON_W, 7)) {
                tooltip.add(Component.literal(formatTicks((int) research.getLong("left")) + " left"));
            }
        } else {
            boolean busy = data.contains("research");
            double cost = data.getDouble("researchCost");
            button(graphics, pal, bx, y + 6, "Research", 3, id, "", !busy && data.getDouble("mp") >= cost, mouseX, mouseY);
            if (inside(mouseX, mouseY, bx, y + 6, BUTTON_W, 16)) {
                tooltip.add(Component.literal(busy ? "Already researching another skill"
                        : "Costs " + compact(cost) + " MP, takes " + formatTicks(row.getInt("ticks"))));
            }
        }
    }

    /**
     * Maps the row's "source" code to a badge label; any other code gives an empty string, which
     * hides the badge.
     */
    private static String sourceLabel(int source) {
        return switch (source) {
            case 1 -> "Remembered";
            case 2 -> "Observed";
            default -> "";
        };
    }

    /**
     * One emulation row. If this skill is the one being emulated, it shows remaining time and End
     * (action 6). Otherwise it shows Emulate (action 5), enabled only when the cooldown is over
     * and MP covers the row's cost.
     */
    private void renderEmulation(GuiGraphics graphics, AbstractNightmareFrameScreen.UiPalette pal, CompoundTag row,
                                 int x, int y, int w, int mouseX, int mouseY) {
        String id = row.getString("id");
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
        Component name = skill != null ? skill.getName() : Component.literal(id);
        skillIcon(graphics, pal, skill, name, x + 5, y + 5);
        int tx = x + ICON + 11;
        int textW = w - BUTTON_W - ICON - 26;
        // Any source other than 1 gets the "researched" wording.
        String from = row.getInt("source") == 1 ? "A law you once held" : "A law you have researched";
        graphics.drawString(font, kit.truncateToWidth(name.getString(), textW), tx, y + 5, pal.textMain(), false);
        graphics.drawString(font, kit.truncateToWidth(from + "  ·  " + compact(row.getDouble("drain")) + " MP/s", textW),
                tx, y + 16, pal.textDim(), false);

        int bx = x + w - BUTTON_W - 6;
        CompoundTag emulating = data.getCompound("emulating");
        if (id.equals(emulating.getString("skill"))) {
            // The bar is inverted to show remaining time; e.g. progress 0.25 draws a bar 75% full.
            kit.drawProgressBar(graphics, bx, y + 3, BUTTON_W, 5, 1.0F - emulating.getFloat("progress"), pal.supportColor(), pal);
            button(graphics, pal, bx, y + 10, "End", 6, id, "", true, mouseX, mouseY);
            if (inside(mouseX, mouseY, bx, y + 2, BUTTON_W, 7)) {
                tooltip.add(Component.literal(formatTicks((int) emulating.getLong("left")) + " left"));
            }
            return;
        }
        // Cooldown is shown in the tooltip as whole seconds.
        int cooldown = data.getInt("emulCooldown");
        double cost = row.getDouble("cost");
        boolean ready = cooldown <= 0 && data.getDouble("mp") >= cost;
        button(graphics, pal, bx, y + 6, "Emulate", 5, id, "", ready, mouseX, mouseY);
        if (inside(mouseX, mouseY, bx, y + 6, BUTTON_W, 16)) {
            tooltip.add(Component.literal(cooldown > 0
                    ? "Law Emulation recovers in " + cooldown + "s"
                    : "Costs " + compact(cost) + " MP, then " + compact(row.getDouble("drain"))
                    + " MP/s for " + data.getInt("emulSeconds") + "s"));
        }
    }

    /**
     * Only the left button is handled, and the first hit under the cursor wins: tabs, then the
     * filter, then row buttons in drawing order. A disabled button consumes the click silently,
     * while tab, filter and sent actions play the click sound.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (Hit hit : hits) {
                if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                    if (hit.action() == ACTION_FILTER) {
                        statusesOnly = !statusesOnly;
                        // Filtering changes the list length, so scroll returns to the top.
                        scroll = 0;
                    } else if (hit.action() < 0) {
                        // Tab hits encode their index as -1 - index.
                        tab = -1 - hit.action();
                        scroll = 0;
                    } else if (hit.enabled()) {
                        NightmareNetwork.sendToServer(new LawControlActionPacket(hit.action(), hit.a(), hit.b()));
                    } else {
                        return true;
                    }
                    if (minecraft != null) {
                        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch whatever the delta; scrolling up (positive) moves toward the
        // top, clamped as in render. Always reports the event as handled.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, list().size() - rows()));
        return true;
    }

    /**
     * Half-open test: the right and bottom edges are outside, so adjacent rectangles never both
     * match.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Ticks to text at 20 per second, e.g. 1500 ticks gives 75 s, shown as "1m 15s". Negative
     * input shows "0s".
     */
    private static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks / 20);
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    /**
     * Shortens large values to one decimal with K, M or B; e.g. 2500000 gives "2.5M". Smaller
     * values are rounded to a whole number.
     */
    private static String compact(double value) {
        if (value >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000);
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        if (value >= 1000) return String.format(Locale.ROOT, "%.1fK", value / 1000);
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * Numerals only from 1 to 10; 0 gives an empty string, and anything outside the table falls
     * back to plain digits, e.g. 11 gives "11".
     */
    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n >= 0 && n < r.length ? r[n] : String.valueOf(n);
    }
}
