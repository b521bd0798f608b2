/*
 * Swaps a player's inventory between their body and a projection. bind saves every non-empty slot
 * into the player's persistent data as a list tagged by slot index, then empties the inventory.
 * unbind puts the saved items back and merges in whatever the player carried during the
 * projection. Calls pair as bind then unbind; unbind without saved data does nothing, and a second
 * bind overwrites the saved list.
 */
package com.github.ixrotro.trnightmare.feature.mindprojection;

import com.github.ixrotro.trnightmare.entity.projection.MindProjectionAvatarEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class MindProjectionInventoryHelper {
    public static final String TAG_BODY_INV = "trnightmare_mind_projection_body_inv";

    private MindProjectionInventoryHelper() {
    }

    public static void bind(ServerPlayer player, MindProjectionAvatarEntity avatar) {
        ListTag body = capture(player.getInventory(), player.registryAccess());
        player.getPersistentData().put(TAG_BODY_INV, body);
        // The hotbar selection goes back to the first slot once the inventory is empty.
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        // Pushes the emptied inventory to the client.
        player.containerMenu.broadcastChanges();
        // Runs after clearing, so the avatar copies equipment from the now-empty inventory.
        syncAvatarEquipment(player, avatar);
    }

    public static void unbind(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(TAG_BODY_INV)) {
            return;
        }
        // The projection's items are captured first because apply clears the inventory.
        ListTag projection = capture(player.getInventory(), player.registryAccess());
        apply(player.getInventory(), pd.getList(TAG_BODY_INV, Tag.TAG_COMPOUND), player.registryAccess());
        mergeInto(player.getInventory(), projection, player.registryAccess());
        // The saved list is removed only after restoring, so unbind runs its restore once per
        // bind.
        pd.remove(TAG_BODY_INV);
        player.containerMenu.broadcastChanges();
    }

    public static void syncAvatarEquipment(ServerPlayer player, MindProjectionAvatarEntity avatar) {
        if (avatar == null || !avatar.isAlive()) {
            return;
        }
        avatar.copyEquipments(player);
    }

    private static ListTag capture(Inventory inventory, net.minecraft.core.RegistryAccess access) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            // Slot is stored as a byte and read back with & 255, so indices 0 to 255 round-trip.
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(access, tag));
        }
        return list;
    }

    private static void apply(Inventory inventory, ListTag items, net.minecraft.core.RegistryAccess access) {
        inventory.clearContent();
        for (int i = 0; i < items.size(); i++) {
            CompoundTag slotTag = items.getCompound(i);
            int slot = slotTag.getByte("Slot") & 255;
            // Saved slots that no longer fit the inventory are dropped.
            if (slot < inventory.getContainerSize()) {
                inventory.setItem(slot, ItemStack.parseOptional(access, slotTag));
            }
        }
    }

    /**
     * Puts each projection item into the same slot when it is free, tops up a matching stack, and
     * hands any rest to placeItemBackInInventory.
     */
    private static void mergeInto(Inventory body, ListTag projectionItems, net.minecraft.core.RegistryAccess access) {
        for (int i = 0; i < projectionItems.size(); i++) {
            CompoundTag slotTag = projectionItems.getCompound(i);
            int slot = slotTag.getByte("Slot") & 255;
            if (slot >= body.getContainerSize()) {
                continue;
            }
            ItemStack stack = ItemStack.parseOptional(access, slotTag);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack existing = body.getItem(slot);
            if (existing.isEmpty()) {
                body.setItem(slot, stack);
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                // Example: 40 arrows in the body and 30 from the projection with a max of 64 gives
                // room 24; 24 are moved and the other 6 go elsewhere.
                int room = existing.getMaxStackSize() - existing.getCount();
                if (room > 0) {
                    int move = Math.min(room, stack.getCount());
                    existing.grow(move);
                    stack.shrink(move);
                }
                if (!stack.isEmpty()) {
                    body.placeItemBackInInventory(stack);
                }
            } else {
                // A different item in the slot keeps its place; the projection item is placed
                // elsewhere.
                body.placeItemBackInInventory(stack);
            }
        }
    }
}
