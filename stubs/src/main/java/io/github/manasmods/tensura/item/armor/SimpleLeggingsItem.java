// Stand-in for Tensura's SimpleLeggingsItem: a leggings piece of an armor material, with a durability multiplier.
package io.github.manasmods.tensura.item.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class SimpleLeggingsItem extends ArmorItem {
    protected final int durabilityMultiplier;

    public SimpleLeggingsItem(Holder<ArmorMaterial> material, Item.Properties properties, int durabilityMultiplier) {
        super(material, ArmorItem.Type.LEGGINGS, properties.durability(ArmorItem.Type.LEGGINGS.getDurability(durabilityMultiplier)));
        this.durabilityMultiplier = durabilityMultiplier;
    }
}
