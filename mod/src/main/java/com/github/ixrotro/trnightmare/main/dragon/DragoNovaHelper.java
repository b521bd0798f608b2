package com.github.ixrotro.trnightmare.main.dragon;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragoNovaBeamEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragoNovaGrief;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Two held, charged ultimates sharing one charge routine.
 *
 * <h2>Drago Nova</h2>
 * A single straight beam along the line of sight. Its width steps up through tier thresholds and its
 * damage lerps {@code min → max} with the charge; the damage is split over several timed pulses. With
 * griefing allowed the beam also carves terrain through {@link DragoNovaGrief}.
 *
 * <h2>Drago Buster</h2>
 * A barrage of arcing beams that seek enemies in front of the caster, each landing as an impact.
 * Width, impact radius and damage lerp with the charge.
 *
 * Settings for both modes live in {@link NightmareUltSkillConfig}. Shared: the held-charge
 * bookkeeping, the per-mode magicule burn, the wind-up audio, and the release dispatch.
 */
public final class DragoNovaHelper {
	/** The two ultimates, which share everything but the blast. */
	public enum Kind {
		NOVA,
		BUSTER
	}

	/** Ticks between successive beam pulses so one click is a volley, not a stack fired on a frame. */
	private static final int PULSE_INTERVAL = 8;

	/** Per-mode held-charge state, active only while the matching skill is being held. */
	private static final class Charge {
		/** Which ultimate this charge belongs to; the registry is per-entity. */
		final Kind kind;
		/** Charge accumulated so far. */
		int ticks;
		/** The charge ran dry; magicule ran out, so the spool stops until release. */
		boolean dry;

		Charge(Kind kind) {
			this.kind = kind;
		}
	}

	/** One in-flight strike, advanced server-side each tick. */
	private abstract static class Timeline {
		final ServerLevel level;
		final LivingEntity owner;
		final ManasSkillInstance instance;
		final int mode;
		int age;

		Timeline(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode) {
			this.level = level;
			this.owner = owner;
			this.instance = instance;
			this.mode = mode;
		}

		/** Advances the strike one tick; returns {@code true} once it is finished. */
		abstract boolean tick();

		/** A star damage source attributed to the caster, with the skill instance set. */
		DamageSource source() {
			DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, NightmareDamageTypes.STAR, owner);
			// Ability instance and mode are attached only when the source is a Tensura source.
			// Otherwise the plain source is used.
			if (source instanceof TensuraDamageSource tensura) {
				tensura.tensura$setAbilityInstance(this.instance);
				tensura.tensura$setAbilityMode(this.mode);
			}
			return source;
		}

		/**
		 * Lands {@code damage} on {@code target} at fixed strength by zeroing its hurt invulnerability first,
		 * so the burst of hits in one strike all connect.
		 */
		boolean hurt(LivingEntity target, float damage) {
			// Each pulse or impact lands within a few ticks of the last. Without this reset the
			// target's hurt cooldown would swallow the later hits.
			target.invulnerableTime = 0;
			return target.hurt(this.source(), damage);
		}

