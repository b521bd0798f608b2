/*
 * Keeps a skill-owned refining menu's eight brewing slots and its result in a
 * SpatialStorageContainer, with brewing in storage slots 0 to 7 and the result in slot 8. On the
 * server every change to either container is mirrored into the storage and saved to the skill
 * instance. On close, auto-refining keeps the items in storage and deposits the result, and
 * otherwise everything goes back to the player.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRefiningStorageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AmatsumaraRefiningMenu extends RefiningMenu<AmatsumaraSkill> {
    private final ManasSkillInstance instance;
    private final SpatialStorageContainer refiningStorage;

    public AmatsumaraRefiningMenu(int id, Inventory inv, LivingEntity owner, ManasSkillInstance instance, SpatialStorageContainer refiningStorage) {
        super(id, inv, owner, refiningStorage, (AmatsumaraSkill)instance.getSkill());
        this.instance = instance;
        this.refiningStorage = refiningStorage;
    }

    /**
     * The skill decides on close whether items stay in storage or go back to the player.
     */
    public void trnightmare$handleRemoved(Player player) {
        if (this.getSkill().isAutoRefiningAllowed()) {
            for(int i = 0; i < 8; ++i) {
                this.refiningStorage.setItem(i, this.brewingContainer.getItem(i));
            }

            // Copies the result before clearing it, because clearing empties the same stack
            // object.
            ItemStack pending = this.resultContainer.getItem(0).copy();
            this.resultContainer.setItem(0, ItemStack.EMPTY);
            if (!pending.isEmpty()) {
                AmatsumaraRefiningStorageHelper.depositResult(this.getSkill(), this.instance, this.getStorageOwner(), pending);
            }

            this.refiningStorage.setItem(8, pending);
            AmatsumaraRefiningStorageHelper.save(this.instance, this.getStorageOwner(), this.refiningStorage);
        } else {
            // Without auto-refining, clearContainer hands the brewing and result contents back to
            // the player.
            this.clearContainer(player, this.brewingContainer);
            this.clearContainer(player, this.resultContainer);
        }

    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    public SpatialStorageContainer getRefiningStorage() {
        return this.refiningStorage;
    }

    /**
     * Saving happens only on the server and only for changes to the brewing or result containers,
     * not to the player inventory.
     */
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (!this.getPlayer().level().isClientSide()) {
            if (container == this.brewingContainer || container == this.resultContainer) {
                for(int i = 0; i < 8; ++i) {
                    this.refiningStorage.setItem(i, this.brewingContainer.getItem(i));
                }

                this.refiningStorage.setItem(8, this.resultContainer.getItem(0));
                AmatsumaraRefiningStorageHelper.save(this.instance, this.getStorageOwner(), this.refiningStorage);
            }

        }
    }

    /**
     * The base close logic is replaced by trnightmare$handleRemoved.
     */
    public void removed(Player player) {
        this.trnightmare$handleRemoved(player);
    }
}
