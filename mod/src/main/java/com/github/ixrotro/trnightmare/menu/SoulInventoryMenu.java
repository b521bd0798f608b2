package com.github.ixrotro.trnightmare.menu;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a target player's inventory as a generic_9x5 chest GUI above the
 * viewer's own inventory. Chest slots: 0-3 the target's armour (head->feet),
 * 4-7 locked filler slots, 8 the target's offhand, 9-35 the target's
 * storage, 36-44 the target's hotbar. Slots 45+ are the viewer's inventory.
 */
public class SoulInventoryMenu extends AbstractContainerMenu {

    /** The player whose inventory is shown; null in the client-side menu. */
    private final Player target;

    /** Backing container for the locked filler slots and for the
     *  placeholder slots of the client-side menu. */
    private final SimpleContainer display;

    /** Server-side full menu (over the target's real inventory). */
    public SoulInventoryMenu(int id, Inventory viewerInv, Player target) {
        // GENERIC_9x5 gives 45 chest slots. The slots below must be added in the same order as the
        // client constructor's 45 placeholders, because both sides refer to slots by index.
        super(MenuType.GENERIC_9x5, id);
        this.target = target;
        this.display = new SimpleContainer(45);

        // Slots 0-3: target's actual armour head -> feet.
        addSlot(new TargetArmorSlot(target, 3, 8, 18));
        // The armour list runs from feet (0) to head (3), so indices are added in reverse to show
        // the head first.
        addSlot(new TargetArmorSlot(target, 2, 26, 18));
        addSlot(new TargetArmorSlot(target, 1, 44, 18));
        addSlot(new TargetArmorSlot(target, 0, 62, 18));

        // Slots 4-7: locked filler slots.
        for (int i = 4; i < 8; i++) {
            // x = 8 + i * 18, so i = 4 gives 80, continuing the row after the armour slots at
            // 8-62. Because placing and picking up are both refused, neither clicks nor quick-move
            // can change these items.
            addSlot(new Slot(display, i, 8 + i * 18, 18) {
                @Override
                public boolean mayPlace(ItemStack stack) { return false; }
                @Override
                public boolean mayPickup(Player p) { return false; }
            });
        }

        // Offhand: the target's offhand.
        addSlot(new TargetOffhandSlot(target, 152, 18));

        // Storage: 3 rows of the target's main inventory (indices 9-35).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Row 0, col 0 gives target index 9 and row 2, col 8 gives 35, which are the same
                // numbers as the chest slot positions.
                int targetSlot = 9 + row * 9 + col;
                int displaySlot = 9 + row * 9 + col;
                addSlot(new TargetInventorySlot(target, targetSlot, 8 + col * 18, 36 + row * 18));
            }
        }

        // Hotbar: the target's slots 0-8 (indices 36-44).
        for (int col = 0; col < 9; col++) {
            int displaySlot = 36 + col;
            // The target's hotbar (0-8) sits on the chest's fifth row at y = 126, as chest slots
            // 36 + col.
            addSlot(new TargetInventorySlot(target, col, 8 + col * 18, 126));
        }

        // Viewer's own inventory below the chest.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The viewer's slots start at y = 158, below the chest's last row, and take
                // indices 45-80.
                addSlot(new Slot(viewerInv, 9 + row * 9 + col,
                        8 + col * 18, 158 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(viewerInv, col, 8 + col * 18, 216));
        }
    }

    /** Client-side menu with placeholder chest slots. */
    public SoulInventoryMenu(int id, Inventory clientInv) {
        super(MenuType.GENERIC_9x5, id);
        this.target = null;
        this.display = new SimpleContainer(45);
        // 45 placeholder slots matching the server layout.
        for (int i = 0; i < 45; i++) {
            // These slots only fill indices 0-44 so that the client's own inventory starts at 45,
            // as on the server. Their contents come from the server's sync.
            addSlot(new Slot(display, i, 0, 0));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(clientInv, 9 + row * 9 + col,
                        8 + col * 18, 158 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(clientInv, col, 8 + col * 18, 216));
        }
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player p, int slot) {
        // Indices 0-44 are the target's view and 45 onward are the viewer's inventory.
        Slot s = this.slots.get(slot);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = s.getItem();
        ItemStack copy = stack.copy();
        if (slot < 45) {
            // Move from the target's view to the viewer's own inventory.
            if (!this.moveItemStackTo(stack, 45, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // The locked filler slots refuse items, and an armour slot takes at most 1.
            if (!this.moveItemStackTo(stack, 0, 45, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks the stack in place. An emptied slot is cleared, and the copy
        // taken before the move is returned.
        if (stack.isEmpty()) s.setByPlayer(ItemStack.EMPTY);
        else s.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The client-side menu has a null target, so it is never valid there. On the server the
        // menu stays open only while the target is alive.
        return this.target != null && this.target.isAlive();
    }

    /* ----- slot wrappers ---------------------------------------------- */

    /** A slot backed by one of the target's armour slots. Reads from and
     *  writes back to {@code target.getInventory().armor[armorIndex]}. */
    private static class TargetArmorSlot extends Slot {
        private final Player target;
        private final int armorIndex;
        TargetArmorSlot(Player target, int armorIndex, int x, int y) {
            // This 1-slot container only satisfies the Slot constructor. getItem, set and remove
            // go straight to the target's armour list.
            super(new SimpleContainer(1), 0, x, y);
            this.target = target; this.armorIndex = armorIndex;
        }
        @Override
        public @NotNull ItemStack getItem() {
            return target.getInventory().armor.get(armorIndex);
        }
        @Override
        public void set(@NotNull ItemStack stack) {
            target.getInventory().armor.set(armorIndex, stack);
            setChanged();
        }
        @Override
        public void setChanged() {}
        @Override
        public int getMaxStackSize() { return 1; }
        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            EquipmentSlot slot = target.getEquipmentSlotForItem(stack);
            return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && slot.getIndex() == armorIndex;
        }
        @Override
        public @NotNull ItemStack remove(int amount) {
            // split takes up to amount off cur in place and returns the taken part. cur, holding
            // the remainder or empty, is written back.
            ItemStack cur = target.getInventory().armor.get(armorIndex);
            if (cur.isEmpty()) return ItemStack.EMPTY;
            ItemStack out = cur.split(amount);
            target.getInventory().armor.set(armorIndex, cur);
            return out;
        }
    }

    /** Offhand slot — same idea as the armour slot. */
    private static class TargetOffhandSlot extends Slot {
        private final Player target;
        TargetOffhandSlot(Player target, int x, int y) {
            super(new SimpleContainer(1), 0, x, y);
            this.target = target;
        }
        @Override
        public @NotNull ItemStack getItem() {
            return target.getInventory().offhand.get(0);
        }
        @Override
        public void set(@NotNull ItemStack stack) {
            target.getInventory().offhand.set(0, stack);
            setChanged();
        }
        @Override
        public void setChanged() {}
        /**
         * The offhand holds up to 64.
         */
        @Override
        public int getMaxStackSize() { return 64; }
        @Override
        public boolean mayPlace(@NotNull ItemStack stack) { return true; }
        @Override
        public @NotNull ItemStack remove(int amount) {
            ItemStack cur = target.getInventory().offhand.get(0);
            if (cur.isEmpty()) return ItemStack.EMPTY;
            ItemStack out = cur.split(amount);
            target.getInventory().offhand.set(0, cur);
            return out;
        }
    }

    /** Storage / hotbar slot. Maps to the target's inventory by the
     *  player-inv index the slot was created for, reading and writing
     *  through {@code target.getInventory()}. */
    private static class TargetInventorySlot extends Slot {
        private final Player target;
        private final int targetSlot;
        TargetInventorySlot(Player target, int targetSlot, int x, int y) {
            super(new SimpleContainer(1), 0, x, y);
            this.target = target; this.targetSlot = targetSlot;
        }
        @Override
        public @NotNull ItemStack getItem() {
            return target.getInventory().getItem(targetSlot);
        }
        @Override
        public void set(@NotNull ItemStack stack) {
            target.getInventory().setItem(targetSlot, stack);
            setChanged();
        }
        @Override
        public void setChanged() {}
        /**
         * The cap follows the target inventory's own limit.
         */
        @Override
        public int getMaxStackSize() { return target.getInventory().getMaxStackSize(); }
        @Override
        public boolean mayPlace(@NotNull ItemStack stack) { return true; }
        @Override
        public @NotNull ItemStack remove(int amount) {
            ItemStack cur = target.getInventory().getItem(targetSlot);
            if (cur.isEmpty()) return ItemStack.EMPTY;
            ItemStack out = cur.split(amount);
            // As with armour, the remainder left by split is written back to the same target
            // index.
            target.getInventory().setItem(targetSlot, cur);
            return out;
        }
    }
}
