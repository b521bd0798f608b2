/*
 * Implements a five-mode unique skill whose press action dispatches on the stored mode to one of
 * five spatial abilities: a menu portal, a look-direction teleport, a spawned blade projectile, a
 * targeted strike and a line-shaped cut. Modes cycle through nextMode and are labelled by
 * getModeName. When toggled, onTick keeps five effects refreshed until magicules run out, and the
 * toggle hooks delegate to ThoughtAccelerationSkill with InfinitySkill.ACCELERATION. Most modes
 * gate on SkillHelper.outOfMagicule, add mastery through addMasteryPoint and set a cooldown that
 * is shorter once the instance is mastered.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.SpatialMotionSkill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.MobEffectHelper;
import com.github.manasmods.tensura.menu.SpatialMenu;
import com.github.manasmods.tensura.registry.blocks.TensuraBlocks;
import com.github.manasmods.tensura.registry.dimensions.TensuraDimensions;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class JudicatorSkill extends Skill {
   public JudicatorSkill() {
      super(SkillType.UNIQUE);
   }

   @Override
   public ResourceLocation getSkillIcon() { return new ResourceLocation("trnightmare", "textures/skill/judicator.png"); }
   @Override public double getObtainingEpCost() { return 100000.0D; }
   public double learningCost() { return 5000.0D; }
   public int modes() { return 5; }
   /**
    * Steps the mode forward or backward around the ring 1..5, wrapping at both ends: forward from
    * 5 gives 1, and reverse from 1 gives 5. Any stored mode outside 1..5, such as 0, returns 1 in
    * both directions. This keeps the result inside the range that onPressed and getModeName
    * handle.
    */
   public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
      int mode = instance.getMode();
      return !reverse ? switch (mode) {
         case 1 -> 2;
         case 2 -> 3;
         case 3 -> 4;
         case 4 -> 5;
         case 5 -> 1;
         default -> 1;
      } : switch (mode) {
         case 1 -> 5;
         case 2 -> 1;
         case 3 -> 2;
         case 4 -> 3;
         case 5 -> 4;
         default -> 1;
      };
   }

   /**
    * Maps each mode to a translation key under trnightmare.skill.mode.judicator, in the same order
    * onPressed dispatches them. Any other value yields an empty component instead of throwing.
    */
   public Component getModeName(int mode) {
      MutableComponent component;
      switch (mode) {
         case 1 -> component = Component.m_237115_("trnightmare.skill.mode.judicator.portal");
         case 2 -> component = Component.m_237115_("trnightmare.skill.mode.judicator.teleport");
         case 3 -> component = Component.m_237115_("trnightmare.skill.mode.judicator.blade");
         case 4 -> component = Component.m_237115_("trnightmare.skill.mode.judicator.judgement");
         case 5 -> component = Component.m_237115_("trnightmare.skill.mode.judicator.space");
         default -> component = Component.m_237119_();
      }

      return component;
   }

   /**
    * The skill can only be toggled once the instance is mastered, so the tick effects and the
    * acceleration hooks are unavailable before mastery.
    */
   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      return instance.isMastered(entity);
   }

   @Override
   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
   }

   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return true;
   }

   /**
    * While magicules last, the five effects are reapplied with a 240-tick duration and amplifier 1
    * on each tick, so they are refreshed well before they can run out. Running out of magicules
    * sends a red notice to players and switches the toggle off, so the effects then lapse on their
    * own.
    */
   @Override
   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      if (SkillHelper.outOfMagicule(entity, instance)) {
         if (entity instanceof Player) {
            Player player = (Player)entity;
            player.m_5661_(Component.m_237110_("tensura.skill.lack_magicule.toggled_off", new Object[]{instance.getSkill().getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_RED)), false);
         }

         instance.setToggled(false);
      } else {
         entity.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.SEVERANCE_BLADE.get(), 240, 1, false, false, false));
         entity.m_7292_(new MobEffectInstance((MobEffect)TensuraMobEffects.STRENGTHEN.get(), 240, 1, false, false, false));
         entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 1, false, false, false));
         entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 240, 1, false, false, false));
         entity.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 240, 1, false, false, false));
      }

   }

   /**
    * Dispatches on the current mode. Values outside 1..5 match no case, so nothing happens. Mode 3
    * passes the same entity as both caster and sound source.
    */
   public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
      entity.m_9236_();
      instance.getOrCreateTag();
      switch (instance.getMode()) {
         case 1 -> Portal(instance, entity);
         case 2 -> Teleportation(instance, entity);
         case 3 -> MirageBlade(instance, entity, entity);
         case 4 -> JudgementCutter(instance, entity);
         case 5 -> SpaceCutter(instance, entity);
      }
   }

   /**
    * Blocked teleportation gives players a red blockade notice and stops there. Otherwise, server
    * players outside the labyrinth dimension get the spatial menu, opened with a buffer holding a
    * single false flag, while players inside the labyrinth get a failure sound and message. No
    * magicule check or cooldown applies in this mode.
    */
   public void Portal(ManasSkillInstance instance, LivingEntity entity) {
      Level level = entity.m_9236_();
      if (MobEffectHelper.noTeleportation(entity)) {
         if (entity instanceof Player) {
            Player player = (Player)entity;
            player.m_5661_(Component.m_237115_("tensura.skill.spatial_blockade").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
         }

      } else {
         if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer)entity;
            if (level.m_46472_() == TensuraDimensions.LABYRINTH) {
               player.m_6330_(SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.0F);
               player.m_5661_(Component.m_237115_("tensura.ability.activation_failed").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
            } else {
               NetworkHooks.openScreen(player, new SimpleMenuProvider(SpatialMenu::new, Component.m_237119_()), (buf) -> {
                  buf.writeBoolean(false);
               });
               player.m_6330_(SoundEvents.f_11889_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
         }

         // Runs for every entity that passed the blockade check, including non-players and the
         // labyrinth failure case.
         entity.m_21195_((MobEffect)TensuraMobEffects.WARPING.get());
      }
   }

   public void Teleportation(ManasSkillInstance instance, LivingEntity entity) {
      Level level = entity.m_9236_();
      if (MobEffectHelper.noTeleportation(entity)) {
         if (entity instanceof Player) { Player player = (Player)entity;
            player.m_5661_(Component.m_237115_("tensura.skill.spatial_blockade").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
         }

      } else {
         // Casts up to 20 blocks from the entity's view, ignoring fluids. The destination is
         // derived from the hit block position and the face that was hit.
         BlockHitResult result = SkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 20.0D);
         BlockPos teleportPos = result.m_82425_().m_121945_(result.m_82434_());
         // A labyrinth barrier at the destination only plays a sound: no cost, no mastery and no
         // cooldown.
         if (level.m_8055_(teleportPos).m_60713_((Block)TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
         } else {
            double distance = Math.sqrt(entity.m_20275_((double)teleportPos.m_123341_(), (double)teleportPos.m_123342_(), (double)teleportPos.m_123343_()));
            // Magicule cost scales with the distance travelled
            if (!SkillHelper.outOfMagicule(entity, 1.5D * distance)) {
               SpatialMotionSkill.warp(entity, (double)teleportPos.m_123341_(), (double)teleportPos.m_123342_(), (double)teleportPos.m_123343_());
               this.addMasteryPoint(instance, entity);

               instance.setCoolDown(instance.isMastered(entity) ? 2: 5);
            }
         }
      }
   }

   /**
    * Spawns one blade projectile for the caster and returns early, with no mastery or cooldown,
    * when magicules are short. The blade carries 500 damage when mastered and 350 otherwise, a
    * knock force of 3 and the skill's magicule cost. Its sound is played at entity, which
    * onPressed sets to the caster.
    */
   public void MirageBlade(ManasSkillInstance instance, LivingEntity caster, LivingEntity entity) {

      if (SkillHelper.outOfMagicule(caster, instance)) {
         return;
      }
      caster.m_21011_(InteractionHand.MAIN_HAND, true);
      this.addMasteryPoint(instance, caster);
      Level level = caster.m_9236_();
      JudgmentCutterProjectile blade = new JudgmentCutterProjectile(level, caster);
      blade.setDamage((float) (instance.isMastered(caster) ? 500 : 350));
      blade.setKnockForce(3.0F);
      blade.setMpCost(magiculeCost(caster, instance));
      blade.setSkill(instance);
      blade.m_20242_(true);
      level.m_7967_(blade);
      entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.0F);
      level.m_6263_((Player)null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0F, 1.0F);
      // Only mastered instances touch the cooldown. A press made while on cooldown clears it to 0,
      // and otherwise it is set to 2, so the two cases alternate. Unmastered instances leave the
      // cooldown unchanged.
      if (instance.isMastered(caster)) {
         if (instance.onCoolDown()) {
            instance.setCoolDown(0);
         } else {
            instance.setCoolDown(2);
            instance.getMastery();
         }
      }
   }
   /**
    * Damage is 4.5 times the entity's attack attribute plus 400 times a mastery factor of 4 when
    * mastered or 2 otherwise. With an attack of 10 this gives 45 + 800 = 845 unmastered and 45 +
    * 1600 = 1645 mastered.
    */
   public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
      double baseDamage = 400;
      double multiplier = 4.5;
      double attackDamage = entity.m_21133_(Attributes.f_22281_);

      int masteryMultiplier = instance.isMastered(entity) ? 4 : 2;

      float totalDamage = (float)(multiplier * attackDamage + masteryMultiplier * baseDamage);
      return totalDamage;
   }
   /**
    * The cost is computed once and used both for the magicule check and as the MP cost on the
    * damage source, so the two stay equal.
    */
   public void JudgementCutter(ManasSkillInstance instance, LivingEntity entity) {
      double magiculeCost = (double)this.magiculeCost(entity, instance);
      if (!SkillHelper.outOfMagicule(entity, magiculeCost)) {
         double reach = 35.0D;
         // Looks for a living target within 35 blocks. With no target, nothing is damaged, no
         // mastery is added and no cooldown is set.
         LivingEntity target = SkillHelper.getTargetingEntity(entity, reach, false);
         if (target != null) {
            // Players get a player-attributed source and other entities a mob source. The source
            // is then marked spatial and given a barrier-ignore value of 2 before the computed
            // damage is applied.
            TensuraDamageSource source = DamageSourceHelper.turnTensura(entity instanceof Player ? DamageSource.m_19344_((Player) entity) : DamageSource.m_19370_(entity)).setSpatial().setIgnoreBarrier(2.0F).setMpCost(magiculeCost);
            target.m_6469_(source, calculateDamage(entity, instance));
            this.addMasteryPoint(instance, entity);
            instance.setCoolDown((instance.isMastered(entity)) ? 3: 5);
            instance.getMastery();
         }
      }
   }
   /**
    * Cuts along the view line out to 20 blocks when mastered or 15 otherwise. It deals 1750 or
    * 1000 spatial damage to living entities near the line, and the caster is moved to the line's
    * end only if no hit landed. As in the other spatial modes, a teleport blockade stops it with a
    * notice before any cost is checked.
    */
   public void SpaceCutter(ManasSkillInstance instance, LivingEntity entity) {
      if (MobEffectHelper.noTeleportation(entity)) {
         if (entity instanceof Player) {
            Player player = (Player)entity;
            player.m_5661_(Component.m_237115_("tensura.skill.spatial_blockade").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), true);
         }

      } else {
         if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            this.addMasteryPoint(instance, entity);
            Level level = entity.m_9236_();
            int radius = instance.isMastered(entity) ? 20 : 15;
            Vec3 source = entity.m_20182_();
            Vec3 view = entity.m_20154_();
            Vec3 target = source.m_82549_(view.m_82490_((double)radius));
            Vec3 direction = target.m_82546_(source).m_82541_();
            level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.5F, 1.0F);
            boolean touchedEntity = false;
            float damage = (float)(instance.isMastered(entity) ? 1750 : 1000);

            // Step along the view line one block at a time, striking every entity near each point
            for(int i = 1; i < Mth.m_14107_(target.m_82546_(source).m_82553_()); ++i) {
               Vec3 particlePos = source.m_82549_(direction.m_82490_((double)i));
               AABB aabb = (new AABB(new BlockPos(particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_))).m_82400_(0.5D);

               List<LivingEntity> hitEntities = level.m_6443_(LivingEntity.class, aabb, (e) -> {
                  return !e.m_7306_(entity);
               });
               if (!hitEntities.isEmpty()) {
                  for (LivingEntity hit : hitEntities) {
                     DamageSource sourceDamage = TensuraDamageSources.elementalAttack("tensura.space_attack", entity, true);
                     // Each hit builds a fresh elemental space attack that sourceWithMP charges
                     // against the caster. Knockback, the velocity change and particles run only
                     // when the damage call returns true, and only then is touchedEntity set.
                     if (hit.m_6469_(this.sourceWithMP(sourceDamage, entity, instance).setSpatial(), damage)) {
                        hit.m_147240_(0.4000000059604645D, (double)direction.f_82479_, (double)direction.f_82481_);
                        hit.m_20256_(entity.m_20154_().m_82549_(direction.m_82490_(2.0D)));
                        entity.f_19864_ = true;
                        entity.f_19812_ = true;
                        TensuraParticleHelper.addServerParticlesAroundSelf(hit, ParticleTypes.f_123760_);
                        TensuraParticleHelper.addServerParticlesAroundSelf(hit, ParticleTypes.f_123810_);
                        touchedEntity = true;
                     }
                  }
               }
            }

            // Nothing was hit: move the caster to the end of the cut instead
            if (!touchedEntity) {
               entity.m_5496_(SoundEvents.f_12346_, 1.0F, 1.0F);
               entity.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
               entity.f_19864_ = true;
               entity.f_19812_ = true;
               level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
               TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123760_);
               TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_);
               instance.getMastery();
            }
         }

      }
   }
}
