package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * The Labyrinth sigil: carrying it marks the holder as the labyrinth's guest (checked by the labyrinth events).
 */
public class LabyrinthSigilItem extends Item {
    public LabyrinthSigilItem(Item.Properties properties) {
        super(properties);
    }

}
