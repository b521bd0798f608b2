package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.StagedBoss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Enters a pending boss stage a few ticks after the boss has spawned, as long as it is still alive.
 *
 * The stage is stored in the entity's persistent data and consumed exactly once (the marker is cleared before
 * entering, so it can't be entered twice).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class StagedBossHandler {

    private StagedBossHandler() {}

    /** Settle ticks after spawn before reading the pending stage. */
    private static final int SETTLE_TICKS = 3;

    /**
     * Runs each tick for every entity; only server-side StagedBoss instances get past the first
     * check.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof StagedBoss boss) || entity.level().isClientSide()) return;
        // Let the boss settle before reading the pending stage.
        if (entity.tickCount < SETTLE_TICKS) return;

        CompoundTag data = entity.getPersistentData();
        // Without the marker nothing happens; once consumed, every later tick returns here.
        if (!data.contains("trnightmare_pending_stage")) return;
        int stage = data.getInt("trnightmare_pending_stage");
        data.remove("trnightmare_pending_stage"); // consume exactly once, before entering the stage

        // The marker is already gone, so a boss that died while settling drops the stage for good
        // rather than retrying it.
        if (entity.isAlive()) {
            boss.enterBossStage(stage);
        }
    }
}
