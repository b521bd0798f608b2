/*
 * Client-side panels that together make up one multi-panel screen. Each nested panel subclass
 * reads the shared VanitasState (its data, its server snapshot NBT, the current picks and the
 * selections) and draws itself every frame through a VanitasUi. Each panel returns the pixel
 * height it consumed, so the caller can stack or scroll panels. User input becomes closures that
 * either change the shared state (selections, picks, a loaded creation) or call state.send with a
 * numeric message id and an NBT payload. The static helpers format numbers, build the five-slot
 * button arrays that buttonsRow lays out in wrapping rows, and build component tooltips. Some
 * panels report available() only while state.vainglory() is true.
 */
package com.github.ixrotro.trnightmare.client.screen.vanitas;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityComponents;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityData;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityDesign;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityPassives;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanitySignatures;
import com.github.ixrotro.trnightmare.feature.spellcraft.CompiledSpell;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The kit panels; each reads the shared {@link VanitasState} and draws through the
 *  shared {@link VanitasUi}. */
public final class VanitasPanels {

    /**
     * Holds only static helpers and nested panel classes, so it is never instantiated.
     */
    private VanitasPanels() {
    }

    // ── helpers shared by the panels ────────────────────────────────────────

    static String fmt(double v) {
        // Compacts a number for narrow stat cells. For example, 2_500_000 gives "2.50M", 12_345
        // gives "12.3k", 4321.6 gives "4322", 250.4 gives "250" and 42.37 gives "42.4".
        // Locale.ROOT keeps the decimal point a dot whatever the player's locale. Values from 100
        // up to 9999 print as rounded whole numbers, and negative values fall through to the
        // one-decimal format.
        if (v >= 1_000_000) return String.format(Locale.ROOT, "%.2fM", v / 1_000_000);
        if (v >= 10_000) return String.format(Locale.ROOT, "%.1fk", v / 1_000);
        if (v >= 100) return String.valueOf(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Shorthand used by every panel to build a translatable component from a language key and its
     * format arguments.
     */
    static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /** A row of buttons that wraps itself when the panel is too narrow. Returns the height
     *  consumed. */
    static int buttonsRow(VanitasUi ui, String id, int x, int y, int w, List<Object[]> buttons) {
        // Fits as many 62-pixel slots as the width allows, but never fewer than one and never more
        // than there are buttons. For example, w=200 with 5 buttons gives 200/62=3 per row.
        int perRow = Math.max(1, Math.min(buttons.size(), w / 62));
        // Splits the width evenly after taking out the 3-pixel gaps between columns. For 3 per row
        // at w=200, each button is (200-6)/3=64 pixels wide.
        int bw = (w - (perRow - 1) * 3) / perRow;
        for (int i = 0; i < buttons.size(); i++) {
            Object[] b = buttons.get(i);
            int col = i % perRow;
            int row = i / perRow;
            // Reads the array slots as label, enabled, action, danger. The slots are passed in the
            // parameter order ui.button expects, so index 3 (danger) comes before index 2
            // (action). The id suffix ":b" plus the index gives each button in the row its own
            // key. Rows are 17 pixels apart for 14-pixel buttons.
            boolean over = ui.button(id + ":b" + i, x + col * (bw + 3), y + row * 17, bw, 14,
                    ((Component) b[0]).getString(), (Boolean) b[1], (Boolean) b[3],
                    (Runnable) b[2]);
            // A tooltip is shown only when slot 4 holds a Component; a null slot (the default from
            // btn and danger) shows none.
            if (over && b[4] instanceof Component tip) ui.tip(tip);
        }
        // Returns the height through rowsHeight, so a caller that plans layout before drawing (as
        // Builder does) gets exactly the same figure.
        return rowsHeight(w, buttons.size());
    }

    /**
     * Uses the same per-row count as buttonsRow, then takes the ceiling of count divided by
     * perRow. For example, w=200 and count=5 give perRow=3 and (5+2)/3=2 rows, so 34 pixels. A
     * count of 0 gives perRow=1 and 0 rows, so 0 pixels.
     */
    static int rowsHeight(int w, int count) {
        int perRow = Math.max(1, Math.min(count, w / 62));
        return ((count + perRow - 1) / perRow) * 17;
    }

    /** A button: {@code [label, enabled, action, danger, tooltip]}. */
    static Object[] btn(Component label, boolean enabled, Runnable action) {
        // Slot layout is fixed because buttonsRow reads slots by index. The array stays mutable so
        // that tipped can fill slot 4 later.
        return new Object[] {label, enabled, action, false, null};
    }

    /**
     * Same as btn but with the danger flag set in slot 3.
     */
    static Object[] danger(Component label, boolean enabled, Runnable action) {
        return new Object[] {label, enabled, action, true, null};
    }

    /**
     * The label and the action are both routed through the state under the same key, so they refer
     * to one pending confirmation. Callers put the row's index, name or id into the key so that a
     * confirmation started on one row belongs only to that row.
     */
    static Object[] confirmDanger(VanitasState state, String key, Component label,
            boolean enabled, Runnable action) {
        return danger(state.confirmLabel(key, label), enabled, state.confirm(key, action));
    }

    /**
     * Changes the given array in place and returns that same array, which lets it wrap a btn call
     * inline. A null tip leaves the button without a tooltip.
     */
    static Object[] tipped(Object[] button, @Nullable Component tip) {
        button[4] = tip;
        return button;
    }

    /** The reason a control is blocked, in red. */
    static Component blocked(Component reason) {
        // The style is applied to a copy, so the component passed in keeps its own style.
        return reason.copy().withStyle(ChatFormatting.RED);
    }

    /**
     * Builds a tooltip of one or two lines: the value's display name, then a gray description when
     * a translation exists.
     */
    static List<Component> componentTip(VanityComponents.Category c, String value) {
        List<Component> tip = new java.util.ArrayList<>();
        tip.add(c.display(value).withStyle(ChatFormatting.RED));
        // The description key is built from the category id and the value, as
        // "trnightmare.vanity.component.<id>.<value>.desc".
        String key = "trnightmare.vanity.component." + c.id() + "." + value + ".desc";
        // If the per-value description is missing and the category is FORM, the description of the
        // matching signature is used, but only if that key is translated too. Otherwise the
        // tooltip keeps its single name line, so no raw key is ever shown.
        if (I18n.exists(key)) tip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        else if (c == VanityComponents.Category.FORM && VanitySignatures.byForm(value) != null
                && I18n.exists(VanitySignatures.byForm(value).descKey())) {
            tip.add(Component.translatable(VanitySignatures.byForm(value).descKey())
                    .withStyle(ChatFormatting.GRAY));
        }
        return tip;
    }

    // ── Sources ─────────────────────────────────────────────────────────────

    public static final class Sources extends VanitasPanel {

        public Sources(VanitasState state) {
            super("sources", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.sources");
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            // With no sources, the panel's height is the wrapped message (up to 6 lines at 10
            // pixels each) plus 4 pixels of padding.
            List<VanityData.Source> sources = state.data.sources();
            if (sources.isEmpty()) {
                return ui.wrap(tr("trnightmare.vanity.sources.empty").getString(), x, y + 2, w,
                        -8628645, 6) * 10 + 4;
            }
            int cy = y;
            for (VanityData.Source src : sources) {
                // Selection is a single key held in the shared state, so at most one source is
                // expanded at a time.
                boolean selected = src.key().equals(state.selectedSource);
                // Clicking a row toggles it: clicking the selected row clears the selection to
                // null, and clicking any other row selects that row instead.
                ui.row(id + ":" + src.key(), x, cy, w, 20, selected,
                        () -> state.selectedSource = selected ? null : src.key());
                // Complete and incomplete sources get different name colours.
                int color = src.complete() ? -7711 : -727321;
                ui.textFit(src.name().getString(), x + 4, cy + 2, w - 48, color);
                ui.textFit(VanitasState.skillName(src.skillId()).getString(), x + 4, cy + 11,
                        w - 48, -8628645);
                // A 38-pixel progress bar at the right edge, with its own colour pair for ultimate
                // sources. The text beside it is fitted to w-48 so that it stops short of the bar.
                VanitasTheme.bar(ui.g, x + w - 42, cy + 8, 38, 5, (float) src.progress(),
                        src.ultimate() ? -54720 : -8779754, src.ultimate() ? -19524 : -3665874);
                // 21 is the 20-pixel row plus a 1-pixel gap.
                cy += 21;
                // An expanded source draws its details under the row, indented 4 pixels. details
                // returns an absolute y, which replaces cy directly.
                if (selected) cy = details(ui, src, x + 4, cy + 2, w - 8) + 4;
            }
            // All panel content methods return the height used relative to their starting y, not
            // an absolute position.
            return cy - y;
        }

        /**
         * Draws one line per component category: name, chosen value, a fill bar and a percentage.
         * Then comes an optional ultimate note and a button that copies the set into the Builder.
         * Returns the absolute y below the button.
         */
        private int details(VanitasUi ui, VanityData.Source src, int x, int y, int w) {
            VanityComponents.Set5 set = src.set();
            int cy = y;
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                // Progress is capped at 100 so the bar never overfills and the label reads at most
                // "100%". For example, a stored 140 shows as a full bar and "100%".
                double d = Math.min(100.0, src.data(c));
                ui.text(tr(c.key()), x, cy, -3695969);
                // The value is fitted between the 46-pixel label column and the 60 pixels kept for
                // the bar and the percentage, and its colour depends on whether that category is
                // unlocked.
                ui.textFit(c.display(set.get(c)).getString(), x + 46, cy, w - 46 - 60,
                        src.unlocked(c) ? -7711 : -727321);
                VanitasTheme.bar(ui.g, x + w - 58, cy + 2, 34, 4,
                        (float) (d / 100.0), -8779754,
                        src.unlocked(c) ? -19524 : -3665874);
                ui.textRight(Math.round(d) + "%", x + w, cy, -8628645);
                cy += 10;
            }
            // Only ultimate sources add the note, worded differently under vainglory and limited
            // to 3 wrapped lines.
            if (src.ultimate()) {
                cy += ui.wrap(tr(state.vainglory() ? "trnightmare.vanity.sources.ultimate.vainglory"
                        : "trnightmare.vanity.sources.ultimate").getString(),
                        x, cy, w, -54720, 3) * 10;
            }
            // Loads this source's full component set into the shared picks, which the Builder and
            // Analysis panels then read.
            ui.button(id + ":tobuilder", x, cy + 2, Math.min(90, w), 14,
                    tr("trnightmare.vanity.button.to_builder"), true,
                    () -> state.setPicks(set));
            // 2 pixels of gap, the 14-pixel button, and 2 pixels below it.
            return cy + 18;
        }
    }

    // ── Components ──────────────────────────────────────────────────────────

    public static final class Components extends VanitasPanel {

        public Components(VanitasState state) {
            super("components", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.components");
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            // The origin is passed to state.values, so the chips offered for each category depend
            // on it.
            String origin = state.origin();
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                List<String> values = state.values(c, origin);
                int total = c.ids().size();
                // The header shows how many values are offered out of all ids in the category.
                ui.header(tr(c.key()).getString() + "  " + values.size() + "/" + total, x, cy, w);
                cy += 11;

                // Flow the chips, wrapping to a new line when the row is full.
                int cx = x;
                if (values.isEmpty()) {
                    ui.text(tr("trnightmare.vanity.components.none"), x + 2, cy, -8628645);
                    cy += 12;
                } else {
                    for (String v : values) {
                        String label = c.display(v).getString();
                        // Each chip is its label width plus 8 pixels of padding, capped at the
                        // panel width so that even a very long label fits on a line of its own.
                        int cw = Math.min(w, ui.font.width(label) + 8);
                        // Wraps before a chip that would cross the right edge. A chip at the start
                        // of a line never wraps, because its width is at most w.
                        if (cx + cw > x + w) {
                            cx = x;
                            cy += 13;
                        }
                        // A chip is drawn as picked when its value is the current pick for its
                        // category.
                        boolean picked = state.picks.get(c).equals(v);
                        // Clicking a chip replaces only this category in the picks and leaves the
                        // other categories as they were.
                        boolean over = ui.hit(cx, cy, cw, 11, () -> state.setPicks(state.picks.with(c, v)), true);
                        // The hover key joins the category id and the value. The returned amount
                        // blends both the fill and the outline colours of chips that are not
                        // picked.
                        float hv = ui.hover(id + ":" + c.id() + v, over);
                        int base = picked ? -532542958
                                : VanitasTheme.mix(-1072101879, -802551795, hv);
                        VanitasTheme.fill(ui.g, cx, cy, cx + cw, cy + 11, base);
                        VanitasTheme.outline(ui.g, cx, cy, cw, 11,
                                picked ? -54720 : VanitasTheme.mix(-14023416, -3665874, hv));
                        ui.textFit(label, cx + 4, cy + 2, cw - 6, picked ? -727321 : -3695969);
                        // While hovered, a chip shows its name and its description through
                        // componentTip.
                        if (over) ui.tip(componentTip(c, v));
                        cx += cw + 3;
                    }
                    // After the last chip line: 11 pixels of chip height plus a 5-pixel gap before
                    // the next category.
                    cy += 16;
                }
            }
            // The passive list continues right below the categories. It returns an absolute y, so
            // y is subtracted here.
            return passives(ui, x, cy, w) - y;
        }

        /**
         * Lists the learned passives under a header showing learned out of all registered
         * passives. Returns the absolute y below the list.
         */
        private int passives(VanitasUi ui, int x, int y, int w) {
            int cy = y;
            List<String> learned = state.data.passives();
            ui.header(tr("trnightmare.vanity.passive.header").getString() + "  "
                    + learned.size() + "/" + VanityPassives.all().size(), x, cy, w);
            cy += 11;
            if (learned.isEmpty()) {
                ui.text(tr("trnightmare.vanity.passive.none"), x + 2, cy, -8628645);
                return cy + 12;
            }
            String equipped = state.data.equippedPassive();
            for (String pid : learned) {
                VanityPassives.Handler passive = VanityPassives.get(pid);
                // Learned ids with no registered handler are skipped rather than drawn.
                if (passive == null) continue;
                boolean usable = state.data.passiveUsable(pid, state.vainglory());
                boolean picked = pid.equals(equipped);
                // Clicking sends message 17 with the passive id. The equipped passive stays
                // clickable even when it is no longer usable.
                ui.row(id + ":passive:" + pid, x, cy, w, 20, picked, () -> {
                    if (usable || picked) state.send(17, VanitasState.idPayload(pid));
                });
                ui.textFit(passive.name().getString(), x + 4, cy + 2, w - 60,
                        picked ? -7711 : (usable ? -727321 : -8628645));
                ui.textFit(tr(passive.descKey()).getString(), x + 4, cy + 11, w - 8, -8628645);
                // The right-hand tag has three states. An unusable passive that is not equipped
                // gets the vainglory tag.
                String tag = picked ? "trnightmare.vanity.passive.equipped"
                        : usable ? "trnightmare.vanity.passive.equip"
                        : "trnightmare.vanity.passive.vainglory";
                ui.textRight(tr(tag).getString(), x + w - 2, cy + 2,
                        picked ? -7711 : (usable ? -3695969 : -54720));
                // Rows use the same 20-pixel height plus 1-pixel gap as the source list.
                cy += 21;
            }
            return cy + 4;
        }
    }

    // ── Builder ─────────────────────────────────────────────────────────────

    public static final class Builder extends VanitasPanel {

        // The name field is owned by the screen.
        private final EditBox nameBox;

        /**
         * The EditBox is only positioned and drawn here; its text is not read in this panel.
         */
        public Builder(VanitasState state, EditBox nameBox) {
            super("builder", state);
            this.nameBox = nameBox;
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.builder");
        }

        @Override
        public int prefW() {
            // Asks for a preferred width of 220 pixels.
            return 220;
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;

            // ── the name field ───────────────────────────────────────────────
            ui.text(tr("trnightmare.vanity.builder.name"), x, cy + 3, -3695969);
            // The field starts 34 pixels right of the label and takes the rest of the width.
            int fx = x + 34;
            int fw = w - 34;
            // Clicking anywhere in the outlined field focuses the name box.
            boolean over = ui.hit(fx, cy, fw, 13, () -> nameBox.setFocused(true), true);
            // The highlight stays on while the box is focused, not only while the mouse is over
            // it.
            float hv = ui.hover(id + ":name", over || nameBox.isFocused());
            VanitasTheme.fill(ui.g, fx, cy, fx + fw, cy + 13, -536411645);
            VanitasTheme.outline(ui.g, fx, cy, fw, 13,
                    VanitasTheme.mix(-10876398, -54720, hv));
            // The box is moved every frame to follow the field, inset 3 pixels, because the
            // panel's x and scrolled y can change between frames.
            nameBox.setX(fx + 3);
            nameBox.setY(cy + 3);
            nameBox.setWidth(fw - 6);
            // The box is rendered only when the field overlaps the visible clip band, which keeps
            // it out of the scrolled-away area.
            if (cy + 13 > ui.clipY0 && cy < ui.clipY1) {
                nameBox.render(ui.g, ui.mouseX, ui.mouseY, 0);
            }
            cy += 17;

            String origin = state.origin();
            // The creation being edited, looked up as NBT, or null when no edit is in progress.
            CompoundTag selected = state.editingCreation == null ? null
                    : state.data.creation(state.editingCreation);
            // The buttons are built before layout so that their count can feed the height estimate
            // below.
            List<Object[]> buttons = buttons(origin, selected);
            // Predicts the height of rows(): 15 pixels per category plus the 11-pixel origin line.
            // If the spacing in rows() or actions() changes, these sums must change with it.
            int rowsH = VanityComponents.Category.values().length * 15
                    + (origin != null ? 11 : 0);
            // Predicts the height of actions(): the 14-pixel verdict line, the 11-pixel editing
            // line when editing, the wrapped button rows and 2 pixels.
            int actionsH = 14 + (selected != null ? 11 : 0) + rowsHeight(w, buttons.size()) + 2;

            // When the panel is too short for both, the actions come first.
            if (cy - y + rowsH + actionsH > viewH) {
                cy = actions(ui, x, cy, w, origin, selected, buttons);
                cy = rows(ui, x, cy + 2, w, origin);
            } else {
                cy = rows(ui, x, cy, w, origin);
                cy = actions(ui, x, cy, w, origin, selected, buttons);
            }
            // Adds 2 pixels of bottom padding to the height used.
            return cy - y + 2;
        }

        /**
         * Draws one spinner per category: a label, a "<" button, the current value, a ">" button
         * and the number of values allowed. Returns the absolute y below them.
         */
        private int rows(VanitasUi ui, int x, int y, int w, @Nullable String origin) {
            int cy = y;
            for (VanityComponents.Category c : VanityComponents.Category.values()) {
                List<String> values = state.values(c, origin);
                String current = state.picks.get(c);
                // A current pick that is not among the allowed values is drawn in a different
                // colour, so the player can see it.
                boolean ok = values.contains(current);

                ui.text(tr(c.key()), x, cy + 3, -3695969);
                int vx = x + 46;
                // The value area excludes the 46-pixel label column and the 22-pixel count column.
                int vw = w - 46 - 22;
                // Both arrows are disabled when a category offers no values. cycle also returns at
                // once on an empty list.
                ui.button(id + ":l" + c.id(), vx, cy, 14, 13, "<", !values.isEmpty(), false,
                        () -> cycle(c, values, -1));
                VanitasTheme.fill(ui.g, vx + 16, cy, vx + vw - 16, cy + 13, -1072561146);
                String label = c.display(current).getString();
                // The label is trimmed to the space between the two 14-pixel arrows and their
                // gaps, then centred.
                ui.textCenter(VanitasTheme.trim(ui.font, label, vw - 36), vx + vw / 2, cy + 3,
                        ok ? -727321 : -54720);
                ui.button(id + ":r" + c.id(), vx + vw - 14, cy, 14, 13, ">", !values.isEmpty(), false,
                        () -> cycle(c, values, +1));
                ui.textRight(String.valueOf(values.size()), x + w, cy + 3, -8628645);
                // The tooltip appears only over the value itself, not over the arrows.
                if (ui.over(vx + 16, cy, vw - 32, 13)) ui.tip(componentTip(c, current));
                cy += 15;
            }
            if (origin != null) {
                // Shows the source's name when it can be found, and the raw origin key otherwise.
                VanityData.Source src = state.data.source(origin);
                ui.textFit(tr("trnightmare.vanity.builder.origin",
                        src == null ? origin : src.name().getString()).getString(),
                        x, cy + 1, w, -34246);
                cy += 11;
            }
            return cy;
        }

        /**
         * Builds the action buttons from the current verdict, the edit target and the vainglory
         * mode. Create and Template need an OK verdict. Update needs an edit target the state
         * reports as updatable. Under vainglory, Spell and Modify are added too.
         */
        private List<Object[]> buttons(@Nullable String origin, @Nullable CompoundTag selected) {
            VanitasState.Verdict verdict = state.verdict();
            boolean valid = verdict == VanitasState.Verdict.OK;
            List<Object[]> buttons = new java.util.ArrayList<>();
            buttons.add(btn(tr("trnightmare.vanity.button.create"), valid,
                    () -> state.send(1, state.payload())));
            boolean updatable = selected != null && state.updatable(selected);
            // The edited id is captured when the list is built, so the Update action sends the id
            // that was current then, inside the payload under "id".
            String editing = state.editingCreation;
            buttons.add(btn(tr("trnightmare.vanity.button.update"), updatable, () -> {
                CompoundTag p = state.payload();
                p.putString("id", editing);
                state.send(2, p);
            }));
            Component templateBlock = state.templateBlock();
            // A template block both disables the button and becomes its red tooltip, so the player
            // sees why it is off.
            buttons.add(tipped(btn(tr("trnightmare.vanity.button.template"),
                    valid && templateBlock == null,
                    () -> state.send(6, state.payload())),
                    templateBlock == null ? null : blocked(templateBlock)));
            if (state.vainglory()) {
                int spells = state.data.spells().size();
                int cap = state.snapshot.getInt("spellCap");
                boolean held = state.picks.formValue().held();
                // The label shows spells used against the cap from the snapshot. The button is off
                // at the cap or when the picked form reports held, and the held case gets a red
                // tooltip.
                buttons.add(tipped(btn(tr("trnightmare.vanity.button.spell", spells, cap),
                        valid && spells < cap && !held,
                        () -> state.send(12, state.payload())),
                        held ? blocked(tr("trnightmare.vanity.error.spell_held")) : null));
                // Modifying needs an origin, and a verdict of either MODIFY_ONLY or OK.
                boolean modifiable = origin != null && (verdict == VanitasState.Verdict.MODIFY_ONLY
                        || verdict == VanitasState.Verdict.OK);
                // The payload carries the origin under "source", and its tooltip shows the
                // modification time from the snapshot's "modTicks".
                buttons.add(tipped(btn(tr("trnightmare.vanity.button.modify"), modifiable, () -> {
                    CompoundTag p = state.payload();
                    p.putString("source", origin);
                    state.send(9, p);
                }), origin == null ? null : tr("trnightmare.vanity.tooltip.modify",
                        VanitasState.time(state.snapshot.getInt("modTicks")))));
            }
            return buttons;
        }

        private int actions(VanitasUi ui, int x, int y, int w, @Nullable String origin,
                @Nullable CompoundTag selected, List<Object[]> buttons) {
            int cy = y;

            // The verdict line.
            VanitasState.Verdict verdict = state.verdict();
            // OK falls into the default branch.
            Component text = switch (verdict) {
                default -> tr("trnightmare.vanity.verdict.ok");
                case DESIGN -> {
                    // For DESIGN, the origin is passed to designProblem only when the picks are
                    // not buildable without one. If designProblem finds nothing, the line falls
                    // back to the OK text.
                    Component p = state.designProblem(
                            state.data.buildable(state.picks, state.vainglory(), null, state.powerCap())
                                    ? null : origin);
                    yield p == null ? tr("trnightmare.vanity.verdict.ok") : p;
                }
                // REFUSE names the source whose set matches the current picks.
                case REFUSE -> tr("trnightmare.vanity.verdict.refuse",
                        state.data.matchingSource(state.picks).name());
                case MODIFY_ONLY -> tr("trnightmare.vanity.verdict.modify_only");
                case LOCKED -> tr("trnightmare.vanity.verdict.locked");
            };
            // Only OK and MODIFY_ONLY get their own colours; every other verdict shares one.
            int vc = switch (verdict) {
                case OK -> -7711;
                case MODIFY_ONLY -> -34246;
                default -> -54720;
            };
            String vs = VanitasTheme.trim(ui.font, text.getString(), w);
            // The line is trimmed to the panel width. It is drawn glitched at strength 0.25 unless
            // the verdict is OK.
            VanitasTheme.glitchText(ui.g, ui.font, vs, x, cy + 2, vc, ui.time,
                    verdict == VanitasState.Verdict.OK ? 0f : 0.25f);
            cy += 14;

            // The name of the creation being edited.
            if (selected != null) {
                ui.textFit(tr("trnightmare.vanity.builder.editing", selected.getString("name"))
                        .getString(), x, cy, w, -8628645);
                cy += 11;
            }

            // The buttons were built by the caller, so they lay out with the same count that
            // content used for its height estimate.
            cy += buttonsRow(ui, id, x, cy, w, buttons);
            return cy;
        }

        /**
         * Steps a category's pick through its allowed values and wraps at both ends.
         */
        private void cycle(VanityComponents.Category category, List<String> values, int dir) {
            if (values.isEmpty()) return;
            int index = values.indexOf(state.picks.get(category));
            // A pick that is not in the list jumps to the first value in either direction.
            // Otherwise floorMod wraps around: index 0 with dir -1 over 4 values gives 3.
            index = index < 0 ? 0 : Math.floorMod(index + dir, values.size());
            state.setPicks(state.picks.with(category, values.get(index)));
        }
    }

    // ── Analysis ────────────────────────────────────────────────────────────

    public static final class Analysis extends VanitasPanel {

        // Smoothed instability score.
        private float shown;
        // Typewriter state for the EGO line; restarts when the line changes.
        private String lastComment = "";
        /**
         * Time in milliseconds when lastComment last changed; the count of characters revealed is
         * measured from it.
         */
        private long commentStamp;

        public Analysis(VanitasState state) {
            super("analysis", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.analysis");
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            VanityComponents.Instability inst = state.instability();

            // The displayed score moves 0.12 of the way toward the real score on each call, so it
            // animates. Because it starts at 0, the number climbs when the panel first draws.
            shown = VanitasTheme.approach(shown, inst.score(), 0.12f);
            int score = Math.round(shown);
            // Heat is 0 up to a score of 50 and reaches 1 at 100; for example, 75 gives 0.5. It
            // scales the number's glitch strength (×0.6) and the bar's (×1.2).
            float hot = Mth.clamp((shown - 50f) / 50f, 0f, 1f);

            ui.text(tr("trnightmare.vanity.analysis.instability"), x, cy, -3695969);
            String num = String.valueOf(score);
            // The number's colour is fully blended by a smoothed score of 70.
            int numColor = VanitasTheme.mix(-727321,
                    -54720, Mth.clamp(shown / 70f, 0f, 1f));
            VanitasTheme.glitchText(ui.g, ui.font, num, x + w - ui.font.width(num), cy, numColor,
                    ui.time, hot * 0.6f);
            cy += 10;
            // A 20-segment bar filled to the smoothed score out of 100.
            VanitasTheme.segmented(ui.g, x, cy, w, 9, 20, shown / 100f, ui.time, hot * 1.2f);
            double misfireMax = state.snapshot.getDouble("misfireMax");
            double backfireMax = state.snapshot.getDouble("backfireMax");
            cy += 12;

            // What adds to or takes from the score, one line per reason.
            for (String reason : inst.reasons()) {
                int amount = inst.amount(reason);
                // Positive amounts get a "+" sign, and zero shows as "0". Good (negative), bad
                // (positive) and zero reasons each get their own colour.
                String signed = amount > 0 ? "+" + amount : String.valueOf(amount);
                int color = amount < 0 ? -7711 : amount > 0 ? -54720 : -3695969;
                ui.textRight(signed, x + w, cy, color);
                // The reason text is fitted to whatever width the signed amount leaves on the
                // right.
                ui.textFit("· " + tr("trnightmare.vanity.reason." + reason).getString(),
                        x + 2, cy, w - 2 - ui.font.width(signed) - 4,
                        amount < 0 ? -7711 : -3695969);
                cy += 10;
            }
            cy += 3;

            // The predicted result of the prepared spell.
            VanityCasting.Prepared prepared = state.prepared();
            CompiledSpell spell = prepared.spell();
            // The stat grid has two columns with a 4-pixel gap. For w=200, each cell is 98 pixels
            // wide.
            int half = (w - 4) / 2;
            double mult = inst.multiplier(state.snapshot.getDouble("powerBonus"));
            // Cost depends on how the prepared spell is paid. For BLOOD, a health share of 0.25
            // shows as 25, and any other payment shows the compiled spell's own cost.
            String costText = switch (prepared.payment()) {
                case AURA -> tr("trnightmare.vanity.stat.cost_aura",
                        fmt(prepared.auraCost())).getString();
                case BLOOD -> tr("trnightmare.vanity.stat.cost_blood",
                        Math.round(prepared.healthShare() * 100)).getString();
                default -> fmt(spell.cost);
            };
            // Eight label and value pairs. The loop below colours entries 5 and 6 (misfire and
            // backfire) by the score, so reordering this array changes which cells are tinted.
            String[][] stats = {
                    {tr("trnightmare.vanity.stat.cost").getString(), costText},
                    {tr("trnightmare.vanity.stat.cooldown").getString(),
                            tr("trnightmare.vanity.unit.seconds",
                                    String.format(Locale.ROOT, "%.1f", spell.cooldown)).getString()},
                    {tr("trnightmare.vanity.stat.tier").getString(),
                            tr("trnightmare.spellcraft.level." + state.picks.powerValue()).getString()},
                    {tr("trnightmare.vanity.stat.power").getString(),
                            fmt(spell.power) + (spell.count > 1 ? " x" + spell.count : "")},
                    {tr("trnightmare.vanity.stat.surge").getString(),
                            String.format(Locale.ROOT, "x%.2f", mult)},
                    {tr("trnightmare.vanity.stat.misfire").getString(),
                            Math.round(inst.misfire(misfireMax, 1.0) * 100) + "%"},
                    {tr("trnightmare.vanity.stat.backfire").getString(),
                            Math.round(Math.min(1.0, inst.backfire(backfireMax, 1.0)
                                    * prepared.risk()) * 100) + "%"},
                    {tr("trnightmare.vanity.stat.budget").getString(),
                            state.activeDesign().spent() + "/"
                                    + state.activeDesign().budget(state.picks,
                                    state.vainglory())},
            };
            for (int i = 0; i < stats.length; i++) {
                // Entries fill the grid left to right: i%2 picks the column and i/2 the row, 11
                // pixels apart.
                int sx = x + (i % 2) * (half + 4);
                int sy = cy + (i / 2) * 11;
                VanitasTheme.fill(ui.g, sx, sy, sx + half, sy + 10, 1611924486);
                // The label is fitted to the space the right-aligned value leaves in the cell.
                ui.textFit(stats[i][0], sx + 2, sy + 1, half - ui.font.width(stats[i][1]) - 6, -8628645);
                int col = (i == 5 || i == 6)
                        ? VanitasTheme.mix(-727321, -54720, Mth.clamp(shown / 60f, 0f, 1f))
                        : -727321;
                ui.textRight(stats[i][1], sx + half - 2, sy + 1, col);
            }
            // Eight entries make (8+1)/2=4 rows, so 44 pixels plus a 2-pixel gap.
            cy += ((stats.length + 1) / 2) * 11 + 2;

            // Vainglory only: the output, its power and cost factors, the risk, and the same
            // design as a spell.
            if (state.vainglory()) {
                int output = prepared.output();
                // Output of 175 or more, 120 to 174, and below 100 each get a colour; 100 to 119
                // gets the neutral one.
                int outCol = output >= 175 ? -54720
                        : output >= 120 ? -34246
                        : output < 100 ? -7711 : -3695969;
                ui.textFit(tr("trnightmare.vanity.stat.output", output,
                        String.format(Locale.ROOT, "%.2f", VanityDesign.outputPower(output)),
                        String.format(Locale.ROOT, "%.2f", VanityDesign.outputCost(output)),
                        String.format(Locale.ROOT, "%.1f", prepared.risk())).getString(),
                        x, cy, w, outCol);
                cy += 11;
                // The same picks compiled as a spell, shown with its power and chant time.
                CompiledSpell asSpell = state.preparedSpell().spell();
                ui.textFit(tr("trnightmare.vanity.stat.as_spell", fmt(asSpell.power),
                        String.format(Locale.ROOT, "%.1f", asSpell.chantSeconds)).getString(),
                        x, cy, w, -3695969);
                cy += 11;
            }

            cy += 3;
            // ── the EGO's comment, typed in ──────────────────────────────────
            ui.header(tr("trnightmare.vanity.analysis.ego").getString(), x, cy, w);
            cy += 11;
            // An empty speaker skips the name line below.
            String speaker = state.egoSpeaker.getString();
            // The server's line takes precedence over the local comment.
            String line = state.egoLine.getString().isEmpty()
                    ? comment(inst)
                    : state.egoLine.getString();
            // Any change in the text, including a switch between the server line and the local
            // comment, restarts the typing.
            if (!line.equals(lastComment)) {
                lastComment = line;
                commentStamp = System.currentTimeMillis();
            }
            // One character appears every 18 ms, so a 90-character line is fully shown after 1620
            // ms.
            int reveal = (int) Math.min(line.length(), (System.currentTimeMillis() - commentStamp) / 18);
            // A trailing "_" blinks on ui.time while the text is still typing.
            String shownText = line.substring(0, reveal)
                    + (reveal < line.length() && (ui.time % 6) < 3 ? "_" : "");
            if (!speaker.isEmpty()) {
                ui.text(speaker, x, cy, -3665874);
                cy += 10;
            }
            // The line's colour depends on state.egoBad, and it wraps to at most 6 lines.
            cy += ui.wrap(shownText, x + 2, cy, w - 2,
                    state.egoBad ? -54720 : -19524, 6) * 10;
            cy += 4;

            // The local comment is shown below when it differs from the line above.
            String whisper = comment(inst);
            // This only differs when the server supplied the line above. When the local comment is
            // already shown, it is not repeated.
            if (!whisper.equals(line)) {
                cy += ui.wrap("» " + whisper, x + 2, cy, w - 2, -8628645, 4) * 10;
            }
            return cy - y + 2;
        }

        // The EGO's comment on the current configuration.
        private String comment(VanityComponents.Instability inst) {
            // Picks a tone first from the verdict (REFUSE, LOCKED, DESIGN), and only after that
            // from score bands at 85, 60, 35 and 15. So a refused configuration reads "copy" even
            // at a high score.
            VanitasState.Verdict verdict = state.verdict();
            String tone;
            if (verdict == VanitasState.Verdict.REFUSE) tone = "copy";
            else if (verdict == VanitasState.Verdict.LOCKED) tone = "locked";
            else if (verdict == VanitasState.Verdict.DESIGN) tone = "overbuilt";
            else if (inst.score() >= 85) tone = "doomed";
            else if (inst.score() >= 60) tone = "critical";
            else if (inst.score() >= 35) tone = "volatile";
            else if (inst.score() >= 15) tone = "tense";
            else tone = "calm";
            // Stable per configuration, so it does not flicker.
            int variant = 1 + Math.floorMod(state.picks.hashCode() * 31 + state.activeDesign().hashCode(), 3);
            return tr("trnightmare.vanity.comment." + tone + "." + variant).getString();
        }
    }

    // ── Creations ───────────────────────────────────────────────────────────

    public static final class Creations extends VanitasPanel {

        public Creations(VanitasState state) {
            super("creations", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.creations");
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            List<String> equipped = state.data.equipped();
            // Slot markers are right-aligned at a 9-pixel pitch. For 3 slots and w=200, they start
            // at x+173, x+182 and x+191.
            int slots = state.snapshot.getInt("slots");
            ui.text(tr("trnightmare.vanity.creations.slots", equipped.size(), slots),
                    x, cy, -3695969);
            // One marker per slot, lit for the used ones.
            for (int i = 0; i < slots; i++) {
                int sx = x + w - (slots - i) * 9;
                // The first equipped.size() markers are lit, whatever the order of the creations.
                boolean used = i < equipped.size();
                // Offsetting the time by i*5 gives each marker its own pulse phase.
                float p = VanitasTheme.pulse(ui.time + i * 5, 0.15f);
                VanitasTheme.fill(ui.g, sx, cy + 1, sx + 7, cy + 8,
                        used ? VanitasTheme.mix(-3665874, -19524, p * 0.5f)
                                : -15072250);
                VanitasTheme.outline(ui.g, sx, cy + 1, 7, 7, -10876398);
            }
            cy += 12;

            ListTag list = state.data.creations();
            if (list.isEmpty()) {
                return cy - y + ui.wrap(tr("trnightmare.vanity.creations.empty").getString(),
                        x, cy, w, -8628645, 4) * 10;
            }
            for (Tag t : list) {
                // Every entry of the creations list is cast to CompoundTag.
                CompoundTag row = (CompoundTag) t;
                String cid = row.getString("id");
                boolean selected = cid.equals(state.selectedCreation);
                // Same toggle rule as the source list. The selection here is also the restore
                // target in the Templates panel.
                ui.row(id + ":" + cid, x, cy, w, 20, selected,
                        () -> state.selectedCreation = selected ? null : cid);
                // A creation's position in the equipped list becomes a 1-based prefix, for example
                // "[1] ".
                int slot = equipped.indexOf(cid);
                String prefix = slot >= 0 ? "[" + (slot + 1) + "] " : "";
                ui.textFit(prefix + row.getString("name"), x + 4, cy + 2, w - 8,
                        slot >= 0 ? -19524 : -727321);
                // Memoised: the row's instability and design flag are computed once per creation.
                RowInfo info = state.memo("creation:" + cid, () -> {
                    VanityDesign design = VanityDesign.of(row);
                    return new RowInfo(
                    design.instability(VanityComponents.Set5.load(row.getCompound("c")),
                            state.vainglory()).score(), !design.isDefault());
                });
                String inst = tr("trnightmare.vanity.instability", info.score()).getString();
                // Extra tags for a non-default design and for the "mod" flag. Each is joined with
                // a separator and shown only when it applies.
                String rest = (info.designed() ? "  ·  "
                        + tr("trnightmare.vanity.designed").getString() : "")
                        + (row.getBoolean("mod") ? "  ·  "
                        + tr("trnightmare.vanity.modified").getString() : "");
                ui.textFit(inst, x + 4, cy + 11, w - 8, instabilityColor(info.score()));
                int instW = ui.font.width(inst);
                // The tags are drawn only if the instability text leaves room on the line.
                if (!rest.isEmpty() && instW < w - 8) {
                    ui.textFit(rest, x + 4 + instW, cy + 11, w - 8 - instW, -8628645);
                }
                cy += 21;
                if (selected) {
                    boolean isEquipped = slot >= 0;
                    List<Object[]> buttons = new java.util.ArrayList<>();
                    // Equip needs a free slot, while unequip is always allowed. The message is 5
                    // for unequip and 4 for equip, both carrying the creation id.
                    buttons.add(btn(tr(isEquipped ? "trnightmare.vanity.button.unequip"
                            : "trnightmare.vanity.button.equip"),
                            isEquipped || equipped.size() < slots,
                            () -> state.send(isEquipped ? 5 : 4,
                                    VanitasState.idPayload(cid))));
                    // Loads this creation into the Builder's picks and edit state.
                    buttons.add(btn(tr("trnightmare.vanity.button.edit"), true,
                            () -> state.loadCreation(row)));
                    Component templateBlock = state.templateBlock();
                    buttons.add(tipped(btn(tr("trnightmare.vanity.button.template"), templateBlock == null,
                            () -> state.send(6, VanitasState.idPayload(cid))),
                            templateBlock == null ? null : blocked(templateBlock)));
                    // The confirmation key holds the creation id, so each creation confirms its
                    // own delete.
                    buttons.add(confirmDanger(state, "creation:delete:" + cid,
                            tr("trnightmare.vanity.button.delete"), true,
                            () -> state.send(3, VanitasState.idPayload(cid))));
                    // The button ids are prefixed with the creation id so they stay distinct
                    // across expanded rows.
                    cy += buttonsRow(ui, id + cid, x + 4, cy + 1, w - 8, buttons) + 3;
                }
            }
            return cy - y;
        }
    }

    // ── Templates ───────────────────────────────────────────────────────────

    public static final class Templates extends VanitasPanel {

        public Templates(VanitasState state) {
            super("templates", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.templates");
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            ListTag templates = state.data.templates();
            // The header shows templates used against the snapshot's cap and the rounded save
            // cost, wrapped to 2 lines.
            cy += ui.wrap(tr("trnightmare.vanity.templates.cap", templates.size(),
                    state.snapshot.getInt("templateCap"),
                    Math.round(state.snapshot.getDouble("saveCost"))).getString(),
                    x, cy, w, -3695969, 2) * 10 + 2;

            // Restoring needs a creation to restore onto: the target is named before the button.
            CompoundTag creation = state.selectedCreation == null ? null
                    : state.data.creation(state.selectedCreation);
            ui.textFit(creation == null ? tr("trnightmare.vanity.templates.no_creation").getString()
                    : tr("trnightmare.vanity.templates.target", creation.getString("name")).getString(),
                    x, cy, w, -8628645);
            cy += 12;

            if (templates.isEmpty()) {
                return cy - y + ui.wrap(tr("trnightmare.vanity.templates.empty").getString(),
                        x, cy, w, -8628645, 3) * 10;
            }
            for (int i = 0; i < templates.size(); i++) {
                CompoundTag template = templates.getCompound(i);
                int index = i;
                // A selectedTemplate of -1 means no template is selected.
                boolean selected = index == state.selectedTemplate;
                ui.row(id + ":" + i, x, cy, w, 20, selected,
                        () -> state.selectedTemplate = selected ? -1 : index);
                ui.textFit(template.getString("name"), x + 4, cy + 2, w - 8, -19524);
                // The component summary of each template comes from the memo under its list index.
                ui.textFit(state.memo("template:" + i, () -> VanityComponents.Set5
                        .load(template.getCompound("c")).summary()), x + 4, cy + 11, w - 8, -8628645);
                cy += 21;
                if (selected) {
                    List<Object[]> buttons = new java.util.ArrayList<>();
                    // The target creation id is captured when the buttons are built, and it goes
                    // into the restore payload under "id".
                    String target = state.selectedCreation;
                    // The key joins the index and the name. The restore key also includes the
                    // target, so changing the target needs a new confirmation.
                    String key = index + ":" + template.getString("name");
                    buttons.add(confirmDanger(state, "template:restore:" + key + ":" + target,
                            tr("trnightmare.vanity.button.restore"),
                            creation != null && state.ready(), () -> {
                        CompoundTag p = VanitasState.indexPayload(index);
                        p.putString("id", target);
                        state.send(7, p);
                    }));
                    buttons.add(btn(tr("trnightmare.vanity.button.to_builder"), true,
                            () -> state.loadCreation(template)));
                    buttons.add(confirmDanger(state, "template:delete:" + key,
                            tr("trnightmare.vanity.button.delete"), state.ready(), () -> {
                        state.send(8, VanitasState.indexPayload(index));
                        // The selection is cleared right after sending, because the index it held
                        // refers to the template being deleted.
                        state.selectedTemplate = -1;
                    }));
                    // The ids are prefixed per template index so they stay distinct from other
                    // rows.
                    cy += buttonsRow(ui, id + "t" + i, x + 4, cy + 1, w - 8, buttons) + 3;
                }
            }
            return cy - y;
        }
    }

    // ── Forge ───────────────────────────────────────────────────────────────

    public static final class Forge extends VanitasPanel {

        public Forge(VanitasState state) {
            super("forge", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.forge");
        }

        @Override
        public boolean available() {
            return state.vainglory();
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;

            // 10 is the NBT compound tag type, so only compound entries of "queue" are read.
            ListTag queue = state.snapshot.getList("queue", 10);
            // The header shows jobs queued against the snapshot's queue cap.
            ui.header(tr("trnightmare.vanity.forge.queue", queue.size(),
                    state.snapshot.getInt("queueCap")).getString(), x, cy, w);
            cy += 12;
            for (int i = 0; i < queue.size(); i++) {
                CompoundTag job = queue.getCompound(i);
                int index = i;
                VanitasTheme.fill(ui.g, x, cy, x + w, cy + 22, -1072101879);
                ui.textFit(job.getString("name"), x + 4, cy + 2, w - 60, -727321);
                // The progress bar; the head of the queue also gets a marker at its progress.
                float progress = job.getFloat("progress");
                VanitasTheme.bar(ui.g, x + 4, cy + 13, w - 62, 5, progress,
                        -8779754, VanitasTheme.mix(-3665874,
                                -19524, VanitasTheme.pulse(ui.time, 0.2f)));
                // Only the first job, once it has started, gets a marker. For w=200 and progress
                // 0.5, it sits at x+4+round(136×0.5)=x+72.
                if (i == 0 && progress > 0f) {
                    int px = x + 4 + Math.round((w - 64) * progress);
                    VanitasTheme.fill(ui.g, px, cy + 12, px + 2, cy + 19, -19524);
                }
                // The cancel key holds the job's index and name, so each job confirms its own
                // cancel.
                String cancelKey = "forge:cancel:" + i + ":" + job.getString("name");
                ui.button(id + ":c" + i, x + w - 54, cy + 4, 50, 14,
                        state.confirmLabel(cancelKey, tr("trnightmare.vanity.button.cancel")).getString(),
                        state.ready(), true,
                        state.confirm(cancelKey, () ->
                                state.send(11, VanitasState.indexPayload(index))));
                // The time-left tooltip shows when hovering the job row, except over the cancel
                // button.
                if (ui.over(x, cy, w - 56, 22)) {
                    ui.tip(tr("trnightmare.vanity.forge.left",
                            VanitasState.time((int) job.getLong("left"))));
                }
                cy += 24;
            }

            // Modify a ready skill.
            cy += 4;
            ui.header(tr("trnightmare.vanity.forge.skills").getString(), x, cy, w);
            cy += 12;
            ListTag forge = state.snapshot.getList("forge", 10);
            // One block reason covers every skill row. It disables all the Modify buttons and is
            // appended to their tooltip.
            Component block = state.forgeSkillBlock();
            if (forge.isEmpty()) {
                cy += ui.wrap(tr("trnightmare.vanity.forge.none").getString(),
                        x, cy, w, -8628645, 3) * 10;
            }
            for (Tag t : forge) {
                CompoundTag row = (CompoundTag) t;
                String skill = row.getString("skill");
                VanitasTheme.fill(ui.g, x, cy, x + w, cy + 22, -1072101879);
                ui.textFit(VanitasState.skillName(skill).getString(), x + 4, cy + 2, w - 66, -727321);
                ui.textFit(tr("trnightmare.vanity.forge.row", row.getInt("modes"),
                        VanitasState.time(row.getInt("ticks"))).getString(),
                        x + 4, cy + 12, w - 66, -8628645);
                boolean over = ui.button(id + ":m" + skill, x + w - 58, cy + 4, 54, 14,
                        tr("trnightmare.vanity.button.modify"), block == null, () -> {
                            // The payload is the current picks with the skill id added, sent as
                            // message 10.
                            CompoundTag p = state.payload();
                            p.putString("skill", skill);
                            state.send(10, p);
                        });
                if (over) {
                    if (block == null) ui.tip(tr("trnightmare.vanity.tooltip.modify_skill"));
                    else ui.tip(tr("trnightmare.vanity.tooltip.modify_skill"), blocked(block));
                }
                cy += 24;
            }
            return cy - y;
        }
    }

    // ── Spells ──────────────────────────────────────────────────────────────

    public static final class Spells extends VanitasPanel {

        public Spells(VanitasState state) {
            super("spells", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.spells");
        }

        @Override
        public boolean available() {
            return state.vainglory();
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            ListTag spells = state.data.spells();
            // The spell cap from the snapshot is shown in the header and limits the inscribe
            // button.
            int cap = state.snapshot.getInt("spellCap");
            ui.header(tr("trnightmare.vanity.forge.spells", spells.size(), cap).getString(), x, cy, w);
            cy += 12;
            for (int i = 0; i < spells.size(); i++) {
                CompoundTag spell = spells.getCompound(i);
                int index = i;
                VanitasTheme.fill(ui.g, x, cy, x + w, cy + 20, -1072101879);
                ui.textFit(spell.getString("name"), x + 4, cy + 2, w - 60, -19524);
                ui.textFit(state.memo("spell:" + i, () -> VanityComponents.Set5
                        .load(spell.getCompound("c")).summary()), x + 4, cy + 11, w - 60, -8628645);
                // The delete key holds the index and name, so each spell confirms its own delete.
                String deleteKey = "spell:delete:" + i + ":" + spell.getString("name");
                ui.button(id + ":d" + i, x + w - 54, cy + 3, 50, 14,
                        state.confirmLabel(deleteKey, tr("trnightmare.vanity.button.delete")).getString(),
                        state.ready(), true,
                        state.confirm(deleteKey, () ->
                                state.send(13, VanitasState.indexPayload(index))));
                cy += 22;
            }
            if (spells.isEmpty()) {
                cy += ui.wrap(tr("trnightmare.vanity.spells.empty").getString(),
                        x, cy, w, -8628645, 3) * 10 + 2;
            }
            // Inscribe the current Builder picks as a spell.
            boolean held = state.picks.formValue().held();
            // The same gate as the Builder's spell button: an OK verdict, room under the cap, and
            // a form that does not report held.
            boolean valid = state.verdict() == VanitasState.Verdict.OK
                    && spells.size() < cap && !held;
            boolean over = ui.button(id + ":inscribe", x, cy + 2, w, 14,
                    tr("trnightmare.vanity.spells.inscribe"), valid,
                    () -> state.send(12, state.payload()));
            // Only the held case explains itself in a tooltip; at the cap or with a bad verdict
            // the button is simply off.
            if (over && held) ui.tip(blocked(tr("trnightmare.vanity.error.spell_held")));
            // 2 pixels of gap, the 14-pixel button, and 2 pixels below it.
            return cy - y + 18;
        }
    }

    // ── Skill ───────────────────────────────────────────────────────────────

    public static final class Skill extends VanitasPanel {

        public Skill(VanitasState state) {
            super("skill", state);
        }

        @Override
        public Component title() {
            return tr("trnightmare.vanity.panel.skill");
        }

        @Override
        public boolean available() {
            return state.vainglory();
        }

        @Override
        public int content(VanitasUi ui, int x, int y, int w, int viewH) {
            int cy = y;
            CompoundTag custom = state.data.custom();
            // An empty tag means there is no custom skill; only the message is drawn, wrapped to
            // at most 5 lines.
            if (custom.isEmpty()) {
                return ui.wrap(tr("trnightmare.vanity.skill.none").getString(), x, cy, w, -8628645, 5)
                        * 10 + 2;
            }
            // The custom name is trimmed to the width and drawn lightly glitched at 0.15.
            VanitasTheme.glitchText(ui.g, ui.font, VanitasTheme.trim(ui.font, custom.getString("name"), w),
                    x, cy, -19524, ui.time, 0.15f);
            cy += 10;
            ui.textFit(VanitasState.skillName(custom.getString("skill")).getString(), x, cy, w, -8628645);
            cy += 12;
            // Each mode is a compound in "modes" and is drawn as an 18-pixel box at a 20-pixel
            // pitch, with its component summary.
            ListTag modes = custom.getList("modes", 10);
            ui.header(tr("trnightmare.vanity.forge.custom", custom.getString("name"), modes.size())
                    .getString(), x, cy, w);
            cy += 12;
            for (int i = 0; i < modes.size(); i++) {
                CompoundTag mode = modes.getCompound(i);
                VanitasTheme.fill(ui.g, x, cy, x + w, cy + 18, -1072101879);
                ui.textFit(mode.getString("name"), x + 4, cy + 1, w - 8, -727321);
                ui.textFit(VanityComponents.Set5.load(mode.getCompound("c")).summary(),
                        x + 4, cy + 9, w - 8, -8628645);
                cy += 20;
            }
            String discardKey = "skill:discard:" + custom.getString("name");
            // Discarding always needs a confirmation keyed by the skill's name, and it sends
            // message 14 with an empty payload.
            ui.button(id + ":discard", x, cy + 2, w, 14,
                    state.confirmLabel(discardKey, tr("trnightmare.vanity.button.discard")).getString(),
                    true, true, state.confirm(discardKey, () -> state.send(14, new CompoundTag())));
            return cy - y + 18;
        }
    }

    // ── shared presentation ─────────────────────────────────────────────────

    // One list row's derived numbers, computed once per reading, shown every frame.
    record RowInfo(int score, boolean designed) {}

    // Colour for an instability score, shifting toward red as it rises.
    static int instabilityColor(int score) {
        // The colour is fully blended by a score of 70; for example, 35 is halfway between the two
        // ends.
        return VanitasTheme.mix(-7711, -54720,
                Mth.clamp(score / 70f, 0f, 1f));
    }
}
