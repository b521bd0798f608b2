package com.github.ixrotro.trnightmare.feature.amatsumara;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Dedicated repeat-crafting storage for Amatsumara, kept separate from its spatial storage.
 */
public final class AmatsumaraRepeatCraftingStorageHelper {
    public static final String TAG = "RepeatCraftingStorage";
    /**
     * Slots 0-8 are the crafting grid, 9 the result and 10 the copy slot, so TOTAL_SLOTS must stay
     * one above COPY_SLOT.
     */
    public static final int GRID_SLOTS = 9;
    public static final int RESULT_SLOT = 9;
    public static final int COPY_SLOT = 10;
    public static final int TOTAL_SLOTS = 11;

    private AmatsumaraRepeatCraftingStorageHelper() {
    }

    /**
     * Migration is tried only when no saved list is present; a present but empty list is kept.
     */
    public static SpatialStorageContainer load(ManasSkillInstance instance, HolderLookup.Provider registries) {
        SpatialStorageContainer container = new SpatialStorageContainer(TOTAL_SLOTS, 700);
        // NBT type 10 reads compound entries, one per stored slot.
        ListTag list = instance.getOrCreateTag().getList(TAG, 10);
        // NBT type 9 is a list tag; its presence means migration has already run.
        if (instance.getOrCreateTag().contains(TAG, 9)) {
            container.fromTag(list, registries);
            return container;
        }
        migrateLegacyRepeatSlots(instance, registries, container);
        return container;
    }

    public static void save(ManasSkillInstance instance, LivingEntity user, SpatialStorageContainer container) {
        save(instance, user.registryAccess(), container);
    }

    public static void save(ManasSkillInstance instance, HolderLookup.Provider registries, SpatialStorageContainer container) {
        instance.getOrCreateTag().put(TAG, container.createTag(registries));
        instance.markDirty();
    }

    // Moves items from the first slots of the spatial storage into the repeat-crafting storage.
    private static void migrateLegacyRepeatSlots(ManasSkillInstance instance, HolderLookup.Provider registries, SpatialStorageContainer repeat) {
        SpatialStorageContainer main = new SpatialStorageContainer(54, 700);
        main.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), registries);
        boolean moved = false;
        // Only slots 0-10 of the 54-slot spatial storage move, and each keeps its index, so the
        // grid, result and copy positions carry over unchanged.
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            ItemStack stack = main.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            repeat.setItem(i, stack);
            main.setItem(i, ItemStack.EMPTY);
            moved = true;
        }
        // The spatial storage is written only when something moved; the repeat storage is always
        // written so migration runs only once.
        if (moved) {
            instance.getOrCreateTag().put("SpatialStorage", main.createTag(registries));
        }
        save(instance, registries, repeat);
    }
}
