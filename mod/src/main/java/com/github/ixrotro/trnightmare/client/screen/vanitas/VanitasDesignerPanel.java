/*
 * Draws the designer panel: a cost meter, reset and inspire buttons, then one row per design
 * parameter grouped by VanityDesign.Group, with the colour pickers placed under the LOOK group.
 * Every edit builds a new design from design().copy() and hands it to state.setDesign, while the
 * meter reads state.activeDesign(). content and each row helper take a y and return the next free
 * y, so content can report the height it used for scrolling. Which rows appear depends on the
 * picked form and on vainglory; numeric rows honour unlock state, and choice rows skip locked
 * entries when cycled. editSecondary is the only state the panel keeps across frames.
 */
package com.github.ixrotro.trnightmare.client.screen.vanitas;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityComponents;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Panel for tuning the parameters and colours of the vanity design. */
public final class VanitasDesignerPanel extends VanitasPanel {

    /**
     * Chooses which colour the palette, hue bar and brightness ramp write to: false means PRIMARY,
     * true means SECONDARY. It is flipped by clicking one of the two swatch headers in colors.
     */
    private boolean editSecondary;

    public VanitasDesignerPanel(VanitasState state) { super("designer", state); }

    @Override
    public net.minecraft.network.chat.Component title() {
        return net.minecraft.network.chat.Component.translatable("trnightmare.vanity.panel.designer");
    }

    @Override public int prefW() { return 240; }

    @Override public int prefH() { return 260; }

    private VanityDesign design() { return state.design; }

    /**
     * Applies the single change to design().copy() and passes the whole result to state.setDesign,
     * so every control replaces the design instead of editing the current one.
     */
    private void set(VanityDesign.Param p, int value) {
        state.setDesign(design().copy().set(p, value));
    }

    @Override
    public int content(VanitasUi ui, int x, int y, int w, int viewH) {
        int cy = y;
        VanityComponents.Form form = state.picks.formValue();
        VanityDesign active = state.activeDesign();
        // Three figures drive the meter: what the design spends, the budget and the hard cap, with
        // the last two depending on the picks and on vainglory.
        int cost = active.spent();
        int budget = active.budget(state.picks, state.vainglory());
        int safe = active.hardCap(state.picks, state.vainglory());

        ui.text(VanityComponents.Category.FORM.display(form.id).getString().toUpperCase(java.util.Locale.ROOT),
                x, cy, -19524);
        String meter = Component.translatable("trnightmare.vanity.design.budget", cost, budget, safe).getString();
        // Cost above the hard cap wins the colour first, then cost above the budget; otherwise the
        // neutral text colour is used.
        ui.textRight(meter, x + w, cy, cost > safe ? -54720
                : cost > budget ? -34246 : -3695969);
        cy += 10;
        VanitasTheme.fill(ui.g, x, cy, x + w, cy + 4, -1073217021);
        int barW = w - 2;
        // Both markers are scaled so the hard cap fills the bar, with Math.max(1, safe) avoiding a
        // zero divisor and Math.min(1f, …) pinning overflow to the right edge. For w=240
        // (barW=238), budget 30 and cap 40, budgetX is x+1+round(178.5) = x+180; a cost of 50
        // clamps to x+239.
        int budgetX = x + 1 + Math.round(barW * Math.min(1f, budget / (float) Math.max(1, safe)));
        int costX = x + 1 + Math.round(barW * Math.min(1f, cost / (float) Math.max(1, safe)));
        VanitasTheme.hgradient(ui.g, x + 1, cy + 1, costX, cy + 3, -8779754, cost > budget ? -19524 : -3665874);
        VanitasTheme.fill(ui.g, budgetX, cy - 1, budgetX + 1, cy + 5, -7711);
        cy += 8;

        // Two buttons each (w-3)/2 wide with a 3-px gap; for w=240 that is 118 px, the second
        // starting at x+121.
        int third = (w - 3) / 2;
        // Reset is enabled only when the edited design differs from a fresh default design.
        ui.button(id + ":reset", x, cy, third, 13,
                Component.translatable("trnightmare.vanity.design.reset"),
                !state.design.isDefault(), () -> state.setDesign(new VanityDesign()));
        ui.button(id + ":inspire", x + third + 3, cy, third, 13,
                Component.translatable("trnightmare.vanity.design.inspire"),
                true, this::inspire);
        cy += 17;

        for (VanityDesign.Group g : VanityDesign.Group.values()) {
            List<VanityDesign.Param> params = new ArrayList<>();
            for (VanityDesign.Param p : VanityDesign.Param.values()) {
                // A parameter gets a row only if it belongs to this group and applies to the
                // current form; colours are drawn by colors instead, and OUTPUT only shows with
                // vainglory.
                if (p.group != g || !p.appliesTo(form)) continue;
                if (p.kind == VanityDesign.Kind.COLOR) continue; // rendered by the shared colour block
                if (p == VanityDesign.Param.OUTPUT && !state.vainglory()) continue;
                params.add(p);
            }
            // LOOK always gets a header because the colour block sits under it even when it has no
            // other rows; other groups get one only if they have a row.
            if (g == VanityDesign.Group.LOOK || !params.isEmpty()) {
                ui.header(Component.translatable("trnightmare.vanity.design.group." + g.name().toLowerCase(java.util.Locale.ROOT)).getString(),
                        x, cy, w);
                cy += 11;
            }
            for (VanityDesign.Param p : params) {
                // STEP parameters get a numeric row; every other non-colour kind is shown as a
                // cycled choice.
                cy = p.kind == VanityDesign.Kind.STEP ? stepRow(ui, p, x, cy, w) : choiceRow(ui, p, x, cy, w);
            }
            if (g == VanityDesign.Group.LOOK) {
                cy = colors(ui, x, cy, w);
            }
            cy += 3;
        }
        // Height consumed, measured from the starting y.
        return cy - y;
    }

