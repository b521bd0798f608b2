package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

/**
 * Default parent-spawn chances for race elemental spirits.
 */
public final class RaceElementalSpiritsCompat {
    private RaceElementalSpiritsCompat() {}

    /** Default parent-spawn chance for an elemental tag at the given spirit-level. */
    public static double defaultParentChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // The elemental argument does not affect the result; only the spirit level does. Any level
        // other than the three listed gives 35.0.
        return switch (level) {
            case LESSER -> 25.0;
            case GREATER -> 50.0;
            case LORD -> 75.0;
            default -> 35.0;
        };
    }
}
