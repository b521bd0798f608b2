/*
 * A twin blade built with the string kanshou whose pairing check accepts only BakuyaItem
 * instances.
 */
package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.Item;

/**
 * Kanshou — paired with Bakuya.
 */
public class KanshouItem extends TwinBladeItem {

    public KanshouItem() {
        super("kanshou");
    }

    @Override
    public boolean pairsWith(Item other) {
        return other instanceof BakuyaItem;
    }
}
