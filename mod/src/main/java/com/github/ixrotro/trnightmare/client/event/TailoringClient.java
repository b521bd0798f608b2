/*
 * When a sneaking player right-clicks with shears and an armour slot holds a piece that
 * Tailoring.tailorable accepts, this opens the tailoring screen on the client. It then cancels the
 * interaction with a SUCCESS result.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.screen.TailoringScreen;
import com.github.ixrotro.trnightmare.gear.Tailoring;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShearsItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client half of the tailoring loop: shift + shears while wearing a tailorable armour piece opens the
 * {@link TailoringScreen}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TailoringClient {

    private static final EquipmentSlot[] SLOTS =
            { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    private TailoringClient() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        // The event fires on both sides; on the server every check after the first fails and the
        // event passes through untouched.
        if (event.getLevel().isClientSide() && player.isShiftKeyDown()
                && event.getItemStack().getItem() instanceof ShearsItem && wearsTailorable(player)) {
            Minecraft.getInstance().setScreen(new TailoringScreen());
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    private static boolean wearsTailorable(Player player) {
        // Checks the head, chest, legs and feet slots in order and stops at the first tailorable
        // piece.
        for (EquipmentSlot slot : SLOTS) {
            if (Tailoring.tailorable(player.getItemBySlot(slot))) return true;
        }
        return false;
    }
}
