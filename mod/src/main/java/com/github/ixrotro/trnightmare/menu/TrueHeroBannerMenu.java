/*
 * Opens one 27-slot page of a TrueHeroSkill's spatial storage beside the player's inventory,
 * accepting only heroic memory items. The client resolves the skill instance from the viewer's own
 * skills by id, while the server can pass a storage owner and instance directly; both paths load
 * the container from the skill and call startOpen. Menu slots 0–35 are the player inventory (27
 * main, then 9 hotbar) and slots from 36 on are this page's storage slots, a layout quickMoveStack
 * depends on. Page buttons and removed save the container back to the skill and resync active
 * memory bonuses. Memories placed in storage are healed to full on a copy.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueHeroSkill;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMenus;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.menu.slot.SpatialSlot;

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
 * Shows one page of the skill's Spatial Storage alongside the player inventory.
 */
public class TrueHeroBannerMenu extends AbstractContainerMenu {
    private final ManasSkill skill;
    private final ManasSkillInstance instance;
    private final Player player;
    /**
     * Entity whose registry access loads the container and which is passed when saving; on the
     * server path it can differ from the viewing player.
     */
    private final LivingEntity storageOwner;
    /**
     * Zero-based page; page n covers storage indices 27n to 27n + 26.
     */
    private final int page;
    private final SpatialStorageContainer container;

