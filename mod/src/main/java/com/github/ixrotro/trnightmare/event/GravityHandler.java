/*
 * Changes how entities move on the server by merging per-entity gravity overrides and spherical,
 * per-dimension gravity fields into one added acceleration and one drag multiplier per entity.
 * Callers register effects through the public methods. Before each entity tick, onEntityTickPre
 * resolves and applies them, and after each server tick onServerTick counts every entry down and
 * drops expired ones. The three static maps are the shared state, keyed by entity or field UUID.
 * SAVED_NO_GRAVITY keeps an entity's own no-gravity flag while an effect forces gravity on, so the
 * flag can be put back once nothing applies.
 */
package com.github.ixrotro.trnightmare.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class GravityHandler {
  /**
   * One entry per entity, so a new personal setting replaces the previous one, including its
   * countdown, instead of stacking with it.
   */
  private static final Map<UUID, PersonalGravity> PERSONAL = new ConcurrentHashMap<>();
  private static final Map<UUID, GravityField> FIELDS = new ConcurrentHashMap<>();
  /**
   * putIfAbsent in onEntityTickPre stores only the first value, so forcing gravity tick after tick
   * never overwrites the flag the entity had before.
   */
  private static final Map<UUID, Boolean> SAVED_NO_GRAVITY = new ConcurrentHashMap<>();

  private GravityHandler() {
  }

  public static void setPersonalGravity(Entity entity, Vec3 accelerationPerTick, int durationTicks) {
    setPersonalGravity(entity, accelerationPerTick, 1.0D, 1.0D, durationTicks, false);
  }

  public static void setGravityScale(Entity entity, double gravityScale, int durationTicks) {
    setPersonalGravity(entity, Vec3.ZERO, gravityScale, 1.0D, durationTicks, false);
  }

  /**
   * Does nothing on the client or for a duration of zero or less. A negative scale or drag is
   * clamped to 0.
   */
  public static void setPersonalGravity(Entity entity, Vec3 accelerationPerTick, double gravityScale,
      double drag, int durationTicks, boolean forceGravity) {
    if (entity.level().isClientSide() || durationTicks <= 0) {
      return;
    }
    PERSONAL.put(entity.getUUID(), new PersonalGravity(accelerationPerTick, Math.max(0.0D, gravityScale),
        Math.max(0.0D, drag), durationTicks, forceGravity));
  }

  /**
   * A scale of 0 works by adding an upward 0.08 per tick for most entities, which cancels the
   * normal downward 0.08 rather than disabling gravity.
   */
  public static void suspendGravity(Entity entity, int durationTicks) {
    setPersonalGravity(entity, Vec3.ZERO, 0.0D, 1.0D, durationTicks, false);
  }

  public static void clearPersonalGravity(Entity entity) {
    PERSONAL.remove(entity.getUUID());
    restoreNoGravity(entity);
  }

  /**
   * This stays true between an effect expiring and the next entity tick, which is when the saved
   * flag is restored.
   */
  public static boolean isGravityControlled(Entity entity) {
    return PERSONAL.containsKey(entity.getUUID()) || SAVED_NO_GRAVITY.containsKey(entity.getUUID());
  }

  public static UUID addLocalGravity(ServerLevel level, Vec3 center, double radius, double gravityScale,
      int durationTicks) {
    return addGravityField(level, center, radius, Vec3.ZERO, gravityScale, 0.0D, true, 1.0D, durationTicks, null);
  }

  public static UUID addDirectionalGravity(ServerLevel level, Vec3 center, double radius,
      Vec3 accelerationPerTick, int durationTicks) {
    return addGravityField(level, center, radius, accelerationPerTick, 1.0D, 0.0D, true, 1.0D, durationTicks, null);
  }

  public static UUID addRadialGravity(ServerLevel level, Vec3 center, double radius, double strengthPerTick,
      boolean inward, int durationTicks) {
    return addGravityField(level, center, radius, Vec3.ZERO, 1.0D, strengthPerTick, inward, 1.0D, durationTicks, null);
  }

  /**
   * An id is returned even when nothing is stored (duration or radius of zero or less), so
   * removing it later has no effect. The dimension is kept as a location string, so a field only
   * reaches entities whose level has the same key.
   */
  public static UUID addGravityField(ServerLevel level, Vec3 center, double radius, Vec3 accelerationPerTick,
      double gravityScale, double radialStrengthPerTick, boolean inward, double drag, int durationTicks,
      @Nullable UUID ownerId) {
    UUID id = UUID.randomUUID();
    if (durationTicks <= 0 || radius <= 0.0D) {
      return id;
    }
    FIELDS.put(id, new GravityField(id, level.dimension().location().toString(), center, radius,
        accelerationPerTick, Math.max(0.0D, gravityScale), radialStrengthPerTick, inward,
        Math.max(0.0D, drag), durationTicks, ownerId));
    return id;
  }

  public static void removeGravityField(UUID fieldId) {
    FIELDS.remove(fieldId);
  }

  /**
   * Fields with a null owner never match, because ownerId.equals(null) is false.
   */
  public static void clearGravityFieldsOwnedBy(UUID ownerId) {
    FIELDS.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().ownerId));
  }

  @SubscribeEvent
  public static void onEntityTickPre(EntityTickEvent.Pre event) {
    Entity entity = event.getEntity();
    // SAVED_NO_GRAVITY is part of the early exit so that a saved flag can still be restored after
    // every effect has ended.
    if (PERSONAL.isEmpty() && FIELDS.isEmpty() && SAVED_NO_GRAVITY.isEmpty() || entity.level().isClientSide()
        || entity.isRemoved()) {
      return;
    }

    GravityInfluence influence = resolveInfluence(entity);
    if (influence == null) {
      restoreNoGravity(entity);
      return;
    }

    if (influence.forceGravity) {
      SAVED_NO_GRAVITY.putIfAbsent(entity.getUUID(), entity.isNoGravity());
      entity.setNoGravity(false);
    }

    Vec3 motion = entity.getDeltaMovement();
    // Drag is applied before acceleration is added, so this tick's push is not damped.
    if (influence.drag != 1.0D) {
      motion = motion.scale(influence.drag);
    }
    motion = motion.add(influence.acceleration);
    entity.setDeltaMovement(motion);
    // These flags mark the velocity as changed, so the new motion is sent out instead of being
    // kept only on the server.
    entity.hasImpulse = true;
    if (entity instanceof LivingEntity living) {
      living.hurtMarked = true;
    }
    // Mobs drop their current path only while a non-zero acceleration acts on them.
    if (entity instanceof Mob mob && influence.acceleration.lengthSqr() > 0.0D) {
      mob.getNavigation().stop();
    }
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // The count is decremented first, so an entry made with duration N is removed at the end of
    // the Nth server tick after it was stored.
    PERSONAL.entrySet().removeIf(entry -> --entry.getValue().remainingTicks <= 0);
    FIELDS.entrySet().removeIf(entry -> --entry.getValue().remainingTicks <= 0);
  }

  @Nullable
  private static GravityInfluence resolveInfluence(Entity entity) {
    String levelKey = entity.level().dimension().location().toString();
    Vec3 acceleration = Vec3.ZERO;
    double gravityScale = 1.0D;
    double drag = 1.0D;
    boolean forceGravity = false;
    boolean active = false;

    PersonalGravity personal = PERSONAL.get(entity.getUUID());
    if (personal != null) {
      acceleration = acceleration.add(personal.accelerationPerTick);
      gravityScale *= personal.gravityScale;
      drag *= personal.drag;
      forceGravity |= personal.forceGravity;
      active = true;
    }

    for (GravityField field : FIELDS.values()) {
      if (!field.levelKey.equals(levelKey)) {
        continue;
      }
      double distance = entity.position().distanceTo(field.center);
      if (distance > field.radius) {
        continue;
      }
      // Falloff is linear: 1 at the centre and 0 at the radius, so an entity exactly on the edge
      // is counted as active but receives nothing.
      double falloff = 1.0D - Mth.clamp(distance / field.radius, 0.0D, 1.0D);
      acceleration = acceleration.add(field.accelerationPerTick.scale(falloff));
      if (field.radialStrengthPerTick != 0.0D) {
        Vec3 offset = field.center.subtract(entity.position());
        // The radial push is skipped when the entity sits almost exactly on the centre, where the
        // direction cannot be normalized.
        if (offset.lengthSqr() > 1.0e-6D) {
          Vec3 radial = offset.normalize().scale(field.radialStrengthPerTick * falloff);
          acceleration = acceleration.add(field.inward ? radial : radial.scale(-1.0D));
        }
      }
      // The change is additive, so two overlapping fields of scale 0 at full falloff give 1 - 1 -
      // 1 = -1, which reverses the extra acceleration's sign.
      gravityScale += (field.gravityScale - 1.0D) * falloff;
      if (field.drag != 1.0D) {
        drag *= 1.0D + (field.drag - 1.0D) * falloff;
      }
      active = true;
    }

    if (!active) {
      return null;
    }
    if (gravityScale != 1.0D) {
      acceleration = acceleration.add(0.0D, -estimateBaseGravity(entity) * (gravityScale - 1.0D), 0.0D);
    }
    return new GravityInfluence(acceleration, Math.max(0.0D, drag), forceGravity);
  }

  private static void restoreNoGravity(Entity entity) {
    Boolean saved = SAVED_NO_GRAVITY.remove(entity.getUUID());
    if (saved != null) {
      entity.setNoGravity(saved);
    }
  }

  /**
   * Fixed per-tick estimates: 0.05 for projectiles and 0.08 for everything else, used only to turn
   * a scale into added acceleration.
   */
  private static double estimateBaseGravity(Entity entity) {
    if (entity instanceof Projectile) {
      return 0.05D;
    }
    return 0.08D;
  }

  private record GravityInfluence(Vec3 acceleration, double drag, boolean forceGravity) {
  }

  /**
   * remainingTicks is the only mutable field, and onServerTick decrements it.
   */
  private static final class PersonalGravity {
    private final Vec3 accelerationPerTick;
    private final double gravityScale;
    private final double drag;
    private final boolean forceGravity;
    private int remainingTicks;

    private PersonalGravity(Vec3 accelerationPerTick, double gravityScale, double drag, int remainingTicks,
        boolean forceGravity) {
      this.accelerationPerTick = accelerationPerTick;
      this.gravityScale = gravityScale;
      this.drag = drag;
      this.remainingTicks = remainingTicks;
      this.forceGravity = forceGravity;
    }
  }

  /**
   * Covers both uniform and radial pulls. accelerationPerTick and radialStrengthPerTick are each
   * scaled by falloff before use.
   */
  private static final class GravityField {
    private final UUID fieldId;
    private final String levelKey;
    private final Vec3 center;
    private final double radius;
    private final Vec3 accelerationPerTick;
    private final double gravityScale;
    private final double radialStrengthPerTick;
    private final boolean inward;
    private final double drag;
    @Nullable
    private final UUID ownerId;
    private int remainingTicks;

    private GravityField(UUID fieldId, String levelKey, Vec3 center, double radius,
        Vec3 accelerationPerTick, double gravityScale, double radialStrengthPerTick, boolean inward,
        double drag, int remainingTicks, @Nullable UUID ownerId) {
      this.fieldId = fieldId;
      this.levelKey = levelKey;
      this.center = center;
      this.radius = radius;
      this.accelerationPerTick = accelerationPerTick;
      this.gravityScale = gravityScale;
      this.radialStrengthPerTick = radialStrengthPerTick;
      this.inward = inward;
      this.drag = drag;
      this.remainingTicks = remainingTicks;
      this.ownerId = ownerId;
    }
  }
}
