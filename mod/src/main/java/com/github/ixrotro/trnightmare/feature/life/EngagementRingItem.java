package com.github.ixrotro.trnightmare.feature.life;

import net.minecraft.world.item.Item;

/**
 * An engagement ring: given to a dating subordinate, it lets the player propose (handled by the life talk).
 */
public class EngagementRingItem extends Item {
    public EngagementRingItem(Item.Properties properties) {
        super(properties);
    }

}
