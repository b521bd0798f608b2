/*
 * Advances the temporary Justice engraving for each player at the end of every player tick, by
 * passing the player to JusticeEnchantment.tickTemporaryEngraving, which holds all the logic.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.main.enchantment.JusticeEnchantment;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public class EngravingEventHandler {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        JusticeEnchantment.tickTemporaryEngraving(player);
    }
}
