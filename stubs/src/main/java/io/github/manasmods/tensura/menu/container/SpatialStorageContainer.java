// Stand-in for Tensura's SpatialStorageContainer: a container whose slots hold stacks up to a larger size, saved with their real counts.
package io.github.manasmods.tensura.menu.container;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Slots cap stacks at the constructor's size; createTag saves each filled slot as index, count and
 * one-item copy, fromTag clears, restores them, skipping bad indices.
 */
public class SpatialStorageContainer extends SimpleContainer {
    private final int maxStackSize;

    public SpatialStorageContainer(int size, int maxStackSize) { super(size); this.maxStackSize = maxStackSize; }

    @Override public int getMaxStackSize() { return maxStackSize; }
    @Override public int getMaxStackSize(ItemStack stack) { return maxStackSize; }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putInt("Slot", i);
            tag.putInt("Count", stack.getCount());
            tag.put("Item", stack.copyWithCount(1).save(registries));
            list.add(tag);
        }
        return list;
    }

    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            if (slot < 0 || slot >= getContainerSize()) continue;
            ItemStack stack = ItemStack.parseOptional(registries, tag.getCompound("Item"));
            stack.setCount(tag.getInt("Count"));
            setItem(slot, stack);
        }
    }
}
