package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side Maker magic forms. Each start method snapshots its aim and queues a pending effect; the tick
 * drivers resolve it. Every hit goes through {@link MakerMagic#hurt} with the form's damage source, plus the
 * element's secondary effect. Visuals are sent to clients via {@link MakerMagicFxPacket}.
 */
public final class MakerForms {

  private MakerForms() {}

  private static NightmareMakerMagicConfig cfg() {
    return NightmareMakerMagicConfig.get();
  }

  private static boolean enemy(LivingEntity caster, LivingEntity other) {
    return MakerMagic.enemy(caster, other);
  }

  /** Up axis, used to derive a horizontal side vector. */
  private static final Vec3 UP = new Vec3(0, 1, 0);

  private static Vec3 side(Vec3 look) {
    Vec3 s = look.cross(UP);
    // Looking straight up or down makes the cross product vanish. Below a length of 0.01, the X
    // axis is used instead.
    return s.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : s.normalize();
  }

  /** End of a forward hit-scan that stops at the first solid block (or {@code range}). */
  private static Vec3 blockEnd(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double range) {
    Vec3 to = from.add(dir.scale(range));
    BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
  }

  /** Can a magic force move this entity? {@link TensuraEntityTags#NO_FORCED_MOVE} kinds are never shoved. */
  private static boolean pushable(LivingEntity target) {
    return !target.getType().is(TensuraEntityTags.NO_FORCED_MOVE);
  }

  /** Multiplier on a knockback/launch so knockback resistance still matters (1 normal, 0 at full resistance). */
  private static double resist(LivingEntity target) {
    // Clamped so resistance above 1 gives 0, not a negative push.
    return Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
  }

  /** Resolve one hit: damage, secondary effect, impact burst and sound. */
  private static void strike(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, LivingEntity target,
                             float damage, float burstScale) {
    Vec3 p = target.getBoundingBox().getCenter();
    MakerMagic.hurt(target, source, damage);
    MakerMagic.secondary(el, caster, target);
    // The burst seed mixes target id and game time, so two hits on the same tick differ.
    MakerMagic.impact(level, el, p, burstScale, target.getId() * 23L + level.getGameTime());
    level.playSound(null, p.x, p.y, p.z, el.breakSound(), SoundSource.PLAYERS, 0.9f, 1.1f);
  }

  /** Living enemies around the caster that are monsters, target the caster, or were last hurt by / last hurt the caster. */
  private static List<LivingEntity> foes(ServerLevel level, LivingEntity caster, double radius) {
    // Besides the enemy check, a foe must be a monster, target the caster, or be in a recent hurt
    // exchange with the caster.
    return level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(radius),
        e -> e != caster && e.isAlive() && enemy(caster, e)
            && (e instanceof Enemy
                || (e instanceof Mob m && m.getTarget() == caster)
                || caster.getLastHurtMob() == e
                || caster.getLastHurtByMob() == e));
  }

  /** A delayed hit that lands on {@code target} at game time {@code lands}. */
  private record Strike(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, LivingEntity target,
                        long lands, float damage) {}
  private static final List<Strike> STRIKES = new ArrayList<>();

  // ---------------------------------------------------------------- Saucer
  /** One in-flight {@link #startSaucer} throw: out to the first block (or max reach) and back to the caster. */
  private static final class Saucer {
    final ServerLevel level;
    final LivingEntity caster;
    final MakeElement el;
    final DamageSource source;
    final float damage;
    final Vec3 start;            // launch point (held out from the caster)
    final Vec3 end;              // where it stopped (or max reach if it found no block)
    final long born;
    final int out;               // ticks to fly each leg (launch→end, end→return)
    final java.util.Set<Integer> hitOut = new java.util.HashSet<>(); // damaged on the way out
    final java.util.Set<Integer> hitBack = new java.util.HashSet<>(); // damaged again on the return leg
    Vec3 last;

    Saucer(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage,
           Vec3 start, Vec3 end, long born, int out) {
      this.level = level; this.caster = caster; this.el = el; this.source = source; this.damage = damage;
      this.start = start; this.end = end; this.born = born; this.out = out; this.last = start;
    }
  }
  private static final List<Saucer> SAUCERS = new ArrayList<>();

  /**
   * Throws a blade along the look line to the first block (or maximum range), then brings it back to the caster.
   * Each foe on the path can be hit once on the way out and once on the way back.
   */
  public static boolean startSaucer(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    NightmareMakerMagicConfig.Saucer c = cfg().Saucer;
    // launch from in front of the eyes, on the aim line, out to the first block or max range
    Vec3 look = caster.getLookAngle().normalize();
    Vec3 start = caster.getEyePosition().add(look.scale(0.8)).add(0, -0.3, 0);
    Vec3 end = blockEnd(level, caster, start, look, c.range);
    // Ticks per leg, at least 2, with speed floored at 0.1 to avoid dividing by zero. Example: 10
    // blocks at speed 0.75 gives ceil(13.3) = 14 ticks out and 14 back.
    int out = Math.max(2, Mth.ceil(start.distanceTo(end) / Math.max(0.1, c.speed)));
    long t = level.getGameTime();
    SAUCERS.add(new Saucer(level, caster, el, source, damage, start, end, t, out));
    MakerMagic.fx(level, start, new MakerMagicFxPacket(8, el.ordinal(), caster.getId(), -1, start, end, out * 2, (float) c.radius, caster.getRandom().nextLong()));
    level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.8f, 1.6f);
    return true;
  }

  /** Saucer position {@code age} ticks after launch: eased out {@code start→end}, then eased back {@code end→home}. */
  public static Vec3 saucerAt(Vec3 start, Vec3 end, Vec3 home, int out, float age) {
    // Easing out with sin, then back with 1 - cos: fast launch, slowing at the far point, then
    // accelerating into the caster. At age == out both halves give exactly end, so the path is
    // continuous.
    if (age <= out) return start.add(end.subtract(start).scale(Mth.sin(age / out * (Mth.PI / 2f))));
    float b = Mth.clamp((age - out) / out, 0f, 1f);
    // home is passed in every tick, so the return leg follows a moving caster. b is clamped so
    // positions past 2 * out stay at home.
    return end.add(home.subtract(end).scale(1f - Mth.cos(b * (Mth.PI / 2f))));
  }

  // ---------------------------------------------------------------- Bow
  /**
   * Fires a narrow beam along the look line that hits up to {@code pierce} foes, each struck when the shot reaches it.
   * If it hits that many, the beam ends at the last one; otherwise it flies to the first block or its range.
   */
  public static boolean fireBow(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    NightmareMakerMagicConfig.Bow c = cfg().Bow;
    Vec3 look = caster.getLookAngle().normalize();
    Vec3 origin = caster.getEyePosition().add(look.scale(1.2)).add(0, -0.15, 0);
    double width = Math.max(0.1, c.width);
    // foes whose box, padded by the beam width, is crossed by the line up to the first block
    Vec3 end0 = blockEnd(level, caster, origin, look, c.range);
    List<LivingEntity> hits = new ArrayList<>();
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        new AABB(origin, end0).inflate(1.0 + width), e -> enemy(caster, e))) {
      if (e.getBoundingBox().inflate(width).clip(origin, end0).isPresent()) hits.add(e);
    }
    hits.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
    int maxHits = Math.max(1, c.pierce);
    Vec3 end;
    if (hits.size() >= maxHits) {
      // the beam ends at the last target it can pierce
      LivingEntity hard = hits.get(maxHits - 1);
      // Ends the beam at the last pierced foe's distance, measured along the look line rather than
      // at the foe's center.
      end = origin.add(look.scale(origin.distanceTo(hard.getBoundingBox().getCenter())));
      // Keeps only the nearest maxHits foes, since the list is sorted by distance from origin.
      hits = hits.subList(0, maxHits);
    } else end = end0;
    long t = level.getGameTime();
    double speed = Math.max(0.5, c.speed);
    for (LivingEntity e : hits) {
      // Each foe is struck when the shot reaches it, using the same speed as the visual travel
      // time. Example: 12 blocks at speed 3 gives a 4-tick delay. The delay is at least 1, so the
      // strike lands on a later tick.
      int delay = Math.max(1, Mth.ceil(origin.distanceTo(e.getBoundingBox().getCenter()) / speed));
      STRIKES.add(new Strike(level, caster, el, source, e, t + delay, damage));
    }
    int travel = Math.max(1, Mth.ceil(origin.distanceTo(end) / speed));
    MakerMagic.fx(level, origin, new MakerMagicFxPacket(9, el.ordinal(), caster.getId(), -1, origin, end, travel, 1f, caster.getRandom().nextLong()));
    level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 1.2f, 0.6f);
    level.playSound(null, origin.x, origin.y, origin.z, el.heavySound(), SoundSource.PLAYERS, 0.8f, 1.4f);
    return true;
  }

  // ---------------------------------------------------------------- Prison
  /** One cage holding a target until {@code until}. */
  private record Prison(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, LivingEntity target,
                        Vec3 center, long start, long until) {}
  private static final List<Prison> PRISONS = new ArrayList<>();

  /** The entity the caster means: the aimed foe, else a mob's own target in range, else the foe closest to the aim point. */
  @Nullable
  private static LivingEntity aimed(ServerLevel level, LivingEntity caster, double range) {
    LivingEntity direct = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster, range, 1.5, true, true, true);
    if (direct != null && enemy(caster, direct)) return direct;
    if (caster instanceof Mob m && m.getTarget() != null && m.distanceTo(m.getTarget()) <= range) return m.getTarget();
    Vec3 aim = MakerMagic.aimPoint(level, caster, range);
    LivingEntity best = null;
    // Squared distance, so the fallback picks the foe nearest the aim point within 4 blocks,
    // matching the box inflated by 4.0.
    double bd = 16.0;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(aim, aim).inflate(4.0), e -> enemy(caster, e))) {
      double d = e.distanceToSqr(aim);
      if (d < bd) { bd = d; best = e; }
    }
    return best;
  }

  /**
   * Cages the aimed foe: it is hurt once on entry, then held at the cage center (if it can be moved) and given the
   * element's secondary effect every pulse until the cage ends. One cage per target.
   */
  public static boolean startPrison(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    NightmareMakerMagicConfig.Prison c = cfg().Prison;
    LivingEntity target = aimed(level, caster, c.range);
    if (target == null) return false;
    // At most one cage per target. A second cast on a caged foe fails and returns false.
    for (Prison held : PRISONS) if (held.target() == target) return false;
    Vec3 center = MakerMagic.ground(level, target.position(), 0.5, 4.0);
    long t = level.getGameTime();
    int dur = Math.max(1, c.durationTicks);
    PRISONS.add(new Prison(level, caster, el, source, target, center, t, t + dur));
    MakerMagic.hurt(target, source, damage);
    MakerMagic.secondary(el, caster, target);
    double w = target.getBbWidth() * 0.5 + 0.7;
    double hgt = target.getBbHeight() + 0.6;
    // The cage size is passed as a vector: x is half width, y is height, z is unused.
    MakerMagic.fx(level, center, new MakerMagicFxPacket(10, el.ordinal(), caster.getId(), target.getId(), center, new Vec3(w, hgt, 0), dur, 1f, caster.getRandom().nextLong()));
    level.playSound(null, center.x, center.y, center.z, el.heavySound(), SoundSource.PLAYERS, 1.4f, 0.8f);
    return true;
  }

  // ---------------------------------------------------------------- Rampart
  /** A standing wall: its center, axis along the wall, facing normal, half length and height. */
  private record Rampart(ServerLevel level, LivingEntity caster, MakeElement el, Vec3 center, Vec3 along, Vec3 normal, double half, double height, long until, long seed) {}
  private static final List<Rampart> RAMPARTS = new ArrayList<>();

  /**
   * Raises a wall {@code length} long and {@code height} tall, {@code distance} ahead of the caster, for
   * {@code durationTicks}. It destroys projectiles from others that cross it and pushes foes out of its footprint.
   */
  public static boolean startRampart(ServerLevel level, LivingEntity caster, MakeElement el) {
    NightmareMakerMagicConfig.Rampart c = cfg().Rampart;
    Vec3 normal = MakerMagic.flatForward(caster);
    Vec3 along = side(normal);
    Vec3 center = MakerMagic.ground(level, caster.position().add(normal.scale(c.distance)), 2.0, 6.0);
    int dur = Math.max(1, c.durationTicks);
    long seed = caster.getRandom().nextLong();
    double half = Math.max(1.0, c.length * 0.5);
    RAMPARTS.add(new Rampart(level, caster, el, center, along, normal, half, Math.max(1.0, c.height), level.getGameTime() + dur, seed));
    MakerMagic.fx(level, center, new MakerMagicFxPacket(11, el.ordinal(), caster.getId(), -1, center, along.scale(half), dur, (float) c.height, seed));
    level.playSound(null, center.x, center.y, center.z, el.heavySound(), SoundSource.PLAYERS, 1.6f, 0.6f);
    return true;
  }

  // ---------------------------------------------------------------- Geyser
  /** A delayed eruption under the aimed target or point. */
  private record Geyser(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, Vec3 point, long erupts, float damage, long seed) {}
  private static final List<Geyser> GEYSERS = new ArrayList<>();

  /**
   * Marks the ground under the aimed foe (or the aim point); after {@code delayTicks} a column erupts there,
   * damaging foes inside it and launching them upward.
   */
  public static boolean startGeyser(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    NightmareMakerMagicConfig.Geyser c = cfg().Geyser;
    LivingEntity target = aimed(level, caster, c.range);
    Vec3 point = target != null ? MakerMagic.ground(level, target.position(), 0.5, 6.0)
        : MakerMagic.aimPoint(level, caster, c.range);
    int delay = Math.max(1, c.delayTicks);
    long seed = caster.getRandom().nextLong();
    GEYSERS.add(new Geyser(level, caster, el, source, point, level.getGameTime() + delay, damage, seed));
    MakerMagic.fx(level, point, new MakerMagicFxPacket(12, el.ordinal(), caster.getId(), -1, point, point, delay, (float) c.radius, seed));
    return true;
  }

  // ---------------------------------------------------------------- Twin Blades
  /** Timed blades on the caster; while up, {@link #bladeBonus} adds damage to the caster's melee hits. */
  private record Blades(ServerLevel level, LivingEntity caster, MakeElement el, float damage, long until, long seed) {}
  private static final java.util.Map<java.util.UUID, Blades> BLADES = new java.util.HashMap<>();

  public static boolean hasBlades(LivingEntity entity) {
    Blades b = BLADES.get(entity.getUUID());
    // The stored caster must be this same object, so a new entity with the same UUID (such as a
    // respawned player) is not treated as armed.
    return b != null && b.caster() == entity && b.until() > entity.level().getGameTime();
  }

  public static boolean startBlades(ServerLevel level, LivingEntity caster, MakeElement el, float damage) {
    int dur = Math.max(1, cfg().TwinBlades.durationTicks);
    long seed = caster.getRandom().nextLong();
    // One set per caster. Casting again replaces the previous blades and their timer.
    BLADES.put(caster.getUUID(), new Blades(level, caster, el, damage, level.getGameTime() + dur, seed));
    MakerMagicFxPacket.tracking(caster, new MakerMagicFxPacket(13, el.ordinal(), caster.getId(), -1, caster.position(), Vec3.ZERO, dur, 1f, seed));
    level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1f, 1.2f);
    return true;
  }

  /**
   * Extra damage for the attacker's own direct melee hit on {@code victim} while their blades are up; {@code 0}
   * otherwise. Also applies the element's secondary effect, impact burst and sound.
   */
  public static float bladeBonus(LivingEntity victim, DamageSource source) {
    Entity attacker = source.getEntity();
    // Only the attacker's own swing counts: a projectile's direct entity differs from its owner,
    // so ranged hits get no bonus.
    if (!(attacker instanceof LivingEntity swinger) || source.getDirectEntity() != attacker) return 0f;
    if (attacker == victim || !(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) return 0f;
    Blades b = BLADES.get(swinger.getUUID());
    if (b == null || b.caster() != swinger || b.until() <= swinger.level().getGameTime()) return 0f;
    MakerMagic.secondary(b.el(), swinger, victim);
    Vec3 at = victim.getBoundingBox().getCenter();
    MakerMagic.impact(b.level(), b.el(), at, 0.7f, b.seed() * 3 + victim.level().getGameTime());
    b.level().playSound(null, at.x, at.y, at.z, b.el().breakSound(), SoundSource.PLAYERS, 0.8f, 1.3f);
    // Returns extra damage for the caller to add; this method does not hurt the victim itself.
    return b.damage();
  }

  // ---------------------------------------------------------------- Grappling hook
  /** One live grapple: the caster pulled toward {@code anchor} (refreshed to the hooked entity so it tracks). */
  private record Hook(ServerLevel level, LivingEntity caster, MakeElement el, Vec3 anchor, @Nullable LivingEntity grabbed, long until) {}
  private static final java.util.Map<java.util.UUID, Hook> HOOKS = new java.util.HashMap<>();

  public static boolean hooked(LivingEntity entity) {
    Hook h = HOOKS.get(entity.getUUID());
    // True only while this exact entity's pull is unexpired.
    return h != null && h.caster() == entity && h.until() > entity.level().getGameTime();
  }

  /**
   * Fires a hook along the look line. If it catches an entity or a block, the caster is pulled toward it for up to
   * {@code maxPullTicks}; a caught enemy is struck once. A shot that catches nothing only shows a brief miss.
   */
  public static boolean fireHook(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    NightmareMakerMagicConfig.GrapplingHook c = cfg().GrapplingHook;
    Vec3 eye = caster.getEyePosition();
    Vec3 dir = caster.getLookAngle().normalize();
    Vec3 to = eye.add(dir.scale(c.range));
    net.minecraft.world.phys.BlockHitResult bh = level.clip(new net.minecraft.world.level.ClipContext(eye, to,
        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
    Vec3 end = bh.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? to : bh.getLocation();
    LivingEntity grabbed = null;
    double best = Double.MAX_VALUE;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
        e -> e != caster && e.isAlive() && !e.isSpectator())) {
      java.util.Optional<Vec3> in = e.getBoundingBox().inflate(0.3).clip(eye, end);
      if (in.isPresent()) {
        double d = in.get().distanceToSqr(eye);
        if (d < best) { best = d; grabbed = e; }
      }
    }
    // anchored on an entity or a block; a shot into open air anchors nothing
    boolean deployed = grabbed != null || bh.getType() != net.minecraft.world.phys.HitResult.Type.MISS;
    Vec3 anchor = grabbed != null ? grabbed.getBoundingBox().getCenter() : end;
    // a miss still shows a short-lived hook
    int life = deployed ? Math.max(1, c.maxPullTicks) : 8;
    long gtime = level.getGameTime();
    if (deployed) {
      // the pull runs server-side in tickHooks
      HOOKS.put(caster.getUUID(), new Hook(level, caster, el, anchor, grabbed, gtime + life));
      // a caught entity is struck once, and only if it is an enemy
      if (grabbed != null && enemy(caster, grabbed)) strike(level, caster, el, source, grabbed, damage, 0.6f);
    }
    MakerMagicFxPacket.tracking(caster, new MakerMagicFxPacket(14, el.ordinal(), caster.getId(), grabbed == null ? -1 : grabbed.getId(),
        eye, anchor, life, deployed ? 1f : 0f, caster.getRandom().nextLong()));
    level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.8f);
    return true;
  }

  // ---------------------------------------------------------------- Unlimited
  /** A timed barrage: strikes raining on foes around the caster. */
  private static final class Unlimited {
    final ServerLevel level;
    final LivingEntity caster;
    final MakeElement el;
    final DamageSource source;
    final float damage;
    final long start;
    final long until;
    final long seed;
    int shots;
    Unlimited(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage, long start, long until, long seed) {
      this.level = level; this.caster = caster; this.el = el; this.source = source; this.damage = damage; this.start = start; this.until = until; this.seed = seed;
    }
  }
  private static final java.util.Map<java.util.UUID, Unlimited> UNLIMITED = new java.util.HashMap<>();

  public static boolean hasUnlimited(LivingEntity entity) {
    Unlimited u = UNLIMITED.get(entity.getUUID());
    // True only while this exact entity's barrage is unexpired.
    return u != null && u.caster == entity && u.until > entity.level().getGameTime();
  }

  public static boolean startUnlimited(ServerLevel level, LivingEntity caster, MakeElement el, DamageSource source, float damage) {
    int dur = Math.max(1, cfg().Unlimited.durationTicks);
    long t = level.getGameTime();
    long seed = caster.getRandom().nextLong();
    // One barrage per caster. Casting again restarts it with a new seed and shot count.
    UNLIMITED.put(caster.getUUID(), new Unlimited(level, caster, el, source, damage, t, t + dur, seed));
    MakerMagicFxPacket.tracking(caster, new MakerMagicFxPacket(15, el.ordinal(), caster.getId(), -1, caster.position(), Vec3.ZERO, dur, 1f, seed));
    level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), el.heavySound(), SoundSource.PLAYERS, 2f, 0.5f);
    level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.4f);
    return true;
  }

  // ---------------------------------------------------------------- tick drivers (in-flight resolvers)

  public static void tick(MinecraftServer server) {
    // Runs every driver once per server tick. Queued strikes always land at least one tick after
    // they are queued.
    tickSaucers(server);
    tickStrikes(server);
    tickPrisons(server);
    tickRamparts(server);
    tickGeysers(server);
    tickBlades(server);
    tickHooks(server);
    tickUnlimited(server);
  }

  private static void tickSaucers(MinecraftServer server) {
    if (SAUCERS.isEmpty()) return;
    double radius = Math.max(0.3, cfg().Saucer.radius);
    Iterator<Saucer> it = SAUCERS.iterator();
    while (it.hasNext()) {
      Saucer s = it.next();
      if (s.level.getServer() != server) { if (!s.level.getServer().isRunning()) it.remove(); continue; }
      long age = s.level.getGameTime() - s.born;
      // Removed once both legs are done (age > 2 * out), or if the caster dies or changes level.
      if (age > s.out * 2L || !s.caster.isAlive() || s.caster.level() != s.level) { it.remove(); continue; }
      Vec3 home = s.caster.getEyePosition().add(0, -0.3, 0);
      Vec3 now = saucerAt(s.start, s.end, home, s.out, age);
      boolean back = age > s.out;   // each foe can be hit once per leg
      java.util.Set<Integer> hit = back ? s.hitBack : s.hitOut;
      // Sweeps the segment from last tick's position to this one, so a fast blade does not pass
      // through a foe between ticks. The contains test catches a foe the blade is resting in.
      for (LivingEntity e : s.level.getEntitiesOfClass(LivingEntity.class, new AABB(s.last, now).inflate(radius + 0.5),
          e -> enemy(s.caster, e))) {
        if (hit.contains(e.getId())) continue;
        if (e.getBoundingBox().inflate(radius).clip(s.last, now).isPresent() || e.getBoundingBox().inflate(radius).contains(now)) {
          hit.add(e.getId());
          strike(s.level, s.caster, s.el, s.source, e, s.damage, 0.7f);
        }
      }
      // Updated after the hit checks, so the next sweep starts where this one ended.
      s.last = now;
    }
  }

  private static void tickStrikes(MinecraftServer server) {
    if (STRIKES.isEmpty()) return;
    Iterator<Strike> it = STRIKES.iterator();
    while (it.hasNext()) {
      Strike s = it.next();
      // The lists are static and shared, so each driver skips entries whose level belongs to
      // another running server instance and drops those of a stopped one.
      if (s.level().getServer() != server) { if (!s.level().getServer().isRunning()) it.remove(); continue; }
      if (s.level().getGameTime() < s.lands()) continue;
      // Removed before the liveness check, so a strike on a dead or departed target is dropped,
      // not retried.
      it.remove();
      if (!s.target().isAlive() || s.target().level() != s.level()) continue;
      strike(s.level(), s.caster(), s.el(), s.source(), s.target(), s.damage(), 1.0f);
    }
  }

  private static void tickPrisons(MinecraftServer server) {
    if (PRISONS.isEmpty()) return;
    int pulse = Math.max(1, cfg().Prison.pulseTicks);
    Iterator<Prison> it = PRISONS.iterator();
    while (it.hasNext()) {
      Prison p = it.next();
      if (p.level().getServer() != server) { if (!p.level().getServer().isRunning()) it.remove(); continue; }
      long now = p.level().getGameTime();
      LivingEntity target = p.target();
      if (now >= p.until() || !target.isAlive() || target.level() != p.level()) {
        // the cage ends: release and play the break burst
        it.remove();
        MakerMagic.impact(p.level(), p.el(), p.center().add(0, 1, 0), 1.6f, now);
        p.level().playSound(null, p.center().x, p.center().y, p.center().z, p.el().breakSound(), SoundSource.PLAYERS, 1.4f, 0.7f);
        continue;
      }
      // keep movable targets at the center and cancel horizontal and upward motion
      if (pushable(target)) {
        Vec3 pos = target.position();
        double dx = pos.x - p.center().x;
        double dz = pos.z - p.center().z;
        // 0.09 is 0.3 squared, so a target is pulled back once it drifts more than 0.3 blocks
        // sideways or rises more than 1 above the center.
        boolean out = dx * dx + dz * dz > 0.09 || pos.y > p.center().y + 1.0;
        // Y is capped at center + 0.2 but never raised, so the teleport cannot lift a target that
        // is below the center.
        if (out) target.teleportTo(p.center().x, Math.min(pos.y, p.center().y + 0.2), p.center().z);
        Vec3 vel = target.getDeltaMovement();
        // Only downward velocity survives, so a caged target can still fall but cannot jump or be
        // knocked away. hurtMarked makes the server send the new velocity to clients.
        target.setDeltaMovement(0, Math.min(0, vel.y), 0);
        target.hurtMarked = true;
      }
      // Fires on every multiple of pulse after the start tick but not on it, since entry already
      // applied the effect. Example: pulse 20 gives start+20, start+40, and so on.
      if ((now - p.start()) % pulse == 0L && now > p.start()) MakerMagic.secondary(p.el(), p.caster(), target);
    }
  }

  /** Is this living entity held in a prison cage? */
  public static boolean prisoned(LivingEntity entity) {
    // A linear scan over active cages, true from the cast until the cage is removed.
    for (Prison p : PRISONS) if (p.target() == entity) return true;
    return false;
  }

  // ---------------------------------------------------------------- Rampart (tick)
  /** Does a wall stop this projectile? Live, unmounted, not a shield or fishing hook, and not shot by the caster or an ally. */
  private static boolean blockable(LivingEntity caster, Projectile p) {
    if (!p.isAlive() || p instanceof ShieldEntity || p instanceof FishingHook || p.isPassenger()) return false;
    Entity owner = p.getOwner();
    // Ownerless projectiles are always stopped. The caster's and allies' shots pass.
    if (owner == null) return true;
    if (owner == caster) return false;
    if (owner instanceof LivingEntity le && ExplosionBlasts.ally(caster, le)) return false;
    return true;
  }

  private static void tickRamparts(MinecraftServer server) {
    if (RAMPARTS.isEmpty()) return;
    Iterator<Rampart> it = RAMPARTS.iterator();
    while (it.hasNext()) {
      Rampart r = it.next();
      if (r.level().getServer() != server) { if (!r.level().getServer().isRunning()) it.remove(); continue; }
      long now = r.level().getGameTime();
      if (now >= r.until()) { it.remove(); continue; }
      Vec3 c = r.center();
      // Padded by half + 3 on both X and Z because the wall can face any horizontal direction. The
      // exact footprint tests below do the real filtering.
      AABB volume = new AABB(c, c).inflate(r.half() + 3.0, r.height() + 3.0, r.half() + 3.0)
          .move(0, r.height() * 0.5, 0);
      // 1) destroy projectiles that cross or touch the wall plane within its footprint
      for (Projectile p : r.level().getEntitiesOfClass(Projectile.class, volume,
          pr -> blockable(r.caster(), pr))) {
        // segment from the previous position to the next one, so fast projectiles can't skip the wall
        Vec3 from = new Vec3(p.xo, p.yo, p.zo);
        // Uses the position one step ahead (position plus velocity), so a fast shot that would
        // jump past the wall this tick is caught before it does.
        Vec3 to = p.position().add(p.getDeltaMovement());
        Vec3 rf = from.subtract(c);
        Vec3 rt_ = to.subtract(c);
        double df = rf.dot(r.normal());
        double dt = rt_.dot(r.normal());
        // crossed the plane, or ends within 0.6 of it
        if ((df > 0.6) == (dt > 0.6) && (df < -0.6) == (dt < -0.6) && Math.abs(dt) > 0.6) continue;
        Vec3 at = p.position();
        double along = at.subtract(c).dot(r.along());
        if (Math.abs(along) > r.half() || at.y < c.y - 0.5 || at.y > c.y + r.height()) continue;
        p.discard();
        MakerMagic.impact(r.level(), r.el(), at, 0.8f, r.seed() + now + p.getId());
        r.level().playSound(null, at.x, at.y, at.z, r.el().breakSound(), SoundSource.PLAYERS, 0.9f, 1.2f);
      }
      // 2) push foes inside the wall's footprint out to the side they came from
      for (LivingEntity target : r.level().getEntitiesOfClass(LivingEntity.class, volume,
          e -> enemy(r.caster(), e) && pushable(e))) {
        Vec3 pos = target.position();
        Vec3 rel = pos.subtract(c);
        double along = rel.dot(r.along());
        double dn = rel.dot(r.normal());
        double reach = 0.55 + target.getBbWidth() * 0.5;
        if (Math.abs(along) > r.half() + target.getBbWidth() * 0.5) continue;
        if (Math.abs(dn) > reach) continue;
        if (pos.y > c.y + r.height() || pos.y + target.getBbHeight() < c.y - 0.5) continue;
        double before = new Vec3(target.xo, target.yo, target.zo).subtract(c).dot(r.normal());
        // The push side comes from where the target stood last tick, so a foe walking into the
        // wall is returned to the side it came from. If that is on the plane, the current side is
        // used, and +1 if that is zero too.
        double sign = Math.abs(before) > 0.001 ? Math.signum(before) : Math.signum(dn == 0 ? 1 : dn);
        // Places the target at reach + 0.05 from the plane, just past the reach test above, so the
        // same foe is not pushed again next tick. Example: width 0.6 gives reach 0.85, so it is
        // placed 0.9 out.
        Vec3 out = c.add(r.along().scale(along)).add(r.normal().scale(sign * (reach + 0.05)));
        target.teleportTo(out.x, pos.y, out.z);
        Vec3 push = r.normal().scale(sign * 0.35 * resist(target));
        target.setDeltaMovement(push.x, target.getDeltaMovement().y, push.z);
        target.hurtMarked = true;
      }
    }
  }

  // ---------------------------------------------------------------- Geyser (tick)
  private static void tickGeysers(MinecraftServer server) {
    if (GEYSERS.isEmpty()) return;
    NightmareMakerMagicConfig.Geyser c = cfg().Geyser;
    Iterator<Geyser> it = GEYSERS.iterator();
    while (it.hasNext()) {
      Geyser g = it.next();
      if (g.level().getServer() != server) { if (!g.level().getServer().isRunning()) it.remove(); continue; }
      if (g.level().getGameTime() < g.erupts()) continue;
      it.remove();
      Vec3 p = g.point();
      // Config is read when the geyser erupts, not when it was cast, so the current radius and
      // launch apply.
      double radius = Math.max(0.5, c.radius);
      AABB col = new AABB(p, p).inflate(radius + 1.0, 4.0, radius + 1.0);
      for (LivingEntity e : g.level().getEntitiesOfClass(LivingEntity.class, col, e -> enemy(g.caster(), e))) {
        double bw = e.getBbWidth();
        // horizontal: inside the column (plus half its own width); vertical: within 4 up / 1.5 down the mouth
        double dx = e.getX() - p.x;
        double dz = e.getZ() - p.z;
        // A cylinder test: the column radius plus the foe's half width. Example: radius 2 and
        // width 0.6 gives 2.3 blocks.
        if (dx * dx + dz * dz > (radius + bw * 0.5) * (radius + bw * 0.5)) continue;
        // Hit if the feet are at most 4 above the mouth and the top is no more than 1.5 below it.
        if (e.getY() > p.y + 4.0 || e.getY() + e.getBbHeight() < p.y - 1.5) continue;
        MakerMagic.hurt(e, g.source(), g.damage());
        MakerMagic.secondary(g.el(), g.caster(), e);
        if (c.launch > 0 && e.isAlive() && pushable(e)) {
          // push adds upward speed scaled by knockback resistance. Example: resistance 0.6 gives
          // 40% of launch.
          e.push(0, c.launch * resist(e), 0); // the eruption lofts its victims (skipped for NO_FORCED_MOVE)
          e.hurtMarked = true;
        }
      }
      MakerMagic.impact(g.level(), g.el(), p.add(0, 0.5, 0), (float) radius * 0.7f, g.seed());
      g.level().playSound(null, p.x, p.y, p.z, g.el().heavySound(), SoundSource.PLAYERS, 2f, 0.7f);
      g.level().playSound(null, p.x, p.y, p.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
    }
  }

  // ---------------------------------------------------------------- Twin Blades (tick expiry)
  private static void tickBlades(MinecraftServer server) {
    if (BLADES.isEmpty()) return;
    Iterator<Blades> it = BLADES.values().iterator();
    while (it.hasNext()) {
      Blades b = it.next();
      if (b.level().getServer() != server) { if (!b.level().getServer().isRunning()) it.remove(); continue; }
      if (b.until() > b.level().getGameTime() && b.caster().isAlive() && b.caster().level() == b.level()) continue;
      // the blades expire: tell clients and play the break sound
      it.remove();
      // Zero duration and strength tell clients the blades ended.
      MakerMagicFxPacket.tracking(b.caster(), new MakerMagicFxPacket(13, b.el().ordinal(), b.caster().getId(), -1, b.caster().position(), Vec3.ZERO, 0, 0f, b.seed()));
      b.level().playSound(null, b.caster().getX(), b.caster().getY(), b.caster().getZ(), b.el().breakSound(), SoundSource.PLAYERS, 0.9f, 0.9f);
    }
  }

  // ---------------------------------------------------------------- Grappling hook (tick + fall prevention)
  /** Ticks of fall-damage protection after a hook ends. */
  private static final int HOOK_GRACE = 30;
  private static final java.util.Map<java.util.UUID, Long> FALL_GRACE = new java.util.HashMap<>();

  private static void tickHooks(MinecraftServer server) {
    // Expired grace entries are pruned against overworld game time, as are entries further ahead
    // than HOOK_GRACE (left from another world).
    if (!FALL_GRACE.isEmpty()) FALL_GRACE.entrySet().removeIf(e -> server.overworld().getGameTime() > e.getValue()
        || e.getValue() - server.overworld().getGameTime() > HOOK_GRACE);
    if (HOOKS.isEmpty()) return;
    NightmareMakerMagicConfig.GrapplingHook c = cfg().GrapplingHook;
    Iterator<Hook> it = HOOKS.values().iterator();
    while (it.hasNext()) {
      Hook h = it.next();
      if (h.level().getServer() != server) { if (!h.level().getServer().isRunning()) it.remove(); continue; }
      LivingEntity caster = h.caster();
      long now = h.level().getGameTime();
      // The anchor follows a caught entity while it lives, then falls back to the point where it
      // was caught.
      Vec3 anchor = h.grabbed() != null && h.grabbed().isAlive() ? h.grabbed().getBoundingBox().getCenter() : h.anchor();
      // Measured from the caster's mid-height, so the stop distance is center to anchor.
      Vec3 to = anchor.subtract(caster.position().add(0, caster.getBbHeight() * 0.5, 0));
      // The pull also ends once the caster is within stopDistance (at least 1 block) of the
      // anchor.
      if (now >= h.until() || !caster.isAlive() || caster.level() != h.level() || to.length() < Math.max(1.0, c.stopDistance)) {
        it.remove();
        // the pull ended: grant a short fall-damage grace window
        FALL_GRACE.put(caster.getUUID(), now + HOOK_GRACE);
        caster.fallDistance = 0;
        MakerMagicFxPacket.tracking(caster, new MakerMagicFxPacket(14, h.el().ordinal(), caster.getId(), -1, caster.getEyePosition(), anchor, 0, 0f, 0L));
        continue;
      }
      // pull straight toward the anchor, with a small upward bias
      Vec3 pull = to.normalize().scale(Math.max(0.2, c.pullSpeed)).add(0, 0.08, 0);
      // Velocity is replaced every tick rather than added, so the pull speed is constant, and
      // fallDistance is reset while pulled.
      caster.setDeltaMovement(pull);
      caster.hurtMarked = true;
      caster.fallDistance = 0;
    }
  }

  /** Is this entity protected from fall damage: while hooked, or during the grace window after a hook ends. */
  public static boolean fallProtected(LivingEntity entity) {
    // Also true for the grace window after a hook ends.
    return hooked(entity) || FALL_GRACE.containsKey(entity.getUUID());
  }

  // ---------------------------------------------------------------- Unlimited (tick)
  private static void tickUnlimited(MinecraftServer server) {
    if (UNLIMITED.isEmpty()) return;
    NightmareMakerMagicConfig.Unlimited c = cfg().Unlimited;
    Iterator<Unlimited> it = UNLIMITED.values().iterator();
    while (it.hasNext()) {
      Unlimited u = it.next();
      if (u.level.getServer() != server) { if (!u.level.getServer().isRunning()) it.remove(); continue; }
      long now = u.level.getGameTime();
      if (now >= u.until || !u.caster.isAlive() || u.caster.level() != u.level) {
        // the barrage ends: tell clients
        it.remove();
        MakerMagicFxPacket.tracking(u.caster, new MakerMagicFxPacket(15, u.el.ordinal(), u.caster.getId(), -1, u.caster.position(), Vec3.ZERO, 0, 0f, u.seed));
        continue;
      }
      long age = now - u.start;
      int interval = Math.max(1, c.shotIntervalTicks);
      // First shot after a 10-tick wind-up, then on every multiple of the interval counted from
      // the start. Example: interval 4 fires at ages 12, 16, 20.
      if (age < 10 || age % interval != 0L) continue; // short wind-up before the first shot
      List<LivingEntity> foes = foes(u.level, u.caster, c.range);
      if (foes.isEmpty()) continue;
      LivingEntity target = foes.get(u.caster.getRandom().nextInt(foes.size()));
      // shots counts only fired shots, so ring positions and heavy shots advance only when a foe
      // was found.
      int n = u.shots++;
      // spawn point on a ring behind the caster (golden-angle spacing), then a delayed strike on the target
      double angle = n * 2.39996;
      Vec3 fwd = MakerMagic.flatForward(u.caster);
      Vec3 side = side(fwd);
      Vec3 from = u.caster.getEyePosition().subtract(fwd.scale(1.2))
          .add(side.scale(Math.cos(angle) * 2.6))
          .add(0, 1.0 + Math.sin(angle) * 1.2, 0);
      Vec3 at = target.getBoundingBox().getCenter();
      // Flight at 2.4 blocks per tick, at least 1 tick. Example: 12 blocks gives 5 ticks.
      int flight = Math.max(1, Mth.ceil(from.distanceTo(at) / 2.4));
      // Heavy on the last of each group of heavyEvery shots. Example: heavyEvery 5 makes shots 4,
      // 9, 14 heavy. A value of 1 makes every shot heavy.
      boolean heavy = n % Math.max(1, c.heavyEvery) == Math.max(1, c.heavyEvery) - 1;
      float hit = heavy ? u.damage * c.heavyMultiplier : u.damage;
      STRIKES.add(new Strike(u.level, u.caster, u.el, u.source, target, now + flight, hit));
      if (heavy) {
        // every heavyEvery-th shot shows a ground blast at the target's feet
        Vec3 ground = MakerMagic.ground(u.level, target.position(), 1.0, 6.0);
        MakerMagic.fx(u.level, ground, new MakerMagicFxPacket(3, u.el.ordinal(), u.caster.getId(), -1, ground, fwd, flight, 2.5f, u.seed + n));
      } else {
        MakerMagic.fx(u.level, from, new MakerMagicFxPacket(0, u.el.ordinal(), u.caster.getId(), target.getId(), from, at, flight, 1f, u.seed * 31 + n));
      }
      // Pitch steps up over six shots, from 1.2 to 1.45, then repeats.
      u.level.playSound(null, from.x, from.y, from.z, u.el.formSound(), SoundSource.PLAYERS, 0.8f, 1.2f + 0.05f * (n % 6));
    }
  }
}
