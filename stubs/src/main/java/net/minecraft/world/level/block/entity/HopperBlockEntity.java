// Stand-in for Minecraft's HopperBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class HopperBlockEntity {
    /**
     * Ignores from and dir, so face-limited slots of sided containers go unchecked, unlike
     * Minecraft.
     */
    public static ItemStack addItem(Container from, Container to, ItemStack stack, Direction dir) {
        for (int i = 0; i < to.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack cur = to.getItem(i);
            if (!to.canPlaceItem(i, stack)) continue;
            if (cur.isEmpty()) { to.setItem(i, stack); stack = ItemStack.EMPTY; }
            else if (ItemStack.isSameItemSameComponents(cur, stack)) { int n = Math.min(stack.getCount(), cur.getMaxStackSize() - cur.getCount()); stack.shrink(n); cur.grow(n); }
        }
        to.setChanged(); return stack;
    }
}
