package com.github.ixrotro.trnightmare.entity.ogre;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * The inherited bloodline of an Oni. Genes are kept in a plain {@link CompoundTag};
 * these helpers roll missing genes, blend two parents into a child, and describe
 * the result.
 */
public final class OniBloodline {

    /**
     * Tag key of an Oni's sex: {@code 1} male, {@code 2} female.
     */
    public static final String SEX = "Sex";
    public static final int MALE = 1;
    public static final int FEMALE = 2;

    // One in this many children gets one random gene re-rolled.
    private static final int MUTATION_CHANCE = 40;

    // A rare variant picked from a parent is kept one time in this many.
    private static final int RARE_KEEP_CHANCE = 4;

    /** One genetic dimension: a key, its named choices, and how often each rolls. */
    public enum Gene {
        /**
         * Weights are relative and paired by index with choices; the last argument is the index of
         * the rare choice. For HAIR the weights sum to 97, so honoured_one (index 5) rolls 2 times
         * in 97.
         */
        SKIN("Skin", List.of("light", "tan", "umber", "ashen", "crimson", "cobalt"),
                new int[]{30, 22, 16, 12, 12, 8}, -1),
        HAIR("Hair", List.of("salmon", "sapphire", "emerald", "garnet", "amethyst", "honoured_one"),
                new int[]{20, 20, 20, 20, 15, 2}, 5),
        HORNS("Horns", List.of("Twin", "Single", "Swept", "Small", "Long", "Crescent", "Lopsided", "Ridged", "Triple"),
                new int[]{20, 14, 12, 14, 10, 8, 6, 8, 2}, 8),
        HORN_COLOR("HornColor", List.of("Ebony", "Ivory", "Crimson", "Jade", "Gold"),
                new int[]{30, 30, 15, 8, 2}, 4),
        FANGS("Fangs", List.of("None", "Small", "Long"),
                new int[]{40, 45, 15}, -1),
        MARKINGS("Markings", List.of("None", "Kumadori", "Streaks", "Brow"),
                new int[]{55, 15, 15, 15}, -1),
        MARKING_COLOR("MarkingColor", List.of("Crimson", "Violet", "Black", "Gold"),
                new int[]{40, 20, 30, 10}, -1),
        BUILD("Build", List.of("Lean", "Brawny"),
                new int[]{55, 45}, -1),
        /**
         * None has weight 0, so a roll never picks it; index 0 only comes from a stored value or
         * the fallback in get.
         */
        GARB("Garb", List.of("None", "Garb", "Attire", "Outlaw", "Tunic", "Rogue", "Commoner", "Floral", "Hakama"),
                new int[]{0, 18, 18, 12, 12, 11, 11, 9, 9}, -1),
        GARB_COLOR("GarbColor", List.of("Indigo", "Crimson", "Forest", "Ochre", "Charcoal", "Ivory", "Plum", "Teal", "Gold"),
                new int[]{16, 14, 14, 12, 14, 10, 8, 8, 2}, 8),
        EYES("Eyes", List.of("Standard", "Low", "Wide"),
                new int[]{40, 30, 30}, -1),
        EYE_COLOR("EyeColor", List.of("Crimson", "Amber", "Gold", "Violet", "Azure", "Emerald", "Onyx", "Silver", "Heterochromia"),
                new int[]{20, 16, 12, 12, 12, 10, 8, 8, 2}, 8),
        GARB_ACCENT("GarbAccent", List.of("Match", "Gold", "Crimson", "Ivory", "Charcoal", "Indigo", "Forest", "Teal", "Plum"),
                new int[]{30, 10, 10, 10, 10, 8, 8, 7, 7}, -1),
        GARB_PATTERN("GarbPattern", List.of("Gold", "Sakura", "Crimson", "Azure", "Violet", "Jade", "Ivory", "Amber"),
                new int[]{16, 16, 12, 12, 12, 12, 10, 10}, -1),
        HAIR_STYLE("HairStyle", List.of("Flowing", "Bob", "Swept", "Tapered", "Classic", "Shaggy", "Blaze", "Elflock", "Maple"),
                new int[]{25, 25, 25, 25, 40, 30, 30, 20, 20}, -1);

        private final String key;
        private final List<String> choices;
        /**
         * Must be as long as choices and sum above zero, since roll draws nextInt(total) and
         * returns an index into this array.
         */
        private final int[] weights;
        /** Index of this gene's rare choice, or -1 if it has none. */
        private final int rare;

        Gene(String key, List<String> choices, int[] weights, int rare) {
            this.key = key;
            this.choices = choices;
            this.weights = weights;
            this.rare = rare;
        }

        public String key() { return key; }
        public List<String> choices() { return choices; }

