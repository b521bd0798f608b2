/*
 * Shows one page of a skill instance's item store as menu slots, followed by the player's
 * inventory and hotbar. The constructor loads the whole store from the instance tag, and save()
 * writes the whole store back, so edits on one page never drop the other page. On the server, each
 * button saves first and then opens a fresh menu through AmatsumaraMenus, which reloads from the
 * same tag.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Amatsumara's spatial storage, shown 27 slots a page. The items live in the skill instance under
 * {@code SpatialStorage} (54 slots, stacks up to 700) and are written back when the menu closes. Buttons:
 * -1 the enchanting tab, -2 the skill-engraving tab, 0 and 1 the previous and next page.
 */
public class AmatsumaraStorageMenu extends AbstractContainerMenu {
    public static final String TAG = "SpatialStorage";
    public static final int SIZE = 54, PAGE_SLOTS = 27, MAX_STACK = 700;
    private final LivingEntity owner;
    private final ManasSkillInstance instance;
    private final SpatialStorageContainer storage;
    private final int page;

    /** Client side from an open buffer: owner entity id, skill id, page. */
    public AmatsumaraStorageMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // Arguments are read left to right (owner entity id, skill id, page), so whoever opens the
        // menu must write them in that order.
        this(containerId, inventory, owner(inventory.player, buf.readInt()), buf.readResourceLocation(), buf.readInt());
    }

    private AmatsumaraStorageMenu(int containerId, Inventory inventory, LivingEntity owner, ResourceLocation skillId, int page) {
        // If the owner holds no instance of the skill, orElseThrow makes construction fail.
        this(containerId, inventory, owner, SkillAPI.getSkillsFrom(owner).getSkill(skillId).orElseThrow(), page);
    }

    public AmatsumaraStorageMenu(int containerId, Inventory inventory, LivingEntity owner, ManasSkillInstance instance, int page) {
        super((MenuType<?>) NightmareMenuTypes.AMATSUMARA_STORAGE.get(), containerId);
        this.owner = owner;
        this.instance = instance;
        // Pages run from 0 to (54-1)/27 = 1, so requests outside that range are clamped: button 0
        // on page 0 asks for -1 and stays on 0, and button 1 on page 1 asks for 2 and stays on 1.
        this.page = Math.max(0, Math.min(page, (SIZE - 1) / PAGE_SLOTS));
        this.storage = new SpatialStorageContainer(SIZE, MAX_STACK);
        // Type 10 is the compound tag type, and a missing key gives an empty list, so a fresh
        // instance starts with an empty store.
        this.storage.fromTag(instance.getOrCreateTag().getList(TAG, 10), owner.registryAccess());
        int first = this.page * PAGE_SLOTS;
        // Slot i shows store index page*27+i in a 9-wide grid; for example, page 1 with i = 10 is
        // store index 37 at x 26, y 54.
        for (int i = 0; i < PAGE_SLOTS && first + i < SIZE; i++) {
            addSlot(new Slot(storage, first + i, 8 + i % 9 * 18, 36 + i / 9 * 18));
        }
        for (int row = 0; row < 3; row++) {
            // Indices 9 to 35 are the main inventory rows and the hotbar 0 to 8 follows, so the
            // last 36 menu slots always belong to the player.
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 119 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 177));
    }

    private static LivingEntity owner(Player player, int ownerId) {
        return player.level().getEntity(ownerId) instanceof LivingEntity living ? living : player;
    }

    public ManasSkill getSkill() {
        return instance.getSkill();
    }

    public int getSpatialContainerSize() {
        return SIZE;
    }

    public int getPage() {
        return page;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player instanceof ServerPlayer sp) {
            // Saving first lets the menu opened next read this page's current items from the tag;
            // an unknown id is still saved before false is returned.
            save();
            switch (id) {
                case -1 -> AmatsumaraMenus.openEnchanting(sp, instance);
                case -2 -> AmatsumaraMenus.openSkillEngraving(sp, instance);
                case 0 -> AmatsumaraMenus.openStorage(sp, instance, page - 1);
                case 1 -> AmatsumaraMenus.openStorage(sp, instance, page + 1);
                default -> { return false; }
            }
        }
        // The client accepts ids -2 to 1 without acting, while the server reaches this line only
        // after a switch case has run.
        return id >= -2 && id <= 1;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // There are 27 store slots, so a store item goes to the player slots, filled from the end,
        // and a player item goes into the visible store page.
        int storageSlots = slots.size() - 36;
        boolean moved = index < storageSlots ? moveItemStackTo(stack, storageSlots, slots.size(), true) : moveItemStackTo(stack, 0, storageSlots, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes when either the viewer or the store's owner dies.
        return player.isAlive() && owner.isAlive();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide()) save();
    }

    private void save() {
        instance.getOrCreateTag().put(TAG, storage.createTag(owner.registryAccess()));
        instance.markDirty();
    }
}
