// Stand-in for Minecraft's ResultContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps no record of the recipe used, unlike Minecraft's ResultContainer, which stores it.
 */
public class ResultContainer implements Container {
    private ItemStack item = ItemStack.EMPTY;
    public int getContainerSize() { return 1; }
    public boolean isEmpty() { return item.isEmpty(); }
    public ItemStack getItem(int slot) { return item; }
    public ItemStack removeItem(int slot, int amount) { ItemStack s = item; item = ItemStack.EMPTY; return s; }
    public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 1); }
    public void setItem(int slot, ItemStack stack) { item = stack; }
    public void setChanged() {}
    public boolean stillValid(Player player) { return true; }
    public void clearContent() { item = ItemStack.EMPTY; }
}
