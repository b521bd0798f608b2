/*
 * Gives each state a fixed colour, a good-news flag and a translation key, and restores states
 * from integer ids.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * The extra emotional states, each with a chat colour and whether it reads as good news.
 */
public enum LifeState {
    REBELLIOUS(0xFFFFB36B, false),
    SULKING(0xFF9A8C7A, false),
    DESERTING(0xFFFF7A5C, false),
    LEAVING(0xFFFF5C5C, false),
    BERSERK(0xFFFF4A3A, false),
    DESERTER(0xFFB8B0CF, false),
    BREAKTHROUGH_READY(0xFFFFE27A, true);

    private final int color;
    private final boolean positive;

    LifeState(int color, boolean positive) {
        this.color = color;
        this.positive = positive;
    }

    public int color() {
        return color;
    }

    public boolean positive() {
        return positive;
    }

    public String key() {
        // Locale.ROOT keeps lower-casing independent of the default locale, so BREAKTHROUGH_READY
        // always gives breakthrough_ready.
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.state." + key();
    }

    public static LifeState byId(int id) {
        LifeState[] all = values();
        // Ids are declaration positions, so reordering the constants remaps stored ids; a negative
        // or too-large id, such as 7, falls back to REBELLIOUS.
        return id >= 0 && id < all.length ? all[id] : REBELLIOUS;
    }
}
