package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * The seed of a True Dragon (storm, flame, ...): the dragon type it carries decides what it awakens.
 */
public class DragonSeedItem extends Item {
    private final DragonType type;

    public DragonSeedItem(DragonType type) {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
        this.type = type;
    }

    public DragonType dragonType() {
        return type;
    }
}
