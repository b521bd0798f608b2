/*
 * Aura-only intimidation art. One press scans a sphere around the user and rates each valid target
 * by the ratio of its max EP to the user's. Players, bosses, non-mob entities and mobs above the
 * flee ratio get weakness, plus slowness for non-bosses. Weaker mobs lose their target and stop
 * pathing, then are either paralysed or knocked outward, with ArtServerTicker.pressure applied for
 * the stun or flee time. Afterwards the press plays effects and sounds, adds mastery and starts
 * the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class OverwhelmingPresenceSkill extends Battlewill {
   /**
    * The config section is fetched through ArtSupport on every use rather than held in a static
    * field.
    */
   private static NightmareBattlewillArtsConfig.OverwhelmingPresence cfg() {
      return ArtSupport.cfg().OverwhelmingPresence;
   }

   public ResourceLocation getSkillIcon() {
      return ArtSupport.icon("overwhelming_presence");
   }

   public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return instance.getMastery() < 0.0 ? cfg().learningAuraCost : cfg().auraCost;
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      // There is no magicule cost; the press spends aura only.
      return 0.0;
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (entity.level() instanceof ServerLevel level) {
         // Presses during cooldown are ignored unless the instance may ignore it.
         if (!instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode)) {
            NightmareBattlewillArtsConfig.OverwhelmingPresence c = cfg();
            // Charges getAuraCost, so the learning cost applies while the art is being learned.
            if (!EnergyHelper.isOutOfEnergy(entity, this.getAuraCost(entity, instance, mode), 0.0)) {
               // Flooring the user's max EP at 1 keeps the ratio below from dividing by zero.
               double casterEP = Math.max(1.0, EnergyHelper.getMaxEP(entity));
               Vec3 center = entity.position();
               double r2 = c.radius * c.radius;

               // The box from inflate is trimmed to a true sphere by comparing the squared
               // distance to r2.
               for(LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(c.radius), (e) -> ArtSupport.validTarget(entity, e) && e.distanceToSqr(entity) <= r2)) {
                  // For example, a user with 10000 max EP and a mob with 2000 give a ratio of 0.2.
                  double ratio = EnergyHelper.getMaxEP(target) / casterEP;
                  boolean boss = ArtSupport.isBoss(target);
                  // Weaker non-boss mobs are stunned or driven off; everything else gets debuffed
                  if (target instanceof Player || boss || !(target instanceof Mob) || ratio > c.fleeRatio) {
                     target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, c.debuffTicks, c.weaknessAmplifier), entity);
                     if (!boss) {
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, c.debuffTicks, c.slownessAmplifier), entity);
                     }
                  } else {
                     Mob mob = (Mob)target;
                     mob.setTarget((LivingEntity)null);
                     mob.getNavigation().stop();
                     // This branch is reached only with a ratio at or below fleeRatio, so a
                     // stunRatio at or above fleeRatio stuns every such mob. With a ratio of 0.2,
                     // a stunRatio of 0.25 paralyses the mob.
                     if (ratio <= c.stunRatio) {
                        mob.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), c.stunTicks, 0, false, false, true), entity);
                        ArtServerTicker.pressure(mob, center, c.stunTicks, true);
                     } else {
                        if (!ArtSupport.noForcedMove(mob)) {
                           // The push is horizontal only and points from the centre to the mob.
                           // The size check skips a mob standing on the centre, whose zero vector
                           // cannot be normalised.
                           Vec3 push = mob.position().subtract(center).multiply(1.0, 0.0, 1.0);
                           if (push.lengthSqr() > 1.0E-4) {
                              push = push.normalize().scale(0.6);
                              mob.setDeltaMovement(push.x, 0.25, push.z);
                              // Setting hurtMarked makes the server send the new velocity to
                              // clients.
                              mob.hurtMarked = true;
                           }
                        }

                        ArtServerTicker.pressure(mob, center, c.fleeTicks, false);
                     }
                  }
               }

               ArtSupport.fx(entity, 7, center, entity.getLookAngle(), (float)c.radius);
               ArtSupport.playClip(entity, "presence_stance");
               level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 0.6F);
               level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.5F, 1.6F);
               instance.addMasteryPoint(entity);
               instance.setCoolDown(c.cooldownSeconds, mode);
               instance.markDirty();
               return;
            }
         }
      }

   }
}
