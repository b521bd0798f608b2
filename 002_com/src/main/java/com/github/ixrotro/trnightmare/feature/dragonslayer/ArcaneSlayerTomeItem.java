package com.github.ixrotro.trnightmare.feature.dragonslayer;

import net.minecraft.world.item.Item;

/**
 * An Arcane Slayer tome of one element.
 */
public class ArcaneSlayerTomeItem extends Item {
    private final ArcaneSlayerElement element;

    public ArcaneSlayerTomeItem(ArcaneSlayerElement element, Item.Properties properties) {
        super(properties);
        this.element = element;
    }

    public ArcaneSlayerElement element() {
        return element;
    }
}
