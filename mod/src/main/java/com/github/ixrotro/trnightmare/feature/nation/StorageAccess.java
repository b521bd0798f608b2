/*
 * Resolves blocks tagged as chests or barrels to a vanilla Container. Chests use
 * ChestBlock.getContainer, which merges double chests; other block entities that implement
 * Container are returned as they are; anything else gets a HandlerContainer over the block's
 * item-handler capability. isStorage gates every lookup, so untagged blocks resolve to null even
 * when they hold items. HandlerContainer forwards each Container call to the handler with simulate
 * set to false, so every change takes effect at once.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Access to the nation's storage: chests and barrels resolve to their vanilla
 * containers, or to a {@link Container} adapter over their item-handler
 * capability.
 */
public final class StorageAccess {

    private StorageAccess() {}

    /** True when the block is recognized storage. */
    public static boolean isStorage(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The cheap tag test runs first, so no block entity or capability lookup happens for
        // ordinary blocks.
        if (!state.is(Tags.Blocks.CHESTS) && !state.is(Tags.Blocks.BARRELS)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        // && binds tighter than ||, so the capability is only queried when a block entity exists
        // at the position.
        return be instanceof Container || be != null && handler(level, pos) != null;
    }

    /** Server-side container, or null for unrecognized blocks. */
    @Nullable
    public static Container container(ServerLevel level, BlockPos pos) {
        if (!isStorage(level, pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chestBlock) {
            // Passing true returns the chest's container even when something above the chest would
            // block it from opening.
            Container merged = ChestBlock.getContainer(chestBlock, state, level, pos, true);
            // A null result falls through to the plain block-entity check below.
            if (merged != null) return merged;
        }
        if (level.getBlockEntity(pos) instanceof Container container) return container;
        IItemHandler handler = handler(level, pos);
        return handler == null ? null : new HandlerContainer(handler);
    }

    @Nullable
    private static IItemHandler handler(ServerLevel level, BlockPos pos) {
        // A null side asks for the handler that does not depend on which face is accessed.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, (net.minecraft.core.Direction) null);
    }

    /** Item-handler facade presented as a vanilla {@link Container}. */
    public static final class HandlerContainer implements Container {
        private final IItemHandler handler;

        HandlerContainer(IItemHandler handler) {
            this.handler = handler;
        }

        /** Insert as much as fits; returns the unplaced remainder. */
        public ItemStack insert(ItemStack stack) {
            // Walks the handler's slots; returns ItemStack.EMPTY when the whole stack fits.
            return ItemHandlerHelper.insertItem(handler, stack, false);
        }

        @Override
        public int getContainerSize() {
            return handler.getSlots();
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < handler.getSlots(); i++) {
                if (!handler.getStackInSlot(i).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return handler.getStackInSlot(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return handler.extractItem(slot, amount, false);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack current = handler.getStackInSlot(slot);
            if (current.isEmpty()) return ItemStack.EMPTY;
            // Asks for the full count; a handler that limits extraction can hand back fewer items.
            return handler.extractItem(slot, current.getCount(), false);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // The slot is emptied first and the new stack is then inserted; whatever this slot
            // rejects goes to any other slot that accepts it.
            ItemStack current = handler.getStackInSlot(slot);
            if (!current.isEmpty()) handler.extractItem(slot, current.getCount(), false);
            if (!stack.isEmpty()) {
                ItemStack left = handler.insertItem(slot, stack, false);
                if (!left.isEmpty()) ItemHandlerHelper.insertItem(handler, left, false);
            }
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return handler.isItemValid(slot, stack);
        }

        @Override
        public void setChanged() {
            // no-op: handler writes through immediately
        }

        @Override
        public boolean stillValid(Player player) {
            // Always true, so nothing here ties validity to the player's distance.
            return true;
        }

        @Override
        public void clearContent() {
            // Empties slots by extraction; a slot the handler refuses to extract from keeps its
            // items.
            for (int i = 0; i < handler.getSlots(); i++) removeItemNoUpdate(i);
        }
    }
}
