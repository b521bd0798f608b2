/*
 * A menu with one dissolve slot plus the player's inventory, listing material entries that can be
 * manifested from a given source. The open buffer carries the source index and the entries, and
 * writeOpenBuffer and readEntries must agree on that layout. Button 0 dissolves the item in the
 * slot; any other button id encodes an entry index and a bulk flag through manifestButton. Each
 * handled click stores a result code, an entry index and a bumped sequence number in data slots
 * that the accessors read back.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialTier;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class MaterialManifestationMenu extends AbstractContainerMenu {
    /**
     * These are slot positions in screen pixels; the hotbar row sits at y 210, below the three
     * inventory rows that start at 152.
     */
    public static final int DISSOLVE_BUTTON = 0, INVENTORY_X = 44, INVENTORY_Y = 152;
    public static final int DISSOLVE_SLOT_X = 186, DISSOLVE_SLOT_Y = 114;

    private final net.minecraft.world.entity.player.Player player;
    private final MaterialCreationHelper.Source source;
    private final List<MaterialCreationHelper.Entry> entries;
    /**
     * Holds the one item waiting to be dissolved; removed() empties it back to the player.
     */
    private final SimpleContainer dissolveContainer = new SimpleContainer(1);
    /**
     * These three values are set on the server by clickMenuButton and are registered through
     * addDataSlot in the constructor.
     */
    private final DataSlot resultSequence = DataSlot.standalone();
    private final DataSlot resultCode = DataSlot.standalone();
    private final DataSlot resultEntry = DataSlot.standalone();

    public MaterialManifestationMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, MaterialCreationHelper.Source.byIndex(buffer.readVarInt()), readEntries(buffer));
    }

    public MaterialManifestationMenu(int id, Inventory inventory, MaterialCreationHelper.Source source, List<MaterialCreationHelper.Entry> entries) {
        super(NightmareMenuTypes.MATERIAL_MANIFESTATION.get(), id);
        this.player = inventory.player;
        this.source = source;
        this.entries = List.copyOf(entries);
        // Slot 0 is the dissolve slot, slots 1-27 are the main inventory (indices 9-35) and slots
        // 28-36 are the hotbar (indices 0-8). quickMoveStack relies on slot 0 coming first.
        addSlot(new Slot(dissolveContainer, 0, DISSOLVE_SLOT_X, DISSOLVE_SLOT_Y));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, INVENTORY_X + col * 18, 210));
        addDataSlot(resultSequence); addDataSlot(resultCode); addDataSlot(resultEntry);
    }

    public static void writeOpenBuffer(FriendlyByteBuf buffer, MaterialCreationHelper.Source source, List<MaterialCreationHelper.Entry> entries) {
        buffer.writeVarInt(source.ordinal()); buffer.writeVarInt(entries.size());
        for (MaterialCreationHelper.Entry entry : entries) {
            // The tier is sent as its ordinal and the cost as a double; readEntries reads the same
            // four fields in this order.
            buffer.writeResourceLocation(entry.itemId()); buffer.writeVarInt(entry.tier().ordinal()); buffer.writeDouble(entry.costPerItem()); buffer.writeBoolean(entry.bound());
        }
    }
    private static List<MaterialCreationHelper.Entry> readEntries(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt(); List<MaterialCreationHelper.Entry> result = new ArrayList<>(size); MaterialTier[] tiers = MaterialTier.values();
        // The tier ordinal is clamped into the enum's range, so an out-of-range value maps to the
        // first or last tier instead of throwing.
        for (int i = 0; i < size; i++) result.add(new MaterialCreationHelper.Entry(buffer.readResourceLocation(), tiers[Math.max(0, Math.min(tiers.length - 1, buffer.readVarInt()))], buffer.readDouble(), buffer.readBoolean()));
        return result;
    }

    public List<MaterialCreationHelper.Entry> entries() { return entries; }
    public MaterialCreationHelper.Source source() { return source; }
    public int resultSequence() { return resultSequence.get(); }
    public MaterialCreationHelper.Result result() {
        MaterialCreationHelper.Result[] values = MaterialCreationHelper.Result.values();
        int ordinal = resultCode.get();
        // An ordinal outside Result's range maps to NONE.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MaterialCreationHelper.Result.NONE;
    }
    public int resultEntry() { return resultEntry.get(); }
    /**
     * For example, entry 2 in bulk gives 1 + 4 + 1 = 6, and clickMenuButton turns 6 back into
     * entry (6-1)/2 = 2 and bulk (6-1)%2 = 1.
     */
    public static int manifestButton(int entryIndex, boolean bulk) { return 1 + entryIndex * 2 + (bulk ? 1 : 0); }

    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // Only the server handles clicks; on the client this returns false.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        MaterialCreationHelper.Result result;
        int entryIndex = -1;
        if (id == DISSOLVE_BUTTON) {
            ItemStack item = dissolveContainer.getItem(0);
            result = MaterialCreationHelper.dissolve(serverPlayer, item);
            // The slot is cleared only on DISSOLVED, so any other result leaves the item in place.
            if (result == MaterialCreationHelper.Result.DISSOLVED) dissolveContainer.setItem(0, ItemStack.EMPTY);
        } else {
            entryIndex = (id - 1) / 2;
            boolean bulk = (id - 1) % 2 == 1;
            // Out-of-range indices become INVALID instead of reaching manifest; for example, id -1
            // gives entry (-2)/2 = -1.
            result = entryIndex < 0 || entryIndex >= entries.size()
                    ? MaterialCreationHelper.Result.INVALID
                    : MaterialCreationHelper.manifest(serverPlayer, source, entries.get(entryIndex), bulk);
        }
        // The entry stays -1 for a dissolve. The sequence rises on every handled click, so two
        // identical results in a row still change a synced value.
        resultCode.set(result.ordinal()); resultEntry.set(entryIndex); resultSequence.set(resultSequence.get() + 1);
        return true;
    }

    @Override public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack item = slot.getItem(); ItemStack copy = item.copy();
        // A shift-click from the dissolve slot moves the item into the inventory slots, filling
        // from the end; from any inventory slot it goes into slot 0 only.
        if (index == 0) { if (!moveItemStackTo(item, 1, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(item, 0, 1, false)) return ItemStack.EMPTY;
        if (item.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
    @Override public boolean stillValid(@NotNull Player player) { return player.isAlive() && MaterialCreationHelper.sourceInstance(player, source).isPresent(); }
    /**
     * clearContainer hands the dissolve slot's item back to the player so it is not lost when the
     * menu closes.
     */
    @Override public void removed(@NotNull Player player) { super.removed(player); clearContainer(player, dissolveContainer); }
}
