package com.github.ixrotro.trnightmare.capability;

import java.util.Locale;

/**
 * Soul traits. {@link #UNASSIGNED} is distinct from {@link #NEUTRAL} — it's an
 * unrolled placeholder, not a real trait. DETERMINATION … JUSTICE are the human
 * soul traits.
 */
public enum SoulTrait {
    /**
     * fromId maps stored names back to constants, so renaming a constant turns its stored values
     * into UNASSIGNED.
     */
    UNASSIGNED,
    NEUTRAL,
    HOLY,
    EVIL,
    ESPER,
    TIME,
    ABSURD_CALCULATIVE,
    GODLY_CALCULATIONS,
    HONORED_ONE,
    STRONGEST_OF_TODAY,
    DISHONORED_ONE,
    STRONGEST_IN_HISTORY,
    DULLED_EGO,
    NULL,
    LUCKY,
    FORTUNATE,
    PHYSICALLY_GIFTED,
    TOTAL_PHYSICAL_POWER,
    PSYCHIC_MIND,
    COOKIE_LOVER,
    DETERMINATION,
    PATIENCE,
    BRAVERY,
    INTEGRITY,
    PERSEVERANCE,
    KINDNESS,
    JUSTICE;

    /**
     * Resolve a trait from a stored enum name, defaulting to {@link #UNASSIGNED}
     * for missing keys, blanks, or unknown names.
     */
    public static SoulTrait fromId(String id) {
        // Null, empty and unknown names all yield UNASSIGNED rather than throwing.
        if (id == null || id.isEmpty()) return UNASSIGNED;
        try {
            // Case-insensitive, e.g. "holy" resolves to HOLY.
            return SoulTrait.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNASSIGNED;
        }
    }

    public boolean isHumanSoul() {
        return switch (this) {
            // Exactly the seven traits listed last in the enum.
            case DETERMINATION, PATIENCE, BRAVERY, INTEGRITY, PERSEVERANCE, KINDNESS, JUSTICE -> true;
            default -> false;
        };
    }

    /**
     * {@code true} for the rare traits with half roll weight — Holy, Evil,
     * Absurd Calculative, Honored One, and Dishonored One.
     */
    public boolean isHalfWeightRare() {
        return this == HOLY || this == EVIL || this == ABSURD_CALCULATIVE || this == HONORED_ONE || this == DISHONORED_ONE;
    }

    /**
     * {@code true} for Honored One and Strongest of Today, whose evolution
     * scaling is halved.
     */
    public boolean isEvolutionScalingHalved() {
        return this == HONORED_ONE || this == STRONGEST_OF_TODAY;
    }

    /**
     * The next step up the evolution chain, or {@code this} if it has no
     * further tier — {@link #HONORED_ONE} into {@link #STRONGEST_OF_TODAY},
     * {@link #DISHONORED_ONE} into {@link #STRONGEST_IN_HISTORY},
     * {@link #ABSURD_CALCULATIVE} into {@link #GODLY_CALCULATIONS},
     * {@link #ESPER} into {@link #PSYCHIC_MIND}, {@link #PHYSICALLY_GIFTED}
     * into {@link #TOTAL_PHYSICAL_POWER}, and {@link #LUCKY} into
     * {@link #FORTUNATE}.
     */
    public SoulTrait getEvolution() {
        // Each chain has one step; evolved traits and all other traits fall to the default and map
        // to themselves.
        return switch (this) {
            case HONORED_ONE -> STRONGEST_OF_TODAY;
            case DISHONORED_ONE -> STRONGEST_IN_HISTORY;
            case ABSURD_CALCULATIVE -> GODLY_CALCULATIONS;
            case ESPER -> PSYCHIC_MIND;
            case PHYSICALLY_GIFTED -> TOTAL_PHYSICAL_POWER;
            case LUCKY -> FORTUNATE;
            default -> this;
        };
    }

    /**
     * {@code true} if this trait has somewhere further to evolve (see
     * {@link #getEvolution}) — i.e. {@code getEvolution() != this}.
     */
    public boolean canEvolve() {
        // False for every evolved trait, since each maps to itself.
        return getEvolution() != this;
    }

    /**
     * {@code true} for the evolved traits — Godly Calculations, Total Physical
     * Power, Fortunate, Strongest of Today, Strongest in History, and Psychic
     * Mind.
     */
    public boolean isEvolvedOnly() {
        // Exactly the six targets of getEvolution.
        return this == GODLY_CALCULATIONS || this == TOTAL_PHYSICAL_POWER
                || this == FORTUNATE || this == STRONGEST_OF_TODAY
                || this == STRONGEST_IN_HISTORY || this == PSYCHIC_MIND;
    }

    /**
     * Translation key for the trait display name.
     */
    public String getTranslationKey() {
        // Locale.ROOT keeps the key stable across locales, e.g. HONORED_ONE becomes
        // "trnightmare.soul.trait.honored_one".
        return "trnightmare.soul.trait." + name().toLowerCase(Locale.ROOT);
    }
}
