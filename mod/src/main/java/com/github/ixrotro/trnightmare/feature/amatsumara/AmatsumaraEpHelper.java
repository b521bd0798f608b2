/*
 * Raises an item stack's existence points (EP) to a floor, 500,000 by default, and lifts its EP
 * durability and maximum EP so that neither falls below the new value.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import io.github.manasmods.tensura.handler.GearHandler;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class AmatsumaraEpHelper {
    public static final double CRAFT_EP = 500_000.0;

    private AmatsumaraEpHelper() {
    }

    public static ItemStack applyCraftEpBonus(Level level, ItemStack stack) {
        return applyCraftEpBonus(level, stack, CRAFT_EP);
    }

    /**
     * Mutates and returns the same stack, and EP only ever rises: 300,000 becomes 500,000, while
     * 800,000 stays 800,000.
     */
    public static ItemStack applyCraftEpBonus(Level level, ItemStack stack, double ep) {
        if (stack.isEmpty()) {
            return stack;
        }

        // GearHandler gets a chance to give the stack its EP data first; a stack that still has no
        // EP component comes back unchanged.
        GearHandler.initiateGearExistence(level, stack);
        DataComponentType<Double> epType = TensuraDataComponents.EP.get();
        if (!stack.has(epType)) {
            return stack;
        }

        double currentEp = stack.get(epType);
        double boostedEp = Math.max(currentEp, ep);
        stack.set(epType, boostedEp);

        DataComponentType<Double> epDurabilityType = TensuraDataComponents.EP_DURABILITY.get();
        if (stack.has(epDurabilityType)) {
            double currentDurability = stack.get(epDurabilityType);
            stack.set(epDurabilityType, Math.max(currentDurability, boostedEp));
        }

        DataComponentType<Double> maxEpType = TensuraDataComponents.MAX_EP.get();
        if (stack.has(maxEpType)) {
            double max = stack.get(maxEpType);
            // Max EP is only raised, never lowered, so a max above the boosted value is kept.
            if (max < boostedEp) {
                stack.set(maxEpType, boostedEp);
            }
        }

        return stack;
    }

    public static boolean hasExistencePoints(ItemStack stack) {
        return stack.has(TensuraDataComponents.EP.get());
    }
}
