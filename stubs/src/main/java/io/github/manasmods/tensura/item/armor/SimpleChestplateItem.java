// Stand-in for Tensura's SimpleChestplateItem: a chestplate piece of an armor material, with a durability multiplier.
package io.github.manasmods.tensura.item.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class SimpleChestplateItem extends ArmorItem {
    protected final int durabilityMultiplier;

    public SimpleChestplateItem(Holder<ArmorMaterial> material, Item.Properties properties, int durabilityMultiplier) {
        super(material, ArmorItem.Type.CHESTPLATE, properties.durability(ArmorItem.Type.CHESTPLATE.getDurability(durabilityMultiplier)));
        this.durabilityMultiplier = durabilityMultiplier;
    }
}
