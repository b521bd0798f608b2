/*
 * Holds the server-side state and per-tick logic for the blood abilities. These are charge
 * counters, a short-lived "scaled" marker, shells that absorb a hit and later release it as an
 * area blast, paired slicing discs, delayed droplet novas that seek enemies, and meteors that land
 * after a delay and may leave a slowing, bleeding pool. Static maps keyed by entity UUID and plain
 * lists hold every pending effect. The start methods add entries and send effect packets, and
 * tickAll advances each collection once per server tick, skipping entries whose level belongs to a
 * different server. Shell, nova and meteor ticks first pull finished entries out of their
 * collection and only resolve them after the iteration ends.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;
import com.github.ixrotro.trnightmare.network.play2client.BloodTechniqueFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public final class BloodTechnique {
   /**
    * Charge count per entity, paired with the game time it expires at; expired entries are only
    * removed when charges() next reads them.
    */
   private static final Map<UUID, BloodTechnique.Charges> CHARGES = new HashMap<>();
   /**
    * Game time of the last markScaled call per entity; scaled() treats it as active for two ticks
    * afterwards.
    */
   private static final Map<UUID, Long> SCALED = new HashMap<>();
   /**
    * At most one shell per entity; startShell overwrites an existing one without releasing it.
    */
   private static final Map<UUID, BloodTechnique.Shell> SHELLS = new HashMap<>();
   /**
    * At most one pending nova per caster; startNova detonates any nova it replaces.
    */
   private static final Map<UUID, BloodTechnique.Nova> NOVAS = new HashMap<>();
   /**
    * Entities whose flag bits and charge count are mirrored to clients by tickTracked.
    */
   private static final Map<UUID, BloodTechnique.Tracked> TRACKED = new HashMap<>();
   private static final List<BloodTechnique.Disc> DISCS = new ArrayList<>();
   private static final List<BloodTechnique.Meteor> METEORS = new ArrayList<>();
   private static final List<BloodTechnique.Pool> POOLS = new ArrayList<>();

   private BloodTechnique() {
   }

   private static NightmareBloodTechniqueConfig cfg() {
      return NightmareBloodTechniqueConfig.get();
   }

   public static boolean enemy(LivingEntity caster, LivingEntity other) {
      return ExplosionBlasts.enemy(caster, other);
   }

   public static boolean hurt(LivingEntity target, DamageSource source, float damage) {
      return SplitMagicDamage.hurt(target, source, damage, true);
   }

   /**
    * Sets bleeding for seconds * 20 ticks but keeps the current amplifier, so reapplying refreshes
    * the duration without changing the level. For example, 3 seconds on a target already bleeding
    * at amplifier 1 gives 60 ticks at amplifier 1, and a fresh target gets amplifier 0.
    */
   public static void bleed(LivingEntity target, LivingEntity caster, int seconds) {
      if (seconds <= 0 || !target.isAlive()) {
         return;
      }

      MobEffectInstance current = target.getEffect(NightmareMobEffects.BLEEDING);
      int amplifier = current == null ? 0 : current.getAmplifier();
      target.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING, seconds * 20, amplifier, false, true, true), caster);
   }

   /**
    * The horizontal push points away from the given point and is scaled by one minus knockback
    * resistance, floored at 0. The vertical lift is 0.35 of the same scaled strength. For example,
    * strength 2 against 0.5 resistance gives a horizontal push of 1.0 and a lift of 0.35, while
    * full resistance gives no push.
    */
   public static void pushAway(LivingEntity target, Vec3 from, double strength) {
      if (strength <= 0.0 || !target.isAlive() || target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
         return;
      }

      Vec3 flat = target.position().subtract(from).multiply(1.0, 0.0, 1.0);
      // A target standing directly above or below the point would give a zero vector, so the push
      // falls back to the +x direction instead of normalizing zero.
      if (flat.lengthSqr() < 0.0001) {
         flat = new Vec3(1.0, 0.0, 0.0);
      }

      double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
      Vec3 push = flat.normalize().scale(strength * resist);
      target.push(push.x, 0.35 * strength * resist, push.z);
      // Marks the velocity change so the server sends it to clients this tick.
      target.hurtMarked = true;
   }

   /**
    * Casts a ray from up blocks above the point to down blocks below it, hitting block colliders
    * and ignoring fluids. It returns the first surface hit, or the unchanged point when nothing is
    * hit.
    */
   public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
      Vec3 from = at.add(0.0, up, 0.0);
      BlockHitResult hit = level.clip(new ClipContext(
         from, at.add(0.0, -down, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()
      ));
      return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
   }

   /**
    * 60% of the bounding box height above the feet, used as the origin and centre of most effects.
    */
   public static Vec3 chest(LivingEntity entity) {
      return entity.position().add(0.0, entity.getBbHeight() * 0.6, 0.0);
   }

   public static void fx(ServerLevel level, Vec3 at, BloodTechniqueFxPacket packet) {
      BloodTechniqueFxPacket.send(level, at, packet);
   }

   /**
    * Packet type 1 with no entity ids and an 18-tick duration, centred on a single point.
    */
   public static void burst(ServerLevel level, Vec3 at, float radius, long seed) {
      fx(level, at, new BloodTechniqueFxPacket(1, -1, -1, at, at, 18, radius, seed));
   }

   /**
    * Adds an entry only when none exists, so a tracked entity keeps the values it last sent.
    */
   public static void track(LivingEntity entity) {
      TRACKED.computeIfAbsent(entity.getUUID(), id -> new BloodTechnique.Tracked(entity));
   }

   /**
    * Returns 0, and drops the entry, once game time reaches the expiry time.
    */
   public static int charges(LivingEntity entity) {
      BloodTechnique.Charges charges = CHARGES.get(entity.getUUID());
      if (charges == null) {
         return 0;
      }

      if (charges.expires() <= entity.level().getGameTime()) {
         CHARGES.remove(entity.getUUID());
         return 0;
      }

      return charges.count();
   }

   /**
    * Adds one charge, capped at max (at least 1), and restarts the expiry timer from now. For
    * example, with max 3 and 3 live charges the count stays 3 but the timer is refreshed; an
    * expired stack restarts at 1.
    */
   public static int addCharge(LivingEntity entity, int max, int ticks) {
      int count = Math.min(Math.max(1, max), charges(entity) + 1);
      CHARGES.put(entity.getUUID(), new BloodTechnique.Charges(count, entity.level().getGameTime() + Math.max(1, ticks)));
      track(entity);
      return count;
   }

   /**
    * Returns the live count, which is 0 if expired, and clears the entry either way.
    */
   public static int consumeCharges(LivingEntity entity) {
      int count = charges(entity);
      CHARGES.remove(entity.getUUID());
      return count;
   }

   public static void markScaled(LivingEntity entity) {
      SCALED.put(entity.getUUID(), entity.level().getGameTime());
      track(entity);
   }

   public static void clearScaled(LivingEntity entity) {
      SCALED.remove(entity.getUUID());
   }

   /**
    * True on the tick of marking and the next two ticks. For example, an entity marked at time 100
    * reads as scaled through 102, so it must be marked again to stay scaled.
    */
   public static boolean scaled(LivingEntity entity) {
      Long seen = SCALED.get(entity.getUUID());
      return seen != null && entity.level().getGameTime() - seen <= 2L;
   }

   public static boolean shelled(LivingEntity entity) {
      return SHELLS.containsKey(entity.getUUID());
   }

   /**
    * The shell ends at now + ticks, with ticks at least 1. A shell it replaces loses its stored
    * damage without any release.
    */
   public static void startShell(ServerLevel level, LivingEntity entity, DamageSource source, int ticks) {
      SHELLS.put(entity.getUUID(), new BloodTechnique.Shell(level, entity, source, level.getGameTime() + Math.max(1, ticks)));
      track(entity);
   }

   /**
    * Returning true means the shell took the hit. Hits are passed through while BloodCost is
    * paying, and for blood drain with no source entity. Once a shell has absorbed, it keeps adding
    * only hits from the same attacker in the same game tick. Otherwise, the first hit must exceed
    * absorbThreshold.
    */
   public static boolean absorb(LivingEntity victim, DamageSource source, float amount) {
      BloodTechnique.Shell shell = SHELLS.get(victim.getUUID());
      if (shell == null || BloodCost.paying()) {
         return false;
      }

      if (source.is(TensuraDamageTypes.BLOOD_DRAIN) && source.getEntity() == null) {
         return false;
      }

      if (shell.absorbed) {
         if (shell.absorbedAt != shell.level.getGameTime() || source.getEntity() == null || source.getEntity() != shell.absorbedFrom) {
            return false;
         }

         shell.stored += Math.max(0.0F, amount);
         return true;
      }

      // Reached only before the first absorption; hits at or below the threshold pass through and
      // leave the shell ready for a larger one.
      if (amount <= cfg().Coagulate.absorbThreshold) {
         return false;
      }

      shell.absorbed = true;
      shell.stored = amount;
      shell.absorbedAt = shell.level.getGameTime();
      shell.absorbedFrom = source.getEntity();
      Vec3 at = chest(victim);
      // Packet type 10, sized 1 + amount / 80 and capped at 3; for example, a 120 hit gives size
      // 2.5.
      fx(
         shell.level,
         at,
         new BloodTechniqueFxPacket(
            10,
            victim.getId(),
            -1,
            at,
            at,
            14,
            Math.min(3.0F, 1.0F + amount / 80.0F),
            shell.level.getGameTime() * 7L + victim.getId()
         )
      );
      shell.level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.2F, 0.6F);
      shell.level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_HIT, SoundSource.PLAYERS, 1.4F, 0.5F);
      return true;
   }

   /**
    * Ends a shell early and releases it; returns false when the entity has no shell.
    */
   public static boolean releaseShell(LivingEntity entity) {
      BloodTechnique.Shell shell = SHELLS.remove(entity.getUUID());
      if (shell == null) {
         return false;
      }

      release(shell);
      return true;
   }

   /**
    * Does nothing if the caster died or changed level. The damage is min(releaseCap, stored *
    * releaseMultiplier); for example, stored 40, multiplier 1.5 and cap 50 give 50. Enemies are
    * gathered in a box one block wider than the radius, then filtered by ExplosionBlasts.inside.
    * With nothing stored, only the shatter effect plays, with size 2 and flag 0.
    */
   private static void release(BloodTechnique.Shell shell) {
      NightmareBloodTechniqueConfig.Coagulate c = cfg().Coagulate;
      LivingEntity caster = shell.entity;
      if (!caster.isAlive() || caster.level() != shell.level) {
         return;
      }

      Vec3 center = chest(caster);
      // The radius has a floor of 0.5, so a zero or negative config value still gives a small
      // blast.
      double radius = Math.max(0.5, c.releaseRadius);
      float damage = shell.stored > 0.0F ? (float)Math.min(c.releaseCap, shell.stored * c.releaseMultiplier) : 0.0F;
      if (damage > 0.0F) {
         for (LivingEntity target : shell.level
            .getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius + 1.0), e -> enemy(caster, e))) {
            if (!ExplosionBlasts.inside(target, center, radius)) {
               continue;
            }

            hurt(target, shell.source, damage);
            pushAway(target, center, c.knockback);
         }
      }

      fx(
         shell.level,
         center,
         new BloodTechniqueFxPacket(
            9,
            caster.getId(),
            damage > 0.0F ? 1 : 0,
            center,
            center,
            24,
            (float)(damage > 0.0F ? radius : 2.0),
            shell.level.getGameTime() * 13L + caster.getId()
         )
      );
      shell.level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
      if (damage > 0.0F) {
         shell.level
            .playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 0.8F);
         shell.level.playSound(
            null, center.x, center.y, center.z, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 1.6F, 0.5F
         );
      }
   }

   /**
    * Spawns two mirrored discs, sign -1 and +1, sharing the launch origin, direction and start
    * time. Each sends a type 2 packet carrying the forward direction scaled by width (at least
    * 0.1), a flight time of at least 4 ticks, and the seed offset by sign.
    */
   public static void launchDiscs(ServerLevel level, LivingEntity caster, DamageSource source, long seed) {
      NightmareBloodTechniqueConfig.SlicingExorcism c = cfg().SlicingExorcism;
      Vec3 origin = chest(caster);
      Vec3 forward = caster.getLookAngle().normalize();
      long now = level.getGameTime();
      int flight = Math.max(4, c.flightTicks);

      for (int sign = -1; sign <= 1; sign += 2) {
         DISCS.add(new BloodTechnique.Disc(level, caster, source, origin, forward, sign, now));
         fx(
            level,
            origin,
            new BloodTechniqueFxPacket(2, caster.getId(), sign, origin, forward.scale(Math.max(0.1, c.width)), flight, (float)c.distance, seed * 31L + sign)
         );
      }
   }

   public static boolean hasNova(LivingEntity caster) {
      return NOVAS.containsKey(caster.getUUID());
   }

   /**
    * Droplet points come from BloodTechniqueFxPacket.novaPoints with the same seed sent to clients
    * in the packet. The burst is due fuse ticks from now, with a fuse of at least 1. Any nova this
    * one replaces detonates at once. The visual lasts fuse + 40 ticks.
    */
   public static void startNova(ServerLevel level, LivingEntity caster, DamageSource source, long seed) {
      NightmareBloodTechniqueConfig.Supernova c = cfg().Supernova;
      Vec3 center = chest(caster);
      int count = Math.max(1, c.droplets);
      Vec3[] points = BloodTechniqueFxPacket.novaPoints(center, c.radius, count, seed);
      int fuse = Math.max(1, c.fuseTicks);
      BloodTechnique.Nova old = NOVAS.put(
         caster.getUUID(), new BloodTechnique.Nova(level, caster, source, center, points, level.getGameTime() + fuse, seed)
      );
      if (old != null) {
         detonate(old);
      }

      fx(level, center, new BloodTechniqueFxPacket(3, caster.getId(), count, center, center, fuse + 40, (float)c.radius, seed));
   }

   /**
    * Detonates immediately instead of waiting for the fuse; returns false when the caster has no
    * pending nova.
    */
   public static boolean detonateNova(LivingEntity caster) {
      BloodTechnique.Nova nova = NOVAS.remove(caster.getUUID());
      if (nova == null) {
         return false;
      }

      detonate(nova);
      return true;
   }

   /**
    * Each droplet separately picks the nearest enemy within seekRange of its own point. Several
    * droplets can therefore strike the same target, and each deals full damage. Bleeding is
    * applied only when hurt reports that the damage landed.
    */
   private static void detonate(BloodTechnique.Nova nova) {
      NightmareBloodTechniqueConfig.Supernova c = cfg().Supernova;
      LivingEntity caster = nova.caster();
      ServerLevel level = nova.level();
      fx(level, nova.center(), new BloodTechniqueFxPacket(4, caster.getId(), nova.points().length, nova.center(), nova.center(), 12, (float)c.radius, nova.seed()));
      double range = Math.max(0.5, c.seekRange);

      for (int i = 0; i < nova.points().length; i++) {
         Vec3 point = nova.points()[i];
         LivingEntity best = nearestEnemy(level, caster, point, range);
         if (best == null) {
            continue;
         }

         Vec3 hit = best.getBoundingBox().getCenter();
         Vec3 dir = hit.subtract(point);
         // The drawn line runs 1.2 blocks past the target's centre along the droplet's direction,
         // unless the point already sits at the centre.
         Vec3 end = dir.lengthSqr() < 0.0001 ? hit : hit.add(dir.normalize().scale(1.2));
         if (hurt(best, nova.source(), c.damage)) {
            bleed(best, caster, c.bleedSeconds);
         }

         fx(level, point, new BloodTechniqueFxPacket(5, caster.getId(), best.getId(), point, end, 10, 1.0F, nova.seed() * 17L + i));
      }

      level.playSound(null, nova.center().x, nova.center().y, nova.center().z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.9F, 1.6F);
      level.playSound(
         null, nova.center().x, nova.center().y, nova.center().z, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 1.5F, 0.6F
      );
   }

   /**
    * The fall starts in the sky 12 blocks behind the impact, along the flattened look direction,
    * and 34 blocks up. Looking straight up or down leaves no horizontal direction, so +z is used.
    * Landing is due fall ticks from now, with fall at least 4.
    */
   public static void startMeteor(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 impact, long seed) {
      NightmareBloodTechniqueConfig.BloodMeteorite c = cfg().BloodMeteorite;
      int fall = Math.max(4, c.fallTicks);
      Vec3 look = caster.getLookAngle();
      Vec3 flat = new Vec3(look.x, 0.0, look.z);
      flat = flat.lengthSqr() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
      Vec3 sky = impact.add(flat.scale(-12.0)).add(0.0, 34.0, 0.0);
      METEORS.add(new BloodTechnique.Meteor(level, caster, source, impact, level.getGameTime() + fall, seed));
      fx(level, impact, new BloodTechniqueFxPacket(6, caster.getId(), -1, sky, impact, fall, (float)c.radius, seed));
   }

   /**
    * tickTracked runs first, so flag changes caused by shells ending later in the same tick are
    * sent on the next tick.
    */
   public static void tickAll(MinecraftServer server) {
      tickTracked(server);
      tickShells(server);
      tickDiscs(server);
      tickNovas(server);
      tickMeteors(server);
      tickPools(server);
   }

   /**
    * Bit 1 means scaled, bit 2 means a shell exists, and bit 4 means that shell has absorbed; for
    * example, a scaled entity with an absorbing shell gives 7.
    */
   private static int bits(LivingEntity entity) {
      int bits = 0;
      if (scaled(entity)) {
         bits |= 1;
      }

      BloodTechnique.Shell shell = SHELLS.get(entity.getUUID());
      if (shell != null) {
         bits |= 2;
         if (shell.absorbed) {
            bits |= 4;
         }
      }

      return bits;
   }

   /**
    * Each entry starts with bits and charges at -1, so its first pass always sends state. For dead
    * or removed entities, zeros are sent only if something non-zero was last sent, and charges and
    * the scaled mark are dropped; shells are left to tickShells.
    */
   private static void tickTracked(MinecraftServer server) {
      if (TRACKED.isEmpty()) {
         return;
      }

      Iterator<BloodTechnique.Tracked> it = TRACKED.values().iterator();

      while (it.hasNext()) {
         BloodTechnique.Tracked tracked = it.next();
         LivingEntity entity = tracked.entity;
         if (entity.level().getServer() != server) {
            continue;
         }

         if (entity.isRemoved() || !entity.isAlive()) {
            if (tracked.bits > 0 || tracked.charges > 0) {
               BloodTechniqueFxPacket.state(entity, 0, 0);
            }

            CHARGES.remove(entity.getUUID());
            SCALED.remove(entity.getUUID());
            it.remove();
            continue;
         }

         int bits = bits(entity);
         int charges = charges(entity);
         long now = entity.level().getGameTime();
         // Sends on any change, and also every 10 game ticks while anything is active, so clients
         // that missed a packet catch up.
         if (bits != tracked.bits || charges != tracked.charges || (bits != 0 || charges != 0) && now % 10L == 0L) {
            BloodTechniqueFxPacket.state(entity, bits, charges);
         }

         tracked.bits = bits;
         tracked.charges = charges;
         // An entry is dropped only after a zero state has been recorded, and track re-adds it the
         // next time state is set.
         if (bits == 0 && charges == 0) {
            it.remove();
         }
      }
   }

   /**
    * Shells of dead, removed or relocated entities are dropped silently, without any release.
    * Expired shells are released only after the iteration.
    */
   private static void tickShells(MinecraftServer server) {
      if (SHELLS.isEmpty()) {
         return;
      }

      List<BloodTechnique.Shell> ending = new ArrayList<>();
      Iterator<BloodTechnique.Shell> it = SHELLS.values().iterator();

      while (it.hasNext()) {
         BloodTechnique.Shell shell = it.next();
         if (shell.level.getServer() != server) {
            continue;
         }

         LivingEntity entity = shell.entity;
         if (entity.isRemoved() || !entity.isAlive() || entity.level() != shell.level) {
            it.remove();
            continue;
         }

         if (shell.level.getGameTime() >= shell.until) {
            it.remove();
            ending.add(shell);
         }
      }

      for (BloodTechnique.Shell shell : ending) {
         release(shell);
      }
   }

   /**
    * A disc is removed once age exceeds flight, so it acts on ages 0 through flight.
    */
   private static void tickDiscs(MinecraftServer server) {
      if (DISCS.isEmpty()) {
         return;
      }

      NightmareBloodTechniqueConfig.SlicingExorcism c = cfg().SlicingExorcism;
      int flight = Math.max(4, c.flightTicks);
      double radius = Math.max(0.2, c.hitRadius);
      Iterator<BloodTechnique.Disc> it = DISCS.iterator();

      while (it.hasNext()) {
         BloodTechnique.Disc disc = it.next();
         if (disc.level.getServer() != server) {
            continue;
         }

         LivingEntity caster = disc.caster;
         long now = disc.level.getGameTime();
         long age = now - disc.start;
         if (!caster.isAlive() || caster.level() != disc.level || age > flight) {
            it.remove();
            continue;
         }

         // Progress along the path; for example, with flight 10, age 0 gives 0.1 and age 9 gives
         // 1.0. The path is recomputed from the caster's current chest, so it follows a moving
         // caster.
         float s = (age + 1.0F) / flight;
         Vec3 pos = BloodTechniqueFxPacket.discPoint(disc.origin, chest(caster), disc.forward, disc.sign, c.distance, c.width, s);

         for (LivingEntity target : disc.level
            .getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(radius + 1.0), e -> enemy(caster, e))) {
            // Keeps only targets whose bounding box, grown by the hit radius, contains the disc
            // point.
            if (target.getBoundingBox().inflate(radius).distanceToSqr(pos) > 0.0) {
               continue;
            }

            // Per-target entry holding hit count and the age of the last hit. The very negative
            // starting age makes the first spacing check pass.
            int[] hit = disc.hits.computeIfAbsent(target.getId(), id -> new int[]{0, -1073741824});
            // Caps hits per target and spaces them apart; for example, with rehitTicks 5, a hit at
            // age 3 allows the next hit at age 8 at the earliest.
            if (hit[0] >= Math.max(1, c.maxHitsPerTarget) || age - hit[1] < Math.max(1, c.rehitTicks)) {
               continue;
            }

            hit[0]++;
            hit[1] = (int)age;
            if (hurt(target, disc.source, c.damage)) {
               bleed(target, caster, c.bleedSeconds);
            }

            Vec3 at = target.getBoundingBox().getCenter();
            burst(disc.level, at, 0.9F, now * 31L + target.getId());
            disc.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.4F);
         }

         if (age % 6L == 0L) {
            disc.level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.5F, 1.7F);
         }
      }
   }

   /**
    * A nova whose caster died or changed level is dropped without detonating.
    */
   private static void tickNovas(MinecraftServer server) {
      if (NOVAS.isEmpty()) {
         return;
      }

      List<BloodTechnique.Nova> ready = new ArrayList<>();
      Iterator<BloodTechnique.Nova> it = NOVAS.values().iterator();

      while (it.hasNext()) {
         BloodTechnique.Nova nova = it.next();
         if (nova.level().getServer() != server) {
            continue;
         }

         if (!nova.caster().isAlive() || nova.caster().level() != nova.level()) {
            it.remove();
            continue;
         }

         if (nova.level().getGameTime() >= nova.burstAt()) {
            it.remove();
            ready.add(nova);
         }
      }

      for (BloodTechnique.Nova nova : ready) {
         detonate(nova);
      }
   }

   /**
    * The warning sound plays only on the tick exactly 10 ticks before landing; the meteor lands
    * once the remaining time reaches zero.
    */
   private static void tickMeteors(MinecraftServer server) {
      if (METEORS.isEmpty()) {
         return;
      }

      NightmareBloodTechniqueConfig.BloodMeteorite c = cfg().BloodMeteorite;
      List<BloodTechnique.Meteor> landed = new ArrayList<>();
      Iterator<BloodTechnique.Meteor> it = METEORS.iterator();

      while (it.hasNext()) {
         BloodTechnique.Meteor meteor = it.next();
         if (meteor.level().getServer() != server) {
            continue;
         }

         long left = meteor.lands() - meteor.level().getGameTime();
         if (left == 10L) {
            Vec3 p = meteor.impact();
            meteor.level()
               .playSound(null, p.x, p.y, p.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.4F);
         }

         if (left <= 0L) {
            it.remove();
            landed.add(meteor);
         }
      }

      for (BloodTechnique.Meteor meteor : landed) {
         land(meteor, c);
      }
   }

   /**
    * Damage and knockback use a centre half a block above the impact point, with a radius floor of
    * 0.5. A pool is left only when both poolSeconds and poolRadius are positive; for example, 5
    * seconds gives a 100-tick pool.
    */
   private static void land(BloodTechnique.Meteor meteor, NightmareBloodTechniqueConfig.BloodMeteorite c) {
      ServerLevel level = meteor.level();
      LivingEntity caster = meteor.caster();
      Vec3 impact = meteor.impact();
      Vec3 center = impact.add(0.0, 0.5, 0.0);
      double radius = Math.max(0.5, c.radius);

      for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius + 1.0), e -> enemy(caster, e))) {
         if (!ExplosionBlasts.inside(target, center, radius)) {
            continue;
         }

         hurt(target, meteor.source(), c.damage);
         pushAway(target, center, c.knockback);
      }

      fx(level, impact, new BloodTechniqueFxPacket(7, caster.getId(), -1, impact, impact, 30, (float)radius, meteor.seed()));
      level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.6F);
      level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 2.5F, 0.4F);
      level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5F, 0.5F);
      int ticks = Math.max(0, c.poolSeconds) * 20;
      if (ticks > 0 && c.poolRadius > 0.0) {
         POOLS.add(new BloodTechnique.Pool(level, caster, impact, level.getGameTime() + ticks, c.poolRadius));
         fx(level, impact, new BloodTechniqueFxPacket(8, caster.getId(), -1, impact, impact, ticks, (float)c.poolRadius, meteor.seed() * 3L + 1L));
      }
   }

   /**
    * Pools act only on game ticks divisible by 10. The 30-tick slowness outlasts that interval, so
    * it stays continuous while a target remains inside.
    */
   private static void tickPools(MinecraftServer server) {
      if (POOLS.isEmpty()) {
         return;
      }

      NightmareBloodTechniqueConfig.BloodMeteorite c = cfg().BloodMeteorite;
      Iterator<BloodTechnique.Pool> it = POOLS.iterator();

      while (it.hasNext()) {
         BloodTechnique.Pool pool = it.next();
         if (pool.level().getServer() != server) {
            continue;
         }

         long now = pool.level().getGameTime();
         if (now >= pool.until()) {
            it.remove();
            continue;
         }

         if (now % 10L == 0L) {
            Vec3 center = pool.center();
            AABB box = new AABB(center, center).inflate(pool.radius() + 1.0, 2.5, pool.radius() + 1.0);

            for (LivingEntity target : pool.level().getEntitiesOfClass(LivingEntity.class, box, e -> enemy(pool.caster(), e))) {
               double dx = target.getX() - center.x;
               double dz = target.getZ() - center.z;
               double reach = pool.radius() + target.getBbWidth() * 0.5;
               // Horizontal reach is the pool radius plus half the target's width. Vertically, the
               // feet must be no higher than 1.5 above the centre and the top no lower than 1.0
               // below it.
               if (dx * dx + dz * dz > reach * reach || target.getY() > center.y + 1.5 || target.getY() + target.getBbHeight() < center.y - 1.0) {
                  continue;
               }

               // A negative amplifier turns the slowness off while bleeding still applies.
               if (c.poolSlownessAmplifier >= 0) {
                  target.addEffect(
                     new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, c.poolSlownessAmplifier, false, true, true),
                     pool.caster()
                  );
               }

               bleed(target, pool.caster(), Math.max(1, c.poolBleedSeconds));
            }

            // Multiples of 40 are also multiples of 10, so this sound always falls on an active
            // pool tick.
            if (now % 40L == 0L) {
               pool.level()
                  .playSound(null, center.x, center.y, center.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
         }
      }
   }

   /**
    * Starts with the best distance at range squared and accepts only strictly closer targets.
    * Enemies in the corners of the cubic search box beyond range are therefore ignored, and ties
    * keep the first one found. Returns null when no enemy is within range.
    */
   @Nullable
   public static LivingEntity nearestEnemy(ServerLevel level, LivingEntity caster, Vec3 point, double range) {
      LivingEntity best = null;
      double bestDist = range * range;

      for (LivingEntity target : level.getEntitiesOfClass(
         LivingEntity.class, new AABB(point, point).inflate(range), e -> enemy(caster, e)
      )) {
         double d = target.getBoundingBox().getCenter().distanceToSqr(point);
         if (d < bestDist) {
            bestDist = d;
            best = target;
         }
      }

      return best;
   }

   /**
    * One slicing disc. Its sign picks the mirrored side, and hits maps target entity ids to a hit
    * count and the disc age of the last hit.
    */
   private static final class Disc {
      final ServerLevel level;
      final LivingEntity caster;
      final DamageSource source;
      final Vec3 origin;
      final Vec3 forward;
      final int sign;
      final long start;
      final Map<Integer, int[]> hits = new HashMap<>();

      Disc(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 origin, Vec3 forward, int sign, long start) {
         this.level = level;
         this.caster = caster;
         this.source = source;
         this.origin = origin;
         this.forward = forward;
         this.sign = sign;
         this.start = start;
      }
   }

   private record Meteor(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 impact, long lands, long seed) {
   }

   private record Nova(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, Vec3[] points, long burstAt, long seed) {
   }

   private record Pool(ServerLevel level, LivingEntity caster, Vec3 center, long until, double radius) {
   }

   private record Charges(int count, long expires) {
   }

   /**
    * Absorbing shell. Stored grows while absorbed, absorbedAt and absorbedFrom limit extra
    * absorption to one attacker in one tick, and until is the game time of automatic release.
    */
   private static final class Shell {
      final ServerLevel level;
      final LivingEntity entity;
      final DamageSource source;
      final long until;
      float stored;
      boolean absorbed;
      long absorbedAt = -1L;
      @Nullable
      Entity absorbedFrom;

      Shell(ServerLevel level, LivingEntity entity, DamageSource source, long until) {
         this.level = level;
         this.entity = entity;
         this.source = source;
         this.until = until;
      }
   }

   /**
    * Last state sent to clients, with -1 marking that nothing has been sent yet.
    */
   private static final class Tracked {
      final LivingEntity entity;
      int bits = -1;
      int charges = -1;

      Tracked(LivingEntity entity) {
         this.entity = entity;
      }
   }
}
