package com.github.ixrotro.trnightmare.feature.nation.siege;

import net.minecraft.world.item.Item;

/**
 * A siege supply (fire pot and the like), loaded into siege engines as ammunition.
 */
public class SiegeSupplyItem extends Item {
    public SiegeSupplyItem(Item.Properties properties) {
        super(properties);
    }

}
