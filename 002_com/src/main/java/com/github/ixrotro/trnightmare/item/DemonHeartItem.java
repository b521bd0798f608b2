package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * A demon's heart, dropped when a demon is slain; its uses are handled by the demon events.
 */
public class DemonHeartItem extends Item {
    public DemonHeartItem(Item.Properties properties) {
        super(properties);
    }

}
