package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks {@link TrueDragonGrief} after each server tick by delegating to its
 * static {@code tick(MinecraftServer)}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TrueDragonGriefHandler {

    private TrueDragonGriefHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once after every server tick on the server side, with no checks of its own.
        TrueDragonGrief.tick(event.getServer());
    }
}
