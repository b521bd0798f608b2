package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.main.enchantment.JusticeEnchantment;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class JusticeEventHooks {

    /**
     * Not subscribed: EngravingEventHandler already drives JusticeEnchantment's temporary engraving
     * once per player per tick, and a second subscriber would count it down twice.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        JusticeEnchantment.tickTemporaryEngraving(event.getEntity());
    }
}
