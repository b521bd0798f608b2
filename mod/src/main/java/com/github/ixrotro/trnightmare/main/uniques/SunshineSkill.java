/*
 * Defines a unique skill, limited to four human races, that ties its owner's stats to the time of
 * day and offers four fire attacks chosen by mode. While the skill is toggled on, onTick works out
 * the sun phase from the world's day time once a second. It then rewrites one shared-id modifier
 * on attack damage, movement speed, max health and armor, and refreshes glowing, plus fire
 * resistance when the Rhitta axe is held. Toggling off or forgetting the skill strips those
 * modifiers and effects. Mode presses spend magicules and spawn a projectile, a fire storm cloud
 * or a flare barrier, each taking its numbers from the config section that cfg() returns, and the
 * active skill also makes its owner take more physical, light, fire and heat damage.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.entity.magic.field.cloud.FireStormCloud;
import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SolarGrenadeProjectile;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class SunshineSkill extends Skill {
	/**
	 * Default-constructed section that cfg() returns when the registry holds no config or no
	 * Sunshine section, so callers never get null.
	 */
	private static final NightmareUniqueSkillConfig.Sunshine FALLBACK_CONFIG = new NightmareUniqueSkillConfig.Sunshine();
	/**
	 * One id shared by the modifiers on all four attributes; applyMod and
	 * removeAllSunshineModifiers find the modifiers by it, so it must stay the same between
	 * applying and removing.
	 */
	public static final ResourceLocation SUNSHINE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "sunshine");
	/**
	 * Phase boundaries as tick positions within the 24000-tick day; getPhase compares the day time
	 * modulo 24000 against them.
	 */
	private static final long SUNRISE_START = 23000L;
	private static final long DAY_START = 400L;
	private static final long NOON_START = 5500L;
	private static final long AFTERNOON_START = 6500L;
	private static final long MOONRISE_START = 11001L;
	private static final long NIGHT_START  = 14000L;

	public SunshineSkill() {
		super(SkillType.UNIQUE);
	}

	@Override
	public ResourceLocation getSkillIcon() {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/sunshine.png");
	}

	/**
	 * Cost to acquire the skill, read from config on each call.
	 */
	public double getDefaultAcquiringMagiculeCost() { return cfg().epAcquirement; }


	@Override
	public String getModeId(ManasSkillInstance instance, int mode) {
		String modeId;
		// Indices 0 to 3 follow the same order as getMagiculeCost and onPressed; any other value
		// falls back to the parent's id.
		switch (mode) {
			case 0 -> modeId = "sunshine.roar";
			case 1 -> modeId = "sunshine.sun";
			case 2 -> modeId = "sunshine.stroke";
			case 3 -> modeId = "sunshine.spiral";
			default -> modeId = super.getModeId(instance, mode);
		}
		return modeId;
	}

	public int getModes(ManasSkillInstance instance) {
		// nextMode uses this count for wrap-around, so it must agree with the cases in getModeId,
		// getMagiculeCost and onPressed.
		return 4;
	}

	@Override
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
		// Cycles with wrap-around: with 4 modes, going back from 0 gives 3 and going forward from
		// 3 gives 0.
		if (reverse) {
			return mode == 0 ? this.getModes(instance) - 1 : mode - 1;
		} else {
			return mode == this.getModes(instance) - 1 ? 0 : mode + 1;
		}
	}

	@Override
	public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
		Optional<ManasRaceInstance> raceOpt = RaceAPI.getRaceFrom(entity).getRace();
		// An entity with no race cannot toggle the skill.
		if (raceOpt.isEmpty()) return false;
		ManasRace race = raceOpt.get().getRace();
		// Only these four races pass; any other race returns false before the time check.
		boolean validRace = race == TensuraRaces.HUMAN.get()
				|| race == TensuraRaces.ENLIGHTENED_HUMAN.get()
				|| race == TensuraRaces.HUMAN_SAINT.get()
				|| race == TensuraRaces.DIVINE_HUMAN.get();
		if (!validRace) return false;

		boolean hasRhitta = hasRhitta(entity);
		boolean isDaytime = isDaytime(entity.level());
		// Daytime covers SUNRISE through AFTERNOON; holding Rhitta in either hand also allows
		// toggling at MOONRISE or NIGHT.
		return isDaytime || hasRhitta;
	}

	@Override
	public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
		// Attribute and effect changes run only on the server side.
		if (entity.level().isClientSide()) return;

		// Applies the current phase's bonuses at once instead of waiting up to 20 ticks for the
		// first onTick pass.
		applyPhaseModifiers(entity);
		entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(),
				SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5F, 0.75F);

		if (hasRhitta(entity)) {
			// Uses rhittaFireResistDuration at toggle-on; onTick later refreshes the effect with
			// rhittaFireResistRefresh.
			entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
					cfg().rhittaFireResistDuration, 0, false, false, false));
		}
	}

	@Override
	public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
		if (entity.level().isClientSide()) return;

		// Removes the SUNSHINE_ID modifier from all four attributes so no phase bonus outlives the
		// toggle.
		removeAllSunshineModifiers(entity);
		entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(),
				SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.2F);
		entity.removeEffect(MobEffects.FIRE_RESISTANCE);
		entity.removeEffect(MobEffects.GLOWING);
	}

	public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
		// Ticking happens only while the skill is toggled on.
		return instance.isToggled();
	}

	@Override
	public void onTick(ManasSkillInstance instance, LivingEntity entity) {
		if (entity.level().isClientSide()) return;

		// Runs once every 20 ticks of the entity's own tick count, so a phase change reaches the
		// stats within that window. An effect given here with a duration shorter than 20 ticks
		// lapses between refreshes.
		if (entity.tickCount % 20 != 0) return;
		// Re-applies on every pass; applyMod replaces the old modifier, so repeated calls do not
		// stack.
		applyPhaseModifiers(entity);

		if (hasRhitta(entity)) {
			entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
					cfg().rhittaFireResistRefresh, 0, false, false, false));
		}
		entity.addEffect(new MobEffectInstance(MobEffects.GLOWING,
				cfg().glowingDuration, 0, false, false, false));
	}

	@Override
	public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
		double magiculeCost;
		// Mode 2 reads the FireStorm section and mode 3 the Spiral section; unknown modes cost
		// nothing.
		switch (mode) {
			case 0 -> magiculeCost = cfg().Roar.magiculeCost;
			case 1 -> magiculeCost = cfg().Sun.magiculeCost;
			case 2 -> magiculeCost = cfg().FireStorm.magiculeCost;
			case 3 -> magiculeCost = cfg().Spiral.magiculeCost;
			default -> magiculeCost = 0.0;
		}
		return magiculeCost;
	}

	@Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		Level level = entity.level();
		if (level.isClientSide()) return;

		// Holds the FireStorm learning counter for mode 2; reading a missing key gives 0, so a new
		// instance starts at zero.
		CompoundTag tag = instance.getOrCreateTag();

		switch (mode) {
			case 0 -> {
				// Returns without casting, cooldown or mastery when the owner lacks the mode's
				// magicule cost.
				if (EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) this.getMagiculeCost(entity, instance, mode))) return;
				this.addMasteryPoint(instance, entity);

				SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
				ball.setDamage(cfg().Roar.damage);
				ball.setExplosionRadius(cfg().Roar.scalar);
				// Positions and launches the projectile from the owner before it is added to the
				// level.
				ball.setPosAndShoot(entity);

				level.addFreshEntity(ball);
				level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
				// Cooldown is per mode, so the other modes stay usable.
				instance.setCoolDown(cfg().Roar.cooldownTicks, mode);
			}

			case 1 -> {
				if (EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) this.getMagiculeCost(entity, instance, mode))) return;
				this.addMasteryPoint(instance, entity);

				FlameOrbProjectile ball = new FlameOrbProjectile(level, entity);
				ball.setDamage(cfg().Sun.damage);
				ball.setExplosionRadius(cfg().Sun.scalar);
				ball.setPosAndShoot(entity);

				level.addFreshEntity(ball);
				level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
				instance.setCoolDown(cfg().Sun.cooldownTicks, mode);
			}

			case 2 -> {
				if (EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) this.getMagiculeCost(entity, instance, mode))) return;

				// Learning stage: while the counter is below stormLearnThreshold, each press only
				// adds learning points and returns without a cloud. For example, with a threshold
				// of 100 and an increment of 10, 85 becomes 95, a cooldown is set and the green
				// hint shows. The next press makes 105 and shows the gold acquired message with no
				// cooldown, and the press after that casts.
				int learnPoint = tag.getInt("FireStorm");
				if (learnPoint < cfg().stormLearnThreshold) {
					// The double increment is added, then the sum is truncated to int.
					tag.putInt("FireStorm", (int) ((double) learnPoint + this.getDefaultMasteryIncrement(instance, entity, mode)));
					instance.markDirty();

					// Non-player owners still gain learning points but get no message, sound or
					// cooldown here.
					if (entity instanceof Player) {
						Player player = (Player) entity;
						if (tag.getInt("FireStorm") >= cfg().stormLearnThreshold) {
							player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning",
									this.getModeName(instance, mode)).withStyle(ChatFormatting.GOLD), false);
						} else {
							instance.setCoolDown(cfg().FireStorm.cooldownTicks, mode);
							player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added",
									this.getModeName(instance, mode)).withStyle(ChatFormatting.GREEN), true);
						}
						player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
					}

					return;
				}

				// Mastery stage: the same counter keeps growing on each cast until it reaches
				// stormMasteryThreshold, with a gold message when a player crosses it. Past that
				// the counter stops changing, and the cast below goes ahead either way.
				int masteryPoint = tag.getInt("FireStorm");
				if (masteryPoint < cfg().stormMasteryThreshold) {
					tag.putInt("FireStorm", (int) ((double) masteryPoint + this.getDefaultMasteryIncrement(instance, entity, mode)));
					instance.markDirty();
					if (tag.getInt("FireStorm") >= cfg().stormMasteryThreshold && entity instanceof Player) {
						Player player = (Player) entity;
						player.displayClientMessage(Component.translatable("tensura.skill.mastery",
								this.getModeName(instance, mode)).withStyle(ChatFormatting.GOLD), false);
					}
				}

				// Targets the entity under the owner's aim within stormRange, or else the block
				// hit along the view ray.
				Entity lookTarget = ObjectSelectionHelper.getTargetingEntity(entity, cfg().stormRange, false, true);
				Vec3 targetPos;
				if (lookTarget != null) {
					targetPos = lookTarget.position();
				} else {
					BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(
							level, entity, ClipContext.Fluid.NONE, cfg().stormRange);
					targetPos = hit.getLocation();
				}

				// Compares squared distances to skip a square root; with a range of 20, any target
				// farther than 400 squared blocks fails with a message and the fail sound, and
				// gets no cooldown or mastery point.
				if (entity.distanceToSqr(targetPos) > cfg().stormRange * cfg().stormRange) {
					if (entity instanceof Player) {
						Player player = (Player) entity;
						player.displayClientMessage(
								Component.translatable("tensura.ability.activation_failed.location")
										.withStyle(ChatFormatting.RED), true);
					}
					level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
							TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
					return;
				}

				// The cloud is placed on the nearest ground found from the target, searching up to
				// stormRange + 3.
				Vec3 groundPos = ObjectSelectionHelper.getNearestGround(targetPos, level, cfg().stormRange + 3.0, entity);
				FireStormCloud cloud = new FireStormCloud(level, entity);
				cloud.setSize(cfg().FireStorm.scalar);
				cloud.setHeight(cfg().FireStorm.scalar2);
				cloud.setLife(cfg().FireStorm.durationTicks);
				cloud.setTickEachHit(cfg().stormHitInterval);
				cloud.setTickEachSurge(cfg().stormSurgeInterval);
				cloud.setDamage(cfg().FireStorm.damage);
				cloud.setSecondaryDamage(cfg().stormMagicDamage);
				cloud.setSurgeDamage(cfg().stormFireSurgeDamage);
				cloud.setSecondarySurgeDamage(cfg().stormMagicSurgeDamage);
				cloud.setBurnTicks(cfg().stormBurnTicks);
				// Links the cloud to the owner, the skill instance and the mode.
				cloud.setSkill(entity, instance, this, mode);
				cloud.setPos(groundPos);

				level.addFreshEntity(cloud);
				this.addMasteryPoint(instance, entity);
				entity.swing(InteractionHand.MAIN_HAND, true);
				level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
				instance.setCoolDown(cfg().FireStorm.cooldownTicks, mode);
			}

			case 3 -> {
				if (EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) this.getMagiculeCost(entity, instance, mode))) return;

				// The barrier is centered on the owner's current position.
				FlareCircleEntity barrier = new FlareCircleEntity(level, entity);
				barrier.setDamage(cfg().Spiral.damage);
				barrier.setSize(cfg().Spiral.scalar);
				barrier.setHeight(cfg().spiralHeight);
				barrier.setSkill(instance);
				barrier.setPos(entity.getX(), entity.getY(), entity.getZ());
				level.addFreshEntity(barrier);

				level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
				instance.setCoolDown(cfg().Spiral.cooldownTicks, mode);
			}

			default -> {}
		}
	}

	// While active, physical, light and fire damage hurts more; even more when the attacker wields Rhitta.
	public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
								 DamageSource source, Changeable<Float> amount) {
		if (!instance.isToggled()) return true;
		// Both checks leave the amount untouched when the skill is off or not in a slot.
		if (!isInSlot(owner, instance)) return true;

		if (TensuraDamageHelper.isPhysicalAttack(source)
				|| TensuraDamageHelper.isLightDamage(source)
				|| TensuraDamageHelper.isFireDamage(source)
				|| TensuraDamageHelper.isHeat(source)) {

			// The percentage adds to a base of 1: 25 gives a multiplier of 1.25, so 8 damage
			// becomes 10, and a negative percentage would lower damage.
			int percent = cfg().noRhittaDamagePercentage;
			// The attacker's Rhitta, not the owner's, selects the higher percentage; a source with
			// no living entity uses the base rate.
			if (source.getEntity() instanceof LivingEntity attacker && hasRhitta(attacker)) {
				percent = cfg().hasRhittaDamagePercentage;
			}
			float multiplier = 1.0f + percent / 100.0f;
			amount.set(amount.get() * multiplier);
		}
		return true;
	}

	@Override
	public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
		super.onForgetSkill(instance, entity);
		// Same cleanup as onToggleOff, without the sound.
		removeAllSunshineModifiers(entity);
		entity.removeEffect(MobEffects.FIRE_RESISTANCE);
		entity.removeEffect(MobEffects.GLOWING);
	}

	private enum SunPhase {
		/**
		 * Listed in the order they occur from sunrise; isDaytime treats the first four as day.
		 */
		SUNRISE, DAY, NOON, AFTERNOON, MOONRISE, NIGHT
	}

	// Sunrise wraps around midnight of the 24000-tick day cycle.
	private static SunshineSkill.SunPhase getPhase(Level level) {
		// Inside [400, 23000) the checks run in rising order, so 6500 still counts as NOON and
		// 6501 as AFTERNOON, 13999 is MOONRISE, and 14000 through 22999 are NIGHT. Any time
		// outside that range, such as 200 or 23500, is SUNRISE.
		long t = level.getDayTime() % 24000L;

		if (t < SUNRISE_START && t >= DAY_START) {
			if (t < NOON_START) return SunshineSkill.SunPhase.DAY;
			if (t <= AFTERNOON_START) return SunshineSkill.SunPhase.NOON;
			if (t < MOONRISE_START) return SunshineSkill.SunPhase.AFTERNOON;
			if (t < NIGHT_START) return SunshineSkill.SunPhase.MOONRISE;
			return SunshineSkill.SunPhase.NIGHT;
		}
		return SunshineSkill.SunPhase.SUNRISE;
	}

	private static boolean isDaytime(Level level) {
		SunshineSkill.SunPhase p = getPhase(level);
		// MOONRISE and NIGHT are the only phases that are not daytime.
		return p == SunshineSkill.SunPhase.SUNRISE || p == SunshineSkill.SunPhase.DAY
				|| p == SunshineSkill.SunPhase.NOON || p == SunshineSkill.SunPhase.AFTERNOON;
	}

	private static void applyPhaseModifiers(LivingEntity entity) {
		SunshineSkill.SunPhase phase = getPhase(entity.level());
		NightmareUniqueSkillConfig.Sunshine config = cfg();

		// Each stat takes the config value for the current phase; each switch covers every
		// SunPhase, so no default case is needed.
		double attackBonus = switch (phase) {
			case SUNRISE   -> config.attackBonusSunrise;
			case DAY       -> config.attackBonusDay;
			case NOON      -> config.attackBonusNoon;
			case AFTERNOON -> config.attackBonusAfternoon;
			case MOONRISE  -> config.attackBonusMoonrise;
			case NIGHT     -> config.attackBonusNight;
		};
		double speedBonus  = switch (phase) {
			case SUNRISE   -> config.speedBonusSunrise;
			case DAY       -> config.speedBonusDay;
			case NOON      -> config.speedBonusNoon;
			case AFTERNOON -> config.speedBonusAfternoon;
			case MOONRISE  -> config.speedBonusMoonrise;
			case NIGHT     -> config.speedBonusNight;
		};
		double healthBonus = switch (phase) {
			case SUNRISE   -> config.healthBonusSunrise;
			case DAY       -> config.healthBonusDay;
			case NOON      -> config.healthBonusNoon;
			case AFTERNOON -> config.healthBonusAfternoon;
			case MOONRISE  -> config.healthBonusMoonrise;
			case NIGHT     -> config.healthBonusNight;
		};
		double armorBonus  = switch (phase) {
			case SUNRISE   -> config.armorBonusSunrise;
			case DAY       -> config.armorBonusDay;
			case NOON      -> config.armorBonusNoon;
			case AFTERNOON -> config.armorBonusAfternoon;
			case MOONRISE  -> config.armorBonusMoonrise;
			case NIGHT     -> config.armorBonusNight;
		};

		applyMod(entity, Attributes.ATTACK_DAMAGE, SUNSHINE_ID, attackBonus, AttributeModifier.Operation.ADD_VALUE);
		// Speed uses ADD_MULTIPLIED_TOTAL, so a bonus of 0.1 raises final speed by 10%; the other
		// three attributes add flat points.
		applyMod(entity, Attributes.MOVEMENT_SPEED, SUNSHINE_ID, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		applyMod(entity, Attributes.MAX_HEALTH, SUNSHINE_ID, healthBonus, AttributeModifier.Operation.ADD_VALUE);
		applyMod(entity, Attributes.ARMOR, SUNSHINE_ID, armorBonus, AttributeModifier.Operation.ADD_VALUE);
	}

	private static void applyMod(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
								 double amount, AttributeModifier.Operation op) {
		AttributeInstance inst = entity.getAttribute(attribute);
		if (inst == null) return;
		// Removing first means a zero bonus leaves no modifier at all rather than a zero-valued
		// one; an entity without the attribute is skipped.
		inst.removeModifier(id);
		if (amount != 0.0) {
			inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
		}
	}

	private static void removeAllSunshineModifiers(LivingEntity entity) {
		// Must list the same attributes that applyPhaseModifiers changes.
		for (Holder<Attribute> attr : new Holder[]{
				Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED,
				Attributes.MAX_HEALTH, Attributes.ARMOR}) {
			AttributeInstance inst = entity.getAttribute(attr);
			if (inst != null) inst.removeModifier(SUNSHINE_ID);
		}
	}

	private static boolean hasRhitta(LivingEntity entity) {
		ItemStack main = entity.getMainHandItem();
		ItemStack off  = entity.getOffhandItem();
		// A Rhitta in either hand counts.
		return main.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get()
				|| off.getItem()  == NightmareTools.DIVINE_AXE_RHITTA.get();
	}

	private static NightmareUniqueSkillConfig.Sunshine cfg() {
		// Looks up the config on every call, so values are read at the moment of use rather than
		// cached.
		NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
		if (root != null && root.Sunshine != null)
			return root.Sunshine;
		return FALLBACK_CONFIG;
	}

}
