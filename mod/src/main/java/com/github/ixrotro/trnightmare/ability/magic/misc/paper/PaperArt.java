/*
 * Runs server-side paper spell effects: butterfly swarms, shuriken fans, delayed wave "seas", and
 * the flight grant and safe-fall window for paper wings. Butterflies, shuriken and seas sit in
 * static lists that the launch methods fill, and tickAll advances them once per server tick,
 * removing each one on a hit, a block or expiry. Each spawn, retarget and removal sends a
 * PaperMagicFxPacket. Wing flight is a transient creative-flight attribute modifier; revoking it
 * can open a per-UUID safe-fall window that safeFall checks and tickAll prunes every 200 ticks.
 * clear empties all of this state at once.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PaperMagicFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * Shared machinery for the paper arts: the server-simulated butterflies,
 * shuriken and sea, plus the flight and safe-fall bookkeeping for paper wings.
 *
 * <p>Cosmetics travel to clients through {@link PaperMagicFxPacket}s.
 */
public final class PaperArt {
    /** Attribute modifier id of the creative-flight grant given by paper wings. */
    public static final ResourceLocation WINGS_FLIGHT =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "paper_wings_flight");

    public static final int WINGS_REFRESH = 20;
    /** Duration passed along with the wings-on effect. */
    public static final int WINGS_LINGER = 32;

    /**
     * Reads the config on every call, so an edited value applies to the next launch; tickSeas also
     * reads it each tick, so a changed sea radius or height reaches seas already running.
     */
    private static NightmarePaperMagicConfig cfg() {
        return NightmarePaperMagicConfig.get();
    }

    // ---- butterflies ------------------------------------------------------

    private static final class Butterfly {
        /**
         * Damage, blindness ticks, speed, range and lifetime are fixed at launch. Only target,
         * pos, vel and age change from tick to tick. The key sets the flutter phase in steer and
         * is sent with every packet for this butterfly.
         */
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final float damage;
        final int blind;
        final double speed;
        final double range;
        final int life;
        final long key;
        @Nullable LivingEntity target;
        Vec3 pos;
        Vec3 vel;
        int age;

        Butterfly(ServerLevel level, LivingEntity caster, DamageSource source, float damage, int blind,
                  double speed, double range, int life, long key, @Nullable LivingEntity target, Vec3 pos, Vec3 vel) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.damage = damage;
            this.blind = blind;
            this.speed = speed;
            this.range = range;
            this.life = life;
            this.key = key;
            this.target = target;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /**
     * Flies in a straight line, since vel never changes; it is removed once age reaches maxAge
     * ticks.
     */
    private static final class Shuriken {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final float damage;
        final Vec3 vel;
        final int maxAge;
        final long key;
        Vec3 pos;
        int age;

        Shuriken(ServerLevel level, LivingEntity caster, DamageSource source, float damage, Vec3 pos, Vec3 vel,
                 int maxAge, long key) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.damage = damage;
            this.pos = pos;
            this.vel = vel;
            this.maxAge = maxAge;
            this.key = key;
        }
    }

    /**
     * In-flight projectiles across all levels. They are changed only by the launch methods and the
     * tick loops, and the tick loops remove entries through their iterators.
     */
    private static final List<Butterfly> BUTTERFLIES = new ArrayList<>();
    private static final List<Shuriken> SHURIKEN = new ArrayList<>();

    // ---- safe fall after wing flight ends ---------------------------------

    /** player uuid -> game-time the fall-damage guard lapses. */
    private static final Map<UUID, Long> SAFE_FALL = new HashMap<>();

    // ---- one-shot fx ------------------------------------------------------

    /** Sends an fx packet through {@link PaperMagicFxPacket#send}. */
    public static void fx(ServerLevel level, net.minecraft.world.phys.Vec3 at, PaperMagicFxPacket packet) {
        PaperMagicFxPacket.send(level, at, packet);
    }

    /**
     * Steers flight: blends current velocity toward the desired heading, adds
     * vertical and side-to-side flutter, and caps the speed.
     */
    public static Vec3 steer(Vec3 pos, Vec3 vel, @Nullable Vec3 goal, double speed, int age, long key) {
        // With near-zero velocity the heading defaults to +Z. With no goal, or a goal within about
        // 0.001 blocks, the butterfly keeps its heading at full speed.
        Vec3 heading = vel.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : vel.normalize();
        Vec3 desired = (goal != null && !(goal.distanceToSqr(pos) < 1.0E-6))
                ? goal.subtract(pos).normalize().scale(speed)
                : heading.scale(speed);
        // The low byte of key (0..255) becomes a phase of 0.0 to 25.5 radians, so butterflies from
        // one swarm flutter out of step.
        double sway = ((key & 0xFF) * 0.1);
        // This is the horizontal perpendicular of the desired direction. For straight-up or
        // straight-down flight it is zero, so the side sway drops out.
        Vec3 side = new Vec3(-desired.z, 0, desired.x);
        side = side.lengthSqr() < 1.0E-6 ? Vec3.ZERO : side.normalize();
        // Each tick keeps 80% of the old velocity and adds 20% of the desired one, plus a vertical
        // bob of up to 0.06 and a side sway of up to 0.05. For example, speed 0.5, zero velocity
        // and a goal due +X give (0.1, bob, sway) on the first tick, which then converges toward
        // (0.5, 0, 0).
        Vec3 next = vel.scale(0.80).add(desired.scale(0.20))
                .add(new Vec3(0.0, Math.sin(age * 0.7 + sway) * 0.06, 0.0)
                        .add(side.scale(Math.sin(age * 0.33 + sway) * 0.05)));
        // The flutter can push the length past the speed, so it is capped at 1.3 times speed (0.65
        // for speed 0.5).
        double cap = speed * 1.3;
        return next.lengthSqr() > cap * cap ? next.normalize().scale(cap) : next;
    }

    /**
     * Tests only the block that contains the point. Any non-empty collision shape counts, even if
     * the point lies outside that shape within the block.
     */
    private static boolean solid(ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** The manifestation pop: a paper cloud flares where the magic appeared. */
    public static void release(ServerLevel level, LivingEntity caster, float size) {
        var p = caster.position();
        fx(level, p, new PaperMagicFxPacket(9,
                caster.getId(), -1, p, p, 0, size, caster.getRandom().nextLong()));
    }

    // ---- butterflies: swarming dart-lancers -------------------------------

    /** Releases a swarm: the aimed enemy first, then the enemies around the caster, spread round-robin. */
    public static void launchButterflies(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        NightmarePaperMagicConfig.PaperButterflies c = cfg().PaperButterflies;
        // Bad config values are bounded here: a count of 50 becomes 32, 0 becomes 1, and range,
        // speed and lifetime get floors of 1.0, 0.05 and 10 ticks.
        int count = Mth.clamp(c.count, 1, 32);
        double range = Math.max(1.0, c.range);
        double speed = Math.max(0.05, c.speed);
        int life = Math.max(10, c.lifetimeTicks);

        // Aimed foe comes first in the round-robin; the rest go to nearby foes.
        List<LivingEntity> targets = new ArrayList<>();
        // The reference check in the loop below keeps the aimed enemy from appearing twice in the
        // list.
        LivingEntity aimed = MiscSpellTargets.aimedEnemy(caster, range);
        if (aimed != null) targets.add(aimed);
        for (LivingEntity e : MiscSpellTargets.enemiesNear(level, caster, caster.getEyePosition(), range, false)) {
            if (e != aimed) targets.add(e);
        }

        net.minecraft.world.phys.Vec3 look = caster.getLookAngle();
        net.minecraft.world.phys.Vec3 origin = caster.getEyePosition();
        var rng = caster.getRandom();
        for (int i = 0; i < count; i++) {
            // Targets are handed out round-robin. Three targets and eight butterflies give indices
            // 0,1,2,0,1,2,0,1, so the aimed foe gets three. With no targets every butterfly starts
            // untargeted.
            LivingEntity target = targets.isEmpty() ? null : targets.get(i % targets.size());
            // Spaces the butterflies evenly around a ring: a count of 4 gives angles 0, π/2, π and
            // 3π/2.
            double angle = 6.2831855F * i / count;
            // Looking straight up or down makes this horizontal perpendicular zero, so +X is used
            // instead.
            Vec3 side = new Vec3(-look.z, 0.0, look.x);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            // up is perpendicular to both side and look, so the ring is an ellipse 0.9 wide and
            // 0.6 tall facing the look direction, 0.6 blocks ahead of the eyes.
            Vec3 up = side.cross(look).normalize();
            Vec3 ring = side.scale(Math.cos(angle) * 0.9).add(up.scale(Math.sin(angle) * 0.6));
            Vec3 pos = origin.add(look.scale(0.6)).add(ring);
            // Initial velocity is half speed forward plus 0.6 speed outward from the ring, plus a
            // random lift of 0.05 to 0.10.
            Vec3 vel = look.scale(speed * 0.5)
                    .add(ring.normalize().scale(speed * 0.6))
                    .add(0.0, 0.05 + rng.nextDouble() * 0.05, 0.0);
            long key = rng.nextLong();
            BUTTERFLIES.add(new Butterfly(level, caster, source, damage, Math.max(0, c.blindnessTicks),
                    speed, range, life, key, target, pos, vel));
            fx(level, pos, new PaperMagicFxPacket(0,
                    caster.getId(), target != null ? target.getId() : -1, pos, vel, life, (float) speed, key));
        }
    }

    @Nullable
    private static LivingEntity nearest(Butterfly b) {
        // Searches within three quarters of the swarm range around the butterfly itself and takes
        // the first entry enemiesNear returns.
        List<LivingEntity> near = MiscSpellTargets.enemiesNear(
                b.level, b.caster, b.pos, b.range * 0.75, false);
        return near.isEmpty() ? null : near.get(0);
    }

    private static void tickButterflies(MinecraftServer server) {
        if (BUTTERFLIES.isEmpty()) return;
        Iterator<Butterfly> it = BUTTERFLIES.iterator();
        while (it.hasNext()) {
            Butterfly b = it.next();
            // An entry belonging to another server's level is skipped without aging or removal.
            if (b.level.getServer() != server) continue;
            b.age++;

            LivingEntity target = b.target;
            if (target == null || !target.isAlive() || target.isRemoved() || target.level() != b.level) {
                // A lost target is replaced at once; an untargeted butterfly searches every 5 ticks.
                target = b.age % 5 != 0 && b.target == null ? null : nearest(b);
                // Sends a packet only when the target actually changes, so a fruitless search by
                // an untargeted butterfly sends nothing.
                if (target != b.target) { // new foe: tell clients
                    b.target = target;
                    fx(b.level, b.pos, new PaperMagicFxPacket(1,
                            b.caster.getId(), target != null ? target.getId() : -1, b.pos, b.vel, b.age,
                            (float) b.speed, b.key));
                }
            }

            Vec3 goalPoint = target != null
                    ? target.getBoundingBox().getCenter()
                    : null; // untargeted: keeps its heading
            // The old position is kept so hits are tested along the whole step, not just at its
            // end point.
            b.vel = steer(b.pos, b.vel, goalPoint, b.speed, b.age, b.key);
            Vec3 from = b.pos;
            b.pos = b.pos.add(b.vel);

            // Sting the living enemy the flight path crosses closest to its start.
            LivingEntity hit = null;
            double best = Double.MAX_VALUE;
            // The query box covers the step segment grown by 0.6, so a fast butterfly cannot pass
            // through an enemy between ticks.
            for (LivingEntity e : b.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, b.pos).inflate(0.6), e -> ExplosionBlasts.enemy(b.caster, e))) {
                AABB box = e.getBoundingBox().inflate(0.35);
                // Counts a hit if the new position lies inside the enemy box grown by 0.35 or the
                // segment crosses that box.
                if (!box.contains(b.pos) && !box.clip(from, b.pos).isPresent()) continue;
                // Among the hit candidates, the one whose box centre is nearest the step start
                // wins, not the one with the earliest crossing point.
                double d = e.getBoundingBox().getCenter().distanceToSqr(from);
                if (d < best) { best = d; hit = e; }
            }
            if (hit != null) {
                // The butterfly is removed before damage is dealt. Blindness is applied at
                // amplifier 0, only to a target still alive and only when the blindness ticks are
                // positive.
                it.remove();
                ExplosionBlasts.hurt(hit, b.source, b.damage);
                if (b.blind > 0 && hit.isAlive()) {
                    hit.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, b.blind, 0), b.caster);
                }
                fx(b.level, b.pos, new PaperMagicFxPacket(2,
                        b.caster.getId(), hit.getId(), b.pos, b.vel, 0, 1.0f, b.key));
                b.level.playSound(null, b.pos.x, b.pos.y, b.pos.z, SoundEvents.BOOK_PAGE_TURN,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.5f);
            } else if (b.age >= b.life || solid(b.level, b.pos) || (!b.caster.isAlive() && b.age > 20)) {
                // Otherwise the butterfly fades when age reaches its lifetime (a lifetime of 60
                // ends it at age 60), when it ends a step inside a colliding block, or when its
                // caster is dead and its age is past 20.
                it.remove();
                fx(b.level, b.pos, new PaperMagicFxPacket(3,
                        b.caster.getId(), -1, b.pos, b.vel, 0, 0.0f, b.key));
            }
        }
    }

    // ---- shuriken ---------------------------------------------------------

    /** Throws a fan of shuriken along the look direction. */
    public static void launchShuriken(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        NightmarePaperMagicConfig.PaperShuriken c = cfg().PaperShuriken;
        // maxAge is the range divided by the speed, rounded up: range 20 at speed 0.6 gives
        // ceil(33.3) = 34 ticks. The shuriken therefore travels about the configured range.
        int count = Mth.clamp(c.count, 1, 24);
        double speed = Math.max(0.2, c.speed);
        int maxAge = Math.max(1, Mth.ceil(Math.max(1.0, c.range) / speed));
        Vec3 look = caster.getLookAngle().normalize();
        // Shuriken start 0.6 blocks ahead of the eyes and 0.15 below them.
        Vec3 muzzle = caster.getEyePosition().add(look.scale(0.6)).add(0.0, -0.15, 0.0);
        double spread = Math.toRadians(Math.max(0.0, c.spreadDegrees));
        // The spin axis is world up unless the look is nearly vertical. Otherwise the axis would
        // almost match the look and the cross product would collapse.
        Vec3 axis = Math.abs(look.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        var rng = caster.getRandom();
        for (int i = 0; i < count; i++) {
            // k runs from -0.5 to 0.5 across the fan: five shuriken with a 30° spread get yaws of
            // -15°, -7.5°, 0°, 7.5° and 15°. A single shuriken flies straight along the look.
            double k = count == 1 ? 0.0 : (i / (double) (count - 1)) - 0.5;
            double yaw = k * spread;
            // Rodrigues rotation of the look direction around the chosen axis.
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            Vec3 dir = look.scale(cos)
                    .add(axis.cross(look).scale(sin))
                    .add(axis.scale(axis.dot(look) * (1 - cos)))
                    .normalize();
            Vec3 vel = dir.scale(speed);
            long key = rng.nextLong();
            SHURIKEN.add(new Shuriken(level, caster, source, damage, muzzle, vel, maxAge, key));
            // The fan index i travels in the packet's float slot.
            fx(level, muzzle, new PaperMagicFxPacket(4,
                    caster.getId(), -1, muzzle, vel, maxAge, i, key));
        }
    }

    private static void tickShuriken(MinecraftServer server) {
        if (SHURIKEN.isEmpty()) return;
        Iterator<Shuriken> it = SHURIKEN.iterator();
        while (it.hasNext()) {
            Shuriken s = it.next();
            if (s.level.getServer() != server) continue;
            Vec3 from = s.pos;
            Vec3 to = from.add(s.vel);
            // The block ray covers this tick's step against collision shapes and ignores fluids.
            // On a block hit the step is cut short at the hit point.
            net.minecraft.world.phys.BlockHitResult block = s.level.clip(new net.minecraft.world.level.ClipContext(
                    from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, s.caster));
            Vec3 end = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? to : block.getLocation();

            LivingEntity hit = null;
            Vec3 hitAt = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : s.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(0.6), e -> ExplosionBlasts.enemy(s.caster, e))) {
                // Enemy boxes grown by 0.3 are tested only along the cut-short segment, so nothing
                // behind the struck block is hit. The crossing nearest the start wins.
                var clip = e.getBoundingBox().inflate(0.3).clip(from, end);
                if (clip.isEmpty()) continue;
                double d = clip.get().distanceToSqr(from);
                if (d < best) { best = d; hit = e; hitAt = clip.get(); }
            }
            // An enemy hit takes priority over a block hit in the same tick, and the burst appears
            // at the exact crossing point.
            if (hit != null) {
                it.remove();
                ExplosionBlasts.hurt(hit, s.source, s.damage);
                fx(s.level, hitAt, new PaperMagicFxPacket(5,
                        s.caster.getId(), hit.getId(), hitAt, s.vel, s.age, 1.0f, s.key));
                s.level.playSound(null, hitAt.x, hitAt.y, hitAt.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.8f);
                continue;
            }
            if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                it.remove();
                fx(s.level, end, new PaperMagicFxPacket(5,
                        s.caster.getId(), -1, end, s.vel, s.age, 0.0f, s.key));
                continue;
            }
            // The shuriken advances and ages only after a clear step. It expires after maxAge
            // clear steps, about maxAge × speed blocks.
            s.pos = to;
            s.age++;
            if (s.age >= s.maxAge) {
                it.remove();
                fx(s.level, to, new PaperMagicFxPacket(5,
                        s.caster.getId(), -1, to, s.vel, s.age, 0.0f, s.key));
            }
        }
    }

    // ---- the sea: arms, then fires waves ----------------------------------

    private static final class Sea {
        /**
         * armAt is an absolute game time. fired counts the waves already released and stops at
         * waves.
         */
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final float damage;
        final long armAt;
        final int waves;
        final int interval;
        final long seed;
        int fired;

        Sea(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, float damage,
            long armAt, int waves, int interval, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.damage = damage;
            this.armAt = armAt;
            this.waves = waves;
            this.interval = interval;
            this.seed = seed;
        }
    }

    private static final List<Sea> SEAS = new ArrayList<>();

    /**
     * Starts a sea at {@code center}: after the arm time its waves fire one
     * per interval.
     */
    public static void startSea(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
                                float damage, long seed) {
        NightmarePaperMagicConfig.PaperSea c = cfg().PaperSea;
        // Arm time and interval are at least 1 tick, and waves are clamped to 1..12.
        int arm = Math.max(1, c.armTicks);
        int waves = Mth.clamp(c.waves, 1, 12);
        int interval = Math.max(1, c.waveInterval);
        SEAS.add(new Sea(level, caster, source, center, damage, level.getGameTime() + arm,
                waves, interval, seed));
        // The packet carries the wave count in its target-id slot, interval and height in its
        // vector slot, and radius in its size slot.
        fx(level, center, new PaperMagicFxPacket(6,
                caster.getId(), waves, center, new Vec3(interval, c.height, 0.0), arm, (float) c.radius, seed));
        level.playSound(null, center.x, center.y + 4.0, center.z, SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 3.0f, 0.6f);
        level.playSound(null, center.x, center.y + 4.0, center.z, SoundEvents.ELYTRA_FLYING,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.6f);
    }

    private static void wave(Sea sea, int index, NightmarePaperMagicConfig.PaperSea c) {
        ServerLevel level = sea.level;
        Vec3 g = sea.center;
        // Radius and height come from the current config, not from values stored at start, with
        // floors of 0.5 and 1.0.
        double radius = Math.max(0.5, c.radius);
        double height = Math.max(1.0, c.height);
        // The box grows one extra block horizontally so wide entities near the edge are still
        // found. The exact cylinder test below decides the hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(g, g).inflate(radius + 1.0, height, radius + 1.0),
                t -> ExplosionBlasts.enemy(sea.caster, t))) {
            double dx = e.getX() - g.x, dz = e.getZ() - g.z;
            // An entity counts if its centre lies within the radius plus half its width: radius 5
            // and width 0.6 allow 5.3 blocks.
            if (Math.sqrt(dx * dx + dz * dz) > radius + e.getBbWidth() * 0.5) continue;
            // Entities whose feet are above the top, or whose top is below the bottom, of the span
            // centre ± height are excluded.
            if (e.getY() > g.y + height || e.getBoundingBox().maxY < g.y - height) continue;
            ExplosionBlasts.hurt(e, sea.source, sea.damage);
            ExplosionBlasts.push(e, g, c.knockback);
        }
        // Explosion puffs scattered over the ground inside the radius.
        var rng = RandomSource.create(sea.seed * 977L + index);
        // Puff count grows with the radius: radius 8 gives 6 + 4 = 10. The generator is seeded
        // from the sea seed and wave index, so each wave's layout is repeatable.
        int puffs = 6 + (int) (radius * 0.5);
        for (int i = 0; i < puffs; i++) {
            double angle = rng.nextDouble() * 6.2831854820251465;
            // Taking the square root of the random fraction spreads the puffs evenly over the disc
            // area instead of bunching them at the centre.
            double d = radius * Math.sqrt(rng.nextDouble());
            Vec3 at = MiscSpellTargets.ground(level,
                    g.add(Math.cos(angle) * d, 0.0, Math.sin(angle) * d), 3.0, 6.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    at.x, at.y + 0.6, at.z, 1, 0, 0, 0, 0);
        }
        // Pitch rises 0.1 per wave: wave 0 plays at 0.8 and wave 3 at 1.1.
        level.playSound(null, g.x, g.y, g.z,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 4.0f, 0.8f + index * 0.1f);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                net.minecraft.sounds.SoundSource.PLAYERS, 3.0f, 0.7f);
    }

    private static void tickSeas(MinecraftServer server) {
        if (SEAS.isEmpty()) return;
        // Read once per tick and shared by every sea.
        NightmarePaperMagicConfig.PaperSea c = cfg().PaperSea;
        Iterator<Sea> it = SEAS.iterator();
        while (it.hasNext()) {
            Sea s = it.next();
            if (s.level.getServer() != server) continue;
            long now = s.level.getGameTime();
            // Fires every wave whose scheduled time has passed, so missed ticks catch up. With
            // armAt 100, interval 10 and 3 waves, the waves fall at 100, 110 and 120; if time
            // jumps from 105 to 125, waves 1 and 2 fire in the same tick.
            while (s.fired < s.waves && now >= s.armAt + (long) s.fired * s.interval) {
                wave(s, s.fired, c);
                s.fired++;
            }
            // The sea stays in the list until its last wave has fired.
            if (s.fired >= s.waves) it.remove();
        }
    }

    // ---- paper wings: flight ----------------------------------------------

    public static boolean hasFlight(Player player) {
        // Only the wings modifier counts, not creative mode or other flight sources.
        AttributeInstance a = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return a != null && a.getModifier(WINGS_FLIGHT) != null;
    }

    /**
     * Grants wing flight (if not already granted) and clears any pending
     * safe-fall window.
     */
    public static void grantFlight(Player player) {
        AttributeInstance a = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // The check keeps the modifier from being added twice. A transient modifier is not saved
        // with the player.
        if (a != null && a.getModifier(WINGS_FLIGHT) == null) {
            a.addTransientModifier(new AttributeModifier(WINGS_FLIGHT, 1.0,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // Granting flight cancels any pending safe-fall window.
        SAFE_FALL.remove(player.getUUID());
    }

    /**
     * Revokes wing flight. If the wings were the player's only source of
     * flight, the flying flag is cleared and abilities are synced; when
     * {@code safeTicks > 0} a safe-fall window is opened.
     */
    public static void revokeFlight(Player player, int safeTicks) {
        AttributeInstance a = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // had is captured before removal, so revoking from a player without wings changes nothing
        // else.
        boolean had = a != null && a.getModifier(WINGS_FLIGHT) != null;
        if (a != null) a.removeModifier(WINGS_FLIGHT);
        // Flying is cleared only for survival-style players whose creative-flight value drops
        // below 1 once the wings modifier is gone. onUpdateAbilities then syncs the change.
        if (had && !player.isCreative() && !player.isSpectator()
                && player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT) < 1.0
                && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        // The window runs until now plus safeTicks in the player's level, and the fall distance
        // built up so far is reset.
        if (had && safeTicks > 0) {
            SAFE_FALL.put(player.getUUID(), player.level().getGameTime() + safeTicks);
            player.fallDistance = 0.0f;
        }
    }

    /** Shows or winds down the wings around the caster. */
    public static void wingsFx(ServerLevel level, LivingEntity caster, boolean on) {
        var p = caster.position();
        // The wings-on packet carries WINGS_LINGER as its duration and the wind-down packet
        // carries 0.
        fx(level, p, new PaperMagicFxPacket(on ? 7 : 8,
                caster.getId(), -1, p, p, on ? WINGS_LINGER : 0, 0.0f, 0L));
    }

    /**
     * True while the entity holds a still-open safe-fall window; an expired
     * window is dropped.
     */
    public static boolean safeFall(LivingEntity entity) {
        if (SAFE_FALL.isEmpty()) return false;
        Long until = SAFE_FALL.get(entity.getUUID());
        if (until == null) return false;
        // The window is still open at the final tick: with until = 100 the result is true at 100
        // and false at 101, when the entry is also dropped.
        if (entity.level().getGameTime() > until) {
            SAFE_FALL.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    // ---- server tick / clear ----------------------------------------------

    public static void tickAll(MinecraftServer server) {
        tickButterflies(server);
        tickShuriken(server);
        tickSeas(server);
        // Every 200 server ticks, windows are pruned against overworld game time, whatever level
        // each player is in.
        if (server.getTickCount() % 200 == 0 && !SAFE_FALL.isEmpty()) {
            long now = server.overworld().getGameTime();
            SAFE_FALL.values().removeIf(until -> until < now);
        }
    }

    /**
     * Drops every in-flight effect and window without sending any packets.
     */
    public static void clear() {
        BUTTERFLIES.clear();
        SHURIKEN.clear();
        SEAS.clear();
        SAFE_FALL.clear();
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private PaperArt() {
    }
}
