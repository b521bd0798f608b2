/*
 * Runs conjured-weapon techniques on the server: lance volleys, a frontal shield, a delayed hammer
 * strike, a lingering floor and a held cannon with a limited number of shots. Each start method
 * records an entry in one of the static collections and sends an effect packet. Lances and cannon
 * shots pick their target by tracing when they launch, but damage is dealt only when the flight
 * time runs out. tickAll must be called with a server once per tick. It advances each collection
 * in a fixed order, resolves entries that are due, and drops entries whose caster is gone or whose
 * server has stopped. All of this state is static and shared across every level and server, so
 * each tick pass only touches entries whose level belongs to the server it was given.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodBinds;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Effect-side logic shared by the Maker Magic skills.
 *
 * <p>Holds the in-flight state for each technique - volleys of lances, the Shield, the Hammer strike,
 * the Floor, and the Cannon. Damage always goes through {@link #hurt}. Weapons spawn right in front of
 * the caster and fly to where they were aimed. Every visible effect is driven by a {@link MakerMagicFxPacket}
 * sent to nearby clients.
 */
public final class MakerMagic {
   /**
    * Used only by side() to build a horizontal vector perpendicular to the look direction.
    */
   private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
   /**
    * Volleys that still have lances to fire; tickVolleys removes each one once its last lance has
    * launched.
    */
   private static final List<MakerMagic.Volley> VOLLEYS = new ArrayList<>();
   /**
    * Lances in flight, each resolved and removed on the game tick stored in its lands field.
    */
   private static final List<MakerMagic.Lance> LANCES = new ArrayList<>();
   /**
    * Keyed by caster UUID, so a caster holds at most one shield and starting another replaces the
    * first.
    */
   private static final Map<UUID, MakerMagic.Shield> SHIELDS = new HashMap<>();
   private static final List<MakerMagic.Hammer> HAMMERS = new ArrayList<>();
   private static final List<MakerMagic.Floor> FLOORS = new ArrayList<>();
   /**
    * Keyed by caster UUID like SHIELDS; startCannon closes any earlier cannon of the same caster
    * before storing the new one.
    */
   private static final Map<UUID, MakerMagic.Cannon> CANNONS = new HashMap<>();
   private static final List<MakerMagic.Shot> SHOTS = new ArrayList<>();

   private MakerMagic() {
   }

   private static NightmareMakerMagicConfig cfg() {
      return NightmareMakerMagicConfig.get();
   }

   public static boolean enemy(LivingEntity caster, LivingEntity other) {
      return ExplosionBlasts.enemy(caster, other);
   }

   public static boolean hurt(LivingEntity target, DamageSource source, float amount) {
      return SplitMagicDamage.hurt(target, source, amount, true);
   }

   public static void fx(ServerLevel level, Vec3 at, MakerMagicFxPacket packet) {
      MakerMagicFxPacket.send(level, at, packet);
   }

   /** A small burst of one element played at a point (a hit, a smash, a shield impact). */
   public static void impact(ServerLevel level, MakeElement element, Vec3 at, float scale, long seed) {
      // A burst has no entities and no travel, so both entity ids are -1, start and end are the
      // same point and the duration is 0.
      fx(level, at, new MakerMagicFxPacket(1, element.ordinal(), -1, -1, at, at, 0, scale, seed));
   }

