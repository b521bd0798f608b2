/*
 * Maps a mood value to one of five ordered bands, each with a display color and a translation key
 * built from its lowercase name.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * The band a mood value (-100 to 100) falls in, for display.
 */
public enum MoodBand {
    MISERABLE(0xFFB04040), UPSET(0xFFE08050), CALM(0xFFC8C8C8), CONTENT(0xFF90D070), ELATED(0xFFFFD24A);

    private final int color;

    MoodBand(int color) {
        this.color = color;
    }

    /**
     * Each threshold is an exclusive upper bound, so -60 gives UPSET, -20 gives CALM and 60 gives
     * ELATED.
     */
    public static MoodBand of(float mood) {
        if (mood < -60) return MISERABLE;
        if (mood < -20) return UPSET;
        if (mood < 20) return CALM;
        return mood < 60 ? CONTENT : ELATED;
    }

    public int color() {
        return color;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.mood." + key();
    }
}
