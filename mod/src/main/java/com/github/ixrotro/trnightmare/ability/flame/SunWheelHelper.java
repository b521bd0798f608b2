package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.entity.flame.RedSunBeamEntity;
import com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * World-side machinery for the Sun Wheel skill's effects - the sun circle throw, the fire moon with its fire wall,
 * the red sun beam and the red moon strike - plus the shared VFX/damage primitives they are built from.
 *
 * <p>The multi-tick effects are driven by a static list of {@link Task}s ticked once per server tick. A task retires
 * itself once it returns {@code true}; a task that throws is logged and dropped.</p>
 *
 * <p>Visuals are server-side particles ({@code level.sendParticles}) plus {@link SunWheelVfxEntity} and
 * {@link RedSunBeamEntity} instances. Damage is fire-elemental damage from the owner, and only hits entities that
 * {@link #isEnemy} accepts.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SunWheelHelper {
    private SunWheelHelper() {
    }

    // Palette shared by the effects: red/orange by default, blue when the blue variant is used.
    private static final Vector3f CRIMSON = new Vector3f(0.86f, 0.07f, 0.09f);
    private static final Vector3f EMBER = new Vector3f(1.00f, 0.42f, 0.05f);
    private static final Vector3f AZURE = new Vector3f(0.22f, 0.50f, 1.00f);
    private static final Vector3f PALE_BLUE = new Vector3f(0.60f, 0.88f, 1.00f);

    // ---------------------------------------------------------------------------------------------------------------
    // In-flight effect machinery
    // ---------------------------------------------------------------------------------------------------------------

    /** A small per-server-tick animation. {@code tick()} returns {@code true} to be retired. */
    private interface Task {
        boolean tick();
    }

    /**
     * A plain ArrayList with no locking, so it must only be touched from the server thread.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    /** The red sun beam entity per caster, reused across ticks while it stays alive in the same level. */
    private static final Map<UUID, RedSunBeamEntity> BEAMS = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) return;
        // Iterate over a copy because a task may add another while ticking (the fire moon queues
        // its fire wall); changing TASKS inside this loop would throw
        // ConcurrentModificationException. A task added here gets its first tick on the next
        // server tick.
        for (Task task : new ArrayList<>(TASKS)) {
            boolean done;
            try {
                done = task.tick();
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.error("Sun Wheel effect failed", e);
                // A task that throws is retired, so a broken effect is logged once rather than
                // failing on every tick.
                done = true;
            }
            if (done) TASKS.remove(task);
        }
    }

    /** Throws a sun circle at the caster's target; {@code damage} is the per-hit flame damage. */
    public static void startSunCircle(LivingEntity owner, float damage, boolean enhanced) {
        TASKS.add(new SunCircleTask(owner, damage, enhanced));
    }

    /** Cuts a flame moon blade in front; {@code damage} is the moon hit, {@code wallDamage} the fire-wall burn. */
    public static void startFireMoon(LivingEntity owner, float damage, float wallDamage, boolean enhanced) {
        TASKS.add(new FireMoonTask(owner, damage, wallDamage, enhanced));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Red Sun Beam
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * One tick of the Red Sun Beam on {@code owner}: a line of flame from just below his eye along his look, up to 32
     * blocks and clipped to the first block hit. The beam entity is kept per caster and moved to follow the aim.
     * {@code tickCount} only paces the sound (every fourth tick). While {@code dealDamage} is true, every foe whose
     * bounding box the line passes near is struck with {@code damage} and set on fire.
     */
    public static void fireRedSun(ServerLevel level, LivingEntity owner, float damage, boolean dealDamage, boolean enhanced, int tickCount) {
        // Starts 0.6 blocks ahead of and 0.25 below the eye, so the beam leaves from in front of
        // the caster.
        Vec3 eye = owner.getEyePosition().add(owner.getLookAngle().scale(0.6)).add(0, -0.25, 0);
        Vec3 dir = owner.getLookAngle().normalize();
        Vec3 end = eye.add(dir.scale(32.0));

        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The beam stops at the first colliding block. Fluids are ignored, so it passes through
        // water and lava.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        double length = eye.distanceTo(end);

        // One persistent beam entity per caster; respawned if it was removed or the caster changed level.
        RedSunBeamEntity beam = BEAMS.get(owner.getUUID());
        // The cached beam is reused only while it is alive and in the caster's current level.
        // Otherwise a fresh one replaces it in the map.
        if (beam == null || beam.isRemoved() || beam.level() != level) {
            beam = RedSunBeamEntity.spawn(level, eye, dir, 1.0f, enhanced);
            BEAMS.put(owner.getUUID(), beam);
        }
        beam.follow(eye, dir, (float) length);

        // Flame particles scattered along the line, plus a burst at the end point.
        for (double t = 1.0; t < length; t += 2.5) {
            Vec3 p = eye.add(dir.scale(t + owner.getRandom().nextDouble() * 2.0));
            send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, p, 1, 0.25, 0.02);
        }
        send(level, enhanced ? ParticleTypes.SOUL : ParticleTypes.LAVA, end, 1, 0.25, 0.0);
        send(level, ParticleTypes.LARGE_SMOKE, end, 1, 0.2, 0.02);
        // Plays on ticks divisible by 4, including tick 0.
        if (tickCount % 4 == 0) level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5f, 0.6f);

        // Damage: the line strikes every foe whose bounding box it passes through.
        if (!dealDamage) return;
        AABB line = new AABB(eye, end).inflate(0.8);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, line, e -> isEnemy(owner, e))) {
            // Projects the target's center onto the beam. Dot with the unit direction gives the
            // distance along the line, clamped to the beam's span.
            double t = Mth.clamp(target.getBoundingBox().getCenter().subtract(eye).dot(dir), 0.0, length);
            Vec3 closest = eye.add(dir.scale(t));
            // The hit radius is half the target's width plus 0.8. A 0.6-wide mob is struck within
            // 1.1 blocks of the line. The inflated box above only narrows the search.
            if (closest.distanceTo(target.getBoundingBox().getCenter()) <= target.getBbWidth() * 0.5 + 0.8) {
                hurtWithFire(owner, target, damage);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Red Moon dash: teleport toward the target and cut it
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * A dash strike on {@code target}: the caster teleports to just in front of it, on his own side of the line
     * between them, leaving a trail, faces it, swings, and sets off a blast on it. The target takes
     * {@code hitDamage}, other foes within 3 blocks of it take half, and the target is knocked away from the caster.
     */
    public static void redMoonStrike(ServerLevel level, LivingEntity owner, LivingEntity target, float hitDamage, boolean enhanced) {
        Vec3 from = owner.position();
        Vec3 toOwner = from.subtract(target.position()).multiply(1, 0, 1);
        // If caster and target overlap horizontally there is no usable direction, so fall back to
        // the reverse of the caster's flat look.
        if (toOwner.lengthSqr() < 1.0e-4) toOwner = owner.getLookAngle().multiply(-1, 0, -1);
        toOwner = toOwner.normalize();
        // Land just short of the target on the caster's side.
        Vec3 dest = target.position().add(toOwner.scale(target.getBbWidth() * 0.5 + 1.1));

        // Dust and flame trail along the dash path.
        Vec3 trail = dest.subtract(from);
        // Roughly one trail point every 0.5 blocks, with at least one segment so a zero-length
        // dash does not divide by zero. A 5-block dash gives 10 segments and 11 points, both ends
        // included.
        int segments = Math.max(1, (int) (trail.length() / 0.5));
        for (int i = 0; i <= segments; i++) {
            Vec3 p = from.add(trail.scale((double) i / segments)).add(0, 0.9, 0);
            send(level, dust(enhanced ? AZURE : CRIMSON, 1.8f), p, 2, 0.15, 0.0);
            send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, p, 1, 0.1, 0.01);
        }
        // The trail is drawn from the position captured before the teleport.
        owner.teleportTo(dest.x, dest.y, dest.z);

        // Face the target and swing; a slash effect plays just in front of the target's center.
        Vec3 toTarget = target.position().subtract(dest);
        // Converts radians to degrees, then subtracts 90 because Minecraft yaw 0 faces +Z. A
        // target straight along +Z gives atan2 = 90°, so yaw 0.
        float yaw = (float) (Mth.atan2(toTarget.z, toTarget.x) * 57.2957763671875) - 90f;
        owner.setYRot(yaw);
        owner.setYHeadRot(yaw);
        // Clears any fall distance built up before the dash so it is not applied after landing.
        owner.resetFallDistance();
        owner.swing(InteractionHand.MAIN_HAND, true);

        Vec3 eye = dest.add(0, 1.0, 0);
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        Vec3 aim = targetCenter.subtract(eye).normalize();
        Vec3 slashPoint = targetCenter.subtract(aim.scale(0.4));
        SunWheelVfxEntity slash = SunWheelVfxEntity.spawn(level, SunWheelVfxEntity.KIND_SLASH, slashPoint, aim, 1.3f, enhanced, 8);
        // Random roll in [-35°, 35°).
        slash.setRoll((owner.getRandom().nextFloat() - 0.5f) * 70f);

        // Blast on the target.
        explosion(level, targetCenter, enhanced, 3.2);
        level.playSound(null, targetCenter.x, targetCenter.y, targetCenter.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, enhanced ? 1.25f : 0.8f);
        level.playSound(null, targetCenter.x, targetCenter.y, targetCenter.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.7f);

        hurtWithFire(owner, target, hitDamage);
        // The target is excluded so it is not hit twice. Splash reaches foes within 3 blocks of
        // its bounding box.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(3.0), e -> e != target && isEnemy(owner, e))) {
            hurtWithFire(owner, e, hitDamage * 0.5f);
        }
        Vec3 push = targetCenter.subtract(dest).multiply(1, 0, 1).normalize().scale(1.4);
        target.push(push.x, 0.45, push.z);
        // Marks the velocity change so the server sends it to clients.
        target.hurtMarked = true;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Sun circle thrown ball
    // ---------------------------------------------------------------------------------------------------------------

    /** First grows a ring behind the caster's upper body; then it launches and flies after the aimed target. */
    private static final class SunCircleTask implements Task {
        private static final int CHARGE_TICKS = 12;
        private static final int MAX_FLIGHT_TICKS = 40;
        private final LivingEntity owner;
        private final ServerLevel level;
        private final float damage;
        private final boolean enhanced;
        private int age;
        private Vec3 pos;
        private Vec3 dir;
        @Nullable
        private LivingEntity target;
        /** The visible ring, moved along with the charge and the flight. */
        @Nullable
        private SunWheelVfxEntity ring;

        private SunCircleTask(LivingEntity owner, float damage, boolean enhanced) {
            this.owner = owner;
            // The owner must be in a ServerLevel when the task is created, or this cast throws.
            this.level = (ServerLevel) owner.level();
            this.damage = damage;
            this.enhanced = enhanced;
        }

        private void discardRing() {
            if (ring != null) ring.discard();
        }

        @Override
        public boolean tick() {
            if (!owner.isAlive() || owner.level() != level) {
                discardRing();
                return true;
            }
            age++;

            // Phase 1 - charge: the ring grows on the caster's upper body, then is launched along his look.
            if (age <= CHARGE_TICKS) {
                Vec3 aim = owner.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 p = owner.position().add(0, owner.getBbHeight() * 0.62, 0).subtract(aim.scale(0.75));
                // Grows linearly from about 0.43 at age 1 to 1.3 at age 12, the same scale used in
                // flight.
                double radius = 0.35 + 0.95 * (age / (double) CHARGE_TICKS);
                if (ring == null) ring = SunWheelVfxEntity.spawn(level, SunWheelVfxEntity.KIND_RING, p, aim, (float) radius, enhanced, -1);
                ring.follow(p, aim);
                ring.setScale((float) radius);
                ring.keepAliveFor(4);
                if (age % 3 == 0) send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, p, 4, radius * 0.6, 0.02);
                if (age == 1) level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.7f);
                // Flight state is set only on the last charge tick. pos and dir stay null until
                // then, which phase 2 relies on since it runs only after CHARGE_TICKS.
                if (age == CHARGE_TICKS) {
                    pos = p;
                    // The flight direction uses the full 3D look, unlike the flattened charge aim.
                    dir = owner.getLookAngle().normalize();
                    target = findTarget(owner, 40);
                    ring.launch();
                    level.playSound(null, p.x, p.y, p.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.6f);
                }
                return false;
            }

            // Phase 2 - fly: home gently toward the chosen target.
            if (target != null && target.isAlive()) {
                Vec3 toward = target.getBoundingBox().getCenter().subtract(pos).normalize();
                // Turns 25% of the way toward the target each tick, then renormalizes. The ball
                // moves 1.4 blocks per tick.
                dir = dir.add(toward.subtract(dir).scale(0.25)).normalize(); // low-turn homing
            }
            pos = pos.add(dir.scale(1.4));
            if (ring != null) {
                ring.follow(pos, dir);
                ring.setScale(1.3f);
                ring.keepAliveFor(4);
            }
            send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, pos.subtract(dir.scale(0.6)), 3, 0.5, 0.01);
            send(level, ParticleTypes.LARGE_SMOKE, pos.subtract(dir.scale(0.9)), 1, 0.2, 0.0);

            AABB hitBox = new AABB(pos, pos).inflate(1.3);
            List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, hitBox, e -> isEnemy(owner, e));
            // Despite the name, hitting a foe also counts as a stop.
            boolean struckWall = !hit.isEmpty() || blocked(level, pos);
            // Times out at age 53, after 41 flight moves (about 57 blocks). Damage goes only to
            // foes inside the hit box this tick, so a stop on a block or a timeout explodes
            // without hurting anyone.
            if (struckWall || age > CHARGE_TICKS + MAX_FLIGHT_TICKS) {
                discardRing();
                for (LivingEntity e : hit) hurtWithFire(owner, e, damage);
                explosion(level, pos, enhanced, 1.8);
                level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9f, 1.1f);
                return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Fire moon: a crescent blade cut forward that stops at the first foe or wall, then erupts a fire wall
    // ---------------------------------------------------------------------------------------------------------------

    private static final class FireMoonTask implements Task {
        private static final int MAX_TICKS = 14;
        private final LivingEntity owner;
        private final ServerLevel level;
        private final float damage;
        private final float wallDamage;
        private final boolean enhanced;
        private final Vec3 dir;
        private final Vec3 right; // horizontal axis perpendicular to the throw
        private Vec3 pos;
        private int age;
        /** The visible crescent blade, moved along with the cut. */
        @Nullable
        private SunWheelVfxEntity blade;

        private FireMoonTask(LivingEntity owner, float damage, float wallDamage, boolean enhanced) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.damage = damage;
            this.wallDamage = wallDamage;
            this.enhanced = enhanced;
            Vec3 flat = owner.getLookAngle().multiply(1, 0, 1);
            // Looking straight up or down leaves no horizontal heading, so +Z is used.
            this.dir = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
            // dir × up. Facing +Z this gives (-1, 0, 0), the caster's right-hand side.
            this.right = dir.cross(new Vec3(0, 1, 0)).normalize();
            this.pos = owner.position().add(0, owner.getBbHeight() * 0.55, 0).add(dir.scale(1.0));
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.6f);
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.9f);
        }

        @Override
        public boolean tick() {
            if (!owner.isAlive() || owner.level() != level) {
                if (blade != null) blade.discard();
                return true;
            }
            age++;
            // Moves 1.5 blocks per tick for at most 14 ticks, so at most 21 blocks past the start
            // point.
            pos = pos.add(dir.scale(1.5));
            if (blade == null) blade = SunWheelVfxEntity.spawn(level, SunWheelVfxEntity.KIND_CRESCENT, pos, dir, 1.0f, enhanced, -1);
            blade.follow(pos, dir);
            blade.keepAliveFor(4);
            send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, pos.subtract(dir.scale(0.5)), 4, 0.9, 0.01);

            List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(2.0, 1.2, 2.0), e -> isEnemy(owner, e));
            boolean wall = !hit.isEmpty() || blocked(level, pos);
            // The fire wall is always raised when the moon ends, whether it hit a foe, a block, or
            // ran out of time.
            if (wall || age >= MAX_TICKS) {
                blade.discard();
                for (LivingEntity e : hit) hurtWithFire(owner, e, damage);
                // Queued mid-iteration, which is allowed because the tick loop walks a copy.
                TASKS.add(new FireWallTask(owner, groundBelow(level, pos), right, dir, wallDamage, enhanced));
                return true;
            }
            return false;
        }
    }

    /**
     * A fire wall 3.5 blocks tall and 8 blocks wide, across the moon's path: rising flames (denser at the base), a
     * smoke bloom on top, thinning over its last second. It holds 5 seconds and burns foes inside once a second.
     */
    private static final class FireWallTask implements Task {
        private static final int DURATION = 100; // 5s
        private static final double HALF_WIDTH = 4.0;
        private static final double HEIGHT = 3.5;
        private final LivingEntity owner;
        private final ServerLevel level;
        private final Vec3 base;
        private final Vec3 right;
        private final float damage;
        private final boolean enhanced;
        private final AABB area;
        private int age;

        private FireWallTask(LivingEntity owner, Vec3 base, Vec3 right, Vec3 dir, float damage, boolean enhanced) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.base = base;
            this.right = right;
            this.damage = damage;
            this.enhanced = enhanced;
            Vec3 a = base.add(right.scale(HALF_WIDTH));
            Vec3 b = base.add(right.scale(-HALF_WIDTH)).add(0, HEIGHT, 0);
            // The box is axis-aligned, so a diagonal wall burns its whole bounding rectangle.
            // Facing ±Z it spans 8 blocks in X and 1.4 in Z.
            this.area = new AABB(a, b).inflate(0.7, 0, 0.7);

            // One wall effect entity that lives for the wall's duration.
            SunWheelVfxEntity wall = SunWheelVfxEntity.spawn(level, SunWheelVfxEntity.KIND_WALL, base, dir, (float) HEIGHT, enhanced, DURATION);
            wall.setLength((float) (HALF_WIDTH * 2.0));
            // A brief flash along the base on summon.
            for (double w = -HALF_WIDTH; w <= HALF_WIDTH; w += 1.0) {
                Vec3 p = base.add(right.scale(w));
                send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, p.add(0, 1.2, 0), 4, 0.15, 0.12);
            }
            send(level, enhanced ? ParticleTypes.SOUL : ParticleTypes.LAVA, base, 14, 1.5, 0.0);
            level.playSound(null, base.x, base.y, base.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5f, 0.5f);
            level.playSound(null, base.x, base.y, base.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f, 1.3f);
        }

        @Override
        public boolean tick() {
            // The wall ends only on a level change. It keeps burning if the owner dies.
            if (owner.level() != level) return true;
            age++;
            // Sparse flame pulses each tick, fading out over the last 20 ticks.
            float fade = 1.0f - Math.max(0, age - (DURATION - 20)) / 20.0f;
            int bursts = Math.max(2, (int) (8 * fade));
            for (int i = 0; i < bursts; i++) {
                double w = (level.random.nextDouble() * 2 - 1) * HALF_WIDTH;
                // Raising a uniform value to 1.6 skews heights toward 0.
                double h = Math.pow(level.random.nextDouble(), 1.6) * HEIGHT; // denser at the bottom
                Vec3 p = base.add(right.scale(w)).add(0, h, 0);
                // Count 0 makes the particle move straight up at the given speed.
                ParticleOptions flame = enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
                level.sendParticles(flame, p.x, p.y, p.z, 0, 0.0, 1.0, 0.0, 0.06 + level.random.nextDouble() * 0.06);
            }
            if (age % 6 == 0) { // smoke bloom on top
                send(level, ParticleTypes.LARGE_SMOKE, base.add(0, HEIGHT, 0), 3, HALF_WIDTH * 0.4, 0.02);
            }
            // Burns at ages 20, 40, 60, 80 and 100, five times in all. Age 100 counts because the
            // end check follows.
            if (age % 20 == 0) { // hurt anyone inside once a second
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, en -> isEnemy(owner, en))) {
                    hurtWithFire(owner, e, damage);
                }
                level.playSound(null, base.x, base.y, base.z, SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.0f, 0.8f);
            }
            return age >= DURATION;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Shared VFX / damage / targeting primitives
    // ---------------------------------------------------------------------------------------------------------------

    /** A brief blast at {@code at}: an explosion effect entity plus flame, dust, ember and smoke particles. */
    public static void explosion(ServerLevel level, Vec3 at, boolean enhanced, double radius) {
        SunWheelVfxEntity.spawn(level, SunWheelVfxEntity.KIND_BURST, at, new Vec3(0, 0, 1), (float) radius, enhanced, 14);
        send(level, enhanced ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, at, 40, radius * 0.4, 0.18);
        send(level, dust(enhanced ? PALE_BLUE : EMBER, 2.0f), at, 20, radius * 0.35, 0.0);
        send(level, enhanced ? ParticleTypes.SOUL : ParticleTypes.LAVA, at, 10, radius * 0.3, 0.0);
        send(level, ParticleTypes.LARGE_SMOKE, at, 16, radius * 0.35, 0.04);
    }

    /** Fire-elemental damage from {@code owner}, then sets the victim on fire for 3 seconds. */
    public static void hurtWithFire(LivingEntity owner, LivingEntity target, float base) {
        // Zero or negative damage skips both the hurt and the ignite.
        if (base <= 0) return;
        target.hurt(TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.FIRE_ELEMENTAL, owner), base);
        target.igniteForSeconds(3.0f);
    }

    public static boolean isEnemy(LivingEntity owner, LivingEntity entity) {
        // Excludes the caster, dead entities, armor stands, allies, and anyone riding the same
        // vehicle as the caster.
        return entity != owner && entity.isAlive() && !(entity instanceof ArmorStand)
                && !entity.isAlliedTo(owner) && !owner.isPassengerOfSameVehicle(entity);
    }

    /** The entity the caster is targeting within {@code range}, or {@code null}. */
    @Nullable
    public static LivingEntity findTarget(LivingEntity owner, double range) {
        return LegacySkillHelper.getTargetingEntity(owner, range, false);
    }

    private static DustParticleOptions dust(Vector3f color, float scale) {
        return new DustParticleOptions(color, scale);
    }

    private static void send(ServerLevel level, ParticleOptions particle, Vec3 pos, int count, double spread, double speed) {
        // A positive count makes spread a random offset on each axis rather than a velocity.
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    private static boolean blocked(ServerLevel level, Vec3 pos) {
        BlockPos bp = BlockPos.containing(pos);
        // Any block with a non-empty collision shape counts, even if the point lies outside that
        // shape, such as above a slab.
        return !level.getBlockState(bp).getCollisionShape(level, bp).isEmpty();
    }

    /** Snap a point down onto the first solid block within 8 blocks below it (or return {@code anchor}). */
    private static Vec3 groundBelow(ServerLevel level, Vec3 anchor) {
        BlockPos.MutableBlockPos p = BlockPos.containing(anchor).mutable();
        // Checks the 8 blocks under the anchor's block. The returned Y is the bottom of the air
        // block just above the first solid one, which is the top of a full block.
        for (int i = 0; i < 8; i++) {
            BlockPos below = p.below();
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return new Vec3(anchor.x, p.getY(), anchor.z);
            }
            p.move(0, -1, 0);
        }
        // Nothing solid within 8 blocks, so the point is kept at its original height.
        return anchor;
    }
}
