/*
 * Builds the mod's enchantment definitions, writes enchantments onto item stacks, and rewrites a
 * stack's enchantment entries so they point at holders from the live enchantment registry. create
 * turns an item tag into the supported-item set of a new definition. The Holder overload of
 * engrave swaps the given holder for the running server's registered one before writing it.
 * sanitizeEnchantmentHolders rebuilds a stack's enchantments against a level's registry. Both
 * registry lookups use getHolderOrThrow, so a key absent from the registry throws instead of being
 * skipped.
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
 * Utilitário de encantamentos: criação, gravação em itens e migração de holders para o registro ao vivo.
 */
public final class EngravingEnchantment {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private EngravingEnchantment() {
    }

    /**
     * Cria um encantamento com o id de tradução do mod, custos fixos e sem encantamentos exclusivos.
     */
    public static Enchantment create(String registerName, TagKey<Item> supportedItems, int maxLevel, EquipmentSlotGroup... slotGroups) {
        // The description id becomes "enchantment.trnightmare.<registerName>". maxLevel is passed
        // both as the weight and as the maximum level. Costs are a constant 15 and 65 at every
        // level, and the anvil cost is 5. The empty HolderSet means no exclusive enchantments, and
        // the empty component map gives the definition no effects of its own.
        return new Enchantment(
                Component.translatable(Util.makeDescriptionId("enchantment", ResourceLocation.fromNamespaceAndPath("trnightmare", registerName))),
                Enchantment.definition(itemSet(supportedItems), maxLevel, maxLevel, Enchantment.constantCost(15), Enchantment.constantCost(65), 5, slotGroups),
                HolderSet.direct(),
                DataComponentMap.EMPTY);
    }

    /**
     * Resolves the tag against the static built-in item registry. If the tag is not bound yet, it
     * logs a warning and returns an empty set, so the enchantment then supports no items instead
     * of failing bootstrap. The identity map only widens the named set to HolderSet.
     */
    private static HolderSet<Item> itemSet(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.getTag(tag)
                .<HolderSet<Item>>map(named -> named)
                .orElseGet(() -> {
                    TRNightmare.LOGGER.warn("Missing item tag during enchantment bootstrap: {}", tag.location());
                    return HolderSet.direct();
                });
    }

    /**
     * Holder.direct carries no registry key, so sanitizeEnchantmentHolders will later drop this
     * entry. Setting the level replaces any level already stored for an equal holder.
     */
    public static void engrave(ItemStack stack, Enchantment enchantment, int level) {
        Holder<Enchantment> holder = Holder.direct(enchantment);
        EnchantmentHelper.updateEnchantments(stack, m -> m.set(holder, level));
    }

    /**
     * Resolves the holder first, so a keyed holder from a bootstrap or data context is stored as
     * the running server's registered holder.
     */
    public static void engrave(ItemStack stack, Holder<Enchantment> enchantment, int level) {
        Holder<Enchantment> resolved = resolveRuntimeHolder(enchantment);
        EnchantmentHelper.updateEnchantments(stack, m -> m.set(resolved, level));
    }

    /**
     * Returns the input unchanged when it has no key, when no server is running, or when the
     * overworld is null. Otherwise it looks the key up in the overworld's registry access and
     * throws if the key is not registered there.
     */
    private static Holder<Enchantment> resolveRuntimeHolder(Holder<Enchantment> enchantment) {
        Optional<ResourceKey<Enchantment>> key = enchantment.unwrapKey();
        if (key.isEmpty() || ServerLifecycleHooks.getCurrentServer() == null) {
            return enchantment;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server.overworld();
        if (level == null) {
            return enchantment;
        }
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key.get());
    }

    /**
     * Migração de data component “wrapped”: reescreve entradas de acordo com o registro ao vivo.
     */
    public static boolean sanitizeEnchantmentHolders(ItemStack stack, LevelAccessor level) {
        // Null or empty stacks and a null level leave the stack untouched and report no change.
        if (stack == null || stack.isEmpty() || level == null) {
            return false;
        }
        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (current.isEmpty()) {
            return false;
        }
        Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // Entries are rebuilt into a fresh empty set instead of being edited in place, so anything
        // not re-added is removed when the result is written.
        ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        boolean changed = false;
        for (Holder<Enchantment> holder : current.keySet()) {
            int lvl = current.getLevel(holder);
            Optional<ResourceKey<Enchantment>> key = holder.unwrapKey();
            // A keyless (direct) holder cannot be matched to the registry, so it is dropped, and
            // the drop counts as a change.
            if (key.isEmpty()) {
                changed = true;
                continue;
            }
            Holder<Enchantment> runtime = registry.getHolderOrThrow(key.get());
            out.set(runtime, lvl);
            // This is a reference comparison: a holder with the right key but a different object
            // still counts as changed. Example: one keyless entry plus one entry that is already
            // the live holder gives a result with one entry and changed set to true.
            if (holder != runtime) {
                changed = true;
            }
        }
        // The component is written back only when something differed, so already-live stacks are
        // never rewritten.
        if (changed) {
            EnchantmentHelper.setEnchantments(stack, out.toImmutable());
        }
        return changed;
    }
}
