package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.BrilliantFlameMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.CrimsonLotusMagic;
import com.github.ixrotro.trnightmare.ability.magic.water.HatefulShiverMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.WindReapingEdgeMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-tick driver for the spirit magics
 * ({@link HatefulShiverMagic Hateful Shiver},
 * {@link BrilliantFlameMagic Brilliant Flame},
 * {@link CrimsonLotusMagic Crimson Lotus}, {@link WindReapingEdgeMagic Wind-Reaping Edge}).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpiritMagicHandler {
    private SpiritMagicHandler() { }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // All four magics tick once after each server tick, always in this order, and each
        // receives the whole server rather than one level.
        HatefulShiverMagic.tickAll(event.getServer());
        BrilliantFlameMagic.tickAll(event.getServer());
        CrimsonLotusMagic.tickAll(event.getServer());
        WindReapingEdgeMagic.tickAll(event.getServer());
    }
}
