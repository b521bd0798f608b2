/*
 * Charged area art that summons burning pillars. Holding the key shows cast-time progress.
 * Releasing after the full charge places one FlareCircleEntity at every living, non-allied entity
 * near the user, or one at the block the user looks at when there are none. The aura charge scales
 * with the pillar count and is checked before any pillar spawns, and the cooldown is set after
 * spawning. Pillar damage, radius and lifetime come from the config, with a separate lifetime once
 * the art is mastered.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.registry.battlewill.ProjectileArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class OniPyreSkill extends Battlewill {
   private static final NightmareBattlewillConfig.OniPyre CONFIG = ConfigRegistry.getConfig(NightmareBattlewillConfig.class).OniPyre;

   /**
    * The art can be learned only with enough EP and with both Ogre Flame and Flame Domination
    * mastered.
    */
   public boolean checkAcquiringRequirement(Player entity, double newEP) {
      return newEP >= CONFIG.epAcquirement && SkillUtils.isSkillMastered(entity, (ManasSkill)ProjectileArts.OGRE_FLAME.get()) && SkillUtils.isSkillMastered(entity, (ManasSkill)ExtraSkills.FLAME_DOMINATION.get());
   }

   /**
    * Learning this art costs no magicules.
    */
   public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
      return 0.0D;
   }

   public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return instance.getMastery() < 0.0D ? CONFIG.learningAuraCost : CONFIG.auraCostPerPillar;
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      return this.getAuraCost(entity, instance, mode);
   }

   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
      if (entity instanceof Player) {
         Player player = (Player)entity;
         // The progress message stops once the charge time is reached. Ticks become seconds by
         // dividing by 20: 30 held ticks with a 60-tick charge reads 1.5 of 3.0 seconds.
         if (heldTicks < CONFIG.chargeTimeTicks) {
            double sec = (double)heldTicks / 20.0D;
            player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", SkillUtils.ROUND_DOUBLE.format(sec), SkillUtils.ROUND_DOUBLE.format((double)CONFIG.chargeTimeTicks / 20.0D)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
         }
      }

      return true;
   }

   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
      if (!entity.level().isClientSide()) {
         // An early release does nothing: no pillars, sound or cooldown.
         if (heldTicks < CONFIG.chargeTimeTicks) {
            return;
         }

         Level level = entity.level();
         int duration = instance.isMastered(entity) ? CONFIG.durationMasteredTicks : CONFIG.durationTicks;
         // The search area is the user's bounding box grown by range on every side, so it is a box
         // whose corners reach farther than range.
         AABB area = entity.getBoundingBox().inflate(CONFIG.range);
         List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, area, (e) -> {
            return e.isAlive() && e != entity && !e.isAlliedTo(entity);
         }));
         Vec3 fallbackPos = null;
         if (targets.isEmpty()) {
            // The fallback point is found before the cost check, so the look ray is cast even when
            // the cast later fails for lack of aura.
            BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, (float)CONFIG.range);
            fallbackPos = hit.getLocation();
         }

         // One pillar per target, or a single pillar where the caster looks
         int pillars = Math.max(1, targets.size());
         // For example, three targets at 40 aura per pillar cost 120; an empty area still costs
         // one pillar.
         double cost = (double)pillars * CONFIG.auraCostPerPillar;
         if (LegacySkillHelper.outOfAura(entity, cost)) {
            return;
         }

         if (targets.isEmpty()) {
            spawnPillar(level, entity, instance, this, fallbackPos, duration);
         } else {
            for (LivingEntity target : targets) {
               // Each pillar is placed at the target's position at cast time and is not moved with
               // it afterwards.
               spawnPillar(level, entity, instance, this, target.position(), duration);
            }
         }

         entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
         instance.setCoolDown(CONFIG.cooldownSeconds, mode);
         return;
      }

      return;
   }

   /**
    * Configures one pillar with burnTicks 0, the configured damage and radius, and a life of the
    * given duration. It is linked to the owner, skill instance and skill with mode 0 before being
    * added to the level.
    */
   private static void spawnPillar(Level level, LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill, Vec3 pos, int duration) {
      FlareCircleEntity pillar = new FlareCircleEntity(level, owner);
      pillar.setBurnTicks(0);
      pillar.setDamage(CONFIG.pillarDamage);
      pillar.setLife(duration);
      pillar.setSize(CONFIG.pillarRadius);
      pillar.setSkill(owner, instance, skill, 0);
      pillar.setPos(pos.x, pos.y, pos.z);
      level.addFreshEntity(pillar);
   }
}
