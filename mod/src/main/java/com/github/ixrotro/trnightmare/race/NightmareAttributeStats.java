/*
 * Holds a fixed table of race stat presets, one public constant per race name, each built from
 * twelve positional numbers passed to NightmareRaceStats. The class is final and cannot be
 * instantiated, so callers read the fields directly and nothing is computed at runtime. Several
 * names are aliases that reuse another constant's object instead of building their own. Java
 * creates the constants once, during class initialization, in the order they are written, which is
 * why each alias sits below its target. What each of the twelve positions means is defined by
 * NightmareRaceStats, not here.
 */
package com.github.ixrotro.trnightmare.race;

/**
 * Only static final fields live here, so adding a race means adding a field and passing all twelve
 * arguments in the same order the other rows use.
 */
public final class NightmareAttributeStats {

    /**
     * The private constructor keeps other code from creating instances; the class works purely as
     * a namespace for the constants.
     */
    private NightmareAttributeStats() {}

    /**
     * Opens the block of rows whose first four values are 5500, 15500, 12500, 15500. Across every
     * row, the first value is never above the second and the third is never above the fourth. Here
     * the seventh value is 1.5 times the sixth (35 × 1.5 = 52.5). APEWOLF reads this field further
     * down, so this line has to stay above it.
     */
    public static final NightmareRaceStats LOWER_DEMON              = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 35, 52.5, 1.7, 4.0, 5, 0.12, 0.5);
    /**
     * The seventh-to-sixth ratio changes from row to row, so one value cannot be worked out from
     * the other: here 166 × 2.5 = 415, while DEMON_KNIGHT gets 6200 × 5.6 = 34720.
     */
    public static final NightmareRaceStats MID_DEMON                = new NightmareRaceStats(5500, 15500, 12500, 15500, 3.5, 166, 415, 5.4, 4, 5, 0.12, 0.5);
    /**
     * The seventh value is three times the sixth: 300 × 3 = 900.
     */
    public static final NightmareRaceStats HIGH_DEMON               = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 300, 900, 5.4, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats DEMON_KNIGHT             = new NightmareRaceStats(5500, 15500, 12500, 15500, 3.5, 6200, 34720, 16, 5.2, 5, 0.4, 0.5);
    /**
     * The tenth value is 5000 instead of the 5 used by most rows in this block; DEMON_PRINCE and
     * BURNING_EMPEROR_DRAGON use 5000 as well.
     */
    public static final NightmareRaceStats ROYAL_DEMON              = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 3500, 14000, 10, 4.0, 5000, 0.23, 0.5);
    public static final NightmareRaceStats TEN_COMMANDMENT          = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 8500, 59500, 27, 5.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats HELL_RIZER               = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 5500, 33550, 27, 5.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats KNIGHT_BLACK             = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.8, 8500, 55250, 21, 5.7, 5, 0.43, 0.5);
    public static final NightmareRaceStats DEMON_PRINCE             = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 9000, 90000, 35, 4, 5000, 0.23, 0.5);
    /**
     * The first four values are all zero, unlike the rest of the demon rows; SUPREME_BEING is the
     * only other row that does this.
     */
    public static final NightmareRaceStats DEMON_KING               = new NightmareRaceStats(0, 0, 0, 0, 4.0, 10000, 200000, 100, 5.3, 500, 0.23, 0.5);
    /**
     * Opens the block whose first four values are 500, 500, 4500, 15500. The rows that use it are
     * not all adjacent: later sage and goat rows use it again after the apewolf rows, which go
     * back to the demon block.
     */
    public static final NightmareRaceStats SAGE_BEAST               = new NightmareRaceStats(500, 500, 4500, 15500, 1.8, 25, 50, 2.0, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats DARK_SAGE_BEAST          = new NightmareRaceStats(500, 500, 4500, 15500, 1.9, 175, 525, 3.0, 4.0, 5, 0.12, 0.5);
    /**
     * The pairing of 3 as the tenth value with 0.22 as the eleventh shows up again only in
     * ENLIGHTENED_SAGE, FLAME_KEEPER_GOAT and DIVINE_GOAT_SAGE.
     */
    public static final NightmareRaceStats SAINT_SAGE_BEAST         = new NightmareRaceStats(500, 500, 4500, 15500, 1.7, 175, 750, 3.0, 4.4, 3, 0.22, 0.5);
    public static final NightmareRaceStats CALAMITY_SAGE_BEAST      = new NightmareRaceStats(500, 500, 4500, 15500, 1.8, 175, 700, 5.0, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats SERPENT_SLIME            = new NightmareRaceStats(5500, 15500, 12500, 15500, 1.6, 250, 1125, 3.0, 4.4, 5, 0.12, 0.5);
    public static final NightmareRaceStats SERPENT_ZINNIA_SLIME     = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 1100, 6600, 7.0, 5, 5, 0.23, 0.5);
    /**
     * This is the same object as LOWER_DEMON, so comparing them with == is true. The two cannot be
     * given different numbers unless this alias is swapped for its own constructor call. Java
     * rejects a forward reference by simple name in a static initializer, so this line must stay
     * below LOWER_DEMON.
     */
    public static final NightmareRaceStats APEWOLF                  = LOWER_DEMON;
    public static final NightmareRaceStats APEWOLF_ONI              = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 140, 420, 5.4, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats DARK_APEWOLF_ONI         = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 560, 1680, 5.4, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats ENROKI                   = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.5, 2240, 12320, 7.4, 4.0, 5, 0.23, 0.5);
    public static final NightmareRaceStats DIVINE_ENROKI            = new NightmareRaceStats(5500, 15500, 12500, 15500, 3.5, 8960, 22400, 15.4, 4, 5, 0.23, 0.5);
    public static final NightmareRaceStats TRICKSTER_SAGE           = new NightmareRaceStats(500, 500, 4500, 15500, 2.1, 355, 1420, 3.0, 4.0, 5, 0.12, 0.5);
    /**
     * The seventh value is 3.5 times the sixth: 5425 × 3.5 = 18987.5, which is why it has a
     * fractional part.
     */
    public static final NightmareRaceStats CHAOS_BORN_SAGE          = new NightmareRaceStats(500, 500, 4500, 15500, 2.1, 5425, 18987.5, 15, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats MONKEY_KING_CALAMITY     = new NightmareRaceStats(500, 500, 4500, 15500, 2.5, 10000, 70000, 37, 4, 5, 0.12, 0.5);
    public static final NightmareRaceStats SHADOWED_BEAST_SAGE      = new NightmareRaceStats(500, 500, 4500, 15500, 2.5, 120, 480, 5, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats BLACK_HEARTED_SAGE       = new NightmareRaceStats(500, 500, 4500, 15500, 3.5, 2525, 12625, 12, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats DEMON_BEAST_SAGE_KING    = new NightmareRaceStats(500, 500, 4500, 15500, 4.5, 7000, 35000, 5.0, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats ENLIGHTENED_SAGE         = new NightmareRaceStats(500, 500, 4500, 15500, 1.6, 875, 2875, 3.3, 4.4, 3, 0.22, 0.5);
    public static final NightmareRaceStats FLAME_KEEPER_GOAT        = new NightmareRaceStats(500, 500, 4500, 15500, 1.6, 2675, 13875, 3.3, 4.4, 3, 0.22, 0.5);
    public static final NightmareRaceStats DIVINE_GOAT_SAGE         = new NightmareRaceStats(500, 500, 4500, 15500, 1.5, 5875, 40250, 3.3, 4.4, 3, 0.22, 0.5);
    /**
     * Opens the elf block, 600, 800, 300, 600. It is the only block where the third value is below
     * the first. In every elf row the tenth value is 0, and in this row the sixth and seventh are
     * equal at 20.
     */
    public static final NightmareRaceStats VIVID_ELF                = new NightmareRaceStats(600, 800, 300, 600, 2.0, 20, 20, 1, 4.1, 0, 0.12, 0.5);
    /**
     * Each pitch elf tier points to the vivid elf tier just above it, which gives four pairs that
     * share one instance apiece. Editing the numbers on a vivid row therefore changes its pitch
     * partner too.
     */
    public static final NightmareRaceStats PITCH_ELF                = VIVID_ELF;
    public static final NightmareRaceStats ENLIGHTENED_VIVID_ELF    = new NightmareRaceStats(600, 800, 300, 600, 2.0, 100, 280, 2, 4.3, 0, 0.12, 0.5);
    public static final NightmareRaceStats IGNORANT_PITCH_ELF       = ENLIGHTENED_VIVID_ELF;
    public static final NightmareRaceStats SAINT_VIVID_ELF          = new NightmareRaceStats(600, 800, 300, 600, 2.0, 1000, 3050, 3, 4.6, 0, 0.12, 0.5);
    public static final NightmareRaceStats DEVIL_PITCH_ELF          = SAINT_VIVID_ELF;
    public static final NightmareRaceStats DIVINE_VIVID_ELF         = new NightmareRaceStats(600, 800, 300, 600, 2.0, 5000, 30050, 4, 5.1, 0, 0.12, 0.5);
    public static final NightmareRaceStats VILE_PITCH_ELF           = DIVINE_VIVID_ELF;
    /**
     * Its twelve numbers are the same as LOWER_DEMON's, but it is a separate object, so == between
     * the two is false even though every value matches.
     */
    public static final NightmareRaceStats LESSER_HARPY             = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 35, 52.5, 1.7, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats HIGH_HARPY               = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.6, 140, 420, 3.2, 4.3, 5, 0.12, 0.5);
    public static final NightmareRaceStats HARPY_KNIGHT             = new NightmareRaceStats(5500, 15500, 12500, 15500, 3.0, 1120, 5376, 4.5, 4.5, 5, 0.24, 0.5);
    public static final NightmareRaceStats DIVINE_HARPY             = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 6720, 47040, 5.4, 4.3, 5, 0.23, 0.5);
    /**
     * The seventh value is 2.5 times the sixth: 65 × 2.5 = 162.5.
     */
    public static final NightmareRaceStats GIANT                    = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 65, 162.5, 1.7, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats GREATER_GIANT            = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.5, 260, 650, 5.4, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats TITAN                    = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 1040, 3120, 5.4, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats GREATER_TITAN            = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 4160, 12480, 5.4, 4.3, 5, 0.23, 0.5);
    /**
     * The fifth value, 11, is the largest fifth value anywhere in the table; DIVINE_GIANT comes
     * next with 9.0.
     */
    public static final NightmareRaceStats DIVINE_TITAN             = new NightmareRaceStats(5500, 15500, 12500, 15500, 11, 10000, 88000, 18.5, 4.5, 5, 0.24, 0.5);
    public static final NightmareRaceStats FOUR_ARMED_GIANT         = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 1040, 3120, 6, 5, 7, 0.14, 0.5);
    public static final NightmareRaceStats ANCESTRAL_GIANT          = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.5, 4160, 12480, 8, 4.3, 7, 0.23, 0.5);
    public static final NightmareRaceStats DIVINE_GIANT             = new NightmareRaceStats(5500, 15500, 12500, 15500, 9.0, 8000, 28000, 9.5, 4.5, 7, 0.23, 0.5);
    /**
     * Opens the block 500, 1500, 1500, 5500, which the mimic, manas, fairy, drake and most dragon
     * rows use again.
     */
    public static final NightmareRaceStats BODY_DOUBLE_RACE_STATS   = new NightmareRaceStats(500, 1500, 1500, 5500, 2.0, 20, 40, 1.0, 4.0, 5, 0.12, 0.5);
    /**
     * The five rows from here through PERFECT_DOPPELGANGER are the only ones whose last value is 0
     * instead of 0.5. They are also the only ones whose tenth value is a fraction, 0.5 or 0.7.
     */
    public static final NightmareRaceStats LESSER_MIMIC             = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 45, 15, 1.7, 3.8, 0.5, 0.1, 0);
    public static final NightmareRaceStats SHADOW_MIMIC             = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 120, 260, 2.4, 4.0, 0.5, 0.2, 0);
    public static final NightmareRaceStats THOUGHT_LEECH            = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 250, 750, 3.4, 4.3, 0.5, 0.25, 0);
    public static final NightmareRaceStats EIDOLON                  = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 300, 1000, 8.0, 4.3, 0.5, 0.3, 0);
    public static final NightmareRaceStats PERFECT_DOPPELGANGER     = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 1000, 3000, 13.0, 4.0, 0.7, 0.4, 0);
    /**
     * This row and the next two differ only in their sixth and seventh values: 500 and 2500, 2000
     * and 4000, then 10000 and 500000.
     */
    public static final NightmareRaceStats PARALLEL_EXISTENCE_RACE_STATS    = new NightmareRaceStats(500, 1500, 1500, 5500, 2, 500, 2500, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats EINHERJAR_RACE_STATS     = new NightmareRaceStats(500, 1500, 1500, 5500, 2, 2000, 4000, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats ULTIMATE_MANAS_RACE_STATS = new NightmareRaceStats(500, 1500, 1500, 5500, 2, 10000, 500000, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats AXOLOTT                  = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 5, 10, 1, 4.0, 5, 0.12, 0.5);
    /**
     * From this row through AXOLOTT_STEEL_SPIRIT_DRAGON, the second value is 500 rather than the
     * 1500 that AXOLOTT uses.
     */
    public static final NightmareRaceStats AXOLOTT_KNIGHT           = new NightmareRaceStats(500, 500, 1500, 5500, 0.5, 25, 75, 3, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats AXOLOTT_ARCH_KNIGHT      = new NightmareRaceStats(500, 500, 1500, 5500, 0.5, 120, 480, 5, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats AXOLOTT_GRAND_KNIGHT     = new NightmareRaceStats(500, 500, 1500, 5500, 0.5, 420, 3360, 6, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats AXOLOTT_EMPEROR_KNIGHT   = new NightmareRaceStats(500, 500, 1500, 5500, 0.5, 5000, 10000, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats AXOLOTT_STEEL_SPIRIT_DRAGON   = new NightmareRaceStats(500, 500, 1500, 5500, 0.5, 9999, 374965, 1, 45, 5, 0.12, 0.5);
    public static final NightmareRaceStats FIEND_DRAKE              = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 35, 70, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats DREAD_WYVERN             = new NightmareRaceStats(500, 1500, 1500, 5500, 0.75, 180, 720, 4, 2.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats ABYSS_SCOURGE            = new NightmareRaceStats(500, 1500, 1500, 5500, 1.2, 450, 2700, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats LESSER_SHADOW_DRAGON     = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 850, 2550, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats GREATER_SHADOW_DRAGON    = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 3600, 12600, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats TYRANT_SHADOW_DRAGON     = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 9500, 47500, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats SHATTER_DRAGON           = new NightmareRaceStats(500, 1500, 1500, 5500, 2.5, 850, 2550, 11, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats FRACTURE_DRAGON          = new NightmareRaceStats(500, 1500, 1500, 5500, 2.5, 3955, 23730, 21, 4.0, 5, 0.12, 0.5);
    /**
     * The eighth value, 505, is the largest eighth value in the table; the next highest is 100.
     * The tenth value, 500, matches DEMON_KING, ORIGIN_DRAGON and SUPREME_BEING.
     */
    public static final NightmareRaceStats RUIN_DRAGON              = new NightmareRaceStats(500, 1500, 1500, 5500, 2.0, 10000, 50000, 505, 4, 500, 0.12, 0.5);
    public static final NightmareRaceStats ABYSS_WING               = new NightmareRaceStats(500, 1500, 1500, 5500, 4.5, 2250, 9000, 22, 4, 5.0, 0.12, 0.5);
    public static final NightmareRaceStats INFERNAL_WING            = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 5888, 29440, 1, 4, 5, 0.12, 0.5);
    public static final NightmareRaceStats BURNING_EMPEROR_DRAGON   = new NightmareRaceStats(500, 1500, 1500, 5500, 6.5, 8000, 56000, 52, 4, 5000, 1.12, 0.5);
    /**
     * The giant clan rows use 500, 500, 1500, 5500, the same first four values as the axolott
     * knight rows.
     */
    public static final NightmareRaceStats LESSER_GIANT_CLAN        = new NightmareRaceStats(500, 500, 1500, 5500, 2.5, 150, 300, 5, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats GIANT_WARRIOR            = new NightmareRaceStats(500, 500, 1500, 5500, 2.5, 350, 875, 10, 4.0, 5, 0.12, 0.5);
    /**
     * The seventh value is 4.5 times the sixth: 325 × 4.5 = 1462.5.
     */
    public static final NightmareRaceStats GIANT_DANCER             = new NightmareRaceStats(500, 500, 1500, 5500, 2.5, 325, 1462.5, 10, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats LESSER_FAIRY             = new NightmareRaceStats(500, 1500, 1500, 5500, 0.5, 5, 10, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats HIGHER_FAIRY             = new NightmareRaceStats(500, 1500, 1500, 5500, 1, 45, 90, 1, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats LOWER_GODDESS            = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 65, 130, 2.7, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats MEDIUM_GODDESS           = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 150, 390, 3.4, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats HIGHER_CLASS_GODDESS     = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 250, 750, 4.4, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats DIVINE_SOLDIER_GODDESS   = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 350, 1050, 9.0, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats LANCE_CORPORAL_GODDESS   = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 2600, 7800, 12.0, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats ARCHANGEL_GODDESS        = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 9000, 45000, 25, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats WINGLESS_GODDESS         = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 300, 1020, 12, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats NAMELESS_GODDESS         = new NightmareRaceStats(5500, 15500, 12500, 15500, 3.5, 3000, 12000, 24, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats BROTHER_OF_CHAOS_GODDESS = new NightmareRaceStats(5500, 15500, 12500, 15500, 4.0, 6000, 36000, 31, 4.3, 5, 0.23, 0.5);
    public static final NightmareRaceStats GODDESS_PRINCESS         = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 1000, 3000, 7.4, 4, 5, 0.23, 0.5);
    public static final NightmareRaceStats DAUGHTER_OF_LIGHT_GODDESS= new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 3500, 10500, 2.7, 4, 5, 0.12, 0.5);
    public static final NightmareRaceStats ACCURSED_GODDESS         = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 8000, 40000, 10, 4.3, 5, 0.23, 0.5);
    /**
     * The seventh value is 1.3 times the sixth: 65 × 1.3 = 84.5. WEAPON_RACE further down reuses
     * this instance.
     */
    public static final NightmareRaceStats SOUL_WITCH               = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 65, 84.5, 2.7, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats MEISTER                  = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 65, 149.5, 2.7, 4.0, 5, 0.12, 0.5);
    public static final NightmareRaceStats EVOLVED_MEISTER_OR_WEAPON= new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 650, 2925, 4.7, 4.0, 5, 0.12, 0.5);
    /**
     * This shares SOUL_WITCH's object, not MEISTER's, so it has 84.5 as its seventh value rather
     * than 149.5. Like the other aliases, it has to stay below the field it names.
     */
    public static final NightmareRaceStats WEAPON_RACE              = SOUL_WITCH;
    public static final NightmareRaceStats DEATH_MEISTER            = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 10000, 350000, 8.8, 4.0, 5, 0.12, 0.5);
    /**
     * It holds exactly MEISTER's twelve numbers but as a new instance, so changing MEISTER's row
     * does not affect it.
     */
    public static final NightmareRaceStats WITCH_HUNTER_MEISTER     = new NightmareRaceStats(5500, 15500, 12500, 15500, 2.0, 65, 149.5, 2.7, 4.0, 5, 0.12, 0.5);
    /**
     * The only row that uses 1500, 4500, 1500, 5500 as its first four values.
     */
    public static final NightmareRaceStats OTSUTSUKI                = new NightmareRaceStats(1500, 4500, 1500, 5500, 1.9, 5, 10, 1, 4.0, 5, 0.12, 0.5);
    /**
     * Opens the block whose first four values are in the millions. PRIMORDIAL uses the same block
     * and differs only in the seventh value, 770000 against 300000 here.
     */
    public static final NightmareRaceStats ORIGIN_ANGEL             = new NightmareRaceStats(2000000, 4500000, 4000000, 6500000, 2, 10000, 300000, 30, 7, 70, 0.12, 0.5);
    public static final NightmareRaceStats PRIMORDIAL               = new NightmareRaceStats(2000000, 4500000, 4000000, 6500000, 2, 10000, 770000, 30, 7, 70, 0.12, 0.5);
    /**
     * Its first four values, up to 45000000, are the largest in the table. It also shares 100 as
     * the eighth value and 500 as the tenth with DEMON_KING and SUPREME_BEING.
     */
    public static final NightmareRaceStats ORIGIN_DRAGON            = new NightmareRaceStats(30000000, 35000000, 40000000, 45000000, 3, 10000, 110000, 100, 20, 500, 0.4, 0.5);
    /**
     * It matches DEMON_KING in every position except the sixth, 1000 against 10000, and the
     * seventh, 110000 against 200000. It is a separate instance, not an alias.
     */
    public static final NightmareRaceStats SUPREME_BEING            = new NightmareRaceStats(0, 0, 0, 0, 4.0, 1000, 110000, 100, 5.3, 500, 0.23, 0.5);
}
