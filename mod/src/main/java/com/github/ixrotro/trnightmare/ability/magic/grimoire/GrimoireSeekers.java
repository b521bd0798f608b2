/*
 * Moves homing projectiles on the server as plain objects rather than entities, and keeps two
 * related kinds of state, all advanced by one server-tick handler on a shared clock. launch adds a
 * seeker to a list that the handler steps each tick until the seeker strikes, meets a block,
 * outlives its life or, while still waiting, loses its caster. startOrbit registers a per-caster
 * launcher that fires a seeker at a qualifying target on its own cooldown until its count or time
 * runs out, reporting what is left to clients. addBleed keeps a decaying per-victim meter that
 * bursts for a share of maximum health once it reaches a threshold. All of this state is cleared
 * when the server stops.
 */
package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.GreatTomb;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Homing seekers, the per-caster orbits that launch them, and the per-victim bleed meter.
 *
 * A seeker may first wait, coasting on its initial velocity; then it picks the nearest hostile
 * target, turns toward it and strikes the first enemy it touches. A seeker that loses its target
 * looks for the next one.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GrimoireSeekers {

    /** Visual styles sent to clients with the seeker effects. */
    public static final int STYLE_SPIRIT = 0;
    public static final int STYLE_STAR = 1;
    public static final int STYLE_SOUL = 2;

    /**
     * How a seeker moves, how hard and how wide it hits, how long it lives and whether it passes
     * through blocks.
     */
    public record Spec(double speed, double turn, float damage, double hitRadius, int life, int style,
            boolean passBlocks) {
    }

    /**
     * Used when a seeker in flight has to pick a new target; orbits search with their own range
     * instead.
     */
    private static final double SEEK_RANGE = 28.0;

    /** How long bleed lasts without another hit to feed it. */
    private static final int BLEED_MEMORY_TICKS = 160;

    /**
     * Stepped through a copy each tick, so removing a finished seeker during the loop can't break
     * iteration.
     */
    private static final List<Seeker> SEEKERS = new ArrayList<>();

    /** At most one orbit per caster: starting a new one replaces the old. */
    private static final Map<UUID, Orbit> ORBITS = new HashMap<>();

    /**
     * Keyed by victim UUID; stale entries are pruned every 200 ticks, so victims that are never
     * hit again don't pile up.
     */
    private static final Map<UUID, Bleed> BLEEDS = new HashMap<>();

    private static long clock;

    private GrimoireSeekers() {
    }

    /**
     * Position and velocity live here rather than on an entity; until is an absolute tick on the
     * class clock, and wait counts down the coasting ticks.
     */
    private static final class Seeker {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Spec spec;
        Vec3 pos;
        Vec3 velocity;
        @Nullable LivingEntity target;
        int wait;
        final long until;

        Seeker(ServerLevel level, LivingEntity caster, DamageSource source, Spec spec, Vec3 pos, Vec3 velocity,
               @Nullable LivingEntity target, int wait, long until) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.spec = spec;
            this.pos = pos;
            this.velocity = velocity;
            this.target = target;
            this.wait = wait;
            this.until = until;
        }
    }

    /**
     * left counts the seekers still to launch, and nextLaunch starts at 0, so the first launch can
     * happen on the first tick a target is found.
     */
    private static final class Orbit {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Spec spec;
        final double range;
        final int interval;
        final long until;
        int left;
        long nextLaunch;

        Orbit(ServerLevel level, LivingEntity caster, DamageSource source, Spec spec, double range, int interval,
              int count, long until) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.spec = spec;
            this.range = range;
            this.interval = interval;
            this.left = count;
            this.until = until;
        }
    }

    /** Bleed meter for one victim: the bleed value and when it expires if not fed again. */
    private static final class Bleed {
        double value;
        long until;
    }

    /**
     * Adds {@code amount} to the target's bleed meter. Returns without effect while the meter stays
     * below {@code threshold}; otherwise the meter is cleared and the target bursts, taking
     * {@code share} of its maximum health, no more than {@code cap}.
     */
    public static void addBleed(ServerLevel level, LivingEntity target, DamageSource source,
                                double amount, double threshold, double share, float cap) {
        // A stale meter, one not fed within BLEED_MEMORY_TICKS, restarts from zero before the new
        // amount is added.
        Bleed bleed = BLEEDS.computeIfAbsent(target.getUUID(), uuid -> new Bleed());
        if (bleed.until < clock) {
            bleed.value = 0;
        }
        bleed.value += amount;
        bleed.until = clock + BLEED_MEMORY_TICKS;
        // e.g. with threshold 10 and amount 4 per hit, hits within 160 ticks of each other read 4,
        // 8, then 12, and the third hit bursts.
        if (bleed.value < threshold) {
            return;
        }
        // The entry is removed before the strike, so the next hit starts a fresh meter.
        BLEEDS.remove(target.getUUID());
        Vec3 at = target.getBoundingBox().getCenter();
        Grimoire.fx(level, at, 26, target.getId(), target.getId(), at, at,
                0, target.getBbHeight(), target.getId() + clock);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 2f, 0.5f);
        // e.g. maximum health 200 and share 0.25 give 50, which a cap of 40 lowers to 40.
        GreatTomb.strike(target, source, Math.min(cap, (float) (target.getMaxHealth() * share)));
    }

    /**
     * Whether {@code other} counts as hostile to the caster: a recent combat partner, a mob
     * targeting the caster's allies, or an unowned enemy.
     */
    public static boolean hostile(LivingEntity caster, LivingEntity other) {
        // A recent combat partner counts as hostile even when it is someone's pet.
        if (other == caster.getLastHurtByMob() || other == caster.getLastHurtMob()) {
            return true;
        }
        if (other instanceof Mob mob && mob.getTarget() != null && ExplosionBlasts.ally(caster, mob.getTarget())) {
            return true;
        }
        // An Enemy with an owner UUID passes only through the first two tests.
        return other instanceof Enemy
                && (!(other instanceof OwnableEntity pet) || pet.getOwnerUUID() == null);
    }

    @Nullable
    private static LivingEntity nearest(ServerLevel level, LivingEntity caster, Vec3 from, double range) {
        // Returns the first qualifying entity in the order enemiesNear gives, skipping the
        // caster's thralls; null means nothing in range qualifies.
        for (LivingEntity entity : MiscSpellTargets.enemiesNear(level, caster, from, range, false)) {
            if (!Grimoire.isThrallOf(entity, caster) && hostile(caster, entity)) {
                return entity;
            }
        }
        return null;
    }

    /** @return false once the seeker should be removed from play. */
    private static boolean tickSeeker(Seeker seeker) {
        // A waiting seeker vanishes when its caster dies, but once homing it flies on after the
        // caster's death.
        if (clock >= seeker.until || (!seeker.caster.isAlive() && seeker.wait > 0)) {
            return false;
        }
        Vec3 from = seeker.pos;
        if (seeker.wait > 0) {
            // still waiting: coast on the current velocity, damped each tick
            seeker.wait--;
            // Coasting skips the collision and hit tests, and velocity decays by 0.86 per tick,
            // e.g. 1.0, 0.86, 0.74.
            seeker.pos = from.add(seeker.velocity);
            seeker.velocity = seeker.velocity.scale(0.86);
        } else {
            // A target is kept until it dies or leaves the level, then replaced by a fresh search
            // around the seeker.
            if (seeker.target == null || !seeker.target.isAlive() || seeker.target.level() != seeker.level) {
                seeker.target = nearest(seeker.level, seeker.caster, seeker.pos, SEEK_RANGE);
            }
            // A near-zero velocity, such as the Vec3.ZERO that orbit launches use, has no
            // direction, so the caster's look direction is used instead.
            Vec3 bent = seeker.velocity.lengthSqr() < 1.0e-4
                    ? seeker.caster.getLookAngle()
                    : seeker.velocity.normalize();
            if (seeker.target != null) {
                Vec3 to = seeker.target.getBoundingBox().getCenter().subtract(seeker.pos);
                if (to.lengthSqr() > 1.0e-4) {
                    // turn is the lerp fraction per tick: 0 keeps the heading and 1 points
                    // straight at the target's centre.
                    bent = bent.lerp(to.normalize(), seeker.spec.turn()).normalize();
                }
            }
            // Speed is reset to spec.speed every tick, so the coasting decay never carries over
            // into homing.
            seeker.velocity = bent.scale(seeker.spec.speed());
            Vec3 next = seeker.pos.add(seeker.velocity);
            // A block on the path ends the seeker at its current position, before it moves.
            if (!seeker.spec.passBlocks() && seeker.level.clip(new ClipContext(seeker.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, seeker.caster)).getType()
                    != HitResult.Type.MISS) {
                impact(seeker, seeker.pos);
                return false;
            }
            seeker.pos = next;
            // Candidates come from a sphere wider than the hit radius; the inflated bounding-box
            // test below decides the actual hit.
            for (LivingEntity victim : MiscSpellTargets.enemiesNear(seeker.level, seeker.caster, seeker.pos,
                    seeker.spec.hitRadius() + 1.5, false)) {
                if (Grimoire.isThrallOf(victim, seeker.caster)
                        || !victim.getBoundingBox().inflate(seeker.spec.hitRadius()).contains(seeker.pos)) {
                    continue;
                }
                // Only the first victim that passes the test is struck, and then the seeker ends.
                GreatTomb.strike(victim, seeker.source, seeker.spec.damage());
                impact(seeker, seeker.pos);
                return false;
            }
        }
        // Drawn only on even ticks, and only for this tick's step from the start position to the
        // new one.
        if ((clock & 1) == 0) {
            // trail effect every other tick
            Grimoire.fx(seeker.level, seeker.pos, 22, seeker.caster.getId(), -1,
                    from, seeker.pos, 0, seeker.spec.style(), 0L);
        }
        return true;
    }

    private static void impact(Seeker seeker, Vec3 at) {
        Grimoire.fx(seeker.level, at, 23, seeker.caster.getId(), -1, at, at, 0, seeker.spec.style(), 0L);
        seeker.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1f, 1.4f);
    }

    private static void tickOrbits() {
        Iterator<Orbit> iterator = ORBITS.values().iterator();
        while (iterator.hasNext()) {
            Orbit orbit = iterator.next();
            // Any end condition sends a zero count and zero time before the orbit is removed.
            if (orbit.until <= clock || orbit.left <= 0 || !orbit.caster.isAlive() || orbit.caster.isRemoved()
                    || orbit.caster.level() != orbit.level) {
                sendOrbit(orbit.caster, 0, 0);
                iterator.remove();
                continue;
            }
            if (clock < orbit.nextLaunch) {
                continue;
            }
            LivingEntity target = nearest(orbit.level, orbit.caster, orbit.caster.getEyePosition(), orbit.range);
            // With no target the cooldown is left unchanged, so the orbit tries again on the next
            // tick.
            if (target == null) {
                continue;
            }
            Vec3 start = orbit.caster.getEyePosition().add(0, 0.3, 0);
            // Launched with zero velocity and no wait, so the seeker homes from its first tick
            // along the caster's look direction.
            launch(orbit.level, orbit.caster, orbit.source, orbit.spec, start, Vec3.ZERO, target, 0);
            orbit.left--;
            // e.g. interval 10 after a launch at clock 300 allows the next launch at 310.
            orbit.nextLaunch = clock + orbit.interval;
            // tell clients the remaining count and time
            sendOrbit(orbit.caster, orbit.left, (int) (orbit.until - clock));
            orbit.level.playSound(null, start.x, start.y, start.z, SoundEvents.ENDER_EYE_LAUNCH,
                    SoundSource.PLAYERS, 0.8f, 1.3f);
        }
    }

    public static void startOrbit(ServerLevel level, LivingEntity caster, DamageSource source, Spec spec,
                           double range, int interval, int count, int keepTicks) {
        // Storing replaces any orbit for this caster without sending an end message for it; the
        // new count and keep time are sent straight after.
        ORBITS.put(caster.getUUID(), new Orbit(level, caster, source, spec, range, interval, count, clock + keepTicks));
        sendOrbit(caster, count, keepTicks);
    }

    private static void sendOrbit(LivingEntity caster, int left, int keepTicks) {
        // Does nothing when the caster's level is not a server level.
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = caster.position();
        Grimoire.fx(level, at, 24, caster.getId(), caster.getId(), at, at, keepTicks, left, 0L);
    }

    public static void launch(ServerLevel level, LivingEntity caster, DamageSource source, Spec spec, Vec3 start,
                       Vec3 velocity, @Nullable LivingEntity target, int wait) {
        // Life starts after the wait: wait 10 and life 40 at clock 100 give until 150.
        SEEKERS.add(new Seeker(level, caster, source, spec, start, velocity, target, wait, clock + wait + spec.life()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        if (!SEEKERS.isEmpty()) {
            List<Seeker> snapshot = new ArrayList<>(SEEKERS);
            for (Seeker seeker : snapshot) {
                if (!tickSeeker(seeker)) {
                    // Seeker doesn't override equals, so this removes this exact instance.
                    SEEKERS.remove(seeker);
                }
            }
        }
        // Orbits run after the seekers, so a seeker launched this tick first moves on the next
        // tick.
        tickOrbits();
        if (clock % 200 == 0) {
            // Every 200 ticks, meters past their expiry are dropped.
            BLEEDS.values().removeIf(bleed -> bleed.until < clock);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These static collections would otherwise carry seekers, orbits and meters into the next
        // server started in the same process.
        SEEKERS.clear();
        ORBITS.clear();
        BLEEDS.clear();
        clock = 0;
    }
}
