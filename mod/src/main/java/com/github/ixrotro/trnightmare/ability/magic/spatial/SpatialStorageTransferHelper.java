/*
 * Both transfers change item stacks in place and return a changed flag. absorbNearbyItems leaves
 * saving to its caller, and SpatialVaultMagic.onTick saves only when the flag is true. The deposit
 * path saves each storage it moved items from itself. It first gathers the target containers, then
 * walks every slot of each learned ISpatialStorage, using holds to pick targets and insert to fill
 * them.
 */
package com.github.ixrotro.trnightmare.ability.magic.spatial;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Item transfers of the spatial magics: Spatial Vault pulls loose items into its storage, and
 * Spatial Sorter empties the player's spatial storages into nearby containers that already hold
 * the same items.
 */
public final class SpatialStorageTransferHelper {
    private SpatialStorageTransferHelper() {}

    /**
     * Moves the item entities within {@code radius} of the player into {@code storage}
     * (whatever fits). Returns whether anything moved.
     */
    public static boolean absorbNearbyItems(ServerPlayer player, SpatialStorageContainer storage, double radius) {
        boolean changed = false;
        // Items still under pickup delay are skipped, so a stack the player has just thrown is not
        // pulled straight back.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(radius),
                e -> e.isAlive() && !e.hasPickUpDelay())) {
            ItemStack stack = item.getItem();
            int before = stack.getCount();
            // A copy goes in, so the entity's stack is left alone until the result is known. For
            // example, with 64 on the ground and room for 40, rest holds 24 and those 24 stay on
            // the ground.
            ItemStack rest = storage.addItem(stack.copy());
            // An unchanged count means nothing fit, so this entity is left as it was.
            if (rest.getCount() == before) continue;
            changed = true;
            if (rest.isEmpty()) item.discard();
            else item.setItem(rest);
        }
        return changed;
    }

    /**
     * Deposits every stack of every spatial storage the player holds into containers within
     * {@code radius} that already contain that item. Returns whether anything moved.
     */
    public static boolean depositAllStoragesIntoNearbyContainers(ServerPlayer player, double radius) {
        java.util.List<Container> targets = new java.util.ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos center = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            // Squared block distance is compared with radius squared. With radius 8, an offset of
            // (8,0,0) gives 64 and is kept, while (6,6,0) gives 72 and is dropped.
            if (pos.distSqr(center) > radius * radius) continue;
            BlockEntity be = player.level().getBlockEntity(pos);
            // Only containers whose stillValid check accepts this player become targets.
            if (be instanceof Container container && container.stillValid(player)) targets.add(container);
        }
        // With no targets, no storage is read or saved.
        if (targets.isEmpty()) return false;
        boolean changed = false;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!(instance.getSkill() instanceof ISpatialStorage spatial)) continue;
            // Every learned skill that implements ISpatialStorage is emptied, not only the one
            // being cast.
            SpatialStorageContainer storage = spatial.getSpatialStorage(instance, player.registryAccess());
            boolean moved = false;
            for (int slot = 0; slot < storage.getContainerSize(); slot++) {
                ItemStack stack = storage.getItem(slot);
                if (stack.isEmpty()) continue;
                // Targets are tried in scan order, and one stack can be spread across several of
                // them.
                for (Container target : targets) {
                    if (!holds(target, stack)) continue;
                    int before = stack.getCount();
                    insert(target, stack);
                    if (stack.getCount() != before) moved = true;
                    if (stack.isEmpty()) break;
                }
                // Writing the stack back, or EMPTY once it is used up, keeps the slot correct
                // whether or not getItem returned a copy.
                storage.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            }
            // Storages that moved nothing are not saved.
            if (moved) {
                spatial.saveContainer(instance, player, storage);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A target qualifies only if some slot already has the same item with the same components.
     * Empty slots never match a non-empty stack.
     */
    private static boolean holds(Container target, ItemStack stack) {
        for (int i = 0; i < target.getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(target.getItem(i), stack)) return true;
        }
        return false;
    }

    /** Merges {@code stack} into matching and then empty slots of {@code target}; shrinks it by what fit. */
    private static void insert(Container target, ItemStack stack) {
        // Pass 0 tops up matching stacks and pass 1 fills empty slots. Both stop as soon as the
        // stack is used up.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < target.getContainerSize() && !stack.isEmpty(); i++) {
                if (!target.canPlaceItem(i, stack)) continue;
                ItemStack there = target.getItem(i);
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    // Room is the lower of the container's limit and the item's limit, minus the
                    // current count. For limits of 99 and 64 with 50 present, room is 14.
                    int room = Math.min(target.getMaxStackSize(there), there.getMaxStackSize()) - there.getCount();
                    int n = Math.min(room, stack.getCount());
                    if (n > 0) {
                        there.grow(n);
                        stack.shrink(n);
                    }
                } else if (pass == 1 && there.isEmpty()) {
                    // Spatial storage stacks can be larger than one slot allows. A stack of 200
                    // with a limit of 64 puts 64 here and carries the other 136 to the next empty
                    // slot.
                    int n = Math.min(stack.getCount(), Math.min(target.getMaxStackSize(stack), stack.getMaxStackSize()));
                    target.setItem(i, stack.split(n));
                }
            }
        }
        // setChanged runs even when nothing was placed.
        target.setChanged();
    }
}
