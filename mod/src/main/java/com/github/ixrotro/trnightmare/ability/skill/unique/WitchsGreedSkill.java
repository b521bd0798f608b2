/*
 * Implements a toggleable unique skill with two pressed modes and a passive damage bonus. Lion
 * Vessel writes an end game time into the skill instance's tag. Until that time, onTakenDamage
 * zeroes incoming damage unless the source uses or carries a time-manipulation skill or the
 * attacker has at least double the owner's maximum EP, and onTick drops the tag once it expires.
 * Zero Velocity launches an invisible, gravity-free JudgmentCutterProjectile along the look
 * direction. While the skill is toggled, hits passed to onDamageEntity get a flat bonus.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.entity.projectile.JudgmentCutterProjectile;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class WitchsGreedSkill extends Skill {
  public static final int MODE_LION_VESSEL = 0;
  public static final int MODE_ZERO_VELOCITY = 1;

  private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/witches_greed.png");
  /**
   * This tag key holds the game tick at which Lion Vessel ends. A missing key reads as 0, which
   * both onTick and isLionVesselActive treat as inactive.
   */
  private static final String TAG_VESSEL_END = "witchs_greed_vessel_end";

  /**
   * This is 2400 game ticks, two minutes at the standard 20 ticks per second, added to the current
   * game time when Lion Vessel is cast.
   */
  private static final int LION_VESSEL_DURATION_TICKS = 2400;
  /**
   * This value is doubled before it goes to setCoolDown, so Lion Vessel passes 240, while Zero
   * Velocity passes its value unchanged.
   */
  private static final int LION_VESSEL_COOLDOWN_SECONDS = 120;
  private static final int ZERO_VELOCITY_COOLDOWN_SECONDS = 10;
  private static final float ZERO_VELOCITY_DAMAGE = 25.0F;
  private static final float ZERO_VELOCITY_DAMAGE_MASTERED = 250.0F;
  private static final float LITTLE_KING_DAMAGE = 20.0F;
  private static final float LITTLE_KING_DAMAGE_MASTERED = 45.0F;

  public WitchsGreedSkill() {
    super(SkillType.UNIQUE);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ICON;
  }

  @Override
  public double getDefaultAcquiringMagiculeCost() {
    return 100000.0;
  }

  @Override
  public int getMaxMastery() {
    return 1000;
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public int getModes(ManasSkillInstance instance) {
    return 2;
  }

  @Override
  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    if (reverse) {
      // With two modes, either direction flips. Any mode other than Lion Vessel reverses to Lion
      // Vessel, and any mode other than Zero Velocity advances to Zero Velocity.
      return mode == MODE_LION_VESSEL ? MODE_ZERO_VELOCITY : MODE_LION_VESSEL;
    }
    return mode == MODE_ZERO_VELOCITY ? MODE_LION_VESSEL : MODE_ZERO_VELOCITY;
  }

  @Override
  public Component getModeName(ManasSkillInstance instance, int mode) {
    return switch (mode) {
      case MODE_LION_VESSEL -> Component.translatable("trnightmare.skill.mode.witches_greed.lion_vessel");
      case MODE_ZERO_VELOCITY -> Component.translatable("trnightmare.skill.mode.witches_greed.zero_velocity");
      default -> Component.empty();
    };
  }

  @Override
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    long vesselEnd = instance.getOrCreateTag().getLong(TAG_VESSEL_END);
    // This removes an expired end time so the tag does not keep a stale value. isLionVesselActive
    // compares against game time on its own, so protection stops at the end tick even before this
    // cleanup runs.
    if (vesselEnd > 0L && entity.level().getGameTime() >= vesselEnd) {
      instance.getOrCreateTag().remove(TAG_VESSEL_END);
      instance.markDirty();
    }
  }

  @Override
  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    if (entity.level().isClientSide()) {
      return;
    }
    switch (mode) {
      case MODE_LION_VESSEL -> castLionVessel(instance, entity);
      case MODE_ZERO_VELOCITY -> castZeroVelocity(instance, entity);
      default -> {
      }
    }
  }

  // While Lion Vessel is active, damage is cancelled unless it comes from time manipulation
  // or from an attacker with at least twice the owner's maximum EP.
  public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
    // Damage passes untouched when the skill is not in a slot or the stored end time is absent or
    // already reached.
    if (!isInSlot(owner, instance) || !isLionVesselActive(instance, owner)) {
      return true;
    }
    if (isTimeManipulationDamage(source) || hasOverwhelmingEP(owner, source)) {
      return true;
    }
    amount.set(0.0F);
    return false;
  }

  @Override
  public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
    // This always returns true, so outgoing damage is only raised by the bonus, never blocked.
    applyLittleKingBonus(instance, owner, source, amount);
    return true;
  }

  private void castLionVessel(ManasSkillInstance instance, LivingEntity entity) {
    if (!isInSlot(entity, instance) || instance.onCoolDown(MODE_LION_VESSEL)) {
      return;
    }
    // A recast after the cooldown overwrites the end time with a fresh now + 2400 rather than
    // extending the old one.
    instance.getOrCreateTag().putLong(TAG_VESSEL_END, entity.level().getGameTime() + LION_VESSEL_DURATION_TICKS);
    instance.setCoolDown(LION_VESSEL_COOLDOWN_SECONDS * 2, MODE_LION_VESSEL);
    instance.addMasteryPoint(entity);
    entity.swing(InteractionHand.MAIN_HAND, true);
    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.2F);
  }

  private void castZeroVelocity(ManasSkillInstance instance, LivingEntity entity) {
    if (!isInSlot(entity, instance) || instance.onCoolDown(MODE_ZERO_VELOCITY)) {
      return;
    }
    JudgmentCutterProjectile blade = new JudgmentCutterProjectile(entity.level(), entity);
    // Mastery switches the blade damage from 25 to 250.
    blade.setDamage(instance.isMastered(entity) ? ZERO_VELOCITY_DAMAGE_MASTERED : ZERO_VELOCITY_DAMAGE);
    blade.setSize(0.25F);
    blade.setNoGravity(true);
    blade.setInvisible(true);
    blade.setSkill(entity, instance, this, MODE_ZERO_VELOCITY);
    // The spawn point is two blocks ahead along the look vector, lifted to eye height minus half
    // the blade's bounding-box height, so the small hitbox is centred on the line of sight.
    blade.setPos(entity.position().add(entity.getLookAngle().scale(2.0))
        .add(0.0, entity.getEyeHeight() - blade.getBbHeight() * 0.5, 0.0));
    // Normalising first gives a speed of exactly 2.5 blocks per tick, whatever the length of the
    // look vector.
    blade.setDeltaMovement(entity.getLookAngle().normalize().scale(2.5));
    entity.level().addFreshEntity(blade);
    entity.swing(InteractionHand.MAIN_HAND, true);
    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1.0F, 1.0F);
    instance.addMasteryPoint(entity);
    instance.setCoolDown(ZERO_VELOCITY_COOLDOWN_SECONDS, MODE_ZERO_VELOCITY);
  }

  private void applyLittleKingBonus(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
    // The bonus applies only while the skill is toggled on. For example, an 8-damage hit becomes
    // 28, or 53 once the skill is mastered.
    if (!instance.isToggled()) {
      return;
    }
    float bonus = instance.isMastered(owner) ? LITTLE_KING_DAMAGE_MASTERED : LITTLE_KING_DAMAGE;
    amount.set(amount.get() + bonus);
    // Only Tensura damage sources are passed to LegacySkillHelper.asSpatial, and this happens
    // after the amount has already been raised.
    if (source instanceof TensuraDamageSource) {
      LegacySkillHelper.asSpatial(source);
    }
  }

  private boolean isLionVesselActive(ManasSkillInstance instance, LivingEntity entity) {
    long vesselEnd = instance.getOrCreateTag().getLong(TAG_VESSEL_END);
    return vesselEnd > 0L && entity.level().getGameTime() < vesselEnd;
  }

  private boolean hasOverwhelmingEP(LivingEntity owner, DamageSource source) {
    Entity attacker = source.getEntity();
    Entity direct = source.getDirectEntity();
    // The responsible entity is preferred over the direct one, so a living shooter's EP is checked
    // even when a projectile lands the hit. When neither entity is living, this exemption cannot
    // apply.
    LivingEntity living = attacker instanceof LivingEntity le ? le
        : direct instanceof LivingEntity le1 ? le1 : null;
    if (living == null) {
      return false;
    }
    // Against an owner with 50000 max EP, for example, only an attacker with 100000 or more gets
    // through.
    return EnergyHelper.getMaxEP(living) >= EnergyHelper.getMaxEP(owner) * 2.0;
  }

  /**
   * This checks three routes in order: the skill instance recorded on a Tensura damage source,
   * then the skills held by the responsible entity, then those held by the direct entity.
   */
  private boolean isTimeManipulationDamage(DamageSource source) {
    if (source instanceof TensuraDamageSource tensura) {
      ManasSkillInstance abi = tensura.tensura$getAbilityInstance();
      if (abi != null && isTimeManipulationSkill(abi.getSkill())) {
        return true;
      }
    }
    Entity attacker = source.getEntity();
    if (attacker instanceof LivingEntity living && hasTimeManipulationSkill(living)) {
      return true;
    }
    Entity direct = source.getDirectEntity();
    return direct instanceof LivingEntity living1 && hasTimeManipulationSkill(living1);
  }

  /**
   * This must list the same eight skills as isTimeManipulationSkill. Because it tests what the
   * entity holds, an attacker with any of them is exempt even when the hit came from a different
   * ability.
   */
  private boolean hasTimeManipulationSkill(LivingEntity entity) {
    return SkillUtils.hasSkillFully(entity, UniqueSkills.STASIS.get())
        || SkillUtils.hasSkillFully(entity, UniqueSkills.CADENCE.get())
        || SkillUtils.hasSkillFully(entity, UltimateSkills.GABRIEL.get())
        || SkillUtils.hasSkillFully(entity, UniqueSkills.TIME_TRAVELER.get())
        || SkillUtils.hasSkillFully(entity, UltimateSkills.YOG_SOTHOTH.get())
        || SkillUtils.hasSkillFully(entity, UltimateSkills.YOG_SOTOHORT.get())
        || SkillUtils.hasSkillFully(entity, ExtraSkills.SPACETIME_MANIPULATION.get())
        || SkillUtils.hasSkillFully(entity, ExtraSkills.SPACETIME_DOMINATION.get());
  }

  /**
   * This matches by identity against the registered skill objects and is used for the ability
   * recorded on a Tensura damage source.
   */
  private boolean isTimeManipulationSkill(ManasSkill skill) {
    return skill == UniqueSkills.STASIS.get()
        || skill == UniqueSkills.CADENCE.get()
        || skill == UltimateSkills.GABRIEL.get()
        || skill == UniqueSkills.TIME_TRAVELER.get()
        || skill == UltimateSkills.YOG_SOTHOTH.get()
        || skill == UltimateSkills.YOG_SOTOHORT.get()
        || skill == ExtraSkills.SPACETIME_MANIPULATION.get()
        || skill == ExtraSkills.SPACETIME_DOMINATION.get();
  }

}
