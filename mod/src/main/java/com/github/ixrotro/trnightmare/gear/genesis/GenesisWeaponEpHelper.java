package com.github.ixrotro.trnightmare.gear.genesis;

import io.github.manasmods.tensura.handler.GearHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Tracks weapon EP (Tensura existence data component) and drains owner energy
 * when the wielder's combined max MP+AP is below half of a Genesis weapon's EP.
 */
public final class GenesisWeaponEpHelper {

    private GenesisWeaponEpHelper() {}

    /** Ensure the stack has Tensura EP/fatigue components. */
    public static void ensureGearExistence(Level level, ItemStack stack) {
        // Empty and non-Genesis stacks never get components from here.
        if (!stack.isEmpty() && GenesisGradeWeapons.isGenesisStack(stack)) {
            GearHandler.initiateGearExistence(level, stack);
        }
    }

    public static double getExistencePoint(ItemStack stack) {
        DataComponentType<Double> epType = TensuraDataComponents.EP.get();
        if (stack.has(epType)) {
            return stack.get(epType);
        }
        // A stack without an EP component is treated as holding START_EP, 10,000,000 EP.
        return GenesisGradeWeapons.START_EP;
    }

    /**
     * Per-tick drain for Genesis weapons in the inventory, ender chest, or spatial storage skills.
     * Scans items and containers ({@link GenesisWeaponContainerScanner}).
     * Rate: 0.25% max MP + 0.25% max AP per draining Genesis stack per tick.
     */
    public static void tickInventoryDrain(ServerPlayer player) {
        Level level = player.level();
        int drainingStacks = GenesisWeaponContainerScanner.countDrainingStacks(
                player, player.getInventory(), level);
        drainingStacks += GenesisWeaponContainerScanner.countDrainingStacks(
                player, player.getEnderChestInventory(), level);
        drainingStacks += GenesisWeaponSpatialStorageScanner
                .countDrainingStacks(player, level);
        // When no stack qualifies, no attributes are read and nothing is drained.
        if (drainingStacks <= 0) {
            return;
        }

        double maxMp = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double maxAp = player.getAttributeValue(TensuraAttributes.MAX_AURA);

        // Drain grows linearly with the number of stacks. For example, max MP 200,000 with two
        // draining stacks gives 200,000 × 0.0025 × 2 = 1,000 MP this tick.
        double drainMp = maxMp * com.github.ixrotro.trnightmare.gear.genesis.GenesisGradeWeapons.INVENTORY_DRAIN_PERCENT * drainingStacks;
        double drainAp = maxAp * com.github.ixrotro.trnightmare.gear.genesis.GenesisGradeWeapons.INVENTORY_DRAIN_PERCENT * drainingStacks;

        // A zero or negative maximum skips the drain call for that pool.
        if (drainMp > 0) {
            EnergyHelper.drainEnergy(player, null, drainMp, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
        if (drainAp > 0) {
            EnergyHelper.drainEnergy(player, null, drainAp, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        }
    }

    /**
     * True when the max MP+AP pool is less than 50% of this weapon's EP,
     * so the wielder cannot sustain it.
     */
    public static boolean shouldDrainFromOwner(ServerPlayer player, ItemStack stack) {
        double itemEp = getExistencePoint(stack);
        // An item with zero or negative EP never drains its owner.
        if (itemEp <= 0.0) {
            return false;
        }

        double ownerMaxEp = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE)
                + player.getAttributeValue(TensuraAttributes.MAX_AURA);

        // The comparison is strict. Max MP 3,000,000 plus AP 2,000,000 gives 5,000,000, which is
        // not below half of a 10,000,000 EP item, so there is no drain. At 4,999,999 it drains.
        return ownerMaxEp < itemEp * 0.5;
    }
}
