/*
 * Builds a paged inventory menu over the spatial storage kept by a HeroBannerBlessingSkill
 * instance. It shows the player's 36 inventory slots, then up to 27 storage slots for the current
 * page. Storage slots take only heroic memory items and heal each placed memory to full. The first
 * nine storage slots count as active memories, and changes there call
 * HeroBannerMemoryHelper.syncActiveMemoryBonuses on the server. Page buttons save and close this
 * menu before HeroBannerMenus opens the next page. removed also writes the container back to the
 * skill instance and syncs the bonuses again.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.laguna.HeroBannerBlessingSkill;
import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMemoryHelper;
import com.github.ixrotro.trnightmare.feature.herobanner.HeroBannerMenus;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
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

public class HeroBannerBlessingMenu extends AbstractContainerMenu {
    /**
     * The constructor and removed cast this to HeroBannerBlessingSkill, so any other skill fails
     * with a ClassCastException.
     */
    private final ManasSkill skill;
    private final ManasSkillInstance instance;
    private final Player player;
    /**
     * The entity whose registry access loads the storage and which is passed to saveContainer; the
     * five-argument constructor lets it differ from the viewing player.
     */
    private final LivingEntity storageOwner;
    /**
     * A zero-based page; each page covers 27 consecutive storage indices.
     */
    private final int page;
    private final SpatialStorageContainer container;

    public HeroBannerBlessingMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The buffer holds the skill id, then the page int.
        this(id, inv, buf.readResourceLocation(), buf.readInt());
    }

    public HeroBannerBlessingMenu(int id, Inventory inv, ResourceLocation skillId, int page) {
        // In this path the viewing player also owns the storage.
        this(id, inv, inv.player, resolveInstance(inv.player, skillId), page);
    }

    public HeroBannerBlessingMenu(int id, Inventory inv, LivingEntity storageOwner, ManasSkillInstance instance, int page) {
        super(NightmareMenuTypes.HERO_BANNER_BLESSING.get(), id);
        this.skill = instance.getSkill();
        this.instance = instance;
        this.player = inv.player;
        this.storageOwner = storageOwner;
        this.page = page;
        this.container = ((HeroBannerBlessingSkill) skill)
                .getSpatialStorage(instance, storageOwner.registryAccess());
        this.container.startOpen(player);
        // This order fixes the slot indices: player inventory is 0–35 and storage slots start at
        // 36, which quickMoveStack relies on.
        addPlayerInventory(inv);
        addSpatialSlots();
    }

    private static ManasSkillInstance resolveInstance(Player player, ResourceLocation skillId) {
        // Throws NoSuchElementException if the player lacks the skill.
        return SkillAPI.getSkillsFrom(player).getSkill(skillId).orElseThrow();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    public int getPage() {
        return page;
    }

    public int getSpatialContainerSize() {
        return container.getContainerSize();
    }

    private void addPlayerInventory(Inventory playerInventory) {
        for (int i = 0; i < 3; i++) {
            for (int l = 0; l < 9; l++) {
                // Container indices 9–35 are the main inventory rows and get menu slots 0–26; the
                // hotbar (indices 0–8) follows as menu slots 27–35.
                this.addSlot(new Slot(playerInventory, l + i * 9 + 9, TrueHeroMemoryHelper.playerInventoryX(l), TrueHeroMemoryHelper.playerInventoryY(i)));
            }
        }
        for (int i = 0; i < 9; i++) {
            this.addSlot(new Slot(playerInventory, i, TrueHeroMemoryHelper.playerInventoryX(i), TrueHeroMemoryHelper.playerHotbarY()));
        }
    }

    private void addSpatialSlots() {
        int slotIndex = 27 * this.page;
        // For example, a container of 60 on page 2 gives a start of 54 and min(27, 6) = 6 slots; a
        // page past the end gives a negative count and adds no slots.
        int slotsOnPage = Math.min(27, container.getContainerSize() - slotIndex);
        for (int n = 0; n < slotsOnPage; n++) {
            int col = n % 9;
            int row = n / 9;
            int x = TrueHeroMemoryHelper.spatialSlotX(col);
            int y = TrueHeroMemoryHelper.spatialSlotY(this.page, row);
            // The slot addresses the whole container, so page 1 starts at storage index 27.
            int globalIndex = slotIndex + n;
            this.addSlot(new SpatialSlot(container, globalIndex, x, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return HeroicMemoryItem.isMemory(stack);
                }

                @Override
                public void set(ItemStack stack) {
                    if (!stack.isEmpty() && HeroicMemoryItem.isMemory(stack)) {
                        // The incoming stack is copied so the healing does not change the caller's
                        // stack; empty and non-memory stacks are stored unchanged.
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
                    // the first nine storage slots hold the active memories
                    if (globalIndex < 9 && HeroBannerBlessingMenu.this.player instanceof ServerPlayer sp) {
                        HeroBannerMemoryHelper.syncActiveMemoryBonuses(sp, HeroBannerBlessingMenu.this.instance);
                    }
                }
            });
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int i) {
        // Button 0 goes back a page and button 1 goes forward. The last page is (size - 1) / 27;
        // for a size of 60 that is 2, and for a size of 0 Java truncates -1/27 to 0.
        if (i == 0 && this.page > 0) {
            // removed is called here so the container is saved before the adjacent page is opened;
            // the client just returns true.
            this.removed(player);
            if (player instanceof ServerPlayer serverPlayer) {
                HeroBannerMenus.openBannerPage(serverPlayer, instance, this.page - 1);
            }
            return true;
        } else if (i == 1 && this.page < (this.container.getContainerSize() - 1) / 27) {
            this.removed(player);
            if (player instanceof ServerPlayer serverPlayer) {
                HeroBannerMenus.openBannerPage(serverPlayer, instance, this.page + 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public void removed(Player pPlayer) {
        ((HeroBannerBlessingSkill) skill).saveContainer(instance, storageOwner, container);
        container.stopOpen(pPlayer);
        super.removed(pPlayer);
        if (pPlayer instanceof ServerPlayer sp) {
            HeroBannerMemoryHelper.syncActiveMemoryBonuses(sp, instance);
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only page 0 shows active slots, and a sync happens only when the helper reports that
        // those slots changed.
        if (this.page == 0 && this.player instanceof ServerPlayer sp
                && HeroBannerMemoryHelper.activeSlotsChanged(this.instance, this.container)) {
            HeroBannerMemoryHelper.syncActiveMemoryBonuses(sp, this.instance);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player pPlayer, int index) {
        ItemStack copy = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return copy;
        }
        ItemStack stack = slot.getItem();
        copy = stack.copy();
        int spatialStart = 36;
        // This uses the same page count as addSpatialSlots; for a size of 60 on page 2 the range
        // is 36 to 42.
        int spatialEnd = spatialStart + Math.min(27, container.getContainerSize() - this.page * 27);
        if (index < spatialStart) {
            // From the player inventory, only memory items are moved into storage.
            if (!HeroicMemoryItem.isMemory(stack)) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(stack, spatialStart, spatialEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < spatialEnd) {
            // Storage items go back to the player inventory starting from the end, so the hotbar
            // (menu slots 27–35) fills first.
            if (!this.moveItemStackTo(stack, 0, spatialStart, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (!this.moveItemStackTo(stack, spatialStart, spatialEnd, false)) {
                return ItemStack.EMPTY;
            }
        }
        // An emptied source slot is cleared; otherwise setChanged runs, which on storage slots can
        // trigger the active-memory sync.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // A non-empty copy tells the caller that a move happened.
        return copy;
    }
}
