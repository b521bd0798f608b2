/*
 * Server-side two-press battlewill art. The first press picks a target within range, teleports the
 * user behind it and strikes it with a void-marked, dodge-bypassing melee source. The user heals
 * by the damage dealt, and the target's UUID is stored in the skill instance tag. Every press made
 * while a mark is stored takes the detonation path instead. That path reads the UUID back and
 * clears it. If the target still lives, it deals a bigger hit with the same kind of source and
 * heal, plays stronger effects and then starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.network.play2client.FangBiteFxPacket;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class NightStrikeSkill extends Battlewill {
   private static final NightmareBattlewillConfig.NightStrike CONFIG = ConfigRegistry.getConfig(NightmareBattlewillConfig.class).NightStrike;
   private static final String TAG_BLOOD_MIST_TARGET = "NightStrikeTarget";

   /**
    * A negative mastery means the art is still being learned and selects the learning cost;
    * otherwise the normal cost applies.
    */
   public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return instance.getMastery() < 0.0D ? CONFIG.learningAuraCost : CONFIG.auraCost;
   }

   /**
    * The magicule cost mirrors the aura cost, matching the explicit isOutOfEnergy(entity, cost,
    * cost) checks below that test both pools for the same amount.
    */
   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return this.getAuraCost(entity, instance, mode);
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
      if (!entity.level().isClientSide()) {
         // This first check uses the instance-based overload; an explicit cost check runs again on
         // each path before any damage is done.
         if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            CompoundTag tag = instance.getOrCreateTag();
            // A marked target from the previous press gets detonated instead of starting a new strike
            if (tag.hasUUID("NightStrikeTarget")) {
               UUID targetId = tag.getUUID("NightStrikeTarget");
               // The mark is removed and synced before the target is looked up. A press whose
               // marked target has despawned, died or is not a living entity therefore just spends
               // the mark and returns without damage, effects or cooldown.
               tag.remove("NightStrikeTarget");
               instance.markDirty();
               if (entity.level() instanceof ServerLevel sl) {
                  Entity e = sl.getEntity(targetId);
                  if (e instanceof LivingEntity target) {
                     if (target.isAlive()) {
                        double cost = this.getAuraCost(entity, instance, mode);
                        // Checked against getAuraCost, and it returns without cooldown or effects.
                        if (EnergyHelper.isOutOfEnergy(entity, cost, cost)) {
                           return;
                        }

                        // Damage scales the user's attack damage attribute: 8 attack with a
                        // detonationMultiplier of 2.5 gives 20. The user heals those 20 only if
                        // hurt accepts the hit.
                        float damage = (float)(entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * CONFIG.detonationMultiplier);
                        DamageSource source = VoidDamageHelper.markAntiSkillBypass(this.buildDodgeBypassSource(instance, entity, mode));
                        // Clearing the invulnerability frames lets this hit land even if the
                        // target was just damaged, for instance by the first strike.
                        target.invulnerableTime = 0;
                        if (target.hurt(source, damage)) {
                           entity.heal(damage);
                        }

                        FangBiteFxPacket.send(target, 0, 1.4F);

                        // Twenty damage-indicator particles are scattered within ±1 block
                        // horizontally and from the target's feet to the top of its bounding box.
                        for(int i = 0; i < 20; ++i) {
                           TensuraParticleHelper.spawnServerParticles(sl, ParticleTypes.DAMAGE_INDICATOR, target.getX() + (double)((entity.getRandom().nextFloat() - 0.5F) * 2.0F), target.getY() + (double)(entity.getRandom().nextFloat() * target.getBbHeight()), target.getZ() + (double)((entity.getRandom().nextFloat() - 0.5F) * 2.0F));
                        }

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1.5D);
                        entity.level().playSound((Player)null, target.getX(), target.getY(), target.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.7F);
                        entity.swing(InteractionHand.MAIN_HAND, true);
                        // The cooldown is set only on this detonation path; the first strike sets
                        // none, so the follow-up press is not held back by it.
                        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
                        if (entity instanceof Player) {
                           Player player = (Player)entity;
                           player.displayClientMessage(Component.translatable("trnightmare.skill.night_strike.detonated").setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), true);
                        }
                     }
                  }
               }

               return;
            }

            // With no mark stored, a new strike needs a living, non-allied target other than the
            // user within the configured range; otherwise the press does nothing.
            LivingEntity target = BattlewillHelper.getTarget(entity, CONFIG.range);
            if (target != null && target != entity && target.isAlive() && !target.isAlliedTo(entity)) {
               double cost = this.getAuraCost(entity, instance, mode);
               if (EnergyHelper.isOutOfEnergy(entity, cost, cost)) {
                  return;
               }

               // The user lands 1.5 blocks behind the direction the target faces: a target at x 10
               // looking along +X puts the user at x 8.5. The target's own Y is used instead of
               // behind.y, so a target looking up or down does not lift or sink the user.
               Vec3 behind = target.position().subtract(target.getLookAngle().scale(1.5D));
               entity.teleportTo(behind.x, target.getY(), behind.z);
               // Same scaling as the detonation, but with strikeMultiplier.
               float damage = (float)(entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * CONFIG.strikeMultiplier);
               DamageSource source = VoidDamageHelper.markAntiSkillBypass(this.buildDodgeBypassSource(instance, entity, mode));
               target.invulnerableTime = 0;
               if (target.hurt(source, damage)) {
                  entity.heal(damage);
               }

               FangBiteFxPacket.send(target, 0, 1.0F);

               // Twelve particles in a tighter ±0.5 block spread, starting half a block above the
               // target's feet.
               for(int i = 0; i < 12; ++i) {
                  TensuraParticleHelper.spawnServerParticles(entity.level(), ParticleTypes.DAMAGE_INDICATOR, target.getX() + (double)(entity.getRandom().nextFloat() - 0.5F), target.getY() + 0.5D + (double)(entity.getRandom().nextFloat() * target.getBbHeight()), target.getZ() + (double)(entity.getRandom().nextFloat() - 0.5F));
               }

               // The UUID stored here is what the next press detects; it is written even if hurt
               // rejected the hit.
               tag.putUUID("NightStrikeTarget", target.getUUID());
               instance.markDirty();
               entity.swing(InteractionHand.MAIN_HAND, true);
               entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.5F);
               if (entity instanceof Player) {
                  Player player = (Player)entity;
                  player.displayClientMessage(Component.translatable("trnightmare.skill.night_strike.blood_mist").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
               }

            }
         }
      }
   }

   /**
    * Builds a mob-attack source from the skill. When it is a TensuraDamageSource, it is flagged to
    * bypass dodging and tied to this instance and mode. Both callers then pass it through
    * VoidDamageHelper.markAntiSkillBypass.
    */
   private DamageSource buildDodgeBypassSource(ManasSkillInstance instance, LivingEntity entity, int mode) {
      DamageSource source = this.createSource(instance, entity, DamageTypes.MOB_ATTACK, mode);
      if (source instanceof TensuraDamageSource ts) {
         ts.tensura$setDodgeBypass();
         ts.tensura$setAbilityInstance(instance);
         ts.tensura$setAbilityMode(mode);
      }

      return source;
   }
}
