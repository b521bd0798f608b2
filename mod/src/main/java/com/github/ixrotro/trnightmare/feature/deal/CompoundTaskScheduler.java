package com.github.ixrotro.trnightmare.feature.deal;

import com.github.ixrotro.trnightmare.TRNightmare;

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
 * Executes tasks scheduled for specific timestamps.
 *
 * Usage: CompoundTaskScheduler.schedule(level, timestampInSeconds, runnable);
 *
 * Tasks are processed per server tick and automatically removed from the queue once executed.
 */
public final class CompoundTaskScheduler {
	private CompoundTaskScheduler() {
	}
	/**
	 * Pending tasks use a concurrent queue so schedule may be called from any thread. Active tasks
	 * are touched only on the server tick.
	 */
	private static final Queue<ScheduledTask> pendingTasks = new ConcurrentLinkedQueue<>();
	private static final List<ScheduledTask> activeTasks = new ArrayList<>();

	private record ScheduledTask(long executeAt, Runnable task) {
	}

	/**
	 * Schedule a task to execute at a specific timestamp.
	 *
	 * @param ignoredLevel  The server level; never read
	 * @param unixTimestamp The Unix timestamp (seconds) when task should execute
	 * @param task          The runnable to execute
	 */
	public static void schedule(ServerLevel ignoredLevel, long unixTimestamp, Runnable task) {
		// Tasks are not sorted. A timestamp already in the past runs on the next tick.
		pendingTasks.add(new ScheduledTask(unixTimestamp, task));
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		ScheduledTask pt;
		while ((pt = pendingTasks.poll()) != null) activeTasks.add(pt);

		// Time is wall-clock seconds, not game ticks, so execution is accurate to one tick after
		// the second is reached. Tasks are held only in memory.
		long now = System.currentTimeMillis() / 1000;

		Iterator<ScheduledTask> it = activeTasks.iterator();
		while (it.hasNext()) {
			ScheduledTask task = it.next();
			if (now >= task.executeAt()) {
				try {
					task.task().run();
				} catch (Exception e) {
					// A failing task is logged and still removed. It is never retried.
					TRNightmare.LOGGER.error("Failed to execute scheduled task", e);
				}
				it.remove();
			}
		}
	}
}
