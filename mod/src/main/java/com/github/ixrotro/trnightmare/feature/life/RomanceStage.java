/*
 * Orders romance progress from NONE to MARRIED, compared by declaration order, with translation
 * keys from lowercase names.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * How far a romance has gone, in order; saved by ordinal.
 */
public enum RomanceStage {
    NONE, CRUSH, DATING, ENGAGED, MARRIED;

    public static RomanceStage byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    /**
     * For example, DATING.atLeast(CRUSH) is true, and a stage is always at least itself.
     */
    public boolean atLeast(RomanceStage other) {
        return ordinal() >= other.ordinal();
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.romance." + key();
    }
}
