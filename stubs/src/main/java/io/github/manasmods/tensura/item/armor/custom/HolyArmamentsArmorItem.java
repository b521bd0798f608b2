// Stand-in for Tensura's HolyArmamentsArmorItem: a holy armor piece of any slot.
package io.github.manasmods.tensura.item.armor.custom;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class HolyArmamentsArmorItem extends ArmorItem {
    public HolyArmamentsArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) { super(material, type, properties); }

    /** Whether every armor slot holds a holy armament piece. */
    public static boolean isFullSet(Player player) {
        for (ItemStack stack : player.getArmorSlots()) if (!(stack.getItem() instanceof HolyArmamentsArmorItem)) return false;
        return true;
    }
}
