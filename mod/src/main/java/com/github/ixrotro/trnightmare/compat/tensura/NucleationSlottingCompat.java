/*
 * Maps a core item to the integer element index used for slotting. The mod's own cores go through
 * a fixed element-to-index switch, Tensura's element cores go through SlottingHelper's map, and
 * any other item yields null.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.item.NucleationCoreItem;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.enchantment.SlottingHelper;
import io.github.manasmods.tensura.item.misc.ElementCoreItem;

import net.minecraft.world.item.Item;

/**
 * Fornece o índice de elemento usado no slotting para {@link NucleationCoreItem} e para os núcleos do Tensura
 * ({@link SlottingHelper}).
 */
public final class NucleationSlottingCompat {

    private NucleationSlottingCompat() {
    }

    public static Integer elementIndex(Item item) {
        if (item instanceof NucleationCoreItem nucleation) {
            return indexForElement(nucleation.getElement());
        }
        if (item instanceof ElementCoreItem core) {
            // A Tensura core that is absent from the map also yields null.
            return SlottingHelper.ELEMENT_INDEX_MAP.get(core);
        }
        return null;
    }

    /**
     * Only these five elements get indices 0 to 4; any other element, such as LIGHT or DARKNESS,
     * returns null like a non-core item.
     */
    private static Integer indexForElement(Element element) {
        return switch (element) {
            case EARTH -> 0;
            case FLAME -> 1;
            case SPACE -> 2;
            case WATER -> 3;
            case WIND -> 4;
            default -> null;
        };
    }
}
