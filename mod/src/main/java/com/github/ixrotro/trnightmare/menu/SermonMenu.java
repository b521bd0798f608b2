/*
 * Shows eleven weapon slots for the Sermon of Swords skill above the player's 36 inventory slots,
 * and mastery decides how many strength and arsenal slots are open. On the server,
 * SermonOfSwordsSkill.save writes the store back into the skill instance after every store change
 * and again when the menu closes. On the client the instance is null, so nothing is saved and
 * validity only checks that the player is alive. Shift-clicks move items between the store and the
 * inventory, send only weapons into the store and never move a SermonSwordItem.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.SermonOfSwordsSkill;
import com.github.ixrotro.trnightmare.gear.SermonSwordItem;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SermonMenu extends AbstractContainerMenu {
    /**
     * Top pixel rows for each block of slots; every column starts at x 8 and steps by 18.
     */
    public static final int STRENGTH_Y = 32;
    public static final int ARSENAL_Y = 76;
    public static final int INVENTORY_Y = 132;
    public static final int HOTBAR_Y = 190;

    /**
     * Store indices 0 to 2 are strength slots and 3 to 10 are arsenal slots.
     */
    private final SimpleContainer store;
    private final boolean mastered;
    /**
     * Null on the client side, which turns off both saving and the skill check in stillValid.
     */
    @Nullable
    private final ManasSkillInstance instance;
    private final Player player;

    /**
     * The client reads only the mastery flag and builds an empty eleven-slot store of its own.
     */
    public SermonMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(11), buf.readBoolean(), null);
    }

    public SermonMenu(int id, Inventory inventory, SimpleContainer store, boolean mastered,
                      @Nullable ManasSkillInstance instance) {
        super(NightmareMenuTypes.SERMON_OF_SWORDS.get(), id);
        this.store = store;
        this.mastered = mastered;
        this.instance = instance;
        this.player = inventory.player;

        // Open-slot counts; slots past them are still added but stay inactive, so menu slot
        // indices stay the same at any mastery.
        var strength = SermonOfSwordsSkill.strengthSlots(mastered);
        var arsenal = SermonOfSwordsSkill.arsenalSlots(mastered);

        for (var i = 0; i < 3; i++) {
            addSlot(new WeaponSlot(store, i, 8 + i * 18, STRENGTH_Y, i < strength));
        }
        // Two rows of four, so arsenal i = 5 uses store index 8 at x 26, y 94.
        for (var i = 0; i < 8; i++) {
            addSlot(new WeaponSlot(store, 3 + i,
                    8 + (i % 4) * 18, ARSENAL_Y + (i / 4) * 18, i < arsenal));
        }
        for (var row = 0; row < 3; row++) {
            for (var col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid and become menu indices 11 to 37.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (var col = 0; col < 9; col++) {
            // Hotbar slots, menu indices 38 to 46, refuse to let a SermonSwordItem be taken out.
            addSlot(new Slot(inventory, col, 8 + col * 18, HOTBAR_Y) {
                @Override
                public boolean mayPickup(@NotNull Player player) {
                    return !(getItem().getItem() instanceof SermonSwordItem) && super.mayPickup(player);
                }
            });
        }
        // The listener runs on each store change, so saving happens as items move and not only on
        // close.
        if (instance != null) {
            store.addListener(this::persist);
        }
    }

    public boolean mastered() {
        return mastered;
    }

    public SimpleContainer store() {
        return store;
    }

    private void persist(Container container) {
        // The side check keeps saving to the server.
        if (instance != null && !player.level().isClientSide()) {
            SermonOfSwordsSkill.save(instance, store, player.registryAccess(), player);
        }
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // With an instance, the menu stays valid only while the player still has the Sermon of
        // Swords skill.
        return player.isAlive()
                && (instance == null
                || SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.SERMON_OF_SWORDS.get()).isPresent());
    }

    @Override
    public void removed(@NotNull Player player) {
        super.removed(player);
        // Saves once more after the base class has handled the close.
        persist(store);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        var slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        if (stack.getItem() instanceof SermonSwordItem) {
            return ItemStack.EMPTY;
        }
        var copy = stack.copy();
        // Menu indices below 11 belong to the store, and 11 to 46 belong to the player.
        var storeEnd = 11;
        if (index < storeEnd) {
            // Store items go to the player slots, starting from the hotbar end because reverse is
            // true.
            if (!moveItemStackTo(stack, storeEnd, storeEnd + 36, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!SermonOfSwordsSkill.isWeapon(stack) || !moveItemStackTo(stack, 0, storeEnd, false)) {
            return ItemStack.EMPTY;
        }
        // Clears the source slot when the whole stack moved, otherwise only marks it changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    /**
     * A store slot that can be shut: a shut slot is inactive and accepts nothing, and an open one
     * holds a single weapon.
     */
    private static final class WeaponSlot extends Slot {
        private final boolean open;

        WeaponSlot(Container container, int index, int x, int y, boolean open) {
            super(container, index, x, y);
            this.open = open;
        }

        @Override
        public boolean isActive() {
            return open;
        }

        @Override
        public boolean mayPlace(@NotNull ItemStack stack) {
            return open && SermonOfSwordsSkill.isWeapon(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
