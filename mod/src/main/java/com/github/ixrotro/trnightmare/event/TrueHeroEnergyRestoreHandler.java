package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Runs the pending True Hero Memory restore on the server during the first
 * ticks of a living entity's life.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TrueHeroEnergyRestoreHandler {

    private TrueHeroEnergyRestoreHandler() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide()) return;
        // tickCount above 40 stops further attempts, so the restore is tried only during ticks
        // 0..40 of the entity's life, and only on the server.
        if (living.tickCount > 40) return; // only within the first 40 ticks
        TrueHeroMemoryHelper.tickPendingRestore(living);
    }
}
