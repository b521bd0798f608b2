// Stand-in for Minecraft's AbstractContainerMenu: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }
    public MenuType<?> getType() { if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot d) { dataSlots.add(d); return d; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public void addSlotListener(ContainerListener l) { containerListeners.add(l); }
    public NonNullList<ItemStack> getItems() { NonNullList<ItemStack> l = NonNullList.create(); for (Slot s : slots) l.add(s.getItem()); return l; }
    public void broadcastChanges() {
        // This stub checks only data slots, while Minecraft also compares every item slot and
        // calls slotChanged for stacks that changed.
        for (int i = 0; i < dataSlots.size(); i++) { DataSlot d = dataSlots.get(i); if (d.checkAndClearUpdateFlag()) for (ContainerListener l : containerListeners) l.dataChanged(this, i, d.get()); }
    }
    /**
     * Empty in this stub, unlike Minecraft, which sends all slots, the carried stack and the data
     * to the client.
     */
    public void sendAllDataToRemote() {}
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public Slot getSlot(int index) { return slots.get(index); }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // In this stub only QUICK_MOVE and PICKUP act and the button is ignored; Minecraft also
        // handles the other click types, right-click halving and clicks outside the slots.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) { quickMoveStack(player, slotId); return; }
        if (type == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) { if (!inSlot.isEmpty() && slot.mayPickup(player)) carried = slot.safeTake(inSlot.getCount(), inSlot.getCount(), player); }
            else if (slot.mayPlace(carried)) { if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) carried = slot.safeInsert(carried); else { slot.set(carried); carried = inSlot; } }
        }
    }
    public void removed(Player player) {
        if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; }
    }
    protected void clearContainer(Player player, Container c) { for (int i = 0; i < c.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(c.removeItemNoUpdate(i)); }
    public void slotsChanged(Container c) { broadcastChanges(); }
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); }
    private final java.util.Map<Integer, ItemStack> remoteSlots = new java.util.HashMap<>();
    public void setRemoteSlot(int slot, ItemStack stack) { remoteSlots.put(slot, stack.copy()); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack s) { carried = s; }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    /**
     * Always 0 in this stub, unlike Minecraft, which increments a state counter.
     */
    public int incrementStateId() { return 0; }
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot s = slots.get(i); ItemStack cur = s.getItem();
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(stack, cur)) {
                    int max = s.getMaxStackSize(cur), total = cur.getCount() + stack.getCount();
                    if (total <= max) { stack.setCount(0); cur.setCount(total); s.setChanged(); moved = true; }
                    else if (cur.getCount() < max) { stack.shrink(max - cur.getCount()); cur.setCount(max); s.setChanged(); moved = true; }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot s = slots.get(i);
                if (s.getItem().isEmpty() && s.mayPlace(stack)) {
                    int max = s.getMaxStackSize(stack);
                    s.setByPlayer(stack.split(Math.min(stack.getCount(), max))); s.setChanged(); moved = true; break;
                }
            }
        }
        return moved;
    }
}