        /** Stored choice index, or 0 if it is missing or out of range. */
        public int get(CompoundTag genes) {
            int index = genes.contains(key) ? genes.getInt(key) : 0;
            return index >= 0 && index < choices.size() ? index : 0;
        }

        public String choice(CompoundTag genes) {
            return choices.get(get(genes));
        }

        private boolean valid(CompoundTag genes) {
            // Unlike get, a missing key counts as invalid here, so complete re-rolls it instead of
            // keeping the 0 fallback.
            return genes.contains(key) && genes.getInt(key) >= 0 && genes.getInt(key) < choices.size();
        }

        private int roll(RandomSource random) {
            int total = 0;
            for (int w : weights) total += w;
            // With FANGS (40, 45, 15), a pick of 50 leaves 10 after Small's 40 and goes negative
            // at the next weight, giving index 1, Small.
            int pick = random.nextInt(total);
            for (int i = 0; i < weights.length; i++) {
                pick -= weights[i];
                if (pick < 0) return i;
            }
            // Only reached if the weights sum to less than total, which the loop above rules out.
            return 0;
        }

        /**
         * Re-rolls a rare outcome down to the common choices, for a child that
         * fails to inherit its rare variant.
         */
        private int rollCommon(RandomSource random) {
            // Loops until a non-rare index comes up. With rare at -1 it never re-rolls.
            int value = roll(random);
            while (value == rare) value = roll(random);
            return value;
        }

        private String langKey(int value) {
            // Built from the enum name and the choice, so HORN_COLOR Ivory gives
            // "trnightmare.oni_bloodline.horn_color.ivory". Renaming either changes the key.
            return "trnightmare.oni_bloodline." + name().toLowerCase(Locale.ROOT) + "."
                    + choices.get(value).toLowerCase(Locale.ROOT);
        }
    }

    private OniBloodline() {}

    /** Fills every gene this tag does not carry — and the sex — with a fresh roll. */
    public static CompoundTag complete(CompoundTag genes, RandomSource random) {
        // Works on a copy, so the caller's tag is left unchanged.
        CompoundTag out = genes.copy();
        for (Gene gene : Gene.values()) {
            if (!gene.valid(out)) {
                out.putInt(gene.key, gene.roll(random));
            }
        }
        // A missing sex reads as 0, which is neither value, so it is rolled.
        if (out.getInt(SEX) != MALE && out.getInt(SEX) != FEMALE) {
            out.putInt(SEX, random.nextBoolean() ? MALE : FEMALE);
        }
        // Sex must be settled first, because both fits read it.
        fitGarb(out, random);
        fitHair(out, random);
        return out;
    }

    public static boolean isComplete(CompoundTag genes) {
        for (Gene gene : Gene.values()) {
            if (!gene.valid(genes)) return false;
        }
        // Garb and hair fit to the sex are not checked here.
        return genes.getInt(SEX) == MALE || genes.getInt(SEX) == FEMALE;
    }

    /**
     * Blends two parents into a child: each dimension is taken from one parent
     * at random, with a small chance of mutating to a fresh roll.
     */
    public static CompoundTag inherit(CompoundTag first, CompoundTag second, RandomSource random) {
        CompoundTag child = new CompoundTag();
        for (Gene gene : Gene.values()) {
            boolean fromFirst = random.nextBoolean();
            // A missing or out-of-range parent gene reads as 0.
            int picked = gene.get(fromFirst ? first : second);
            // A rare variant is usually replaced by the other parent's value, or a common roll.
            if (picked == gene.rare && random.nextInt(RARE_KEEP_CHANCE) != 0) {
                int other = gene.get(fromFirst ? second : first);
                // When both parents carry the rare variant, a common roll replaces it.
                picked = other != gene.rare ? other : gene.rollCommon(random);
            }
            child.putInt(gene.key, picked);
        }
        if (random.nextInt(MUTATION_CHANCE) == 0) {
            // A mutation draws from the full weights, so it can bring the rare variant back.
            Gene gene = Gene.values()[random.nextInt(Gene.values().length)];
            child.putInt(gene.key, gene.roll(random));
        }
        // Sex is an even split, not inherited.
        child.putInt(SEX, random.nextBoolean() ? MALE : FEMALE);
        // Runs after sex and mutation, because either can leave a style that doesn't fit.
        fitGarb(child, random);
        fitHair(child, random);
        return child;
    }

    /**
     * Garb styles worn by both sexes (1 Garb, 2 Attire, 5 Rogue, 6 Commoner).
     * A style that doesn't fit the sex is swapped for one of these.
     */
    private static final int[] SHARED_GARB = {1, 2, 5, 6};

