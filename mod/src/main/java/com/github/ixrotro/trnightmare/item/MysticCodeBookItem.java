package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * A mystic code book: a spell book holding a skill list (Tensura's SKILL_LIST data); casting from it is handled by the spellcraft events.
 */
public class MysticCodeBookItem extends Item {
    public MysticCodeBookItem() {
        super(new Item.Properties().stacksTo(1));
    }

}
