/*
 * Builds engraving enchantments in code, writes them onto item stacks, and rebuilds a stack's
 * enchantment holders from the current registries. create makes an Enchantment whose description
 * key is in the trnightmare namespace and whose supported items come from an item tag. One engrave
 * overload stores a direct holder; the other rebinds a keyed holder to the running server's
 * registry first. sanitizeEnchantmentHolders swaps each keyed holder for the registry's holder
 * under that key, drops unkeyed ones, and writes back only when it dropped something.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Helpers for creating and applying engraving enchantments.
 */
public final class EngravingEnchantment {
    private EngravingEnchantment() {
    }

    public static Enchantment create(String registerName, TagKey<Item> supportedItems, int maxLevel, EquipmentSlotGroup... slotGroups) {
        // The description key is built from registerName: a name of "foo" gives
        // "enchantment.trnightmare.foo". Costs stay the same at every level, 15 for the minimum
        // and 65 for the maximum, with an anvil cost of 5. The empty direct holder set means there
        // are no exclusive enchantments.
        return new Enchantment(
                Component.translatable(Util.makeDescriptionId("enchantment",
                        ResourceLocation.fromNamespaceAndPath("trnightmare", registerName))),
                Enchantment.definition(itemSet(supportedItems), maxLevel, maxLevel, Enchantment.constantCost(15),
                        Enchantment.constantCost(65), 5, slotGroups),
                HolderSet.direct(),
                DataComponentMap.EMPTY);
    }

    private static HolderSet<Item> itemSet(TagKey<Item> tag) {
        // When the tag is not bound in the item registry, this logs a warning and falls back to an
        // empty holder set, so the enchantment then supports no items instead of failing
        // bootstrap.
        return BuiltInRegistries.ITEM.getTag(tag)
                .map(named -> (HolderSet<Item>) named)
                .orElseGet(() -> {
                    TRNightmare.LOGGER.warn("Missing item tag during enchantment bootstrap: {}", tag.location());
                    return HolderSet.direct();
                });
    }

    public static void engrave(ItemStack stack, Enchantment enchantment, int level) {
        // Holder.direct has no registry key, so an enchantment applied this way has no id for
        // EngravingBehaviors lookup, and sanitizeEnchantmentHolders drops it.
        Holder<Enchantment> holder = Holder.direct(enchantment);
        // In vanilla's mutable enchantments, setting a holder already present replaces its level,
        // and a level of zero or less removes the entry.
        EnchantmentHelper.updateEnchantments(stack, m -> m.set(holder, level));
    }

    /**
     * Applies an enchantment holder, rebinding a keyed holder to the running server's
     * enchantment registry when a server is available.
     */
    public static void engrave(ItemStack stack, Holder<Enchantment> enchantment, int level) {
        Holder<Enchantment> resolved = resolveRuntimeHolder(enchantment);
        EnchantmentHelper.updateEnchantments(stack, m -> m.set(resolved, level));
    }

    private static Holder<Enchantment> resolveRuntimeHolder(Holder<Enchantment> enchantment) {
        Optional<ResourceKey<Enchantment>> key = enchantment.unwrapKey();
        // Without a running server, or for an unkeyed holder, the holder is returned unchanged.
        if (key.isPresent() && ServerLifecycleHooks.getCurrentServer() != null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server.overworld();
            if (level != null) {
                // getHolderOrThrow throws when the key is not in the server's enchantment
                // registry, so engraving an unregistered keyed enchantment fails instead of
                // applying the original holder.
                return level.registryAccess()
                        .registryOrThrow(Registries.ENCHANTMENT)
                        .getHolderOrThrow(key.get());
            }
        }
        return enchantment;
    }

    /**
     * Rebuilds an item's enchantment holders from the current registries, dropping holders
     * that have no registry key.
     *
     * @return true if the stack was modified
     */
    public static boolean sanitizeEnchantmentHolders(ItemStack stack, LevelAccessor level) {
        // A null or empty stack, or a null level, leaves the stack untouched and returns false.
        if (stack == null || stack.isEmpty() || level == null) {
            return false;
        }

        // The same component is read here and written back by setEnchantments further down, so
        // enchanted books and ordinary items are each rebuilt in their own component.
        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (current.isEmpty()) {
            return false;
        }

        Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // Starts empty, so only holders kept by the loop reach the stack.
        ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        boolean changed = false;

        for (var holder : current.keySet()) {
            int lvl = current.getLevel(holder);
            Optional<ResourceKey<Enchantment>> key = holder.unwrapKey();
            // An unkeyed holder is dropped and counts as a change.
            if (key.isEmpty()) {
                changed = true;
                continue;
            }

            // Throws if a keyed enchantment is missing from the level's registry; because the
            // write comes after the loop, the stack is then left unmodified.
            Holder<Enchantment> runtime = registry.getHolderOrThrow(key.get());
            out.set(runtime, lvl);
            if (!holder.is(key.get())) {
                changed = true;
            }
        }

        if (changed) {
            // Replaces the stack's enchantments wholesale with the rebuilt set, and only when
            // changed was set.
            EnchantmentHelper.setEnchantments(stack, out.toImmutable());
        }

        return changed;
    }
}
