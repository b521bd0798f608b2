package com.github.ixrotro.trnightmare.ability.battlewill;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side scheduler for the arts: a tick-delay task queue, a "pressure" tick that either roots
 * a mob or steers it away from a point for a while, juggle bookkeeping per caster, and the
 * swallow-curve blades that fly out and return to the caster.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ArtServerTicker {
    private ArtServerTicker() {}

    /**
     * at is an absolute game time on the given level's own clock.
     */
    private record Task(ServerLevel level, long at, Runnable action) {}

    private static final class Pressure {
        final net.minecraft.world.entity.Mob mob;
        final net.minecraft.world.phys.Vec3 from;
        final long until;
        final boolean stun;
        Pressure(net.minecraft.world.entity.Mob mob, net.minecraft.world.phys.Vec3 from, long until, boolean stun) {
            this.mob = mob; this.from = from; this.until = until; this.stun = stun;
        }
    }

    /**
     * These collections are global across all levels and are emptied only when the server stops.
     */
    private static final java.util.List<Task> TASKS = new java.util.ArrayList<>();
    /**
     * Keyed by mob UUID, so pressuring the same mob again replaces the earlier entry.
     */
    private static final java.util.Map<java.util.UUID, Pressure> PRESSURE = new java.util.HashMap<>();
    /** caster → (target → juggle deadline). */
    private static final java.util.Map<java.util.UUID, java.util.Map<java.util.UUID, Long>> JUGGLES =
            new java.util.HashMap<>();
    private static final java.util.List<Blade> BLADES = new java.util.ArrayList<>();

    /**
     * Run {@code action} once the level's game time has advanced by {@code ticks}.
     */
    public static void schedule(ServerLevel level, int ticks, Runnable action) {
        // Negative delays count as 0. A task is due once its level's time reaches at, checked at
        // the end of each server tick.
        TASKS.add(new Task(level, level.getGameTime() + Math.max(0, ticks), action));
    }

    /**
     * For {@code ticks}, the mob can't hold a target; in stun mode it is held in place, otherwise it
     * is steered away from {@code from} every few ticks.
     */
    public static void pressure(net.minecraft.world.entity.Mob mob, net.minecraft.world.phys.Vec3 from, int ticks,
            boolean stun) {
        // The deadline is measured on the mob's level clock, and ticks is not clamped.
        PRESSURE.put(mob.getUUID(), new Pressure(mob, from,
                mob.level().getGameTime() + ticks, stun));
    }

    /**
     * Mark {@code target} as juggled by {@code caster} for {@code ticks}.
     */
    public static void juggle(LivingEntity caster, LivingEntity target, int ticks) {
        // Juggling the same target again overwrites its deadline rather than extending it.
        JUGGLES.computeIfAbsent(caster.getUUID(), k -> new java.util.HashMap<>())
                .put(target.getUUID(), target.level().getGameTime() + ticks);
    }

    public static boolean isJuggled(LivingEntity caster, LivingEntity target) {
        java.util.Map<java.util.UUID, Long> entries = JUGGLES.get(caster.getUUID());
        if (entries == null) return false;
        Long until = entries.get(target.getUUID());
        // The deadline is inclusive: the target is still juggled on the tick equal to until.
        return until != null && target.level().getGameTime() <= until;
    }

    public static final class Blade {
        final LivingEntity caster;
        final ServerLevel level;
        final net.minecraft.world.phys.Vec3 origin;
        final net.minecraft.world.phys.Vec3 forward;
        final net.minecraft.world.phys.Vec3 side;
        final double range;
        final double width;
        final int flight;
        final long start;
        final double radius;
        final float damage;
        final java.util.function.Supplier<DamageSource> source;
        final java.util.Set<java.util.UUID> outHits = new java.util.HashSet<>();
        final java.util.Set<java.util.UUID> backHits = new java.util.HashSet<>();
        net.minecraft.world.phys.Vec3 last;

        Blade(LivingEntity caster, ServerLevel level, net.minecraft.world.phys.Vec3 origin,
              net.minecraft.world.phys.Vec3 forward, net.minecraft.world.phys.Vec3 side, double range, double width,
              int flight, double radius, float damage, java.util.function.Supplier<DamageSource> source) {
            this.caster = caster;
            this.level = level;
            this.origin = origin;
            this.forward = forward;
            this.side = side;
            this.range = range;
            this.width = width;
            // Flight is at least 4 ticks, so the curve is sampled in no fewer than 4 steps.
            this.flight = Math.max(4, flight);
            this.start = level.getGameTime();
            this.radius = radius;
            this.damage = damage;
            this.source = source;
            // last starts at origin, so the first sweep covers origin to the first point.
            this.last = origin;
        }
    }

    /**
     * Start ticking a swallowing blade.
     */
    public static void throwBlade(Blade blade) {
        BLADES.add(blade);
    }

    public static Blade blade(LivingEntity caster, ServerLevel level, net.minecraft.world.phys.Vec3 origin,
                              net.minecraft.world.phys.Vec3 forward, net.minecraft.world.phys.Vec3 side, double range,
                              double width, int flight, double radius, float damage,
                              java.util.function.Supplier<DamageSource> source) {
        return new Blade(caster, level, origin, forward, side, range, width, flight, radius, damage, source);
    }

    /**
     * The swallow curve: out along {@code forward} and back, weaving sideways along {@code side};
     * after the halfway point the spine eases from {@code origin} to {@code home}.
     */
    public static net.minecraft.world.phys.Vec3 swallowPoint(net.minecraft.world.phys.Vec3 origin,
            net.minecraft.world.phys.Vec3 forward, net.minecraft.world.phys.Vec3 side, double range, double width,
            double s, net.minecraft.world.phys.Vec3 home) {
        // Smoothstep from origin to home across the return half.
        double phase = Mth.clamp((s - 0.5) / 0.5, 0.0, 1.0);
        // Smoothstep: phase 0.5 eases to 0.5, and phase 0 or 1 is unchanged.
        double eased = phase * phase * (3.0 - 2.0 * phase);
        // At s = 0.5 the point sits range ahead on the origin spine with no sideways offset. At s
        // = 1 both sine terms are 0 and the point is exactly home.
        net.minecraft.world.phys.Vec3 spine = origin.lerp(home, eased);
        // Half-sine out and back along forward, full-sine weave to the side.
        return spine.add(forward.scale(range * Math.sin(Math.PI * s)))
                .add(side.scale(width * Math.sin(2.0 * Math.PI * s)));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Tasks.
        if (!TASKS.isEmpty()) {
            // Due tasks are collected first and run after the scan, so an action can schedule new
            // tasks without a ConcurrentModificationException. Those new tasks wait for a later
            // pass.
            java.util.List<Task> due = new java.util.ArrayList<>();
            var iterator = TASKS.iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                // Each task compares against its own level's clock.
                if (task.level.getGameTime() >= task.at) {
                    due.add(task);
                    iterator.remove();
                }
            }
            for (Task task : due) task.action.run();
        }
        // Pressure: clear the target each tick, then either root the mob or steer it away from its
        // anchor at a throttled cadence.
        if (!PRESSURE.isEmpty()) {
            var pressureIterator = PRESSURE.values().iterator();
            while (pressureIterator.hasNext()) {
                Pressure pressure = pressureIterator.next();
                net.minecraft.world.entity.Mob mob = pressure.mob;
                long now = mob.level().getGameTime();
                // Expiry is strictly after until, so the mob stays pressured on the deadline tick
                // itself.
                if (mob.isRemoved() || !mob.isAlive() || now > pressure.until) { pressureIterator.remove(); continue; }
                mob.setTarget(null);
                if (pressure.stun) {
                    // Stun mode: no pathfinding and no horizontal motion until the pressure lapses.
                    mob.getNavigation().stop();
                    net.minecraft.world.phys.Vec3 dv = mob.getDeltaMovement();
                    // Downward velocity is kept so the mob still falls. Upward and horizontal
                    // motion are zeroed.
                    mob.setDeltaMovement(0.0, Math.min(0.0, dv.y), 0.0);
                    // Flags the changed velocity to be sent to clients.
                    mob.hurtMarked = true;
                    continue;
                }
                // Every 5 ticks, staggered by entity id so pressured mobs don't all re-path on the same tick.
                if ((now + mob.getId()) % 5 != 0) continue;
                // DefaultRandomPos can return null, and non-pathfinder mobs always get null. Both
                // cases fall back to a direct horizontal push.
                net.minecraft.world.phys.Vec3 away = mob instanceof net.minecraft.world.entity.PathfinderMob pf
                        ? net.minecraft.world.entity.ai.util.DefaultRandomPos.getPosAway(pf, 16, 7, pressure.from)
                        : null;
                if (away != null) {
                    mob.getNavigation().moveTo(away.x, away.y, away.z, 1.5D);
                } else {
                    // The push is horizontal only. The length check skips normalizing a near-zero
                    // vector when the mob stands on the anchor.
                    net.minecraft.world.phys.Vec3 push = mob.position().subtract(pressure.from).multiply(1.0, 0.0, 1.0);
                    if (push.lengthSqr() > 1.0E-4) {
                        push = push.normalize().scale(0.35);
                        mob.setDeltaMovement(push.x, mob.getDeltaMovement().y, push.z);
                        mob.hurtMarked = true;
                    }
                }
            }
        }
        // Blades: sweep segment vs AABB each tick (hit set per phase so both passes connect).
        if (!BLADES.isEmpty()) {
            var iterator = BLADES.iterator();
            while (iterator.hasNext()) {
                Blade blade = iterator.next();
                LivingEntity caster = blade.caster;
                // The blade is dropped without the catch effects if the caster dies, is removed or
                // changes level.
                if (caster.isRemoved() || !caster.isAlive() || caster.level() != blade.level) { iterator.remove(); continue; }
                long age = blade.level.getGameTime() - blade.start;
                // age + 1 makes the first tick already advance. With flight 4, u runs 0.25, 0.5,
                // 0.75, 1.0.
                double u = Math.min(1.0, (age + 1) / (double) blade.flight);
                // home is re-read every tick, so the return half follows the caster as they move.
                net.minecraft.world.phys.Vec3 home = caster.getEyePosition().add(0.0, -0.3, 0.0);
                net.minecraft.world.phys.Vec3 now = swallowPoint(blade.origin, blade.forward, blade.side, blade.range,
                        blade.width, u, home);
                net.minecraft.world.phys.AABB sweep = new net.minecraft.world.phys.AABB(blade.last, now)
                        .inflate(blade.radius);
                // Separate hit sets let each target be hit once going out and once coming back. u
                // = 0.5 already counts as the return.
                java.util.Set<java.util.UUID> phaseHits = u < 0.5 ? blade.outHits : blade.backHits;
                for (LivingEntity target : blade.level.getEntitiesOfClass(LivingEntity.class, sweep,
                        e -> ArtSupport.validTarget(caster, e))) {
                    // add returns false for a target already hit in this phase.
                    if (!phaseHits.add(target.getUUID())) continue;
                    target.invulnerableTime = 0;
                    // The hit sound plays only when the damage actually applied.
                    if (target.hurt(blade.source.get(), blade.damage)) {
                        blade.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                                net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, net.minecraft.sounds.SoundSource.PLAYERS,
                                0.8F, 1.6F);
                    }
                }
                // Whoosh every 4 ticks along the flight.
                if (age % 4 == 0) blade.level.playSound(null, now.x, now.y, now.z,
                        net.minecraft.sounds.SoundEvents.TRIDENT_RIPTIDE_1.value(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.9F);
                // last must advance every tick, or the next sweep box would stretch back to an old
                // point.
                blade.last = now;
                // The catch happens only on the tick u reaches 1.
                if (u >= 1.0) {
                    // The catch: clip, effect at the catch point and an equip sound.
                    iterator.remove();
                    ArtSupport.playClip(caster, "swallow_catch");
                    ArtSupport.fx(caster, 5, home,
                            net.minecraft.world.phys.Vec3.ZERO, 0.0F);
                    blade.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                            net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_IRON.value(),
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.4F);
                }
            }
        }
        // Stale juggle entries are purged here.
        if (!JUGGLES.isEmpty() && event.getServer().getTickCount() % 40 == 0) {
            // All entries are aged against the overworld clock. An entry is removed only once it
            // is more than 200 ticks past its deadline.
            long now = event.getServer().overworld().getGameTime();
            JUGGLES.values().forEach(map -> map.values().removeIf(until -> until + 200L < now));
            // Casters left with no entries are dropped.
            JUGGLES.values().removeIf(java.util.Map::isEmpty);
        }
    }

    /**
     * Drop everything on stop — deadlines must not carry over into another world's clock.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
        PRESSURE.clear();
        JUGGLES.clear();
        BLADES.clear();
    }
}
