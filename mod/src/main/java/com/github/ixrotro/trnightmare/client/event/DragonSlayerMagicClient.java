/*
 * Keeps client-side records built from DragonSlayerFxPacket messages and draws them each frame
 * after particles. handle sorts packets by kind: kind 0 sets or clears an entity's state bitmask,
 * kinds 4 and 24 start travelling shots keyed by seed, kinds 5 and 25 end the shot with that seed
 * and queue an effect, and all other kinds become timed effects. onRenderLevelStage prunes expired
 * records by level game time, then batches state auras and charges, interpolated shots and effects
 * into one VFXHelper.Layers. The static maps are shared between the packet handler and the render
 * hook.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** DRAGON SLAYER — class magic VFX, rendered client-side from the synced state bits + the
 *  one-shot FX packets. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DragonSlayerMagicClient {
	/**
	 * bits is the last mask received, seen the game time it arrived, and chargeSince the game time
	 * the current set of charge bits began, or -1 when none is set.
	 */
	private record State(int bits, long seen, long chargeSince) {}
	/**
	 * Pairs a packet with the game time it was received; drawing age and expiry are both measured
	 * from born.
	 */
	private record Timed(DragonSlayerFxPacket packet, long born) {}

	/**
	 * States not refreshed within this many ticks count as gone; for example, last seen at 100, a
	 * check at 131 drops the entry.
	 */
	private static final long STATE_TIMEOUT = 30;
	/**
	 * Keyed by entity id, so a newer kind 0 packet for the same caster replaces the older state.
	 */
	private static final Map<Integer, State> STATES = new HashMap<>();
	/**
	 * Keyed by packet seed, so a later kind 5 or 25 packet with the same seed can find and end its
	 * shot.
	 */
	private static final Map<Long, Timed> SHOTS = new HashMap<>();
	/**
	 * A plain list, so several effects of the same kind and caster can play at once.
	 */
	private static final List<Timed> EFFECTS = new ArrayList<>();
	/**
	 * Per-entity sky charge timer, kept apart from State because its bits arrive inside the state
	 * mask rather than from their own packet.
	 */
	private static final Map<Integer, long[]> SKY_CHARGE = new HashMap<>(); // [holdSince, lastSeen, kindBits]

	private DragonSlayerMagicClient() {}

	@Nullable
	private static ClientLevel level() {
		// Null while no world is loaded; every caller bails out on null.
		return Minecraft.getInstance().level;
	}

	/** The entity's live magic-state bitmask (0 when unknown or stale). */
	public static int state(int entityId) {
		var s = STATES.get(entityId);
		var level = level();
		if (s == null || level == null) return 0;
		long now = level.getGameTime();
		if (now - s.seen() > STATE_TIMEOUT || now < s.seen()) {
			STATES.remove(entityId);
			return 0;
		}
		return s.bits();
	}

	/**
	 * Writes the same plain HashMap and ArrayList that the render hook walks, with no locking.
	 */
	public static void handle(DragonSlayerFxPacket msg) {
		var level = level();
		// Packets arriving with no level are dropped, not queued.
		if (level == null) return;
		long now = level.getGameTime();
		switch (msg.kind()) {
			case 0 -> {
				// For kind 0 the duration field carries the state bitmask; zero means the caster
				// has no active state.
				int bits = msg.duration();
				if (bits == 0) {
					STATES.remove(msg.casterId());
					return;
				}
				// fire orb, fire lotus and lightning charge bits
				int charging = 28;
				State old = STATES.get(msg.casterId());
				// The charge timer carries over only when the charge bits are unchanged: old bits
				// 4 and new bits 5 keep chargeSince, while new bits 12 restart it at now.
				boolean sameCharge = old != null && (old.bits() & charging) == (bits & charging) && old.chargeSince() >= 0;
				// -1 marks "not charging"; the render hook turns a negative value into charge 0.
				long chargeSince = ((bits & charging) == 0) ? -1 : (sameCharge ? old.chargeSince() : now);
				STATES.put(msg.casterId(), new State(bits, now, chargeSince));
			}
			case 4, 24 ->
					SHOTS.put(msg.seed(), new Timed(msg, now));
			case 5, 25 -> {
				// If no shot has this seed the remove does nothing, and the effect is still
				// queued.
				SHOTS.remove(msg.seed());
				EFFECTS.add(new Timed(msg, now));
			}
			default -> EFFECTS.add(new Timed(msg, now));
		}
	}

	/**
	 * Lifetime in ticks; kinds carrying a duration add a fixed tail, so kind 3 with duration 20
	 * lives 30 ticks. The render hook drops an effect once its age passes life plus one.
	 */
	private static float life(DragonSlayerFxPacket p) {
		return switch (p.kind()) {
			case 1, 7 -> p.duration() + 14.0F;
			case 2 -> 14.0F;
			case 3 -> p.duration() + 10.0F;
			case 5, 8 -> 20.0F;
			case 6 -> p.duration() + 12.0F;
			case 9 -> 16.0F;
			case 20 -> p.duration() + 8.0F;
			case 21 -> 10.0F;
			case 22 -> 16.0F;
			case 23 -> p.duration() + 10.0F;
			case 26 -> p.duration() + 2.0F;
			case 27 -> 22.0F;
			case 28 -> p.duration() + 20.0F;
			case 30 -> 16.0F;
			case 80 -> p.duration() + 14.0F;
			case 81 -> 16.0F;
			case 82 -> p.duration() + 10.0F;
			case 83 -> 16.0F;
			case 84 -> 36.0F;
			case 85 -> 28.0F;
			case 86 -> p.duration() + 16.0F;
			case 87 -> p.duration() + 12.0F;
			case 88 -> 18.0F;
			case 89 -> 16.0F;
			default -> 14.0F;
		};
	}

	/** Sky dragon states: auras and buff rings every frame, plus the held milky-way / drill charge
	 *  timers, restarted when the charge bits change or the state lapses. */
	private static void skyState(VFXHelper.Layers layers, Vec3 cam, LivingEntity living, int bits,
			boolean firstPerson, Vec3 feet, Vec3 look, long now, float partial, float t) {
		float w = living.getBbWidth(), h = living.getBbHeight();
		int id = living.getId();
		// The 0x10000 aura and the 0x80000 ring are hidden in first person, while the 0x20000 and
		// 0x40000 rings are drawn in either view.
		if (!firstPerson && (bits & 0x10000) != 0)
			VFXHelper.Firing.skyDragonAura(layers, null, cam, feet, w, h, t, 1.0F, id);
		if ((bits & 0x20000) != 0)
			VFXHelper.Firing.skyDragonBuffRing(layers, null, cam, feet, w, h, t, 0, 1.0F, id);
		if ((bits & 0x40000) != 0)
			VFXHelper.Firing.skyDragonBuffRing(layers, null, cam, feet, w, h, t, 1, 1.0F, id);
		if (!firstPerson && (bits & 0x80000) != 0)
			VFXHelper.Firing.skyDragonBuffRing(layers, null, cam, feet, w, h, t, 2, 1.0F, id);

		// Only bits 0x100000 and 0x200000 drive the timer; when both are set they share one start
		// time.
		int charge = bits & 0x300000;
		if (charge == 0) {
			// Removing the record means the next charge starts again from zero.
			SKY_CHARGE.remove(id);
			return;
		}
		long[] rec = SKY_CHARGE.get(id);
		// The timer restarts when there is no record, the charge bits differ, time runs backwards,
		// or more than 5 ticks pass without a frame; for example, last seen at 200 and drawn again
		// at 206 restarts it. Otherwise only the last-seen slot is refreshed.
		if (rec == null || rec[2] != charge || now - rec[1] > 5 || now < rec[1]) {
			rec = new long[] { now, now, charge };
			SKY_CHARGE.put(id, rec);
		} else {
			rec[1] = now;
		}
		// The milky-way charge fills over 60 ticks and the drill over 40, so 30 ticks held gives
		// 0.5 and 0.75.
		float held = (now - rec[0]) + partial;
		if ((charge & 0x100000) != 0) {
			// In first person the orb sits 1.2 blocks along the look vector from the eyes, raised
			// 0.15; otherwise it sits 0.4 above the bounding-box top.
			Vec3 orb = firstPerson ? living.getEyePosition(partial).add(look.scale(1.2)).add(0, 0.15, 0)
					: feet.add(0, h + 0.4, 0);
			VFXHelper.Firing.skyDragonMilkyCharge(layers, null, cam, orb, t, Mth.clamp(held / 60.0F, 0.0F, 1.0F), id);
		}
		if ((charge & 0x200000) != 0)
			VFXHelper.Firing.skyDragonDrillCharge(layers, null, cam, feet, w, t, Mth.clamp(held / 40.0F, 0.0F, 1.0F), id);
	}

	/**
	 * Negative caster or target ids mean none; when the entity is missing or not loaded, the
	 * packet's start and end positions are used instead.
	 */
	private static void skyEffect(VFXHelper.Layers layers, ClientLevel level, Vec3 cam, DragonSlayerFxPacket p,
			float age, float partial) {
		Entity caster = p.casterId() >= 0 ? level.getEntity(p.casterId()) : null;
		Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
		switch (p.kind()) {
			case 80 -> {
				if (caster != null)
					VFXHelper.Firing.skyDragonRoar(layers, null, cam, mouth(caster, partial),
							caster.getViewVector(partial), age, p.duration(), p.value(), p.extra(), p.seed());
			}
			case 81 -> {
				Vec3 from = caster != null
						? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.5, 0) : p.start();
				Vec3 tgt = target != null ? target.getBoundingBox().getCenter() : p.end();
				VFXHelper.Firing.skyDragonClaw(layers, null, cam, from, tgt, age, p.value(), p.seed());
			}
			case 82 -> {
				Vec3 start = caster != null
						? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.55, 0) : p.start();
				VFXHelper.Firing.skyDragonWing(layers, null, cam, start, p.end(), age, p.duration(), p.value(),
						p.extra(), p.seed());
			}
			case 83 ->
					VFXHelper.Firing.skyDragonFang(layers, null, cam, p.start(), p.end(), age, p.value(), p.extra(), p.seed());
			case 88 -> {
				Vec3 m = caster != null ? mouth(caster, partial) : p.start();
				Vec3 dir = caster != null ? caster.getViewVector(partial) : p.end();
				VFXHelper.Firing.skyDragonEat(layers, null, cam, m, dir, age, p.value(), p.seed());
			}
			case 84 -> {
				Vec3 feet = target != null ? target.getPosition(partial) : p.start();
				VFXHelper.Firing.skyDragonHeal(layers, null, cam, feet, age, p.value(), p.extra(), p.seed());
			}
			case 85 -> {
				Vec3 feet = target != null ? target.getPosition(partial) : p.start();
				VFXHelper.Firing.skyDragonEnchant(layers, null, cam, feet, age, p.value(), p.extra(), p.duration(), p.seed());
			}
			case 86 ->
					VFXHelper.Firing.skyDragonDrill(layers, null, cam, p.start(), age, p.duration(), p.value(), p.extra(), p.seed());
			case 87 ->
					VFXHelper.Firing.skyDragonMilkyWay(layers, null, cam, p.start(), p.end(), age, p.duration(), p.value(), p.seed());
			// Kind 89 and any other kind reaching here draw the gust at start.
			default -> VFXHelper.Firing.skyDragonGust(layers, null, cam, p.start(), age, p.value(), p.seed());
		}
	}

	/**
	 * A point 0.45 blocks ahead of the eyes and 0.12 below them.
	 */
	private static Vec3 mouth(Entity caster, float partial) {
		Vec3 dir = caster.getViewVector(partial);
		return caster.getEyePosition(partial).add(dir.scale(0.45)).add(0, -0.12, 0);
	}

	/**
	 * True only for the camera entity while the camera type reports first person.
	 */
	private static boolean firstPersonSelf(Minecraft mc, Entity entity) {
		return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Drawing happens once per frame, at the AFTER_PARTICLES stage only.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// With no world, the records are cleared so they cannot be drawn once a level is loaded
		// again.
		if (level == null) {
			STATES.clear();
			SHOTS.clear();
			EFFECTS.clear();
			return;
		}
		long now = level.getGameTime();
		// Effects born later than now are dropped as well as expired ones.
		EFFECTS.removeIf(fx -> now - fx.born() > life(fx.packet()) + 1 || now < fx.born());
		// A shot is removed once value times its age exceeds extra plus 6; with value 2 and extra
		// 30 that happens at age 19. For the last ticks it is drawn parked at extra.
		SHOTS.values().removeIf(s -> now < s.born()
				|| (now - s.born()) * s.packet().value() > s.packet().extra() + 6);

		// Skips building matrices and layers when nothing is left to draw.
		if (EFFECTS.isEmpty() && SHOTS.isEmpty() && STATES.isEmpty()) return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cam = event.getCamera().getPosition();
		// Translation by the negated camera position, handed to layers.emit for the whole batch.
		Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
		VFXHelper.Layers layers = new VFXHelper.Layers();
		// Continuous animation time that includes the frame's partial tick.
		float t = now + partial;

		// Auras / charges persist while their state bit is held.
		Iterator<Map.Entry<Integer, State>> it = STATES.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			State s = entry.getValue();
			// The same timeout rule as state(), applied to every entry each frame.
			if (now - s.seen() > STATE_TIMEOUT || now < s.seen()) {
				it.remove();
				continue;
			}
			// Missing, non-living, dead or invisible entities are skipped this frame, but their
			// state is kept until the timeout.
			if (!(level.getEntity(entry.getKey()) instanceof LivingEntity living)
					|| !living.isAlive() || living.isInvisible()) continue;
			int bits = s.bits();
			Vec3 feet = living.getPosition(partial);
			boolean firstPerson = firstPersonSelf(mc, living);
			float w = living.getBbWidth(), h = living.getBbHeight();

			// Body auras are skipped for the first-person camera entity.
			if (!firstPerson) {
				if ((bits & 1) != 0)
					VFXHelper.Firing.fireDragonAura(layers, null, cam, feet, w, h, t, 1.0F, living.getId());
				if ((bits & 2) != 0)
					VFXHelper.Firing.lightningDragonAura(layers, null, cam, feet, w, h, t, 1.0F, living.getId());
				if ((bits & 0x4000000) != 0)
					VFXHelper.Firing.ironDragonForceAura(layers, null, cam, feet, w, h, t, 1.0F, living.getId());
				if ((bits & 0x8000000) != 0)
					VFXHelper.Firing.poisonDragonForceAura(layers, null, cam, feet, w, h, t, 1.0F, living.getId());
			}

			// The charge fraction fills over 20 ticks; started 10 ticks ago with partial 0.5, it
			// gives 0.525.
			float charge = s.chargeSince() < 0 ? 0.0F
					: Mth.clamp((now - s.chargeSince() + partial) / 20.0F, 0.0F, 1.0F);
			Vec3 look = living.getViewVector(partial);
			// Looking straight up or down makes the cross product nearly zero, so the +x axis is
			// used as a fallback.
			Vec3 right = look.cross(new Vec3(0, 1, 0));
			right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
			if ((bits & 4) != 0) {
				Vec3 orb = firstPerson ? living.getEyePosition(partial).add(look.scale(1.1)).add(0, -0.25, 0)
						: living.getEyePosition(partial).add(look.scale(0.5)).add(0, 0.55, 0);
				VFXHelper.Firing.fireDragonChargeOrb(layers, null, cam, orb, right, t, charge, living.getId());
			}
			if ((bits & 8) != 0)
				VFXHelper.Firing.fireDragonLotusCharge(layers, null, cam, feet, w, t, charge, living.getId());
			if ((bits & 0x10) != 0) {
				Vec3 fst = firstPerson ? living.getEyePosition(partial).add(look.scale(0.9))
						.add(right.scale(0.35)).add(0, -0.3, 0)
						: living.getEyePosition(partial).add(right.scale(0.4)).add(0, 0.45, 0);
				VFXHelper.Firing.lightningDragonCharge(layers, null, cam, fst, t, charge, living.getId());
			}
			skyState(layers, cam, living, bits, firstPerson, feet, look, now, partial, t);
		}

		for (Timed shot : SHOTS.values()) {
			DragonSlayerFxPacket p = shot.packet();
			float age = (now - shot.born()) + partial;
			// The shot moves value blocks per tick from start, capped at extra; value 1.5 at age 4
			// gives 6 blocks.
			double travelled = Math.min(p.extra(), age * p.value());
			// For shots, end holds the direction; a zero vector falls back to +z.
			Vec3 dir = p.end().lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : p.end().normalize();
			Vec3 pos = p.start().add(dir.scale(travelled));
			// Kind 4 draws a fireball; the only other kind stored in SHOTS is 24, which draws a
			// halberd.
			if (p.kind() == 4)
				VFXHelper.Firing.fireDragonFireball(layers, null, cam, pos, dir, 1.0F, t, p.seed());
			else
				VFXHelper.Firing.lightningDragonHalberd(layers, null, cam, pos, dir, t, 1.0F, p.seed());
		}

		for (Timed fx : EFFECTS) {
			DragonSlayerFxPacket p = fx.packet();
			float age = (now - fx.born()) + partial;
			switch (p.kind()) {
				case 1, 7 -> {
					Entity caster = level.getEntity(p.casterId());
					// continue skips drawing only this frame; the effect stays listed until its
					// lifetime ends.
					if (caster == null) continue;
					Vec3 dir = caster.getViewVector(partial);
					if (p.kind() == 1)
						VFXHelper.Firing.fireDragonRoar(layers, null, cam, mouth(caster, partial), dir, age,
								p.duration(), p.value(), p.extra(), p.seed());
					else
						VFXHelper.Firing.fireDragonLotus(layers, null, cam, mouth(caster, partial), dir, age,
								p.duration(), p.value(), p.extra(), p.seed());
				}
				case 2 -> {
					Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
					Vec3 tgt = target != null ? target.getBoundingBox().getCenter() : p.end();
					VFXHelper.Firing.fireDragonFist(layers, null, cam, p.start(), tgt, age, p.value(), p.seed());
				}
				case 3 -> {
					Entity caster = level.getEntity(p.casterId());
					Vec3 start = caster != null
							? caster.getPosition(partial).add(0, caster.getBbHeight() * 0.55, 0) : p.start();
					VFXHelper.Firing.fireDragonWing(layers, null, cam, start, p.end(), age, p.duration(),
							p.value(), p.extra(), p.seed());
				}
				case 6 -> {
					Entity caster = level.getEntity(p.casterId());
					// Progress from start to end over the duration; the max guards against a zero
					// duration.
					float k = Mth.clamp(age / Math.max(1.0F, p.duration()), 0.0F, 1.0F);
					// While its age is below the duration and the caster is loaded, the head
					// follows the caster; otherwise it lerps along start to end.
					Vec3 head = caster != null && age < p.duration() ? caster.getPosition(partial)
							: p.start().lerp(p.end(), k);
					VFXHelper.Firing.fireDragonHorn(layers, null, cam, p.start(), head, p.end().subtract(p.start()),
							age, p.duration(), p.value(), p.seed());
				}
				case 9 -> {
					Entity caster = level.getEntity(p.casterId());
					Vec3 m = caster != null ? mouth(caster, partial) : p.start();
					Vec3 dir = caster != null ? caster.getViewVector(partial) : p.end();
					VFXHelper.Firing.fireDragonEat(layers, null, cam, m, dir, age, p.value(), p.seed());
				}
				case 5, 8 ->
						VFXHelper.Firing.fireDragonBurst(layers, null, cam, p.start(), age, p.value(), p.seed());
				case 20 ->
						VFXHelper.Firing.lightningDragonRoar(layers, null, cam, p.start(), p.end(), age, p.duration(), p.value(), p.seed());
				case 21 ->
						VFXHelper.Firing.lightningDragonChain(layers, null, cam, p.start(), p.end(), age, p.value(), p.seed());
				case 22 -> {
					Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
					// Top centre of the target's bounding box, falling back to the packet start.
					Vec3 top = target != null
							? new Vec3(target.getX(), target.getBoundingBox().maxY, target.getZ()) : p.start();
					VFXHelper.Firing.lightningDragonJaw(layers, null, cam, top, p.end(), age, p.value(), p.seed());
				}
				case 23 ->
						VFXHelper.Firing.lightningDragonBody(layers, null, cam, p.start(), p.end(), age, p.duration(), p.value(), p.seed());
				case 30 -> {
					Entity caster = level.getEntity(p.casterId());
					Vec3 m = caster != null ? mouth(caster, partial) : p.start();
					Vec3 dir = caster != null ? caster.getViewVector(partial) : p.end();
					VFXHelper.Firing.lightningDragonEat(layers, null, cam, m, dir, age, p.value(), p.seed());
				}
				case 28 ->
						VFXHelper.Firing.lightningDragonDome(layers, null, cam, p.start(), age, p.duration(), p.value(), p.seed());
				case 26 -> {
					Entity target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
					Vec3 feet = target != null ? target.getPosition(partial) : p.start();
					VFXHelper.Firing.lightningDragonMark(layers, null, cam, feet, age, p.duration(), p.value(), p.extra(), p.seed());
				}
				case 27 ->
						VFXHelper.Firing.lightningDragonStrike(layers, null, cam, p.start(), age, p.value(), p.seed());
				case 25 ->
						VFXHelper.Firing.lightningDragonImpact(layers, null, cam, p.start(), age, p.value(), p.seed());
				// Sky dragon kinds share the fallback rules in skyEffect.
				case 80, 81, 82, 83, 84, 85, 86, 87, 88, 89 ->
						skyEffect(layers, level, cam, p, age, partial);
				// Any other kind draws the lightning impact at start.
				default -> VFXHelper.Firing.lightningDragonImpact(layers, null, cam, p.start(), age, p.value(), p.seed());
			}
		}

		// All layers are written into the shared buffer source and flushed with one endBatch per
		// frame.
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		layers.emit(buffers, world);
		VFXHelper.Layers.endBatch(buffers);
	}
}
