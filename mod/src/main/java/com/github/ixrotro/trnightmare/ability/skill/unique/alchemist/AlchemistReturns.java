/*
 * Keeps a per-player stash of owed item stacks in the overworld's saved data. give delivers
 * straight to an online, living, connected player, or otherwise merges the stack into the stash
 * and marks it dirty. deliver empties a player's stash into their inventory. load and save map the
 * stash to an "owners" list of compound tags, each with an "id" UUID and an "items" list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-level store of items owed to players who could not receive them directly, handed over
 * by {@link #deliver(ServerPlayer)} with a chat line naming the total returned.
 */
public final class AlchemistReturns extends SavedData {

    public static final String FILE_ID = "trnightmare_alchemy_returns";

    /** Set while the server stops so returns are stashed instead of handed to online players. */
    private static boolean stopping;

    /**
     * Stacks in these lists are grown in place by give and split to nothing by deliver, so they
     * are owned solely by this store.
     */
    private final Map<UUID, List<ItemStack>> pending = new HashMap<>();

    public static AlchemistReturns get(final MinecraftServer server) {
        // Always uses the overworld's storage, whatever dimension the player is in; the instance
        // is created empty or read through load on first access.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(AlchemistReturns::new, AlchemistReturns::load), FILE_ID);
    }

    public static AlchemistReturns load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final AlchemistReturns data = new AlchemistReturns();
        // 10 is the NBT compound type id, so elements of any other type are not read.
        final ListTag owners = tag.getList("owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            final CompoundTag owner = owners.getCompound(i);
            // Owners without an "id" UUID and stacks that parse as empty are dropped, and an owner
            // left with no stacks is not kept.
            if (!owner.hasUUID("id")) continue;
            final List<ItemStack> stacks = new ArrayList<>();
            final ListTag items = owner.getList("items", 10);
            for (int j = 0; j < items.size(); j++) {
                final ItemStack stack = ItemStack.parseOptional(registries, items.getCompound(j));
                if (!stack.isEmpty()) stacks.add(stack);
            }
            if (!stacks.isEmpty()) data.pending.put(owner.getUUID("id"), stacks);
        }
        return data;
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag owners = new ListTag();
        for (final Map.Entry<UUID, List<ItemStack>> e : pending.entrySet()) {
            final CompoundTag owner = new CompoundTag();
            owner.putUUID("id", e.getKey());
            final ListTag items = new ListTag();
            for (final ItemStack stack : e.getValue()) {
                if (!stack.isEmpty()) items.add(stack.save(registries));
            }
            owner.put("items", items);
            owners.add(owner);
        }
        tag.put("owners", owners);
        return tag;
    }

    public static void setStopping(final boolean value) {
        stopping = value;
    }

    /** Hands a payment owed to {@code owner}, delivering immediately when they are online, stashing otherwise. */
    public static void give(final MinecraftServer server, final UUID owner, final ItemStack stack) {
        if (stack.isEmpty()) return;
        final ServerPlayer player = stopping ? null : server.getPlayerList().getPlayer(owner);
        if (player != null && player.isAlive() && !player.hasDisconnected()) {
            // A copy is handed over so the caller's stack is left as it was.
            hand(player, stack.copy());
            return;
        }
        final AlchemistReturns data = get(server);
        final List<ItemStack> list = data.pending.computeIfAbsent(owner, k -> new ArrayList<>());
        ItemStack left = stack.copy();
        // Merge into an existing identical stack first so the stash stays tidy across many casts.
        for (final ItemStack existing : list) {
            if (left.isEmpty()) break;
            // Merging ignores the maximum stack size; 40 and 40 cobblestone become one entry of
            // 80, which hand splits into 64 and 16 on delivery.
            if (ItemStack.isSameItemSameComponents(existing, left)) {
                existing.grow(left.getCount());
                left = ItemStack.EMPTY;
            }
        }
        if (!left.isEmpty()) list.add(left);
        data.setDirty();
    }

    /** Delivers everything owed to this player. */
    public static void deliver(final ServerPlayer player) {
        final AlchemistReturns data = get(player.server);
        // Removing the entry first means a repeated deliver finds nothing to hand out.
        final List<ItemStack> list = data.pending.remove(player.getUUID());
        if (list == null || list.isEmpty()) return;
        data.setDirty();
        int total = 0;
        for (final ItemStack stack : list) {
            // The count is summed before hand, which splits the stack down to empty, so the total
            // includes items that end up dropped.
            total += stack.getCount();
            hand(player, stack);
        }
        player.sendSystemMessage(Component.translatable("trnightmare.alchemist.supply.returned", total)
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Splits the stack into max-size pieces, adds each to the inventory, drops any remainder at
     * the player, then marks the inventory changed.
     */
    private static void hand(final ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            final ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
        player.getInventory().setChanged();
    }
}
