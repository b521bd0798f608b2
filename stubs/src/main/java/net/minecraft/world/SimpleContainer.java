// Stand-in for Minecraft's SimpleContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();
    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { this(stacks.length); for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]); }
    public void addListener(ContainerListener l) { listeners.add(l); }
    public NonNullList<ItemStack> getItems() { return items; }
    public int getContainerSize() { return size; }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }
    public ItemStack removeItem(int slot, int amount) { ItemStack r = ContainerHelper.removeItem(items, slot, amount); if (!r.isEmpty()) setChanged(); return r; }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack s = items.get(slot); items.set(slot, ItemStack.EMPTY); return s; }
    /**
     * Keeps the count as given, whereas Minecraft caps it at the slot's stack limit.
     */
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    /**
     * Fills slots in index order, whereas Minecraft tops up matching stacks in every slot before
     * using empty ones.
     */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) { items.set(i, rest); rest = ItemStack.EMPTY; }
            else if (ItemStack.isSameItemSameComponents(s, rest)) { int m = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount()); if (m > 0) { s.grow(m); rest.shrink(m); } }
        }
        setChanged(); return rest;
    }
    public boolean canAddItem(ItemStack stack) { for (ItemStack s : items) if (s.isEmpty() || ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) return true; return false; }
    public void setChanged() { for (ContainerListener l : listeners) l.containerChanged(this); }
    public boolean stillValid(Player player) { return true; }
    public void clearContent() { for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY); setChanged(); }
    /**
     * Writes and restores slot indices, whereas Minecraft saves stacks without Slot and re-adds
     * them through addItem.
     */
    public net.minecraft.nbt.ListTag createTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < size; i++) { ItemStack s = items.get(i); if (!s.isEmpty()) { net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag(); t.putByte("Slot", (byte) i); l.add(s.save(registries, t)); } }
        return l;
    }
    public void fromTag(net.minecraft.nbt.ListTag list, net.minecraft.core.HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) { net.minecraft.nbt.CompoundTag t = list.getCompound(i); int slot = t.getByte("Slot") & 255; if (slot < size) items.set(slot, ItemStack.parseOptional(registries, t)); }
    }
}
