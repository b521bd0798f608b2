package com.github.ixrotro.trnightmare.feature.spellcraft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Sun and moon factors for spells. Fixed-time dimensions have no sky and
 * always give a neutral factor.
 */
public final class SpellCelestial {

    /** The eight moon phases in game order, used in the phase translation keys. */
    public static final String[] PHASES = {
            "full", "waning_gibbous", "last_quarter", "waning_crescent",
            "new", "waxing_crescent", "first_quarter", "waxing_gibbous",
    };

    private SpellCelestial() {}

    /** Fixed-time dimension: no day cycle and no sky. */
    public static boolean skyless(Level level) {
        return level.dimensionType().hasFixedTime();
    }

    /** Lunar factor: at night 1.1 plus up to 0.4 by moon brightness; by day
     *  0.8, or 1.0 once mastered; 1.0 without a sky. */
    public static float lunar(Level level, boolean mastered) {
        // Fixed-time dimensions are checked first, so night and day never decide the factor there.
        if (skyless(level)) return 1f;
        // Moon brightness runs from 0 to 1, so the night factor ranges from 1.1 at new moon to 1.5
        // at full moon.
        if (level.isNight()) return 1.1f + 0.4f * level.getMoonBrightness();
        return mastered ? 1f : 0.8f;
    }

    /** Solar factor at a position: by day 1.35 under open sky, 1.1 otherwise;
     *  at night 0.8, or 1.0 once mastered; 1.0 without a sky. */
    public static float solar(Level level, BlockPos at, boolean mastered) {
        if (skyless(level)) return 1f;
        // Sky access is tested at the given position. Under cover by day the factor is 1.1.
        if (level.isDay()) return level.canSeeSky(at) ? 1.35f : 1.1f;
        return mastered ? 1f : 0.8f;
    }

    /** The translation key of the current moon phase. */
    public static String phaseKey(Level level) {
        // floorMod keeps the index within 0..7 for any phase value, including negatives. For
        // example, 9 maps to 1, which is waning_gibbous.
        return "trnightmare.spellcraft.moon." + PHASES[
                Math.floorMod(level.getMoonPhase(), PHASES.length)];
    }
}
