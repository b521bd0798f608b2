/*
 * Shows one page of an item store kept on a skill instance, holding up to 27 slots plus the
 * player's inventory and hotbar. On the server, open picks the active kind and whether the Melammu
 * vault is open, loads the container, clamps the page, and sends these settings through
 * writeOpenBuffer. The client constructor reads the settings back in the same order and builds an
 * empty container of the same size. Page turns and kind switches never change this menu: they save
 * its container and open a new menu, setting reopening so that removed saves without the final
 * close cleanup. Slot order is visible storage first, then 27 inventory slots, then 9 hotbar
 * slots, and quickMoveStack relies on that order.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshKingHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.menu.slot.SpatialSlot;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Three-row page of Gilgamesh's Storehouse. Deposited items are filtered by the active storage kind,
 * or, at King of Uruk with the Melammu vault open, to Melammu weapons only. Slots are
 * {@link io.github.manasmods.tensura.menu.slot.SpatialSlot}s over a {@link SpatialStorageContainer}.
 */
public class GilgameshStorehouseMenu extends AbstractContainerMenu {
    /**
     * Button ids 0 and 1 turn pages. Kind tabs use KIND_BUTTON_BASE plus the tab's index in
     * getKinds.
     */
    public static final int PAGE_PREV_BUTTON = 0;
    public static final int PAGE_NEXT_BUTTON = 1;
    public static final int KIND_BUTTON_BASE = 10;
    /**
     * Three rows of nine slots.
     */
    public static final int SLOTS_PER_PAGE = 27;
    public static final int STORAGE_X = 18;
    public static final int STORAGE_Y = 58;
    public static final int PLAYER_INV_X = 18;
    public static final int PLAYER_INV_Y = 148;
    public static final int HOTBAR_Y = 206;

    private final ResourceLocation skillId;
    @Nullable
    private final ManasSkillInstance instance;
    private final Player player;
    private final LivingEntity storageOwner;
    private final GilgameshTier tier;
    private final GilgameshStorehouseHelper.Kind kind;
    private final boolean melammuOpen;
    private final int page;
    private final SpatialStorageContainer container;
    /**
     * Set just before the menu reopens itself, so the removed call that follows does not count as
     * the player closing the store.
     */
    private boolean reopening;

    /**
     * Client side. The reads must match the write order in writeOpenBuffer. The storage owner is
     * assumed to be the local player. The instance is looked up locally and may be null.
     */
    public GilgameshStorehouseMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        super(NightmareMenuTypes.GILGAMESH_STOREHOUSE.get(), containerId);
        this.skillId = buffer.readResourceLocation();
        int requestedPage = buffer.readInt();
        this.tier = buffer.readEnum(GilgameshTier.class);
        this.kind = buffer.readEnum(GilgameshStorehouseHelper.Kind.class);
        this.melammuOpen = buffer.readBoolean();
        int containerSize = buffer.readInt();
        int maxStackSize = buffer.readInt();

        this.player = inventory.player;
        this.storageOwner = inventory.player;
        this.instance = resolveInstance(inventory.player, this.skillId);
        this.container = new SpatialStorageContainer(containerSize, maxStackSize);
        // The page is clamped again against the size that was received.
        this.page = clampPage(requestedPage, containerSize);
        this.container.startOpen(this.player);

