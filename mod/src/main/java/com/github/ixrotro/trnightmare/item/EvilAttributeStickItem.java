package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * Its attribute modifiers are added by
 * {@link EvilAttributeStickAttributeEvents}.
 */
public class EvilAttributeStickItem extends Item {

    public EvilAttributeStickItem(Properties properties) {
        // The stack size is always one, whatever properties are passed in.
        super(properties.stacksTo(1));
    }
}
