/*
 * Keeps a server-side list of time stop pulses and freezes any entity whose bounding box touches
 * one in the same dimension. Each pulse is a dimension key, a box, a caster and a tick countdown.
 * Pulses are created by the two add methods and synced at once to the players in their level.
 * After that, the entity tick, the player action events, the damage event and the server tick all
 * check the same PULSES list through TimestopHelper. Damage to a frozen living target is stored
 * per UUID with its amount zeroed, then replayed in order once no pulse covers the target.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.network.play2client.TimestopSyncPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Time stop pulses: entities inside a pulse's box are frozen. The server tick spawns particles, clamps motion
 * (projectiles via {@link TimeFreezeProjectileHelper#onFreezeTick}, others by zeroing motion and stopping mob
 * navigation), syncs pulses to clients and counts them down; {@link EntityTickEvent.Pre} is cancelled for frozen
 * entities. Damage taken while frozen is deferred until the freeze ends.
 */
public final class TimestopHandler {

	/**
	 * Shared mutable list read by every freeze check; in this file it changes only through the add
	 * methods and the countdown in onServerTick.
	 */
	static final List<TimeStopPulse> PULSES = new ArrayList<>();
	/**
	 * Hits stored per target UUID in arrival order; an entry is removed when it is replayed or
	 * when its target cannot be found alive.
	 */
	private static final Map<UUID, List<DeferredDamage>> DEFERRED_DAMAGE = new HashMap<>();
	/**
	 * Targets whose stored hits are being replayed right now; onLivingIncomingDamage skips them,
	 * so a replayed hit is never captured again.
	 */
	private static final Set<UUID> APPLYING_DEFERRED_DAMAGE = new HashSet<>();

	private TimestopHandler() {
	}

	/**
	 * Cube of side 2r around the center, with r taken from config; for example, r = 8 at (0, 64,
	 * 0) gives (-8, 56, -8) to (8, 72, 8).
	 */
	public static AABB timeStopAabb(Vec3 center) {
		return TimestopHelper.timeStopAabb(center);
	}

	/**
	 * The dimension is stored as its resource location string, which later freeze checks and level
	 * lookups compare against; the sync lets clients see the pulse before the next server tick.
	 */
	public static void addTimeStopPulse(ServerLevel level, LivingEntity caster, Vec3 center, int durationTicks) {
		TimeStopPulse pulse = new TimeStopPulse(UUID.randomUUID(), level.dimension().location().toString(), caster.getUUID(),
				timeStopAabb(center), durationTicks);
		PULSES.add(pulse);
		syncPulse(level, pulse);
	}

	public static void addFreezePulse(ServerLevel level, LivingEntity caster, BlockPos anchor, int durationTicks, int halfWidth) {
		// Uses the anchor's block corner coordinates with halfWidth each way horizontally but a
		// fixed 2 below and 3 above; for example, anchor (10, 64, 10) with halfWidth 4 gives (6,
		// 62, 6) to (14, 67, 14).
		AABB box = new AABB(anchor.getX() - halfWidth, anchor.getY() - 2, anchor.getZ() - halfWidth,
				anchor.getX() + halfWidth, anchor.getY() + 3, anchor.getZ() + halfWidth);
		TimeStopPulse pulse = new TimeStopPulse(UUID.randomUUID(), level.dimension().location().toString(), caster.getUUID(), box,
				durationTicks);
		PULSES.add(pulse);
		syncPulse(level, pulse);
	}

	public static boolean shouldFreezeEntity(Entity entity) {
		// True as soon as any pulse in the entity's dimension intersects its box, unless a living
		// entity is exempt through the caster-aware immunity check.
		return TimestopHelper.shouldFreezeEntity(entity, PULSES);
	}

	/**
	 * Wrapper of {@link #shouldFreezeEntity(Entity)} for living entities.
	 */
	public static boolean shouldFreezeTick(LivingEntity entity) {
		return shouldFreezeEntity(entity);
	}