        addStorageSlots();
        addPlayerInventory(inventory);
        addHotbar(inventory);
    }

    /**
     * Server side. The Melammu flag and the kind are worked out again from the instance, and the
     * container is loaded fresh from it.
     */
    public GilgameshStorehouseMenu(int containerId, Inventory inventory, LivingEntity storageOwner,
            ManasSkillInstance instance, int requestedPage, GilgameshTier tier) {
        super(NightmareMenuTypes.GILGAMESH_STOREHOUSE.get(), containerId);
        this.skillId = instance.getSkillId();
        this.player = inventory.player;
        this.storageOwner = storageOwner;
        this.instance = instance;
        this.tier = tier;
        // The Melammu vault can only count as open at the King of Uruk tier.
        this.melammuOpen = tier == GilgameshTier.KING_OF_URUK && GilgameshKingHelper.isMelammuOpen(instance);
        this.kind = GilgameshStorehouseHelper.activeKind(instance, tier);
        this.container = createContainer(storageOwner, instance, tier, this.kind, this.melammuOpen);
        this.page = clampPage(requestedPage, this.container.getContainerSize());
        this.container.startOpen(this.player);

        addStorageSlots();
        addPlayerInventory(inventory);
        addHotbar(inventory);
    }

    /** Opens the storehouse for the tier's active kind and plays the open sound. */
    public static void open(ServerPlayer player, LivingEntity storageOwner, ManasSkillInstance instance,
            GilgameshTier tier, int requestedPage) {
        open(player, storageOwner, instance, tier, requestedPage, true);
    }

    /**
     * The container built here is used only to clamp the page and to fill the buffer. The new menu
     * loads its own container.
     */
    private static void open(ServerPlayer player, LivingEntity storageOwner, ManasSkillInstance instance,
            GilgameshTier tier, int requestedPage, boolean playOpenSound) {
        GilgameshStorehouseHelper.Kind kind = GilgameshStorehouseHelper.activeKind(instance, tier);
        boolean melammuOpen = tier == GilgameshTier.KING_OF_URUK && GilgameshKingHelper.isMelammuOpen(instance);
        SpatialStorageContainer container = createContainer(storageOwner, instance, tier, kind, melammuOpen);
        int page = clampPage(requestedPage, container.getContainerSize());
        // The title is the Melammu vault title while that vault is open, and the tier's storehouse
        // title otherwise.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((containerId, inventory, opening) -> {
            return new GilgameshStorehouseMenu(containerId, inventory, storageOwner, instance, page, tier);
        }, melammuOpen ? Component.translatable("trnightmare.menu.gilgamesh.melammu_vault")
                : GilgameshSkillCore.storehouseTitle(tier)), buf -> writeOpenBuffer(buf, instance.getSkillId(),
                page, tier, kind, melammuOpen, container));
        // Page turns and kind switches pass false, so the sound plays only when the store is first
        // opened.
        if (playOpenSound) {
            player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), TensuraSkill.ABILITY_SOUND, 0.75F, 1.0F);
        }
    }

    /**
     * Writes, in this order: skill id, page, tier, kind, Melammu flag, container size and max
     * stack size.
     */
    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation skillId, int page,
            GilgameshTier tier, GilgameshStorehouseHelper.Kind kind, boolean melammuOpen,
            SpatialStorageContainer container) {
        buf.writeResourceLocation(skillId);
        buf.writeInt(page);
        buf.writeEnum(tier);
        buf.writeEnum(kind);
        buf.writeBoolean(melammuOpen);
        buf.writeInt(container.getContainerSize());
        buf.writeInt(container.getMaxStackSize());
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == PAGE_PREV_BUTTON) {
            // Refused on the first page. On the server, the current page is saved before the menu
            // reopens at the page before it.
            if (this.page <= 0) {
                return false;
            }
            if (player instanceof ServerPlayer serverPlayer && this.instance != null) {
                this.reopening = true;
                persistCurrentContainer(false);
                open(serverPlayer, this.storageOwner, this.instance, this.tier, this.page - 1, false);
            }
            // Returns true on the client too, so the click still counts there.
            return true;
        }
        if (buttonId == PAGE_NEXT_BUTTON) {
            // For example, a 60-slot container has 3 pages, so next is refused on page 2.
            if (this.page >= getPageCount() - 1) {
                return false;
            }
            if (player instanceof ServerPlayer serverPlayer && this.instance != null) {
                this.reopening = true;
                persistCurrentContainer(false);
                open(serverPlayer, this.storageOwner, this.instance, this.tier, this.page + 1, false);
            }
            return true;
        }

        // For example, button 12 selects kind index 2. Kind tabs are refused while the Melammu
        // vault is open.
        int targetKindIndex = buttonId - KIND_BUTTON_BASE;
        GilgameshStorehouseHelper.Kind[] kinds = getKinds();
        if (this.melammuOpen || targetKindIndex < 0 || targetKindIndex >= kinds.length) {
            return false;
        }
        // Choosing the current kind does nothing but still succeeds.
        if (targetKindIndex == getCurrentKindIndex()) {
            return true;
        }
        // Saves the open kind's items first, then stores the new kind index on the instance and
        // marks both the instance and the owner's skill storage dirty before reopening at page 0.
        if (player instanceof ServerPlayer serverPlayer && this.instance != null) {
            this.reopening = true;
            persistCurrentContainer(false);
            this.instance.getOrCreateTag().putInt("trnightmare_storehouse_kind", targetKindIndex);
            this.instance.markDirty();
            SkillAPI.getSkillsFrom(this.storageOwner).markDirty();
            open(serverPlayer, this.storageOwner, this.instance, this.tier, 0, false);
        }
        return true;
    }

    @Override
    public void removed(Player player) {
        // A real close passes closing = true. A reopen passes false, which skips clearing the
        // Melammu open state.
        persistCurrentContainer(!this.reopening);
        this.container.stopOpen(player);
        super.removed(player);
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack copied = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack current = slot.getItem();
        copied = current.copy();

        // Indices follow slot order. With 10 visible storage slots, storage is 0–9, inventory is
        // 10–36 and hotbar is 37–45.
        int storageEnd = getVisibleStorageSlots();
        int inventoryStart = storageEnd;
        int inventoryEnd = inventoryStart + 27;
        int hotbarEnd = inventoryEnd + 9;

        // Items from storage go into the player's slots, filled from the hotbar end first because
        // the reverse flag is true.
        if (index < storageEnd) {
            if (!this.moveItemStackTo(current, inventoryStart, hotbarEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!isAllowedStorageItem(current)) {
            if (index < inventoryEnd) {
                if (!this.moveItemStackTo(current, inventoryEnd, hotbarEnd, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(current, inventoryStart, inventoryEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(current, 0, storageEnd, false)) {
            if (index < inventoryEnd) {
                if (!this.moveItemStackTo(current, inventoryEnd, hotbarEnd, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(current, inventoryStart, inventoryEnd, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied slot is cleared outright. A partly moved stack only marks the slot changed.
        if (current.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, current);
        return copied;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageCount() {
        return pageCount(this.container.getContainerSize());
    }

    public int getSpatialContainerSize() {
        return this.container.getContainerSize();
    }

    public int getVisibleStorageSlots() {
        // Slots left on this page, clamped to between 0 and 27. For example, a 60-slot store gives
        // 27 on page 0 and 60 − 54 = 6 on page 2.
        return Math.max(0, Math.min(this.container.getContainerSize() - (this.page * SLOTS_PER_PAGE), SLOTS_PER_PAGE));
    }

    /**
     * Counts every slot on every page, not just the visible ones.
     */
    public int getFilledSlots() {
        int filled = 0;
        for (int i = 0; i < this.container.getContainerSize(); i++) {
            if (!this.container.getItem(i).isEmpty()) {
                filled++;
            }
        }
        return filled;
    }

    public GilgameshTier getTier() {
        return this.tier;
    }

    public GilgameshStorehouseHelper.Kind getKind() {
        return this.kind;
    }

    public GilgameshStorehouseHelper.Kind[] getKinds() {
        return GilgameshStorehouseHelper.kindsFor(this.tier);
    }

    /**
     * Falls back to 0 if the kind is not among the tier's kinds.
     */
    public int getCurrentKindIndex() {
        GilgameshStorehouseHelper.Kind[] kinds = getKinds();
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == this.kind) {
                return i;
            }
        }
        return 0;
    }

    public boolean isMelammuOpen() {
        return this.melammuOpen;
    }

    public Component getCurrentKindLabel() {
        return this.melammuOpen ? Component.translatable("trnightmare.menu.gilgamesh.tab.melammu") : getTabLabel(this.kind);
    }

    public Component getTabLabel(GilgameshStorehouseHelper.Kind kind) {
        return Component.translatable("trnightmare.menu.gilgamesh.tab." + kind.name().toLowerCase(Locale.ROOT));
    }

    public Component getKindTooltip(GilgameshStorehouseHelper.Kind kind) {
        return Component.translatable("trnightmare.skill.gilgamesh.storehouse." + kind.name().toLowerCase(Locale.ROOT));
    }

    public Component getAcceptedItemsLabel() {
        if (this.melammuOpen) {
            return Component.translatable("trnightmare.menu.gilgamesh.storehouse.accepts.melammu");
        }
        return switch (this.kind) {
            case WEAPONS -> Component.translatable("trnightmare.menu.gilgamesh.storehouse.accepts.weapons");
            case SHIELDS -> Component.translatable("trnightmare.menu.gilgamesh.storehouse.accepts.shields");
            case STAFFS -> Component.translatable("trnightmare.menu.gilgamesh.storehouse.accepts.staffs");
        };
    }

    public Component getInfoHint() {
        return Component.translatable(this.melammuOpen
                ? "trnightmare.menu.gilgamesh.storehouse.melammu_hint"
                : "trnightmare.menu.gilgamesh.storehouse.gate_hint");
    }

    private void addStorageSlots() {
        // Page p starts at container index p × 27. Slots are laid out on an 18-pixel grid starting
        // at STORAGE_X and STORAGE_Y, and the loop stops early on a short last page.
        int slotIndex = this.page * SLOTS_PER_PAGE;
        int remaining = getVisibleStorageSlots();
        for (int row = 0; row < 3 && remaining > 0; row++) {
            for (int col = 0; col < 9 && remaining > 0; col++) {
                // Adds this menu's item filter on top of the slot's own placement check.
                this.addSlot(new SpatialSlot(this.container, slotIndex, STORAGE_X + col * 18, STORAGE_Y + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return isAllowedStorageItem(stack) && super.mayPlace(stack);
                    }
                });
                slotIndex++;
                remaining--;
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the main inventory, skipping the 0–8 hotbar.
                this.addSlot(new Slot(inventory, col + (row * 9) + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
    }

    private void addHotbar(Inventory inventory) {
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, PLAYER_INV_X + col * 18, HOTBAR_Y));
        }
    }

    /**
     * In the Melammu vault only Melammu weapons are allowed. Otherwise, the check depends on the
     * active kind and tier.
     */
    private boolean isAllowedStorageItem(ItemStack stack) {
        if (this.melammuOpen) {
            return GilgameshKingHelper.isMelammuWeapon(stack);
        }
        return GilgameshStorehouseHelper.isWeaponLike(stack, this.kind, this.tier);
    }

    private void persistCurrentContainer(boolean closing) {
        // Nothing is saved on the client or when the skill instance could not be found.
        if (this.player.level().isClientSide() || this.instance == null) {
            return;
        }
        if (this.melammuOpen) {
            // Before saving, any non-Melammu item is taken out of the vault and given back to the
            // owner. The open flag is cleared only when the store is really closed.
            for (ItemStack invalid : sanitizeMelammuAndExtractInvalid()) {
                returnInvalidItem(invalid);
            }
            GilgameshKingHelper.saveMelammuStorage(this.instance, this.container, this.storageOwner.registryAccess());
            if (closing) {
                GilgameshKingHelper.clearMelammuOpen(this.instance);
            }
            return;
        }
        // The container is saved under the tier and kind that were used to open it.
        GilgameshSkillCore.saveStorehouse(this.instance, this.storageOwner, this.container, this.tier, this.kind);
    }

    private List<ItemStack> sanitizeMelammuAndExtractInvalid() {
        List<ItemStack> invalid = new ArrayList<>();
        for (int i = 0; i < this.container.getContainerSize(); i++) {
            ItemStack stack = this.container.getItem(i);
            if (stack.isEmpty() || GilgameshKingHelper.isMelammuWeapon(stack)) {
                continue;
            }
            // A copy is returned so the item survives after its slot is emptied.
            invalid.add(stack.copy());
            this.container.setItem(i, ItemStack.EMPTY);
        }
        return invalid;
    }

    private void returnInvalidItem(ItemStack invalid) {
        // A player owner gets the item back in their inventory, or dropped if it does not fit. Any
        // other entity spawns it at its location.
        if (this.storageOwner instanceof Player ownerPlayer) {
            if (!ownerPlayer.addItem(invalid)) {
                ownerPlayer.drop(invalid, false);
            }
            return;
        }
        this.storageOwner.spawnAtLocation(invalid);
    }

    private static SpatialStorageContainer createContainer(LivingEntity storageOwner, ManasSkillInstance instance,
            GilgameshTier tier, GilgameshStorehouseHelper.Kind kind, boolean melammuOpen) {
        // Loads the Melammu vault while it is open, and the storage for the given tier and kind
        // otherwise.
        if (melammuOpen) {
            return GilgameshKingHelper.loadMelammuStorage(instance, storageOwner.registryAccess());
        }
        return GilgameshStorehouseHelper.load(instance, storageOwner.registryAccess(), tier, kind);
    }

    private static int clampPage(int requestedPage, int containerSize) {
        int maxPage = Math.max(0, pageCount(containerSize) - 1);
        // For example, asking for page 5 of a 30-slot store gives page 1, since that store has 2
        // pages. A negative page gives 0.
        return Math.max(0, Math.min(requestedPage, maxPage));
    }

    private static int pageCount(int containerSize) {
        // Rounds up and never returns less than 1. Size 0 gives 1, size 27 gives 1, and size 28
        // gives 2.
        return Math.max(1, (containerSize + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE);
    }

    @Nullable
    private static ManasSkillInstance resolveInstance(Player player, ResourceLocation skillId) {
        // Returns null if the player does not have the skill, and then the page and kind handlers
        // leave the menu as it is.
        return SkillAPI.getSkillsFrom(player).getSkill(skillId).orElse(null);
    }
}
