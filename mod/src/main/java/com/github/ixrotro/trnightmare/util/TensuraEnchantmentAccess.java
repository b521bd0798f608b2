/*
 * Resolves enchantments through the level's runtime enchantment registry and reads their levels
 * from item stacks. holder and the key-based enchantment look up by key, the holder-based
 * enchantment re-resolves a holder's key against the registry, and enchantmentId goes back from a
 * value to its id.
 */
package com.github.ixrotro.trnightmare.util;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.LevelAccessor;

public final class TensuraEnchantmentAccess {
    private TensuraEnchantmentAccess() {
    }

    public static Holder<Enchantment> holder(LevelAccessor level, ResourceKey<Enchantment> key) {
        // registryOrThrow and getHolderOrThrow both throw when the registry or key is missing, so
        // callers never receive null from here.
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
    }

    public static Enchantment enchantment(LevelAccessor level, ResourceKey<Enchantment> key) {
        return holder(level, key).value();
    }

    public static Enchantment enchantment(LevelAccessor level, Holder<Enchantment> holder) {
        // A holder without a key throws IllegalStateException.
        return holder.unwrapKey()
                .map(key -> level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).get(key))
                .orElseThrow(() -> new IllegalStateException("Missing enchantment key in runtime registry"));
    }

    public static Optional<ResourceLocation> enchantmentId(LevelAccessor level, Enchantment enchantment) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getResourceKey(enchantment)
                .map(ResourceKey::location);
    }

    public static int enchantmentLevel(ItemStack stack, Enchantment enchantment) {
        for (Holder<Enchantment> holder : stack.getEnchantments().keySet()) {
            // Matches by reference against the stack's enchantment holders. When none match, the
            // level is requested through a direct holder wrapping the value.
            if (holder.value() == enchantment) {
                return stack.getEnchantmentLevel(holder);
            }
        }
        return stack.getEnchantmentLevel(Holder.direct(enchantment));
    }

    public static int enchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        return stack.getEnchantmentLevel(enchantment);
    }
}
