/*
 * A stronger Void Serpent whose health, spiritual health and damage scale come from the "true"
 * config values, with a ranged beam attack and a kill reward added. Each server tick counts the
 * beam cooldown down while acting() is false. thinkExtra starts the beam when the cooldown is
 * spent and the target is in range and visible. performExtra then drives it tick by tick, firing
 * at one tick and ending at a later one. On death, the slayer may be granted VELIHILITY once the
 * skill, seed-claim and magicule checks pass.
 */
package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragonBreakBeamProjectile;
import com.github.ixrotro.trnightmare.feature.dragon.DragonBreakHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonHelper;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonSeedOwnership;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * True Void Serpent - a stronger Void Serpent with a ranged Void Break beam.
 * The player who slays it may receive VELIHILITY through the one-shot seed.
 */
public class TrueVoidSerpentEntity extends VoidSerpentEntity {

	/** Void Break: track the target, then fire the void beam. */
	public static final int VOID_BREAK = 40;

	/**
	 * Tick of the action on which the beam fires; before it the serpent keeps turning toward the
	 * target.
	 */
	public static final int VOID_BREAK_WIND = 26;
	/**
	 * Once the action's tick reaches this, it ends, 20 ticks after the beam fires.
	 */
	public static final int VOID_BREAK_TICKS = 46;

	private static final String TAG_SLAIN_TRUE = "trnightmare_true_void_serpent_slain";

	/**
	 * The cooldown starts at 200, so a new serpent needs 200 idle server ticks before its first
	 * beam.
	 */
	private int breakCooldown = 200;
	private boolean rewarded;

