/*
 * Counts draining Genesis stacks held in the player's learned spatial storage skills. For each
 * learned skill that implements ISpatialStorage, it builds that skill's container with the level's
 * registries. It then passes every non-empty slot to GenesisWeaponContainerScanner, so nesting
 * depth and the EP check follow the same rules as the inventory and ender chest scans.
 * GenesisWeaponEpHelper adds this result to theirs.
 */
package com.github.ixrotro.trnightmare.gear.genesis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Counts Genesis weapons inside spatial storage skills.
 * {@link ServerPlayer#getInventory()} does not include these containers, so we must scan separately.
 */
public final class GenesisWeaponSpatialStorageScanner {

    private GenesisWeaponSpatialStorageScanner() {}

    public static int countDrainingStacks(ServerPlayer player, Level level) {
        HolderLookup.Provider registries = level.registryAccess();
        int count = 0;

        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ManasSkill skill = instance.getSkill();
            if (skill instanceof ISpatialStorage storage) {
                // The registries are fetched once before the loop and reused for every storage
                // skill's container.
                SpatialStorageContainer container = storage.getSpatialStorage(instance, registries);
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (!stack.isEmpty()) {
                        count += GenesisWeaponContainerScanner.countDrainingStack(player, stack, level);
                    }
                }
            }
        }

        return count;
    }
}
