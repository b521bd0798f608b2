package com.github.ixrotro.trnightmare.ability.magic.truedragon.storm;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Base for the black storm magics: a held field around the caster.
 *
 * Every valid living target inside the radius is pushed outward and swirled
 * each tick, and struck with wind and lightning once a second. Bolts fall
 * every half second, and when griefing is allowed the storm reshapes the
 * terrain according to the form's grief flags.
 *
 * The radius grows over the formation time and widens further once the
 * magic is mastered. Starting the storm costs castCost and holding it costs
 * upkeepPerSecond each second; when the energy cannot be paid the storm ends.
 *
 * Damage depends on the target's EP relative to the caster's:
 *   - below executeRatio → killed outright
 *   - below weakRatio    → the weak wind + lightning damage values
 *   - otherwise          → the strong wind + lightning damage values
 */
public abstract class BlackStormMagic extends StormMagic {

	/**
	 * Holds the game time of the most recent held tick, not an end time. A gap of more than one
	 * tick marks a new formation.
	 */
	private static final String TAG_ACTIVE_UNTIL = "trnightmareBlackStormUntil";

	protected abstract NightmareTrueDragonMagicConfig.BlackStorm cfg();

	protected abstract Holder<MobEffect> visualEffect();

	/** Key segment for this storm's messages, as in trnightmare.skill.&lt;key&gt;.exhausted. */
	protected abstract String translationKey();

	// Terrain effects a storm form applies, combined as bit flags in griefFlags().
	protected static final int STRIP = 1;
	protected static final int SCORCH = 2;
	protected static final int ERODE = 4;
	protected static final int UPROOT = 8;

	/** Offset added to the bolt effect variant sent to clients. */
	protected int fxVariant() { return 0; }

	protected int griefFlags() {
		return STRIP | SCORCH;
	}

	/** Hold-to-use, so there is no cast time. */
	public int getDefaultCastTime() {
		return 0;
	}

	@Override
	public double getMagiculeCost(LivingEntity entity, ManasSkillInstance magicInstance, int magicLevel) {
		return cfg().castCost;
	}

	/** Full radius of this form, multiplied once the magic is mastered. */
	public float maxRadius(ManasSkillInstance instance, LivingEntity entity) {
		NightmareTrueDragonMagicConfig.BlackStorm c = cfg();
		return instance.isMastered(entity)
				? c.baseRadius * c.masteredRadiusMultiplier
				: c.baseRadius;
	}

	/** Fraction of the full radius a fresh formation starts at; it reaches the full radius over formTicks. */
	private static final float CURVE_FLOOR = 0.25F;