	/**
	 * Cancels the tick of frozen entities; frozen entities are also clamped in {@link #onServerTick}.
	 */
	@SubscribeEvent
	public static void onEntityTickPre(EntityTickEvent.Pre event) {
		Entity entity = event.getEntity();
		// Freezing is decided only on the server side; client-side ticks run normally.
		if (entity.level().isClientSide()) {
			return;
		}
		boolean frozen = shouldFreezeEntity(entity);
		// Projectiles never reach the living or generic branches below; an unfrozen projectile is
		// left alone here, and restoring it is done by tickRestore in onServerTick.
		if (entity instanceof Projectile projectile) {
			if (frozen) {
				// Hold the projectile in place while the time stop lasts.
				TimeFreezeProjectileHelper.onFreezeTick(projectile);
				event.setCanceled(true);
			}
			return;
		}
		if (entity instanceof LivingEntity livingEntity) {
			if (!frozen) {
				// Clearing the effect on every unfrozen tick removes it as soon as the entity
				// leaves the box.
				livingEntity.removeEffect(NightmareMobEffects.TIME_STOP);
				return;
			}
			// The two-tick effect is reapplied on every frozen tick with the ambient, particle and
			// icon flags all false.
			livingEntity.addEffect(new MobEffectInstance(NightmareMobEffects.TIME_STOP, 2, 0, false, false, false));
			// Motion is zeroed before the tick is cancelled, so no stored velocity is left when
			// ticking resumes.
			livingEntity.setDeltaMovement(Vec3.ZERO);
			if (livingEntity instanceof Mob mob) {
				mob.getNavigation().stop();
			}
			event.setCanceled(true);
			return;
		}
		// Remaining entity kinds, such as items, are only stopped and cancelled while inside a
		// pulse.
		if (!frozen) {
			return;
		}
		entity.setDeltaMovement(Vec3.ZERO);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onAttackEntity(AttackEntityEvent event) {
		// Each of these action handlers cancels the action when the acting player is itself
		// frozen.
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (isBlockedByTimeStop(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	private static boolean isBlockedByTimeStop(Player player) {
		// Null players and client-side events are never blocked.
		return player != null && !player.level().isClientSide() && shouldFreezeEntity(player);
	}

	@SubscribeEvent
	public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity target = event.getEntity();
		// Replays, zero or negative amounts and sources tagged to bypass invulnerability are let
		// through immediately, even on a frozen target.
		if (target.level().isClientSide() || APPLYING_DEFERRED_DAMAGE.contains(target.getUUID()) || event.getAmount() <= 0.0F
				|| event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return;
		}
		if (!shouldFreezeEntity(target)) {
			return;
		}
		// The original source and amount are kept, so a 6-point hit taken while frozen later
		// becomes a 6-point hurt call. The event then goes on with a zero amount instead of being
		// cancelled.
		DEFERRED_DAMAGE.computeIfAbsent(target.getUUID(), ignored -> new ArrayList<>())
				.add(new DeferredDamage(event.getSource(), event.getAmount()));
		event.setAmount(0.0F);
	}

	/**
	 * After each server tick: if snowflakes are enabled, spawn them inside each pulse's box, clamp the entities in it
	 * and sync the pulse; then decrement {@code remaining}, drop expired pulses, apply deferred damage and restore
	 * projectiles that are no longer frozen.
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Nothing runs before the server is ready, including the pulse countdown.
		if (!server.isReady()) {
			return;
		}
		int snow = TimestopHelper.cfg().timeStopSnowflakesPerTick;
		// With snowflakes set to 0, this loop is skipped, including clamping and re-sync, and
		// freezing then rests on onEntityTickPre alone.
		if (snow > 0 && !PULSES.isEmpty()) {
			for (TimeStopPulse pulse : PULSES) {
				ServerLevel sl = TimestopHelper.serverLevelForKey(server, pulse.levelKey);
				// A pulse whose dimension cannot be resolved gets no particles or clamping here
				// but still counts down below.
				if (sl == null) {
					continue;
				}
				TimestopHelper.spawnSnowflakesInAabb(sl, pulse.box, sl.random, snow);
				clampEntitiesInPulse(sl, pulse);
				syncPulse(sl, pulse);
			}
		}
		// Count down each pulse and drop the expired ones.
		PULSES.removeIf(pulse -> --pulse.remaining <= 0);
		// Deferred damage runs after expired pulses are removed. A pulse at remaining 1 drops to 0
		// and is removed, so its target takes its stored hits in this same tick.
		applyDeferredDamage(server);
		// Restore projectiles that are no longer inside any pulse.
		TimeFreezeProjectileHelper.tickRestore(entity -> TimestopHelper.shouldFreezeEntity(entity, PULSES));
	}

	private static void clampEntitiesInPulse(ServerLevel level, TimeStopPulse pulse) {
		// Uses the same per-pulse predicate as the freeze check, so exempt living entities inside
		// the box are not clamped.
		List<Entity> entities = level.getEntities((Entity) null, pulse.box, candidate -> TimestopHelper.shouldFreezeEntity(candidate, pulse));
		for (Entity entity : entities) {
			if (entity instanceof Projectile projectile) {
				TimeFreezeProjectileHelper.onFreezeTick(projectile);
			} else {
				entity.setDeltaMovement(Vec3.ZERO);
				if (entity instanceof Mob mob) {
					mob.getNavigation().stop();
				}
			}
		}
	}

	private static void applyDeferredDamage(MinecraftServer server) {
		Iterator<Map.Entry<UUID, List<DeferredDamage>>> iterator = DEFERRED_DAMAGE.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, List<DeferredDamage>> entry = iterator.next();
			LivingEntity target = findLivingEntity(server, entry.getKey());
			// A dead or missing target loses its stored hits for good.
			if (target == null || !target.isAlive()) {
				iterator.remove();
				continue;
			}
			// A still-frozen target keeps its entry for a later tick.
			if (shouldFreezeEntity(target)) {
				continue;
			}
			// The flag is set before replay and cleared in finally together with the entry's
			// removal, even if a hurt call throws.
			APPLYING_DEFERRED_DAMAGE.add(target.getUUID());
			try {
				for (DeferredDamage deferred : entry.getValue()) {
					// Stops once an earlier replayed hit has killed the target.
					if (!target.isAlive()) {
						break;
					}
					// Invulnerability ticks are reset before each hit; otherwise hits after the
					// first in one replay would fall inside the window the first one opens.
					target.invulnerableTime = 0;
					target.hurt(deferred.source(), deferred.amount());
				}
			} finally {
				APPLYING_DEFERRED_DAMAGE.remove(target.getUUID());
				iterator.remove();
			}
		}
	}

	private static LivingEntity findLivingEntity(MinecraftServer server, UUID uuid) {
		// Returns the first living entity with this UUID across all levels; a non-living match in
		// one level is skipped and the search goes on.
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(uuid);
			if (entity instanceof LivingEntity living) {
				return living;
			}
		}
		return null;
	}

	private static void syncPulse(ServerLevel level, TimeStopPulse pulse) {
		// The current remaining count is sent, so clients get the countdown as it stands; an
		// unparseable level key sends nothing, and only players in the given level receive the
		// packet.
		TimestopSyncPacket packet = new TimestopSyncPacket(pulse.pulseId, pulse.casterId,
				ResourceLocation.tryParse(pulse.levelKey), pulse.box.minX, pulse.box.minY, pulse.box.minZ,
				pulse.box.maxX, pulse.box.maxY, pulse.box.maxZ, pulse.remaining);
		if (packet.dimensionId() == null) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			PacketDistributor.sendToPlayer(player, packet);
		}
	}

	/**
	 * Identity, dimension, caster and box never change after construction; only remaining changes,
	 * dropping by one per server tick.
	 */
	static final class TimeStopPulse {
		final UUID pulseId;
		final String levelKey;
		final UUID casterId;
		final AABB box;
		int remaining;

		TimeStopPulse(UUID pulseId, String levelKey, UUID casterId, AABB box, int durationTicks) {
			// Only the pulse id is null-checked; the other fields are stored as given.
			this.pulseId = Objects.requireNonNull(pulseId);
			this.levelKey = levelKey;
			this.casterId = casterId;
			this.box = box;
			this.remaining = durationTicks;
		}
	}

	private record DeferredDamage(DamageSource source, float amount) {
	}
}