   /**
    * Applies the per-element status on top of damage. It does nothing for a target that has
    * already died, and nothing for elements without a case here. A tick count of zero or less in
    * the config switches that element's effect off.
    */
   public static void secondary(MakeElement element, LivingEntity caster, LivingEntity target) {
      if (target.isAlive()) {
         NightmareMakerMagicConfig cfg = cfg();
         switch (element) {
            case ICE:
               // The amplifier is floored at 0, so a negative config value still gives the lowest
               // level of slowness.
               if (cfg.IceMake.slownessTicks > 0) {
                  target.addEffect(new MobEffectInstance(
                     MobEffects.MOVEMENT_SLOWDOWN, cfg.IceMake.slownessTicks, Math.max(0, cfg.IceMake.slownessAmplifier), false, true, true
                  ), caster);
               }

               // Freezing is applied whether or not slowness is configured; freeze itself ignores
               // a tick count of zero or less.
               freeze(target, cfg.IceMake.freezeTicks);
               break;
            case WOOD:
               if (cfg.WoodMake.bindTicks > 0) {
                  WoodBinds.bind(caster, target, cfg.WoodMake.bindTicks, true, true);
               }
               break;
            case SAND:
               if (cfg.SandMake.blindnessTicks > 0) {
                  target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, cfg.SandMake.blindnessTicks, 0, false, true, true), caster);
               }
               break;
            case STEEL:
               if (cfg.SteelMake.bleedTicks > 0) {
                  target.addEffect(
                     new MobEffectInstance(NightmareMobEffects.BLEEDING, cfg.SteelMake.bleedTicks, Math.max(0, cfg.SteelMake.bleedAmplifier), false, true, true),
                     caster
                  );
               }
         }
      }
   }

   /**
    * Adds ticks to the target's frozen counter and caps the result at maxFreezeTicks, or at ticks
    * if that is larger. For example, with ticks 40, a cap of 140 and a current 120, the counter
    * becomes min(140, 160) = 140. Targets that cannot freeze are left alone.
    */
   public static void freeze(LivingEntity target, int ticks) {
      if (ticks > 0 && target.canFreeze()) {
         int cap = Math.max(ticks, cfg().IceMake.maxFreezeTicks);
         target.setTicksFrozen(Math.min(cap, Math.max(0, target.getTicksFrozen()) + ticks));
      }
   }

   /**
    * Casts a ray straight down from up blocks above the point to down blocks below it and returns
    * the first collider surface hit. If nothing lies in that span, the original point is returned
    * unchanged.
    */
   public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
      Vec3 from = at.add(0.0, up, 0.0);
      BlockHitResult hit = level.clip(
         new ClipContext(from, at.add(0.0, -down, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())
      );
      return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
   }

   /**
    * Picks the aim point in three steps: the entity the caster is targeting within range, else a
    * mob caster's own target if it is within range, else the first block along the look ray or the
    * full-range point. Whichever is chosen is then dropped onto the ground, searching from 1 block
    * above to 24 below.
    */
   public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
      LivingEntity entity = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster, range, 1.5, true, true, true);
      if (entity == null && caster instanceof Mob mob) {
         LivingEntity target = mob.getTarget();
         if (target != null && mob.distanceTo(target) <= range) {
            entity = target;
         }
      }

      Vec3 aim;
      if (entity != null) {
         aim = entity.position();
      } else {
         Vec3 eye = caster.getEyePosition();
         Vec3 reach = eye.add(caster.getLookAngle().scale(range));
         BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
         aim = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
      }

      return ground(level, aim, 1.0, 24.0);
   }

   /**
    * Returns the horizontal unit facing. When the caster looks almost straight up or down, the
    * look has no usable horizontal part, so the yaw is used instead; yaw 0 gives (0, 0, 1).
    */
   public static Vec3 flatForward(LivingEntity caster) {
      Vec3 look = caster.getLookAngle();
      Vec3 flat = new Vec3(look.x, 0.0, look.z);
      if (flat.lengthSqr() < 1.0E-4) {
         float yaw = caster.getYRot() * (float) (Math.PI / 180.0);
         flat = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
      }

      return flat.normalize();
   }

   /**
    * A look direction parallel to UP makes the cross product near zero, so +X is used in that case
    * to keep a valid unit vector.
    */
   private static Vec3 side(Vec3 look) {
      Vec3 side = look.cross(UP);
      return side.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
   }

   /**
    * Returns where a projectile from `from` along dir stops: at the first collider block within
    * range, or earlier at the nearest enemy whose box, widened by width, crosses that segment. The
    * search box around the segment is padded by 1 + width so that widened target boxes near its
    * edge are still found.
    */
   private static MakerMagic.Path trace(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double range, double width) {
      Vec3 reach = from.add(dir.scale(range));
      BlockHitResult block = level.clip(new ClipContext(from, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();
      LivingEntity hit = null;
      double best = Double.MAX_VALUE;

      for (LivingEntity target : level.getEntitiesOfClass(
         LivingEntity.class, new AABB(from, end).inflate(1.0 + width), e -> enemy(caster, e)
      )) {
         // Widening each target box by width gives the projectile a thickness, so near misses
         // still count as hits.
         Optional<Vec3> clip = target.getBoundingBox().inflate(width).clip(from, end);
         if (clip.isPresent()) {
            double d = clip.get().distanceToSqr(from);
            if (d < best) {
               best = d;
               hit = target;
            }
         }
      }

      if (hit != null) {
         // The end is pulled back to the hit entity's entry point, so the effect stops at the
         // target instead of at the block behind it.
         end = from.add(dir.scale(Math.sqrt(best)));
      }

      return new MakerMagic.Path(end, hit);
   }

   /**
    * The lance count is at least 1. next is set to the current tick, so fireVolley launches the
    * first lance at once.
    */
   public static void startVolley(ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, float damage) {
      NightmareMakerMagicConfig.Lance cfg = cfg().Lance;
      MakerMagic.Volley volley = new MakerMagic.Volley(level, caster, element, source, damage, Math.max(1, cfg.lances), caster.getRandom().nextLong());
      volley.next = level.getGameTime();
      fireVolley(volley, cfg);
      // The volley is only kept for later ticks when lances remain; with an interval of 0 every
      // lance has already fired here.
      if (volley.fired < volley.total) {
         VOLLEYS.add(volley);
      }
   }

   /**
    * Fires lances while the volley's next tick has come. With interval 0, next never moves
    * forward, so every remaining lance fires in this one call. Otherwise each lance pushes next
    * forward by the interval; with 3 lances and interval 4 started at tick t, they fire at t, t+4
    * and t+8.
    */
   private static void fireVolley(MakerMagic.Volley volley, NightmareMakerMagicConfig.Lance cfg) {
      long now = volley.level.getGameTime();
      int interval = Math.max(0, cfg.intervalTicks);

      while (volley.fired < volley.total && now >= volley.next) {
         fireLance(volley, volley.fired, cfg);
         volley.fired++;
         if (interval > 0) {
            volley.next = now + interval;
         }
      }
   }

   /**
    * Lances are spread in a flat fan around the look direction, each with its own muzzle, and the
    * landing tick is worked out from the traced path length.
    */
   private static void fireLance(MakerMagic.Volley volley, int index, NightmareMakerMagicConfig.Lance cfg) {
      LivingEntity caster = volley.caster;
      Vec3 look = caster.getLookAngle().normalize();
      Vec3 side = side(look);
      // Centers the slots on zero; with 5 lances the slots are -2, -1, 0, 1 and 2, and each is
      // turned by fanDegrees times its slot.
      double slot = index - (volley.total - 1) * 0.5;
      double off = Math.toRadians(cfg.fanDegrees) * slot;
      Vec3 dir = look.scale(Math.cos(off)).add(side.scale(Math.sin(off))).normalize();
      // Each muzzle sits 0.9 ahead of the eyes and 0.45 sideways per slot. Outer lances sit lower,
      // by 0.08 per slot from the centre, on top of a base drop of 0.2.
      Vec3 muzzle = caster.getEyePosition()
         .add(look.scale(0.9))
         .add(side.scale(slot * 0.45))
         .add(0.0, -0.2 - Math.abs(slot) * 0.08, 0.0);
      MakerMagic.Path path = trace(volley.level, caster, muzzle, dir, cfg.range, 0.3);
      // Flight ticks are the path length divided by speed, rounded up, with speed floored at 0.1
      // and the result at least 1. A 12-block path at speed 1.5 takes 8 ticks.
      int flight = Math.max(1, Mth.ceil(muzzle.distanceTo(path.end()) / Math.max(0.1, cfg.speed)));
      long now = volley.level.getGameTime();
      // The target is fixed now; tickLances only hurts it at landing if it is still alive and in
      // the same level.
      LANCES.add(
         new MakerMagic.Lance(volley.level, caster, volley.element, volley.source, path.hit(), now + flight, volley.damage, path.end())
      );
      fx(
         volley.level,
         muzzle,
         new MakerMagicFxPacket(
            0,
            volley.element.ordinal(),
            caster.getId(),
            path.hit() == null ? -1 : path.hit().getId(),
            muzzle,
            path.end(),
            flight,
            1.0F,
            volley.seed * 31L + index
         )
      );
      // Pitch rises by 0.1 with each lance index, so a volley sounds like a rising sequence.
      volley.level.playSound(null, muzzle.x, muzzle.y, muzzle.z, volley.element.formSound(), SoundSource.PLAYERS, 0.9F, 1.3F + 0.1F * index);
      volley.level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.8F, 1.1F);
   }

   /**
    * True only while the stored shield belongs to this exact entity object and its end tick has
    * not yet come.
    */
   public static boolean shielded(LivingEntity entity) {
      MakerMagic.Shield shield = SHIELDS.get(entity.getUUID());
      return shield != null && shield.caster() == entity && shield.until() > entity.level().getGameTime();
   }

   /**
    * Stores the shield with its end tick and sends the client packet. The shield distance travels
    * in the x part of the second vector, and the radius in the scale slot.
    */
   public static void startShield(ServerLevel level, LivingEntity caster, MakeElement element, int ticks) {
      long seed = caster.getRandom().nextLong();
      SHIELDS.put(caster.getUUID(), new MakerMagic.Shield(level, caster, element, level.getGameTime() + ticks, seed));
      NightmareMakerMagicConfig.Shield cfg = cfg().Shield;
      MakerMagicFxPacket.tracking(
         caster,
         new MakerMagicFxPacket(
            2,
            element.ordinal(),
            caster.getId(),
            -1,
            caster.position(),
            new Vec3(cfg.distance, 0.0, 0.0),
            ticks,
            (float)cfg.radius,
            seed
         )
      );
   }

   /**
    * The shield floats distance blocks from the eyes along the current look, so it moves as the
    * caster turns.
    */
   private static Vec3 shieldCenter(LivingEntity caster, double distance) {
      return caster.getEyePosition().add(caster.getLookAngle().normalize().scale(distance));
   }

   /**
    * Returns a damage multiplier for the victim. It is below 1 only when the victim holds an
    * active shield, meleeReduction is positive, and the hit is a direct player or mob melee attack
    * coming from within the front cone. Every other case returns 1.
    */
   public static float shieldMelee(LivingEntity victim, DamageSource source) {
      MakerMagic.Shield shield = SHIELDS.get(victim.getUUID());
      NightmareMakerMagicConfig.Shield cfg = cfg().Shield;
      if (shield != null
         && shield.caster() == victim
         && shield.until() > victim.level().getGameTime()
         && !(cfg.meleeReduction <= 0.0F)) {
         Entity attacker = source.getEntity();
         // Projectiles and other indirect damage fail the direct-entity check; tickShields handles
         // those.
         if (attacker instanceof LivingEntity && attacker != victim && source.getDirectEntity() == attacker && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) {
            Vec3 to = attacker.getBoundingBox().getCenter().subtract(victim.getEyePosition());
            // The attacker's centre must lie within the cone defined by frontCosine around the
            // look. An attacker whose centre sits exactly at the victim's eyes is not counted as
            // blocked.
            if (!(to.lengthSqr() < 1.0E-6) && !(to.normalize().dot(victim.getLookAngle().normalize()) < cfg.frontCosine)) {
               // The spark appears at 60% of the attacker's distance, but never past the shield
               // distance, so it shows between the two.
               Vec3 at = shieldCenter(victim, Math.min(cfg.distance, Math.sqrt(to.lengthSqr()) * 0.6));
               impact(shield.level(), shield.element(), at, 0.7F, shield.seed() * 13L + victim.level().getGameTime());
               shield.level().playSound(null, at.x, at.y, at.z, shield.element().breakSound(), SoundSource.PLAYERS, 0.8F, 1.4F);
               // A reduction of 0.4 returns 0.6. A reduction of 1.5 clamps to 0, so the hit deals
               // nothing.
               return Mth.clamp(1.0F - cfg.meleeReduction, 0.0F, 1.0F);
            }
            return 1.0F;
         }
         return 1.0F;
      } else {
         return 1.0F;
      }
   }

   /**
    * The hammer lands at least 1 tick after the cast. The packet carries the caster's horizontal
    * facing in its second vector and the configured radius as its scale.
    */
   public static void startHammer(ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, Vec3 point, float damage) {
      NightmareMakerMagicConfig.Hammer cfg = cfg().Hammer;
      int fall = Math.max(1, cfg.fallTicks);
      long seed = caster.getRandom().nextLong();
      HAMMERS.add(new MakerMagic.Hammer(level, caster, element, source, point, level.getGameTime() + fall, damage, seed));
      fx(
         level,
         point,
         new MakerMagicFxPacket(
            3, element.ordinal(), caster.getId(), -1, point, flatForward(caster), fall, (float)cfg.radius, seed
         )
      );
   }

   /**
    * The floor lasts ticks game ticks from now; its start tick anchors the 10-tick rhythm and the
    * pulse timing in tickFloors.
    */
   public static void startFloor(ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, Vec3 center, int ticks) {
      long now = level.getGameTime();
      FLOORS.add(new MakerMagic.Floor(level, caster, element, source, center, now, now + ticks));
      fx(
         level,
         center,
         new MakerMagicFxPacket(
            4,
            element.ordinal(),
            caster.getId(),
            -1,
            center,
            center,
            ticks,
            (float)cfg().Floor.radius,
            caster.getRandom().nextLong()
         )
      );
   }

   /**
    * The identity check makes a cannon stored under the same UUID by an earlier entity object
    * count as absent.
    */
   public static boolean hasCannon(LivingEntity entity) {
      MakerMagic.Cannon cannon = CANNONS.get(entity.getUUID());
      return cannon != null && cannon.caster == entity;
   }

   /**
    * Arms a cannon that lasts at least 1 tick and holds at least 1 shot; lastShot starts far in
    * the past, so the first fireCannon call shoots at once.
    */
   public static void startCannon(
      ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode, MakeElement element, DamageSource source, float damage
   ) {
      NightmareMakerMagicConfig.Cannon cfg = cfg().Cannon;
      // A cannon replaced by a new cast is closed without putting the skill on cooldown.
      MakerMagic.Cannon old = CANNONS.remove(caster.getUUID());
      if (old != null) {
         finish(old, false);
      }

      MakerMagic.Cannon cannon = new MakerMagic.Cannon(
         level,
         caster,
         instance,
         mode,
         element,
         source,
         damage,
         level.getGameTime() + Math.max(1, cfg.holdTicks),
         Math.max(1, cfg.shots),
         caster.getRandom().nextLong()
      );
      CANNONS.put(caster.getUUID(), cannon);
      syncCannon(cannon);
   }

   /**
    * Tells tracking clients the shots left (in the target-id slot) and the ticks remaining; the
    * remaining count is clamped at 0 once until has passed.
    */
   private static void syncCannon(MakerMagic.Cannon cannon) {
      int left = (int)Math.max(0L, cannon.until - cannon.level.getGameTime());
      MakerMagicFxPacket.tracking(
         cannon.caster,
         new MakerMagicFxPacket(
            5,
            cannon.element.ordinal(),
            cannon.caster.getId(),
            cannon.shots,
            cannon.caster.position(),
            Vec3.ZERO,
            left,
            0.0F,
            cannon.seed
         )
      );
   }

   /**
    * Returns true whenever this caster holds a cannon, including when a shot is skipped for the
    * interval, and false otherwise. Each real shot traces from a muzzle ahead of the eyes, queues
    * a Shot for its landing tick, kicks the caster back and syncs or ends the cannon.
    */
   public static boolean fireCannon(LivingEntity caster) {
      MakerMagic.Cannon cannon = CANNONS.get(caster.getUUID());
      if (cannon != null && cannon.caster == caster) {
         NightmareMakerMagicConfig.Cannon cfg = cfg().Cannon;
         long now = cannon.level.getGameTime();
         if (now - cannon.lastShot < Math.max(0, cfg.shotIntervalTicks)) {
            return true;
         }
         cannon.lastShot = now;
         // shots is decremented before the seed is derived, so each shot's seed uses the count
         // left after it.
         cannon.shots--;
         Vec3 look = caster.getLookAngle().normalize();
         // The muzzle is 1.9 ahead of the eyes and 0.4 below them, further out than the lance
         // muzzles; the trace width is also wider, at 0.5.
         Vec3 muzzle = caster.getEyePosition().add(look.scale(1.9)).add(0.0, -0.4, 0.0);
         MakerMagic.Path path = trace(cannon.level, caster, muzzle, look, cfg.range, 0.5);
         int flight = Math.max(1, Mth.ceil(muzzle.distanceTo(path.end()) / Math.max(0.1, cfg.speed)));
         long seed = cannon.seed * 131L + cannon.shots;
         SHOTS.add(
            new MakerMagic.Shot(cannon.level, caster, cannon.element, cannon.source, path.hit(), path.end(), now + flight, cannon.damage, seed)
         );
         fx(
            cannon.level,
            muzzle,
            new MakerMagicFxPacket(
               6,
               cannon.element.ordinal(),
               caster.getId(),
               -1,
               muzzle,
               path.end(),
               flight,
               (float)cfg.blastRadius,
               seed
            )
         );
         cannon.level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9F, 1.5F);
         cannon.level.playSound(null, muzzle.x, muzzle.y, muzzle.z, cannon.element.heavySound(), SoundSource.PLAYERS, 1.0F, 0.8F);
         // Recoil pushes the caster 0.25 backward on the horizontal only. Entities tagged
         // NO_FORCED_MOVE are left in place.
         Vec3 kick = look.scale(-0.25);
         if (!caster.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            caster.push(kick.x, 0.0, kick.z);
            caster.hurtMarked = true;
         }

         // Firing the last shot removes the cannon and starts the cooldown; otherwise clients get
         // the new shot count.
         if (cannon.shots <= 0) {
            CANNONS.remove(caster.getUUID());
            finish(cannon, true);
         } else {
            syncCannon(cannon);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Ends a cannon already removed from CANNONS. When cooldown is set, the skill mode goes on
    * cooldown and the instance is marked dirty; in every case clients get a packet with zero shots
    * and zero ticks, and the break sound plays at the caster's eyes.
    */
   private static void finish(MakerMagic.Cannon cannon, boolean cooldown) {
      if (cooldown) {
         cannon.instance.setCoolDown(cfg().Cannon.cooldown, cannon.mode);
         cannon.instance.markDirty();
      }

      MakerMagicFxPacket.tracking(
         cannon.caster,
         new MakerMagicFxPacket(
            5,
            cannon.element.ordinal(),
            cannon.caster.getId(),
            0,
            cannon.caster.position(),
            Vec3.ZERO,
            0,
            0.0F,
            cannon.seed
         )
      );
      Vec3 at = cannon.caster.getEyePosition();
      cannon.level.playSound(null, at.x, at.y, at.z, cannon.element.breakSound(), SoundSource.PLAYERS, 1.0F, 0.7F);
   }

   /**
    * Decides whether a shield may stop a projectile. Dead projectiles, shields, fishing hooks, and
    * anything riding or ridden are never blocked. Tensura projectiles follow blockSpells and all
    * others blockProjectiles. Near-still ones, with squared speed under 1.0E-4, are skipped.
    */
   private static boolean blockable(LivingEntity caster, Projectile projectile, NightmareMakerMagicConfig.Shield cfg) {
      if (projectile.isAlive() && !(projectile instanceof ShieldEntity) && !(projectile instanceof FishingHook) && !projectile.isPassenger() && !projectile.isVehicle()) {
         boolean spell = projectile instanceof TensuraProjectile;
         if (spell ? !cfg.blockSpells : !cfg.blockProjectiles) {
            return false;
         } else if (projectile.getDeltaMovement().lengthSqr() < 1.0E-4) {
            return false;
         } else {
            Entity owner = projectile.getOwner();
            // An ownerless projectile is blocked, the caster's own never is, and a living owner is
            // blocked only if not an ally; a non-living owner is always blocked.
            return owner == null || owner != caster && (!(owner instanceof LivingEntity livingOwner) || !ExplosionBlasts.ally(caster, livingOwner));
         }
      } else {
         return false;
      }
   }

   /**
    * Tests whether the segment from `from` to `to` meets a disc with the given centre, normal and
    * radius. When the ends lie on opposite sides of the plane, the crossing point is used;
    * otherwise the end point is used if it lies within slab of the plane. The point must then lie
    * within radius of the centre, measured in the plane.
    */
   private static boolean crosses(Vec3 from, Vec3 to, Vec3 center, Vec3 normal, double radius, double slab) {
      double fromSide = from.subtract(center).dot(normal);
      double toSide = to.subtract(center).dot(normal);
      Vec3 hit;
      if ((fromSide > 0.0) != (toSide > 0.0)) {
         // k is the fraction of the way to the plane; fromSide 0.6 and toSide -0.2 give k = 0.6 /
         // 0.8 = 0.75.
         double k = fromSide / (fromSide - toSide);
         hit = from.add(to.subtract(from).scale(k));
      } else {
         // No crossing happened this step, so only a projectile ending inside the slab thickness
         // around the plane counts.
         if (!(Math.abs(toSide) <= slab)) {
            return false;
         }

         hit = to;
      }

      Vec3 off = hit.subtract(center);
      // Removes the part of the offset along the normal, leaving the distance measured across the
      // disc's face.
      Vec3 flat = off.subtract(normal.scale(off.dot(normal)));
      return flat.lengthSqr() <= radius * radius;
   }

   /** True once the server that owns the level has stopped running. */
   private static boolean stale(ServerLevel level) {
      return !level.getServer().isRunning();
   }

   /**
    * Volleys run before lances, and cannons before shots. Because flight is at least 1 tick,
    * anything launched in this pass lands on a later tick.
    */
   public static void tickAll(MinecraftServer server) {
      tickVolleys(server);
      tickLances(server);
      tickShields(server);
      tickHammers(server);
      tickFloors(server);
      tickCannons(server);
      tickShots(server);
   }

   private static void tickVolleys(MinecraftServer server) {
      if (!VOLLEYS.isEmpty()) {
         NightmareMakerMagicConfig.Lance cfg = cfg().Lance;
         Iterator<MakerMagic.Volley> it = VOLLEYS.iterator();

         while (it.hasNext()) {
            MakerMagic.Volley volley = it.next();
            // Entries of a stopped server are removed; those of another running server are skipped.
            if (stale(volley.level)) {
               it.remove();
            } else if (volley.level.getServer() == server) {
               // A dead caster, or one that changed level, loses its unfired lances; lances
               // already in flight still land.
               if (!volley.caster.isAlive() || volley.caster.level() != volley.level) {
                  it.remove();
               } else {
                  fireVolley(volley, cfg);
                  if (volley.fired >= volley.total) {
                     it.remove();
                  }
               }
            }
         }
      }
   }

   /**
    * Resolves each lance whose landing tick has come. A still-valid target takes damage and the
    * element's secondary effect. Otherwise only a burst and a sound play at the traced end point.
    */
   private static void tickLances(MinecraftServer server) {
      if (!LANCES.isEmpty()) {
         Iterator<MakerMagic.Lance> it = LANCES.iterator();

         while (it.hasNext()) {
            MakerMagic.Lance lance = it.next();
            if (stale(lance.level())) {
               it.remove();
            } else if (lance.level().getServer() == server && lance.level().getGameTime() >= lance.lands()) {
               // The entry is removed before it is resolved, so a lance is applied at most once.
               it.remove();
               LivingEntity target = lance.target();
               if (target != null && target.isAlive() && target.level() == lance.level()) {
                  Vec3 at = target.getBoundingBox().getCenter();
                  hurt(target, lance.source(), lance.damage());
                  secondary(lance.element(), lance.caster(), target);
                  impact(lance.level(), lance.element(), at, 0.8F, target.getId() * 17L + lance.lands());
                  lance.level().playSound(null, at.x, at.y, at.z, lance.element().breakSound(), SoundSource.PLAYERS, 0.9F, 1.1F);
               } else {
                  Vec3 end = lance.end();
                  // With no target, the effect seed comes from the end position and landing tick.
                  impact(lance.level(), lance.element(), end, 0.6F, (long)(end.x * 977.0 + end.z * 31.0) + lance.lands());
                  lance.level().playSound(null, end.x, end.y, end.z, lance.element().breakSound(), SoundSource.PLAYERS, 0.7F, 1.3F);
               }
            }
         }
      }
   }

   /**
    * Removes expired shields and shields whose caster is dead, removed or in another level. Every
    * other shield discards each blockable projectile whose next step would cross its disc.
    */
   private static void tickShields(MinecraftServer server) {
      if (!SHIELDS.isEmpty()) {
         NightmareMakerMagicConfig.Shield cfg = cfg().Shield;
         // The disc radius is at least 0.3. Projectiles are searched in a cube padded 6 blocks
         // past it, which covers fast ones that start further out.
         double radius = Math.max(0.3, cfg.radius);
         Iterator<MakerMagic.Shield> it = SHIELDS.values().iterator();

         while (it.hasNext()) {
            MakerMagic.Shield shield = it.next();
            if (stale(shield.level())) {
               it.remove();
            } else if (shield.level().getServer() == server) {
               LivingEntity caster = shield.caster();
               long now = shield.level().getGameTime();
               if (now >= shield.until() || !caster.isAlive() || caster.isRemoved() || caster.level() != shield.level()) {
                  it.remove();
               } else {
                  Vec3 normal = caster.getLookAngle().normalize();
                  Vec3 center = shieldCenter(caster, cfg.distance);
                  AABB box = new AABB(center, center).inflate(radius + 6.0);

                  for (Projectile projectile : shield.level().getEntitiesOfClass(Projectile.class, box, p -> blockable(caster, p, cfg))) {
                     // The segment runs from the previous position to one velocity step past the
                     // current one, so a projectile about to pass through is caught a tick early.
                     Vec3 prev = new Vec3(projectile.xo, projectile.yo, projectile.zo);
                     Vec3 ahead = projectile.position().add(projectile.getDeltaMovement());
                     // The disc is widened and thickened by half the projectile's width, so large
                     // projectiles are caught at their edge rather than their centre.
                     if (crosses(prev, ahead, center, normal, radius + projectile.getBbWidth() * 0.5, 0.35 + projectile.getBbWidth() * 0.5)) {
                        Vec3 at = projectile.position();
                        Vec3 off = at.subtract(center);
                        // The burst is placed on the shield face by projecting the projectile
                        // position onto the disc plane.
                        at = center.add(off.subtract(normal.scale(off.dot(normal))));
                        projectile.discard();
                        impact(shield.level(), shield.element(), at, 0.9F, shield.seed() * 7L + now + projectile.getId());
                        shield.level().playSound(null, at.x, at.y, at.z, shield.element().breakSound(), SoundSource.PLAYERS, 1.0F, 1.2F);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Resolves each hammer whose landing tick has come: enemies inside a cylinder around the point
    * are hurt, given the element's secondary effect and knocked upward, and then the effects play.
    */
   private static void tickHammers(MinecraftServer server) {
      if (!HAMMERS.isEmpty()) {
         NightmareMakerMagicConfig.Hammer cfg = cfg().Hammer;
         Iterator<MakerMagic.Hammer> it = HAMMERS.iterator();

         while (it.hasNext()) {
            MakerMagic.Hammer hammer = it.next();
            if (stale(hammer.level())) {
               it.remove();
            } else if (hammer.level().getServer() == server && hammer.level().getGameTime() >= hammer.lands()) {
               it.remove();
               Vec3 point = hammer.point();
               double radius = Math.max(0.5, cfg.radius);
               // The search box is padded radius + 1 horizontally and 3 vertically; the exact
               // cylinder test below then trims it.
               AABB box = new AABB(point, point).inflate(radius + 1.0, 3.0, radius + 1.0);

               for (LivingEntity target : hammer.level().getEntitiesOfClass(LivingEntity.class, box, e -> enemy(hammer.caster(), e))) {
                  double dx = target.getX() - point.x;
                  double dz = target.getZ() - point.z;
                  double reach = radius + target.getBbWidth() * 0.5;
                  // A target counts if its horizontal distance is within radius plus half its
                  // width, its feet are no more than 3 above the point and its top is no more than
                  // 1.5 below it.
                  if (!(dx * dx + dz * dz > reach * reach) && !(target.getY() > point.y + 3.0) && !(target.getY() + target.getBbHeight() < point.y - 1.5)) {
                     hurt(target, hammer.source(), hammer.damage());
                     secondary(hammer.element(), hammer.caster(), target);
                     if (cfg.knockUp > 0.0 && target.isAlive() && !target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                        // Lift is scaled by 1 minus knockback resistance, floored at 0; knockUp
                        // 0.8 with resistance 0.25 gives 0.6.
                        double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                        target.push(0.0, cfg.knockUp * resist, 0.0);
                        target.hurtMarked = true;
                     }
                  }
               }

               // The burst scales with the radius and sits 0.3 above the point.
               impact(hammer.level(), hammer.element(), point.add(0.0, 0.3, 0.0), (float)radius * 0.6F, hammer.seed());
               hammer.level().playSound(null, point.x, point.y, point.z, hammer.element().heavySound(), SoundSource.PLAYERS, 2.0F, 0.6F);
               hammer.level().playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 0.8F);
            }
         }
      }
   }

   /**
    * Floors end at their until tick or when their caster dies; live ones affect enemies in a short
    * cylinder on a fixed tick rhythm counted from their start.
    */
   private static void tickFloors(MinecraftServer server) {
      if (!FLOORS.isEmpty()) {
         NightmareMakerMagicConfig.Floor cfg = cfg().Floor;
         Iterator<MakerMagic.Floor> it = FLOORS.iterator();

         while (it.hasNext()) {
            MakerMagic.Floor floor = it.next();
            if (stale(floor.level())) {
               it.remove();
            } else if (floor.level().getServer() == server) {
               long now = floor.level().getGameTime();
               if (now >= floor.until() || !floor.caster().isAlive()) {
                  it.remove();
               } else {
                  long age = now - floor.start();
                  // The floor only acts every 10 ticks.
                  if (age % 10L == 0L) {
                     // Pulses happen only on ticks that are both 10-tick action ticks and
                     // multiples of pulse; a pulse of 25 therefore falls at ages 50, 100 and so
                     // on. Age 0 never pulses.
                     int pulse = Math.max(1, cfg.pulseTicks);
                     boolean pulsing = age > 0L && age % pulse == 0L;
                     Vec3 center = floor.center();
                     double radius = Math.max(0.5, cfg.radius);
                     // The cylinder is radius plus half the target's width across, from 1 below
                     // the centre to 2.5 above it.
                     AABB box = new AABB(center, center).inflate(radius + 1.0, 3.0, radius + 1.0);

                     for (LivingEntity target : floor.level().getEntitiesOfClass(LivingEntity.class, box, e -> enemy(floor.caster(), e))) {
                        double dx = target.getX() - center.x;
                        double dz = target.getZ() - center.z;
                        double reach = radius + target.getBbWidth() * 0.5;
                        if (dx * dx + dz * dz > reach * reach) {
                           continue;
                        }

                        if (target.getY() > center.y + 2.5 || target.getY() + target.getBbHeight() < center.y - 1.0) {
                           continue;
                        }

                        // Slowness lasts 30 ticks while the floor acts every 10, so a target
                        // standing on the floor keeps it; a negative amplifier turns it off.
                        if (cfg.slownessAmplifier >= 0) {
                           target.addEffect(
                              new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, cfg.slownessAmplifier, false, true, true), floor.caster()
                           );
                        }

                        // Ice slides and freezes targets on every action tick, and never applies
                        // secondary. Other elements apply secondary only on pulses.
                        if (floor.element() == MakeElement.ICE) {
                           slip(target, cfg.slideStrength);
                           freeze(target, cfg.iceFreezeTicks);
                        } else if (pulsing) {
                           secondary(floor.element(), floor.caster(), target);
                        }

                        // Pulse damage is a flat config value, not the caster's damage, and a
                        // value of 0 or less turns it off.
                        if (pulsing && cfg.pulseDamage > 0.0F) {
                           hurt(target, floor.source(), cfg.pulseDamage);
                        }
                     }

                     // The 40-tick check sits inside the 10-tick branch, so the ambient sound
                     // plays at ages 0, 40, 80 and so on.
                     if (age % 40L == 0L) {
                        floor.level().playSound(null, center.x, center.y, center.z, floor.element().formSound(), SoundSource.PLAYERS, 0.8F, 0.6F);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Pushes a grounded target along its own horizontal motion, scaled by strength and by 1 minus
    * knockback resistance. Airborne targets, tagged entities and a strength of 0 or less are left
    * alone.
    */
   private static void slip(LivingEntity target, double strength) {
      if (!(strength <= 0.0) && target.onGround() && !target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
         Vec3 vel = target.getDeltaMovement();
         Vec3 flat = new Vec3(vel.x, 0.0, vel.z);
         // A nearly still target has no direction to slide in, so a random horizontal one is
         // picked.
         if (flat.lengthSqr() < 0.001) {
            double ang = target.getRandom().nextDouble() * (float) (Math.PI * 2);
            flat = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
         }

         double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
         Vec3 push = flat.normalize().scale(strength * resist);
         target.push(push.x, 0.0, push.z);
         target.hurtMarked = true;
      }
   }

   /**
    * First ends cannons whose caster is gone or whose time is up, with cooldown. Then every
    * remaining non-player gunner fires once 20 ticks have passed since its last shot.
    */
   private static void tickCannons(MinecraftServer server) {
      if (!CANNONS.isEmpty()) {
         Iterator<MakerMagic.Cannon> it = CANNONS.values().iterator();

         while (it.hasNext()) {
            MakerMagic.Cannon cannon = it.next();
            if (stale(cannon.level)) {
               it.remove();
            } else if (cannon.level.getServer() == server) {
               LivingEntity caster = cannon.caster;
               if (!caster.isAlive() || caster.isRemoved() || caster.level() != cannon.level || cannon.level.getGameTime() >= cannon.until) {
                  it.remove();
                  finish(cannon, true);
               }
            }
         }

         if (!CANNONS.isEmpty()) {
            // Gunners are gathered first because fireCannon can remove entries from CANNONS, which
            // would break an iteration over its values.
            List<LivingEntity> gunners = new ArrayList<>();

            for (MakerMagic.Cannon cannon : CANNONS.values()) {
               if (cannon.level.getServer() == server && !(cannon.caster instanceof Player) && cannon.level.getGameTime() - cannon.lastShot >= 20L) {
                  gunners.add(cannon.caster);
               }
            }

            for (LivingEntity gunner : gunners) {
               fireCannon(gunner);
            }
         }
      }
   }

   /**
    * Resolves each shot whose landing tick has come by dealing damage and the element's secondary
    * effect to enemies in the blast, then playing the explosion.
    */
   private static void tickShots(MinecraftServer server) {
      if (!SHOTS.isEmpty()) {
         Iterator<MakerMagic.Shot> it = SHOTS.iterator();

         while (it.hasNext()) {
            MakerMagic.Shot shot = it.next();
            if (stale(shot.level())) {
               it.remove();
            } else if (shot.level().getServer() == server && shot.level().getGameTime() >= shot.lands()) {
               it.remove();
               // The blast radius is at least 0.2, and the search box reaches 2 blocks past it.
               double blast = Math.max(0.2, cfg().Cannon.blastRadius);
               Vec3 end = shot.end();
               LivingEntity direct = shot.target();
               // A still-valid direct target moves the blast centre to its current box centre, so
               // the blast follows a target that moved during flight.
               if (direct != null && direct.isAlive() && direct.level() == shot.level()) {
                  end = direct.getBoundingBox().getCenter();
               }

               AABB box = new AABB(end, end).inflate(blast + 2.0);

               for (LivingEntity target : shot.level().getEntitiesOfClass(LivingEntity.class, box, e -> enemy(shot.caster(), e))) {
                  // The direct target is always hit, even if ExplosionBlasts.inside would leave it
                  // out.
                  boolean inside = target == direct || ExplosionBlasts.inside(target, end, blast);
                  if (inside) {
                     hurt(target, shot.source(), shot.damage());
                     secondary(shot.element(), shot.caster(), target);
                  }
               }

               impact(shot.level(), shot.element(), end, (float)blast * 1.1F, shot.seed());
               shot.level().playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 1.1F);
               shot.level().playSound(null, end.x, end.y, end.z, shot.element().heavySound(), SoundSource.PLAYERS, 1.0F, 0.9F);
            }
         }
      }
   }

   /**
    * Per-caster cannon state; only shots and lastShot change after creation.
    */
   private static final class Cannon {
      final ServerLevel level;
      final LivingEntity caster;
      final ManasSkillInstance instance;
      final int mode;
      final MakeElement element;
      final DamageSource source;
      final float damage;
      final long until;
      final long seed;
      /**
       * Shots left; fireCannon ends the cannon when this reaches 0.
       */
      int shots;
      // Far in the past, yet small enough that "now - lastShot" cannot overflow.
      long lastShot = -4611686018427387904L;

      Cannon(
         ServerLevel level,
         LivingEntity caster,
         ManasSkillInstance instance,
         int mode,
         MakeElement element,
         DamageSource source,
         float damage,
         long until,
         int shots,
         long seed
      ) {
         this.level = level;
         this.caster = caster;
         this.instance = instance;
         this.mode = mode;
         this.element = element;
         this.source = source;
         this.damage = damage;
         this.until = until;
         this.shots = shots;
         this.seed = seed;
      }
   }

   /**
    * An active floor; start anchors its action rhythm and until is the tick it expires.
    */
   private record Floor(
      ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, Vec3 center, long start, long until
   ) {
   }

   /**
    * A pending hammer strike that resolves at point on the lands tick.
    */
   private record Hammer(
      ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, Vec3 point, long lands, float damage, long seed
   ) {
   }

   /**
    * A lance in flight. target is null when the trace hit no enemy, and end is where the trace
    * stopped.
    */
   private record Lance(
      ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, @Nullable LivingEntity target, long lands, float damage, Vec3 end
   ) {
   }

   /**
    * Result of trace: where the path stops, and the nearest enemy hit, or null.
    */
   private record Path(Vec3 end, @Nullable LivingEntity hit) {
   }

   /**
    * An active shield; until is the first tick it no longer counts.
    */
   private record Shield(ServerLevel level, LivingEntity caster, MakeElement element, long until, long seed) {
   }

   /**
    * A cannon shot in flight. end is the traced stop point, used unless the direct target is still
    * valid at landing.
    */
   private record Shot(
      ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, @Nullable LivingEntity target, Vec3 end, long lands, float damage, long seed
   ) {
   }

   /**
    * A lance volley in progress; total is at least 1, and seed is shared by every lance of the
    * volley.
    */
   private static final class Volley {
      final ServerLevel level;
      final LivingEntity caster;
      final MakeElement element;
      final DamageSource source;
      final float damage;
      final int total;
      final long seed;
      /**
       * fired counts lances launched so far; next is the earliest game tick the following lance
       * may fire.
       */
      int fired;
      long next;

      Volley(ServerLevel level, LivingEntity caster, MakeElement element, DamageSource source, float damage, int total, long seed) {
         this.level = level;
         this.caster = caster;
         this.element = element;
         this.source = source;
         this.damage = damage;
         this.total = total;
         this.seed = seed;
      }
   }
}
