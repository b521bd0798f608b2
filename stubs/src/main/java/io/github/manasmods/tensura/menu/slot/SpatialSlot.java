// Stand-in for Tensura's SpatialSlot: a slot of a spatial storage, holding stacks above the usual size.
package io.github.manasmods.tensura.menu.slot;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SpatialSlot extends Slot {
    public SpatialSlot(Container container, int index, int x, int y) { super(container, index, x, y); }

    @Override public int getMaxStackSize() { return container.getMaxStackSize(); }
    @Override public int getMaxStackSize(ItemStack stack) { return container.getMaxStackSize(); }
}