    public TrueHeroBannerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the skill id, then the page as a plain int rather than a VarInt, so whatever opens
        // this menu must write them in that order and width.
        this(id, inv, buf.readResourceLocation(), buf.readInt());
    }

    public TrueHeroBannerMenu(int id, Inventory inv, ResourceLocation skillId, int page) {
        // On this path the viewing player is also the storage owner.
        this(id, inv, inv.player, resolveInstance(inv.player, skillId), page);
    }

    public TrueHeroBannerMenu(int id, Inventory inv, LivingEntity storageOwner, ManasSkillInstance instance, int page) {
        super(NightmareMenuTypes.TRUE_HERO_BANNER.get(), id);
        this.skill = instance.getSkill();
        this.instance = instance;
        this.player = inv.player;
        this.storageOwner = storageOwner;
        this.page = page;
        // Throws ClassCastException if the instance's skill is not a TrueHeroSkill.
        this.container = ((TrueHeroSkill) skill).getSpatialStorage(instance, storageOwner.registryAccess());
        // Paired with stopOpen in removed.
        this.container.startOpen(player);

        // Adding the inventory first gives it menu indices 0–35, so storage slots start at 36.
        addPlayerInventory(inv);
        addSpatialSlots();
    }

    private static ManasSkillInstance resolveInstance(Player player, ResourceLocation skillId) {
        // orElseThrow throws NoSuchElementException if the player lacks the skill, so the menu
        // cannot be built.
        return SkillAPI.getSkillsFrom(player).getSkill(skillId).orElseThrow();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ManasSkillInstance getInstance() {
        return instance;
    }

    public int getPage() {
        return page;
    }

    public int getSpatialContainerSize() {
        return container.getContainerSize();
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int i = 0; i < 3; i++) {
            for (int column = 0; column < 9; column++) {
                // column + row * 9 + 9 skips the hotbar's inventory indices 0–8; for example row
                // 2, column 4 maps to index 31.
                addSlot(new Slot(
                        playerInventory,
                        column + i * 9 + 9,
                        TrueHeroMemoryHelper.playerInventoryX(column),
                        TrueHeroMemoryHelper.playerInventoryY(i)
                ));
            }
        }

        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(
                    playerInventory,
                    i,
                    TrueHeroMemoryHelper.playerInventoryX(i),
                    TrueHeroMemoryHelper.playerHotbarY()
            ));
        }
    }

    private void addSpatialSlots() {
        // Example: a 60-slot container on page 2 starts at index 54 and gets min(27, 6) = 6 slots.
        // A page past the end makes the count negative, so no storage slots are added.
        int slotIndex = 27 * page;
        int slotsOnPage = Math.min(27, container.getContainerSize() - slotIndex);
        for (int n = 0; n < slotsOnPage; n++) {
            int col = n % 9;
            int row = n / 9;
            int x = TrueHeroMemoryHelper.spatialSlotX(col);
            int y = TrueHeroMemoryHelper.spatialSlotY(page, row);

            // This is the container index, not the menu slot index, captured so the anonymous slot
            // can tell whether it is one of the first nine.
            final int globalIndex = slotIndex + n;
            this.addSlot(new SpatialSlot(container, globalIndex, x, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Only memories can be placed by clicking or shift-clicking into storage.
                    return HeroicMemoryItem.isMemory(stack);
                }

                @Override
                public void set(ItemStack stack) {
                    // Healing works on a copy so the caller's stack is not modified; empty and
                    // non-memory stacks, such as when a slot is cleared, are stored unchanged.
                    if (!stack.isEmpty() && HeroicMemoryItem.isMemory(stack)) {
                        ItemStack healed = stack.copy();
                        TrueHeroMemoryHelper.healMemoryToFull(healed);
                        super.set(healed);
                        return;
                    }

                    super.set(stack);
                }

                @Override
                public void setChanged() {
                    super.setChanged();
                    // The first nine storage slots hold the active memories
                    if (globalIndex < 9
                            && TrueHeroBannerMenu.this.player instanceof ServerPlayer sp) {
                        // Only a server player triggers the sync; on the client this hook does
                        // nothing extra.
                        TrueHeroMemoryHelper.syncActiveMemoryBonuses(sp, TrueHeroBannerMenu.this.instance);
                    }
                }
            });
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 goes back a page and is ignored on the first page.
        if (id == 0 && page > 0) {
            // Saves this page's container before the neighbouring page is opened.
            removed(player);
            if (player instanceof ServerPlayer sp) {
                TrueHeroMenus.openBannerPage(sp, instance, page - 1);
            }
            // Also returns true on the client, predicting the server's page change.
            return true;
        }
        // The last page index is (size - 1) / 27: a 54-slot store gives 1, so only page 0 can go
        // forward, while 55 slots give 2. For size 0 Java's truncating division gives 0, so no
        // next page exists.
        if (id == 1 && page < (container.getContainerSize() - 1) / 27) {
            removed(player);
            if (player instanceof ServerPlayer sp) {
                TrueHeroMenus.openBannerPage(sp, instance, page + 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public void removed(Player player) {
        ((TrueHeroSkill) skill).saveContainer(instance, storageOwner, container);
        // Saving happens before stopOpen so the stored contents are written while the container is
        // still open.
        container.stopOpen(player);
        super.removed(player);
        if (player instanceof ServerPlayer sp) {
            TrueHeroMemoryHelper.syncActiveMemoryBonuses(sp, instance);
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only page 0 shows storage indices 0–8, and bonuses are resynced only when
        // activeSlotsChanged reports a difference.
        if (page == 0 && player instanceof ServerPlayer sp
                && TrueHeroMemoryHelper.activeSlotsChanged(instance, container)) {
            TrueHeroMemoryHelper.syncActiveMemoryBonuses(sp, instance);
        }
    }

    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack copy = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return copy;
        }

        ItemStack stack = slot.getItem();
        copy = stack.copy();
        // 36 is the 27 main inventory slots plus the 9 hotbar slots added first.
        int spatialStart = 36;
        // Example: a 60-slot container on page 2 gives spatialEnd = 36 + 6 = 42.
        int spatialEnd = spatialStart + Math.min(27, container.getContainerSize() - page * 27);

        if (index < spatialStart) {
            // Non-memory items are never shift-moved into storage.
            if (!HeroicMemoryItem.isMemory(stack)) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(stack, spatialStart, spatialEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < spatialEnd) {
            // Storage items go back into player slots, filled from the end because reverse is
            // true.
            if (!this.moveItemStackTo(stack, 0, spatialStart, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, spatialStart, spatialEnd, false)) {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared. Otherwise setChanged runs, which for one of the first
        // nine storage slots resyncs bonuses on the server.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return copy;
    }
}
