// Stand-in for Tensura's SimpleBootsItem: a boots piece of an armor material, with a durability multiplier.
package io.github.manasmods.tensura.item.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class SimpleBootsItem extends ArmorItem {
    protected final int durabilityMultiplier;

    public SimpleBootsItem(Holder<ArmorMaterial> material, Item.Properties properties, int durabilityMultiplier) {
        super(material, ArmorItem.Type.BOOTS, properties.durability(ArmorItem.Type.BOOTS.getDurability(durabilityMultiplier)));
        this.durabilityMultiplier = durabilityMultiplier;
    }
}