	public TrueVoidSerpentEntity(EntityType<? extends TrueVoidSerpentEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected double baseHealth() {
		return VoidSerpentConfig.get().trueMaxHealth;
	}

	@Override
	protected double baseSpiritualHealth() {
		return VoidSerpentConfig.get().trueSpiritualHealth;
	}

	@Override
	protected float damageScale() {
		return (float) VoidSerpentConfig.get().trueDamageScale;
	}

	/** Cooldowns drop by 2 on even ticks and by 1 on odd ticks. */
	@Override
	protected int cooldownRate() {
		return (this.tickCount % 2 == 0) ? 2 : 1;
	}

	@Override
	protected String slainTag() {
		return TAG_SLAIN_TRUE;
	}

	@Override
	public void tick() {
		super.tick();
		// The cooldown falls only on the server and only while acting() is false, so ticks spent
		// inside any action do not count.
		if (!this.level().isClientSide() && this.breakCooldown > 0 && !acting()) {
			--this.breakCooldown;
		}
	}

	@Override
	protected boolean thinkExtra(LivingEntity target) {
		VoidSerpentConfig cfg = VoidSerpentConfig.get();
		double dist = this.distanceTo(target);
		// The beam starts only when the distance is from 8 up to trueBreakRange inclusive and the
		// target is in line of sight.
		if (this.breakCooldown <= 0 && !(dist < 8.0) && !(dist > cfg.trueBreakRange)
				&& this.hasLineOfSight(target)) {
			// The cooldown is at least 46 even if the config sets less.
			this.breakCooldown = Math.max(VOID_BREAK_TICKS, cfg.trueBreakCooldown);
			begin(VOID_BREAK);
			sound(SoundEvents.WARDEN_SONIC_CHARGE, 5.0F, 0.5F);
			say("trnightmare.true_void_serpent.void_break");
			return true;
		}
		return false;
	}

	@Override
	protected boolean performExtra(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
		if (action != VOID_BREAK) {
			return false;
		}
		// The serpent's velocity is scaled by 0.7 on every tick of the action, slowing it while it
		// channels.
		this.setDeltaMovement(this.getDeltaMovement().scale(0.7));
		// Tracking stops at the firing tick, so the beam follows the head direction as it stood
		// then.
		if (target != null && t < VOID_BREAK_WIND) {
			this.faceTowards(target.position(), 5.0F);
			this.aimTowards(target.getEyePosition(), 4.0F);
		}
		if (t == VOID_BREAK_WIND) {
			fireBreak(level);
		}
		if (t >= VOID_BREAK_TICKS) {
			this.end();
		}
		return true;
	}

	private void fireBreak(ServerLevel level) {
		VoidSerpentConfig cfg = VoidSerpentConfig.get();
		Vec3 from = mouth();
		Vec3 dir = headDir();
		Vec3 far = from.add(dir.scale(cfg.trueBreakRange));
		// The ray stops at the first block collider and passes through fluids; on a miss the beam
		// runs the full range.
		BlockHitResult block = level.clip(
				new ClipContext(from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		Vec3 end = (block.getType() == HitResult.Type.MISS) ? far : block.getLocation();

		level.addFreshEntity(new DragonBreakBeamProjectile(
				level, from, end, DragonBreakHelper.Variant.VOID, (float) cfg.trueBreakRadius));

		Vec3 seg = end.subtract(from);
		// The length is floored at 1e-6 so the projection below never divides by zero when the end
		// equals the start.
		double lenSq = Math.max(1.0e-6, seg.lengthSqr());
		DamageSource source = tensura(level, TensuraDamageTypes.SPACE_ELEMENTAL);
		Vec3 mid = from.lerp(end, 0.5);
		// This sphere about the midpoint covers the whole beam. For a 40-block beam with radius 3,
		// reach is 20 + 3 + 2 = 25.
		double reach = Math.sqrt(lenSq) * 0.5 + cfg.trueBreakRadius + 2.0;
		for (LivingEntity living : around(mid, reach)) {
			Vec3 ec = living.getBoundingBox().getCenter();
			// k is the entity centre's projection onto the beam, clamped to [0, 1]. A centre past
			// the far end gets k = 1 and is measured from the end point.
			double k = Mth.clamp(ec.subtract(from).dot(seg) / lenSq, 0.0, 1.0);
			Vec3 closest = from.add(seg.scale(k));
			// Half the entity's bounding-box width widens the hit radius, so wide mobs are struck
			// when their edge touches the beam.
			if (closest.distanceTo(ec) <= cfg.trueBreakRadius + living.getBbWidth() * 0.5) {
				strike(living, source, (float) cfg.trueBreakDamage);
			}
		}
		sound(SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.6F);
	}

	@Override
	public void die(@NotNull DamageSource source) {
		// The slayer is looked up before super.die runs.
		ServerPlayer slayer = slayer(source);
		super.die(source);
		// The reward is considered only when the entity is still dead or dying after super.die,
		// and the flag limits it to one attempt per entity.
		if (!this.level().isClientSide() && this.isDeadOrDying() && !this.rewarded) {
			this.rewarded = true;
			if (slayer != null) {
				reward(slayer);
			}
		}
	}

	/** Grants VELIHILITY if the seed is still claimable and the player has enough max magicules. */
	private void reward(ServerPlayer player) {
		ManasSkill velihility = UltimateSkills.VELIHILITY.get();
		if (SkillUtils.hasSkill(player, velihility)) {
			return;
		}
		ServerLevel level = player.serverLevel();
		TrueDragonSeedOwnership ownership = TrueDragonSeedOwnership.get(level.getServer());
		// canConsume is only a pre-check that picks the message; the seed is actually taken by
		// tryClaim below.
		if (!ownership.canConsume(level, DragonType.VELIHILITY, player.getUUID())) {
			player.displayClientMessage(
					Component.translatable("trnightmare.true_void_serpent.claimed").withStyle(ChatFormatting.GRAY),
					false);
			return;
		}
		NightmareUltSkillConfig.TrueDragon cfg = TrueDragonHelper.cfg();
		if (EnergyHelper.getMaxMagicule(player) < cfg.mpAcquirement) {
			player.displayClientMessage(
					Component.translatable("trnightmare.true_void_serpent.no_mp").withStyle(ChatFormatting.GRAY),
					false);
			return;
		}
		// If tryClaim fails, the skill is not granted and no message is shown.
		if (ownership.tryClaim(level, DragonType.VELIHILITY, player.getUUID())) {
			SkillHelper.learnSkill(player, velihility);
			player.displayClientMessage(
					Component.translatable("trnightmare.true_void_serpent.reward")
							.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
					false);
		}
	}
}
