/*
 * Builds Patchouli guide book stacks by looking up the item and its book data component by id at
 * runtime, so no Patchouli classes are needed. When either lookup fails, stack returns an empty
 * stack and giveOnce grants nothing. giveOnce records each grant as a boolean flag inside the
 * player's "PlayerPersisted" compound, so a given flag grants its book once.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Patchouli guide wiring without a hard compile dependency.
 */
public final class PatchouliBooks {

    /**
     * Book ids that are stored in the book component of each stack.
     */
    public static final ResourceLocation NIGHTMARE_GUIDE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nightmare_guide");
    public static final ResourceLocation LABYRINTH_JOURNAL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_journal");

    private static final ResourceLocation BOOK_ITEM =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation BOOK_COMPONENT =
            ResourceLocation.fromNamespaceAndPath("patchouli", "book");

    private PatchouliBooks() {}

    public static ItemStack stack(ResourceLocation book) {
        var item = BuiltInRegistries.ITEM.get(BOOK_ITEM);
        var component = BuiltInRegistries.DATA_COMPONENT_TYPE.get(BOOK_COMPONENT);
        // A registry lookup for an unregistered item yields air, and a missing component type
        // yields null. Either one means Patchouli is absent, so an empty stack is returned.
        if (item == Items.AIR || component == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        bind(stack, component, book);
        return stack;
    }

    /** Grants the book once. Returns true when it was granted by this call. */
    public static boolean giveOnce(ServerPlayer player, ResourceLocation book,
                                   String flag, Component welcome) {
        // The compound is stored back below, so the new flag is kept even when this call received
        // a fresh empty compound.
        var tag = player.getPersistentData().getCompound("PlayerPersisted");
        if (tag.getBoolean(flag)) return false;
        ItemStack stack = stack(book);
        // The flag is not set when the book cannot be built, so a later call can still grant it
        // once Patchouli is present.
        if (stack.isEmpty()) return false;
        // With a full inventory, the book is dropped at the player instead of being lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        tag.putBoolean(flag, true);
        player.getPersistentData().put("PlayerPersisted", tag);
        player.displayClientMessage(welcome, false);
        return true;
    }

    private static void bind(ItemStack stack, DataComponentType<?> component,
                             ResourceLocation book) {
        // The unchecked cast assumes the component stores a ResourceLocation book id.
        @SuppressWarnings("unchecked")
        DataComponentType<ResourceLocation> typed =
                (DataComponentType<ResourceLocation>) component;
        stack.set(typed, book);
    }
}
