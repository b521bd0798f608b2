/*
 * Defines a plain item whose stacks hold at most one item.
 */
package com.github.ixrotro.trnightmare.main.item;

import net.minecraft.world.item.Item;

public class EvilAttributeStickItem extends Item {

    public EvilAttributeStickItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