    /**
     * These style numbers are indices into GARB's choices, so reordering that list changes which
     * styles they mean.
     */
    public static boolean maleGarb(int style) { return style == 3 || style == 4; } // Outlaw, Tunic
    public static boolean femaleGarb(int style) { return style == 7 || style == 8; } // Floral, Hakama
    /** Garb styles that show the pattern gene. */
    public static boolean patterned(int style) { return style == 7 || style == 8; }

    /** Whether a garb style dresses the given sex's silhouette. */
    public static boolean wearable(int sex, int style) {
        // None (0) and the shared styles fit either sex.
        return sex == FEMALE ? !maleGarb(style) : !femaleGarb(style);
    }

    private static void fitGarb(CompoundTag genes, RandomSource random) {
        if (!wearable(sex(genes), Gene.GARB.get(genes))) {
            // The replacement is picked evenly from the four shared styles, not by the gene's
            // weights.
            genes.putInt(Gene.GARB.key, SHARED_GARB[random.nextInt(SHARED_GARB.length)]);
        }
    }

    /**
     * Hair styles re-rolled for each sex when the stored one doesn't fit.
     */
    private static final int[] MALE_HAIR = {4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 8, 8}; // Classic, Shaggy, Blaze, Elflock, Maple
    /**
     * Repeats weight the pick: Classic comes up 4 times in 14, Elflock and Maple 2 times each.
     */
    private static final int[] FEMALE_HAIR = {0, 1, 2, 3, 7, 8};                      // Flowing, Bob, Swept, Tapered, Elflock, Maple

    /**
     * Elflock (7) and Maple (8) are in neither range, so they fit both sexes.
     */
    public static boolean maleHair(int style) { return style >= 4 && style <= 6; }   // Classic, Shaggy, Blaze
    public static boolean femaleHair(int style) { return style <= 3; }               // Flowing, Bob, Swept, Tapered

    private static boolean hairFits(int sex, int style) {
        return sex == FEMALE ? !maleHair(style) : !femaleHair(style);
    }

    /** Effective hair style for rendering and descriptions — neutral fallback if the stored one doesn't fit the sex. */
    public static int hairStyle(CompoundTag genes) {
        int style = Gene.HAIR_STYLE.get(genes);
        boolean female = sex(genes) == FEMALE;
        // This fallback only affects what is shown. The stored gene is left as it is.
        if (!hairFits(sex(genes), style)) return female ? 0 : 4; // Flowing for women, Classic for men
        return style;
    }

    private static void fitHair(CompoundTag genes, RandomSource random) {
        boolean female = sex(genes) == FEMALE;
        if (!hairFits(sex(genes), Gene.HAIR_STYLE.get(genes))) {
            genes.putInt(Gene.HAIR_STYLE.key, female
                    ? FEMALE_HAIR[random.nextInt(FEMALE_HAIR.length)]
                    : MALE_HAIR[random.nextInt(MALE_HAIR.length)]);
        }
    }

    /** The sex of this bloodline; anything but {@link #FEMALE} reads as male. */
    public static int sex(CompoundTag genes) {
        // A missing sex (0) also reads as male here, although isComplete treats it as incomplete.
        return genes.getInt(SEX) == FEMALE ? FEMALE : MALE;
    }

    public static List<Component> describe(Component name, CompoundTag genes) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("trnightmare.oni_bloodline.header", name).withStyle(ChatFormatting.GOLD));
        lines.add(line("sex", Component.translatable(sex(genes) == FEMALE
                ? "trnightmare.oni_bloodline.sex.female"
                : "trnightmare.oni_bloodline.sex.male")));
        for (Gene gene : Gene.values()) {
            // Markings are absent when "None", so their color has nothing to describe.
            if (gene == Gene.MARKING_COLOR && Gene.MARKINGS.get(genes) == 0) continue;
            // Garb colors are skipped when the oni wears no garb.
            if ((gene == Gene.GARB_COLOR || gene == Gene.GARB_ACCENT) && Gene.GARB.get(genes) == 0) continue;
            // The pattern is only described for patterned garb.
            if (gene == Gene.GARB_PATTERN && !patterned(Gene.GARB.get(genes))) continue;
            // The effective style is used, so the description matches what is rendered.
            int value = gene == Gene.HAIR_STYLE ? hairStyle(genes) : gene.get(genes);
            Component text = Component.translatable(gene.langKey(value));
            // The rare choice is tinted light purple.
            lines.add(line(gene.name().toLowerCase(Locale.ROOT),
                    value == gene.rare ? text.copy().withStyle(ChatFormatting.LIGHT_PURPLE) : text));
        }
        return lines;
    }

    private static Component line(String label, Component value) {
        return Component.translatable("trnightmare.oni_bloodline.line",
                Component.translatable("trnightmare.oni_bloodline.label." + label).withStyle(ChatFormatting.GRAY),
                value);
    }

}
