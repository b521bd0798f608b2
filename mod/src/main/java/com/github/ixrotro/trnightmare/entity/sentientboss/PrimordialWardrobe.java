package com.github.ixrotro.trnightmare.entity.sentientboss;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Appearance presets for the primordial rulers: outfit, bust size, skin tone, hair insets,
 * optional features and named looks.
 */
public enum PrimordialWardrobe {
    BLANC ("testarossa", 3,  0xFFE9D9, new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0,  0 },
            List.of(),
            "Mint Dress", "White Rose", "Black Lancer", "Admiral"),
    VERT  ("misery",     2,  0xFFE9D9, new int[] {0, 0, 0, 0, 0, 1, 1, 2, 2,  3},
            List.of(),
            "Maid", "Officer"),
    VIOLET("ultima",     -1, 0xFFEDE0, new int[0],
            List.of("daemon/ultima_horns", "daemon/ultima_wings", "daemon/ultima_tail"),
            "Dress", "Robe", "Gothic Knight", "Priestess", "Artillery Officer"),
    BLEU  ("rain",       2,  0xFFE9D9, new int[0], List.of(),
            "Maid", "Water Warrior", "Officer"),
    JAUNE ("carrera",    3,  0xFFE9D9, new int[0],
            List.of("daemon/carrera_wings"),
            "Officer Coat", "Casual", "Rocker", "Swordswoman", "Dancer", "Black Coat", "Void Knight");

    private final String outfit;
    private final int bustSize;
    private final int skinTone;
    private final int[] hairInsets;
    private final List<String> features;
    private final List<String> looks;

    PrimordialWardrobe(String outfit, int bustSize, int skinTone, int[] hairInsets,
                       List<String> features, String... looks) {
        this.outfit = outfit;
        this.bustSize = bustSize;
        this.skinTone = skinTone;
        this.hairInsets = hairInsets;
        this.features = features;
        // Copies the varargs into an immutable list.
        this.looks = List.of(looks);
    }

    public String outfit() {
        return outfit;
    }

    public int bustSize() {
        return bustSize;
    }

    public int skinTone() {
        return skinTone;
    }

    public int[] hairInsets() {
        return hairInsets;
    }

    /** Number of variants: each look plus the base look, doubled when features exist. */
    public int variants() {
        // BLANC has 4 looks and no features, giving 5 variants; VIOLET has 5 looks and 3 features,
        // giving 12.
        return (looks.size() + 1) * (features.isEmpty() ? 1 : 2);
    }

    /** The look name for the variant, or null for the base look. */
    public @Nullable String look(int variant) {
        // Negative variants fall back to the base look, and larger ones wrap, so VIOLET variant 7
        // gives 7 % 6 = 1, "Dress".
        int index = variant < 0 ? 0 : variant % (looks.size() + 1);
        return index == 0 ? null : looks.get(index - 1);
    }

    /** Features apply only to variants beyond the first round of looks. */
    public List<String> features(int variant) {
        // For VIOLET, variants 0 to 5 carry no features and 6 and above carry all three.
        return variant > looks.size() ? features : List.of();
    }
}
