package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.tensura.ability.magic.Magic;

/**
 * The three spellcraft families, each mapped onto one of Tensura's {@link Magic.MagicType}s.
 */
public enum SpellFamily {
    ASPECTUAL("aspectual", Magic.MagicType.ASPECTUAL),
    SPIRITUAL("spiritual", Magic.MagicType.SPIRITUAL),
    /**
     * Arcane maps onto Tensura's MISC magic type.
     */
    ARCANE("arcane", Magic.MagicType.MISC);

    private final String id;
    private final Magic.MagicType type;

    SpellFamily(String id, Magic.MagicType type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public Magic.MagicType type() {
        return type;
    }

    /** Maps a school onto its family; any other school is arcane. */
    public static SpellFamily of(SpellSchool school) {
        return switch (school) {
            case ASPECTUAL -> ASPECTUAL;
            case SPIRITUAL -> SPIRITUAL;
            // Every school other than aspectual and spiritual, including any added later, is
            // arcane.
            default -> ARCANE;
        };
    }
}
