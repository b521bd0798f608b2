package com.github.ixrotro.trnightmare.ability.skill.unique.snatch;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The world half of the LUNGS organ: a lungless entity cannot draw breath, so for a short window
 * its air supply is pinned to 0 every tick and drowning damage is dealt at a fixed interval. The
 * table is weak-keyed, so dead and unloaded entities drop out on their own, and it is cleared
 * when the server stops.
 *
 * <p>Not persistent: the state lives only in memory.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SnatchEvents {

	/** {@code start}/{@code until} bracket the window in game time; damage lands every {@code interval} ticks. */
	private record Lungless(long start, long until, float damage, int interval) { }

	private static final Map<LivingEntity, Lungless> LUNGLESS = new WeakHashMap<>();

	private SnatchEvents() { }

	/** Steals the lungs: {@code damage} lands every {@code interval} ticks until {@code duration}
	 *  ends. Server-only; a new theft replaces any running window. */
	public static void stealLungs(LivingEntity target, int duration, float damage, int interval) {
		// A duration of 0 or less opens no window and leaves the air supply untouched.
		if (target.level().isClientSide() || duration <= 0) return;
		long now = target.level().getGameTime();
		// Interval is clamped to at least 1 so the modulo in the tick never divides by zero; an
		// interval of 0 means damage every tick.
		LUNGLESS.put(target, new Lungless(now, now + duration, damage, Math.max(1, interval)));
		// Emptied at once so the loss shows before the first server tick handles the entry.
		target.setAirSupply(0);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (LUNGLESS.isEmpty()) return;
		// Iterates a copy because entries are removed inside the loop; removing while iterating
		// the map itself would throw.
		for (var entry : new ArrayList<>(LUNGLESS.entrySet())) {
			LivingEntity entity = entry.getKey();
			Lungless state = entry.getValue();
			if (entity == null || entity.isRemoved() || !entity.isAlive()) {
				LUNGLESS.remove(entity);
				continue;
			}
			long now = entity.level().getGameTime();
			// The window is half-open: the tick at {@code until} is neither pinned nor damaged.
			if (now >= state.until()) {
				LUNGLESS.remove(entity);
				continue;
			}
			// Pinned to zero every tick so the entity cannot recover any air during the window.
			entity.setAirSupply(0);
			// Damage counts from the theft tick; start 100, interval 20 gives hits at 120, 140, …
			// while before {@code until}. Water breathers keep zero air but take no hit.
			if (state.damage() > 0 && !entity.canBreatheUnderwater()
					&& (now - state.start()) % state.interval() == 0) {
				entity.hurt(entity.damageSources().drown(), state.damage());
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		LUNGLESS.clear();
	}
}
