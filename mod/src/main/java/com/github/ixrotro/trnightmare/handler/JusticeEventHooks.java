package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.main.enchantment.JusticeEnchantment;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public class JusticeEventHooks {

    /**
     * Drives JusticeEnchantment's temporary engraving once per player per tick, after the player's
     * own tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        JusticeEnchantment.tickTemporaryEngraving(event.getEntity());
    }
}
