/*
 * Runs NihilisticBanishMagic once per server tick: after each server tick finishes, the Post-phase
 * listener hands the running server to NihilisticBanishMagic.tickAll.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.nihile.NihilisticBanishMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class NihilisticBanishHandler {

    private NihilisticBanishHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        NihilisticBanishMagic.tickAll(event.getServer());
    }

}
