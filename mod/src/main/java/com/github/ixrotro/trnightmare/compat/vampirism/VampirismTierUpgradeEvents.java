/*
 * Every 10 ticks on the server, scans the player's whole inventory and replaces each Vampirism
 * tiered item that carries Tensura EP with its next-tier item once the stored EP covers the tier
 * cost. The upgraded stack keeps the old count, enchantments, custom name and EP durability, and
 * gets the leftover EP. onPlayerTick calls VampirismGearExistence.tryInit on every non-empty
 * stack, then tryUpgradeOnce. tryUpgradeOnce takes its costs and its target item from
 * VampirismTierUpgradeHelper. Re-scanning a slot after a swap lets one pass chain NORMAL to
 * ENHANCED to ULTIMATE.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.items.IItemWithTier;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Auto-upgrades Vampirism tiered items in a player's inventory once the item holds enough EP:
 * NORMAL with 15000 EP → ENHANCED, ENHANCED with 50000 EP → ULTIMATE.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismTierUpgradeEvents {
    private VampirismTierUpgradeEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || !(player.level() instanceof ServerLevel)) return;
        // Throttles the full inventory scan to every 10th tick: tickCount 30 passes, 31 returns.
        if (player.tickCount % 10 != 0) return;

        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            VampirismGearExistence.tryInit(player.level(), stack);
            if (tryUpgradeOnce(player, i, stack)) {
                // re-check the same slot so the upgraded item can keep consuming EP
                i--;
            }
        }
    }

    /**
     * Returns true only when the slot was replaced. For example, NORMAL with 70000 EP becomes
     * ENHANCED with 55000, the slot is re-checked and becomes ULTIMATE with 5000. The next check
     * returns false because ULTIMATE falls into the else branch, which ends the re-check loop.
     */
    private static boolean tryUpgradeOnce(Player player, int slot, ItemStack stack) {
        if (!(stack.getItem() instanceof de.teamlapen.vampirism.api.items.IItemWithTier tiered)) return false;
        // Only stacks with the MAX_EP component count as EP-bearing; a stack with EP but no MAX_EP
        // is never upgraded.
        if (!stack.has(doubleType(TensuraDataComponents.MAX_EP.get()))) return false;

        Double epObj = stack.get(doubleType(TensuraDataComponents.EP.get()));
        if (epObj == null) return false;
        double ep = epObj;

        int cost;
        if (tiered.getVampirismTier() == de.teamlapen.vampirism.api.items.IItemWithTier.TIER.NORMAL) {
            cost = VampirismTierUpgradeHelper.BASIC_TO_ENHANCED_EP;
        } else if (tiered.getVampirismTier() == de.teamlapen.vampirism.api.items.IItemWithTier.TIER.ENHANCED) {
            cost = VampirismTierUpgradeHelper.ENHANCED_TO_ULTIMATE_EP;
        } else {
            return false;
        }
        // The threshold is inclusive, so a NORMAL item with exactly 15000 EP upgrades and is left
        // with 0.
        if (ep < cost) return false;

        Item nextItem = VampirismTierUpgradeHelper.nextTierItem(stack);
        // Null when the registry id lacks the expected tier suffix or the next item is not
        // registered; the stack is then left as is and no EP is spent.
        if (nextItem == null) return false;

        // Apart from what tryInit writes, only enchantments, custom name and EP durability are
        // copied over; everything else starts from the new item's defaults.
        ItemStack upgraded = new ItemStack(nextItem, stack.getCount());
        ItemEnchantments enchants = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        EnchantmentHelper.setEnchantments(upgraded, enchants);
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            upgraded.set(DataComponents.CUSTOM_NAME, stack.get(DataComponents.CUSTOM_NAME));
        }

        // Runs before the EP component is set, so the remainder written next is the value the
        // stack ends with.
        VampirismGearExistence.tryInit(player.level(), upgraded);
        double remainder = ep - cost;
        // Carries the surplus forward, e.g. 20000 EP on NORMAL leaves 5000 on the ENHANCED item.
        upgraded.set(doubleType(TensuraDataComponents.EP.get()), Math.max(0, remainder));

        Double epDur = stack.get(doubleType(TensuraDataComponents.EP_DURABILITY.get()));
        if (epDur != null) {
            upgraded.set(doubleType(TensuraDataComponents.EP_DURABILITY.get()), epDur);
        }

        // Replaces the slot contents; the old stack object is no longer in the inventory after
        // this.
        player.getInventory().setItem(slot, upgraded);
        return true;
    }

    /**
     * Unchecked cast so typed get/set calls compile against Tensura's component types; if a
     * component does not hold a Double, the failure appears at unboxing, not here.
     */
    private static DataComponentType<Double> doubleType(Object componentType) {
        @SuppressWarnings("unchecked")
        DataComponentType<Double> typed = (DataComponentType<Double>) componentType;
        return typed;
    }
}
