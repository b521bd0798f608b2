/*
 * Keeps a skill-owned repeat-crafting menu's 3x3 grid, copy slot and result in a
 * SpatialStorageContainer: grid in storage slots 0 to 8, result in 9 and copy in 10. Every
 * server-side change to one of those three containers rewrites the storage and saves it to the
 * skill instance. On close the grid and copy slot are always saved, while the result slot is
 * refreshed only when the skill instance's "Repeating" flag is set.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRepeatCraftingStorageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RepeatCraftingMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AmatsumaraRepeatCraftingMenu extends RepeatCraftingMenu<AmatsumaraSkill> {
    private final ManasSkillInstance instance;
    private final SpatialStorageContainer repeatStorage;

    public AmatsumaraRepeatCraftingMenu(int id, Inventory inv, LivingEntity owner, ManasSkillInstance instance, SpatialStorageContainer repeatStorage) {
        super(id, inv, owner, repeatStorage, (AmatsumaraSkill)instance.getSkill());
        this.instance = instance;
        this.repeatStorage = repeatStorage;
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    public SpatialStorageContainer getRepeatStorage() {
        return this.repeatStorage;
    }

    public void slotsChanged(Container pContainer) {
        super.slotsChanged(pContainer);
        if (!this.getPlayer().level().isClientSide()) {
            // Player inventory changes are ignored; only the grid, copy and result containers are
            // mirrored.
            if (pContainer == this.craftSlots || pContainer == this.copySlots || pContainer == this.craftResultSlots) {
                for(int i = 0; i < 9; ++i) {
                    this.repeatStorage.setItem(i, this.craftSlots.getItem(i));
                }

                this.repeatStorage.setItem(10, this.copySlots.getItem(0));
                this.repeatStorage.setItem(9, this.craftResultSlots.getItem(0));
                AmatsumaraRepeatCraftingStorageHelper.save(this.instance, this.getStorageOwner(), this.repeatStorage);
            }

        }
    }

    /**
     * super.removed is not called, so the grid stays in storage rather than returning to the
     * player. Only the stack carried on the cursor goes back to the player, as the base close
     * does.
     */
    public void removed(Player pPlayer) {
        if (!this.getCarried().isEmpty()) {
            pPlayer.getInventory().placeItemBackInInventory(this.getCarried());
            this.setCarried(ItemStack.EMPTY);
        }

        for(int i = 0; i < 9; ++i) {
            this.repeatStorage.setItem(i, this.craftSlots.getItem(i));
        }

        this.repeatStorage.setItem(10, this.copySlots.getItem(0));
        // When the instance is null or the "Repeating" flag is false, storage slot 9 keeps
        // whatever slotsChanged last wrote there.
        ManasSkillInstance skillInstance = this.getSkillInstance(this.getStorageOwner());
        if (skillInstance != null && skillInstance.getOrCreateTag().getBoolean("Repeating")) {
            this.repeatStorage.setItem(9, this.craftResultSlots.getItem(0));
        }

        AmatsumaraRepeatCraftingStorageHelper.save(this.instance, this.getStorageOwner(), this.repeatStorage);
    }
}
