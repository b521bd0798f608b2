/*
 * Resolves a Vampirism tiered item's next tier by rewriting the tier suffix of its registry path
 * and checking the item registry. It also holds the EP costs that the tier-upgrade tick handler
 * compares against.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.items.IItemWithTier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class VampirismTierUpgradeHelper {
    /** Normal → Enhanced EP cost. */
    public static final int BASIC_TO_ENHANCED_EP = 15000;
    /** Enhanced → Ultimate EP cost. */
    public static final int ENHANCED_TO_ULTIMATE_EP = 50000;

    private VampirismTierUpgradeHelper() {}

    /**
     * Maps {@code vampirism:foo_normal} → {@code vampirism:foo_enhanced} and
     * {@code …_enhanced} → {@code …_ultimate}.
     */
    @Nullable
    public static ResourceLocation nextTierId(ResourceLocation id, IItemWithTier.TIER tier) {
        String path = id.getPath();
        if (tier == IItemWithTier.TIER.NORMAL) {
            // An id whose path does not end in the suffix for its tier yields null, so that item
            // never upgrades. For example, vampirism:x_normal becomes vampirism:x_enhanced, and
            // the namespace is kept.
            if (!path.endsWith("_normal")) return null;
            return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    path.substring(0, path.length() - "_normal".length()) + "_enhanced");
        }
        if (tier == IItemWithTier.TIER.ENHANCED) {
            if (!path.endsWith("_enhanced")) return null;
            return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    path.substring(0, path.length() - "_enhanced".length()) + "_ultimate");
        }
        // ULTIMATE and any other tier have no successor.
        return null;
    }

    @Nullable
    public static Item nextTierItem(ItemStack stack) {
        if (!(stack.getItem() instanceof IItemWithTier tiered)) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation nextId = nextTierId(id, tiered.getVampirismTier());
        if (nextId == null) return null;
        // The item registry falls back to a default entry for unknown keys, so this check keeps a
        // missing next tier from resolving to that default item.
        if (!BuiltInRegistries.ITEM.containsKey(nextId)) return null;
        return BuiltInRegistries.ITEM.get(nextId);
    }
}
