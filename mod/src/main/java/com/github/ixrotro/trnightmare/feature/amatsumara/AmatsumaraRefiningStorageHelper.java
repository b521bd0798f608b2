/*
 * Keeps a nine-slot refining container (eight inputs and one result slot) in a skill instance's
 * tag and moves finished results into the skill's main spatial storage. load reads the stored list
 * when it exists; otherwise it migrates the old layout, where these slots were indices 11 to 19 of
 * the 54-slot main storage list. depositResult and canFullyDeposit share insert: the first changes
 * the caller's stack and saves if anything moved, and the second runs insert on a copy to test
 * whether everything would fit.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class AmatsumaraRefiningStorageHelper {
    public static final String TAG = "RefiningStorage";
    public static final int INPUT_SLOTS = 8;
    /**
     * The result slot index equals the input count, so slots 0 to 7 are inputs and slot 8 is the
     * result.
     */
    public static final int RESULT_SLOT = 8;
    public static final int TOTAL_SLOTS = INPUT_SLOTS + 1;

    /**
     * Refining slot i was stored at main index 11 + i in the old layout, so indices 11 to 19 cover
     * all nine slots.
     */
    private static final int LEGACY_OFFSET = 11;

    private AmatsumaraRefiningStorageHelper() {
    }

    public static SpatialStorageContainer load(ManasSkillInstance instance, HolderLookup.Provider provider) {
        SpatialStorageContainer container = new SpatialStorageContainer(TOTAL_SLOTS, 700);
        // 10 is the NBT compound tag type, 9 the list type. A missing list triggers migration from
        // the legacy slots.
        ListTag tag = instance.getOrCreateTag().getList(TAG, 10);
        if (instance.getOrCreateTag().contains(TAG, 9)) {
            container.fromTag(tag, provider);
            return container;
        }

        migrateLegacyRefiningSlots(instance, provider, container);
        return container;
    }

    public static void save(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        save(instance, entity.registryAccess(), container);
    }

    public static void save(ManasSkillInstance instance, HolderLookup.Provider provider, SpatialStorageContainer container) {
        instance.getOrCreateTag().put(TAG, container.createTag(provider));
        instance.markDirty();
    }

    /**
     * Shrinks the caller's stack by what was stored and returns true only when nothing is left; an
     * empty stack counts as deposited and changes nothing.
     */
    public static boolean depositResult(AmatsumaraSkill skill, ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        SpatialStorageContainer main = skill.getSpatialStorage(instance, entity.registryAccess());
        int before = stack.getCount();
        insert(main, stack);
        if (stack.getCount() != before) {
            skill.saveContainer(instance, entity, main);
        }
        return stack.isEmpty();
    }

    /**
     * Runs insert on a copy of the stack and never calls saveContainer; the caller's stack keeps
     * its count.
     */
    public static boolean canFullyDeposit(AmatsumaraSkill skill, ManasSkillInstance instance, LivingEntity entity, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        ItemStack probe = stack.copy();
        insert(skill.getSpatialStorage(instance, entity.registryAccess()), probe);
        return probe.isEmpty();
    }

    /**
     * Two passes: the first tops up stacks that already hold the same item and components, and the
     * second fills empty slots. Example: 40 items with an existing stack of 50 out of 64 puts 14
     * there, then 26 into the first empty slot.
     */
    private static void insert(SpatialStorageContainer main, ItemStack stack) {
        for (int i = 0; i < main.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack existing = main.getItem(i);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
                continue;
            }
            int room = main.getMaxStackSize(existing) - existing.getCount();
            if (room <= 0) {
                continue;
            }
            int moved = Math.min(room, stack.getCount());
            // Grows a copy and writes it with setItem instead of changing the stored stack in
            // place.
            ItemStack grown = existing.copy();
            grown.grow(moved);
            main.setItem(i, grown);
            stack.shrink(moved);
        }
        for (int i = 0; i < main.getContainerSize() && !stack.isEmpty(); i++) {
            if (main.getItem(i).isEmpty()) {
                // Each empty slot takes at most one full stack, so a large remainder spreads over
                // several slots.
                int moved = Math.min(main.getMaxStackSize(stack), stack.getCount());
                main.setItem(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
    }

    /**
     * Moves any non-empty legacy slot into the refining container and clears it in the main
     * storage. The main storage is written only when something moved; the refining storage is
     * always written so migration runs only once.
     */
    private static void migrateLegacyRefiningSlots(ManasSkillInstance instance, HolderLookup.Provider provider, SpatialStorageContainer refining) {
        // Reads the main storage list in its full 54-slot shape so that the old indices 11 to 19
        // can be addressed.
        SpatialStorageContainer main = new SpatialStorageContainer(54, 700);
        main.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);

        boolean migrated = false;
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            ItemStack legacy = main.getItem(LEGACY_OFFSET + i);
            if (!legacy.isEmpty()) {
                refining.setItem(i, legacy);
                main.setItem(LEGACY_OFFSET + i, ItemStack.EMPTY);
                migrated = true;
            }
        }
        if (migrated) {
            instance.getOrCreateTag().put("SpatialStorage", main.createTag(provider));
        }
        save(instance, provider, refining);
    }
}
