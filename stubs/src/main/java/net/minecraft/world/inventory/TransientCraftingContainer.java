// Stand-in for Minecraft's TransientCraftingContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items; private final int width, height; private final AbstractContainerMenu menu;
    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) { this(menu, width, height, NonNullList.withSize(width * height, ItemStack.EMPTY)); }
    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height, NonNullList<ItemStack> items) { this.menu = menu; this.width = width; this.height = height; this.items = items; }
    public int getContainerSize() { return items.size(); }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return slot >= items.size() ? ItemStack.EMPTY : items.get(slot); }
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    /**
     * A null menu is skipped here, while Minecraft calls the menu's slotsChanged without that
     * check.
     */
    public ItemStack removeItem(int slot, int amount) { ItemStack s = ContainerHelper.removeItem(items, slot, amount); if (!s.isEmpty() && menu != null) menu.slotsChanged(this); return s; }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); if (menu != null) menu.slotsChanged(this); }
    public void setChanged() {}
    public boolean stillValid(Player player) { return true; }
    public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }
    public int getHeight() { return height; }
    public int getWidth() { return width; }
    public List<ItemStack> getItems() { return List.copyOf(items); }
}
