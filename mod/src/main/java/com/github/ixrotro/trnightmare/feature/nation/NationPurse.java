package com.github.ixrotro.trnightmare.feature.nation;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What a player carries for nation trade: the currency and any other item paid or handed over is
 * counted in, taken from and given to the player's inventory.
 */
public final class NationPurse {
    /** The coin of markets, requests and coffers. */
    public static final Item CURRENCY = Items.GOLD_INGOT;

    private NationPurse() {
    }

    /** How many of {@code item} the player carries. */
    public static int count(Player player, Item item) {
        Inventory inventory = player.getInventory();
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /** Takes {@code amount} of {@code item}; nothing is taken unless the player carries that many. */
    public static boolean take(Player player, Item item, int amount) {
        if (amount <= 0) return true;
        if (count(player, item) < amount) return false;
        Inventory inventory = player.getInventory();
        int left = amount;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(item)) continue;
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
        }
        return true;
    }

    /** Hands the stack to the player; whatever does not fit is dropped at the player. */
    public static void give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.addItem(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /** Hands {@code amount} of {@code item} over, one stack at a time. */
    public static void give(Player player, Item item, int amount) {
        while (amount > 0) {
            int part = Math.min(amount, item.getDefaultMaxStackSize());
            give(player, new ItemStack(item, part));
            amount -= part;
        }
    }
}
