/*
 * Drives the Amatsumara Forge: a one-item target slot, the player inventory, and four synced
 * integers holding the library mask and the trigger, effect and modifier selections, where -1
 * means none. All button work happens on the server. A click either selects a module, buys the
 * first selected module not yet owned with inventory items, engraves a trigger, effect and
 * optional modifier onto the target, or strips engravings. The tag is the server's record of
 * ownership and is copied into the library DataSlot on each broadcastChanges, so owns() on the
 * client sees the synced bits.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;
import com.github.ixrotro.trnightmare.feature.amatsumara.forge.ForgeEngravings;
import com.github.ixrotro.trnightmare.feature.amatsumara.forge.ForgeModules;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side data of the Amatsumara Forge: the instance, the player's Forge Library bitmask
 * (synced to the client via a {@link DataSlot}), the three module-tier selections, the working
 * target slot and the player inventory. Owned modules are stored in the instance tag, not on a stack.
 */
public class AmatsumaraForgeMenu extends AbstractContainerMenu {
    /**
     * Bit n set means the module whose bit() is n has been forged. For example, owning bits 0 and
     * 3 gives a mask of 9.
     */
    public static final String TAG_LIBRARY = "ForgeLibrary";
    // clickMenuButton ids (modules use 100/200/300 + index)
    public static final int BUTTON_ENGRAVE = 1;
    public static final int BUTTON_FORGE = 2;
    public static final int BUTTON_STRIP_LAST = 3;
    public static final int BUTTON_STRIP_ALL = 4;
    /**
     * The modifier range is tested first, so this id clears the selection only while MODIFIERS has
     * fewer than 99 entries. With 100 or more entries, 399 would select index 99.
     */
    public static final int BUTTON_CLEAR_MODIFIER = 399;
    /**
     * Module buttons are base plus index. For example, 102 selects trigger index 2 if TRIGGERS has
     * at least three entries.
     */
    public static final int BUTTON_TRIGGER = 100;
    public static final int BUTTON_EFFECT = 200;
    public static final int BUTTON_MODIFIER = 300;

    // Target item slot position.
    public static final int ITEM_X = 14;
    public static final int ITEM_Y = 34;

    // Player inventory slot positions.
    public static final int INV_X = 56;
    public static final int INV_Y = 180;

    /**
     * The skill instance whose tag holds the library mask and which receives mastery for
     * engraving.
     */
    private final ManasSkillInstance instance;
    private final Player player;
    /**
     * Not saved anywhere; removed() hands its item back to the player when the menu closes.
     */
    private final SimpleContainer itemSlot = new SimpleContainer(1);

    /**
     * Standalone slots that exist only to sync these values to the client once they are registered
     * with addDataSlot.
     */
    private final DataSlot library = DataSlot.standalone();
    private final DataSlot selTrigger = DataSlot.standalone();
    private final DataSlot selEffect = DataSlot.standalone();
    private final DataSlot selModifier = DataSlot.standalone();

