/*
 * Counts the Genesis-grade stacks a player cannot sustain by walking container slots and recursing
 * into item-held containers and bundles. countDrainingStacks sums the count for each slot.
 * countDrainingInStack stops at a Genesis stack, first making sure it has EP components and then
 * asking GenesisWeaponEpHelper whether its EP is too high for the owner. Any other stack goes to
 * countNested, which goes down one level.
 */
package com.github.ixrotro.trnightmare.gear.genesis;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

public final class GenesisWeaponContainerScanner {

    /**
     * Depth 0 is the top-level stack, so contents down to depth 16 are counted and anything deeper
     * counts as zero, which bounds recursion through deeply nested containers.
     */
    private static final int MAX_NEST_DEPTH = 16;

    private GenesisWeaponContainerScanner() {}

    public static int countDrainingStacks(ServerPlayer player, Container container, Level level) {
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            count += countDrainingInStack(player, container.getItem(i), level, 0);
        }
        return count;
    }

    public static int countDrainingStack(ServerPlayer player, ItemStack stack, Level level) {
        return countDrainingInStack(player, stack, level, 0);
    }

    private static int countDrainingInStack(ServerPlayer player, ItemStack stack, Level level, int depth) {
        if (stack.isEmpty() || depth > MAX_NEST_DEPTH) {
            return 0;
        }

        // A Genesis stack adds at most one to the count, and its own contents are not searched.
        if (GenesisGradeWeapons.isGenesisStack(stack)) {
            GenesisWeaponEpHelper.ensureGearExistence(level, stack);
            return GenesisWeaponEpHelper.shouldDrainFromOwner(player, stack) ? 1 : 0;
        }

        int count = 0;
        count += countNested(player, stack, level, depth);
        return count;
    }

    private static int countNested(ServerPlayer player, ItemStack stack, Level level, int depth) {
        int count = 0;
        int nextDepth = depth + 1;

        if (stack.has(DataComponents.CONTAINER)) {
            ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
            for (ItemStack inner : contents.nonEmptyItems()) {
                count += countDrainingInStack(player, inner, level, nextDepth);
            }
        }

        // Both checks run, so a stack that has container contents and bundle contents has both
        // searched.
        if (stack.has(DataComponents.BUNDLE_CONTENTS)) {
            BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
            for (ItemStack inner : bundle.items()) {
                count += countDrainingInStack(player, inner, level, nextDepth);
            }
        }

        return count;
    }
}
