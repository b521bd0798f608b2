package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.registry.SubordinateRegistry;

import net.minecraft.world.entity.LivingEntity;

/**
 * Utility class for Dominator skill calculations.
 */
public final class DominatorHelper {

    private DominatorHelper() {}

    /**
     * Counts how many subordinates are registered to the owner.
     */
    public static int countSubordinates(LivingEntity owner) {
        // The count comes entirely from SubordinateRegistry. No other source is consulted.
        return SubordinateRegistry.count(owner);
    }

    /**
     * Returns true if the owner controls enough subordinates to meet the minimum.
     */
    public static boolean hasMinimumSubordinates(LivingEntity owner, int required) {
        // Inclusive: owning exactly the required number of subordinates passes.
        return countSubordinates(owner) >= required;
    }
}