    /** A numeric knob: pips show travel, locks show progress, colours shift past the safe band. */
    private int stepRow(VanitasUi ui, VanityDesign.Param p, int x, int y, int w) {
        // Layout for w=240: labelW=min(70, 91)=70, the minus button at x+70, pips from x+83
        // spanning pipsW=240-70-40-26=104, the plus button ending at x+w-40, leaving a 40-px
        // right-aligned value column.
        VanityDesign.Limits lim = p.limits();
        int cur = design().get(p);
        boolean unlocked = design().unlocked(p, state.picks, state.data, state.origin());
        int labelW = Math.min(70, w * 38 / 100);
        int valW = 40;
        boolean rowHovered = ui.over(x, y, w, 12);
        float hv = ui.hover(id + ":row" + p.id, rowHovered);
        if (hv > 0.01f) {
            VanitasTheme.fill(ui.g, x - 2, y - 1, x + w + 2, y + 12,
                    VanitasTheme.withAlpha(-802551795, Math.round(160 * hv)));
        }
        ui.textFit(Component.translatable(p.key()).getString(), x, y + 2, labelW - 2,
                unlocked ? -3695969 : -8628645);

        int minus = x + labelW;
        int pipsW = w - labelW - valW - 26;
        // A locked parameter can still be moved back toward its default but never away from it.
        // With def=0, cur=2 and locked, canDown is true and canUp false.
        boolean canDown = cur > lim.min() && (unlocked || cur > p.def);
        boolean canUp = cur < lim.max() && (unlocked || cur < p.def);
        // The lambda captures cur from this frame, so one click moves exactly one step from the
        // drawn value.
        ui.button(id + ":-" + p.id, minus, y, 11, 11, "-", canDown, false, () -> set(p, cur - 1));
        int px = minus + 13;
        VanitasTheme.pips(ui.g, px, y + 2, pipsW, 7, lim.min(), lim.max(), p.def, cur, unlocked, hv);
        if (unlocked) {
            // Clicking or dragging across the pips sets the value directly.
            ui.hit(px, y, pipsW, 11, () -> {}, true);
            ui.drag(px, y, pipsW, 11, f -> {
                int span = lim.max() - lim.min() + 1;
                // The fraction f across the strip is split into span equal buckets. For min=-2,
                // max=4 (span 7), f=0.5 gives floor(3.5)=3, so v=1; f=1.0 gives 7, clamped to 6,
                // so v=4.
                int v = lim.min() + Mth.clamp((int) Math.floor(f * span), 0, span - 1);
                // Skipping unchanged values avoids building and storing a new design copy on every
                // drag frame.
                if (v != design().get(p)) set(p, v);
            });
        }
        ui.button(id + ":+" + p.id, px + pipsW + 2, y, 11, 11, "+", canUp, false, () -> set(p, cur + 1));

        // The value itself is coloured when it slides past safe.
        int over = Math.max(0, Math.abs(cur - p.def) - lim.safe());
        int vc = !unlocked ? -8628645
                : over > 0 ? -54720 : (cur != p.def ? -727321 : -8628645);
        ui.textRight(valueLabel(p, cur), x + w, y + 2, vc);

        if (rowHovered) {
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(Component.translatable(p.key()).withStyle(net.minecraft.ChatFormatting.RED));
            tip.add(Component.translatable(p.descKey()).withStyle(net.minecraft.ChatFormatting.GRAY));
            // costStep is shown as a signed whole percentage, so 0.1 becomes "+10%".
            if (lim.costStep() != 0) {
                tip.add(Component.translatable("trnightmare.vanity.design.tip.cost",
                        String.format(java.util.Locale.ROOT, "%+.0f%%", lim.costStep() * 100))
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
            if (lim.instabilityStep() > 0) {
                tip.add(Component.translatable("trnightmare.vanity.design.tip.instability", lim.instabilityStep(), lim.safe())
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
            if (!lim.requires().isEmpty()) {
                // Only the first required form is named in the tooltip.
                net.minecraft.network.chat.Component need = VanityComponents.Category.FORM.display(lim.requires().get(0));
                tip.add(Component.translatable(unlocked ? "trnightmare.vanity.design.tip.requires"
                        : "trnightmare.vanity.design.tip.locked", need)
                        .withStyle(unlocked ? net.minecraft.ChatFormatting.DARK_GRAY : net.minecraft.ChatFormatting.DARK_RED));
            }
            ui.tip(tip);
        }
        return y + 13;
    }

    /** A categorical knob: a name you cycle rather than a number you climb. */
    private int choiceRow(VanitasUi ui, VanityDesign.Param p, int x, int y, int w) {
        int cur = design().get(p);
        int labelW = Math.min(70, w * 38 / 100);
        ui.textFit(Component.translatable(p.key()).getString(), x, y + 2, labelW - 2, -3695969);
        int bx = x + labelW;
        int bw = w - labelW;
        ui.button(id + ":<" + p.id, bx, y, 11, 11, "<", true, false, () -> cycle(p, -1));
        String text = choiceName(p, cur);
        // SHAPE is locked when its shape isn't unlocked, and DUAL when a real element (index ≥ 0)
        // fails dualAllowed; a negative DUAL value and all other parameters are never marked
        // locked. Locked choices are still drawn and their arrows stay enabled.
        boolean locked = p == VanityDesign.Param.SHAPE
                ? !VanityDesign.shapeUnlocked(VanityDesign.Shape.byIndex(cur), state.data, state.origin())
                : p == VanityDesign.Param.DUAL && cur >= 0 && !dualAllowed(cur);
        VanitasTheme.fill(ui.g, bx + 13, y, bx + bw - 13, y + 11, -1072561146);
        ui.textCenter(VanitasTheme.trim(ui.font, text, bw - 30), bx + bw / 2, y + 2,
                locked ? -54720 : -727321);
        ui.button(id + ":>" + p.id, bx + bw - 11, y, 11, 11, ">", true, false, () -> cycle(p, 1));
        if (ui.over(x, y, w, 12)) {
            ui.tip(Component.translatable(p.key()).withStyle(net.minecraft.ChatFormatting.RED),
                    Component.translatable(p.descKey()).withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        return y + 13;
    }

    private void cycle(VanityDesign.Param p, int dir) {
        // SHAPE and the three on/off toggles start at 0; every other choice starts at -1, which
        // choiceName shows as auto, or as none for DUAL.
        int min = p == VanityDesign.Param.SHAPE || p == VanityDesign.Param.BLINK || p == VanityDesign.Param.BYPASS
                || p == VanityDesign.Param.SURROUND ? 0 : -1;
        int max = switch (p) {
            case SHAPE -> VanityDesign.Shape.values().length - 1;
            case TRAIL -> SpellVisual.TRAILS.length - 1;
            case IMPACT -> SpellVisual.IMPACTS.length - 1;
            case BLINK, BYPASS, SURROUND -> 1;
            case DUAL -> SpellElement.values().length - 1;
            default -> SpellVisual.STYLES.length - 1;
        };
        int span = max - min + 1;
        int cur = design().get(p);
        for (int i = 0; i < span; i++) { // skip locked entries
            // floorMod wraps in both directions. For TRAIL with four trails (min -1, max 3, span
            // 5), cur 3 with dir +1 gives -1 + floorMod(5, 5) = -1.
            cur = min + Math.floorMod(cur - min + dir, span);
            // Only SHAPE and real DUAL elements can be rejected, so other parameters stop after
            // one step. If every entry is rejected, the loop ends after span steps, back on the
            // starting value.
            if (p == VanityDesign.Param.SHAPE
                    ? VanityDesign.shapeUnlocked(VanityDesign.Shape.byIndex(cur), state.data, state.origin())
                    : p != VanityDesign.Param.DUAL || cur < 0 || dualAllowed(cur)) {
                break;
            }
        }
        set(p, cur);
    }

    /** A dual element must exist, differ from the caster's element, not be chaos and be available. */
    private boolean dualAllowed(int index) {
        SpellElement[] all = SpellElement.values();
        // Out-of-range indexes, including -1 for none, are never allowed as a dual element.
        if (index < 0 || index >= all.length) return false;
        SpellElement e = all[index];
        return e != state.picks.elementValue() && e != SpellElement.CHAOS
                && state.data.available(VanityComponents.Category.ELEMENT, false, state.origin()).contains(e.id());
    }

    private String choiceName(VanityDesign.Param p, int cur) {
        // Toggles read any positive value as on.
        if (p == VanityDesign.Param.BLINK || p == VanityDesign.Param.BYPASS || p == VanityDesign.Param.SURROUND) {
            return Component.translatable(cur > 0 ? "trnightmare.vanity.design.on" : "trnightmare.vanity.design.off").getString();
        }
        if (p == VanityDesign.Param.DUAL) {
            SpellElement[] all = SpellElement.values();
            return cur < 0 || cur >= all.length
                    ? Component.translatable("trnightmare.vanity.design.none").getString()
                    : Component.translatable(all[cur].key()).getString();
        }
        // SHAPE always has a name; other parameters with a negative value fall through to auto.
        // floorMod keeps any non-negative value inside its table.
        if (p == VanityDesign.Param.SHAPE || cur >= 0) {
            return switch (p) {
                case SHAPE -> Component.translatable(VanityDesign.Shape.byIndex(cur).key()).getString();
                case TRAIL -> Component.translatable("trnightmare.spellcraft.trail."
                        + SpellVisual.TRAILS[Math.floorMod(cur, SpellVisual.TRAILS.length)]).getString();
                case IMPACT -> Component.translatable("trnightmare.spellcraft.impact."
                        + SpellVisual.IMPACTS[Math.floorMod(cur, SpellVisual.IMPACTS.length)]).getString();
                default -> Component.translatable("trnightmare.spellcraft.style."
                        + SpellVisual.STYLES[Math.floorMod(cur, SpellVisual.STYLES.length)]).getString();
            };
        }
        return Component.translatable("trnightmare.vanity.design.auto").getString();
    }

    /** Pickers for the primary and secondary colours: swatches, a hue bar and a brightness ramp. */
    private int colors(VanitasUi ui, int x, int y, int w) {
        int cy = y;
        VanityDesign.Param target = editSecondary ? VanityDesign.Param.SECONDARY : VanityDesign.Param.PRIMARY;
        int half = (w - 3) / 2;
        for (int i = 0; i < 2; i++) {
            VanityDesign.Param p = i == 0 ? VanityDesign.Param.PRIMARY : VanityDesign.Param.SECONDARY;
            boolean selected = p == target;
            int sx = x + i * (half + 3);
            int cur = design().get(p);
            // An auto colour (negative) previews the colour the prepared design will actually use.
            int shown = cur >= 0 ? cur
                    : (i == 0 ? state.prepared().design().visual.primary() : state.prepared().design().visual.secondary());
            // Clicking either swatch header makes it the target for every colour control below.
            boolean hovered = ui.hit(sx, cy, half, 13, () -> editSecondary = (p == VanityDesign.Param.SECONDARY), true);
            float hv = ui.hover(id + ":col" + i, hovered);
            VanitasTheme.fill(ui.g, sx, cy, sx + half, cy + 13,
                    selected ? -532542958
                            : VanitasTheme.mix(-1072101879, -802551795, hv));
            // Stored colours are plain 24-bit RGB, so full alpha is added before drawing.
            VanitasTheme.fill(ui.g, sx + 2, cy + 2, sx + 11, cy + 11, 0xff000000 | shown);
            VanitasTheme.outline(ui.g, sx + 1, cy + 1, 11, 11,
                    selected ? -54720 : -10876398);
            ui.textFit((Component.translatable(p.key()).getString()
                            + (cur < 0 ? " · " + Component.translatable("trnightmare.vanity.design.auto").getString() : "")),
                    sx + 14, cy + 3, half - 16, selected ? -727321 : -3695969);
        }
        cy += 16;

        int cols = 8;
        // Eight swatches per row on an 11-px row pitch; for w=240 each cell is 26 px, and the auto
        // button fills the remaining 30 px from rightX = x+210.
        int sw = Math.max(8, (w - 30) / cols);
        for (int i = 0; i < SpellVisual.PALETTE.length; i++) {
            int col = SpellVisual.PALETTE[i];
            int sx = x + (i % cols) * sw;
            int sy = cy + (i / cols) * 11;
            boolean hovered = ui.hit(sx, sy, sw - 2, 9, () -> set(target, col), true);
            VanitasTheme.fill(ui.g, sx, sy, sx + sw - 2, sy + 9, 0xff000000 | col);
            VanitasTheme.outline(ui.g, sx, sy, sw - 2, 9,
                    design().get(target) == col ? -19524
                            : hovered ? -3665874 : 0xff000000);
        }
        int rightX = x + cols * sw + 2;
        // Auto is enabled only when the target has an explicit colour, and it sets the target back
        // to -1.
        ui.button(id + ":auto", rightX, cy, Math.max(20, x + w - rightX), 20,
                Component.translatable("trnightmare.vanity.design.auto"),
                design().get(target) >= 0, () -> set(target, -1));
        // Advances past the 20-px auto button plus a gap.
        cy += 24;

        // Hue, dragged directly; the field below works its brightness.
        int hueW = w;
        for (int i = 0; i < hueW; i += 2) {
            // The bar is drawn in 2-px strips, each at hue i/hueW with fixed saturation 0.85 and
            // full value.
            int h = Mth.hsvToRgb(i / (float) hueW, 0.85f, 1f);
            VanitasTheme.fill(ui.g, x + i, cy, x + i + 2, cy + 7, 0xff000000 | h);
        }
        VanitasTheme.outline(ui.g, x - 1, cy - 1, hueW + 2, 9, -10876398);
        ui.hit(x, cy, hueW, 7, () -> {}, true);
        // Dragging sets a new colour at the bar's saturation and full value, dropping the current
        // brightness. The mask strips the alpha so the stored value stays plain RGB.
        ui.drag(x, cy, hueW, 7, f -> set(target, Mth.hsvToRgb(Mth.clamp(f, 0f, 0.999f), 0.85f, 1f) & 0xffffff));
        cy += 10;
        // Brightness ramp of the chosen target.
        for (int i = 0; i < hueW; i += 2) {
            // An auto target uses this fixed base colour for the ramp and as the starting point
            // for the brightness drag.
            int base = (design().get(target) >= 0 ? design().get(target) : 0xC8102E);
            int c = VanitasTheme.mix(0xff000000, 0xff000000 | base, i / (float) hueW);
            VanitasTheme.fill(ui.g, x + i, cy, x + i + 2, cy + 5, 0xff000000 | (c & 0xffffff));
        }
        VanitasTheme.outline(ui.g, x - 1, cy - 1, hueW + 2, 7, -10876398);
        ui.hit(x, cy, hueW, 5, () -> {}, true);
        ui.drag(x, cy, hueW, 5, f -> {
            int cur = design().get(target) >= 0 ? design().get(target) : 0xC8102E;
            // Keeps the current hue and saturation and only replaces the value, which never drops
            // below 0.08.
            float[] hsb = rgbToHsv(cur);
            set(target, Mth.hsvToRgb(hsb[0], hsb[1], Mth.clamp(f, 0.08f, 1f)) & 0xffffff);
        });
        cy += 8;
        return cy;
    }

    /**
     * Converts packed RGB into {hue, saturation, value}, each in 0..1. Pure green (0x00FF00):
     * max=g=1, d=1, h=(0-0)/1+2=2, divided by 6 gives 0.333, with s=1 and v=1.
     */
    private static float[] rgbToHsv(int rgb) {
        float r = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        float h = 0f;
        // Greys (d≈0) keep hue 0, which avoids dividing by zero.
        if (d > 1e-5f) {
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h /= 6f;
            // The red branch can yield a negative remainder, so it wraps into 0..1.
            if (h < 0) h += 1f;
        }
        return new float[]{h, max <= 0 ? 0f : d / max, max};
    }

    private void inspire() {
        // A fresh random source is made on each click, so repeated presses give different results.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create();
        SpellVisual v = SpellVisual.inspired(state.picks.elementValue(), r);
        VanityDesign next = design().copy();
        next.set(VanityDesign.Param.STYLE, v.style());
        next.set(VanityDesign.Param.TRAIL, v.trailStyle());
        next.set(VanityDesign.Param.IMPACT, v.impact());
        next.set(VanityDesign.Param.PRIMARY, v.primary());
        next.set(VanityDesign.Param.SECONDARY, v.secondary());
        // GLOW becomes a random step from -1 to 3.
        next.set(VanityDesign.Param.GLOW, r.nextInt(5) - 1);
        state.setDesign(next);
    }

    /**
     * Turns a raw step into the label shown in the value column. For example SIZE v=2 gives
     * "x1.30", SPREAD v=1 gives "6°" and LINGER v=3 gives "6s".
     */
    static String valueLabel(VanityDesign.Param p, int v) {
        return switch (p) {
            case SIZE, SPEED, RANGE -> String.format(java.util.Locale.ROOT, "x%.2f", 1f + 0.15f * v);
            case DURATION -> String.format(java.util.Locale.ROOT, "x%.1f", 1f + 0.20f * v);
            case GRAVITY -> v == 0 ? "-" : String.format(java.util.Locale.ROOT, "%.3f", 0.012f * v);
            case HOMING -> v == 0 ? "-" : String.format(java.util.Locale.ROOT, "%.2f", 0.05f * v);
            case PIERCE -> v == 0 ? "-" : "+" + v;
            case BOUNCE, SPLIT -> v == 0 ? "-" : String.valueOf(v);
            case VOLLEY -> Component.translatable("trnightmare.vanity.design.bolts", 1 + v).getString();
            case SPREAD -> Math.round(3f + 3f * v) + "°";
            case BLAST -> v == 0 ? "-" : String.format(java.util.Locale.ROOT, "r%.1f", 1.25f + 0.75f * v);
            case LINGER -> v == 0 ? "-" : Math.round(2f * v) + "s";
            case GLOW -> String.format(java.util.Locale.ROOT, "x%.1f", 1f + 0.2f * v);
            case COUNT, CHARGES -> v > 0 ? "+" + v : String.valueOf(v);
            case OUTPUT -> {
                // The per-step rate comes from the live config value.
                int pct = net.minecraft.util.Mth.clamp(
                        100 + v * Math.max(1, com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig
                                .get().vainglory.outputStepPercent), 50, 200);
                // For example, with a step of 25, v=-3 gives 25, which is clamped up to 50%;
                // Math.max keeps the step at least 1.
                yield pct + "%";
            }
            default -> String.valueOf(v);
        };
    }
}
