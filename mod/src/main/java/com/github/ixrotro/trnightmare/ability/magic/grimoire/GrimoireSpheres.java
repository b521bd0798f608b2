package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;

import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Grimoire spheres: one per caster. Damage is blocked via {@link LivingIncomingDamageEvent}; each
 * {@link ServerTickEvent} non-members are pushed out and foreign projectiles are stopped.
 *
 * <p>
 * Both handlers walk all live spheres and return at once when there are none.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GrimoireSpheres {

    /** Extra search range around the sphere for projectiles. */
    private static final double PROJECTILE_MARGIN = 8.0;

    /** Horizontal speed given to entities pushed out of a sphere. */
    private static final double EJECT_SPEED = 0.9;

    /**
     * Keyed by caster UUID, so each caster has at most one sphere.
     */
    private static final Map<UUID, Sphere> SPHERES = new HashMap<>();
    private static long clock;

    private GrimoireSpheres() {
    }

    /**
     * The centre is fixed when opened and doesn't follow the caster.
     */
    private record Sphere(ServerLevel level, LivingEntity caster, Vec3 center, double radius, long until) {
        boolean contains(Entity entity) {
            // Measured from the centre of the bounding box, not the feet.
            return entity.getBoundingBox().getCenter().distanceTo(center) <= radius;
        }

        boolean member(Entity entity) {
            // Non-living entities and a null owner are never members.
            return entity instanceof LivingEntity living
                    && (ExplosionBlasts.ally(caster, living) || Grimoire.isThrallOf(living, caster));
        }
    }

    /**
     * Opens a caster's sphere. One per caster: a new one replaces the old.
     */
    public static void open(ServerLevel level, LivingEntity caster, Vec3 center, double radius, int ticks) {
        // A replaced sphere gets its end effect before the new one is shown.
        Sphere old = SPHERES.put(caster.getUUID(), new Sphere(level, caster, center, radius, clock + ticks));
        if (old != null) {
            sendEnd(old);
        }
        Grimoire.fx(level, center, 31, caster.getId(), -1, center, center,
                ticks, (float) radius, caster.getRandom().nextLong());
    }

    private static void sendEnd(Sphere sphere) {
        Grimoire.fx(sphere.level(), sphere.center(), 32,
                sphere.caster().getId(), -1, sphere.center(), sphere.center(), 0, 0f, 0L);
    }

    /**
     * Pushes every non-member inside the sphere outward, radially and not downward. Runs every tick.
     */
    private static void eject(Sphere sphere) {
        double radius = sphere.radius();
        Vec3 center = sphere.center();
        // The box query is coarse. contains does the exact spherical test.
        for (LivingEntity entity : sphere.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 1.0),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                        && sphere.contains(e) && !sphere.member(e))) {
            Vec3 away = entity.position().subtract(center);
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // An entity right above or below the centre has no horizontal direction, so it is
            // pushed along +x.
            Vec3 out = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
            // Upward motion is kept, and at least 0.2 is given, so ejected entities are lifted,
            // never pulled down.
            entity.setDeltaMovement(out.x * EJECT_SPEED, Math.max(entity.getDeltaMovement().y, 0.2), out.z * EJECT_SPEED);
            // Marks the velocity to be sent to the client, which players need to actually move.
            entity.hurtMarked = true;
        }
    }

    /**
     * Discards every {@link Projectile} that crosses the sphere's shell this tick, and every
     * projectile already inside whose owner is not a member.
     *
     * <p>
     * The crossing test also checks the segment to the next position, so a fast projectile that
     * passes through the shell between two ticks is still caught.
     */
    private static void stopProjectiles(Sphere sphere) {
        double radius = sphere.radius();
        Vec3 center = sphere.center();
        for (Projectile shot : sphere.level().getEntitiesOfClass(Projectile.class,
                new AABB(center, center).inflate(radius + PROJECTILE_MARGIN),
                // barriers are left alone
                s -> !(s instanceof BarrierEntity))) {
            Vec3 now = shot.position();
            Vec3 next = now.add(shot.getDeltaMovement());
            boolean inside = now.distanceTo(center) <= radius;
            boolean nextInside = next.distanceTo(center) <= radius;
            // Catches entering, leaving, and passing straight through. For example, with radius 5,
            // a shot at distance 7 whose next position is also at 7 still crosses if the segment
            // comes within 4.
            boolean crosses = inside != nextInside
                    || (!inside && DarknessMagic.segmentDistance(now, next, center) <= radius);
            // A member's shot already inside may stay. Any shot crossing the shell is stopped,
            // whoever owns it.
            if (!crosses && (!inside || sphere.member(shot.getOwner()))) {
                continue;
            }
            Grimoire.fx(sphere.level(), now, 23, sphere.caster().getId(), -1,
                    now, now, 0, 1f, 0L);
            sphere.level().playSound(null, now.x, now.y, now.z, SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 1.2f, 1.2f);
            shot.discard();
        }
    }

    /**
     * Cancels damage to a member inside a sphere from a non-member, and damage dealt by a member
     * inside a sphere to a victim outside it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (SPHERES.isEmpty()) {
            return;
        }
        // Prefer the responsible entity, fall back to the direct one.
        Entity attacker = event.getSource().getEntity() != null
                ? event.getSource().getEntity() : event.getSource().getDirectEntity();
        // Damage with no entity behind it, such as falling, is never blocked.
        if (attacker == null) {
            return;
        }
        LivingEntity victim = event.getEntity();
        for (Sphere sphere : SPHERES.values()) {
            if (sphere.level() != victim.level()) {
                continue;
            }
            boolean victimInside = sphere.contains(victim);
            boolean shielded = victimInside && sphere.member(victim) && !sphere.member(attacker);
            // Stops members inside from hitting out, unless the victim shares the sphere.
            boolean sealedIn = !victimInside && sphere.contains(attacker) && sphere.member(attacker);
            if (shielded || sealedIn) {
                // The first sphere that matches decides, and the remaining spheres are not
                // checked.
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        Iterator<Sphere> iterator = SPHERES.values().iterator();
        while (iterator.hasNext()) {
            Sphere sphere = iterator.next();
            // Natural expiry sends no end effect, because clients got the duration when the sphere
            // opened.
            if (clock >= sphere.until()) {
                iterator.remove();
                continue;
            }
            if (!sphere.caster().isAlive() || sphere.caster().isRemoved()) {
                sendEnd(sphere);
                iterator.remove();
                continue;
            }
            eject(sphere);
            stopProjectiles(sphere);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SPHERES.clear();
        clock = 0;
    }
}
