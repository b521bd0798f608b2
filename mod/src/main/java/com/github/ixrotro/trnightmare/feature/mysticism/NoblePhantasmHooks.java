package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server safety net: expires timed Phantasm stacks, blocks tossing them and pulls them
 * out of any open container other than the player inventory and Spatial Storage.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NoblePhantasmHooks {
    private NoblePhantasmHooks() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Reclaiming runs every tick; the rest runs once every 20 ticks.
        reclaimNonSkillStoragePhantasms(player);
        if (player.tickCount % 20 != 0) return;
        // Expiry runs before recordAll, so an expired stack is recorded through recordStack and
        // removed before the inventory-wide pass.
        NoblePhantasmHelper.tickExpiry(player);
        NoblePhantasmCombatHooks.tickPassives(player);
        NoblePhantasmHelper.recordAll(player);
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (NoblePhantasmHelper.isPhantasmStack(stack)) {
            event.setCanceled(true);
            event.getPlayer().getInventory().add(stack.copy());
        }
    }

    /**
     * Moves any Phantasm out of open containers other than the player inventory and
     * Spatial Storage. If the inventory is full, the stack stays where it is.
     */
    private static void reclaimNonSkillStoragePhantasms(Player player) {
        // The player inventory and Spatial Storage slots are left alone.
        if (player.level().isClientSide() || player.containerMenu == null) return;
        for (Slot slot : player.containerMenu.slots) {
            if (slot.container == player.getInventory() || slot.container instanceof SpatialStorageContainer) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (!NoblePhantasmHelper.isPhantasmStack(stack)) continue;
            if (player.getInventory().getFreeSlot() == -1
                    && player.getInventory().getSlotWithRemainingSpace(stack) == -1) continue;

            // addItem receives a copy so the slot's own stack is not altered; the slot is cleared
            // only when addItem reports success.
            ItemStack moved = stack.copy();
            if (player.addItem(moved)) {
                slot.set(ItemStack.EMPTY);
                slot.setChanged();
            }
        }
    }

}
