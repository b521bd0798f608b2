/*
 * A flame skill whose strength follows the world's day cycle: sunPower blends configured night and
 * noon values by the sun curve, and that value scales every attack, heal and aura it produces.
 * tickGrace runs the passives: an attack-damage modifier, a fire aura against nearby foes, and the
 * halo's pulses while its deadline in the instance tag lies ahead. Greatest Sun and Helios Fair
 * are held modes, coordinated across onPressed, onHeld and onRelease through the paid and fired
 * tag keys. Halo and Ascension are instant casts that store expiry game times in the tag; while
 * Ascension lasts, the sun curve is held at 1.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GraceSunshineSkill extends GraceSkill {
	/**
	 * Compared against modeIndex in the press, hold and release handlers; the values 0 to 3 match
	 * the order of the four mode names passed in the constructor.
	 */
	public static final int MODE_GREATEST_SUN = 0;
	public static final int MODE_HELIOS_FAIR = 1;
	public static final int MODE_HALO = 2;
	public static final int MODE_ASCENSION = 3;

	/**
	 * ASCEND and HALO hold game-time deadlines, compared against level.getGameTime. SUN_PAID
	 * counts the seconds of cost paid for the current charge. SUN_FIRED marks a sun already hurled
	 * during the hold, so release does not throw a second one.
	 */
	private static final String TAG_ASCEND = "graceAscendUntil";
	private static final String TAG_HALO = "graceHaloUntil";
	private static final String TAG_SUN_PAID = "graceSunPaid";
	private static final String TAG_SUN_FIRED = "graceSunFired";
	/**
	 * tickGrace and cleanup both use this id, so they address the same attack-damage modifier.
	 */
	private static final ResourceLocation SUN_ATTACK = rl("grace_sunshine_attack");

	public GraceSunshineSkill() {
		super("grace_sunshine", GraceAuthority.Element.FLAME, "greatest_sun", "helios_fair", "halo", "ascension");
	}

	public static GraceConfig.Sunshine cfg() {
		return GraceConfig.get().sunshine;
	}

	@Override public GraceConfig.Sunshine DefaultConfig() { return cfg(); }
	@Override protected double masteredPower() { return cfg().masteredPower; }

	/** Sun strength for the current time of day: 0 at night, ramping to 1 at noon, then dropping back. */
	public static double sunCurve(Level level) {
		// Fixed-time dimensions and dimensions without skylight get 0, the same as night.
		if (level.dimensionType().hasFixedTime() || !level.dimensionType().hasSkyLight()) return 0.0;
		// floorMod keeps negative or multi-day times within 0..23999.
		long dayTime = Math.floorMod(level.getDayTime(), 24000L);
		if (dayTime >= 12000L) return 0.0;
		// Only the first half of the day has sun. For example, dayTime 6000 gives sin(π/2) = 1 and
		// dayTime 3000 gives about 0.707.
		return Math.sin(Math.PI * dayTime / 12000.0);
	}

	private static boolean ascended(ManasSkillInstance inst, Level level) {
		// CompoundTag.getLong returns 0 for a missing key, so an instance that never cast
		// Ascension counts as not ascended.
		return inst.getOrCreateTag().getLong(TAG_ASCEND) > level.getGameTime();
	}

	/** Environmental sun power: day-night curve, held at full noon strength while ascension lasts. */
	public static double sunPower(ManasSkillInstance inst, Level level) {
		GraceConfig.Sunshine c = cfg();
		double curve = ascended(inst, level) ? 1.0 : sunCurve(level);
		// Linear blend between the two powers. With nightPower 0.5, noonPower 1.5 and curve 0.707,
		// the result is 0.5 + 1.0 × 0.707 ≈ 1.207.
		return c.nightPower + (c.noonPower - c.nightPower) * curve;
	}

	@Override
	public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
		// Leaves a 20-tick margin past greatestSunMaxTicks, the point where onHeld forces the
		// hurl, with a floor of 40 ticks.
		return Math.max(40, cfg().greatestSunMaxTicks + 20);
	}

	@Override
	protected void tickGrace(ManasSkillInstance inst, LivingEntity entity, ServerLevel level) {
		GraceConfig.Sunshine c = cfg();
		long now = level.getGameTime();
		double sun = sunPower(inst, level);
		double power = power(inst, entity);
		boolean ascended = ascended(inst, level);
		CompoundTag tag = inst.getOrCreateTag();

		// passive: strength scaling with the sun, plus the aura effect
		if (entity.tickCount % 10 == 0) {
			// A sun power of 1 leaves attack unchanged, below 1 lowers it and above 1 raises it.
			// For example, sun 1.2 with attackPerSunPower 0.5 adds 10% of base attack. The
			// modifier is refreshed every 10 ticks.
			modifier(entity, Attributes.ATTACK_DAMAGE, SUN_ATTACK, (sun - 1.0) * c.attackPerSunPower,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
			// The visual uses the raw curve rather than the blended power, pinned to 1 while
			// ascended.
			double fxSun = ascended ? 1.0 : sunCurve(level);
			fx(level, 0, entity, entity.position(), Vec3.ZERO, 16, (float) fxSun, ascended ? 1 : 0);
		}
		// foes near the wielder burn, scaled by sun power
		if (entity.tickCount % 20 == 0) {
			DamageSource src = source(entity, inst, TensuraDamageTypes.FIRE_ELEMENTAL, 2);
			double r = c.auraRadius;
			for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(r),
					e -> hostile(entity, e) && e.distanceTo(entity) <= r)) {
				// Damage is auraDamage × sun × power, multiplied again by unholyMultiplier against
				// unholy targets.
				strike(t, src, c.auraDamage * sun * power * (unholy(t) ? c.unholyMultiplier : 1.0));
				t.igniteForSeconds(2f);
			}
		}
		// halo: heals allies and burns unholy foes
		if (tag.getLong(TAG_HALO) > now) {
			if (entity.tickCount % 10 == 0)
				fx(level, 3, entity, entity.position(), Vec3.ZERO, 16, (float) c.haloRadius, 0);
			if (entity.tickCount % 20 == 0) halo(inst, entity, level, sun * power);
		}
	}

	private void halo(ManasSkillInstance inst, LivingEntity entity, ServerLevel level, double scale) {
		GraceConfig.Sunshine c = cfg();
		double r = c.haloRadius;
		AABB box = entity.getBoundingBox().inflate(r);
		for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && allied(entity, e) && e.distanceTo(entity) <= r)) {
			ally.heal((float) (c.haloHeal * scale));
			// Harmful effects are collected into a list first, so the active-effect map is not
			// changed while it is being streamed.
			List<Holder<MobEffect>> harmful = ally.getActiveEffects().stream()
					.map(MobEffectInstance::getEffect)
					.filter(e -> e.value().getCategory() == MobEffectCategory.HARMFUL).toList();
			harmful.forEach(ally::removeEffect);
			ally.clearFire();
		}
		DamageSource src = source(entity, inst, TensuraDamageTypes.FIRE_ELEMENTAL, MODE_HALO);
		// The second pass strikes only foes that are both hostile and unholy; other hostiles are
		// left to the aura.
		for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> hostile(entity, e) && unholy(e) && e.distanceTo(entity) <= r)) {
			strike(t, src, c.haloUnholyDamage * scale);
			t.igniteForSeconds(3f);
		}
	}

	@Override
	protected void cleanup(ManasSkillInstance inst, LivingEntity entity) {
		// Setting the amount to 0 cancels the sun's attack scaling.
		modifier(entity, Attributes.ATTACK_DAMAGE, SUN_ATTACK, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
	}

	@Override
	public void onPressed(ManasSkillInstance inst, LivingEntity entity, int keyNumber, int modeIndex) {
		// Non-server sides and negative mastery do nothing.
		if (!(entity.level() instanceof ServerLevel level) || inst.getMastery() < 0) return;
		switch (modeIndex) {
			case MODE_GREATEST_SUN -> { // start the charge
				CompoundTag tag = inst.getOrCreateTag();
				// Resets the charge state so a new hold starts paying from zero.
				tag.putInt(TAG_SUN_PAID, 0);
				tag.putBoolean(TAG_SUN_FIRED, false);
			}
			case MODE_HALO -> haloCast(inst, entity, level);
			case MODE_ASCENSION -> ascension(inst, entity, level);
			// Helios Fair has no press action; it charges in onHeld and fires in onRelease.
			default -> {}
		}
	}

	@Override
	public boolean onHeld(ManasSkillInstance inst, LivingEntity entity, int heldTicks, int modeIndex) {
		if (modeIndex != MODE_GREATEST_SUN && modeIndex != MODE_HELIOS_FAIR) return false;
		// Non-server sides return true without doing any work.
		if (!(entity.level() instanceof ServerLevel level)) return true;
		if (inst.getMastery() < 0) return false;
		if (!ready(inst, entity, modeIndex)) return false;
		GraceConfig.Sunshine c = cfg();
		if (modeIndex == MODE_HELIOS_FAIR) { // build the fair
			if (heldTicks % 4 == 0) {
				// For example, heliosChargeTicks 40 and heldTicks 20 give 0.5; the value is capped
				// at 1.
				float progress = Math.min(1f, (float) heldTicks / Math.max(1, c.heliosChargeTicks));
				fx(level, 6, entity, entity.position(), Vec3.ZERO, 8, progress, 0);
			}
			return true;
		}
		// greatest sun: the held sun grows while held, paying its cost once per second
		CompoundTag tag = inst.getOrCreateTag();
		// Once a sun has been hurled during this hold, the hold ends.
		if (tag.getBoolean(TAG_SUN_FIRED)) return false;
		// The number of seconds started: heldTicks 0–19 needs 1 and 20–39 needs 2. The cost is
		// therefore paid on the first held tick and at each 20-tick boundary.
		int needed = heldTicks / 20 + 1;
		if (tag.getInt(TAG_SUN_PAID) < needed) {
			if (!pay(entity, c.greatestSunCostPerSecond)) {
				// When payment fails, the sun is thrown only if the minimum hold is met and at
				// least one second was paid; otherwise the charge fizzles.
				if (heldTicks >= Math.max(1, c.greatestSunMinTicks) && tag.getInt(TAG_SUN_PAID) > 0) {
					hurl(inst, entity, level, heldTicks); // cannot sustain the sun — it is hurled as it is
				} else {
					fx(level, 1, entity, entity.position(), Vec3.ZERO, 0, 0f, 0);
					tag.putInt(TAG_SUN_PAID, 0); // not enough sun drawn — nothing was truly summoned
				}
				return false;
			}
			tag.putInt(TAG_SUN_PAID, needed);
		}
		int max = Math.max(1, c.greatestSunMaxTicks);
		// Reaching the cap forces the throw even though the key is still held.
		if (heldTicks >= max) {
			hurl(inst, entity, level, heldTicks); // overfull — the release comes whether you mean it or not
			return false;
		}
		if (heldTicks % 3 == 0)
			fx(level, 1, entity, entity.position(), Vec3.ZERO, 8, (float) sunSize(heldTicks), 0);
		return true;
	}

	@Override
	public void onRelease(ManasSkillInstance inst, LivingEntity entity, int heldTicks, int keyNumber, int modeIndex) {
		if (!(entity.level() instanceof ServerLevel level) || inst.getMastery() < 0) return;
		GraceConfig.Sunshine c = cfg();
		if (modeIndex == MODE_GREATEST_SUN) {
			CompoundTag tag = inst.getOrCreateTag();
			// If onHeld already hurled the sun, the release only clears the flag so the next
			// charge starts clean.
			if (tag.getBoolean(TAG_SUN_FIRED)) {
				tag.putBoolean(TAG_SUN_FIRED, false);
				return; // already hurled
			}
			// A hold that is too short or unpaid clears the held-sun visual and throws nothing.
			if (heldTicks < Math.max(1, c.greatestSunMinTicks) || tag.getInt(TAG_SUN_PAID) <= 0) {
				fx(level, 1, entity, entity.position(), Vec3.ZERO, 0, 0f, 0);
				tag.putInt(TAG_SUN_PAID, 0); // not enough sun drawn — nothing was truly summoned
				return;
			}
			hurl(inst, entity, level, heldTicks);
			tag.putBoolean(TAG_SUN_FIRED, false);
		} else if (modeIndex == MODE_HELIOS_FAIR) {
			fx(level, 6, entity, entity.position(), Vec3.ZERO, 0, 0f, 0);
			// Requires a full charge, and checks readiness again at release time.
			if (heldTicks >= Math.max(1, c.heliosChargeTicks) && ready(inst, entity, modeIndex))
				heliosFair(inst, entity, level);
		}
	}

	private static double sunSize(int heldTicks) {
		GraceConfig.Sunshine c = cfg();
		// For example, with sizes from 1 to 4, greatestSunMaxTicks 100 and heldTicks 50: k = 0.5,
		// so the size is 2.5.
		double k = Math.min(1.0, (double) heldTicks / Math.max(1, c.greatestSunMaxTicks));
		return c.greatestSunMinSize + (c.greatestSunMaxSize - c.greatestSunMinSize) * k;
	}

	/** Where the held sun sits: above the eye line, carried a step ahead. */
	public static Vec3 sunAnchor(LivingEntity entity, double size) {
		// Raising the sun by 0.9 plus its size keeps a larger sun clear of the head.
		return entity.getEyePosition().add(0, 0.9 + size, 0).add(entity.getLookAngle().scale(0.3));
	}

	private void hurl(ManasSkillInstance inst, LivingEntity entity, ServerLevel level, int heldTicks) {
		GraceConfig.Sunshine c = cfg();
		CompoundTag tag = inst.getOrCreateTag();
		// The fired flag is set before anything else, so later onHeld ticks and onRelease skip a
		// second throw.
		tag.putBoolean(TAG_SUN_FIRED, true);
		tag.putInt(TAG_SUN_PAID, 0);
		double size = sunSize(heldTicks);
		Vec3 from = sunAnchor(entity, size);
		Vec3 to = aimPoint(entity, level, c.greatestSunRange);
		// The scale is fixed at throw time from the current sun power and the skill's power.
		double scale = sunPower(inst, level) * power(inst, entity);
		GraceZones.add(new GraceZones.ThrownSun(level, entity, inst, MODE_GREATEST_SUN, scale, from, to, size, c.greatestSunSpeed));
		fx(level, 1, entity, entity.position(), Vec3.ZERO, 0, 0f, 0); // the held sun is gone
		entity.swing(InteractionHand.MAIN_HAND, true);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.5f, 0.4f);
		finish(inst, entity, MODE_GREATEST_SUN, c.greatestSunCooldown);
	}

	private void heliosFair(ManasSkillInstance inst, LivingEntity entity, ServerLevel level) {
		GraceConfig.Sunshine c = cfg();
		// If the cost cannot be paid, nothing spawns and no cooldown starts.
		if (!pay(entity, c.heliosCost)) return;
		Vec3 dir = entity.getLookAngle().normalize();
		Vec3 eye = entity.getEyePosition().add(0, -0.4, 0);
		Vec3 origin = eye.add(dir.scale(0.8));
		// Ray from just ahead of the eyes along the look direction, stopped only by block
		// colliders.
		HitResult hit = level.clip(new ClipContext(origin, origin.add(dir.scale(c.heliosRange)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		// The beam length is the distance to the hit, at least 2, or the full range on a miss.
		double len = hit.getType() == HitResult.Type.MISS ? c.heliosRange
				: Math.max(2.0, hit.getLocation().distanceTo(origin));
		double scale = sunPower(inst, level) * power(inst, entity);
		GraceZones.FistTorrent fair = new GraceZones.FistTorrent(level, entity, inst, MODE_HELIOS_FAIR, scale,
				origin, dir, len, c.heliosWidth, c.heliosSpeed, c.heliosDamage, c.heliosPush, c.unholyMultiplier);
		GraceZones.add(fair);
		// Visual lifetime is the travel ticks plus 18. For example, len 20 at speed 0.5 gives 40 +
		// 18 = 58; speed is floored at 0.2 so the tick count stays bounded.
		int life = (int) Math.ceil(len / Math.max(0.2, c.heliosSpeed)) + 18;
		fx(level, 7, entity, origin, dir.scale(Math.max(0.2, c.heliosSpeed)), life,
				(float) c.heliosWidth, (int) Math.round(len));
		entity.swing(InteractionHand.MAIN_HAND, true);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.5f, 0.5f);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2f, 1.6f);
		finish(inst, entity, MODE_HELIOS_FAIR, c.heliosCooldown);
	}

	private void haloCast(ManasSkillInstance inst, LivingEntity entity, ServerLevel level) {
		GraceConfig.Sunshine c = cfg();
		// begin gates the cast on its cost; on failure nothing is written.
		if (!begin(inst, entity, MODE_HALO, c.haloCost)) return;
		// Halo deadline read by tickGrace; the duration is at least one tick.
		inst.getOrCreateTag().putLong(TAG_HALO, level.getGameTime() + Math.max(1, c.haloTicks));
		inst.markDirty();
		fx(level, 3, entity, entity.position(), Vec3.ZERO, 16, (float) c.haloRadius, 0);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4f, 1.3f);
		finish(inst, entity, MODE_HALO, c.haloCooldown);
	}

	private void ascension(ManasSkillInstance inst, LivingEntity entity, ServerLevel level) {
		GraceConfig.Sunshine c = cfg();
		if (!begin(inst, entity, MODE_ASCENSION, c.ascensionCost)) return;
		// Deadline read by ascended(), which pins the sun curve to 1 in sunPower and in the aura
		// visual.
		inst.getOrCreateTag().putLong(TAG_ASCEND, level.getGameTime() + Math.max(1, c.ascensionTicks));
		inst.markDirty();
		fx(level, 4, entity, entity.position(), Vec3.ZERO, 50, 1f, 0);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2f, 0.6f);
		// The duration is shown in whole seconds, with a minimum of 1.
		notify(entity, "trnightmare.grace.sunshine.ascension", Math.max(1, c.ascensionTicks / 20));
		finish(inst, entity, MODE_ASCENSION, c.ascensionCooldown);
	}
}
