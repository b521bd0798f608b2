/*
 * Presents a two-pane editor for the titles in a server snapshot. The static receive entry point
 * either opens a fresh screen or feeds a change into the open one, and read rebuilds the entry and
 * online-player lists from the tag. Rendering and input share the hits list: each frame clears it,
 * then buttons, list rows, swatches and chips each register a Hit, and mouseClicked runs the first
 * one under the cursor. Widgets are rebuilt through init whenever the tab, picker or loaded draft
 * changes, so the field positions in the init methods must mirror the rows drawn by the render
 * methods. Saves, deletes, grants and revokes go to the server as TitleEditorActionPacket
 * operations 0 to 4, and results come back as new snapshots.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.feature.title.TitleRequirementSpecs;
import com.github.ixrotro.trnightmare.feature.title.TitleStyle;
import com.github.ixrotro.trnightmare.network.play2client.TitleEditorSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2server.TitleEditorActionPacket;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The title editor. It lists the titles from the server's snapshot, edits one of them
 * locally as a draft and sends create, update, delete, grant and revoke actions back.
 *
 * <p>Two-pane layout: the title list on the left, the tabbed detail form on the right,
 * the preview name on top. Edits are only committed by the save button; switching title
 * with unsaved edits needs a second click to confirm discarding them.
 */
public class TitleEditorScreen extends Screen implements GuiScaleFit.Sized {

    /**
     * Shared colour set; the accessors used below (textMain, textDim, textMuted, positiveColor,
     * negativeColor, warningColor) read from these values.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE =
            new AbstractNightmareFrameScreen.UiPalette(
                    -15396842, -10619, -4686593,
                    -9541415, -1815, -2832472,
                    -6779271, -6426169, -26729, -11138);

    /**
     * Prefix for every translation key used here, e.g. KEY + "tab.general" becomes
     * "trnightmare.title.editor.tab.general".
     */
    private static final String KEY = "trnightmare.title.editor.";
    /**
     * Fixed frame size, centred in init and reported through fitWidth and fitHeight.
     */
    private static final int W = 540;
    private static final int H = 304;
    /**
     * Both side panels start PANEL_Y below the frame top and are PANEL_H tall, so their bottom
     * edge, where the New button and the footer sit, is at fy + 292.
     */
    private static final int PANEL_Y = 46;
    private static final int PANEL_H = 246;
    /** Title list column width. */
    private static final int LEFT_W = 160;
    /**
     * The right panel starts at fx + 180 and is 540 - 180 - 12 = 348 wide.
     */
    private static final int RIGHT_X = LEFT_W + 20;
    private static final int RIGHT_W = W - RIGHT_X - 12;
    /**
     * List row pitch; each list row is drawn ROW - 1 high, which leaves a one-pixel gap.
     */
    private static final int ROW = 16;
    private static final int LIST_TOP = 38;
    /** Visible rows of the title list. */
    private static final int LIST_ROWS = 11;
    /**
     * Vertical pitch of the form rows; the init methods and the render methods both step by it, so
     * labels and fields line up.
     */
    private static final int STEP = 19;
    /**
     * Horizontal room left for labels before the General tab's text fields.
     */
    private static final int LABEL_W = 92;
    /**
     * Visible rows of the option picker and of the holders list.
     */
    private static final int PICKER_ROWS = 10;
    private static final int PLAYER_ROWS = 9;

    /**
     * Tab indices; they must match the order of TABS, which supplies both the translation key
     * suffix and the tab position.
     */
    private static final int TAB_GENERAL = 0;
    private static final int TAB_PERKS = 1;
    private static final int TAB_STATS = 2;
    private static final int TAB_REWARDS = 3;
    private static final int TAB_UNLOCK = 4;
    private static final int TAB_HOLDERS = 5;
    private static final String[] TABS = {"general", "perks", "stats", "rewards", "unlock", "holders"};

    /**
     * Stat operations cycled by the operation button through next, in this order.
     */
    private static final String[] OPERATIONS = {"add_value", "add_multiplied_base", "add_multiplied_total"};

    /** The legacy-colour swatches, rendered from the game's own formatting enum. */
    private static final ChatFormatting[] SWATCHES = {
            ChatFormatting.WHITE, ChatFormatting.GRAY, ChatFormatting.DARK_GRAY, ChatFormatting.BLACK,
            ChatFormatting.RED, ChatFormatting.DARK_RED, ChatFormatting.GOLD, ChatFormatting.YELLOW,
            ChatFormatting.GREEN, ChatFormatting.DARK_GREEN, ChatFormatting.AQUA, ChatFormatting.DARK_AQUA,
            ChatFormatting.BLUE, ChatFormatting.DARK_BLUE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_PURPLE
    };

    /** A clickable and/or tooltip region registered while rendering. */
    private record Hit(int x, int y, int w, int h, @Nullable Runnable action, List<Component> tip) {}
    /** A text field frame, drawn before the widgets. */
    private record Frame(int x, int y, int w) {}
    /** One entry of the server's title snapshot. */
    private record Entry(String id, String json, boolean custom, int holders) {}
    /**
     * An online player from the snapshot, with the ids of the titles that player owns;
     * renderHolders uses it to choose between grant and revoke.
     */
    private record Online(UUID id, String name, List<String> owned) {}

    /**
     * Created again on every init from the current font.
     */
    private NightmareFrameKit kit;
    /**
     * Top-left corner of the centred frame, recomputed in init; every layout coordinate is
     * relative to it.
     */
    private int fx;
    private int fy;

    /**
     * Snapshot titles, replaced wholesale by read on each snapshot.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final List<Online> online = new ArrayList<>();
    /**
     * Click and tooltip regions of the last rendered frame; render clears and refills it, and
     * mouseClicked reads it.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Outlines for the text fields; cleared in init and refilled by addField, so they always match
     * the current widgets.
     */
    private final List<Frame> frames = new ArrayList<>();

