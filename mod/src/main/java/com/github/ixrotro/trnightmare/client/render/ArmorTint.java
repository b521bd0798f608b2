package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticColor;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.Tailoring;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side tinting of armor pieces: a piece's channels paint from its model's
 * defaults unless the {@link Tailoring} on the stack overrides them — a color
 * retints a channel, a style picks a variant. A single channel can be previewed
 * on one stack through {@link #preview}.
 */
public final class ArmorTint {

    /**
     * The preview matches by reference (==), so only this exact stack instance shows it, never an
     * equal copy.
     */
    private static @Nullable ItemStack previewStack;
    private static @Nullable String previewChannel;
    private static int previewRgb;

    private ArmorTint() {}

    /** Preview one channel's color on a given stack (null to clear). */
    public static void preview(@Nullable ItemStack stack, @Nullable String channel, int rgb) {
        previewStack = stack;
        previewChannel = channel;
        previewRgb = rgb;
    }

    /** The per-option values a piece paints with: the model's defaults overridden by the stack's tailoring. */
    public static int[] values(CosmeticDef def, ItemStack stack) {
        int[] values = def.defaults();
        for (int i = 0; i < def.options().size(); i++) {
            CosmeticDef.OptionDef option = def.options().get(i);
            // An option without colors is a style option, and its value is a choice index.
            if (option.colors() == null) {
                // modulo keeps a stale style from indexing past a shorter choice list
                Integer style = Tailoring.style(stack, option.id());
                // floorMod always lands in range, even for negative values. With 3 choices, style
                // 7 becomes 1 and style -1 becomes 2.
                if (style != null) values[i] = Math.floorMod(style, option.choices().size());
                continue;
            }
            Integer rgb = color(stack, option.id());
            // Color options keep the model default unless color() finds an override.
            if (rgb != null) values[i] = CosmeticColor.of(rgb);
        }
        return values;
    }

    /**
     * The picked RGB for one channel of a piece: the live preview wins on that
     * exact stack; then the tailored channel; then, for the {@code "trim"}
     * channel, the trim material's own color. Null means the model decides.
     */
    public static @Nullable Integer color(ItemStack stack, String channel) {
        // The preview applies only to the one channel it names. Other channels on the same stack
        // fall through to tailoring.
        if (previewStack == stack && channel.equals(previewChannel)) return previewRgb;
        Integer tailored = Tailoring.color(stack, channel);
        if (tailored != null) return tailored;
        if ("trim".equals(channel)) {
            ArmorTrim armorTrim = stack.get(DataComponents.TRIM);
            TextColor color = armorTrim != null
                    ? armorTrim.material().value().description().getStyle().getColor() : null;
            if (color != null) {
                // The trim color comes from the trim material's name text. A name without a color
                // returns null, which leaves the model default.
                return color.getValue();
            }
        }
        return null;
    }

    /** The resolved RGB for a {@code "bust"} spec. */
    public static int resolve(CosmeticDef def, int[] values, String spec) {
        return CosmeticPartRenderer.color(bustChannel(def, values, spec), def, values);
    }

    /**
     * The effective channel for a {@code "bust"} spec. A spec without {@code "|"}
     * is a plain channel. Otherwise the first segment is the base channel and each
     * following {@code "option=choice&option=choice>channel"} rule is tried in
     * order; the first whose conditions all hold gives the channel.
     */
    public static String bustChannel(CosmeticDef def, int[] values, String spec) {
        // Example: for "base|hood=up&cut=long>lining|hood=up>edge", base is the channel unless a
        // later rule matches. A rule without '>' is skipped, and a condition without '=' fails its
        // rule.
        if (spec.indexOf('|') < 0) return spec;
        String[] rules = spec.split("\\|");
        for (int r = 1; r < rules.length; r++) {
            String rule = rules[r];
            int gt = rule.indexOf('>');
            if (gt < 0) continue;
            boolean all = true;
            for (String condition : rule.substring(0, gt).split("&")) {
                int eq = condition.indexOf('=');
                if (eq < 0 || !chosen(def, values, condition.substring(0, eq), condition.substring(eq + 1))) {
                    all = false;
                    break;
                }
            }
            if (all) return rule.substring(gt + 1);
        }
        return rules[0];
    }

    private static boolean chosen(CosmeticDef def, int[] values, String option, String choice) {
        // Only style options match, and only while their value indexes a real choice. An unknown
        // option or an out-of-range value never matches.
        for (int i = 0; i < def.options().size() && i < values.length; i++) {
            CosmeticDef.OptionDef opt = def.options().get(i);
            if (opt.colors() == null && opt.id().equals(option)
                    && values[i] >= 0 && values[i] < opt.choices().size()) {
                return opt.choices().get(values[i]).equals(choice);
            }
        }
        return false;
    }
}
