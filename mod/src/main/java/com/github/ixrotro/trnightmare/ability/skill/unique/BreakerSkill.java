/*
 * Runs a unique skill with a passive state and two active modes, and keeps all of its state in the
 * skill instance's NBT tag. Toggling on sets a flag that makes onTakenDamage shrink spatial damage
 * and onDamageEntity add a melee bonus, while onTick records whether the skill is in a slot and,
 * on the server, ticks the zone. Mode 0 needs press, then hold, then release: onPressed spawns a
 * placeholder bullet and stores its entity id, onHeld raises PowerScale and reshapes that entity,
 * and onRelease discards it and fires the real volley. Mode 1 stores a zone expiry game time and a
 * per-hit boost counter, which are cleared by timeout, a second press, toggling off or forgetting
 * the skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.projectile.BouncingAuraBulletProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.AuraBulletProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.NotNull;

public class BreakerSkill extends Skill {
   /**
    * Filled by the static block at the end of the class.
    */
   private static final NightmareUniqueSkillConfig.Breaker CONFIG;
   /**
    * Used only by onRelease, where each 30 ticks held adds one level to the cost scale.
    */
   private static final int BULLET_CHARGE_TICKS_PER_LEVEL = 30;
   /**
    * Base cap in whole power levels; bulletMaxScale raises it while the skill is in a slot.
    */
   private static final int BULLET_MAX_SCALE = 10;
   private static final String TAG_BULLET_CHARGE_TICKS = "breaker.bullet_charge_ticks";
   private static final String TAG_BULLET_CHARGING = "breaker.bullet_charging";
   private static final String TAG_POWER_SCALE = "PowerScale";
   private static final String TAG_PROJECTILE_ID = "breaker.projectile_id";
   private static final String TAG_PROJECTILE_ACTIVE = "breaker.projectile_active";
   /**
    * Added to the cap while the skill is in a slot, giving 10 + 2 = 12, or 10 + 4 = 14 once
    * mastered.
    */
   private static final int POWER_BREAK_EXTRA_LEVELS = 2;
   private static final int POWER_BREAK_EXTRA_LEVELS_MASTERED = 4;
   /**
    * Half-width of the cube scanned around the owner each tick, so the box is 48 blocks on each
    * side.
    */
   private static final double LIMITLESS_SPACE_RADIUS = 24.0;
   /**
    * Zone lifetime in ticks, which is three minutes at the usual 20 ticks per second; mastery
    * doubles it.
    */
   private static final int LIMITLESS_SPACE_DURATION_TICKS = 3600;
   private static final int LIMITLESS_SPACE_DURATION_TICKS_MASTERED = 7200;
   private static final int LIMITLESS_SPACE_BOOST_MAX = 3;
   public static final ResourceLocation BREAKER = ResourceLocation.fromNamespaceAndPath("trnightmare", "breaker");

   public BreakerSkill() {
      super(SkillType.UNIQUE);
   }

   @Override
   public double getDefaultAcquiringMagiculeCost() {
      return CONFIG.mpAcquirement;
   }

   @Override
   public boolean canBeToggled(@NotNull ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
      return true;
   }

   @Override
   public int getModes(@NotNull ManasSkillInstance manasSkillInstance) {
      return 2;
   }

   /**
    * Alternates between the two modes whatever the scroll direction.
    */
   @Override
   public int nextMode(@NotNull LivingEntity livingEntity, @NotNull ManasSkillInstance manasSkillInstance, int currentMode, boolean scrollingForward) {
      return currentMode == 0 ? 1 : 0;
   }

   @Override
   public String getModeId(@NotNull ManasSkillInstance manasSkillInstance, int modeIndex) {
      String modeId;
      switch (modeIndex) {
         case 0:
            modeId = "breaker.bullet_break";
            break;
         case 1:
            modeId = "breaker.limitless_space";
            break;
         default:
            modeId = super.getModeId(manasSkillInstance, modeIndex);
      }

      return modeId;
   }

   @Override
   public Component getModeName(@NotNull ManasSkillInstance manasSkillInstance, int modeIndex) {
      Component modeName;
      switch (modeIndex) {
         case 0:
            modeName = Component.translatable("trnightmare.skill.mode.breaker.bullet_break");
            break;
         case 1:
            modeName = Component.translatable("trnightmare.skill.mode.breaker.limitless_space");
            break;
         default:
            modeName = super.getModeName(manasSkillInstance, modeIndex);
      }

      return modeName;
   }

   @Override
   public boolean canTick(@NotNull ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
      return true;
   }

   /**
    * Always returns true and only changes the amount. While the passive flag is on, spatial damage
    * is scaled by 0.9, or 0.8 when mastered, so 20 becomes 18 or 16.
    */
   public boolean onTakenDamage(@NotNull ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, @NotNull DamageSource source, Changeable<Float> baseAmount) {
      if (!isSpaceBreakerActive(manasSkillInstance)) {
         return true;
      } else {
         if (TensuraDamageHelper.isSpatialDamage(source)) {
            float multiplier = manasSkillInstance.isMastered(livingEntity) ? 0.8F : 0.9F;
            baseAmount.set(baseAmount.get() * multiplier);
         }

         return true;
      }
   }

   /**
    * The bonus applies only to physical hits whose direct entity is the owner, so projectiles
    * fired by the owner get none. The whole bonus is skipped while the owner has MYSTIC_AURA. An
    * attack-damage attribute of 8 adds 4.
    */
   @Override
   public boolean onDamageEntity(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity, @NotNull LivingEntity target, @NotNull DamageSource source, Changeable<Float> baseAmount) {
      if (!isSpaceBreakerActive(manasSkillInstance)) {
         return true;
      } else if (TensuraDamageHelper.isPhysicalAttack(source) && source.getDirectEntity() == livingEntity) {
         if (livingEntity.hasEffect(NightmareMobEffects.MYSTIC_AURA)) {
            return true;
         } else {
            float bonus = (float)(livingEntity.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.5);
            baseAmount.set(baseAmount.get() + bonus);
            // The zone multiplier is applied after the flat bonus, so it scales the bonus too.
            if (isLimitlessSpaceActive(manasSkillInstance)) {
               handleLimitlessSpaceHit(manasSkillInstance, livingEntity, baseAmount);
            }

            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * The slot flag is written on both sides every tick, while zone expiry and target effects run
    * only on the server.
    */
   @Override
   public void onTick(@NotNull ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
      CompoundTag tag = manasSkillInstance.getOrCreateTag();
      boolean powerBreakActive = isInSlot(livingEntity, manasSkillInstance);
      tag.putBoolean("breaker.power_break_active", powerBreakActive);
      if (!livingEntity.level().isClientSide()) {
         if (isLimitlessSpaceActive(manasSkillInstance)) {
            tickLimitlessSpace(manasSkillInstance, livingEntity);
         }

      }
   }

   @Override
   public void onToggleOn(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity) {
      if (livingEntity.level().isClientSide()) {
      } else {
         manasSkillInstance.getOrCreateTag().putBoolean("breaker.space_breaker_active", true);
         manasSkillInstance.markDirty();
      }
   }

   /**
    * Ending the passive also ends the zone and lifts the owner's blockade, so the zone cannot run
    * on without the passive.
    */
   @Override
   public void onToggleOff(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity) {
      if (livingEntity.level().isClientSide()) {
      } else {
         CompoundTag tag = manasSkillInstance.getOrCreateTag();
         tag.putBoolean("breaker.space_breaker_active", false);
         tag.remove("breaker.limitless_space_active");
         tag.remove("breaker.limitless_space_expires_at");
         tag.remove("breaker.limitless_space_boost");
         livingEntity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
         manasSkillInstance.markDirty();
      }
   }

   /**
    * Server only. Mode 0 starts a new charge, and mode 1 switches the zone on or off.
    */
   @Override
   public void onPressed(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity, int keyNumber, int modeNumber) {
      if (livingEntity.level().isClientSide()) {
      } else {
         CompoundTag tag = manasSkillInstance.getOrCreateTag();
         switch (modeNumber) {
            case 0:
               // Charge state is reset before the placeholder is made, so a power or id left from
               // an earlier charge is not carried over.
               tag.putBoolean("breaker.bullet_charging", true);
               tag.putInt("breaker.bullet_charge_ticks", 0);
               tag.putInt("PowerScale", 0);
               tag.putInt("breaker.projectile_id", 0);
               tag.putBoolean("breaker.projectile_active", false);
               // Placeholder bullet that follows the caster while charging
               AuraBulletProjectile bullet = new BouncingAuraBulletProjectile(livingEntity.level(), livingEntity);
               // The placeholder has physics off and power 0, so it only marks the charge point in
               // front of the caster.
               bullet.noPhysics = true;
               bullet.setSpeed(1.0F);
               bullet.setSize(0.4F);
               bullet.setColor(this.getBulletColor(0.0F));
               bullet.setSkill(livingEntity, manasSkillInstance, this, modeNumber, 0.0F);
               bullet.setNoGravity(true);
               bullet.setPos(this.getBulletPosition(livingEntity, bullet));
               livingEntity.level().addFreshEntity(bullet);
               // onHeld and onRelease look the bullet up through this id with level.getEntity.
               tag.putInt("breaker.projectile_id", bullet.getId());
               tag.putBoolean("breaker.projectile_active", true);
               break;
            case 1:
               if (isLimitlessSpaceActive(manasSkillInstance)) {
                  deactivateLimitlessSpace(manasSkillInstance, livingEntity, tag);
               } else {
                  activateLimitlessSpace(manasSkillInstance, livingEntity, tag);
               }
         }

      }
   }

   /**
    * Returns true while the placeholder can still be found. If it is gone, the charge state is
    * cleared and false is returned.
    */
   @Override
   public boolean onHeld(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity, int ticksHeld, int modeNumber) {
      if (modeNumber == 0 && !livingEntity.level().isClientSide()) {
         CompoundTag tag = manasSkillInstance.getOrCreateTag();
         tag.putInt("breaker.bullet_charge_ticks", ticksHeld);
         // Power scale is stored in tenths and rises by one every holdTime ticks
         int holdTime = 2;
         // Only even tick counts add one tenth, so one whole level takes 20 ticks; holding 40
         // ticks gives PowerScale 20, or power 2.0. The cap is bulletMaxScale times 10, that is
         // 100, 120 or 140.
         if (ticksHeld > 0 && ticksHeld % holdTime == 0) {
            int powerScale = tag.getInt("PowerScale");
            int nextPower = Math.min(this.bulletMaxScale(manasSkillInstance, livingEntity) * 10, powerScale + 1);
            if (nextPower != powerScale) {
               tag.putInt("PowerScale", nextPower);
               manasSkillInstance.markDirty();
            }
         }

         int projectileId = tag.getInt("breaker.projectile_id");
         Entity projectileEntity = livingEntity.level().getEntity(projectileId);
         if (projectileEntity instanceof AuraBulletProjectile) {
            AuraBulletProjectile bullet = (AuraBulletProjectile)projectileEntity;
            // The age is reset every held tick so the placeholder keeps living for as long as the
            // key is held.
            bullet.setAge(0);
            bullet.setPos(this.getBulletPosition(livingEntity, bullet));
            int powerScale = tag.getInt("PowerScale");
            // Power keeps its tenths for size, colour and the skill power, but speed, damage and
            // explosion use the truncated level, starting at 1. For PowerScale 47, power is 4.7
            // and the level 4, giving speed 1.6, damage 100, size 0.87 and no explosion, since
            // that needs a level above 4. Level 6 gives radius 3, and radius reaches its cap of 8
            // at level 11.
            float power = (float)powerScale / 10.0F;
            int powerInt = (int)power;
            if (powerInt >= 1) {
               bullet.setSpeed(Math.min(0.4F * (float)powerInt, 2.0F));
               bullet.setDamage(25.0F * (float)powerInt);
               if (powerInt > 4) {
                  bullet.setExplosionRadius(Math.min(powerInt - 3, 8));
               }

               bullet.setSize(0.4F + 0.1F * power);
               bullet.setColor(this.getBulletColor(power));
               bullet.setSkill(livingEntity, manasSkillInstance, this, modeNumber, power);
            }

            TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, ParticleTypes.ELECTRIC_SPARK, 1.0);
            if (livingEntity instanceof Player) {
               Player player = (Player)livingEntity;
               // Locale.ROOT keeps a dot as the decimal separator in the action-bar text.
               player.displayClientMessage(Component.translatable("tensura.skill.power_scale", String.format(Locale.ROOT, "%.1f", power)).setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GREEN)), true);
            }

            return true;
         } else {
            tag.putInt("breaker.projectile_id", 0);
            tag.putBoolean("breaker.projectile_active", false);
            tag.putInt("PowerScale", 0);
            manasSkillInstance.markDirty();
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public void onRelease(@NotNull ManasSkillInstance manasSkillInstance, @NotNull LivingEntity livingEntity, int ticksHeld, int keyNumber, int modeNumber) {
      if (modeNumber == 0 && !livingEntity.level().isClientSide()) {
         CompoundTag tag = manasSkillInstance.getOrCreateTag();
         // Cost scale from hold time is clamped to 1..10, so 60 ticks gives 1 + 2 = 3.
         int scale = Math.max(1, Math.min(BULLET_MAX_SCALE, 1 + ticksHeld / BULLET_CHARGE_TICKS_PER_LEVEL));
         int powerScale = tag.getInt("PowerScale");
         if (powerScale > 0) {
            // The larger of the time scale and the charged power level is charged. Power rises
            // every 20 ticks against 30 for the time scale, so for 100 ticks held the time scale
            // is 4, PowerScale 50 gives 5, and the cost is 250.
            scale = Math.max(scale, Math.max(1, powerScale / 10));
         }

         // The placeholder is discarded on every release, so it does not linger beside the real
         // volley or after a release that fires nothing.
         Entity placeholder = livingEntity.level().getEntity(tag.getInt("breaker.projectile_id"));
         if (placeholder instanceof AuraBulletProjectile) {
            placeholder.discard();
         }

         // Checked against both energy pools with the same amount, and scale is at least 1, so any
         // release is checked against at least 50.
         double cost = (double)scale * 50.0;
         if (EnergyHelper.isOutOfEnergy(livingEntity, cost, cost)) {
            tag.putInt("PowerScale", 0);
            tag.putInt("breaker.projectile_id", 0);
            tag.putBoolean("breaker.projectile_active", false);
         } else {
            // Whole levels only, capped by the current slot state, so PowerScale 47 fires at power
            // 4.
            int power = Math.max(0, Math.min(this.bulletMaxScale(manasSkillInstance, livingEntity), powerScale / 10));
            if (power < 1) {
               tag.putInt("PowerScale", 0);
               tag.putInt("breaker.projectile_id", 0);
               tag.putBoolean("breaker.projectile_active", false);
               livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
               // The bullets spawn from the same point along the owner's current look angle.
               int bulletCount = this.getBulletCount(power);

               livingEntity.swing(InteractionHand.MAIN_HAND, true);

               for(int i = 0; i < bulletCount; ++i) {
                  this.spawnBullet(manasSkillInstance, livingEntity, modeNumber, (float)power, i, bulletCount);
               }

               // Only volleys of power 3 or more add a mastery point.
               if (power >= 3) {
                  manasSkillInstance.addMasteryPoint(livingEntity);
               }

               tag.putInt("breaker.projectile_id", 0);
               tag.putBoolean("breaker.projectile_active", false);
               tag.putInt("PowerScale", 0);
               tag.putBoolean("breaker.bullet_charging", false);
               tag.remove("breaker.bullet_charge_ticks");
               livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
         }
      }
   }

   /**
    * Places a bullet at the eyes, pushed along the look direction by half the owner's width plus
    * the bullet's width, which puts it just outside the owner's hitbox.
    */
   private Vec3 getBulletPosition(LivingEntity livingEntity, AuraBulletProjectile bullet) {
      Vec3 look = livingEntity.getLookAngle().scale((double)(livingEntity.getBbWidth() / 2.0F + bullet.getBbWidth()));
      return livingEntity.getEyePosition().add(look);
   }

   /**
    * Power 1 to 4 gives 3 bullets, 5 to 9 gives 4, and 10 to 14 gives 5.
    */
   private int getBulletCount(int power) {
      return 3 + power / 5;
   }

   /**
    * Uses the same stat formulas as the held placeholder, but with physics on and a whole-number
    * power.
    */
   private void spawnBullet(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity, int modeNumber, float power, int index, int total) {
      AuraBulletProjectile bullet = new BouncingAuraBulletProjectile(livingEntity.level(), livingEntity);
      bullet.noPhysics = false;
      bullet.setSpeed(Math.min(0.4F * power, 2.0F));
      bullet.setDamage(25.0F * power);
      bullet.setSize(0.4F + 0.1F * power);
      bullet.setColor(this.getBulletColor(power));
      bullet.setSkill(livingEntity, manasSkillInstance, this, modeNumber, power);
      bullet.setPos(this.getBulletPosition(livingEntity, bullet));
      bullet.shootFromRot(livingEntity.getLookAngle());
      livingEntity.level().addFreshEntity(bullet);
   }

   /**
    * Blends colour across bands 0-5, 5-10, 10-15 and 15-20. Each band's end colour is the next
    * band's start colour, so the shade changes with no jump at band edges.
    */
   private int getBulletColor(float power) {
      if (power < 5.0F) {
         return AuraBulletProjectile.getColorBySize(power, 0.0F, 5.0F, 15788046, 16766720);
      } else if (power < 10.0F) {
         return AuraBulletProjectile.getColorBySize(power, 5.0F, 10.0F, 16766720, 5636095);
      } else {
         return power < 15.0F ? AuraBulletProjectile.getColorBySize(power, 10.0F, 15.0F, 5636095, 5416173) : AuraBulletProjectile.getColorBySize(power, 15.0F, 20.0F, 5416173, 7747016);
      }
   }

   /**
    * Runs with no side check, clearing every flag and lifting the owner's blockade.
    */
   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
      super.onForgetSkill(instance, entity);
      CompoundTag tag = instance.getOrCreateTag();
      tag.putBoolean("breaker.space_breaker_active", false);
      tag.putBoolean("breaker.power_break_active", false);
      tag.putBoolean("breaker.limitless_space_active", false);
      tag.putInt("PowerScale", 0);
      tag.putInt("breaker.projectile_id", 0);
      tag.putBoolean("breaker.projectile_active", false);
      tag.remove("breaker.limitless_space_expires_at");
      tag.remove("breaker.limitless_space_boost");
      entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
   }

   /**
    * A null instance or a missing key reads as false.
    */
   private static boolean isSpaceBreakerActive(ManasSkillInstance instance) {
      return instance != null && instance.getOrCreateTag().getBoolean("breaker.space_breaker_active");
   }

   private static boolean isLimitlessSpaceActive(ManasSkillInstance instance) {
      return instance != null && instance.getOrCreateTag().getBoolean("breaker.limitless_space_active");
   }

   /**
    * Cap in whole levels, where onHeld multiplies it by 10 to compare tenths.
    */
   private int bulletMaxScale(ManasSkillInstance instance, LivingEntity owner) {
      return BULLET_MAX_SCALE + (isInSlot(owner, instance) ? (instance.isMastered(owner) ? POWER_BREAK_EXTRA_LEVELS_MASTERED : POWER_BREAK_EXTRA_LEVELS) : 0);
   }

   private static int powerBreakExtraLevels(ManasSkillInstance instance) {
      return instance != null && instance.isMastered(null) ? POWER_BREAK_EXTRA_LEVELS_MASTERED : POWER_BREAK_EXTRA_LEVELS;
   }

   /**
    * Expiry is stored as an absolute game time, so tickLimitlessSpace only has to compare it. The
    * owner's blockade lasts the same number of ticks, with particles and icon hidden, and the
    * boost stack starts again at 0.
    */
   private static void activateLimitlessSpace(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
      int duration = instance.isMastered(entity) ? LIMITLESS_SPACE_DURATION_TICKS_MASTERED : LIMITLESS_SPACE_DURATION_TICKS;
      tag.putBoolean("breaker.limitless_space_active", true);
      tag.putLong("breaker.limitless_space_expires_at", entity.level().getGameTime() + (long)duration);
      tag.putInt("breaker.limitless_space_boost", 0);
      entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), duration, 0, false, false, false));
   }

   /**
    * Keys are removed rather than zeroed, and later reads of them then return 0.
    */
   private static void deactivateLimitlessSpace(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
      tag.putBoolean("breaker.limitless_space_active", false);
      tag.remove("breaker.limitless_space_expires_at");
      tag.remove("breaker.limitless_space_boost");
      entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
   }

   /**
    * A missing expiry reads as 0 and ends the zone on the first tick. Otherwise each living,
    * non-allied player in the cube other than the owner gets a 40-tick blockade, renewed every
    * tick, so it lapses about two seconds after they leave.
    */
   private static void tickLimitlessSpace(ManasSkillInstance instance, LivingEntity owner) {
      CompoundTag tag = instance.getOrCreateTag();
      long expiresAt = tag.getLong("breaker.limitless_space_expires_at");
      if (expiresAt <= owner.level().getGameTime()) {
         deactivateLimitlessSpace(instance, owner, tag);
      } else {
         AABB aabb = new AABB(owner.getX() - LIMITLESS_SPACE_RADIUS, owner.getY() - LIMITLESS_SPACE_RADIUS, owner.getZ() - LIMITLESS_SPACE_RADIUS, owner.getX() + LIMITLESS_SPACE_RADIUS, owner.getY() + LIMITLESS_SPACE_RADIUS, owner.getZ() + LIMITLESS_SPACE_RADIUS);

         for(LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, aabb)) {
            if (target != owner && target.isAlive() && !target.isAlliedTo(owner) && target instanceof Player) {
               target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 40, 0, false, false, false));
            }
         }

      }
   }

   /**
    * The stack counter grows before it multiplies, so hit 1 deals ×1.05 and hit 5 deals ×1.25,
    * with no upper limit until the zone ends.
    */
   private static void handleLimitlessSpaceHit(ManasSkillInstance instance, LivingEntity owner, Changeable<Float> baseAmount) {
      CompoundTag tag = instance.getOrCreateTag();
      int boostStacks = tag.getInt("breaker.limitless_space_boost") + 1;
      tag.putInt("breaker.limitless_space_boost", boostStacks);
      float multiplier = 1.0F + (float)boostStacks * 0.05F;
      baseAmount.set(baseAmount.get() * multiplier);
      // Stacks beyond three drain magicules per hit
      if (boostStacks > 3) {
         double cost = 500.0 * (double)(boostStacks - 3);
         EnergyHelper.isOutOfMagiculeConsuming(owner, cost);
      }

   }

   static {
      // Resolves the config once, when the class loads.
      CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Breaker;
   }
}
