/*
 * Runs several timed skill effects on the server, driven by one server-tick hook. Callers register
 * work through track, startFlurry, startRevenge and startTrillion, which store entity UUIDs with
 * their dimension key in four static collections. onServerTick advances reflections, flurries,
 * bursts and barrages in that order once per tick and drops any entry whose entities can no longer
 * be resolved or whose work is done. Entities are looked up again by UUID on every tick rather
 * than held, so a dead or unloaded entity ends its job. Two event handlers complete the reflection
 * path: one cancels impacts on the reflector and turns clone hits into bounces, and the other
 * scales damage from projectiles tagged with a multiplier.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.network.play2client.RevengeCounterFlashPacket;
import com.github.ixrotro.trnightmare.network.play2client.TrillionDarkPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side state and tick handling shared by the Balin skills: reflected
 * projectiles steered back at their caster (via a decoy clone first, if any),
 * the attack flurry, Revenge Counter bursts and Trillion Dark barrages.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BalinHelper {

    /**
     * Hold length at which trillionOrbs reaches the full pool; for example, max 40 held for 30
     * ticks gives ceil(40 * 0.5) = 20 orbs.
     */
    public static final int TRILLION_CHARGE_TICKS = 60;
    /**
     * tickBarrages lets orb n land at age n / TRILLION_PER_TICK + flight in integer division, so
     * with 2 the orbs land in pairs: orbs 0 and 1 on one tick, 2 and 3 on the next.
     */
    public static final int TRILLION_PER_TICK = 2;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private BalinHelper() {
    }

    // ---------------- Projectile reflection ---------------------------------

    public static final String TAG_REFLECT_MULT = "trnightmare.balin_reflect_mult";
    /**
     * Persistent-data key holding the clone owner's UUID; isBalinClone and discardClonesOf
     * recognise clones by it, and bounceOffClone reads it to find the owner. TAG_REFLECT_MULT
     * above is the persistent-data float read by onIncomingDamage.
     */
    public static final String TAG_CLONE_OWNER = "trnightmare.balin_clone_owner";
    /** Minimum speed a reflected projectile leaves at (blocks/tick). */
    private static final double MIN_REFLECT_SPEED = 1.6;
    /** How sharply it bends toward the new target each tick (lerp fraction). */
    private static final double STEER = 0.55;

    /** Rev. Counter: windup ticks, the timer-bounded wave, then linger for the smoke. */
    private static final int REVENGE_WINDUP = 14;
    /**
     * Ticks after detonation in which tickBursts does nothing, so the aftermath starts at burst
     * age 14 + 10 = 24.
     */
    private static final int REVENGE_EXPAND = 10;
    /**
     * Aftermath length; an entry is removed once its age exceeds 14 + 10 + 40 = 64, so aftermath
     * sees local ages 0 through 40.
     */
    private static final int REVENGE_AFTERMATH = 40;

    /** Trillion Dark: minimum orbs fired for a partial charge. */
    private static final int TRILLION_MIN_ORBS = 8;
    /** Trillion Dark: blocks per tick each orb travels, and the flight-time clamp. */
    private static final double TRILLION_SPEED = 2.2;
    /**
     * Lower clamp on startTrillion's flight time; for example, 3 blocks / 2.2 rounds up to 2 and
     * is raised to 4.
     */
    private static final int TRILLION_MIN_FLIGHT = 4;
    /**
     * Upper clamp; for example, 50 blocks / 2.2 rounds up to 23 and is cut to 18, so orbs never
     * take more than 18 ticks to land.
     */
    private static final int TRILLION_MAX_FLIGHT = 18;

    /**
     * Keyed by projectile UUID, so tracking the same projectile again replaces its entry; the
     * linked map keeps insertion order for tickReflections.
     */
    private static final Map<UUID, Reflection> REFLECTIONS = new LinkedHashMap<>();
    /**
     * Active flurries, stepped in insertion order and removed through the iterator once finished
     * or orphaned.
     */
    private static final List<Flurry> FLURRIES = new ArrayList<>();
    /**
     * Armed Revenge Counter bursts, each living through windup, detonation and aftermath.
     */
    private static final List<RevengeBurst> BURSTS = new ArrayList<>();
    /**
     * Active Trillion Dark barrages, each removed once every orb has landed or the attacker is
     * gone.
     */
    private static final List<TrillionBarrage> BARRAGES = new ArrayList<>();

    /**
     * Steering state for one reflected projectile. clone is cleared when the clone dies or is
     * bounced off, after which steering switches to finalTarget; age counts ticks until it passes
     * maxAge.
     */
    private static final class Reflection {
        final ResourceKey<Level> dimension;
        final UUID projectile;
        final UUID reflector;
        final UUID finalTarget;
        @Nullable
        UUID clone;
        final int maxAge;
        int age;

        Reflection(ResourceKey<Level> dimension, UUID projectile, UUID reflector,
                UUID finalTarget, @Nullable UUID clone, int maxAge) {
            this.dimension = dimension;
            this.projectile = projectile;
            this.reflector = reflector;
            this.finalTarget = finalTarget;
            this.clone = clone;
            this.maxAge = maxAge;
        }
    }

    /**
     * True only while the projectile has a live steering entry; entries leave the map on expiry,
     * on projectile death or when no target remains.
     */
    public static boolean isTracked(Entity projectile) {
        return REFLECTIONS.containsKey(projectile.getUUID());
    }

    /**
     * Registers the projectile and turns it at once toward the clone if one is given, otherwise at
     * the original caster, so it does not travel a tick on its old heading.
     */
    public static void track(Projectile projectile, LivingEntity reflector,
            LivingEntity originalCaster, @Nullable CloneEntity clone, int maxAge) {
        REFLECTIONS.put(projectile.getUUID(), new Reflection(projectile.level().dimension(),
                projectile.getUUID(), reflector.getUUID(), originalCaster.getUUID(),
                clone != null ? clone.getUUID() : null, maxAge));
        Entity first = clone != null ? clone : originalCaster;
        aimAt(projectile, first);
    }

    /**
     * remaining counts strikes down to zero, while dealt counts up and selects the damage type by
     * parity.
     */
    private static final class Flurry {
        final ResourceKey<Level> dimension;
        final UUID attacker;
        final UUID target;
        final ManasSkillInstance instance;
        final BalinSkill skill;
        int remaining;
        int dealt;

        Flurry(ResourceKey<Level> dimension, UUID attacker, UUID target,
                ManasSkillInstance instance, BalinSkill skill, int hits) {
            this.dimension = dimension;
            this.attacker = attacker;
            this.target = target;
            this.instance = instance;
            this.skill = skill;
            this.remaining = hits;
        }
    }

    /**
     * center is refreshed every windup tick and stays fixed from detonation on, so the aftermath
     * plays where the flash happened.
     */
    private static final class RevengeBurst {
        final ResourceKey<Level> dimension;
        final UUID attacker;
        final ManasSkillInstance instance;
        final BalinSkill skill;
        final float damage;
        final double radius;
        Vec3 center;
        int age;

        RevengeBurst(ResourceKey<Level> dimension, UUID attacker, ManasSkillInstance instance,
                BalinSkill skill, float damage, double radius, Vec3 center) {
            this.dimension = dimension;
            this.attacker = attacker;
            this.instance = instance;
            this.skill = skill;
            this.damage = damage;
            this.radius = radius;
            this.center = center;
        }
    }

    /**
     * next is the index of the next orb to land and age the ticks since the cast. target may be
     * swapped for a nearby enemy or cleared, and aim follows the live target.
     */
    private static final class TrillionBarrage {
        final ResourceKey<Level> dimension;
        final UUID attacker;
        @Nullable
        UUID target;
        final ManasSkillInstance instance;
        final BalinSkill skill;
        final int orbs;
        final int flight;
        final double ratio;
        final double splash;
        Vec3 aim;
        int age;
        int next;

        TrillionBarrage(ResourceKey<Level> dimension, UUID attacker, @Nullable UUID target,
                ManasSkillInstance instance, BalinSkill skill, int orbs, int flight,
                double ratio, double splash, Vec3 aim) {
            this.dimension = dimension;
            this.attacker = attacker;
            this.target = target;
            this.instance = instance;
            this.skill = skill;
            this.orbs = orbs;
            this.flight = flight;
            this.ratio = ratio;
            this.splash = splash;
            this.aim = aim;
        }
    }

    /**
     * A hit count of zero or less strikes nothing: tickFlurries skips the strike loop and removes
     * the entry on its first pass.
     */
    public static void startFlurry(LivingEntity attacker, LivingEntity target,
            ManasSkillInstance instance, BalinSkill skill, int hits) {
        FLURRIES.add(new Flurry(attacker.level().dimension(), attacker.getUUID(),
                target.getUUID(), instance, skill, hits));
    }

    // ---------------- Revenge Counter burst ---------------------------------

    /** Arms the windup at the attacker; it detonates from their position in {@link #REVENGE_WINDUP} ticks. */
    public static void startRevenge(LivingEntity attacker, ManasSkillInstance instance,
            BalinSkill skill, float damage, double radius) {
        // Starts at the attacker's mid-height; tickBursts overwrites this point on every windup
        // tick, so only the position at detonation matters.
        BURSTS.add(new RevengeBurst(attacker.level().dimension(), attacker.getUUID(), instance,
                skill, damage, radius, attacker.position().add(0, attacker.getBbHeight() * 0.5, 0)));
        // A null player makes the server broadcast the sound to everyone nearby, the caster
        // included.
        attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.8F);
    }

    // ---------------- Trillion Dark -----------------------------------------

    /** Orbs fired for a hold of {@code heldTicks}: ramps over {@link #TRILLION_CHARGE_TICKS}, or the whole pool when released full. */
    public static int trillionOrbs(int max, int heldTicks, boolean full) {
        // A full release skips both the ramp and the minimum.
        if (full) {
            return max;
        }
        // The held fraction is capped at 1, so holding past TRILLION_CHARGE_TICKS adds nothing;
        // for example, max 40 held for 5 ticks gives ceil(3.33) = 4.
        int orbs = (int) Math.ceil(max * Math.min(1.0, heldTicks / (double) TRILLION_CHARGE_TICKS));
        // The floor is min(8, max), so a pool smaller than 8 cannot push the lower bound above
        // max. In the example above, 4 is raised to 8; with max 5 the floor is 5, and with max 0
        // the result is 0.
        return Mth.clamp(orbs, Math.min(TRILLION_MIN_ORBS, max), max);
    }

    /** Tells clients around the caster that the hold is charging. */
    public static void trillionCharge(LivingEntity entity, int ticks, int orbs, long seed) {
        // Mode 0 with the elapsed ticks and orb count; -1 as the target id and the zero
        // coordinates mean no target or aim point yet.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new TrillionDarkPacket(entity.getId(), 0, ticks, orbs,
                        seed, -1, 0, 0, 0, 0));
    }

    /** Tells clients around the caster that the hold was cancelled. */
    public static void trillionCancel(LivingEntity entity) {
        // Mode 2 with every other field zeroed or -1.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new TrillionDarkPacket(entity.getId(), 2, 0, 0, 0, -1,
                        0, 0, 0, 0));
    }

    /** The nearest enemy within {@code range} that the attacker can see. */
    @Nullable
    public static LivingEntity nearestEnemy(LivingEntity attacker, double range) {
        // The box query finds candidates in a cube; the squared-distance check trims them to a
        // sphere of radius range around the attacker. On equal distances the first entity found is
        // kept.
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : attacker.level().getEntitiesOfClass(LivingEntity.class,
                attacker.getBoundingBox().inflate(range),
                e -> isTrillionEnemy(attacker, e) && attacker.hasLineOfSight(e))) {
            double dist = e.distanceToSqr(attacker);
            if (dist < bestDist && dist <= range * range) {
                best = e;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Starts the barrage at {@code aim} and broadcasts the cast. The orbs'
     * flight time to the aim point is computed server-side and sent along so
     * the client effects match the impact ticks.
     */
    public static void startTrillion(LivingEntity attacker, ManasSkillInstance instance,
            BalinSkill skill, @Nullable LivingEntity target, Vec3 aim, int orbs, long seed,
            double ratio, double splash) {
        // Measured from one block above the attacker's feet; for example, 10 blocks gives ceil(10
        // / 2.2) = 5 ticks of flight.
        double dist = attacker.position().add(0, 1.0, 0).distanceTo(aim);
        int flight = Mth.clamp((int) Math.ceil(dist / TRILLION_SPEED),
                TRILLION_MIN_FLIGHT, TRILLION_MAX_FLIGHT);
        // target is null when casting at a bare point, and trillionHit then never searches for a
        // replacement.
        BARRAGES.add(new TrillionBarrage(attacker.level().dimension(), attacker.getUUID(),
                target != null ? target.getUUID() : null, instance, skill, orbs, flight,
                ratio, splash, aim));
        // Mode 1 carries the same flight value the server uses, so client impacts line up with
        // tickBarrages; -1 stands for no target.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(attacker,
                new TrillionDarkPacket(attacker.getId(), 1, 0, orbs, seed,
                        target != null ? target.getId() : -1, aim.x, aim.y, aim.z, flight));
        attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.4F, 0.6F);
    }

    /** Whether {@code e} may be hit by the attacker: alive, not an ally, not a Balin clone, not the attacker. */
    private static boolean isTrillionEnemy(LivingEntity attacker, LivingEntity e) {
        // Alliance is checked in both directions, so an entity is spared if either side counts the
        // other as an ally.
        return e != attacker && e.isAlive() && !e.isAlliedTo(attacker)
                && !attacker.isAlliedTo(e) && !isBalinClone(e);
    }

    /** True for any Balin clone. */
    public static boolean isBalinClone(Entity entity) {
        // Both conditions must hold, so a CloneEntity without the owner tag is not treated as a
        // Balin clone.
        return entity instanceof CloneEntity
                && entity.getPersistentData().hasUUID(TAG_CLONE_OWNER);
    }

    /** Discards every Balin clone of {@code owner} in all loaded levels. */
    public static void discardClonesOf(MinecraftServer server, UUID owner) {
        // Clones found in every level are collected first and discarded afterwards, so no entity
        // is removed while getAllEntities is being iterated.
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> found = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (isBalinClone(entity) && owner.equals(
                        entity.getPersistentData().getUUID(TAG_CLONE_OWNER))) {
                    found.add(entity);
                }
            }
            found.forEach(Entity::discard);
        }
    }

    /** Forked electric arcs crackling around {@code entity}. */
    public static void crackle(ServerLevel level, LivingEntity entity, int arcs) {
        // Each arc starts and ends on a ring of radius w around the feet at a random height. a1
        // lies within ±1.2 radians of a0, which keeps arcs short and hugging the body; for
        // example, a 0.6-wide entity gives w = 0.84.
        RandomSource rand = entity.getRandom();
        Vec3 base = entity.position();
        double w = entity.getBbWidth() * 0.9 + 0.3;
        double h = entity.getBbHeight();
        for (int i = 0; i < arcs; i++) {
            double a0 = rand.nextDouble() * Math.PI * 2;
            double a1 = a0 + (rand.nextDouble() - 0.5) * 2.4;
            Vec3 from = base.add(Math.cos(a0) * w, rand.nextDouble() * h, Math.sin(a0) * w);
            Vec3 to = base.add(Math.cos(a1) * w, rand.nextDouble() * h, Math.sin(a1) * w);
            // Five segments with up to 0.25 blocks of jitter on each interior point.
            bolt(level, from, to, 5, 0.25, rand);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post fires after the world has ticked, so steering set here applies to the projectile's
        // next move.
        MinecraftServer server = event.getServer();
        tickReflections(server);
        tickFlurries(server);
        tickBursts(server);
        tickBarrages(server);
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Reflection state exists only on the server, so client-side impacts are ignored.
        if (projectile.level().isClientSide()) {
            return;
        }
        Reflection reflection = REFLECTIONS.get(projectile.getUUID());
        // Only entity hits are handled; block hits by a tracked projectile go through normal
        // handling.
        if (reflection == null || !(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        Entity hitEntity = hit.getEntity();
        // Compared by UUID because the tracking record stores UUIDs, not entity references.
        if (hitEntity.getUUID().equals(reflection.reflector)) {
            event.setCanceled(true); // never hits the reflector
        } else if (reflection.clone != null
                && hitEntity.getUUID().equals(reflection.clone)
                && projectile.level() instanceof ServerLevel level) {
            // The bounce clears the clone, discards it and re-aims at the caster; cancelling the
            // impact keeps the projectile alive to continue.
            bounceOffClone(level, projectile, reflection, hitEntity);
            event.setCanceled(true);
        }
    }

    /** Scales damage dealt by a projectile carrying the reflect multiplier tag. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Any direct damaging entity carrying the tag is scaled, whether or not it is still
        // tracked, since the tag lives in the entity's persistent data.
        Entity direct = event.getSource().getDirectEntity();
        if (direct == null || !direct.getPersistentData().contains(TAG_REFLECT_MULT)) {
            return;
        }
        // The current amount is multiplied by the stored float; for example, 6 damage with a 1.5
        // tag becomes 9.
        event.setAmount(event.getAmount() * direct.getPersistentData().getFloat(TAG_REFLECT_MULT));
    }

    // ---------------- Steering ----------------------------------------------

    private static void tickReflections(MinecraftServer server) {
        // The explicit iterator lets finished entries be removed in the same pass.
        Iterator<Reflection> it = REFLECTIONS.values().iterator();
        while (it.hasNext()) {
            Reflection reflection = it.next();
            ServerLevel level = server.getLevel(reflection.dimension);
            // If the dimension is unloaded, level is null and the entity resolves to null, so the
            // entry is dropped below.
            Entity entity = level != null ? level.getEntity(reflection.projectile) : null;
            // age is pre-incremented, so with maxAge 40 the projectile is steered on 40 ticks and
            // dropped on the 41st.
            if (!(entity instanceof Projectile projectile) || !projectile.isAlive()
                    || ++reflection.age > reflection.maxAge) {
                it.remove();
                continue;
            }

            Entity target = null;
            // A clone that vanished or died is forgotten here, and this tick falls through to the
            // original caster.
            if (reflection.clone != null) {
                target = level.getEntity(reflection.clone);
                if (target == null || !target.isAlive()) {
                    reflection.clone = null;
                    target = null;
                }
            }
            if (target == null) {
                // Without a clone, the original caster is the only target; if it is gone too, the
                // entry ends.
                target = level.getEntity(reflection.finalTarget);
                if (target == null || !target.isAlive()) {
                    it.remove(); // nothing left to aim at
                    continue;
                }
            }

            Vec3 pos = projectile.position();
            Vec3 velocity = projectile.getDeltaMovement();
            // Speed never drops below 1.6 blocks per tick, so a slowed or stopped projectile is
            // pushed back up.
            double speed = Math.max(velocity.length(), MIN_REFLECT_SPEED);
            Vec3 toTarget = target.getBoundingBox().getCenter().subtract(pos);
            // Already at the target's center: velocity is left as is this tick, but the entry is
            // kept.
            if (toTarget.lengthSqr() < 1.0e-6) {
                continue;
            }
            // Bending then rescaling keeps the speed constant. For example, velocity (2,0,0) and
            // desired (0,0,2) lerp to (0.9,0,1.1), about 1.42 long, which is scaled back to length
            // 2.
            Vec3 desired = toTarget.normalize().scale(speed);
            Vec3 steered = velocity.lengthSqr() < 1.0e-6
                    ? desired : velocity.lerp(desired, STEER);
            if (steered.lengthSqr() > 1.0e-6) {
                steered = steered.normalize().scale(speed);
            }

            // Sweep this tick's travel against the clone so a hit always lands.
            if (reflection.clone != null) {
                // The clone's box is inflated by 0.75 and clipped against this tick's path, so a
                // fast projectile cannot step over the clone between ticks; box.contains covers a
                // start already inside.
                AABB box = target.getBoundingBox().inflate(0.75);
                Optional<Vec3> clip = box.clip(pos, pos.add(steered));
                if (box.contains(pos) || clip.isPresent()) {
                    // The projectile is moved to the entry point first, so the bounce re-aims from
                    // the clone's surface.
                    clip.ifPresent(point -> projectile.setPos(point.x, point.y, point.z));
                    bounceOffClone(level, projectile, reflection, target);
                    continue;
                }
            }

            // The velocity is applied only when no clone was reached this tick.
            setVelocity(projectile, steered);
            // Sparks on every even age, a light trail.
            if (reflection.age % 2 == 0) {
                level.sendParticles(TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                        pos.x, pos.y, pos.z, 2, 0.1, 0.1, 0.1, 0.05);
            }
        }
    }

    // ---------------- Clone bounce ------------------------------------------

    /** The clone blocked it: lightning burst, clone gone, re-aim at the real caster. */
    private static void bounceOffClone(ServerLevel level, Projectile projectile,
            Reflection reflection, Entity clone) {
        // Clearing the clone first means later ticks and impacts aim only at the original caster,
        // and a second contact cannot bounce again.
        reflection.clone = null;
        Vec3 c = clone.getBoundingBox().getCenter();
        if (clone instanceof LivingEntity living) {
            crackle(level, living, 4);
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 30, 0.4, 0.8, 0.4, 0.05);
        level.sendParticles(TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                c.x, c.y, c.z, 25, 0.3, 0.6, 0.3, 0.4);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 1.6F);
        if (clone.getPersistentData().hasUUID(TAG_CLONE_OWNER)) {
            // An online player is looked up first; otherwise the owner is searched among this
            // level's entities, so a non-player owner also has the clone removed from its records.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(
                    clone.getPersistentData().getUUID(TAG_CLONE_OWNER));
            Entity ownerEntity = owner != null ? owner
                    : level.getEntity(clone.getPersistentData().getUUID(TAG_CLONE_OWNER));
            if (ownerEntity instanceof LivingEntity living) {
                BalinSkill.forgetClone(living, clone.getUUID());
            }
        }
        // The clone is discarded after the owner was told to forget it.
        clone.discard();
        // If the caster is gone, the projectile keeps its current velocity, and tickReflections
        // drops the entry next tick because it has no clone and no target.
        Entity target = level.getEntity(reflection.finalTarget);
        if (target != null && target.isAlive()) {
            aimAt(projectile, target);
        }
    }

    /**
     * Points the projectile at the target's center at its current speed or 1.6, whichever is
     * larger; a zero-length direction leaves the velocity untouched.
     */
    private static void aimAt(Projectile projectile, Entity target) {
        Vec3 dir = target.getBoundingBox().getCenter().subtract(projectile.position());
        if (dir.lengthSqr() > 1.0e-6) {
            setVelocity(projectile, dir.normalize().scale(
                    Math.max(projectile.getDeltaMovement().length(), MIN_REFLECT_SPEED)));
        }
    }

    private static void setVelocity(Projectile projectile, Vec3 velocity) {
        projectile.setDeltaMovement(velocity);
        double horizontal = velocity.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal), both in degrees, so the
        // model faces along the new velocity.
        projectile.setYRot((float) (Mth.atan2(velocity.x, velocity.z) * (180F / (float) Math.PI)));
        projectile.setXRot((float) (Mth.atan2(velocity.y, horizontal) * (180F / (float) Math.PI)));
        // The previous-tick rotations are set equal to the new ones, so clients do not interpolate
        // a swing from the old heading.
        projectile.yRotO = projectile.getYRot();
        projectile.xRotO = projectile.getXRot();
        projectile.hasImpulse = true; // send the steering to tracking clients
    }

    // ---------------- Attack flurry -----------------------------------------

    /** Two strikes per server tick, alternating Darkness and Fire damage. */
    private static void tickFlurries(MinecraftServer server) {
        // Up to two strikes per tick; a flurry of n hits lasts ceil(n / 2) ticks.
        Iterator<Flurry> it = FLURRIES.iterator();
        while (it.hasNext()) {
            Flurry flurry = it.next();
            ServerLevel level = server.getLevel(flurry.dimension);
            Entity attackerEntity = level != null ? level.getEntity(flurry.attacker) : null;
            Entity targetEntity = level != null ? level.getEntity(flurry.target) : null;
            // A missing level, a non-living entity or a death on either side ends the flurry
            // without further strikes.
            if (!(attackerEntity instanceof LivingEntity attacker)
                    || !(targetEntity instanceof LivingEntity target)
                    || !attacker.isAlive() || !target.isAlive()) {
                it.remove();
                continue;
            }
            // target.isAlive is rechecked, so the second strike of a tick is skipped if the first
            // one killed.
            for (int i = 0; i < 2 && flurry.remaining > 0 && target.isAlive(); i++) {
                strike(level, flurry, attacker, target);
            }
            // The entry is removed once all hits are spent or the target has died.
            if (flurry.remaining <= 0 || !target.isAlive()) {
                it.remove();
            }
        }
    }

    private static void strike(ServerLevel level, Flurry flurry,
            LivingEntity attacker, LivingEntity target) {
        // dealt is incremented before its parity is read: strike 1 deals Darkness, strike 2 Fire,
        // strike 3 Darkness, and so on.
        flurry.remaining--;
        flurry.dealt++;
        DamageSource source = flurry.skill.createSource(flurry.instance, attacker,
                flurry.dealt % 2 == 0 ? TensuraDamageTypes.FIRE_ELEMENTAL
                        : TensuraDamageTypes.DARKNESS_ELEMENTAL,
                2);
        // The damage is the attacker's main-weapon damage for this source, computed again on every
        // strike.
        float damage = TensuraDamageHelper.getMainWeaponDamage(attacker, target, source);
        // Resetting hurt immunity lets two strikes in the same tick both land.
        target.invulnerableTime = 0;
        target.hurt(source, damage);

        // Sliced hits: a quick sweep slash and a burst of Black Fire.
        Vec3 c = target.getBoundingBox().getCenter();
        RandomSource rand = attacker.getRandom();
        // A random offset within the target's box scatters the slash effects over its body.
        double ox = (rand.nextDouble() - 0.5) * target.getBbWidth();
        double oy = (rand.nextDouble() - 0.5) * target.getBbHeight();
        double oz = (rand.nextDouble() - 0.5) * target.getBbWidth();
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x + ox, c.y + oy, c.z + oz,
                1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), c.x + ox, c.y + oy, c.z + oz,
                4, 0.2, 0.2, 0.2, 0.02);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                0.7F, 0.8F + rand.nextFloat() * 0.6F);
    }

    // ---------------- Trillion Dark barrage ----------------------------------

    /**
     * Lands {@link #TRILLION_PER_TICK} orbs per server tick once each one's
     * flight time has elapsed, until all orbs are spent or the attacker is gone.
     */
    private static void tickBarrages(MinecraftServer server) {
        // Each barrage lands orbs in index order; next only grows.
        Iterator<TrillionBarrage> it = BARRAGES.iterator();
        while (it.hasNext()) {
            TrillionBarrage barrage = it.next();
            ServerLevel level = server.getLevel(barrage.dimension);
            Entity attackerEntity = level != null ? level.getEntity(barrage.attacker) : null;
            if (!(attackerEntity instanceof LivingEntity attacker) || !attacker.isAlive()) {
                it.remove();
                continue;
            }
            // age is incremented before checking, so with flight 5 orbs 0 and 1 land on the 5th
            // tick of the barrage, orbs 2 and 3 on the 6th, and so on.
            barrage.age++;
            while (barrage.next < barrage.orbs
                    && barrage.next / TRILLION_PER_TICK + barrage.flight <= barrage.age) {
                trillionHit(level, barrage, attacker, barrage.next);
                barrage.next++;
            }
            // A barrage with zero orbs is removed on its first tick without landing anything.
            if (barrage.next >= barrage.orbs) {
                it.remove();
            }
        }
    }

    private static void trillionHit(ServerLevel level, TrillionBarrage barrage,
            LivingEntity attacker, int orb) {
        // The stored target counts only if it still resolves to a living entity in this level.
        LivingEntity target = barrage.target != null
                && level.getEntity(barrage.target) instanceof LivingEntity living
                && living.isAlive() ? living : null;
        // A search happens only when a target was set; casts without one keep hitting the aim
        // point.
        if (target == null && barrage.target != null) {
            // The tracked target is gone — take the nearest enemy within 8 blocks
            // of the aim point, or keep hitting the spot if there is none.
            LivingEntity best = null;
            // Starting at 8 squared with a strict comparison limits the search to enemies nearer
            // than 8 blocks to the aim point.
            double bestDist = 8.0 * 8.0;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(barrage.aim, barrage.aim).inflate(8.0),
                    e -> isTrillionEnemy(attacker, e))) {
                double dist = e.distanceToSqr(barrage.aim);
                if (dist < bestDist) {
                    best = e;
                    bestDist = dist;
                }
            }
            target = best;
            // If nothing is found, target is cleared, so later orbs hit the last aim point without
            // searching again.
            barrage.target = best != null ? best.getUUID() : null;
        }
        if (target != null) {
            // The aim follows the live target's center, so the splash tracks a moving target.
            barrage.aim = target.getBoundingBox().getCenter();
        }
        DamageSource source = barrage.skill.createSource(barrage.instance, attacker,
                TensuraDamageTypes.DARKNESS_ELEMENTAL, 5);
        Vec3 aim = barrage.aim;
        // The query box is splash + 2 wide, so the locked target is still caught when its center
        // lies a little beyond the splash radius.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(aim, aim).inflate(barrage.splash + 2.0),
                e -> isTrillionEnemy(attacker, e))) {
            // The locked target is always hit; other enemies only if their box center lies within
            // splash of the aim.
            if (e != target
                    && e.getBoundingBox().getCenter().distanceTo(aim) > barrage.splash) {
                continue;
            }
            // Each victim takes main-weapon damage scaled by ratio; for example, 20 weapon damage
            // at ratio 0.25 gives 5 per orb.
            float damage = (float) (TensuraDamageHelper
                    .getMainWeaponDamage(attacker, e, source) * barrage.ratio);
            // Immunity is reset so several orbs landing in one tick all deal damage.
            e.invulnerableTime = 0;
            e.hurt(source, damage);
        }
        // An explosion sound plays on every third orb (0, 3, 6...), which keeps the sound count
        // down.
        if (orb % 3 == 0) {
            level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.7F, 1.3F + attacker.getRandom().nextFloat() * 0.5F);
        }
    }

    // ---------------- Revenge Counter bursts --------------------------------

    /** Drives every armed burst: track the attacker through the windup, detonate, then linger. */
    private static void tickBursts(MinecraftServer server) {
        // Each burst moves through windup at ages 0 to 13, detonation at 14, a silent gap at 15 to
        // 23 and the aftermath at 24 to 64.
        Iterator<RevengeBurst> it = BURSTS.iterator();
        while (it.hasNext()) {
            RevengeBurst burst = it.next();
            ServerLevel level = server.getLevel(burst.dimension);
            Entity attackerEntity = level != null ? level.getEntity(burst.attacker) : null;
            // The level and age check comes first; the attacker only matters during windup and at
            // detonation.
            if (level == null || burst.age > REVENGE_WINDUP + REVENGE_EXPAND + REVENGE_AFTERMATH) {
                it.remove();
                continue;
            }
            // Post-increment: age holds this tick's stage value while the stored age advances.
            int age = burst.age++;
            if (age < REVENGE_WINDUP) {
                // Losing the attacker during windup cancels the burst entirely.
                if (!(attackerEntity instanceof LivingEntity attacker) || !attacker.isAlive()) {
                    it.remove();
                    continue;
                }
                // Keep the detonation point on the attacker's body while they move.
                burst.center = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0);
                // The ring and sparks are drawn from the attacker's current position.
                windup(level, attacker, age);
            } else if (age == REVENGE_WINDUP) {
                // Detonation needs the attacker alive, since damage is credited to them.
                if (attackerEntity instanceof LivingEntity attacker && attacker.isAlive()) {
                    detonate(level, burst, attacker);
                } else {
                    it.remove(); // no attacker left to detonate from
                }
            } else if (age >= REVENGE_WINDUP + REVENGE_EXPAND) {
                // Ages in the expand window match no branch, so nothing happens then; the
                // aftermath receives its local age starting at 0.
                aftermath(level, burst, age - REVENGE_WINDUP - REVENGE_EXPAND);
            }
        }
    }

    /** The charge at the attacker's body, ramping toward the flash. */
    private static void windup(ServerLevel level, LivingEntity attacker, int age) {
        // k runs from 0 to 13/14 across the windup.
        float k = age / (float) REVENGE_WINDUP;
        if (age % 2 == 0) {
            // Arcs on even ticks, growing from 1 at age 0 to 3 by age 10.
            crackle(level, attacker, 1 + (int) (k * 3));
        }
        Vec3 c = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0);
        // The ring shrinks from 4.1 blocks at age 0 to about 0.85 at age 13, drawing in toward the
        // body.
        double r = 3.5 * (1.0 - k) + 0.6;
        for (int i = 0; i < 16; i++) {
            double a = (i / 16.0) * Math.PI * 2 + age * 0.5;
            double x = c.x + Math.cos(a) * r;
            double z = c.z + Math.sin(a) * r;
            double y = c.y + Math.sin(a * 2 + age) * 0.6;
            // With a count of 0, the offsets act as a velocity, so each particle moves 15% of the
            // way toward the center.
            level.sendParticles(ParticleTypes.END_ROD, x, y, z,
                    0, (c.x - x) * 0.15, (c.y - y) * 0.15, (c.z - z) * 0.15, 1.0);
        }
        // A thunder sound every third tick, louder and higher-pitched as k grows.
        if (age % 3 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 0.5F + k, 1.6F + k * 0.4F);
        }
    }

    /**
     * The flash: sends the flash effect to nearby clients, then deals
     * {@code damage} to every enemy in the radius and knocks them back from the
     * center, harder the closer they are.
     */
    private static void detonate(ServerLevel level, RevengeBurst burst, LivingEntity attacker) {
        Vec3 c = burst.center;
        // The flash packet reaches players within radius * 3 + 32; for example, a radius of 10
        // gives 62 blocks.
        PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z,
                burst.radius * 3.0 + 32.0,
                new RevengeCounterFlashPacket(c.x, c.y, c.z, (float) burst.radius));
        sendForced(level, ParticleTypes.FLASH, c.x, c.y, c.z, 6, 0.4, 0.4, 0.4, 0.0);
        // One emitter plus one per 8 blocks of radius.
        sendForced(level, ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z,
                1 + (int) (burst.radius / 8.0), 0.5, 0.5, 0.5, 0.0);
        sendForced(level, ParticleTypes.END_ROD, c.x, c.y, c.z, 200,
                0.2, 0.2, 0.2, 0.25 + burst.radius * 0.04);
        sendForced(level, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                c.x, c.y, c.z, 120, 0.5, 0.5, 0.5, 0.8);
        // Volume is 2 + radius / 4, clamped to 2 to 10; for example, a radius of 12 gives 5, and
        // 40 gives 12, cut to 10.
        float volume = (float) Mth.clamp(2.0 + burst.radius / 4.0, 2.0, 10.0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, volume, 0.7F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, volume, 0.9F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volume, 0.6F);
        DamageSource source = burst.skill.createSource(burst.instance, attacker,
                TensuraDamageTypes.DARKNESS_ELEMENTAL, 4);
        // The box finds candidates; the distance check below trims them to a sphere measured from
        // each target's box center.
        AABB area = new AABB(c, c).inflate(burst.radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != attacker && e.isAlive() && !e.isAlliedTo(attacker)
                        && !attacker.isAlliedTo(e))) {
            double dist = target.getBoundingBox().getCenter().distanceTo(c);
            if (dist > burst.radius) {
                continue;
            }
            // Immunity is reset so a target hit moments earlier still takes the burst.
            target.invulnerableTime = 0;
            target.hurt(source, burst.damage);
            // Knockback falls from 1.9 at the center to 0.4 at the edge; for example, radius 10
            // and distance 5 give 1.15.
            Vec3 push = target.position().subtract(c).normalize()
                    .scale(1.5 * (1.0 - dist / burst.radius) + 0.4);
            // The horizontal push follows the direction from the center, with a fixed 0.4 vertical
            // lift.
            target.push(push.x, 0.4, push.z);
            // Marks the target so the new velocity is sent to clients.
            target.hurtMarked = true;
        }
    }

    /** Slow churning wake where the strike struck: smoke, ash and guttering arcs. */
    private static void aftermath(ServerLevel level, RevengeBurst burst, int age) {
        // Runs on every third aftermath tick: ages 0, 3, ... 39.
        if (age % 3 != 0) {
            return;
        }
        Vec3 c = burst.center;
        double r = burst.radius * 0.8;
        // The particle count is twice 80% of the radius, clamped to 6 to 60; for example, radius
        // 10 gives r = 8 and 16 particles.
        int count = (int) Mth.clamp(r * 2.0, 6, 60);
        sendForced(level, ParticleTypes.LARGE_SMOKE, c.x, c.y - 0.5, c.z,
                count, r * 0.5, 0.6, r * 0.5, 0.02);
        sendForced(level, ParticleTypes.ASH, c.x, c.y, c.z,
                count, r * 0.5, 1.0, r * 0.5, 0.0);
        // Sparks appear only in the early aftermath, ages 0 to 12, then only smoke and ash remain.
        if (age < 15) {
            sendForced(level, TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                    c.x, c.y, c.z, count / 2, r * 0.4, 0.5, r * 0.4, 0.2);
        }
    }

    /**
     * Draws a jagged line: interior vertices are displaced by up to ±jitter on each axis, while
     * the endpoints stay exact.
     */
    private static void bolt(ServerLevel level, Vec3 from, Vec3 to, int segments,
            double jitter, RandomSource rand) {
        Vec3 prev = from;
        for (int s = 1; s <= segments; s++) {
            double k = (double) s / segments;
            Vec3 next = from.lerp(to, k);
            if (s < segments) {
                next = next.add((rand.nextDouble() - 0.5) * 2 * jitter,
                        (rand.nextDouble() - 0.5) * 2 * jitter,
                        (rand.nextDouble() - 0.5) * 2 * jitter);
            }
            // About four particles per block along each segment, at least one, alternating spark
            // and end-rod.
            int steps = Math.max(1, (int) Math.ceil(prev.distanceTo(next) * 4));
            for (int i = 0; i < steps; i++) {
                // i stops short of steps, so each segment's end point is drawn as the start of the
                // next; the final point itself is not drawn.
                Vec3 p = prev.lerp(next, (double) i / steps);
                sendForced(level, i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD,
                        p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            prev = next;
        }
    }

    /**
     * The force flag makes clients show these particles beyond their usual particle range, and
     * only players within 160 blocks of the point are sent them.
     */
    private static <T extends ParticleOptions> void sendForced(ServerLevel level, T type,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) < 160.0 * 160.0) {
                level.sendParticles(player, type, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
