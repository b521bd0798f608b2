/*
 * Applies a STRENGTHEN effect, either for a set time on a key press or continuously while toggled.
 * Settings come from the registered config, or from a default-constructed fallback when that is
 * absent. A press stores an expiry game time in the instance tag. isActive reads that stamp or the
 * toggle state, and canTick uses isActive to decide whether onTick runs. While ticking, an
 * untoggled instance only gains mastery points; a toggled one reapplies the effect until energy
 * runs out, then switches itself off. Mastery unlocks toggling and sets a player's alignment to
 * MAJIN.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DemonicPowerSkill extends Skill {
   /**
    * Used when the config registry returns null or has no DemonicPower section, so cfg() never
    * returns null.
    */
   private static final NightmareIntrinsicSkillConfig.DemonicPower FALLBACK = new NightmareIntrinsicSkillConfig.DemonicPower();
   /**
    * Key of the expiry stamp that onPressed writes and isActive reads; both of those methods spell
    * the key out as a literal.
    */
   private static final String TAG_ACTIVE_UNTIL = "demonic_power_active_until";

   public DemonicPowerSkill() {
      super(SkillType.INTRINSIC);
   }

   /**
    * Looked up on every call, so each use sees the currently registered config values.
    */
   private static NightmareIntrinsicSkillConfig.DemonicPower cfg() {
      NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
      return root != null && root.DemonicPower != null ? root.DemonicPower : FALLBACK;
   }

   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/demonicpower.png");
   }

   public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
      if (entity instanceof Player player) {
         IExistence existence = TensuraStorages.getExistenceFrom(player);
         if (existence == null) {
            return;
         }

         existence.setAlignment(Alignment.MAJIN);
      }
   }

   public double learningCost() {
      return cfg().epAcquirement;
   }

   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      // A skill that is already learned cannot be acquired again; otherwise newEP must be strictly
      // above meetEpThreshold, so an equal value fails.
      if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
         return false;
      }
      return newEP > cfg().meetEpThreshold;
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return cfg().magiculeCost;
   }

   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      return instance.isMastered(entity);
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return isActive(instance, entity);
   }

   /**
    * An active but untoggled instance (a timed press) only earns mastery here; the effect itself
    * was applied by onPressed.
    */
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      if (!instance.isToggled()) {
         instance.addMasteryPoint(entity);
      } else if (!EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
         // Reapplied on every tick while toggled and energy remains, with particles, ambient flag
         // and icon all hidden.
         entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), cfg().strengthenTickDuration, cfg().strengthenTickAmplifier, false, false, false));
      } else {
         if (entity instanceof Player player) {
            player.displayClientMessage(
               Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName())
                  .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)),
               false
            );
         }

         // setToggled(false) runs before onToggleOff, so the toggle is already off when the effect
         // is stripped and the sound plays.
         instance.setToggled(false);
         instance.onToggleOff(entity);
         instance.markDirty();
      }
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      Holder<MobEffect> strengthen = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
      // Pressing while untoggled and already strengthened does nothing, so a timed press cannot
      // refresh or stack its own effect.
      if ((!entity.hasEffect(strengthen) || instance.isToggled()) && !EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
         boolean mastered = this.isMastered(instance, entity);
         int duration = mastered ? cfg().pressDurationMastered : cfg().pressDurationNormal;
         // For example, at game time 1000 with a duration of 200, the stamp is 1200, and isActive
         // stays true until game time 1200.
         instance.getOrCreateTag().putLong("demonic_power_active_until", entity.level().getGameTime() + (long)duration);
         instance.markDirty();
         entity.addEffect(new MobEffectInstance(strengthen, duration, mastered ? cfg().pressAmplifierMastered : cfg().pressAmplifierNormal, false, false, true));
         entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5F, 0.5F);
      }
   }

   /**
    * An untoggled instance counts as active only if STRENGTHEN is present and the stamp is still
    * ahead of the game time; once either the effect or the stamp lapses, ticking stops.
    */
   public static boolean isActive(ManasSkillInstance instance, LivingEntity entity) {
      if (instance.isToggled()) {
         return true;
      } else {
         return !entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)) ? false : instance.getOrCreateTag().getLong("demonic_power_active_until") > entity.level().getGameTime();
      }
   }

   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      // Calling onTick right away applies the effect at once, or toggles straight back off when
      // energy is lacking.
      this.onTick(instance, entity);
      entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5F, 0.5F);
   }

   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      Holder<MobEffect> strengthen = TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN);
      MobEffectInstance effect = entity.getEffect(strengthen);
      // Only effects at or below the configured amplifier are removed, so a stronger STRENGTHEN
      // from elsewhere survives toggling off.
      if (effect != null && effect.getAmplifier() <= cfg().toggleOffStripMaxAmplifier) {
         entity.removeEffect(strengthen);
      }

      entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5F, 0.5F);
   }
}
