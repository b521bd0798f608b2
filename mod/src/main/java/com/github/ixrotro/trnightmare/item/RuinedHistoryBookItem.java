package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * A ruined history book, a lore item found in ruins; reading it is handled by its events.
 */
public class RuinedHistoryBookItem extends Item {
    public RuinedHistoryBookItem() {
        super(new Item.Properties().stacksTo(1));
    }

}
