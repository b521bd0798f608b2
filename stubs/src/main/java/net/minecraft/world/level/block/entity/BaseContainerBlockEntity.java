// Stand-in for Minecraft's BaseContainerBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private Component name;
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    protected abstract NonNullList<ItemStack> getItems();
    protected abstract void setItems(NonNullList<ItemStack> items);
    protected abstract Component getDefaultName();
    protected abstract AbstractContainerMenu createMenu(int id, Inventory inv);
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return createMenu(id, inv); }
    public Component getName() { return name != null ? name : getDefaultName(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return name; }
    public void setCustomName(Component c) { name = c; }
    public boolean isEmpty() { for (ItemStack s : getItems()) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return getItems().get(slot); }
    public ItemStack removeItem(int slot, int amount) { ItemStack s = ContainerHelper.removeItem(getItems(), slot, amount); if (!s.isEmpty()) setChanged(); return s; }
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(getItems(), slot); }
    /**
     * Does not cap the stack at the container's max stack size, as Minecraft's setItem does.
     */
    public void setItem(int slot, ItemStack stack) { getItems().set(slot, stack); setChanged(); }
    /**
     * Checks only removal, not the player's distance, unlike Minecraft.
     */
    public boolean stillValid(Player player) { return !isRemoved(); }
    public void clearContent() { for (int i = 0; i < getItems().size(); i++) getItems().set(i, ItemStack.EMPTY); }
    /**
     * Loads only items, while Minecraft also reads the custom name and lock key.
     */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { NonNullList<ItemStack> l = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); ContainerHelper.loadAllItems(tag, l, registries); setItems(l); }
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { ContainerHelper.saveAllItems(tag, getItems(), registries); }
}
