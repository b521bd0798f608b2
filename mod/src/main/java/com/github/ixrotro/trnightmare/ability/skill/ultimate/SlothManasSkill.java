package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Sloth form of {@link BelphegorSkill}, with a "death prevention": once per cooldown, when a
 * hit would be lethal, the damage is nullified instead and the user falls into a short "sleep"
 * (a {@code tensura:rest} effect), losing all other effects and getting Magicule and EP refilled.
 * Cooldown is {@value #COOLDOWN_TICKS} ticks, stored in the {@link ManasSkillInstance}'s NBT.
 */
public class SlothManasSkill extends BelphegorSkill {
   private static final String TAG_COOLDOWN_UNTIL = "sloth_death_prevention_cooldown_until";
   /**
    * Five minutes at 20 ticks per second: 5 * 60 * 20 = 6000 ticks.
    */
   private static final int COOLDOWN_TICKS = 5 * 60 * 20;
   /**
    * Five seconds: 5 * 20 = 100 ticks.
    */
   private static final int SLEEP_DURATION_TICKS = 5 * 20;

   @Override
   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      return true;
   }

   @Override
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return true;
   }

   /**
    * Learning this one is contingent on the Sloth personality and holding the Belphegor ult.
    */
   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // The parent's learn logic runs only when the Sloth personality and Belphegor gate passes.
      if (!ManasSkillEligibilityHelper.ensureEligibility(
            instance, entity, PersonalityRegistry.SLOTH.getId(), UltimateSkills.BELPHEGOR.getId())) {
         return;
      }
      super.onLearnSkill(instance, entity);
   }

   /**
    * Re-checks the same eligibility gate every tick.
    */
   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      super.onTick(instance, entity);
      // Runs after the parent's tick. The result is not used; the call is made for its own effect.
      ManasSkillEligibilityHelper.ensureEligibility(
            instance, entity, PersonalityRegistry.SLOTH.getId(), UltimateSkills.BELPHEGOR.getId());
   }

   /** See {@link #onLearnSkill} — same gate. */
   @Override
   public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
      // Eligibility is checked first, so the parent check is skipped when it fails.
      return ManasSkillEligibilityHelper.isEligible(
            entity, PersonalityRegistry.SLOTH.getId(), UltimateSkills.BELPHEGOR.getId())
            && super.canLearnSkill(instance, entity);
   }

   /**
    * A lethal hit has its amount set to zero and returns false. Every other path returns true and
    * leaves the amount as it was.
    */
   public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
      // This runs only on the server, and only when the skill is toggled on and in a slot.
      if (!instance.isToggled() || !this.isInSlot(owner, instance) || owner.level().isClientSide()) return true;
      if (this.isOnCooldown(instance, owner)) return true;
      // A hit counts as lethal when health is at or below the amount. With 6 health, a hit of 6
      // triggers but a hit of 5.9 does not. Zero or negative amounts never trigger.
      if (amount.get() <= 0.0F || owner.getHealth() > amount.get()) return true; // not lethal
      // The amount is zeroed before the sleep starts, so the hit itself deals nothing.
      amount.set(0.0F);
      this.triggerSleep(owner, instance);
      return false;
   }

   private boolean isOnCooldown(ManasSkillInstance instance, LivingEntity owner) {
      CompoundTag tag = instance.getOrCreateTag();
      // With no stored end time the prevention has never fired, so there is no cooldown.
      if (!tag.contains(TAG_COOLDOWN_UNTIL)) return false;
      // The tag holds an absolute game time. A trigger at time 1000 blocks until time 7000.
      return owner.level().getGameTime() < tag.getLong(TAG_COOLDOWN_UNTIL);
   }

   private void triggerSleep(LivingEntity owner, ManasSkillInstance instance) {
      CompoundTag tag = instance.getOrCreateTag();
      // This stores an end time instead of a countdown, so nothing needs to tick it down.
      tag.putLong(TAG_COOLDOWN_UNTIL, owner.level().getGameTime() + (long)COOLDOWN_TICKS);
      // Flags the instance as changed after its tag was written.
      instance.markDirty();
      owner.clearFire();

      // Effects are removed before rest is added, so rest survives. The loop walks a copy because
      // removing from the live collection while iterating it would throw
      // ConcurrentModificationException.
      for (MobEffectInstance effect : new ArrayList<>(owner.getActiveEffects())) {
         owner.removeEffect(effect.getEffect());
      }

      // The "sleep" itself: a short tensura:rest effect.
      owner.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.REST), SLEEP_DURATION_TICKS, 0, false, false, false));
      // Health is raised to 1 only if it is below 1. Otherwise it is left as is.
      owner.setHealth(Math.max(1.0F, owner.getHealth()));
      IExistence existence = TensuraStorages.getExistenceFrom(owner);
      double maxMagicule = EnergyHelper.getMaxMagicule(owner);
      // Refills only happen when the maximum is positive. A zero maximum leaves the current value
      // alone.
      if (maxMagicule > 0.0) existence.setMagicule(maxMagicule);
      double maxAura = EnergyHelper.getMaxEP(owner);
      if (maxAura > 0.0) existence.setEP(maxAura);
   }
}
