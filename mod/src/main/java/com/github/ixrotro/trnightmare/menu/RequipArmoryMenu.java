/*
 * Shows an armory for editing one of five stored gear loadouts and for equipping, storing or
 * pairing a form with the selected one. It has six loadout slots backed by LoadoutContainer,
 * followed by the player's 27 inventory slots and 9 hotbar slots. On the server the container is
 * bound to an owner, reads from RequipStorage, and saves every change back. The client copy is
 * built from the open buffer with a null owner, so its slots and three DataSlots (selected
 * loadout, unlocked count and paired form) are filled by menu syncing. Button ids 0 to 4 select a
 * loadout, and 10, 11 and 12 equip, store and cycle the form.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForm;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForms;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipStorage;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class RequipArmoryMenu extends AbstractContainerMenu {
    /**
     * Menu slot index layout: 0-5 are loadout slots, 6-32 are inventory slots (INV_END = 33) and
     * 33-41 are hotbar slots (HOTBAR_END = 42, exclusive).
     */
    public static final int LOADOUT_SLOTS = 6;
    public static final int INV_START = LOADOUT_SLOTS;
    public static final int INV_END = INV_START + 27;
    public static final int HOTBAR_END = INV_END + 9;

    /**
     * Button ids start at 10 so they never collide with the loadout-selection ids 0-4.
     */
    public static final int BUTTON_EQUIP = 10;
    public static final int BUTTON_STORE = 11;
    public static final int BUTTON_FORM = 12;

    /**
     * Screen pixel positions: the left column holds head, chest and legs, and the right column
     * holds main hand, off hand and feet, on the three ROW_Y rows.
     */
    public static final int LEFT_X = 21;
    public static final int RIGHT_X = 195;
    public static final int[] ROW_Y = {51, 83, 115};
    public static final int INV_X = 36;
    public static final int INV_Y = 178;
    public static final int HOTBAR_Y = 236;

    private static final ResourceLocation EMPTY_SWORD =
            ResourceLocation.withDefaultNamespace("item/empty_slot_sword");

    private final Player player;
    private final LoadoutContainer container;
    private final DataSlot selected = DataSlot.standalone();
    private final DataSlot unlocked = DataSlot.standalone();
    private final DataSlot pairedForm = DataSlot.standalone();
    /**
     * Loadout display names, kept per menu; the DataSlots do not sync them. They come from the
     * open buffer and are updated by rename and setLocalName.
     */
    private final String[] names = new String[5];

    public RequipArmoryMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client constructor: there is no owner, so the container never loads or saves and the
        // real contents arrive through slot syncing.
        this(id, inv, null, buf.readVarInt(), readNames(buf));
    }

    public RequipArmoryMenu(int id, Inventory inv, @Nullable ServerPlayer owner, int selected, String[] names) {
        super(NightmareMenuTypes.REQUIP_ARMORY.get(), id);
        this.player = inv.player;
        // An out-of-range selection is clamped, for example 7 becomes 4 and -1 becomes 0.
        int start = Mth.clamp(selected, 0, 4);
        for (int i = 0; i < 5; i++) {
            // Names that are missing or null become empty strings, so the array always holds five
            // non-null entries.
            this.names[i] = i < names.length && names[i] != null ? names[i] : "";
        }
        this.container = new LoadoutContainer(owner, start);

        for (int i = 0; i < LOADOUT_SLOTS; i++) {
            EquipmentSlot type = RequipStorage.slot(i);
            // RequipStorage.slot(i) gives the equipment type for loadout index i, and that type
            // sets both the slot's position and its placement rules.
            addSlot(new LoadoutSlot(container, i, slotX(type), slotY(type), type, this.player));
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Main inventory indices are 9-35, row by row; for example, r = 2 and c = 8 gives
                // 35 at x = 36 + 144 and y = 178 + 36.
                addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(inv, c, INV_X + c * 18, HOTBAR_Y));
        }
        this.selected.set(start);
        // DataSlots sync by the order they are registered, and both constructors register
        // selected, unlocked and pairedForm in the same order.
        addDataSlot(this.selected);
        // Server: read the live stored unlocked count. Client (where owner == null) reads a
        // harmless default; the real value arrives via the synced DataSlot below.
        this.unlocked.set(owner != null ? RequipStorage.unlocked(owner) : 3);
        addDataSlot(this.unlocked);
        // Synced form pairing for the selected loadout (0 = none, form ordinal + 1).
        addDataSlot(this.pairedForm);
        refreshForm(owner, start);
    }

    /** Server: write the selected loadout's paired form into the synced slot (0 = none). */
    private void refreshForm(@Nullable ServerPlayer owner, int loadout) {
        // Only the server knows the stored form; the client receives it through pairedForm.
        if (owner == null) return;
        RequipForm form = RequipStorage.form(owner, loadout);
        // Encoded as ordinal + 1 so that 0 can mean no form; for example, ordinal 2 is stored as
        // 3.
        this.pairedForm.set(form == null ? 0 : form.ordinal() + 1);
    }

    /** Number of loadouts unlocked through the progression system (3..5). */
    public int unlocked() {
        // Clamped so that a zero or out-of-range synced value still allows between 3 and 5
        // loadouts.
        return Mth.clamp(this.unlocked.get(), 3, 5);
    }

    /** The synced paired form (shared by client + server), or {@code null} if none. */
    public @Nullable RequipForm pairedForm() {
        return RequipForm.of(this.pairedForm.get() - 1);
    }

    /** Server: cycle the selected loadout's form upward through unlocked forms + None; persist + sync. */
    private void cycleForm(ServerPlayer player, int loadout) {
        // Tries up to total steps forward from the current encoded value, wrapping modulo total,
        // and stores the first candidate that is None or unlocked for the player. For example,
        // with 4 forms total is 5; from current 4, step 1 gives next 0, which is None. The last
        // step reaches current itself, and if no candidate qualifies nothing is saved or changed.
        int current = this.pairedForm.get();
        int total = RequipForm.count() + 1; // None + every form
        for (int step = 1; step <= total; step++) {
            int next = (current + step) % total;
            RequipForm candidate = RequipForm.of(next - 1); // 0 → None
            if (candidate == null || RequipForms.unlocked(player, candidate)) {
                RequipStorage.setForm(player, loadout, candidate);
                this.pairedForm.set(next);
                return;
            }
        }
    }

    /**
     * Reads exactly five names capped at 64 characters, matching what open writes; the writer must
     * send exactly five.
     */
    private static String[] readNames(RegistryFriendlyByteBuf buf) {
        String[] out = new String[5];
        for (int i = 0; i < 5; i++) out[i] = buf.readUtf(64);
        return out;
    }

    /**
     * Selection and names are read once, before opening. The provider lambda builds the server
     * menu from them, and the buffer writer sends the same values to the client constructor.
     */
    public static void open(ServerPlayer player) {
        int selected = RequipStorage.selected(player);
        String[] names = RequipStorage.names(player);
        player.openMenu(new SimpleMenuProvider((id, inv, p) ->
                new RequipArmoryMenu(id, inv, player, selected, names),
                Component.translatable("trnightmare.requip.armory.title")), buf -> {
            buf.writeVarInt(selected);
            for (String name : names) buf.writeUtf(name, 64);
        });
        player.playNotifySound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    public static int slotX(EquipmentSlot type) {
        return switch (type) {
            case HEAD, CHEST, LEGS -> LEFT_X;
            default -> RIGHT_X;
        };
    }

    /**
     * Head and main hand share the top row and chest and off hand the middle row; legs and feet
     * fall to the bottom row.
     */
    public static int slotY(EquipmentSlot type) {
        return switch (type) {
            case HEAD, MAINHAND -> ROW_Y[0];
            case CHEST, OFFHAND -> ROW_Y[1];
            default -> ROW_Y[2];
        };
    }

    public int selected() {
        // Clamped for safe array indexing, since the synced value could be outside 0-4 before the
        // first sync.
        return Mth.clamp(this.selected.get(), 0, 4);
    }

    public String name(int loadout) {
        return loadout < 0 || loadout >= this.names.length ? "" : this.names[loadout];
    }

    /**
     * Updates only this menu's copy, cleaned the same way as stored names, for example to show an
     * edit before the server confirms it.
     */
    public void setLocalName(int loadout, String name) {
        if (loadout >= 0 && loadout < this.names.length) {
            this.names[loadout] = RequipStorage.cleanName(name);
        }
    }

    /**
     * Searches the loadout indices for the one mapped to this type, and returns empty if none is.
     */
    public ItemStack loadoutItem(EquipmentSlot type) {
        for (int i = 0; i < LOADOUT_SLOTS; i++) {
            if (RequipStorage.slot(i) == type) return this.slots.get(i).getItem();
        }
        return ItemStack.EMPTY;
    }

    public boolean loadoutEmpty() {
        for (int i = 0; i < LOADOUT_SLOTS; i++) {
            if (this.slots.get(i).hasItem()) return false;
        }
        return true;
    }

    public void reload() {
        this.container.reload();
    }

    public void rename(ServerPlayer player, int loadout, String raw) {
        if (loadout < 0 || loadout >= 5) return;
        RequipMagic.rename(player, loadout, raw);
        // Reads the stored name back after RequipMagic.rename, so the menu shows the name as it
        // was actually saved.
        this.names[loadout] = RequipStorage.name(player, loadout);
    }

    @Override
    public boolean clickMenuButton(Player clicker, int id) {
        if (id >= 0 && id < 5) {
            // Only loadouts unlocked through the progression system can be selected.
            if (id >= this.unlocked()) return false;
            if (clicker instanceof ServerPlayer player) {
                // Bind the chest slots directly to the newly-selected loadout so the visible
                // selection is active and editable immediately, without a menu reopen.
                this.container.bind(id);
                // Persists the selection so that later opens start on this loadout.
                RequipStorage.select(player, id);
                refreshForm(player, id);
            }
            // Set on both sides, so the client shows the change at once and the server's value
            // confirms it through sync.
            this.selected.set(id);
            return true;
        }
        // Any id other than 0-4, 10, 11 or 12 is rejected.
        if (id != BUTTON_EQUIP && id != BUTTON_STORE && id != BUTTON_FORM) return false;
        if (clicker instanceof ServerPlayer player) {
            int loadout = selected();
            if (id == BUTTON_FORM) {
                cycleForm(player, loadout);
                return true;
            }
            // Equip and store run only if the player still has a RequipMagic instance whose skill
            // is a RequipMagic; the click is accepted either way.
            RequipMagic.instanceOf(player).ifPresent(instance -> {
                ManasSkill skill = instance.getSkill();
                if (skill instanceof RequipMagic req) {
                    if (id == BUTTON_EQUIP) req.equipLoadout(instance, player, loadout);
                    else req.storeGear(instance, player, loadout);
                }
            });
            return true;
        }
        return true;
    }

    @Override
    public boolean stillValid(Player clicker) {
        // On the server the menu stays open only for its bound owner while they are alive, not
        // removed and still holding RequipMagic; the client always keeps it open.
        if (clicker instanceof ServerPlayer player) {
            return player == this.container.owner && player.isAlive() && !player.isRemoved()
                    && RequipMagic.instanceOf(player).isPresent();
        }
        return true;
    }

    @Override
    public void removed(Player clicker) {
        // A stack still on the cursor goes back to the inventory first, or into the loadout slots
        // if the inventory is full. Whatever is left stays carried for the base class's removal
        // handling.
        if (clicker instanceof ServerPlayer player && !this.getCarried().isEmpty() && player.isAlive() && !player.hasDisconnected()) {
            ItemStack carried = this.getCarried();
            if (!player.getInventory().add(carried) && !carried.isEmpty()) {
                this.moveItemStackTo(carried, 0, LOADOUT_SLOTS, false);
            }
            this.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
        }
        super.removed(clicker);
    }

    /**
     * Maps an item to the loadout slot for its equipment type. The main hand takes only items with
     * a max stack size of 1, so a sword fits but a stack of blocks gives -1. The result is also
     * checked against the slot's mayPlace rules.
     */
    private int target(Player clicker, ItemStack stack) {
        EquipmentSlot type = clicker.getEquipmentSlotForItem(stack);
        int target = switch (type) {
            case HEAD -> indexOf(EquipmentSlot.HEAD);
            case CHEST -> indexOf(EquipmentSlot.CHEST);
            case LEGS -> indexOf(EquipmentSlot.LEGS);
            case MAINHAND -> stack.getMaxStackSize() == 1 ? indexOf(EquipmentSlot.MAINHAND) : -1;
            case OFFHAND -> indexOf(EquipmentSlot.OFFHAND);
            case FEET -> indexOf(EquipmentSlot.FEET);
            default -> -1;
        };
        return target >= 0 && this.slots.get(target).mayPlace(stack) ? target : -1;
    }

    private static int indexOf(EquipmentSlot type) {
        for (int i = 0; i < LOADOUT_SLOTS; i++) if (RequipStorage.slot(i) == type) return i;
        return -1;
    }

    /**
     * Shift-click: a loadout item goes to the inventory and hotbar, filled from the end. A player
     * item goes to its matching loadout slot if there is one, otherwise between the main inventory
     * and the hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player clicker, int index) {
        if (index < 0 || index >= this.slots.size()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index < LOADOUT_SLOTS) {
            if (!this.moveItemStackTo(stack, INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            int target = this.target(clicker, stack);
            if (target < 0 || !this.moveItemStackTo(stack, target, target + 1, false)) {
                if (index < INV_END) {
                    if (!this.moveItemStackTo(stack, INV_END, HOTBAR_END, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!this.moveItemStackTo(stack, INV_START, INV_END, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning empty when nothing moved ends the caller's repeated quick-move attempts.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;

        slot.onTake(clicker, stack);
        return copy;
    }

    /**
     * Loadout slot: armor slots take one item that the owner can equip there, while the hand slots
     * take any non-empty stack.
     */
    private static final class LoadoutSlot extends Slot {
        private final EquipmentSlot type;
        private final Player owner;

        LoadoutSlot(Container container, int index, int x, int y, EquipmentSlot type, Player owner) {
            super(container, index, x, y);
            this.type = type;
            this.owner = owner;
        }

        private boolean armor() {
            return this.type.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (stack.isEmpty()) return false;
            return !this.armor() || stack.canEquip(this.type, this.owner);
        }

        @Override
        public int getMaxStackSize() {
            return this.armor() ? 1 : super.getMaxStackSize();
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return this.armor() ? 1 : super.getMaxStackSize(stack);
        }

        @Override
        public @Nullable Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            ResourceLocation sprite = switch (this.type) {
                case HEAD -> InventoryMenu.EMPTY_ARMOR_SLOT_HELMET;
                case CHEST -> InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE;
                case LEGS -> InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS;
                case OFFHAND -> InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD;
                case FEET -> InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS;
                // Covers the main hand, which shows the sword outline.
                default -> EMPTY_SWORD;
            };
            return Pair.of(InventoryMenu.BLOCK_ATLAS, sprite);
        }
    }

    /**
     * Holds one loadout's six stacks. With an owner it loads from RequipStorage and saves the
     * whole loadout on every change; with a null owner (client) loading and saving do nothing and
     * the slots are filled by sync.
     */
    private static final class LoadoutContainer implements Container {
        private final @Nullable ServerPlayer owner;
        private final NonNullList<ItemStack> items = NonNullList.withSize(LOADOUT_SLOTS, ItemStack.EMPTY);
        private int loadout;

        LoadoutContainer(@Nullable ServerPlayer owner, int loadout) {
            this.owner = owner;
            this.loadout = loadout;
            this.reload();
        }

        /**
         * Rebinding swaps the stacks in place, so the existing slots show the newly selected
         * loadout without reopening the menu.
         */
        void bind(int loadout) {
            this.loadout = Mth.clamp(loadout, 0, 4);
            this.reload();
        }

        void reload() {
            if (this.owner == null) return;
            ItemStack[] stored = RequipStorage.load(this.owner, this.loadout);
            for (int i = 0; i < LOADOUT_SLOTS; i++) {
                // A stored array shorter than six is padded with empty stacks.
                this.items.set(i, i < stored.length ? stored[i] : ItemStack.EMPTY);
            }
        }

        @Override
        public int getContainerSize() {
            return LOADOUT_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            for (ItemStack stack : this.items) if (!stack.isEmpty()) return false;
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot >= 0 && slot < LOADOUT_SLOTS ? this.items.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack out = ContainerHelper.removeItem(this.items, slot, amount);
            // Saves only if something was actually removed.
            if (!out.isEmpty()) this.setChanged();
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack out = ContainerHelper.takeItem(this.items, slot);
            this.setChanged();
            return out;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot < 0 || slot >= LOADOUT_SLOTS) return;
            this.items.set(slot, stack);
            this.setChanged();
        }

        @Override
        public void setChanged() {
            // Saves all six stacks under the currently bound loadout index, so bind must run
            // before any edit meant for another loadout.
            if (this.owner != null) RequipStorage.save(this.owner, this.loadout, this.items);
        }

        @Override
        public boolean stillValid(Player player) {
            return this.owner == null || this.owner == player;
        }

        @Override
        public void clearContent() {
            this.items.clear();
            this.setChanged();
        }
    }
}
