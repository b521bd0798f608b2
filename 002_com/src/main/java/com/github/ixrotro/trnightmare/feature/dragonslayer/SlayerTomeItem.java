package com.github.ixrotro.trnightmare.feature.dragonslayer;

import net.minecraft.world.item.Item;

/**
 * A Dragon Slayer tome of one element; reading it teaches that slayer magic (handled by the slayer events).
 */
public class SlayerTomeItem extends Item {
    private final DragonElement element;

    public SlayerTomeItem(DragonElement element, Item.Properties properties) {
        super(properties);
        this.element = element;
    }

    public DragonElement element() {
        return element;
    }
}
