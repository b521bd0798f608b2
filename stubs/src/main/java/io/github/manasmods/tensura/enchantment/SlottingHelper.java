// Stand-in for Tensura's SlottingHelper: the items slotted into a weapon (kept in its custom data) and the element core indexes.
package io.github.manasmods.tensura.enchantment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SlottingHelper {
    public static final Map<Item, Integer> ELEMENT_INDEX_MAP = new HashMap<>();

    private SlottingHelper() {}

    private static ListTag slots(ItemStack weapon) {
        CustomData data = weapon.get(DataComponents.CUSTOM_DATA);
        return data == null ? new ListTag() : data.copyTag().getList("TensuraSlotting", 10);
    }

    public static int getContentSize(ItemStack weapon) { return slots(weapon).size(); }

    public static List<ItemStack> getContents(ItemStack weapon) {
        List<ItemStack> out = new ArrayList<>();
        ListTag list = slots(weapon);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(tag.getString("id")));
            out.add(new ItemStack(item, Math.max(1, tag.getInt("count"))));
        }
        return out;
    }
}