		/** Whether {@code target} is a damageable enemy of the caster. */
		boolean valid(LivingEntity target) {
			// Excludes the caster, dead entities and allies of the caster.
			return target != this.owner && target.isAlive() && !target.isAlliedTo(this.owner);
		}
	}

	/** Nova: one timed sweep that re-scans the cone every few ticks. */
	private static final class NovaFx extends Timeline {
		final Vec3 start;
		final Vec3 end;
		final float radius;
		final float cone;
		final float damage;
		final int pulses;
		/** Pulses delivered so far. */
		int fired;
		/** Total beam-body hits so far; reported after the first pulse. */
		int hits;

		NovaFx(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
				Vec3 start, Vec3 end, float radius, float cone, float damage, int pulses) {
			super(level, owner, instance, mode);
			this.start = start;
			this.end = end;
			this.radius = radius;
			this.cone = cone;
			this.damage = damage;
			this.pulses = pulses;
		}

		@Override
		boolean tick() {
			if (this.age % PULSE_INTERVAL == 0 && this.fired < this.pulses) {
				this.hits += this.pulse();
				this.fired++;
				// report the hit count once, after the first pulse
				if (this.fired == 1 && this.owner instanceof Player player) {
					player.displayClientMessage(name(Kind.NOVA).copy()
							.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
							.append(Component.literal(this.hits > 0 ? "  ×" + this.hits : "")
									.withStyle(ChatFormatting.WHITE)), true);
				}
			}
			this.age++;
			// Finishes only after every pulse has fired and at least one full interval has passed.
			// With 3 pulses, hits land at ages 0, 8 and 16, and the strike ends at age 17. With 1
			// pulse it still runs to age 9.
			return this.fired >= this.pulses && this.age > PULSE_INTERVAL;
		}

		/** One hit scan along the fixed beam; each entity within the widening cone takes {@code damage}. */
		private int pulse() {
			Vec3 axis = this.end.subtract(this.start);
			// Floors the squared length so a zero-length beam (start equal to end) never divides
			// by zero below.
			double lengthSq = Math.max(1.0E-6, axis.lengthSqr());
			// A coarse box around the segment for the entity query. The exact per-entity distance
			// test follows.
			AABB bounds = new AABB(this.start, this.end).inflate(this.radius + 2.0);
			double length = Math.sqrt(lengthSq);
			int hit = 0;
			for (LivingEntity entity : this.level.getEntitiesOfClass(LivingEntity.class, bounds, this::valid)) {
				Vec3 center = entity.getBoundingBox().getCenter();
				// Projects the target's centre onto the beam segment, clamped to 0..1, to find the
				// nearest beam point. A centre level with the middle of a 40-block beam gives t =
				// 0.5, 20 blocks out.
				double t = Mth.clamp(center.subtract(this.start).dot(axis) / lengthSq, 0.0, 1.0);
				// The cone radius at that distance, plus half the body width and a quarter of its
				// height, so a body edge touching the beam counts as a hit.
				double reach = DragoNovaBeamEntity.coneRadius(this.radius, this.cone, t * length)
						+ entity.getBbWidth() * 0.5 + entity.getBbHeight() * 0.25;
				if (this.start.add(axis.scale(t)).distanceTo(center) <= reach && this.hurt(entity, this.damage)) {
					hit++;
				}
			}
			return hit;
		}
	}

	/** Buster: a volley of impacts, each its own arcing beam + zone. */
	private static final class BusterFx extends Timeline {
		final float damage;
		final float radius;
		// missile parallel arrays: impact point, assigned directly-hit target, and land tick
		final List<Vec3> ends = new ArrayList<>();
		final List<LivingEntity> targets = new ArrayList<>();
		final List<Integer> arrivals = new ArrayList<>();
		/** The tick by which every missile has landed (set in {@link #add}), so the strike ends after. */
		int last;

		BusterFx(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode,
				float damage, float radius) {
			super(level, owner, instance, mode);
			this.damage = damage;
			this.radius = radius;
		}

		/** Registers one missile to land at {@code end} (aimed at {@code target}, if any) on tick {@code arrival}. */
		void add(Vec3 end, LivingEntity target, int arrival) {
			this.ends.add(end);
			this.targets.add(target);
			this.arrivals.add(arrival);
			this.last = Math.max(this.last, arrival);
		}

		@Override
		boolean tick() {
			for (int i = 0; i < this.ends.size(); i++) {
				// Exact tick match. Age rises by one from 0, so each missile strikes exactly once,
				// on its own arrival tick (always at least 5).
				if (this.arrivals.get(i) == this.age) {
					this.strike(this.ends.get(i), this.targets.get(i), i);
				}
			}
			this.age++;
			// runs until the final missile (last landing) has landed
			return this.age > this.last;
		}

		/**
		 * One impact: hits enemies whose inflated boxes contain the point plus the assigned target if close,
		 * optionally leaves a crater, and plays a blast on every other impact.
		 */
		private void strike(Vec3 at, LivingEntity assigned, int index) {
			List<LivingEntity> near = new ArrayList<>(this.level.getEntitiesOfClass(LivingEntity.class,
					new AABB(at, at).inflate(this.radius + 1.0),
					e -> this.valid(e) && e.getBoundingBox().inflate(this.radius).contains(at)));
			// The aimed target is added if its centre is within 4 blocks, even outside the radius.
			// The contains check keeps it from being hit twice.
			if (assigned != null && this.valid(assigned) && !near.contains(assigned)
					&& assigned.getBoundingBox().getCenter().distanceTo(at) < 4.0) {
				near.add(assigned);
			}
			for (LivingEntity entity : near) {
				this.hurt(entity, this.damage);
			}
			if (DragoNovaHelper.cfg().busterCraters) {
				DragoNovaGrief.crater(this.level, this.owner, this.instance, at, this.radius * 0.8 + 0.5);
			}
			// Blast sound only on even indices (0, 2, 4, ...), so a volley plays about half as
			// many blasts as impacts.
			if (index % 2 == 0) {
				this.level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
						1.2F, 1.4F + this.level.random.nextFloat() * 0.4F);
			}
		}
	}

	/** The mode's translated display name. */
	public static Component name(Kind kind) {
		return Component.translatable(kind == Kind.NOVA ? "trnightmare.drago_nova.mode.nova"
				: "trnightmare.drago_nova.mode.buster");
	}

	/** Ticks that mode takes to fully charge. */
	public static int chargeTicks(Kind kind) {
		int ticks = kind == Kind.NOVA ? cfg().novaChargeTicks : cfg().busterChargeTicks;
		// Floored at 1 because charge fractions divide by this value.
		return Math.max(1, ticks);
	}

	/** Max magicule that mode burns across a full charge. */
	public static double maxCost(Kind kind) {
		return kind == Kind.NOVA ? cfg().novaMaxMagiculeCost : cfg().busterMaxMagiculeCost;
	}

	/**
	 * The damage of {@code kind} fired at {@code charge} (0..1): each mode lerps its own min→max pair.
	 * Shared so the HUD readout and the fired blast agree.
	 */
	public static float damageAt(Kind kind, float charge) {
		NightmareUltSkillConfig.DragoNova c = cfg();
		return kind == Kind.NOVA ? Mth.lerp(charge, c.novaMinDamage, c.novaMaxDamage)
				: Mth.lerp(charge, c.busterMinDamage, c.busterMaxDamage);
	}

	/**
	 * The Nova beam's diameter at {@code charge} (0..1): a stepped staircase, not a smooth ramp. The beam
	 * holds the base until {@code novaTier1Charge}, then snaps up at each named tier threshold.
	 */
	public static float novaWidth(float charge) {
		NightmareUltSkillConfig.DragoNova c = cfg();
		if (charge >= c.novaTier3Charge) {
			return c.novaTier3Width;
		}
		if (charge >= c.novaTier2Charge) {
			return c.novaTier2Width;
		}
		if (charge >= c.novaTier1Charge) {
			return c.novaTier1Width;
		}
		return c.novaBaseWidth;
	}

	/**
	 * Accumulates the held charge of {@code kind} each tick: drains magicule, fills the bar, plays the
	 * wind-up, and shows the live HUD. Running out of magicule freezes the charge. Returns {@code false}
	 * when the skill is on cooldown or no matching charge is held.
	 *
	 * @param heldTicks ticks held so far; 0 starts a fresh charge.
	 */
	public static boolean charge(ManasSkillInstance instance, LivingEntity entity, int mode, int heldTicks, Kind kind) {
		// On the client, nothing is tracked and the hold is simply allowed to continue.
		if (!(entity.level() instanceof ServerLevel level)) {
			return true;
		}

		// A hold starting at tick 0 replaces any prior charge. Cooldown is only checked here, not
		// on later ticks.
		if (heldTicks == 0) {
			if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
				CHARGES.remove(entity.getUUID());
				return false;
			}
			CHARGES.put(entity.getUUID(), new Charge(kind));
		}
		Charge state = CHARGES.get(entity.getUUID());
		// Rejects a hold whose stored charge belongs to the other mode, since the registry keeps
		// one charge per entity.
		if (state == null || state.kind != kind) {
			return false;
		}

		int full = chargeTicks(kind);
		if (state.ticks < full && !state.dry) {
			// Each tick asks for maxCost / full. 1000 magicule over 100 ticks is 10 per tick, so a
			// full charge costs maxCost.
			if (EnergyHelper.isOutOfEnergy(entity, 0.0, maxCost(kind) / full)) {
				// Dry stays set until release. The charge freezes at its current ticks, while the
				// wind-up and HUD keep running.
				state.dry = true;
			} else {
				float before = (float) state.ticks / full;
				state.ticks++;
				float now = (float) state.ticks / full;
				// Ticks stop growing at full, so the full-charge cue plays exactly once per hold.
				if (state.ticks == full) {
					fullyCharged(level, entity, kind);
				} else if (kind == Kind.NOVA && novaWidth(now) != novaWidth(before)) {
					// a riser on each tier crossing so the jump is heard
					Vec3 c = center(entity);
					level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
							1.5F, 0.9F + now);
				}
			}
		}
		float charge = (float) state.ticks / full;
		windUp(level, entity, heldTicks, charge, kind);
		// HUD refreshes every 4 held ticks.
		if (entity instanceof Player player && heldTicks % 4 == 0) {
			String dmg = String.format("%,.0f", damageAt(kind, charge));
			Component hud;
			if (kind == Kind.NOVA) {
				String width = String.format("%.0f", novaWidth(charge));
				hud = Component.translatable("trnightmare.drago_nova.hud.nova",
						name(kind), Math.round(charge * 100), width, dmg)
						.withStyle(ChatFormatting.LIGHT_PURPLE);
			} else {
				hud = Component.translatable("trnightmare.drago_nova.hud",
						name(kind), Math.round(charge * 100), dmg).withStyle(ChatFormatting.AQUA);
			}
			player.displayClientMessage(hud, true);
		}
		return true;
	}

	/** Releases {@code kind}'s accumulated charge as its blast and starts the ability cooldown. */
	public static void release(ManasSkillInstance instance, LivingEntity entity, int mode, Kind kind) {
		if (!(entity.level() instanceof ServerLevel level)) {
			return;
		}

		// The charge is removed before any check, so every release clears it, even one that fires
		// nothing.
		Charge state = CHARGES.remove(entity.getUUID());
		// A release with no accumulated tick fires nothing and sets no cooldown.
		if (state == null || state.kind != kind || state.ticks <= 0) {
			return;
		}

		float charge = Mth.clamp((float) state.ticks / chargeTicks(kind), 0.0F, 1.0F);
		if (kind == Kind.NOVA) {
			fireNova(level, instance, entity, mode, charge);
		} else {
			fireBuster(level, instance, entity, mode, charge);
		}
	}

	/** The held charge registry, keyed by entity; only ever populated server-side while holding. */
	private static final Map<UUID, Charge> CHARGES = new HashMap<>();

	/** The active strike timelines, advanced once per server tick. */
	private static final List<Timeline> ACTIVE = new ArrayList<>();

	private DragoNovaHelper() {}

	/** The {@link NightmareUltSkillConfig.DragoNova} settings for both modes. */
	public static NightmareUltSkillConfig.DragoNova cfg() {
		return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).DragoNova;
	}

	/** The full-charge cue, played once when a hold reaches full charge. */
	private static void fullyCharged(ServerLevel level, LivingEntity entity, Kind kind) {
		Vec3 c = center(entity);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
				2.0F, kind == Kind.NOVA ? 1.8F : 2.0F);
	}

	// nova

	/** Fires the charged Nova: one beam plus a pulsed damage sweep along it, scaled by {@code charge}. */
	private static void fireNova(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode, float charge) {
		NightmareUltSkillConfig.DragoNova c = cfg();
		Vec3 eye = entity.getEyePosition();
		Vec3 look = entity.getLookAngle().normalize();
		Vec3 far = eye.add(look.scale(c.novaRange));

		boolean grief = DragoNovaGrief.allowed(level);
		Vec3 end;
		// pierces terrain only when griefing is allowed and the option is on
		if (grief && c.novaPierceTerrain) {
			end = far;
		} else {
			BlockHitResult clip = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, entity));
			end = clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();
		}

		float radius = novaWidth(charge) * 0.5F;
		// A negative configured cone length is treated as zero.
		float cone = Math.max(0.0F, c.novaConeLength);
		// palms an arm's length ahead
		Vec3 beamStart = eye.add(look.scale(1.0)).add(0.0, -0.2, 0.0);

		if (grief) {
			DragoNovaGrief.beam(level, entity, instance, beamStart, end, radius, cone);
		}

		// At least one pulse, so the division below and the finish test stay valid.
		int pulses = Math.max(1, c.novaPulses);
		// Total damage is split evenly. 900 over 3 pulses is 300 per pulse.
		float perPulse = damageAt(Kind.NOVA, charge) / pulses;

		level.addFreshEntity(DragoNovaBeamEntity.nova(level, beamStart, end, radius, cone));
		// the sweep that scans the cone for targets on a few timed pulses
		synchronized (ACTIVE) {
			// The damage sweep runs from the eye to end, while the visible beam starts at
			// beamStart.
			ACTIVE.add(new NovaFx(level, entity, instance, mode, eye, end, radius, cone, perPulse, pulses));
		}

		// sounds at the caster, plus an explosion at the beam's end
		Vec3 o = center(entity);
		float volume = 1.5F + 2.0F * charge;
		level.playSound(null, o.x, o.y, o.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS,
				volume, 1.1F - 0.4F * charge);
		level.playSound(null, o.x, o.y, o.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
				volume, 1.4F);
		level.playSound(null, o.x, o.y, o.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS,
				volume, 1.3F);
		level.playSound(null, o.x, o.y, o.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS,
				volume, 1.2F - 0.3F * charge);
		level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
				volume + 1.0F, 0.6F);

		// Cooldown starts on firing, not when the hold begins.
		instance.setCoolDown(c.novaCooldown, mode);
		instance.addMasteryPoint(entity);
		instance.markDirty();
	}

	// buster

	/**
	 * Fires the Buster barrage: {@link DragoNovaBeamEntity#buster arcing beams} aimed at enemies in front of
	 * the caster (or scattered along the sights if none), staggered in pairs, each landing as an impact.
	 * Width and impact radius scale with {@code charge}.
	 */
	private static void fireBuster(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode, float charge) {
		NightmareUltSkillConfig.DragoNova c = cfg();
		Vec3 eye = entity.getEyePosition();
		Vec3 look = entity.getLookAngle().normalize();
		Vec3 origin = eye.add(look.scale(1.2)).add(0.0, -0.2, 0.0);
		double range = c.busterRange;

		// enemies to hunt, in front of the caster and within range/LOS, nearest first
		List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
				entity.getBoundingBox().inflate(range),
				e -> e != entity && e.isAlive() && !e.isAlliedTo(entity) && !e.isSpectator()
						&& e.distanceToSqr(entity) <= range * range
						&& e.getBoundingBox().getCenter().subtract(eye).normalize().dot(look) > 0.35
						&& entity.hasLineOfSight(e)));
		targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(entity)));

		RandomSource r = entity.getRandom();
		int beams = Math.max(1, c.busterBeams);
		float width = Mth.lerp(charge, c.busterMinWidth, c.busterMaxWidth);
		float radius = Mth.lerp(charge, c.busterMinImpactRadius, c.busterMaxImpactRadius);
		BusterFx fx = new BusterFx(level, entity, instance, mode, damageAt(Kind.BUSTER, charge), radius);

		for (int i = 0; i < beams; i++) {
			// Beams cycle through the targets, nearest first. With 5 beams and 2 targets, they go
			// to targets 0, 1, 0, 1, 0.
			LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
			Vec3 end;
			// beams cycle through the targets, each landing at a random spot on its target's body
			if (target != null) {
				Vec3 tc = target.getBoundingBox().getCenter();
				end = tc.add((r.nextDouble() - 0.5) * target.getBbWidth() * 0.6,
						(r.nextDouble() - 0.5) * target.getBbHeight() * 0.5,
						(r.nextDouble() - 0.5) * target.getBbWidth() * 0.6);
			} else {
				// no target: loose a wide spread down the sights
				Vec3 spread = jitter(look, r, 0.55);
				Vec3 far = eye.add(spread.scale(range));
				BlockHitResult clip = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, entity));
				end = clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();
			}
			Vec3 span = end.subtract(origin);
			// Floors the arc length at one block so the sideways bend and travel time stay
			// positive for very close ends.
			double dist = Math.max(1.0, span.length());
			Vec3 perp = perpendicular(span.normalize(), r);
			// curve control point pushed sideways so each beam arcs
			Vec3 control = origin.add(span.scale(0.3 + r.nextDouble() * 0.2))
					.add(perp.scale(dist * (0.35 + r.nextDouble() * 0.4)));
			// stagger so the barrage rains rather than stacks; missiles arrive fast (short, quick strike)
			int delay = i / 2;
			// Travel time grows with distance at 3.5 blocks per tick, held to 5..18 ticks. 35
			// blocks gives 10 ticks; 70 blocks would give 20, clamped to 18.
			int travel = Mth.clamp((int) (dist / 3.5), 5, 18);
			level.addFreshEntity(DragoNovaBeamEntity.buster(level, origin, control, end, width, delay, travel, i == 0));
			fx.add(end, target, delay + travel);
		}
		synchronized (ACTIVE) {
			ACTIVE.add(fx);
		}

		float volume = 1.2F + 1.3F * charge;
		// the launch sounds
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
				volume, 2.0F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS,
				volume, 0.8F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS,
				volume * 0.5F, 1.8F);

		instance.setCoolDown(c.busterCooldown, mode);
		instance.addMasteryPoint(entity);
		instance.markDirty();

		if (entity instanceof Player player) {
			player.displayClientMessage(name(Kind.BUSTER).copy()
					.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
					.append(Component.literal("  ×" + beams).withStyle(ChatFormatting.WHITE)), true);
		}
	}

	/** Sparse wind-up audio, rising in pitch with the charge. */
	private static void windUp(ServerLevel level, LivingEntity entity, int heldTicks, float charge, Kind kind) {
		if (heldTicks % 6 != 0) {
			return;
		}
		Vec3 c = center(entity);
		// each mode winds up in its own pitch so the spool reads distinctly
		level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
				1.5F, (kind == Kind.NOVA ? 0.6F : 1.0F) + 1.2F * charge);
	}

	// state

	/** Advances every active strike and drops finished ones, server-side. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Runs every server tick, before the early return, so it advances even when no strike is
		// active.
		DragoNovaGrief.tick();
		synchronized (ACTIVE) {
			if (ACTIVE.isEmpty()) {
				return; // nothing to advance; skip the iterator
			}
			Iterator<Timeline> it = ACTIVE.iterator();
			while (it.hasNext()) {
				Timeline fx = it.next();
				// A timeline whose level no longer has a server is dropped without ticking.
				if (fx.level.getServer() == null || fx.tick()) {
					it.remove();
				}
			}
		}
	}

	// misc

	private static Vec3 center(LivingEntity entity) {
		return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
	}

	/** A uniform random unit vector. */
	private static Vec3 randomUnit(RandomSource r) {
		// Uniform z in -1..1 with a uniform angle gives points evenly spread over the unit sphere.
		double z = r.nextDouble() * 2.0 - 1.0;
		double a = r.nextDouble() * Math.PI * 2.0;
		double s = Math.sqrt(1.0 - z * z);
		return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
	}

	/** A unit vector perpendicular to {@code dir} (random in-plane direction), used to bend the beam arcs. */
	private static Vec3 perpendicular(Vec3 dir, RandomSource r) {
		Vec3 p = dir.cross(randomUnit(r));
		// A random vector nearly parallel to dir gives a near-zero cross product. It falls back to
		// world up, then to the x axis when dir is vertical.
		if (p.lengthSqr() < 1.0E-4) {
			p = dir.cross(new Vec3(0.0, 1.0, 0.0));
		}
		if (p.lengthSqr() < 1.0E-4) {
			p = new Vec3(1.0, 0.0, 0.0);
		}
		return p.normalize();
	}

	/** {@code dir} perturbed by up to {@code amount} of a random unit vector, renormalised. */
	private static Vec3 jitter(Vec3 dir, RandomSource r, double amount) {
		// The offset length is a random fraction of amount, so larger amounts spread the
		// directions wider.
		return dir.add(randomUnit(r).scale(amount * r.nextDouble())).normalize();
	}
}
