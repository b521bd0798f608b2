package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * Standing of a bond, derived from its affection and respect (each -100 to 100); saved by ordinal.
 */
public enum RelationStage {
    HOSTILE(0xFFE05050), WARY(0xFFE0A050), ACQUAINTANCE(0xFFC8C8C8), FRIEND(0xFF78CF78), CLOSE_FRIEND(0xFF50C8E0), DEVOTED(0xFFE878D0);

    private final int color;

    RelationStage(int color) {
        this.color = color;
    }

    /** Affection counts fully and respect half: below -40 hostile, below 0 wary, then 20, 50 and 80. */
    public static RelationStage of(float affection, float respect) {
        float score = affection + respect * 0.5F;
        if (score < -40) return HOSTILE;
        if (score < 0) return WARY;
        if (score < 20) return ACQUAINTANCE;
        if (score < 50) return FRIEND;
        return score < 80 ? CLOSE_FRIEND : DEVOTED;
    }

    public static RelationStage byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : ACQUAINTANCE;
    }

    public boolean atLeast(RelationStage other) {
        return ordinal() >= other.ordinal();
    }

    /** Steps above (positive) or below (negative) an acquaintance. */
    public int step() {
        return ordinal() - ACQUAINTANCE.ordinal();
    }

    public int color() {
        return color;
    }

    /** Lowercase name, the suffix of this stage's keys. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.stage." + name().toLowerCase(Locale.ROOT);
    }
}
