// Stand-in for Tensura's SimpleHelmetItem: a helmet piece of an armor material, with a durability multiplier.
package io.github.manasmods.tensura.item.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class SimpleHelmetItem extends ArmorItem {
    protected final int durabilityMultiplier;

    public SimpleHelmetItem(Holder<ArmorMaterial> material, Item.Properties properties, int durabilityMultiplier) {
        super(material, ArmorItem.Type.HELMET, properties.durability(ArmorItem.Type.HELMET.getDurability(durabilityMultiplier)));
        this.durabilityMultiplier = durabilityMultiplier;
    }
}
