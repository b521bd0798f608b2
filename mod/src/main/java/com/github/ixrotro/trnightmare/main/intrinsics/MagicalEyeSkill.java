/*
 * Implements an intrinsic skill that cancels attacks made in person and projectile hits by chance,
 * scales down damage taken while toggled, and adds a critical-chance bonus to two specific races
 * while toggled on. A key press either cycles the stored analysis mode (when crouching) or toggles
 * the future vision effect and the analysis attributes. The future vision effect ties these parts
 * together: while it is active, every dodge succeeds even with the skill off, and ticking and
 * mastery gain continue. All tuning values come from cfg(), which is read again on each use.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class MagicalEyeSkill extends Skill {
   /**
    * Fixed id of the critical-chance modifier, so onToggleOn adds at most one copy and onToggleOff
    * removes exactly that modifier.
    */
   private static final ResourceLocation SEER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "magical_eye_seer");

   /**
    * Default-constructed config, shared by every caller whenever no registered config or no
    * MagicalEye section is available.
    */
   private static final NightmareIntrinsicSkillConfig.MagicalEye FALLBACK = new NightmareIntrinsicSkillConfig.MagicalEye();

   /**
    * Looked up on each call rather than stored in a field; both a null root and a null section
    * fall back to FALLBACK.
    */
   private static NightmareIntrinsicSkillConfig.MagicalEye cfg() {
      NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
      return root != null && root.MagicalEye != null ? root.MagicalEye : FALLBACK;
   }

   public MagicalEyeSkill() { super(SkillType.INTRINSIC); }

   @Override
   public ResourceLocation getSkillIcon() {return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/magicaleye.png"); }

   public double getObtainingEpCost() { return cfg().epAcquirement; }

   public double learningCost() { return cfg().learningCost; }

   /**
    * Whatever the holder's race, every path ends in true, so any entity may toggle the skill.
    */
   @Override
   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
      ManasRace playerRace = TensuraPlayerCapability.getRace(livingEntity);
      if (playerRace != null && !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH))) {
         if (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD))) {}
      }

      return true;
   }

   /**
    * Skips events already canceled by earlier handlers; a successful dodge cancels the whole
    * incoming damage. The direct entity must equal the causing entity, so sources with no direct
    * entity (such as falls) and shot projectiles never reach the roll. Future vision makes the
    * dodge certain. Otherwise nextFloat() in [0,1) is compared to the chance: with 0.25, about a
    * quarter of hits are dodged, and a chance of 1.0 or more always dodges.
    */
   public void onBeingDamaged(ManasSkillInstance instance, LivingIncomingDamageEvent event) {
      if (!event.isCanceled()) {
         LivingEntity entity = event.getEntity();
         boolean futureVision = entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION));
         if (instance.isToggled() || futureVision) {
            DamageSource damageSource = event.getSource();
            if (!damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && damageSource.getDirectEntity() != null && damageSource.getDirectEntity() == damageSource.getEntity()) {
               if (futureVision || entity.getRandom().nextFloat() <= (instance.isMastered(entity) ? cfg().dodgeChanceMastered : cfg().dodgeChanceNormal)) {
                  entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2.0F, 1.0F);
                  event.setCanceled(true);
               }
            }
         }
      }
   }

   /**
    * Unlike onBeingDamaged, there is no invulnerability-bypass check here; only projectiles
    * reported by LegacySkillHelper as always-hit are exempt. Canceling the impact event stops the
    * hit.
    */
   public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
      boolean futureVision = entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION));
      if ((instance.isToggled() || futureVision) && !LegacySkillHelper.isProjectileAlwaysHit(event.getProjectile()) && (futureVision || entity.getRandom().nextFloat() <= (instance.isMastered(entity) ? cfg().dodgeChanceMastered : cfg().dodgeChanceNormal))) {
         entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2.0F, 1.0F);
         event.setCanceled(true);
      }

   }

   /**
    * Applies only while toggled, since future vision alone does not reduce damage. It uses the
    * same in-person filter as the dodge, so hits that were not dodged are scaled; for example, 10
    * damage with a multiplier of 0.5 becomes 5.
    */
   public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent.Pre dmgPre) {
      LivingEntity entity = dmgPre.getEntity();
      if (instance.isToggled()) {
         DamageSource damageSource = dmgPre.getSource();
         if (!damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && damageSource.getDirectEntity() != null && damageSource.getDirectEntity() == damageSource.getEntity()) {
            float multiplier = instance.isMastered(entity) ? cfg().takenDamageMultiplierMastered : cfg().takenDamageMultiplierNormal;
            dmgPre.setNewDamage(dmgPre.getNewDamage() * multiplier);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 2.0F, 1.0F);
         }
      }

   }

   /**
    * Only the GOD_OF_EARTH and ONE_EYED_GOD races get the bonus. The amount is fixed by mastery at
    * toggle time. Because of the hasModifier check, becoming mastered while toggled on keeps the
    * old amount until the skill is toggled off and on again.
    */
   @Override
   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
      if (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)))) {
         AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
         if (chance != null) {
            int amount = instance.isMastered(entity) ? cfg().criticalChanceBonusMastered : cfg().criticalChanceBonusNormal;
            AttributeModifier modifier = new AttributeModifier(SEER_ID, amount, AttributeModifier.Operation.ADD_VALUE);
            if (!chance.hasModifier(SEER_ID)) {
               // A permanent modifier is kept in the entity's saved attribute data, unlike a
               // transient one.
               chance.addPermanentModifier(modifier);
            }
         }

      }
   }

   /**
    * Uses the same race test as onToggleOn and removes the modifier by SEER_ID alone.
    */
   @Override
   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
      if (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)))) {
         AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
         if (chance != null) {
            chance.removeModifier(SEER_ID);
         }

      }
   }

   @Override
   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only a server-side player continues; for other holders a press does nothing.
        if(!(entity instanceof Player player) || !(player instanceof ServerPlayer serverPlayer)) return;

        if (player.isCrouching()) {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);

            // Cycle the analysis mode: entity -> block -> both -> entity
            switch(data.getAnalysisMode()) {
            case 1:
               data.setAnalysisMode(2);
               player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA), true);
               break;
            case 2:
               data.setAnalysisMode(0);
               player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA), true);
               break;
            // Any mode other than 1 or 2, including 0 ("both"), moves to entity mode 1.
            default:
               data.setAnalysisMode(1);
               player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA), true);
            }

            data.markDirty();
            player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
         }else{

             // The effect is toggled first, and then the analysis block below runs on every
             // non-crouching press, whichever branch was taken.
             if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION))) {
                 player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION));
                 player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
             } else {
                 int duration = instance.isMastered(player) ? cfg().futureVisionDurationMastered : cfg().futureVisionDurationNormal;
                 // Duration is in ticks, so 200 lasts 10 seconds; the three false flags make the
                 // effect non-ambient and hide its particles and icon.
                 player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION), duration, 0, false, false, false));
                 player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
             }

           int wantLevel = instance.isMastered(player) ? cfg().analysisLevelMastered : cfg().analysisLevelNormal;
           int wantDist = instance.isMastered(player) ? cfg().analysisDistanceMastered : cfg().analysisDistanceNormal;

           AttributeInstance levelAttr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
           // hasAnalysis checks for the ANALYSIS modifier itself, while curLevel is the
           // attribute's total value, so other modifiers on the attribute affect the comparison.
           boolean hasAnalysis = levelAttr != null && levelAttr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
           double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);

           // Acts as a toggle. If the ANALYSIS modifier is present at the wanted level, the
           // analysis attributes are removed. Otherwise existing ones are cleared and the wanted
           // values are added. With wantLevel 3: a value of 3.0 switches analysis off, while 2.0
           // is replaced by 3. The (int) cast truncates, so 3.7 also counts as 3.
           if (hasAnalysis && (int) curLevel == wantLevel) {
                AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
           } else {
                AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
               AttributeHelper.addAnalysisAttributes(serverPlayer, wantLevel, wantDist);
            }

           // Runs after both the effect and the attribute changes, so a single sync covers them.
           TensuraPlayerCapability.sync(player);
        }
   }

   /**
    * Non-players never tick here. Because && binds tighter than ||, a player ticks either with
    * future vision, or with an analysis level of at least 1 and a distance of at least the
    * configured minimum.
    */
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
       if (entity instanceof Player player) {
           return player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION)) || player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL) >= 1.0D && player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE) >= cfg().canTickMinAnalysisDistance;
       } else {
           return false;}
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      // activatedTimes counts ticks in the instance tag; a missing key reads as 0, so the very
      // first tick already qualifies for mastery.
      CompoundTag tag = instance.getOrCreateTag();
      int time = tag.getInt("activatedTimes");
      if (entity instanceof Player player) {
         double distance = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);
         // Counts as success when an entity is targeted within the analysis distance or the block
         // at the end of the player's view ray is not air.
         boolean success = ObjectSelectionHelper.getTargetingEntity(entity, distance, false, true) != null || !entity.level().getBlockState(ObjectSelectionHelper.getPlayerPOVHitResult(player.level(), player, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, distance).getBlockPos()).isAir();
         int iv = cfg().masteryTickInterval;
         // The iv > 0 guard avoids a modulo by zero and turns mastery gain off for zero or
         // negative intervals; with iv 20, ticks 0, 20, 40 and so on award a point.
         if (success && iv > 0 && time % iv == 0) {
            this.addMasteryPoint(instance, entity);
         }
      } else {
         // A non-player holder earns mastery only while under future vision.
         int iv = cfg().masteryTickInterval;
         if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION)) && iv > 0 && time % iv == 0)
            this.addMasteryPoint(instance, entity);
      }

      // Incremented on every tick, whether or not a point was awarded.
      tag.putInt("activatedTimes", time + 1);
   }
}
