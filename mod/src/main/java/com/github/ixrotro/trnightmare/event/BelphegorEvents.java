package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

/**
 * Wires Belphegor into the vanilla sleep system via NeoForge bus events.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BelphegorEvents {

    private BelphegorEvents() {}

    /** A server player wakes up from a bed; handled by {@link BelphegorHelper#onBedWake}. */
    @SubscribeEvent
    public static void onWake(PlayerWakeUpEvent event) {
        // Client-side wakeups are ignored; only server players reach the helper.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BelphegorHelper.onBedWake(player);
    }
}
