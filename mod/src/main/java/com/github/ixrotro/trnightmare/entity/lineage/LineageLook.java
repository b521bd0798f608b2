/*
 * Fills, inherits and describes appearance genes that sit as integer choice indexes in a
 * CompoundTag next to the OniBloodline genes. complete first runs OniBloodline.complete, then
 * rolls any missing trait index, rerolls out-of-range skin tones, lifts garb off zero and sets a
 * completion flag. inherit copies each trait from a randomly chosen parent and then runs complete.
 * describe builds tooltip lines: a header, the tier, the sex, and then the traits unlocked by the
 * tier's family and stage. Trait.choice turns a stored index back into its display name.
 */
package com.github.ixrotro.trnightmare.entity.lineage;

import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Appearance genes for lineage entities, stored as choice indexes in the gene tag.
 */
public final class LineageLook {
    /**
     * Flag key set at the end of complete; isComplete reads it, and getBoolean yields false while
     * the key is absent.
     */
    private static final String COMPLETE = "LineageLook";
    /**
     * Skin values at or above this count are rerolled into 0..2 by complete.
     */
    private static final int HUMAN_SKIN_TONES = 3;

    /**
     * Each constant pairs an NBT key with an ordered list of display names, and the stored int
     * indexes that list, so reordering a list changes how saved genes read.
     */
    public enum Trait {
        PLUMAGE("Plumage", List.of("Russet", "Snow", "Ash", "Golden", "Sky", "Raven", "Rose")),
        PLUME_TIP("PlumeTip", List.of("Gold", "White", "Black", "Crimson", "Teal")),
        WING_STYLE("WingStyle", List.of("Feathered", "Crescent", "Twin Pair")),
        HIP_WING_STYLE("HipWingStyle", List.of("Spread", "Arched", "Crescent", "Twin")),
        TALON("Talon", List.of("Ebony", "Amber", "Bone")),
        TALON_SCALES("TalonScales", List.of("Gold", "Ash", "Rust")),
        FUR("Fur", List.of("Flame", "Snow", "Gold", "Silver", "Ink")),
        EAR_INNER("EarInner", List.of("White", "Cream", "Rose")),
        EAR_TIP("EarTip", List.of("Black", "White", "Crimson")),
        TAIL_TIP("TailTip", List.of("White", "Black", "Crimson", "Azure")),
        MARK_STYLE("MarkStyle", List.of("Spirit", "Shrine", "Whiskers")),
        MARK_COLOR("MarkColor", List.of("Crimson", "Gold", "Azure", "Black")),
        MASK_BASE("MaskBase", List.of("White", "Black", "Gold")),
        MASK_ACCENT("MaskAccent", List.of("Crimson", "Gold", "Azure", "Black")),
        FOXFIRE("Foxfire", List.of("Spirit Blue", "Ghost White", "Crimson", "Violet"));

        private final String key;
        private final List<String> choices;

        Trait(String key, List<String> choices) {
            this.key = key;
            this.choices = choices;
        }

        /**
         * getInt gives 0 for a missing key, and any index outside the list also falls back to 0;
         * for example, Talon 5 with three choices shows "Ebony".
         */
        public String choice(CompoundTag genes) {
            int value = genes.getInt(key);
            return choices.get(value >= 0 && value < choices.size() ? value : 0);
        }
    }

    private LineageLook() {}

    public static boolean isComplete(CompoundTag genes) {
        return genes.getBoolean(COMPLETE);
    }

    /**
     * Works on the tag returned by OniBloodline.complete and rolls only absent keys, so traits
     * already present survive; a missing Plumage gets nextInt(7), which is 0..6.
     */
    public static CompoundTag complete(CompoundTag genes, RandomSource random) {
        CompoundTag out = OniBloodline.complete(genes, random);
        for (Trait trait : Trait.values()) {
            if (!out.contains(trait.key))
                out.putInt(trait.key, random.nextInt(trait.choices.size()));
        }
        // For example, a skin of 4 is replaced by nextInt(3).
        if (OniBloodline.Gene.SKIN.get(out) >= HUMAN_SKIN_TONES)
            out.putInt(OniBloodline.Gene.SKIN.key(), random.nextInt(HUMAN_SKIN_TONES));
        // A garb value of 0 is always replaced by 1, and any other value is kept.
        if (OniBloodline.Gene.GARB.get(out) == 0)
            out.putInt(OniBloodline.Gene.GARB.key(), 1);
        out.putBoolean(COMPLETE, true);
        return out;
    }

    public static List<Component> describe(Component name, LineageTier tier, CompoundTag genes) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("trnightmare.lineage.header", name).withStyle(ChatFormatting.GOLD));
        lines.add(line("tier", Component.translatable("entity.trnightmare." + tier.id())));
        // Only the value 2 shows as female; any other value shows as male.
        lines.add(line("sex", Component.translatable(OniBloodline.sex(genes) == 2
                ? "trnightmare.oni_bloodline.sex.female" : "trnightmare.oni_bloodline.sex.male")));
        int stage = tier.stage();
        // The giant family falls to the default branch and gets no trait lines; higher stages add
        // lines cumulatively, e.g. a stage 3 fox (ninetail) shows fur and ears, marks and foxfire.
        switch (tier.family()) {
            case HARPY -> {
                traits(lines, genes, Trait.PLUMAGE, Trait.PLUME_TIP, Trait.WING_STYLE, Trait.TALON);
                if (stage >= 2) traits(lines, genes, Trait.HIP_WING_STYLE);
            }
            case MYSTIC_FOX -> {
                traits(lines, genes, Trait.FUR, Trait.EAR_INNER, Trait.EAR_TIP, Trait.TAIL_TIP);
                if (stage >= 2) traits(lines, genes, Trait.MARK_STYLE, Trait.MARK_COLOR);
                if (stage >= 3) traits(lines, genes, Trait.FOXFIRE);
                if (stage >= 4) traits(lines, genes, Trait.MASK_BASE, Trait.MASK_ACCENT);
            }
            default -> {}
        }
        return lines;
    }

    /**
     * The label key uses the lowercased enum name, e.g. PLUME_TIP becomes "plume_tip" rather than
     * its NBT key "PlumeTip".
     */
    static Component line(String label, Component value) {
        return Component.translatable("trnightmare.oni_bloodline.line",
                Component.translatable("trnightmare.lineage.label." + label).withStyle(ChatFormatting.GRAY), value);
    }

    private static void traits(List<Component> lines, CompoundTag genes, Trait... traits) {
        for (Trait trait : traits)
            lines.add(line(trait.name().toLowerCase(Locale.ROOT), Component.literal(trait.choice(genes))));
    }

    /**
     * Each trait comes from a coin-flip parent and overwrites whatever OniBloodline.inherit
     * produced; a parent lacking the key passes 0. Because every trait key then exists, complete
     * rolls no trait and only applies its skin, garb and flag steps.
     */
    public static CompoundTag inherit(CompoundTag first, CompoundTag second, RandomSource random) {
        CompoundTag child = OniBloodline.inherit(first, second, random);
        for (Trait trait : Trait.values()) {
            child.putInt(trait.key, (random.nextBoolean() ? first : second).getInt(trait.key));
        }
        return complete(child, random);
    }
}