	@Override
	public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int magicLevel) {
		// The client only passes the hold through; all effects run on the server.
		if (entity.level().isClientSide()) return true;
		if (isCastingBlocked(instance, entity)) return false;
		NightmareTrueDragonMagicConfig.BlackStorm c = cfg();

		// The cast fee on the first tick, then the upkeep once a second. If it
		// cannot be paid the storm ends and the visual is cleared.
		long now = entity.level().getGameTime();
		CompoundTag stored = instance.getOrCreateTag();
		long lastTick = stored.getLong(TAG_ACTIVE_UNTIL);
		// A fresh tag reads 0, so the very first hold also counts as starting.
		boolean starting = lastTick < now - 1L;
		// Creative players pay neither the cast fee nor the upkeep.
		boolean creative = entity instanceof Player p && p.isCreative();
		// The cast fee takes precedence on the starting tick. Upkeep follows ticksHeld, while
		// every later cadence follows heldSoFar.
		double cost = starting ? c.castCost : ticksHeld % 20 == 0 ? c.upkeepPerSecond : 0.0;
		if (cost > 0.0 && !creative && EnergyHelper.isOutOfEnergy(entity, cost, 0.0)) {
			if (entity instanceof Player player) {
				player.displayClientMessage(Component.translatable(
						"trnightmare.skill." + translationKey() + ".exhausted"
				).withStyle(ChatFormatting.DARK_PURPLE), true);
			}
			entity.removeEffect(visualEffect());
			return false;
		}

		// Written on every held tick so the next tick sees the hold as continuous.
		stored.putLong(TAG_ACTIVE_UNTIL, now);
		if (starting) {
			// Remember when this formation began.
			stored.putLong(TAG_ACTIVE_UNTIL + "Start", now);

			// Dragon roar on formation.
			entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 0.5F);
		}

		long startTick = stored.getLong(TAG_ACTIVE_UNTIL + "Start");
		long heldSoFar = now - startTick;
		// The heldSoFar > 0 check skips the formation tick. With an interval of 200, points arrive
		// at 200, 400 and so on.
		if (heldSoFar > 0 && heldSoFar % c.masteryIntervalTicks == 0) {
			instance.addMasteryPoint(entity);
		}

		// The Math.max(1, ...) avoids dividing by zero. For example, formTicks 100 and heldSoFar
		// 50 give form 0.5, so radius = max × (0.25 + 0.75 × 0.5) = 0.625 × max. With a full
		// radius of 16 that is 10 blocks.
		float form = Mth.clamp((heldSoFar) / (float) Math.max(1, c.formTicks), 0.0F, 1.0F);
		float radius = maxRadius(instance, entity) * (CURVE_FLOOR + (1.0F - CURVE_FLOOR) * form);
		// The visual effect's amplifier carries the current radius to clients;
		// re-add it when it is about to expire or the radius changed.
		int cur = Mth.ceil(radius);
		net.minecraft.world.effect.MobEffectInstance fx = entity.getEffect(visualEffect());
		boolean refreshed = fx != null && fx.getDuration() >= 3;
		// A 6-tick duration refreshed below 3 is re-added about every 3 ticks. A radius of 10.2 is
		// sent as 11.
		if (!refreshed || fx.getAmplifier() != cur) {
			if (fx != null && fx.getAmplifier() != cur) {
				// Removed first so that a smaller radius replaces the old amplifier instead of
				// merging with it.
				entity.removeEffect(visualEffect());
			}
			entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
					visualEffect(), 6, cur, true, false, false));
		}

		// The field reaches upward with its radius, capped at 24 blocks.
		net.minecraft.world.phys.AABB box =
				entity.getBoundingBox().inflate(radius, Math.min(radius, 24), radius);
		// The test below uses horizontal distance only, so the field is a cylinder inside this
		// box.
		double radiusSq = radius * radius;

		// Damage lands every 20 ticks.
		boolean strikeAll = heldSoFar % 20 == 0;

		// The user's EP is common to every target in this pass - read it once.
		double userEp = TensuraStorages.getExistenceFrom(entity).getEP();

		// Every valid target inside the radius is pushed outward and swirled each
		// tick, and on the damage cadence is struck; EP decides how hard.
		java.util.List<LivingEntity> struck = new java.util.ArrayList<>();
		for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box, t -> valid(entity, t))) {
			Vec3 to = target.position().subtract(entity.position());
			double distSq = to.x * to.x + to.z * to.z;
			if (distSq > radiusSq) continue;

			push(target, to, Math.sqrt(distSq), radius);
			struck.add(target);
			// strikeAll includes heldSoFar 0, so the formation tick already deals damage.
			if (strikeAll) strike(instance, entity, target, magicLevel, userEp);
		}

		// Bolts fall on multiples of 10 and damage lands on multiples of 20. Ticks 10, 30, 50
		// therefore pass an empty list and bolt a random point.
		if (entity.level() instanceof ServerLevel level) {
			// Bolts every half second; on damage ticks they aim at the targets
			// in the field.
			if (heldSoFar % 10 == 0) bolts(level, instance, entity, radius, strikeAll ? struck : List.of());

			if (TrueDragonGrief.allowed(level)) {
				ravage(level, instance, entity, radius, heldSoFar);
			}
		}

		if (heldSoFar % 20 == 0) {
			// Rushing wind, low and constant (elytra flight).
			entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 1.5F, 0.4F);
		}
		if (heldSoFar % 30 == 0) {
			// Thunder counterpoint.
			entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 0.6F + entity.getRandom().nextFloat() * 0.3F);
		}
		return true;
	}

	/** Once a second, submits a terrain job applying this form's grief flags across the storm's area. */
	private void ravage(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, float radius, long heldSoFar) {
		int flags = griefFlags();

		// The scatter count grows with radius: 16 + 2 × 10 = 36 points at radius 10.
		if (heldSoFar % 20 == 0) {
			TrueDragonGrief.job(level, entity, instance, (ctx, p, s, factor) -> tempest(ctx, p, s, factor, flags))
				.skyScatter(entity.position(), radius, 16 + (int) (radius * 2))
				.submit();
		}
	}

	/**
	 * Calls down lightning bolts: at up to 2 + radius / 24 of the given targets,
	 * or at one random point in the field when there are none. Scorching forms
	 * also blast a small crater under each bolt when griefing is allowed.
	 */
	private void bolts(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, float radius, java.util.List<LivingEntity> struck) {
		java.util.List<Vec3> bolts = new java.util.ArrayList<>();
		if (!struck.isEmpty()) {
			java.util.List<LivingEntity> victims = new java.util.ArrayList<>(struck);
			net.minecraft.Util.shuffle(victims, level.random);
			// Radius 10 gives 2 bolts and radius 48 gives 4, never more than the targets present.
			int count = 2 + (int) (radius / 24.0F);
			for (int i = 0; i < Math.min(count, victims.size()); i++) {
				bolts.add(victims.get(i).position());
			}
		} else {
			// No targets: one bolt at a random point in the ring.
			double angle = level.random.nextDouble() * Math.PI * 2.0;
			// Picks a random point between a quarter of the radius and the full radius from the
			// caster.
			double d = radius * (0.25 + level.random.nextDouble() * 0.75);
			BlockPos where = TrueDragonGrief.sky(level,
					Mth.floor(entity.getX() + Math.cos(angle) * d),
					Mth.floor(entity.getZ() + Math.sin(angle) * d));
			bolts.add(Vec3.atBottomCenterOf(where.above()));
		}

		// Top height above the caster: radius 10 gives min(48, 15) × 0.95 = 14.25. The cap of 45.6
		// is reached from a radius of about 46.7.
		double stackHeight = Math.min(48, 6 + radius * 0.9) * 0.95;

		// Craters form only for forms with SCORCH, and only where griefing is allowed.
		boolean protectOn = (griefFlags() & SCORCH) != 0 && TrueDragonGrief.allowed(level);
		for (Vec3 bolt : bolts) {
			// The bolt starts high above the caster, at least 12 blocks over where it lands.
			Vec3 top = new Vec3(
					bolt.x + (level.random.nextDouble() - 0.5) * 4,
					Math.max(bolt.y + 12, entity.getY() + stackHeight),
					bolt.z + (level.random.nextDouble() - 0.5) * 4);
			sendFx(level, 1 + fxVariant(), top, bolt, level.random.nextLong());
			// Scorch a small crater where the bolt lands.
			if (protectOn) {
				TrueDragonGrief.job(level, entity, instance, (ctx, p, s, factor) -> blast(ctx, p, s, factor, 0.35F, false))
					.sphere(bolt.add(0, -0.5, 0), 1.8)
					.submit();
			}
		}
		// bolts always holds at least one point here. A non-empty struck list adds at least one
		// victim; otherwise the random point is added.
		Vec3 sound = bolts.get(0);
		level.playSound(null, sound.x, sound.y, sound.z,
				SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.5F, 0.6F + level.random.nextFloat() * 0.3F);
	}

	/**
	 * Per-block effect of the storm sweep, gated by the form's grief flags;
	 * higher power erodes further.
	 */
	private static void tempest(TrueDragonGrief.Ctx ctx, BlockPos at, BlockState state, float factor,
								int flags) {
		// STRIP runs first. A fragile block is destroyed and ends the pass, so it is never
		// uprooted or eroded.
		if ((flags & STRIP) != 0) {
			BlockState above = ctx.level.getBlockState(at.above());
			if (TrueDragonGrief.isFragile(above)) ctx.destroy(at.above());
			if (TrueDragonGrief.isFragile(state)) {
				ctx.destroy(at);
				return;
			}
		}
		// Logs fall only above 0.3 power, and then only half the time.
		if ((flags & UPROOT) != 0 && state.is(net.minecraft.tags.BlockTags.LOGS)
				&& factor > 0.3F && ctx.chance(0.5)) {
			ctx.destroy(at);
			return;
		}
		// The erosion chance runs from 30% at factor 0 to 70% at factor 1. Repeated passes step
		// grass to dirt, then coarse dirt, then gravel above 0.6, and gravel is then carried off.
		if ((flags & ERODE) != 0 && ctx.chance(0.3 + 0.4 * factor)) {
			if (state.is(net.minecraft.tags.BlockTags.SAND)
					|| state.is(net.minecraft.world.level.block.Blocks.GRAVEL)
					|| state.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
					|| state.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)) {
				ctx.destroy(at); // loose blocks are carried off
			} else if (state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
					|| state.is(net.minecraft.world.level.block.Blocks.MYCELIUM)
					|| state.is(net.minecraft.world.level.block.Blocks.PODZOL)) {
				ctx.set(at, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState()); // scoured to dirt
			} else if (state.is(net.minecraft.world.level.block.Blocks.DIRT)) {
				ctx.set(at, net.minecraft.world.level.block.Blocks.COARSE_DIRT.defaultBlockState());
			} else if (state.is(net.minecraft.world.level.block.Blocks.COARSE_DIRT) && factor > 0.6F) {
				ctx.set(at, net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState());
			}
		}
	}

	private static void push(LivingEntity target, Vec3 away, double dist, float radius) {
		Vec3 horizontal = new Vec3(away.x, 0, away.z);
		// At the caster's own position the direction is undefined, so +x is used instead of
		// dividing by nearly zero.
		Vec3 out = dist < 0.001 ? new Vec3(1, 0, 0) : horizontal.scale(1.0 / dist);
		// Swirl component (rotate the horizontal push 90 degrees) for a vortex feel.
		Vec3 tangent = new Vec3(-out.z, 0, out.x);
		// The push falls from 0.37 at the centre to 0.12 at the edge. A target at dist 5 in radius
		// 10 gets 0.245, with half that as swirl and a 0.04 lift.
		double outward = 0.12 + 0.25 * (1.0 - dist / radius);
		target.setDeltaMovement(target.getDeltaMovement()
				.add(out.scale(outward))
				.add(tangent.scale(outward * 0.5))
				.add(0, 0.04, 0));
		// Flags the target so its changed velocity is sent to clients.
		target.hurtMarked = true;
	}

	private void strike(ManasSkillInstance instance, LivingEntity source, LivingEntity target, int magicLevel, double userEp) {
		NightmareTrueDragonMagicConfig.BlackStorm c = cfg();
		double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
		// A caster with no EP treats every target as equal, with ratio 1.0. For example, a caster
		// with 1000 EP and a target with 50 EP give ratio 0.05.
		double ratio = userEp <= 0 ? 1.0 : targetEp / userEp;

		// Far below the caster's EP: killed outright.
		if (ratio < c.executeRatio) {
			execute(target, stormSource(source, TensuraDamageTypes.WIND_ELEMENTAL, instance, magicLevel));
			return;
		}

		boolean weak = ratio < c.weakRatio;
		// Invulnerability frames are cleared so both hits land.

		// Wind first...
		target.invulnerableTime = 0;
		target.hurt(stormSource(source, TensuraDamageTypes.WIND_ELEMENTAL, instance, magicLevel),
				weak ? c.weakWindDamage : c.strongWindDamage);
		// ...then lightning, if the wind did not kill.
		if (target.isAlive()) {
			target.invulnerableTime = 0;
			target.hurt(stormSource(source, TensuraDamageTypes.LIGHTNING_ELEMENTAL, instance, magicLevel),
					weak ? c.weakLightningDamage : c.strongLightningDamage);
		}
	}

	/** Kills the target outright, forcing death if the damage alone does not; invulnerable players are spared. */
	private static void execute(LivingEntity target, DamageSource cause) {
		// Players with the invulnerable ability flag are left untouched.
		if (target instanceof Player player && player.getAbilities().invulnerable) {
			return;
		}
		target.invulnerableTime = 0;
		target.hurt(cause, Float.MAX_VALUE);
		// If the hit was cancelled or reduced, health is zeroed and death is forced.
		if (target.isAlive()) {
			target.setHealth(0);
			target.die(cause);
		}
	}

	@Override
	public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int spellSlot, int magicLevel) {
		if (!entity.level().isClientSide()) {
			// Clears the radius-carrying visual at once instead of letting it run out.
			entity.removeEffect(visualEffect());
		}
	}
}
