package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Hooks for enchantments that model engravings.
 * Additional behavior is attached by enchantment id.
 */
public interface EngravingBehavior {
    /**
     * No-op by default. baseDamage is the incoming amount before any behavior runs.
     */
    default void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
    }

    /**
     * Default false: no forced glint.
     */
    default boolean shouldHasFoil(ItemStack stack) {
        return false;
    }
}
