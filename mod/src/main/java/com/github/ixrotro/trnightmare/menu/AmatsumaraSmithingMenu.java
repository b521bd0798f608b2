package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraEpHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.menu.SmithingBenchMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Tensura {@link SmithingBenchMenu} bound to an Amatsumara instance.
 *
 * <p>{@link #broadcastChanges} polls the result slot and, when it holds an item, swaps its stack
 * for the version with the Amatsumara craft EP bonus applied.
 */
public class AmatsumaraSmithingMenu extends SmithingBenchMenu {
    /** Tensura's smithing-bench result slot index in the menu's slot list. */
    private static final int RESULT_SLOT_INDEX = 36;

    private final ManasSkillInstance instance;

    public AmatsumaraSmithingMenu(int i, Inventory inventory, ContainerLevelAccess access, ManasSkillInstance instance) {
        super(i, inventory, access);
        this.instance = instance;
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    /**
     * Valid as long as the player is alive; no block position is checked.
     */
    @Override
    public boolean stillValid(Player player) {
        // No distance or block check, so the menu stays open wherever the player moves.
        return player.isAlive();
    }

    /**
     * After the normal broadcast, replaces the result slot's item with the Amatsumara EP-bonus
     * variant when the two differ.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The EP bonus is applied on the server only, and the slot change then syncs to the
        // client.
        if (level.isClientSide()) return;
        // Guards against a slot list shorter than the expected layout.
        if (slots.size() <= RESULT_SLOT_INDEX) return;
        Slot result = slots.get(RESULT_SLOT_INDEX);
        ItemStack current = result.getItem();
        if (current.isEmpty()) return;
        // Works on a copy so the live result stack is not changed unless it differs.
        ItemStack enriched = AmatsumaraEpHelper.applyCraftEpBonus(this.level, current.copy());
        // Only replaces the stack when the bonus changed it, so each broadcast does not re-set an
        // identical stack.
        if (!ItemStack.matches(current, enriched)) {
            result.set(enriched);
        }
    }
}