    /**
     * The title being edited. creating marks a draft that does not exist on the server yet, and
     * dirty marks edits not yet saved.
     */
    private TitleEditorDraft draft;
    private boolean creating;
    private boolean dirty;
    /**
     * Current tab index, kept across loads so switching titles stays on the same tab.
     */
    private int tab;
    /**
     * Title list filter text, bound to the always-present search field.
     */
    private String search = "";
    /**
     * First visible row of the title list. The scroll wheel can push it out of range; renderList
     * clamps it before drawing.
     */
    private int listScroll;
    private int playerScroll;
    @Nullable private Picker picker;
    /** Which guarded action is armed, awaiting its second click. */
    @Nullable private String armed;
    /**
     * Status line text; when empty, the subtitle is shown instead.
     */
    private String message = "";
    private int messageColor = PALETTE.textDim();

    /** A picker over a fixed option list. */
    private final class Picker {
        /**
         * Options are collected once when the picker opens; search only filters them.
         */
        private final List<String> options;
        /**
         * Receives the chosen option; renderPicker calls it, then closes the picker.
         */
        private final Consumer<String> result;
        private String search = "";
        private int scroll;

        private Picker(List<String> options, Consumer<String> result) {
            this.options = options;
            this.result = result;
        }

        /**
         * Case-insensitive substring filter. An empty search keeps every option, because every
         * string contains the empty string.
         */
        private List<String> shown() {
            String needle = search.toLowerCase(Locale.ROOT);
            return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).contains(needle)).toList();
        }
    }

    /**
     * Opens on a blank new draft rather than on a listed title; dirty is forced false so the
     * screen starts clean.
     */
    private TitleEditorScreen(CompoundTag data) {
        super(Component.translatable(KEY + "title"));
        read(data);
        startNew();
        dirty = false;
    }

    /** Opens on the open packet, updates in place on a change packet. */
    public static void receive(TitleEditorSnapshotPacket packet) {
        // A packet without the open flag is dropped unless this editor is the current screen.
        Minecraft mc = Minecraft.getInstance();
        if (packet.open()) {
            mc.setScreen(new TitleEditorScreen(packet.data()));
        } else if (mc.screen instanceof TitleEditorScreen editor) {
            editor.update(packet.data());
        }
    }

    /**
     * Replaces both lists from the tag. Missing lists read as empty, so a tag without "Titles"
     * clears the list.
     */
    private void read(CompoundTag data) {
        entries.clear();
        for (Tag raw : data.getList("Titles", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            entries.add(new Entry(tag.getString("Id"), tag.getString("Json"),
                    tag.getBoolean("Custom"), tag.getInt("Holders")));
        }
        // Each player's owned ids are copied into a plain list so renderHolders can test
        // membership by id.
        online.clear();
        for (Tag raw : data.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            List<String> owned = new ArrayList<>();
            ListTag list = tag.getList("Owned", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                owned.add(list.getString(i));
            }
            online.add(new Online(tag.getUUID("Id"), tag.getString("Name"), owned));
        }
    }

    /**
     * Refreshes the lists without touching the draft unless the server sends "Select". Without it,
     * unsaved edits and the current widgets stay as they are.
     */
    private void update(CompoundTag data) {
        read(data);
        if (data.contains("Message")) {
            // The server-supplied message key is translated with one argument, and coloured by the
            // "Ok" flag.
            message = I18n.get(data.getString("Message"), data.getString("Argument"));
            messageColor = data.getBoolean("Ok") ? PALETTE.positiveColor() : PALETTE.negativeColor();
        }
        // After a create or save, the server can name the title to select. If that id is no longer
        // listed (as after a delete), the editor falls back to a new blank draft. Both paths clear
        // dirty, and widgets are rebuilt so the fields show the loaded values.
        if (data.contains("Select")) {
            String id = data.getString("Select");
            Entry entry = entry(id);
            if (entry != null) {
                load(entry);
            } else {
                startNew();
            }
            rebuildWidgets();
        }
    }

    /**
     * Linear lookup by exact id; returns null when the snapshot has no such title.
     */
    @Nullable
    private Entry entry(String id) {
        for (Entry entry : entries) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Replaces the draft with the entry's JSON and clears every per-draft state: unsaved flag,
     * armed confirmation and open picker.
     */
    private void load(Entry entry) {
        draft = TitleEditorDraft.fromJson(entry.id(), entry.json());
        creating = false;
        dirty = false;
        armed = null;
        picker = null;
    }

    /**
     * Same reset as load, but the draft is empty and marked as not yet created, which makes it
     * editable and its id field enabled.
     */
    private void startNew() {
        draft = new TitleEditorDraft();
        creating = true;
        dirty = false;
        armed = null;
        picker = null;
    }

    /** Starts a new title from the current one. */
    private void copy() {
        // The copy's id drops any namespace and appends "_copy": "trnightmare:hero" becomes
        // "hero_copy". With no colon, indexOf gives -1, so the whole id is kept.
        String source = draft.id;
        String json = draft.toJson();
        draft = TitleEditorDraft.fromJson(source.substring(source.indexOf(':') + 1) + "_copy", json);
        // The copy is a new, unsaved title; the caller must rebuild widgets so the fields show it.
        creating = true;
        dirty = true;
        armed = null;
        tab = TAB_GENERAL;
    }

    /**
     * New drafts are always editable. Existing ones only when the snapshot marks them custom, so
     * built-in titles, and ids missing from the snapshot, are read-only.
     */
    private boolean editable() {
        if (creating) {
            return true;
        }
        Entry entry = entry(draft.id);
        return entry != null && entry.custom();
    }

    /**
     * Called after every edit. It also disarms any pending confirmation, so a confirm click must
     * directly follow the first click with no edit in between.
     */
    private void touch() {
        dirty = true;
        armed = null;
    }

    // --- layout --------------------------------------------------------

    @Override
    protected void init() {
        // init runs on open, on resize and on each rebuildWidgets, so every widget and frame is
        // rebuilt here from the draft.
        kit = new NightmareFrameKit(font);
        fx = (width - W) / 2;
        fy = (height - H) / 2;
        frames.clear();
        int lx = fx + 12;
        int ty = fy + PANEL_Y;
        // The title search field is always present. Typing resets the list scroll so the filtered
        // list starts at its top.
        addField(lx + 8, ty + 21, LEFT_W - 16, search, 64, I18n.get(KEY + "search"), true,
                s -> { search = s; listScroll = 0; });
        // While a picker is open, its own search field replaces the tab's fields. The early return
        // keeps the tab fields from being created under the picker.
        if (picker != null) {
            Picker p = picker;
            addField(rx() + 8, ty + 8, 272, p.search, 64, I18n.get(KEY + "search"), true,
                    s -> { p.search = s; p.scroll = 0; });
            return;
        }
        // Rewards and Holders have no text fields; they are made only of clickable regions drawn
        // in render.
        switch (tab) {
            case TAB_GENERAL -> initGeneral();
            case TAB_PERKS -> initPerks();
            case TAB_STATS -> initStats();
            case TAB_UNLOCK -> initUnlock();
            default -> {
            }
        }
    }

    /**
     * Left edge of the right panel.
     */
    private int rx() {
        return fx + RIGHT_X;
    }

    /**
     * First form row, 26 px below the panel top, under the tab strip.
     */
    private int contentTop() {
        return fy + PANEL_Y + 26;
    }

    /**
     * The EditBox sits 4 px inside its frame and draws no border of its own; the frame is painted
     * in render. The responder is attached after setValue, so filling in the initial value does
     * not count as an edit.
     */
    private void addField(int x, int y, int w, String value, int max, String hint, boolean enabled,
                          Consumer<String> responder) {
        frames.add(new Frame(x, y, w));
        EditBox box = new EditBox(font, x + 4, y + 2, w - 8, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(max);
        box.setValue(value);
        box.moveCursorToStart(false);
        box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        box.setEditable(enabled);
        box.setTextColor(enabled ? PALETTE.textMain() : PALETTE.textDim());
        box.setTextColorUneditable(PALETTE.textDim());
        box.setResponder(responder);
        addRenderableWidget(box);
    }

    /**
     * Field for a draft property: editable only when the draft is, and every change marks the
     * draft dirty.
     */
    private void addEdit(int x, int y, int w, String value, int max, String hint,
                         Consumer<String> apply) {
        addField(x, y, w, value, max, hint, editable(), s -> { apply.accept(s); touch(); });
    }

    /**
     * Field order must match the labels in renderGeneral, since both start at contentTop and
     * advance by STEP.
     */
    private void initGeneral() {
        int x = rx() + 8 + LABEL_W;
        int w = 240;
        int y = contentTop();
        // The id can only be typed while creating; existing titles keep their id, and copy makes a
        // renamed duplicate.
        addField(x, y, w, draft.id, 96, I18n.get(KEY + "hint.id"), creating,
                s -> { draft.id = s; touch(); });
        y += STEP;
        addEdit(x, y, w, draft.name, 64, "", s -> draft.name = s);
        y += STEP;
        addEdit(x, y, w, draft.description, 256, I18n.get(KEY + "hint.description"),
                s -> draft.description = s);
        y += STEP;
        addEdit(x, y, w, draft.acquisition, 256, I18n.get(KEY + "hint.acquisition"),
                s -> draft.acquisition = s);
        y += STEP;
        addEdit(x, y, w, draft.category, 32, "", s -> draft.category = s);
        y += STEP;
        addEdit(x, y, 60, draft.maxHolders, 6, "-1", s -> draft.maxHolders = s);
        y += STEP;
        addEdit(x, y, 64, draft.color, 20, "#RRGGBB", s -> draft.color = s);
    }

    /**
     * Perk fields sit 40 px further right than the General fields, leaving room for the longer
     * perk labels.
     */
    private void initPerks() {
        int x = rx() + 8 + LABEL_W + 40;
        int y = contentTop();
        addEdit(x, y, 60, draft.damage, 12, "1", s -> draft.damage = s);
        y += STEP;
        addEdit(x, y, 60, draft.reduction, 12, "1", s -> draft.reduction = s);
        y += STEP;
        addEdit(x, y, 60, draft.experience, 12, "1", s -> draft.experience = s);
        y += STEP;
        addEdit(x, y, 60, draft.regen, 12, "0", s -> draft.regen = s);
        y += STEP;
        addEdit(x, y, 60, draft.peace, 12, "0", s -> draft.peace = s);
    }

    /**
     * One amount field per stat row. The 13 px offset skips the hint line, and the 18 px pitch
     * matches the rows in renderStats. The x of 172 falls between the 168 px attribute button and
     * the operation button at x + 226.
     */
    private void initStats() {
        int y = contentTop() + 13;
        for (TitleEditorDraft.Stat stat : draft.stats) {
            addEdit(rx() + 8 + 172, y + 1, 50, stat.amount, 12, "1", s -> stat.amount = s);
            y += 18;
        }
    }

    /**
     * Rows start below the required-count field and the hint line, matching renderUnlock's STEP +
     * 13 offset.
     */
    private void initUnlock() {
        addEdit(rx() + 8 + LABEL_W + 40, contentTop(), 40, draft.required, 3, "",
                s -> draft.required = s);
        int y = contentTop() + STEP + 13;
        // Only typed parameters (text and numbers) get fields here; renderUnlock draws picker
        // buttons for the other kinds in the same 66 px columns. x advances for every parameter,
        // so both kinds keep their column. Unknown requirement types get no fields.
        for (TitleEditorDraft.Requirement req : draft.requirements) {
            TitleRequirementSpecs.Spec spec = TitleRequirementSpecs.of(req.type);
            if (spec != null) {
                int x = rx() + 8 + 112;
                for (TitleRequirementSpecs.Param param : spec.params()) {
                    if (!picked(param.kind())) {
                        addEdit(x, y + 1, 62, req.params.getOrDefault(param.key(), ""), 40,
                                I18n.get(KEY + "param." + param.key()),
                                s -> req.params.put(param.key(), s));
                    }
                    x += 66;
                }
            }
            y += 18;
        }
    }

    /**
     * Kinds chosen from a list rather than typed: everything except TEXT, INT and NUMBER.
     */
    private static boolean picked(TitleRequirementSpecs.Kind kind) {
        return kind != TitleRequirementSpecs.Kind.TEXT && kind != TitleRequirementSpecs.Kind.INT
                && kind != TitleRequirementSpecs.Kind.NUMBER;
    }

    // --- pickers -------------------------------------------------------

    private List<String> options(TitleRequirementSpecs.Kind kind) {
        // Sorted by plain string order. Kinds not handled here give an empty list, so the picker
        // shows no rows.
        List<String> out = new ArrayList<>();
        switch (kind) {
            case SKILL -> SkillAPI.getSkillRegistry().getIds().forEach(id -> out.add(id.toString()));
            case EFFECT -> BuiltInRegistries.MOB_EFFECT.keySet().forEach(id -> out.add(id.toString()));
            case ATTRIBUTE -> BuiltInRegistries.ATTRIBUTE.keySet().forEach(id -> out.add(id.toString()));
            // Title options come from the current snapshot, not from a registry.
            case TITLE -> entries.forEach(entry -> out.add(entry.id()));
            case TARGET -> out.addAll(TitleRequirementSpecs.TARGET_TYPES);
            default -> {
            }
        }
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Opening a picker rebuilds widgets so that init swaps the tab fields for the picker's search
     * field.
     */
    private void pick(TitleRequirementSpecs.Kind kind, Consumer<String> result) {
        picker = new Picker(options(kind), result);
        rebuildWidgets();
    }

    // --- rendering -----------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // hits is rebuilt from scratch each frame, so what is clickable always matches what was
        // last drawn.
        hits.clear();
        // Animation time is the player's tick count plus the partial tick, or just the partial
        // tick when no player exists.
        float time = (minecraft != null && minecraft.player != null
                ? minecraft.player.tickCount : 0) + partialTick;
        kit.renderBackdrop(g, width, height, time, PALETTE, fx, fy, W, H);
        kit.drawFrame(g, fx, fy, W, H, PALETTE);

        g.drawString(font, this.title, fx + 14, fy + 11, PALETTE.textMain(), false);
        // A status message replaces the subtitle until cleared, for example by a guarded action
        // that goes through.
        String hint = message.isEmpty() ? I18n.get(KEY + "subtitle") : message;
        g.drawString(font, kit.truncateToWidth(hint, W - 170), fx + 14, fy + 23,
                message.isEmpty() ? PALETTE.textDim() : messageColor, false);
        renderPreview(g);

        renderList(g, mouseX, mouseY);
        kit.drawPanel(g, rx(), fy + PANEL_Y, RIGHT_W, PANEL_H, PALETTE);
        if (picker != null) {
            renderPicker(g, mouseX, mouseY);
        } else {
            renderTabs(g, mouseX, mouseY);
            switch (tab) {
                case TAB_GENERAL -> renderGeneral(g, mouseX, mouseY);
                case TAB_PERKS -> renderPerks(g, mouseX, mouseY);
                case TAB_STATS -> renderStats(g, mouseX, mouseY);
                case TAB_REWARDS -> renderRewards(g, mouseX, mouseY);
                case TAB_UNLOCK -> renderUnlock(g, mouseX, mouseY);
                default -> renderHolders(g, mouseX, mouseY);
            }
            renderFooter(g, mouseX, mouseY);
        }
        // Field frames go over the panels, right before the text field widgets themselves.
        for (Frame frame : frames) {
            kit.drawSearchFieldFrame(g, frame.x(), frame.y(), frame.w(), 13, PALETTE);
        }
        super.render(g, mouseX, mouseY, partialTick);
        // Only the first hit with a tooltip under the cursor shows it, so tooltips never stack.
        for (Hit hit : hits) {
            if (!hit.tip().isEmpty() && inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                g.renderComponentTooltip(font, hit.tip(), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Left empty so the default background is not drawn over the custom backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn by render itself.
    }

    /**
     * Shows the draft's name with its current colour and bold setting, so style edits are visible
     * before saving.
     */
    private void renderPreview(GuiGraphics g) {
        String shown = draft.name.isBlank() ? I18n.get(KEY + "unnamed") : draft.name;
        Component preview = TitleAPI.styledName(shown, new TitleStyle(draft.color, draft.bold));
        int right = fx + W - 14;
        g.drawString(font, preview, right - font.width(preview), fy + 11, 0xFFFFFFFF, false);
        // State label: new, custom or built-in, plus an unsaved marker in the warning colour while
        // dirty.
        String state = creating ? I18n.get(KEY + "state.new")
                : editable() ? I18n.get(KEY + "state.custom") : I18n.get(KEY + "state.builtin");
        if (dirty) {
            state += " * " + I18n.get(KEY + "state.unsaved");
        }
        kit.drawRightAlignedString(g, state, right, fy + 23, dirty ? PALETTE.warningColor() : PALETTE.textDim());
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        int x = fx + 12;
        int y = fy + PANEL_Y;
        kit.drawPanel(g, x, y, LEFT_W, PANEL_H, PALETTE);
        g.drawString(font, I18n.get(KEY + "list"), x + 9, y + 8, PALETTE.textMain(), false);

        // Clamp: with 5 matches and 11 rows, min(listScroll, -6) gives -6 and max gives 0; with 20
        // matches the first row can be at most 9.
        List<Entry> shown = filtered();
        listScroll = Math.max(0, Math.min(listScroll, shown.size() - LIST_ROWS));
        int ry = y + LIST_TOP;
        // Reserve the scrollbar's column only when the list actually overflows.
        int rw = LEFT_W - (shown.size() > LIST_ROWS ? 20 : 14);
        for (int i = listScroll; i < Math.min(shown.size(), listScroll + LIST_ROWS); i++) {
            Entry entry = shown.get(i);
            // A new draft highlights no row, even if its typed id matches a listed title.
            boolean selected = !creating && entry.id().equals(draft.id);
            kit.drawRow(g, x + 7, ry, rw, ROW - 1, selected,
                    inside(mouseX, mouseY, x + 7, ry, rw, ROW - 1), PALETTE);
            // Titles in the mod's own namespace are shown without the prefix; other namespaces
            // stay in full.
            String name = entry.id().startsWith("trnightmare:")
                    ? entry.id().substring("trnightmare:".length())
                    : entry.id();
            g.drawString(font, kit.truncateToWidth(name, rw - 12), x + 12, ry + 3,
                    entry.custom() ? PALETTE.positiveColor() : PALETTE.textMuted(), false);
            // Each entry has its own guard key, so with unsaved edits, clicking a different entry
            // arms that one instead of confirming the first.
            String guardKey = "select:" + entry.id();
            hits.add(new Hit(x + 7, ry, rw, ROW - 1, () -> guarded(guardKey, () -> {
                load(entry);
                rebuildWidgets();
            }), List.of(Component.literal(entry.id()).withStyle(ChatFormatting.GOLD),
                    Component.translatable(KEY + "holders_count", entry.holders())
                            .withStyle(ChatFormatting.GRAY))));
            ry += ROW;
        }
        // The scrollbar is only drawn when the list overflows, matching the narrower rows reserved
        // above.
        if (shown.size() > LIST_ROWS) {
            kit.drawScrollBar(g, x + LEFT_W - 11, y + LIST_TOP, 175, shown.size(),
                    LIST_ROWS, listScroll, PALETTE);
        }
        // New is guarded like the list rows and also returns to the General tab, where the id is
        // entered.
        button(g, x + 8, fy + PANEL_Y + PANEL_H - 24, LEFT_W - 16, ROW, I18n.get(KEY + "new"), true,
                mouseX, mouseY, () -> guarded("new", () -> {
                    startNew();
                    tab = TAB_GENERAL;
                    rebuildWidgets();
                }), List.of());
    }

    /**
     * Custom titles sort before built-in ones, then by id. An empty search matches everything.
     */
    private List<Entry> filtered() {
        String needle = search.toLowerCase(Locale.ROOT);
        return entries.stream()
                .filter(e -> needle.isEmpty() || e.id().contains(needle))
                .sorted((a, b) -> a.custom() != b.custom() ? (a.custom() ? -1 : 1)
                        : a.id().compareTo(b.id()))
                .toList();
    }

    /** Runs an action, but only after a second click confirms discarding unsaved edits. */
    private void guarded(String key, Runnable action) {
        // With no unsaved edits, the action runs at once. Otherwise the first click only arms the
        // key and shows the warning, and a second click with the same key runs it.
        if (dirty && !key.equals(armed)) {
            armed = key;
            message = I18n.get(KEY + "discard");
            messageColor = PALETTE.warningColor();
            return;
        }
        message = "";
        action.run();
    }

    /**
     * Tab width: (348 - 16 - 5 * 2) / 6 = 53 px with 2 px gaps. The last tab takes whatever is
     * left to the panel edge (57 px), so integer rounding leaves no gap.
     */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 8;
        int y = fy + PANEL_Y + 6;
        int w = (RIGHT_W - 16 - (TABS.length - 1) * 2) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            int tx = x + i * (w + 2);
            int tw = (i == TABS.length - 1) ? (rx() + RIGHT_W - 8 - tx) : w;
            kit.drawRow(g, tx, y, tw, 15, i == tab, inside(mouseX, mouseY, tx, y, tw, 15), PALETTE);
            g.drawCenteredString(font, I18n.get(KEY + "tab." + TABS[i]), tx + tw / 2, y + 4,
                    i == tab ? PALETTE.textMain() : PALETTE.textMuted());
            // Switching tabs is not guarded, since the draft is shared by all tabs and nothing is
            // lost. The player scroll resets, and widgets rebuild for the new tab's fields.
            hits.add(new Hit(tx, y, tw, 15, () -> {
                tab = index;
                playerScroll = 0;
                rebuildWidgets();
            }, List.of()));
        }
    }

    /** Draws a muted field label, truncated to a fixed width. */
    private void label(GuiGraphics g, String key, int x, int y) {
        // The 3 px offset aligns the label with the text inside the 13 px field frames.
        g.drawString(font, kit.truncateToWidth(I18n.get(KEY + key), 128), x, y + 3,
                PALETTE.textMuted(), false);
    }

    private void renderGeneral(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 10;
        int y = contentTop();
        for (String key : new String[]{"field.id", "field.name", "field.description",
                "field.acquisition", "field.category", "field.max_holders", "field.color"}) {
            label(g, key, x, y);
            y += STEP;
        }
        // Colour swatches beside the colour field.
        int sy = y - STEP;
        int sx = x + LABEL_W + 68;
        for (int i = 0; i < SWATCHES.length; i++) {
            ChatFormatting swatch = SWATCHES[i];
            // 16 swatches in two rows of 8, 11 px apart and 10 px down: i = 9 gives column 1, row
            // 1.
            int cx = sx + (i % 8) * 11;
            int cy = sy - 3 + (i / 8) * 10;
            // Formattings without a colour fall back to white. OR-ing in 0xFF000000 makes the fill
            // opaque.
            int argb = swatch.getColor() == null ? 0xFFFFFF : swatch.getColor();
            g.fill(cx, cy, cx + 10, cy + 9, 0xFF000000 | argb);
            if (editable()) {
                // A swatch stores the formatting's name, not a hex value, into the colour field,
                // then rebuilds so the EditBox shows it.
                hits.add(new Hit(cx, cy, 10, 9, () -> {
                    draft.color = swatch.getName();
                    touch();
                    rebuildWidgets();
                }, List.of(Component.literal(swatch.getName()))));
            }
        }
        y += 4;
        toggle(g, x, y, I18n.get(KEY + "field.bold"), draft.bold, mouseX, mouseY,
                () -> draft.bold = !draft.bold);
    }

    /**
     * The button is sized to its text plus 12 px padding and is disabled for read-only drafts.
     */
    private void toggle(GuiGraphics g, int x, int y, String name, boolean value, int mouseX,
                        int mouseY, Runnable flip) {
        String text = name + ": " + I18n.get(KEY + (value ? "yes" : "no"));
        int w = font.width(text) + 12;
        button(g, x, y, w, 15, text, editable(), mouseX, mouseY, () -> { flip.run(); touch(); }, List.of());
    }

    private void renderPerks(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 10;
        int y = contentTop();
        for (String key : new String[]{"perk.damage", "perk.reduction", "perk.experience",
                "perk.regen", "perk.peace"}) {
            label(g, key, x, y);
            y += STEP;
        }
        toggle(g, x, y, I18n.get(KEY + "perk.double_loot"), draft.doubleLoot, mouseX, mouseY,
                () -> draft.doubleLoot = !draft.doubleLoot);
        y += STEP;
        // chips returns the y under its last wrapped line, so the exclusions block starts below
        // however many lines the targets needed.
        y = chips(g, x, y, "perk.targets", draft.targets, mouseX, mouseY);
        chips(g, x, y + 2, "perk.exclusions", draft.exclusions, mouseX, mouseY);
    }

    /** Small toggle chips for the two target lists, wrapping across the panel width. */
    private int chips(GuiGraphics g, int x, int y, String labelKey, List<String> values, int mouseX, int mouseY) {
        g.drawString(font, I18n.get(KEY + labelKey), x, y, PALETTE.textMuted(), false);
        int px = x;
        int py = y + 10;
        int right = rx() + RIGHT_W - 8;
        for (String type : TitleRequirementSpecs.TARGET_TYPES) {
            String name = I18n.get(KEY + "target." + type);
            // Pill width is 75% of the text width plus 10 px padding.
            int w = Math.round(font.width(name) * 0.75F) + 10;
            // Wraps to a new 13 px line when the pill would pass the panel's right edge.
            if (px + w > right) {
                px = x;
                py += 13;
            }
            boolean on = values.contains(type);
            kit.drawStatusPill(g, px, py, w, 12, name,
                    on ? (0x80000000 | (PALETTE.positiveColor() & 0xFFFFFF))
                            : (0x40000000 | (PALETTE.textDim() & 0xFFFFFF)),
                    on ? PALETTE.positiveColor() : PALETTE.textDim(), PALETTE.textMain());
            if (editable()) {
                hits.add(new Hit(px, py, w, 12, () -> {
                    // Toggle: remove returns false when the type was absent, in which case it is
                    // added. No rebuild is needed because this tab's chips have no widgets.
                    if (!values.remove(type)) {
                        values.add(type);
                    }
                    touch();
                }, List.of()));
            }
            px += w + 3;
        }
        // Returns the y just below the last chip line.
        return py + 13;
    }

    private void renderStats(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 8;
        int y = contentTop();
        g.drawString(font, I18n.get(KEY + "stats.hint"), x + 2, y + 1, PALETTE.textDim(), false);
        y += 13;
        boolean enabled = editable();
        for (TitleEditorDraft.Stat stat : List.copyOf(draft.stats)) {
            // An empty attribute shows the pick prompt. The button shows the id without its
            // namespace, and the tooltip shows it in full.
            String attribute = stat.attribute.isEmpty() ? I18n.get(KEY + "pick") : stat.attribute;
            button(g, x, y, 168, 16, kit.truncateToWidth(shortId(attribute), 160), enabled,
                    mouseX, mouseY, () -> pick(TitleRequirementSpecs.Kind.ATTRIBUTE,
                            id -> stat.attribute = id), List.of(Component.literal(attribute)));
            String operation = I18n.get(KEY + "operation." + stat.operation);
            // Cycles the operation in place; no rebuild, since only the button text changes.
            button(g, x + 226, y, 88, 16, kit.truncateToWidth(operation, 82), enabled,
                    mouseX, mouseY, () -> { stat.operation = next(OPERATIONS, stat.operation); touch(); }, List.of());
            // Removing a stat rebuilds widgets because each stat row owns an amount field.
            button(g, x + 317, y, 15, 16, "x", enabled, mouseX, mouseY,
                    () -> { draft.stats.remove(stat); touch(); rebuildWidgets(); }, List.of());
            y += 18;
        }
        // At most 8 stats can be added from here.
        if (draft.stats.size() < 8) {
            button(g, x, y + 1, 90, 15, I18n.get(KEY + "add"), enabled, mouseX, mouseY,
                    () -> { draft.stats.add(new TitleEditorDraft.Stat()); touch(); rebuildWidgets(); },
                    List.of());
        }
    }

    /**
     * Text after the first colon, or the whole string when there is none.
     */
    private static String shortId(String id) {
        return id.substring(id.indexOf(':') + 1);
    }

    /**
     * Cyclic successor: "add_multiplied_total" wraps to "add_value". A value not in the array
     * restarts at the first entry.
     */
    private static String next(String[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private void renderRewards(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 8;
        // Two equal columns: (348 - 22) / 2 = 163 px each, with a 6 px gap.
        int w = (RIGHT_W - 22) / 2;
        idColumn(g, x, w, "rewards.skills", draft.skills, TitleRequirementSpecs.Kind.SKILL, mouseX, mouseY);
        idColumn(g, x + w + 6, w, "rewards.effects", draft.effects, TitleRequirementSpecs.Kind.EFFECT,
                mouseX, mouseY);
    }

    private void idColumn(GuiGraphics g, int x, int w, String key, List<String> values,
                          TitleRequirementSpecs.Kind kind, int mouseX, int mouseY) {
        int y = contentTop();
        g.drawString(font, I18n.get(KEY + key), x + 2, y + 1, PALETTE.textMuted(), false);
        y += 13;
        boolean enabled = editable();
        for (String value : List.copyOf(values)) {
            kit.drawRow(g, x, y, w - 18, 16, false, false, PALETTE);
            g.drawString(font, kit.truncateToWidth(value, w - 26), x + 5, y + 4, PALETTE.textMain(), false);
            // A hit without an action only provides the full id as a tooltip for the truncated
            // row.
            hits.add(new Hit(x, y, w - 18, 16, null, List.of(Component.literal(value))));
            // Removal needs no rebuild, because this tab creates no text fields.
            button(g, x + w - 16, y, 15, 16, "x", enabled, mouseX, mouseY,
                    () -> { values.remove(value); touch(); }, List.of());
            y += 18;
        }
        if (values.size() < 8) {
            button(g, x, y + 1, 90, 15, I18n.get(KEY + "add"), enabled, mouseX, mouseY,
                    () -> pick(kind, id -> {
                        // Duplicates are ignored, so a picked id appears at most once.
                        if (!values.contains(id)) {
                            values.add(id);
                        }
                    }), List.of());
        }
    }

    private void renderUnlock(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 8;
        int y = contentTop();
        label(g, "unlock.required", x + 2, y);
        y += STEP;
        // The hint line changes depending on whether any requirements exist.
        g.drawString(font, kit.truncateToWidth(I18n.get(KEY + (draft.requirements.isEmpty()
                        ? "unlock.none" : "unlock.auto")), 328),
                x + 2, y + 1, PALETTE.textDim(), false);
        y += 13;
        boolean enabled = editable();
        for (TitleEditorDraft.Requirement req : List.copyOf(draft.requirements)) {
            TitleRequirementSpecs.Spec spec = TitleRequirementSpecs.of(req.type);
            String name = spec == null ? req.type : I18n.get(KEY + "req." + req.type);
            // The type button cycles to the next catalogue type. Unknown types are shown raw and
            // disabled, since their parameters cannot be laid out.
            button(g, x, y, 109, 16, kit.truncateToWidth(name, 103), enabled && spec != null,
                    mouseX, mouseY, () -> { req.type = nextRequirement(req.type); req.params.clear();
                        touch(); rebuildWidgets(); }, requirementTip(req.type));
            if (spec != null) {
                int px = x + 112;
                for (TitleRequirementSpecs.Param param : spec.params()) {
                    // Only picked kinds get buttons here; typed kinds already have EditBoxes from
                    // initUnlock in the same column.
                    if (picked(param.kind())) {
                        String value = req.params.getOrDefault(param.key(), "");
                        String shown = value.isEmpty() ? I18n.get(KEY + "param." + param.key()) : value;
                        button(g, px, y, 62, 16, kit.truncateToWidth(shortId(shown), 56), enabled,
                                mouseX, mouseY, () -> pick(param.kind(), id -> req.params.put(param.key(), id)),
                                List.of(Component.literal(shown)));
                    }
                    px += 66;
                }
            }
            button(g, x + 317, y, 15, 16, "x", enabled, mouseX, mouseY,
                    () -> { draft.requirements.remove(req); touch(); rebuildWidgets(); }, List.of());
            y += 18;
        }
        if (draft.requirements.size() < 8) {
            button(g, x, y + 1, 90, 15, I18n.get(KEY + "add"), enabled, mouseX, mouseY,
                    () -> { draft.requirements.add(new TitleEditorDraft.Requirement(TitleRequirementSpecs.ALL.get(0).type())); touch(); rebuildWidgets(); },
                    List.of());
        }
    }

    /** The requirement type tooltip, with an extra stats line for the ranking-based types. */
    private static List<Component> requirementTip(String type) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable(KEY + "req.cycle").withStyle(ChatFormatting.GRAY));
        // These ranking-based types get an extra stats line in their tooltip.
        if (List.of("leader_record", "nation_record", "race_clan", "dragon_slayer_generation",
                "slayer_category", "nation_ruler").contains(type)) {
            tip.add(Component.translatable(KEY + "req." + type + ".stats").withStyle(ChatFormatting.YELLOW));
        }
        return tip;
    }

    /** The next requirement type, cycling through the fixed catalogue. */
    private String nextRequirement(String type) {
        // Same cycle as next, over the requirement catalogue; an unknown type restarts at the
        // first entry.
        List<TitleRequirementSpecs.Spec> all = TitleRequirementSpecs.ALL;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).type().equals(type)) {
                return all.get((i + 1) % all.size()).type();
            }
        }
        return all.get(0).type();
    }

    private void renderHolders(GuiGraphics g, int mouseX, int mouseY) {
        int x = rx() + 8;
        int y = contentTop();
        // A title not yet created has no holders to manage.
        if (creating) {
            g.drawString(font, I18n.get(KEY + "holders.save_first"), x + 2, y + 1, PALETTE.textDim(), false);
            return;
        }
        g.drawString(font, I18n.get(KEY + "holders.online"), x + 2, y + 1, PALETTE.textMuted(), false);
        y += 13;
        // Clamped the same way as the title list, since scrolling only changes playerScroll
        // without bounds.
        playerScroll = Math.max(0, Math.min(playerScroll, online.size() - PLAYER_ROWS));
        for (int i = playerScroll; i < Math.min(online.size(), playerScroll + PLAYER_ROWS); i++) {
            Online player = online.get(i);
            boolean has = player.owned().contains(draft.id);
            kit.drawRow(g, x, y, 240, 16, false, false, PALETTE);
            g.drawString(font, kit.truncateToWidth(player.name(), 228), x + 6, y + 4,
                    has ? PALETTE.positiveColor() : PALETTE.textMain(), false);
            // Grant and revoke stay enabled even for built-in titles. They send operation 3 or 4
            // with the player's UUID in the payload slot, and the result arrives in a later
            // snapshot.
            button(g, x + 244, y, 88, 16, I18n.get(KEY + (has ? "revoke" : "grant")), true,
                    mouseX, mouseY, () -> send(has ? 4 : 3,
                            player.id().toString()), List.of());
            y += 17;
        }
        if (online.size() > PLAYER_ROWS) {
            kit.drawScrollBar(g, rx() + RIGHT_W - 8, contentTop() + 13, PANEL_H - 94, online.size(),
                    PLAYER_ROWS, playerScroll, PALETTE);
        }
    }

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        int y = fy + PANEL_Y + PANEL_H - 24;
        int right = rx() + RIGHT_W - 8;
        boolean editable = editable();
        // Save is enabled only for editable drafts that are new or dirty. It stays available after
        // a click, because dirty clears only when a later snapshot selects the title.
        button(g, right - 70, y, 70, 16, I18n.get(KEY + (creating ? "create" : "save")),
                editable && (dirty || creating), mouseX, mouseY, this::save, List.of());
        // Copy needs an existing title to duplicate.
        button(g, right - 144, y, 70, 16, I18n.get(KEY + "copy"), !creating, mouseX, mouseY,
                () -> { copy(); rebuildWidgets(); },
                List.of(Component.translatable(KEY + "copy.tip").withStyle(ChatFormatting.GRAY)));
        // Captured at draw time, so the click handler sees whether delete was armed when the
        // button was painted.
        boolean armed = "delete".equals(this.armed);
        button(g, right - 218, y, 70, 16,
                I18n.get(KEY + (armed ? "delete.confirm" : "delete")),
                !creating && editable, mouseX, mouseY, () -> {
                    if (armed) {
                        this.armed = null;
                        send(2, "");
                    } else {
                        this.armed = "delete";
                    }
                },
                List.of(Component.translatable(KEY + "delete.tip").withStyle(ChatFormatting.GRAY)));
    }

    // --- actions -------------------------------------------------------

    private void save() {
        // Drafts whose JSON is longer than 30000 characters are not sent; an error shows instead.
        // Operation 0 creates and 1 updates.
        String json = draft.toJson();
        if (json.length() <= 30000) {
            send(creating ? 0 : 1, json);
        } else {
            message = I18n.get(KEY + "too_long");
            messageColor = PALETTE.negativeColor();
        }
    }

    /**
     * Every action carries the draft's current id. The second argument holds the JSON, an empty
     * string for delete, or a player UUID for grant and revoke.
     */
    private void send(int operation, String json) {
        PacketDistributor.sendToServer(new TitleEditorActionPacket(operation, draft.id, json));
    }

    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        // Rows are 19 px tall on a 20 px pitch; the scroll is clamped here for the same reason as
        // the lists.
        Picker p = picker;
        int x = rx() + 8;
        int top = fy + PANEL_Y + 26;
        // Cancel closes the picker without changing the draft and rebuilds to bring back the tab
        // fields.
        button(g, rx() + RIGHT_W - 64, fy + PANEL_Y + 7, 56, 15, I18n.get(KEY + "cancel"), true,
                mouseX, mouseY, () -> { picker = null; rebuildWidgets(); }, List.of());
        List<String> shown = p.shown();
        p.scroll = Math.max(0, Math.min(p.scroll, shown.size() - PICKER_ROWS));
        int w = RIGHT_W - 22;
        int y = top;
        for (int i = p.scroll; i < Math.min(shown.size(), p.scroll + PICKER_ROWS); i++) {
            String option = shown.get(i);
            kit.drawRow(g, x, y, w, 19, false, inside(mouseX, mouseY, x, y, w, 19), PALETTE);
            g.drawString(font, kit.truncateToWidth(option, w - 10), x + 5, y + 6, PALETTE.textMain(), false);
            // Choosing an option applies it through the stored callback, closes the picker, marks
            // the draft dirty and rebuilds the tab.
            hits.add(new Hit(x, y, w, 19, () -> {
                p.result.accept(option);
                picker = null;
                touch();
                rebuildWidgets();
            }, List.of()));
            y += 20;
        }
        if (shown.size() > PICKER_ROWS) {
            kit.drawScrollBar(g, x + w + 2, top, PANEL_H - 47, shown.size(), PICKER_ROWS, p.scroll, PALETTE);
        }
    }

    /** A button that both paints and registers its click hit, replayed in {@link #mouseClicked}. */
    private void button(GuiGraphics g, int x, int y, int w, int h, String text, boolean enabled,
                        int mouseX, int mouseY, Runnable action, List<Component> tip) {
        // Disabled buttons still register a hit without an action, so their tooltip shows while
        // clicks pass through.
        kit.drawButton(g, x, y, w, h, enabled, inside(mouseX, mouseY, x, y, w, h), text, PALETTE);
        hits.add(new Hit(x, y, w, h, enabled ? action : null, tip));
    }

    /**
     * Half-open bounds: a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- input ---------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are matched against hits, in registration order; the first match wins
        // and consumes the click.
        if (button == 0) {
            for (Hit hit : List.copyOf(hits)) {
                if (hit.action() != null && inside(mouseX, mouseY, hit.x(), hit.y(),
                        hit.w(), hit.h())) {
                    // Clears focus so a text field stops taking keystrokes after a click
                    // elsewhere.
                    setFocused(null);
                    hit.action().run();
                    this.minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    return true;
                }
            }
        }
        // Unhandled clicks go to the widgets, which is how text fields get focus.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per notch, whatever the wheel delta: scrolling up gives -1. Bounds are applied
        // at the next render.
        int step = (int) -Math.signum(scrollY);
        // The title list takes precedence, then an open picker, then the holders list.
        if (inside(mouseX, mouseY, fx + 12, fy + PANEL_Y, LEFT_W, PANEL_H)) {
            listScroll += step;
            return true;
        }
        if (picker != null) {
            picker.scroll += step;
            return true;
        }
        if (tab == TAB_HOLDERS) {
            playerScroll += step;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Reports the fixed 540 by 304 frame to GuiScaleFit.
     */
    @Override
    public int fitWidth() {
        return W;
    }

    @Override
    public int fitHeight() {
        return H;
    }
}
