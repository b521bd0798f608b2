package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * Demon blood (red or grey, by registry id), an ingredient dropped by demons.
 */
public class DemonBloodItem extends Item {
    public DemonBloodItem() {
        super(new Item.Properties().stacksTo(64));
    }

}
