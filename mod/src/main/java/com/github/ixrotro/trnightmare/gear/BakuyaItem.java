package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.Item;

/** Bakuya, the white twin of {@link KanshouItem}. */
public class BakuyaItem extends TwinBladeItem {

    public BakuyaItem() {
        super("bakuya");
    }

    @Override
    public boolean pairsWith(Item other) {
        return other instanceof KanshouItem;
    }
}
