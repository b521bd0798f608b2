package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Black Hole — a void held in front of the caster that swallows hostile projectiles crossing it over a
 * duration. Swallowed projectiles are stored as NBT snapshots (the originals are discarded) and re-spawned
 * as fresh entities thrown along the caster's look when the hole collapses, either on a sneaking press or
 * when the duration runs out. Swallowed shots that could not be returned are fired back as dark
 * {@link #BOLTS} instead, up to {@code maxBolts}. All vfx stream over {@link DarknessMagicFxPacket}.
 */
public class BlackHoleMagic extends AbstractDarknessMagic {
    /** Dark bolts fired on collapse in place of shots that could not be returned, ticked in {@link #tickAll}. */
    private static final List<Bolt> BOLTS = new ArrayList<>();

    /** A swallowed projectile: its full NBT plus the speed it was travelling (for the release re-spawn). */
    private record Stored(CompoundTag tag, double speed) {}

    /**
     * State of one live hole. HOLES keeps at most one per caster, enforced by refusal.
     */
    private static final class Hole {
        final ServerLevel level;
        final LivingEntity caster;
        final ManasSkillInstance instance;
        final int mode;
        final long started;
        final DamageSource source;
        final long seed;
        final List<Stored> stored = new ArrayList<>();
        int extra; // swallowed but not stored — still counted toward the burst

        Hole(final ServerLevel level, final LivingEntity caster, final ManasSkillInstance instance, final int mode,
             final long started, final DamageSource source, final long seed) {
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.mode = mode;
            this.started = started;
            this.source = source;
            this.seed = seed;
        }

        /**
         * Everything swallowed so far, whether or not it could be stored.
         */
        int count() {
            return this.stored.size() + this.extra;
        }
    }

    /**
     * A dark bolt fired from the hole on collapse. Server-authoritative — it is moved and hit-checked here
     * each tick and bursts on the first enemy or block it meets, or when its range runs out.
     */
    private static final class Bolt {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 vel;
        final int life;
        final float damage;
        final long seed;
        Vec3 pos;
        int age;

        Bolt(final ServerLevel level, final LivingEntity caster, final DamageSource source, final Vec3 pos,
             final Vec3 vel, final int life, final float damage, final long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.damage = damage;
            this.seed = seed;
        }
    }

    /**
     * Live holes keyed by caster UUID. Entries leave through release or, when the caster is lost,
     * through tickAll.
     */
    private static final Map<UUID, Hole> HOLES = new HashMap<>();

    public BlackHoleMagic() {
        super("black_hole");
    }

    private static NightmareDarknessMagicConfig.BlackHole cfg() {
        return config().BlackHole;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(final LivingEntity entity, final ManasSkillInstance instance, final int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.6F; // a tighter void than the default darkness circle
    }

    @Override
    @Nullable
    protected String refusal(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        // One hole per caster at a time: refuse silently while one is active.
        return HOLES.containsKey(entity.getUUID()) ? "" : null;
    }

    @Override
    public void onPressed(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        final Hole hole = HOLES.get(entity.getUUID());
        // A press without sneaking leaves the hole open.
        if (hole != null && entity.isShiftKeyDown()) {
            release(entity.getUUID(), hole);
        }
    }

    @Override
    protected void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        // This seed goes into every fx packet for this hole, and per-swallow and per-bolt seeds
        // are derived from it.
        final long seed = entity.getRandom().nextLong();
        final Hole hole = new Hole(level, entity, instance, mode, level.getGameTime(),
                this.darkSource(instance, entity, mode, 0.0F, false), seed);
        HOLES.put(entity.getUUID(), hole);
        // Age 0 starts the vortex on clients in step with the started timestamp.
        sync(hole, 0);
        final Vec3 c = center(entity);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.7F, 0.5F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    private static Vec3 center(final LivingEntity caster) {
        // Recomputed from the caster's current look on every call, so the hole follows where the
        // caster faces.
        return caster.getEyePosition().add(caster.getLookAngle().scale(cfg().distance));
    }

    // ------------------------------------------------------------------------ sync / teardown

    /** Streams the hole state (caster, age, distance, count, duration, radius, seed) to nearby clients. */
    private static void sync(final Hole hole, final int age) {
        final NightmareDarknessMagicConfig.BlackHole cfg = cfg();
        final Vec3 at = hole.caster.position();
        DarknessMagic.fx(hole.level, at, new DarknessMagicFxPacket(
                2, hole.caster.getId(), age,
                at, new Vec3(cfg.distance, hole.count(), 0.0), Math.max(1, cfg.durationTicks),
                (float) cfg.radius, hole.seed));
    }

    private static void close(final Hole hole) {
        final Vec3 at = hole.caster.position();
        DarknessMagic.fx(hole.level, at, new DarknessMagicFxPacket(
                3, hole.caster.getId(), -1, at, at, 0, 0.0F, hole.seed));
        // The cooldown starts only when the hole closes, whether by release or by losing the
        // caster.
        hole.instance.setCoolDown(cfg().cooldown, hole.mode);
        hole.instance.markDirty();
    }

    // ------------------------------------------------------------------------ gather

    private static boolean swallowable(final LivingEntity caster, final Projectile projectile) {
        // Shields, fishing hooks, and anything riding or being ridden are never taken.
        if (!projectile.isAlive() || (Object) projectile instanceof ShieldEntity || projectile instanceof FishingHook
                || projectile.isPassenger() || projectile.isVehicle()) {
            return false;
        }
        if (projectile.getDeltaMovement().lengthSqr() < 0.0001) {
            return false; // resting / already inert — nothing to capture
        }
        return !DarknessMagic.friendlyOwner(caster, projectile);
    }

    private static void swallow(final Hole hole) {
        final NightmareDarknessMagicConfig.BlackHole cfg = cfg();
        final Vec3 c = center(hole.caster);
        // The radius is floored at 0.2 so a zero or negative config still catches shots.
        final double radius = Math.max(0.2, cfg.radius);
        // The search box is padded 8 blocks beyond the radius. A projectile that is currently
        // outside the hole but whose path crosses it is still found. For example, radius 1 gives a
        // box 9 blocks each way.
        final AABB box = new AABB(c, c).inflate(radius + 8.0);
        for (final Projectile projectile : hole.level.getEntitiesOfClass(Projectile.class, box, p -> swallowable(hole.caster, p))) {
            // Only projectiles whose path this tick passes through the hole; the rest are untouched.
            final Vec3 vel = projectile.getDeltaMovement();
            final Vec3 prev = new Vec3(projectile.xo, projectile.yo, projectile.zo);
            final Vec3 ahead = projectile.position().add(vel);
            // Tests the segment from last tick's position to one step ahead against the hole,
            // widened by half the projectile's width.
            if (DarknessMagic.segmentDistance(prev, ahead, c) > radius + projectile.getBbWidth() * 0.5) {
                continue;
            }
            final Vec3 from = projectile.position();

            final CompoundTag tag = new CompoundTag();
            // Store for return only if enabled, there is room, and the projectile NBT actually saved;
            // otherwise it is still swallowed and just counts toward the burst.
            final boolean kept = cfg.returnProjectiles && hole.stored.size() < Math.max(0, cfg.maxStored)
                    && projectile.save(tag);
            if (kept) {
                hole.stored.add(new Stored(tag, vel.length()));
            } else {
                hole.extra++;
            }
            // Discarded whether stored or not, so every swallowed shot leaves the world.
            projectile.discard();

            DarknessMagic.fx(hole.level, c, new DarknessMagicFxPacket(4,
                    hole.caster.getId(), -1, from, c, 0, 0.0F, hole.seed * 7L + hole.count()));
            hole.level.playSound(null, c.x, c.y, c.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6F, 0.4F);

            // Resyncs so clients see the new count immediately.
            sync(hole, (int) (hole.level.getGameTime() - hole.started));
        }
    }

    // ------------------------------------------------------------------------ collapse

    private static void release(final UUID id, final Hole hole) {
        // Removed first, so the caster can cast again and a second press finds no hole.
        HOLES.remove(id);
        final NightmareDarknessMagicConfig.BlackHole cfg = cfg();
        final ServerLevel level = hole.level;
        final LivingEntity caster = hole.caster;
        final Vec3 c = center(caster);
        final Vec3 look = caster.getLookAngle().normalize();

        // Throw every stored projectile back along the caster's look; count the ones that could not be
        // returned together with the unstored swallows.
        final int total = hole.count();
        // Unstored swallows count as failed from the start.
        int failed = hole.extra;
        for (final Stored stored : hole.stored) {
            if (!fling(level, caster, stored, c, look, cfg)) {
                failed++;
            }
        }

        // Each shot that was not returned becomes a dark bolt, capped by maxBolts; bolts travel at
        // boltSpeed until they have covered boltRange.
        final int bolts = Math.min(Math.max(0, cfg.maxBolts), failed);
        final double spd = Math.max(0.2, cfg.boltSpeed);
        // Bolt life in ticks. For example, boltRange 24 at speed 0.8 gives 30 ticks. Range is
        // floored at 1 and speed at 0.2.
        final int returnTicks = Mth.ceil(Math.max(1.0, cfg.boltRange) / spd);
        for (int i = 0; i < bolts; i++) {
            // Each bolt draws its own jitter, so the ring offset differs per bolt, by up to 0.4
            // radians.
            final Vec3 dir = spread(look, i, bolts, caster.getRandom().nextDouble());
            final Vec3 start = c.add(dir.scale(0.4));
            final long seed = hole.seed * 131L + i;
            BOLTS.add(new Bolt(level, caster, hole.source, start, dir.scale(spd),
                    returnTicks, cfg.boltDamage, seed));
            DarknessMagic.fx(level, start, new DarknessMagicFxPacket(6,
                    caster.getId(), -1, start, dir.scale(spd), returnTicks, 0.0F, seed));
        }

        // The burst plays if anything was swallowed, even if every shot came back as a projectile.
        if (total > 0) {
            DarknessMagic.fx(level, c, new DarknessMagicFxPacket(5,
                    caster.getId(), -1, c, look, total, (float) cfg.radius, hole.seed));
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.5F);
        } else {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.25F, 1.8F);
        }
        close(hole);
    }

    /**
     * The direction of the {@code index}-th of {@code count} bolts: a single bolt flies straight along the
     * look; several are spaced evenly on a ring around it, with a cone that widens as the count climbs
     * toward 8 and a random ring rotation from {@code jitter}.
     */
    private static Vec3 spread(final Vec3 look, final int index, final int count, final double jitter) {
        if (count <= 1) {
            return look;
        }
        // Looking straight up or down makes the cross product vanish, so the world X axis stands
        // in as the side vector.
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        final Vec3 up = side.cross(look).normalize();
        final double ang = Mth.TWO_PI * index / count + jitter * 0.4;
        // For example, 2 bolts give 0.06 + 0.05 * 0.25 = 0.0725, while 8 or more give 0.11.
        final double cone = 0.06 + 0.05 * Math.min(1.0, count / 8.0);
        return look.add(side.scale(Math.cos(ang) * cone)).add(up.scale(Math.sin(ang) * cone)).normalize();
    }

    /** Re-creates a swallowed projectile as a fresh entity thrown along the caster's look. */
    private static boolean fling(final ServerLevel level, final LivingEntity caster, final Stored stored,
                                 final Vec3 c, final Vec3 look, final NightmareDarknessMagicConfig.BlackHole cfg) {
        final Entity entity;
        try {
            final Optional<Entity> created = EntityType.create(stored.tag(), level);
            if (created.isEmpty()) {
                return false;
            }
            entity = created.get();
        } catch (final RuntimeException e) {
            return false; // a snapshot that fails to reload drops that shot rather than breaking the release
        }
        // The snapshot carries the swallowed entity's UUID, so the re-spawn gets a new one.
        entity.setUUID(Mth.createInsecureUUID(level.getRandom()));
        // Scatters each returned shot up to 0.25 blocks per axis around the hole.
        final Vec3 at = c.add((level.getRandom().nextDouble() - 0.5) * 0.5, (level.getRandom().nextDouble() - 0.5) * 0.5,
                (level.getRandom().nextDouble() - 0.5) * 0.5);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());

        final double min = Math.max(0.1, cfg.minReturnSpeed);
        // For example, with min 0.5 and max 3, a stored speed of 0.2 returns at 0.5. If
        // maxReturnSpeed is below min, min wins.
        final float speed = (float) Mth.clamp(stored.speed(), min, Math.max(min, cfg.maxReturnSpeed));
        if (entity instanceof final Projectile projectile) {
            projectile.setOwner(caster); // the returned shot now belongs to the caster
            projectile.shoot(look.x, look.y, look.z, speed, Math.max(0.0F, cfg.returnSpread));
        } else {
            entity.setDeltaMovement(look.scale(speed));
        }
        if (entity instanceof final TensuraProjectile tensuraProjectile) {
            tensuraProjectile.setAge(0); // give it a fresh lifetime
        }
        // If the level rejects the entity, this returns false, and the shot counts as failed and
        // becomes a bolt.
        return level.addFreshEntity(entity);
    }

    // ------------------------------------------------------------------------ bolt tick

    /**
     * Advances every in-flight bolt: steps along its velocity, damages the first living enemy it meets,
     * and bursts on an enemy, a block, or when its range runs out.
     */
    private static void tickBolts(final MinecraftServer server) {
        if (BOLTS.isEmpty()) {
            return;
        }
        final Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            final Bolt bolt = it.next();
            if (bolt.level.getServer() != server) {
                continue; // ticked by its own level's server
            }
            final ServerLevel level = bolt.level;
            final Vec3 next = bolt.pos.add(bolt.vel);
            final BlockHitResult block = level.clip(new ClipContext(bolt.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // The path is cut at the first block, so entities behind a wall are not hit.
            final Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            final EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, bolt.caster, bolt.pos, end,
                    new AABB(bolt.pos, end).inflate(0.6), e -> e instanceof LivingEntity living
                            && DarknessMagic.enemy(bolt.caster, living));
            bolt.age++;

            Vec3 stop = null;
            // An entity hit wins over a block hit. Only one target is damaged per bolt.
            if (hit != null && hit.getEntity() instanceof final LivingEntity target) {
                DarknessMagic.hurt(target, bolt.source, bolt.damage);
                stop = hit.getLocation();
            } else if (block.getType() != HitResult.Type.MISS) {
                stop = block.getLocation();
            } else if (bolt.age >= bolt.life) {
                stop = next; // covered its full range
            }
            if (stop != null) {
                it.remove();
                DarknessMagic.fx(level, stop, new DarknessMagicFxPacket(7,
                        -1, -1, stop, stop, 0, 0.9F, bolt.seed));
                level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.SCULK_SHRIEKER_BREAK,
                        SoundSource.PLAYERS, 0.7F, 0.6F);
            } else {
                bolt.pos = next;
            }
        }
    }

    /** Gathers, ages and auto-collapses live holes and steps in-flight bolts; called from the server tick. */
    public static void tickAll(final MinecraftServer server) {
        // Bolts are stepped even when no hole is live, since they outlast their hole.
        tickBolts(server);
        if (HOLES.isEmpty()) {
            return;
        }
        final int duration = Math.max(1, cfg().durationTicks);
        // Expired holes are collected and released after the loop, because release removes from
        // HOLES and doing that mid-iteration would break the iterator.
        final List<Map.Entry<UUID, Hole>> due = new ArrayList<>();
        final Iterator<Map.Entry<UUID, Hole>> it = HOLES.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Hole> entry = it.next();
            final Hole hole = entry.getValue();
            if (hole.level.getServer() != server) {
                if (!hole.level.getServer().isRunning()) {
                    it.remove(); // that level's server has stopped, so the hole goes with it
                }
                continue; // that level ticks on its own server
            }
            final LivingEntity caster = hole.caster;
            // A dead, removed or dimension-changed caster closes the hole without a release.
            // Stored shots are dropped and no bolts fire, but the cooldown is still set.
            if (caster.isRemoved() || !caster.isAlive() || caster.level() != hole.level) {
                it.remove();
                close(hole);
                continue;
            }
            final long age = hole.level.getGameTime() - hole.started;
            if (age >= duration) {
                due.add(entry);
                continue;
            }
            // Nothing is swallowed on the tick the hole expires.
            swallow(hole);
            if (age % 20L == 0L) {
                sync(hole, (int) age); // resync so a re-tracking client resumes the vortex at the right age
                hole.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 0.4F, 0.5F);
            }
        }
        for (final Map.Entry<UUID, Hole> entry : due) {
            release(entry.getKey(), entry.getValue());
        }
    }
}