    /** Client-side constructor. */
    public AmatsumaraForgeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Ignores the buffer and takes the instance from the client's own skill storage.
        // orElseThrow fails if the client has no Amatsumara skill.
        this(id, inv, SkillAPI.getSkillsFrom(inv.player).getSkill(UltimateSkills.AMATSUMARA.get()).orElseThrow());
    }

    public AmatsumaraForgeMenu(int id, Inventory inv, ManasSkillInstance instance) {
        super(NightmareMenuTypes.AMATSUMARA_FORGE.get(), id);
        this.instance = instance;
        this.player = inv.player;

        // Target item slot (single, stack limit 1).
        this.addSlot(new Slot(this.itemSlot, 0, ITEM_X, ITEM_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return !stack.isEmpty() && stack.getMaxStackSize() == 1;
            }
        });
        // Player inventory and hotbar.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                this.addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            this.addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
        }

        // Both sides build the menu through this constructor, so the data slots are registered in
        // the same order, which is how synced values are matched.
        this.addDataSlot(this.library);
        this.addDataSlot(this.selTrigger);
        this.addDataSlot(this.selEffect);
        this.addDataSlot(this.selModifier);
        // -1 means nothing is selected; trigger(), effect() and modifier() turn any out-of-range
        // index into null.
        this.selTrigger.set(-1);
        this.selEffect.set(-1);
        this.selModifier.set(-1);
        this.library.set(this.mask());
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    private int mask() {
        return this.instance.getOrCreateTag().getInt(TAG_LIBRARY);
    }

    /**
     * Reads the synced DataSlot, so it works on the client. holds() reads the tag directly for
     * server-side checks.
     */
    public boolean owns(ForgeModules.Module module) {
        return (this.library.get() & (1 << module.bit())) != 0;
    }

    public int selectedTrigger() {
        return this.selTrigger.get();
    }

    public int selectedEffect() {
        return this.selEffect.get();
    }

    public int selectedModifier() {
        return this.selModifier.get();
    }

    public ItemStack targetItem() {
        return this.itemSlot.getItem(0);
    }

    public static int maxEngravings() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Falls back to 3 when the config or its Amatsumara section is missing.
        return root != null && root.Amatsumara != null ? root.Amatsumara.forgeMaxEngravings : 3;
    }

    @Override
    public void broadcastChanges() {
        // Refreshed from the tag before every sync, so library changes made outside this menu
        // still reach the client.
        if (!this.player.level().isClientSide()) {
            this.library.set(this.mask());
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Returns the target item to the player so it is not lost when the menu closes.
        this.clearContainer(player, this.itemSlot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack empty = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return empty;
        }
        ItemStack stack = slot.getItem();
        empty = stack.copy();
        if (index == 0) {
            if (!this.moveItemStackTo(stack, 1, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (this.slots.get(0).mayPlace(stack) && !this.slots.get(0).hasItem()) {
            this.slots.get(0).setByPlayer(stack.split(1));
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return empty;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server acts on buttons; on the client every id returns false.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Id -1 switches to the Storage menu, passing page 0.
        if (id == -1) {
            // Back to the Storage menu.
            AmatsumaraMenus.openStorage(serverPlayer, this.instance, 0);
            return true;
        }
        if (id >= BUTTON_TRIGGER && id < BUTTON_TRIGGER + ForgeModules.TRIGGERS.size()) {
            this.selTrigger.set(id - BUTTON_TRIGGER);
            return true;
        }
        if (id >= BUTTON_EFFECT && id < BUTTON_EFFECT + ForgeModules.EFFECTS.size()) {
            this.selEffect.set(id - BUTTON_EFFECT);
            return true;
        }
        if (id >= BUTTON_MODIFIER && id < BUTTON_MODIFIER + ForgeModules.MODIFIERS.size()) {
            this.selModifier.set(id - BUTTON_MODIFIER);
            return true;
        }
        if (id == BUTTON_CLEAR_MODIFIER) {
            this.selModifier.set(-1);
            return true;
        }
        // The actions report their own outcome in chat, so a handled id returns true even when the
        // action fails.
        switch (id) {
            case BUTTON_ENGRAVE -> this.engrave(serverPlayer);
            case BUTTON_FORGE -> this.forge(serverPlayer);
            case BUTTON_STRIP_LAST -> this.strip(serverPlayer, false);
            case BUTTON_STRIP_ALL -> this.strip(serverPlayer, true);
            default -> {
                return false;
            }
        }
        return true;
    }

    private ForgeModules.Module trigger() {
        int i = this.selTrigger.get();
        return i >= 0 && i < ForgeModules.TRIGGERS.size() ? ForgeModules.TRIGGERS.get(i) : null;
    }

    private ForgeModules.Module effect() {
        int i = this.selEffect.get();
        return i >= 0 && i < ForgeModules.EFFECTS.size() ? ForgeModules.EFFECTS.get(i) : null;
    }

    private ForgeModules.Module modifier() {
        int i = this.selModifier.get();
        return i >= 0 && i < ForgeModules.MODIFIERS.size() ? ForgeModules.MODIFIERS.get(i) : null;
    }

    private static void say(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }

    /** An empty selection, or one already forged into the library, counts as held. */
    private boolean holds(ForgeModules.Module module) {
        return module == null || (this.mask() & (1 << module.bit())) != 0;
    }

    /**
     * The checks run in order: item present, trigger and effect chosen, every chosen module
     * forged, trigger and effect compatible, then room for one more engraving. A missing modifier
     * is passed as an empty id. Each successful engraving adds a mastery point.
     */
    private void engrave(ServerPlayer player) {
        ItemStack target = this.itemSlot.getItem(0);
        ForgeModules.Module trigger = this.trigger();
        ForgeModules.Module effect = this.effect();
        ForgeModules.Module modifier = this.modifier();
        if (target.isEmpty()) {
            say(player, "trnightmare.forge.need_item", ChatFormatting.RED);
            return;
        }
        if (trigger == null || effect == null) {
            say(player, "trnightmare.forge.need_modules", ChatFormatting.RED);
            return;
        }
        if (!this.holds(trigger) || !this.holds(effect) || !this.holds(modifier)) {
            say(player, "trnightmare.forge.need_forged", ChatFormatting.RED);
            return;
        }
        if (!ForgeModules.compatible(trigger, effect)) {
            say(player, "trnightmare.forge.incompatible", ChatFormatting.RED);
            return;
        }
        // A false result from add is reported with the "full" message and the current maximum.
        if (!ForgeEngravings.add(target, trigger.id(), effect.id(), modifier == null ? "" : modifier.id(), maxEngravings())) {
            say(player, "trnightmare.forge.full", ChatFormatting.RED, maxEngravings());
            return;
        }
        this.itemSlot.setChanged();
        this.instance.addMasteryPoint(player);
        say(player, "trnightmare.forge.engraved", ChatFormatting.GOLD);
    }

    /**
     * Goes through trigger, effect and modifier in that order and buys only the first module not
     * yet held. So if all three are unowned, forging them takes three clicks.
     */
    private void forge(ServerPlayer player) {
        ForgeModules.Module[] chosen = {this.trigger(), this.effect(), this.modifier()};
        for (ForgeModules.Module module : chosen) {
            if (module == null || this.holds(module)) {
                continue;
            }
            if (!pay(player, module)) {
                say(player, "trnightmare.forge.cannot_afford", ChatFormatting.RED,
                        module.costCount(), module.costItem().getDescription());
                return;
            }
            // Sets the module's bit in the tag, marks both the instance and the storage dirty, and
            // pushes the new mask to the DataSlot at once instead of waiting for the next
            // broadcast.
            this.instance.getOrCreateTag().putInt(TAG_LIBRARY, this.mask() | (1 << module.bit()));
            this.instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            this.library.set(this.mask());
            say(player, "trnightmare.forge.forged", ChatFormatting.GOLD, Component.translatable(module.nameKey()));
            return;
        }
        say(player, "trnightmare.forge.nothing_to_forge", ChatFormatting.GRAY);
    }

    /**
     * The first pass only counts, so nothing is taken unless the total is enough. The second takes
     * from the lowest inventory index upward. For a cost of 5 with 3 items in slot 2 and 4 in slot
     * 10, it takes 3 and then 2, leaving 2.
     */
    private static boolean pay(ServerPlayer player, ForgeModules.Module module) {
        Inventory inv = player.getInventory();
        int have = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(module.costItem())) {
                have += stack.getCount();
            }
        }
        if (have < module.costCount()) {
            return false;
        }
        int left = module.costCount();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(module.costItem())) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        inv.setChanged();
        return true;
    }

    /**
     * Strips the last engraving or all of them. When ForgeEngravings reports no change, no message
     * is shown.
     */
    private void strip(ServerPlayer player, boolean all) {
        ItemStack target = this.itemSlot.getItem(0);
        if (target.isEmpty()) {
            say(player, "trnightmare.forge.need_item", ChatFormatting.RED);
            return;
        }
        boolean ok = all ? ForgeEngravings.clear(target) : ForgeEngravings.removeLast(target);
        if (ok) {
            this.itemSlot.setChanged();
            say(player, "trnightmare.forge.stripped", ChatFormatting.GRAY);
        }
    }
}
