/*
 * Defines a single-stack shovel item on the SACRED_TREASURE tier from NightmareToolTiers.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.tool.SimpleShovelItem;

import net.minecraft.world.item.Item;

public class Terrablade extends SimpleShovelItem {
    public Terrablade() {
        // Stack size 1 and 10000 durability are fixed here, so callers pass no properties.
        super(NightmareToolTiers.SACRED_TREASURE, new Item.Properties()
                .stacksTo(1)
                .durability(10000));
    }
}
