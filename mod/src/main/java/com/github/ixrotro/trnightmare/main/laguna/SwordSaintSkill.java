/*
 * A unique skill that, while toggled, raises critical attack chance, can dodge direct hits and
 * projectiles, and can swap a locked sword for its unlocked form. Toggling on adds a flat
 * critical-chance modifier under the SWORD_SAINT id, and toggling off removes that same id, so the
 * two must stay in step. Each tick checks the player's last attacker against canDrawSword, which
 * compares magicule and looks for an ultimate skill. Dodged direct hits are counted in the
 * instance tag, and that count decides when mastery is awarded.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.EntityHitResult;

public class SwordSaintSkill extends Skill {
   public SwordSaintSkill() {
      super(SkillType.UNIQUE);
   }

   /**
    * Identifier of the critical-chance modifier; onToggleOn adds it and onToggleOff removes it by
    * this key.
    */
   private static final ResourceLocation SWORD_SAINT = ResourceLocation.fromNamespaceAndPath("trnightmare", "sword_saint/crit_chance");

   @Override
   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/sword_saint.png");
   }

   public double learningCost() {
      return 2000.0;
   }

   public double getObtainingEpCost() {
      return 100000.0;
   }

   @Override
   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      // Ticking happens only while toggled, and onTick repeats the same check before doing
      // anything.
      return instance.isToggled();
   }

   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity user) {
      if (instance.isToggled()) {
         if (user instanceof Player player) {

            // Only the locked variant triggers the swap. Once the unlocked sword is in hand this
            // check fails, so each locked sword is swapped at most once.
            if (player.getMainHandItem().getItem() == NightmareTools.REINHARDT_SWORD_LOCKED.get()) {
               // This is the mob that most recently hurt the player, and it can be null when
               // nothing has.
               LivingEntity target = player.getLastHurtByMob();
               if (target != null && canDrawSword(player, target)) {
                  // The replacement is a fresh stack at full durability, and nothing from the
                  // locked stack is carried over here.
                  ItemStack drawn = new ItemStack((ItemLike) NightmareTools.REINHARDT_SWORD_UNLOCKED.get());

                  drawn.setDamageValue(0);

                  player.setItemInHand(InteractionHand.MAIN_HAND, drawn);

                  player.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 1.2F);

                  // Passing true shows the message on the action bar rather than in chat.
                  player.displayClientMessage(
                     Component.translatable("trnightmare.skill.sword_saint.drawn")
                        .withStyle(ChatFormatting.AQUA),true
                  );
               }
            }
         }
      }
   }

   private boolean canDrawSword(Player player, LivingEntity target) {
      // A player without the capability counts as 0 magicule.
      double playerEP = TensuraPlayerCapability.getFrom(player).map(IExistence::getMagicule).orElse(0.0);

      // Non-players always count as 0. For example, a zombie passes the magicule check only when
      // the player's own magicule is 0 or less.
      double targetEP = target instanceof Player targetPlayer
            ? TensuraPlayerCapability.getFrom(targetPlayer).map(IExistence::getMagicule).orElse(0.0)
            : 0.0;

      boolean hasHigherOrEqualEP = targetEP >= playerEP;

      SkillStorage storage = SkillAPI.getSkillsFrom(target);
      boolean hasUltimate = false;

      // Stops at the first learned skill whose type is ULTIMATE, and an empty storage leaves
      // hasUltimate false.
      for (ManasSkillInstance learned : storage.getLearnedSkills()) {
         ManasSkill raw = learned.getSkill();
         if (raw instanceof Skill && ((Skill) raw).getType() == Skill.SkillType.ULTIMATE) {
            hasUltimate = true;
            break;
         }
      }

      return hasHigherOrEqualEP || hasUltimate;
   }

   @Override
   public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
      AttributeInstance attr = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);

      // Adds a flat 100 to the attribute's base value before any multiplying operations.
      AttributeModifier attributemodifier = new AttributeModifier(SWORD_SAINT,
            100.0,
            AttributeModifier.Operation.ADD_VALUE);
      // This guard stops a repeated toggle-on from adding a second modifier with the same id.
      if (attr != null && !attr.hasModifier(SWORD_SAINT)) {
         attr.addPermanentModifier(attributemodifier);
      }
   }
   @Override
   public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
      AttributeInstance attr = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
      if (attr != null) {
         attr.removeModifier(SWORD_SAINT);
      }
   }

   /**
    * Returns false only for a dodged hit and true in every other case. A hit is dodged when the
    * skill is toggled, the source doesn't bypass invulnerability, it has a direct entity that is
    * also the attacker (so a projectile fired by someone else never qualifies), and the
    * one-in-three roll succeeds.
    */
   public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
      if (!instance.isToggled()) return true;
      if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && source.getDirectEntity() != null) {
         if (source.getEntity() == source.getDirectEntity()) {
            // nextInt(3) yields 0, 1 or 2, so matching 1 gives a one-in-three chance.
            if (entity.getRandom().nextInt(3) == 1) {
               TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SWEEP_ATTACK, 1);
               entity.level()
                   .playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 1.2F);

               CompoundTag tag = instance.getOrCreateTag();
               int times = tag.getInt("sword_saint_dodge_count");

               // The count is read before it is incremented, so mastery is granted on the 1st,
               // 7th, 13th and later dodges (counts 0, 6, 12).
               if (times % 6 == 0) {
                  addMasteryPoint(instance, entity);
               }

               // The count is stored in the instance tag, so it is kept with the skill instance
               // rather than held in memory.
               tag.putInt("sword_saint_dodge_count", times + 1);

               return false;
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                               Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
      // Projectiles flagged as always-hit are never deflected, and the same one-in-three roll is
      // used as for direct hits.
      if (instance.isToggled() && !LegacySkillHelper.isProjectileAlwaysHit(projectile)) {
         if (entity.getRandom().nextInt(3) == 1) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SWEEP_ATTACK, 1);
            entity.level()
                  .playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 1.2F);

            // Sets the first non-DEFAULT constant in declaration order, so reordering that enum
            // changes the outcome.
            for (EntityEvents.ProjectileHitResult r : EntityEvents.ProjectileHitResult.values()) {
               if (r != EntityEvents.ProjectileHitResult.DEFAULT) {
                  result.set(r);
                  break;
               }
            }
         }
      }
   }
}
