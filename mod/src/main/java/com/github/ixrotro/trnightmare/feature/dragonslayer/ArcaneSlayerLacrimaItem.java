package com.github.ixrotro.trnightmare.feature.dragonslayer;

import net.minecraft.world.item.Item;

/**
 * An Arcane Slayer lacrima: a crystal of one slayer element, implanted to gain it.
 */
public class ArcaneSlayerLacrimaItem extends ArcaneSlayerTomeItem {
    public ArcaneSlayerLacrimaItem(ArcaneSlayerElement element, Item.Properties properties) {
        super(element, properties);
    }
}
