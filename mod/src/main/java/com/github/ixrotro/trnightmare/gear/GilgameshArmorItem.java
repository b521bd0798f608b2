package com.github.ixrotro.trnightmare.gear;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * A piece of Gilgamesh's golden armor, one per slot. It counts as a genesis-grade item: worn, it grants the
 * pseudo-spiritual body and is counted by the drain scanners.
 */
public class GilgameshArmorItem extends ArmorItem {
    public GilgameshArmorItem(ArmorItem.Type type) {
        super(ArmorMaterials.NETHERITE, type, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
                .durability(type.getDurability(55)));
    }
}
