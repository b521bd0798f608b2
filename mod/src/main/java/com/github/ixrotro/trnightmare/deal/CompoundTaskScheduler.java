package com.github.ixrotro.trnightmare.deal;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.deal.DealConfig;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Schedules tasks to be executed on server ticks at some time in the future.
 *
 * Do not use this for very long delays; it is volatile storage and could cause
 * weird bugs if the server restarts in between.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CompoundTaskScheduler {

    private CompoundTaskScheduler() {
    }

    /**
     * Written from any thread through schedule, so it is a concurrent queue; activeTasks is
     * touched only on the server tick.
     */
    private static final Queue<ScheduledTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private static final List<ScheduledTask> activeTasks = new ArrayList<>();
    private static long lastPurgeCheck;

    private record ScheduledTask(long executeAt, Runnable task) {
    }

    /**
     * unixTimestamp is in seconds of wall-clock time, not game ticks.
     */
    public static void schedule(ServerLevel level, long unixTimestamp, Runnable task) {
        pendingTasks.add(new ScheduledTask(unixTimestamp, task));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ScheduledTask pt;
        // Draining first lets a task due now run this tick. Tasks scheduled while tasks run wait a
        // tick, so activeTasks never changes mid-iteration.
        while ((pt = pendingTasks.poll()) != null) {
            activeTasks.add(pt);
        }

        // Whole seconds: 1500 ms gives 1.
        long now = System.currentTimeMillis() / 1000;
        Iterator<ScheduledTask> it = activeTasks.iterator();
        while (it.hasNext()) {
            ScheduledTask task = it.next();
            if (now >= task.executeAt()) {
                // A failing task is logged and still removed, never retried, and the rest still
                // run.
                try {
                    task.task().run();
                } catch (Exception e) {
                    TRNightmare.LOGGER.error("Failed to execute scheduled task", e);
                }
                it.remove();
            }
        }

        // Expired deals are checked every purgeCheckIntervalSeconds of wall-clock time, as deals count it.
        DealConfig conf = ConfigRegistry.getConfig(DealConfig.class);
        if (conf.autoPurgeExpiredDeals && conf.purgeCheckIntervalSeconds > 0 && now - lastPurgeCheck >= conf.purgeCheckIntervalSeconds) {
            lastPurgeCheck = now;
            DealWorldData.get(event.getServer().overworld()).checkExpiredDeals(event.getServer().overworld());
        }
    }

}
