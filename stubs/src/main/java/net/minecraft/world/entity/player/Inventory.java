// Stand-in for Minecraft's Inventory: a player's main, armor and offhand item lists and selected slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    private static final int SELECTION_SIZE = 9;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }
    public static int getSelectionSize() { return SELECTION_SIZE; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public ItemStack getArmor(int i) { return armor.get(i); }
    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.inventory"); }
    public boolean hasAnyMatching(java.util.function.Predicate<ItemStack> p) { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (p.test(l.get(i))) return true; return false; }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int findSlotMatchingItem(ItemStack s) { for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(s, items.get(i))) return i; return -1; }
    public int getSlotWithRemainingSpace(ItemStack s) {
        // Unlike Minecraft, the offhand slot is not tried between the selected slot and the main
        // list.
        if (hasRemainingSpaceForItem(getSelected(), s)) return selected;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), s)) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack s) { return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, s) && in.isStackable() && in.getCount() < getMaxStackSize(in); }
    public boolean add(ItemStack s) { return add(-1, s); }
    public boolean add(int slot, ItemStack s) {
        if (s.isEmpty()) return false;
        if (slot == -1) {
            while (!s.isEmpty()) {
                int i = getSlotWithRemainingSpace(s);
                if (i == -1) i = getFreeSlot();
                // Returns false even after part of the stack went in; Minecraft's add returns true
                // whenever the count dropped, and gives a creative player true at once.
                if (i == -1) return false;
                ItemStack in = items.get(i);
                if (in.isEmpty()) { items.set(i, s.split(getMaxStackSize(s))); continue; }
                int n = Math.min(s.getCount(), getMaxStackSize(in) - in.getCount());
                in.grow(n); s.shrink(n);
            }
            return true;
        }
        if (!getItem(slot).isEmpty()) return false;
        setItem(slot, s.copyAndClear());
        return true;
    }
    public void placeItemBackInInventory(ItemStack s) { if (!add(s) && !s.isEmpty()) player.drop(s, false); }
    public void removeItem(ItemStack s) { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (l.get(i) == s) { l.set(i, ItemStack.EMPTY); return; } }
    public boolean contains(ItemStack s) { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty() && ItemStack.isSameItemSameComponents(l.get(i), s)) return true; return false; }
    public boolean contains(TagKey<Item> tag) { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty() && l.get(i).is(tag)) return true; return false; }
    /** Removes up to max matching items (all when max is negative, none when 0) from here and the extra container; returns the count. */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> p, int max, Container extra) {
        int n = 0;
        // Unlike Minecraft, the stack carried on the cursor is neither counted nor removed.
        for (Container c : extra == null ? List.<Container>of(this) : List.of(this, extra))
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !p.test(s)) continue;
                int take = max == 0 ? s.getCount() : max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
                if (max != 0) s.shrink(take);
                n += take;
                if (max > 0 && n >= max) return n;
            }
        return n;
    }
    /** Each stack ticks in its inventory: its index in its list, selected when that is the selected slot. */
    public void tick() { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty()) l.get(i).inventoryTick(player.level(), player, i, selected == i); }
    public void replaceWith(Inventory o) { for (int i = 0; i < getContainerSize(); i++) setItem(i, o.getItem(i)); selected = o.selected; }

    private NonNullList<ItemStack> listFor(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(indexFor(slot)); }
    @Override public ItemStack removeItem(int slot, int amount) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); if (!s.isEmpty()) listFor(slot).set(indexFor(slot), ItemStack.EMPTY); return s; }
    @Override public void setItem(int slot, ItemStack s) { if (slot >= 0 && slot < getContainerSize()) listFor(slot).set(indexFor(slot), s); }
    /**
     * Does nothing in this stub; Minecraft counts each change.
     */
    @Override public void setChanged() {}
    /**
     * Tests isAlive in this stub; Minecraft only tests that the player is not removed, so a dead
     * player still passes there.
     */
    @Override public boolean stillValid(Player p) { return player.isAlive() && p.distanceToSqr(player) <= 64; }
    @Override public void clearContent() { for (NonNullList<ItemStack> l : compartments) l.clear(); }

    public ListTag save(ListTag out) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = new CompoundTag(); t.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            out.add(s.save(player.registryAccess(), t));
        }
        return out;
    }
    public void load(ListTag in) {
        clearContent();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(player.registryAccess(), t).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, s); else if (slot >= 100 && slot < 104) armor.set(slot - 100, s); else if (slot == 150) offhand.set(0, s);
        }
    }
    /** The armor list index for an armor slot. */
    static int armorIndex(EquipmentSlot slot) { return slot.getIndex(); }
}
