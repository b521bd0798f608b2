/*
 * Runs server-side gravity spells and the per-tick state they leave behind. Press and Repulse act
 * at once, while the graviton bullet, launched debris, weightless zones, debris orbits, Heaven's
 * Drop and Crushing Domain add entries to static collections that tickAll advances each server
 * tick, skipping entries whose level belongs to another server. Each effect also sends a
 * GravityMagicFxPacket, whose first argument is a numeric mode that picks the client visual, and
 * plays sounds. Two structures are shared across spells: FALL_GUARD holds fall-guard expiry times
 * read through fallGuarded, and PINNED holds targets carrying the jump modifier until no domain
 * holds them. clear empties every collection and strips the pin modifiers.
 */
package com.github.ixrotro.trnightmare.ability.magic.gravity;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGravityMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.GravityMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * collections below.
 */
public final class GravityMagic {

    /**
     * Id of the transient jump-strength modifier that pin adds and unpin removes; pin checks for
     * it with hasModifier so the modifier is never added twice.
     */
    public static final ResourceLocation DOMAIN_PIN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gravity_domain_pin");

    /**
     * Radians added to each debris chunk's angle per tick of orbit age in chunkPos; at 0.12 a
     * chunk makes a full circle in about 52 ticks (2π / 0.12 ≈ 52.4).
     */
    public static final double ORBIT_SPIN = 0.12;

    private GravityMagic() {}

    /**
     * Read anew on each call rather than cached, so config changes apply; each tick method reads
     * it once at the start of its pass.
     */
    private static NightmareGravityMagicConfig cfg() {
        return NightmareGravityMagicConfig.get();
    }

    // ---------- runtime state (server tick threads only) ----------

    private static final List<Bullet> BULLETS = new ArrayList<>();
    /**
     * Weightless zones, removed in tickZones once the level's game time reaches their until value.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Keyed by caster UUID, so a caster has at most one orbit; startOrbit's put overwrites an
     * older orbit without running endOrbit for it.
     */
    private static final Map<UUID, Orbit> ORBITS = new HashMap<>();
    /**
     * Heaven's Drop casts, each with the targets fixed at cast time; removed in tickDrops once no
     * target is pending or the timeout passes.
     */
    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * Keyed by caster UUID, so a caster has at most one domain; startDomain sends the collapse
     * visual for any domain it replaces.
     */
    private static final Map<UUID, Domain> DOMAINS = new HashMap<>();
    // entity → expiry game-time of the timed fall-damage guard
    private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();
    // targets currently pinned by the Crushing Domain (cleanup + jump modifier)
    private static final Map<UUID, LivingEntity> PINNED = new HashMap<>();

    /**
     * One moving shot, shared by graviton bullets (rock false) and launched debris chunks (rock
     * true). The rock flag chooses the 0.4 hit radius, skips drag and picks the single-hit branch
     * in impact. tickBullets changes only pos and traveled.
     */
    private static final class Bullet {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final boolean rock;
        /**
         * Current position, moved forward by dir × speed on each tick that nothing blocks.
         */
        Vec3 pos;
        final Vec3 dir;
        final double speed;
        final double range;
        /**
         * Distance covered so far, grown by speed each tick and compared with range to end the
         * flight.
         */
        double traveled;
        final float damage;
        /**
         * Passed unchanged to the impact fx packet so the client visual matches this shot.
         */
        final long seed;

        Bullet(ServerLevel level, LivingEntity caster, DamageSource source, boolean rock, Vec3 pos,
               Vec3 dir, double speed, double range, float damage, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.rock = rock;
            this.pos = pos;
            this.dir = dir;
            this.speed = speed;
            this.range = range;
            this.damage = damage;
            this.seed = seed;
        }
    }

    /**
     * until is an absolute game time. bossTicks counts, per boss entity id, the ticks that boss
     * has been held, which caps the hover for bosses.
     */
    private record Zone(ServerLevel level, LivingEntity caster, Vec3 center, double radius,
                        long until, Map<Integer, Integer> bossTicks) {}

    /**
     * One caster's ring of debris chunks. The chunk count is fixed by the length of alive, and
     * chunkPos spaces the angles by that count, so spending a chunk never moves the others.
     */
    private static final class Orbit {
        final ServerLevel level;
        final LivingEntity caster;
        final ManasSkill skill;
        final DamageSource source;
        /**
         * Skill mode that endOrbit puts on cooldown once the orbit ends.
         */
        final int mode;
        final boolean[] alive;
        /**
         * Game time the orbit began; chunkPos uses now − start as the age that drives rotation and
         * bob.
         */
        final long start;
        final long until;
        final long seed;
        final double radius;
        final float damage;

        Orbit(ServerLevel level, LivingEntity caster, ManasSkill skill, DamageSource source,
              int mode, int count, long start, long until, long seed, double radius, float damage) {
            this.level = level;
            this.caster = caster;
            this.skill = skill;
            this.source = source;
            this.mode = mode;
            this.alive = new boolean[count];
            Arrays.fill(this.alive, true);
            this.start = start;
            this.until = until;
            this.seed = seed;
            this.radius = radius;
            this.damage = damage;
        }

        /**
         * True while any chunk is unspent. tickOrbits ends the orbit once this turns false, which
         * happens when the last chunk is launched or spent on an interception.
         */
        boolean any() {
            for (boolean b : alive) if (b) return true;
            return false;
        }
    }

    /**
     * Per-target state for Heaven's Drop. startY is the height at cast time, peakY is the capped
     * lift height, highest tracks the greatest Y seen for the fall-damage math, and landed becomes
     * true after the slam or once the target is gone.
     */
    private static final class Lifted {
        final LivingEntity target;
        final double startY;
        final double peakY;
        double highest;
        boolean landed;

        Lifted(LivingEntity target, double peakY) {
            this.target = target;
            this.startY = target.getY();
            this.peakY = peakY;
            this.highest = target.getY();
        }
    }

    /**
     * start is the cast game time, which all phases measure from. scale multiplies every damage
     * value. lifted is gathered only in startDrop, so enemies that walk in later are never lifted.
     */
    private record Drop(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
                        long start, float scale, long seed, List<Lifted> lifted) {}

    /**
     * nextHit is the absolute game time of the next damage pulse and moves forward 20 ticks per
     * pulse. bossTicks is kept per domain, so a new domain gives bosses a fresh pin budget.
     */
    private static final class Domain {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final float damage;
        final long until;
        final long seed;
        final Map<Integer, Integer> bossTicks = new HashMap<>();
        long nextHit;

        Domain(ServerLevel level, LivingEntity caster, DamageSource source, float damage,
               long until, long nextHit, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.damage = damage;
            this.until = until;
            this.nextHit = nextHit;
            this.seed = seed;
        }
    }

    // ---------- shared helpers ----------

    public static void fx(ServerLevel level, Vec3 at, GravityMagicFxPacket packet) {
        // All visuals go through this single method, anchored at the given position.
        GravityMagicFxPacket.send(level, at, packet);
    }

    /**
     * Point at 55% of the entity's height above its feet; a 1.8-block-tall player gives 0.99
     * blocks up.
     */
    private static Vec3 chest(LivingEntity caster) {
        return caster.position().add(0, caster.getBbHeight() * 0.55, 0);
    }

    /**
     * Uses WoodMagic's test so both spell families agree on which targets cannot be moved.
     */
    private static boolean immovable(LivingEntity target) {
        return WoodMagic.immovable(target);
    }

    /**
     * Scale for pushes: 1 minus knockback resistance, floored at 0. A resistance of 0.4 gives 0.6;
     * full resistance gives 0, which callers treat as "do not push".
     */
    private static double resist(LivingEntity target) {
        return Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
    }

    /**
     * A duration of zero or less adds nothing, so a config value of 0 turns the effect off; a
     * negative amplifier becomes 0. The effect is non-ambient, with visible particles and an icon.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, int ticks, int amplifier) {
        if (ticks > 0) {
            target.addEffect(new MobEffectInstance(effect, ticks, Math.max(0, amplifier), false, true, true));
        }
    }

    /** Stop a player's elytra gliding and ability flight so gravity applies. */
    private static void unfly(LivingEntity target) {
        // Only players can glide or have ability flight, so other entities are untouched;
        // onUpdateAbilities pushes the cleared flying flag to the player's client.
        if (target instanceof Player player) {
            if (player.isFallFlying()) player.stopFallFlying();
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }

    /** Timed fall-damage guard, checked through {@link #fallGuarded}. */
    private static void guardFall(LivingEntity target, int ticks) {
        // Merging with max means a shorter guard never cuts an existing one short: an entry ending
        // at 1100 stays at 1100 when a guard ending at 1020 is added. Negative tick counts are
        // treated as 0.
        long until = target.level().getGameTime() + Math.max(0, ticks);
        FALL_GUARD.merge(target.getUUID(), until, Math::max);
    }

    /**
     * Guard check read by code outside this class. A guard holds through its last tick (game time
     * ≤ until); expired entries are removed here as they are found, and tickAll sweeps the rest.
     */
    public static boolean fallGuarded(LivingEntity target) {
        if (FALL_GUARD.isEmpty()) return false;
        Long until = FALL_GUARD.get(target.getUUID());
        if (until == null) return false;
        if (target.level().getGameTime() > until) {
            FALL_GUARD.remove(target.getUUID());
            return false;
        }
        return true;
    }

    /** Block collision point below {@code at} (NaN when nothing within depth). */
    private static double groundBelow(ServerLevel level, Vec3 at, double depth) {
        // The probe starts 0.1 above the point so that a point resting on a block surface still
        // hits that surface. Depth is counted from the point itself, not from the raised start.
        Vec3 from = at.add(0, 0.1, 0);
        BlockHitResult hit = level.clip(new ClipContext(from, at.add(0, -depth, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // Returns the Y of the collision surface hit, which is where an entity's feet would stand.
        return hit.getType() == HitResult.Type.MISS ? Double.NaN : hit.getLocation().y;
    }

    /**
     * Aim point: the aimed enemy's position, else the block the caster is looking at,
     * dropped to the ground when above open air.
     */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        // A wider 1.5 inflation than aimedEnemy, and any living entity counts here, allied or not.
        // A mob with nothing under its crosshair falls back to its current target when that target
        // is within range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.5, true, true, true);
        if (target == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            Vec3 eye = caster.getEyePosition();
            Vec3 reach = eye.add(caster.getLookAngle().scale(range));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            point = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        // Probes from one block above the point down to 31 blocks below it. A point at y=70 over a
        // floor at 60 probes from 71.1 to 39 and returns 60; with no floor in reach the point is
        // kept as is.
        double y = groundBelow(level, point.add(0, 1, 0), 32.0);
        return Double.isNaN(y) ? point : new Vec3(point.x, y, point.z);
    }

    /** Aimed-or-targeted living enemy within range, else null. */
    @Nullable
    public static LivingEntity aimedEnemy(LivingEntity caster, double range) {
        // Same choice as aimPoint with a tighter 1.0 inflation; the result is kept only when
        // ExplosionBlasts counts it as an enemy of the caster.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.0, true, true, true);
        if (target == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        return target != null && ExplosionBlasts.enemy(caster, target) ? target : null;
    }

    /**
     * A projectile counts as hostile when it is alive, not a shield, hook or beam, not riding or
     * carrying anything, and moving faster than 0.01 blocks per tick. An ownerless projectile
     * counts as hostile; one owned by the caster does not, nor one owned by a living ally. A
     * non-living owner counts as hostile.
     */
    private static boolean hostileProjectile(LivingEntity caster, Projectile projectile) {
        if (!projectile.isAlive() || projectile instanceof ShieldEntity
                || projectile instanceof FishingHook || projectile instanceof BeamProjectile) return false;
        if (projectile.isPassenger() || projectile.isVehicle()) return false;
        if (projectile.getDeltaMovement().lengthSqr() < 1.0e-4) return false;
        Entity owner = projectile.getOwner();
        return owner == null || (owner != caster
                && (!(owner instanceof LivingEntity living) || !ExplosionBlasts.ally(caster, living)));
    }

    /**
     * Distance from p to segment ab, found by projecting p onto the line and clamping to [0,1].
     * With a=(0,0,0), b=(4,0,0): p=(2,3,0) gives t=0.5 and distance 3, while p=(6,1,0) clamps to b
     * and gives √5 ≈ 2.24. A segment shorter than 1e-4 is treated as the point a.
     */
    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0e-8) return a.distanceTo(p);
        double t = Mth.clamp(p.subtract(a).dot(ab) / len, 0.0, 1.0);
        return a.add(ab.scale(t)).distanceTo(p);
    }

    // ------------------------------------------------------------------
    //  GRAVITY PRESS — melee slam, airborne cancel, immovability interplay
    // ------------------------------------------------------------------

    /** Heavy hit + gravity slam; airborne targets get grounded; immovable targets keep their motion. */
    public static void press(ServerLevel level, LivingEntity caster, LivingEntity target,
                             DamageSource source, float damage, long seed) {
        NightmareGravityMagicConfig.GravityPress cfg = cfg().GravityPress;
        // Read before the hit is dealt, so the knockback from hurt does not decide whether the
        // target counts as airborne.
        boolean airborne = !target.onGround() || target.isFallFlying()
                || (target instanceof Player player && player.getAbilities().flying);

        SplitMagicDamage.hurt(target, source, damage, true);

        // A boss gets the smaller of the two durations, so a boss value longer than the normal one
        // has no effect.
        int ticks = WoodMagic.isBoss(target) ? Math.min(cfg.bossSlownessTicks, cfg.slownessTicks) : cfg.slownessTicks;
        effect(target, MobEffects.MOVEMENT_SLOWDOWN, ticks, cfg.slownessAmplifier);

        // Flight and gliding are cancelled even for immovable targets; only their velocity is left
        // unchanged.
        if (airborne) {
            unfly(target);
            if (!immovable(target)) {
                Vec3 v = target.getDeltaMovement();
                // Keeps 20% of horizontal speed and replaces vertical speed with a downward slam
                // (a negative config value becomes 0); hurtMarked has the new velocity sent to the
                // client.
                target.setDeltaMovement(v.x * 0.2, -Math.max(0.0, cfg.slamSpeed), v.z * 0.2);
                target.hurtMarked = true;
            }
        }

        Vec3 at = target.position();
        // mode 0; dir carries width, height and the airborne flag
        fx(level, at, new GravityMagicFxPacket(0, caster.getId(), target.getId(), at,
                new Vec3(target.getBbWidth(), target.getBbHeight(), airborne ? 1 : 0), 0, 1f, 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    // ------------------------------------------------------------------
    //  REPULSE — radial AOE push + projectile deflect/annul, immediate
    // ------------------------------------------------------------------

    public static void repulse(ServerLevel level, LivingEntity caster, DamageSource source,
                               float damage, long seed) {
        NightmareGravityMagicConfig.Repulse cfg = cfg().Repulse;
        Vec3 c = chest(caster);
        // A radius below 0.5 is raised to 0.5, so the pulse always reaches something close by.
        double radius = Math.max(0.5, cfg.radius);

        // The box is padded by 2 blocks to get candidates; ExplosionBlasts.inside then does the
        // exact radius test around the chest point.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius + 2.0), e -> ExplosionBlasts.enemy(caster, e))) {
            if (!ExplosionBlasts.inside(target, c, radius)) continue;
            SplitMagicDamage.hurt(target, source, damage, true);
            // Immovable targets and targets with full knockback resistance still take the damage
            // dealt above; only the push is skipped.
            if (immovable(target)) continue;
            double resist = resist(target);
            if (resist <= 0) continue;
            // Horizontal direction from the caster's feet. A target standing almost exactly on the
            // caster gets a random horizontal direction, so normalizing a zero vector is avoided.
            Vec3 away = target.position().subtract(caster.position()).multiply(1, 0, 1);
            if (away.lengthSqr() < 1.0e-4) {
                away = new Vec3(target.getRandom().nextDouble() - 0.5, 0, target.getRandom().nextDouble() - 0.5);
            }
            // Push speed is knockback × resist: with knockback 2 and resist 0.5 the target moves
            // 1.0 block per tick away from the caster.
            Vec3 push = away.normalize().scale(Math.max(0.0, cfg.knockback) * resist);
            // Existing upward speed is kept and falling speed is dropped before lift × resist is
            // added, so a falling target is still thrown upward.
            target.setDeltaMovement(push.x, Math.max(0.0, target.getDeltaMovement().y)
                    + Math.max(0.0, cfg.lift) * resist, push.z);
            target.hurtMarked = true;
        }

        if (cfg.affectProjectiles) {
            int shown = 0;
            for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                    new AABB(c, c).inflate(radius + 1.0), p -> hostileProjectile(caster, p))) {
                Vec3 at = projectile.position();
                // Projectiles are taken up to one block past the radius, measured from the chest
                // point.
                if (at.distanceTo(c) > radius + 1.0) continue;
                // Tensura spell projectiles are always removed; other projectiles are turned back
                // only when deflectProjectiles is set and are removed otherwise.
                if (projectile instanceof TensuraProjectile || !cfg.deflectProjectiles) {
                    projectile.discard(); // annulled, not redirected
                } else {
                    Vec3 vel = projectile.getDeltaMovement();
                    Vec3 out = at.subtract(c);
                    // A projectile at the centre has no outward direction, so it is sent back
                    // along its reversed velocity.
                    out = out.lengthSqr() < 1.0e-4 ? vel.scale(-1) : out;
                    // New speed is the old speed × multiplier, with the multiplier at least 0.1
                    // and the result at least 0.4; an arrow at 1.5 with multiplier 1.2 leaves at
                    // 1.8.
                    float speed = (float) Math.max(0.4, vel.length() * Math.max(0.1, cfg.deflectSpeedMultiplier));
                    // Making the caster the owner means hostileProjectile no longer matches it, so
                    // a later repulse or orbit from this caster will not catch it again.
                    projectile.setOwner(caster);
                    projectile.shoot(out.x, out.y, out.z, speed, 0f);
                    projectile.hasImpulse = true;
                    projectile.hurtMarked = true;
                }
                // At most 12 per-projectile visuals per cast; the post-increment passes for counts
                // 0 to 11.
                if (shown++ < 12) {
                    fx(level, at, new GravityMagicFxPacket(2, caster.getId(), -1, at, at.subtract(c), 0, 1f, 0,
                            seed * 7 + projectile.getId()));
                }
            }
        }

        fx(level, c, new GravityMagicFxPacket(1, caster.getId(), -1, c, c, 0, (float) radius, 0, seed));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8f, 1.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    // ------------------------------------------------------------------
    //  GRAVITON BULLET — slow dense bullet, in-projectile, terrain-clipped
    // ------------------------------------------------------------------

    public static void fireGraviton(ServerLevel level, LivingEntity caster, DamageSource source,
                                    float damage, long seed) {
        NightmareGravityMagicConfig.GravitonBullet cfg = cfg().GravitonBullet;
        Vec3 dir = caster.getLookAngle().normalize();
        // Spawns 0.9 blocks ahead of the eyes and 0.2 lower, so the first step starts clear of the
        // caster's head.
        Vec3 start = caster.getEyePosition().add(dir.scale(0.9)).add(0, -0.2, 0);
        // The speed floor keeps range / speed finite for the lifetime sent to the client; range 30
        // at speed 0.4 gives ceil(75) = 75 ticks.
        double speed = Math.max(0.05, cfg.speed);
        double range = Math.max(1.0, cfg.range);
        BULLETS.add(new Bullet(level, caster, source, false, start, dir, speed, range, damage, seed));
        // mode 3; dir = velocity; ticks = lifetime; w = drag radius
        fx(level, start, new GravityMagicFxPacket(3, caster.getId(), -1, start, dir.scale(speed),
                Mth.ceil(range / speed), (float) Math.max(0, cfg.dragRadius), 0, seed));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.5f);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.6f, 0.6f);
    }

    /** Living enemy within a segment (inflated by radius) nearest to the segment start. */
    @Nullable
    private static LivingEntity firstAlong(Bullet bullet, Vec3 from, Vec3 to, double radius) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The query box covers the whole step plus radius + 1, so fast bullets still find targets
        // between their two positions.
        for (LivingEntity target : bullet.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1.0),
                e -> ExplosionBlasts.enemy(bullet.caster, e))) {
            AABB body = target.getBoundingBox().inflate(radius);
            // A target counts when its box, grown by the hit radius, contains the step's start or
            // is crossed by the step.
            if (!body.contains(from) && body.clip(from, to).isEmpty()) continue;
            // Ties are broken by the distance from the step start to the body centre, not to the
            // crossing point.
            double d = target.getBoundingBox().getCenter().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = target;
            }
        }
        return best;
    }

    /** Pull + entrain every living enemy near the bullet's path. */
    private static void drag(Bullet bullet, NightmareGravityMagicConfig.GravitonBullet cfg) {
        // A drag radius of zero or less turns off the pull completely.
        double radius = Math.max(0.0, cfg.dragRadius);
        if (radius <= 0) return;
        for (LivingEntity target : bullet.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(bullet.pos, bullet.pos).inflate(radius + 1.0),
                e -> ExplosionBlasts.enemy(bullet.caster, e))) {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 d = bullet.pos.subtract(center);
            double dist = d.length();
            // Reach includes half the body width, so wide mobs are caught slightly further out;
            // immovable targets are skipped.
            if (dist > radius + target.getBbWidth() * 0.5 || immovable(target)) continue;
            double resist = resist(target);
            if (resist <= 0) continue;
            // Pull points toward the bullet with size min(dist, strength × (0.6 + dist/radius)),
            // so it never overshoots the bullet. With radius 3, strength 0.3 and dist 1.5 it is
            // min(1.5, 0.33) = 0.33. Under 0.05 blocks there is no pull.
            Vec3 pull = dist > 0.05 ? d.scale(1.0 / dist)
                    .scale(Math.min(dist, Math.max(0.0, cfg.dragStrength) * (0.6 + dist / radius))) : Vec3.ZERO;
            Vec3 v = target.getDeltaMovement();
            // The target is carried at 90% of the bullet's per-tick movement, so it trails just
            // behind.
            Vec3 carry = bullet.dir.scale(bullet.speed * 0.9);
            // Old velocity is cut by 60% × resist, and carry, pull and a 0.04 upward lift are
            // added × resist; with resist 1 the target keeps 40% of its own motion.
            target.setDeltaMovement(v.scale(1.0 - resist * 0.6).add(carry.add(pull).add(0, 0.04, 0).scale(resist)));
            // Fall distance is cleared each dragged tick, so time spent carried does not build up
            // into fall damage.
            target.fallDistance = 0;
            target.hurtMarked = true;
        }
    }

    private static void impact(Bullet bullet, Vec3 at, @Nullable LivingEntity struck) {
        ServerLevel level = bullet.level;
        // A debris chunk hits only the target it struck; it deals no area damage.
        if (bullet.rock) {
            NightmareGravityMagicConfig.OrbitalDebris cfg = cfg().OrbitalDebris;
            if (struck != null) {
                SplitMagicDamage.hurt(struck, bullet.source, bullet.damage, true);
                ExplosionBlasts.push(struck, at.subtract(bullet.dir.scale(2.0)),
                        Math.max(0, cfg.launchKnockback)); // shove along the travel direction
            }
            // mode 10; target id or -1; pos = at; dir = travel dir; w = hit flag; seed
            fx(level, at, new GravityMagicFxPacket(10, bullet.caster.getId(), struck != null ? struck.getId() : -1,
                    at, bullet.dir, 0, struck != null ? 1f : 0f, 0, bullet.seed));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.6f, 0.6f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);
            return;
        }
        // A graviton bullet detonates as an area blast, whether it struck an entity, hit a wall or
        // ran out of range.
        NightmareGravityMagicConfig.GravitonBullet cfg = cfg().GravitonBullet;
        // The blast radius is at least 0.5; the predicate passes every target, so
        // SplitMagicDamage.blast alone decides who is hit.
        double radius = Math.max(0.5, cfg.blastRadius);
        SplitMagicDamage.blast(level, bullet.caster, at, radius, bullet.damage, bullet.source,
                Math.max(0, cfg.blastKnockback), target -> true);
        fx(level, at, new GravityMagicFxPacket(4, bullet.caster.getId(), -1, at, bullet.dir, 0, (float) radius, 0, bullet.seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE, SoundSource.PLAYERS, 1.4f, 0.5f);
    }

    private static void tickBullets(MinecraftServer server) {
        if (BULLETS.isEmpty()) return;
        NightmareGravityMagicConfig.GravitonBullet cfg = cfg().GravitonBullet;
        Iterator<Bullet> it = BULLETS.iterator();
        while (it.hasNext()) {
            Bullet bullet = it.next();
            // Bullets live in a static list, so entries from another server are left untouched
            // here.
            if (bullet.level.getServer() != server) continue;
            Vec3 next = bullet.pos.add(bullet.dir.scale(bullet.speed));
            // Checks blocks only along this tick's step; entities are checked next, on the step
            // cut short at the wall.
            BlockHitResult hit = bullet.level.clip(new ClipContext(bullet.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            boolean blocked = hit.getType() != HitResult.Type.MISS;
            Vec3 end = blocked ? hit.getLocation() : next;
            // Debris chunks use a fixed 0.4 hit radius; bullets use the config hitRadius, floored
            // at 0.
            LivingEntity struck = firstAlong(bullet, bullet.pos, end, bullet.rock ? 0.4 : Math.max(0.0, cfg.hitRadius));
            // An entity in front of the wall wins over the wall. The entry is removed through the
            // iterator before impact runs.
            if (struck != null) {
                it.remove();
                // The impact is placed at the struck body's centre, not at the bullet's position.
                impact(bullet, struck.getBoundingBox().getCenter(), struck);
                continue;
            }
            if (blocked) {
                it.remove();
                // detonate slightly in front of the wall
                impact(bullet, end.subtract(bullet.dir.scale(0.2)), null);
                continue;
            }
            // Reached only when nothing was hit, so the bullet moves the full step.
            bullet.pos = next;
            bullet.traveled += bullet.speed;
            // Drag runs after the move, pulling enemies toward the bullet's new position.
            if (!bullet.rock) drag(bullet, cfg);
            // The bullet also detonates when it enters an unloaded chunk, so it never flies on
            // through unloaded terrain.
            if (bullet.traveled >= bullet.range || !bullet.level.isLoaded(BlockPos.containing(bullet.pos))) {
                it.remove();
                impact(bullet, bullet.pos, null);
            }
        }
    }

    // ------------------------------------------------------------------
    //  WEIGHTLESS ZONE — hover enemies, buff allies, tick-isolated
    // ------------------------------------------------------------------

    public static void startZone(ServerLevel level, LivingEntity caster, Vec3 center, long seed) {
        NightmareGravityMagicConfig.WeightlessZone cfg = cfg().WeightlessZone;
        // Duration is at least one tick and the radius at least one block, whatever the config
        // says.
        int ticks = Math.max(1, cfg.durationTicks);
        double radius = Math.max(1.0, cfg.radius);
        // until is an absolute game time; each zone gets its own empty boss counter.
        ZONES.add(new Zone(level, caster, center, radius, level.getGameTime() + ticks, new HashMap<>()));

        // mode 5; ticks = duration; w = radius; z = hover height
        fx(level, center, new GravityMagicFxPacket(5, caster.getId(), -1, center, center,
                ticks, (float) radius, (float) Math.max(0, cfg.hoverHeight), seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1f, 0.5f);
    }

    private static void tickZones(MinecraftServer server) {
        if (ZONES.isEmpty()) return;
        NightmareGravityMagicConfig.WeightlessZone cfg = cfg().WeightlessZone;
        Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone zone = it.next();
            if (zone.level.getServer() != server) continue; // server-scoped isolation
            long now = zone.level.getGameTime();
            // An expired zone is removed on the first tick it is reached, before any effect is
            // applied that tick.
            if (now >= zone.until) {
                it.remove();
                continue;
            }

            Vec3 c = zone.center;
            double r = zone.radius;
            // The box reaches one block past the radius sideways, three blocks below the centre
            // and radius blocks above it.
            AABB box = new AABB(c.x - r - 1, c.y - 3, c.z - r - 1, c.x + r + 1, c.y + r, c.z + r + 1);
            for (LivingEntity target : zone.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !e.isSpectator())) {
                double dx = target.getX() - c.x;
                double dz = target.getZ() - c.z;
                double reach = r + target.getBbWidth() * 0.5;
                // Horizontal cylinder test with half the body width added, so any height inside
                // the box counts.
                if (dx * dx + dz * dz > reach * reach) continue;

                if (ExplosionBlasts.ally(zone.caster, target)) {
                    // allies get jump boost and fall immunity instead of hovering
                    if (now % 10 == 0) effect(target, MobEffects.JUMP, 30, cfg.allyJumpAmplifier);
                    guardFall(target, cfg.allyFallImmunityTicks);
                    continue;
                }

                // Weakness of 40 ticks every 20 ticks, so it stays on; immovable targets still get
                // it but do not hover.
                if (now % 20 == 0) effect(target, MobEffects.WEAKNESS, 40, cfg.weaknessAmplifier);
                if (immovable(target)) continue;
                if (WoodMagic.isBoss(target)) {
                    // Counts each tick a boss has been held. With bossAffectTicks 40 the boss
                    // hovers for 40 ticks, then the zone only weakens it.
                    int used = zone.bossTicks.merge(target.getId(), 1, Integer::sum);
                    if (used > Math.max(0, cfg.bossAffectTicks)) continue; // boss limit
                }

                // Looks for ground up to 8 blocks below the feet; with none found the target is
                // held at its current height.
                double ground = groundBelow(zone.level, target.position(), 8.0);
                double aim = Double.isNaN(ground) ? target.getY() : ground + Math.max(0, cfg.hoverHeight);
                // Rises or sinks by 20% of the gap each tick, capped at 0.22 up and 0.15 down.
                // Ground at 64, hover height 2 and the target at 64 gives 0.4, capped to 0.22.
                double vy = Mth.clamp((aim - target.getY()) * 0.2, -0.15, 0.22);
                // Horizontal damping is clamped to 0–1, where 1 keeps full speed and 0 stops
                // horizontal motion.
                double damp = Mth.clamp(cfg.horizontalDamping, 0.0, 1.0);
                Vec3 v = target.getDeltaMovement();
                target.setDeltaMovement(v.x * damp, vy, v.z * damp);
                target.fallDistance = 0;
                target.hurtMarked = true;
                unfly(target);
                // Stopping navigation keeps a mob's pathing from fighting the hover.
                if (target instanceof Mob mob) mob.getNavigation().stop();
            }
        }
    }

    // ------------------------------------------------------------------
    //  ORBITAL DEBRIS — event-driven chunks: defend or launch
    // ------------------------------------------------------------------

    public static boolean hasOrbit(LivingEntity caster) {
        if (ORBITS.isEmpty()) return false;
        Orbit orbit = ORBITS.get(caster.getUUID());
        // Needs the exact same entity object, so an entity with the same UUID but a different
        // object does not count.
        return orbit != null && orbit.caster == caster;
    }

    public static void startOrbit(ServerLevel level, LivingEntity caster, ManasSkill skill,
                                  DamageSource source, int mode, float damage, long seed) {
        NightmareGravityMagicConfig.OrbitalDebris cfg = cfg().OrbitalDebris;
        // Chunk count is clamped to 1–16, so alive is never empty and any() starts out true.
        int count = Mth.clamp(cfg.chunkCount, 1, 16);
        int ticks = Math.max(1, cfg.durationTicks);
        double radius = Math.max(0.8, cfg.orbitRadius);
        long now = level.getGameTime();
        // A previous orbit of this caster is overwritten here without its end visual or cooldown.
        ORBITS.put(caster.getUUID(), new Orbit(level, caster, skill, source, mode, count,
                now, now + ticks, seed, radius, damage));
        Vec3 c = chest(caster);
        // mode 6; ticks = duration; w = radius; z = chunk count
        fx(level, c, new GravityMagicFxPacket(6, caster.getId(), -1, c, c, ticks, (float) radius, count, seed));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    /** Deterministic chunk position from orbit age and seed. */
    public static Vec3 chunkPos(LivingEntity caster, double radius, int count, int index,
                                double age, long seed) {
        // Angle is the seed's low 10 bits × 0.01 (an offset of up to 10.23 rad), plus index ×
        // 2π/count, plus age × ORBIT_SPIN. With count 4, index 1 sits π/2 ahead of index 0. The
        // same inputs always give the same position.
        double ang = (seed & 0x3FF) * 0.01 + index * Math.PI * 2 / count + age * ORBIT_SPIN;
        // Each chunk bobs by ±0.25 blocks, with its phase shifted by index × 1.3 so the chunks
        // don't move in step.
        double bob = Math.sin(age * 0.1 + index * 1.3) * 0.25;
        return caster.position().add(Math.cos(ang) * radius,
                caster.getBbHeight() * 0.55 + bob,
                Math.sin(ang) * radius);
    }

    /**
     * Age is now − start in ticks, and the ring is built around the caster's current position, so
     * it follows the caster.
     */
    private static Vec3 chunkPos(Orbit orbit, int index, long now) {
        return chunkPos(orbit.caster, orbit.radius, orbit.alive.length, index, now - orbit.start, orbit.seed);
    }

    /**
     * Returns −1 when every chunk is spent; callers check for this before using the index.
     */
    private static int nearestChunk(Orbit orbit, Vec3 to, long now) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < orbit.alive.length; i++) {
            if (!orbit.alive[i]) continue;
            double d = chunkPos(orbit, i, now).distanceToSqr(to);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** Launch the orbit chunk nearest the caster's aim as a projectile. */
    public static void launchDebris(ServerLevel level, LivingEntity caster) {
        Orbit orbit = ORBITS.get(caster.getUUID());
        // No-op when the caster has no orbit or the entry belongs to a different entity object.
        if (orbit == null || orbit.caster != caster) return;
        NightmareGravityMagicConfig.OrbitalDebris cfg = cfg().OrbitalDebris;
        long now = level.getGameTime();
        Vec3 look = caster.getLookAngle().normalize();
        // Picks the chunk closest to the point one orbit radius ahead of the chest along the look
        // direction, i.e. the chunk the caster faces.
        int index = nearestChunk(orbit, chest(caster).add(look.scale(orbit.radius)), now);
        if (index < 0) return;
        // The chunk is spent before launch; spending the last one makes any() false, so the next
        // tickOrbits ends the orbit and applies the cooldown.
        orbit.alive[index] = false;

        Vec3 from = chunkPos(orbit, index, now);
        double range = Math.max(1.0, cfg.launchRange);
        double speed = Math.max(0.1, cfg.launchSpeed);
        // Aims at an enemy's body centre if one is targeted, otherwise at the block being looked
        // at or at full range.
        LivingEntity target = aimedEnemy(caster, range);
        Vec3 aim;
        if (target != null) {
            aim = target.getBoundingBox().getCenter();
        } else {
            Vec3 eye = caster.getEyePosition();
            Vec3 reach = eye.add(look.scale(range));
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            aim = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        Vec3 dir = aim.subtract(from);
        // When the aim point is almost at the chunk, the look direction is used so normalize never
        // gets a zero vector.
        dir = dir.lengthSqr() < 1.0e-4 ? look : dir.normalize();

        // A seed per chunk (orbit seed × 31 + index), so each launched chunk gets its own impact
        // visual.
        long seed = orbit.seed * 31 + index;
        // Enters the shared bullet list as a rock bullet, using the orbit's damage and source with
        // the launch speed and range from config.
        BULLETS.add(new Bullet(level, caster, orbit.source, true, from, dir, speed, range, orbit.damage, seed));
        // mode 7; target slot = chunk index; pos = launch pos; dir = aim dir
        fx(level, from, new GravityMagicFxPacket(7, caster.getId(), index, from, dir, 0, 1f, 0, orbit.seed));
        // mode 9 sends the launched chunk's flight (velocity and lifetime) to the client
        fx(level, from, new GravityMagicFxPacket(9, caster.getId(), index, from, dir.scale(speed),
                Mth.ceil(range / speed), 0f, 0, seed));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1f, 1.2f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    private static void endOrbit(Orbit orbit, boolean cooldown) {
        Vec3 c = orbit.caster.position();
        // The end visual is always sent; the cooldown is applied only when requested, and
        // tickOrbits, the only caller shown, always requests it.
        fx(orbit.level, c, new GravityMagicFxPacket(8, orbit.caster.getId(), -1, c, c, 0, 0f, 0, orbit.seed));
        if (!cooldown) return;
        int seconds = Math.max(0, cfg().OrbitalDebris.cooldown);
        // When the caster no longer has the skill, ifPresent skips the cooldown; the skill storage
        // is marked dirty either way.
        SkillAPI.getSkillsFrom(orbit.caster).getSkill(orbit.skill).ifPresent(instance -> {
            instance.setCoolDown(seconds, orbit.mode);
            instance.markDirty();
        });
        SkillAPI.getSkillsFrom(orbit.caster).markDirty();
    }

    private static void tickOrbits(MinecraftServer server) {
        if (ORBITS.isEmpty()) return;
        NightmareGravityMagicConfig.OrbitalDebris cfg = cfg().OrbitalDebris;
        Iterator<Orbit> it = ORBITS.values().iterator();
        while (it.hasNext()) {
            Orbit orbit = it.next();
            if (orbit.level.getServer() != server) continue;
            LivingEntity caster = orbit.caster;
            long now = orbit.level.getGameTime();
            // The orbit ends if the caster died, was removed, changed level or ran out of time, or
            // if no chunks are left.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != orbit.level
                    || now >= orbit.until || !orbit.any()) {
                it.remove();
                endOrbit(orbit, true);
                continue;
            }
            // With both block toggles off the orbit just circles and waits for launches; no
            // interception runs.
            if (!cfg.blockProjectiles && !cfg.blockSpells) continue;

            Vec3 c = chest(caster);
            // intercept distance around the ring; the path segment check catches fast movers
            double reach = orbit.radius + 0.7;
            // Candidates come from the caster's box padded by reach + 6, filtered by the toggle
            // that matches their kind: spell or plain projectile.
            for (Projectile projectile : orbit.level.getEntitiesOfClass(Projectile.class,
                    caster.getBoundingBox().inflate(reach + 6.0),
                    p -> hostileProjectile(caster, p)
                            && (p instanceof TensuraProjectile ? cfg.blockSpells : cfg.blockProjectiles))) {
                // The segment runs from last tick's position to one tick ahead, so a projectile
                // crossing the ring between ticks is still caught.
                Vec3 prev = new Vec3(projectile.xo, projectile.yo, projectile.zo);
                Vec3 ahead = projectile.position().add(projectile.getDeltaMovement());
                // Tested against the chest point, with the projectile's half-width added to the
                // reach.
                if (segmentDistance(prev, ahead, c) > reach + projectile.getBbWidth() * 0.5) continue;
                int index = nearestChunk(orbit, projectile.position(), now);
                // No chunks left means nothing more can be blocked this tick, so the loop stops.
                if (index < 0) break;
                // Each interception spends the chunk nearest the projectile, which is removed; the
                // visual's w field is 0 here and 1 on a launch.
                orbit.alive[index] = false;
                Vec3 at = chunkPos(orbit, index, now);
                projectile.discard();
                fx(orbit.level, at, new GravityMagicFxPacket(7, caster.getId(), index, at,
                        at.subtract(c), 0, 0f, 0, orbit.seed));
                orbit.level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK,
                        SoundSource.PLAYERS, 1.4f, 0.8f);
            }
        }
    }

    // ------------------------------------------------------------------
    //  HEAVEN'S DROP — multi-target sky hold, then rejoin gravity
    // ------------------------------------------------------------------

    public static void startDrop(ServerLevel level, LivingEntity caster, DamageSource source,
                                 Vec3 center, float scale, long seed) {
        NightmareGravityMagicConfig.HeavenDrop cfg = cfg().HeavenDrop;
        // Radius is at least 1, lift at least one tick and hold at least zero, the same floors
        // tickDrops uses.
        double r = Math.max(1.0, cfg.radius);
        int lift = Math.max(1, cfg.liftTicks);
        int hold = Math.max(0, cfg.holdTicks);
        List<Lifted> lifted = new ArrayList<>();

        // The search box spans 4 blocks below the centre to 10 above, then the horizontal cylinder
        // test picks the targets.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center.x - r - 1, center.y - 4, center.z - r - 1,
                        center.x + r + 1, center.y + 10, center.z + r + 1),
                e -> ExplosionBlasts.enemy(caster, e))) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            double reach = r + target.getBbWidth() * 0.5;
            if (dx * dx + dz * dz > reach * reach) continue;

            if (immovable(target)) {
                // immovable targets are never lifted, only hurt
                SplitMagicDamage.hurt(target, source, cfg.immovableDamage * scale, true);
                Vec3 at = target.position();
                fx(level, at, new GravityMagicFxPacket(0, caster.getId(), target.getId(), at,
                        new Vec3(target.getBbWidth(), target.getBbHeight(), 0), 0, 1f, 0, seed + target.getId()));
                continue;
            }

            double height = Math.max(0, WoodMagic.isBoss(target) ? cfg.bossLiftHeight : cfg.liftHeight);
            // Casts upward from the top of the head. Lift is cut to 0.2 below any ceiling: with
            // height 8 and a ceiling 5 above the head, free is 4.8.
            Vec3 top = target.position().add(0, target.getBbHeight(), 0);
            BlockHitResult ceiling = level.clip(new ClipContext(top, top.add(0, height, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            double free = ceiling.getType() == HitResult.Type.MISS ? height
                    : Math.max(0, ceiling.getLocation().y - top.y - 0.2);
            // The peak is fixed here; the tick code only steers the target toward it.
            lifted.add(new Lifted(target, target.getY() + free));
            // Guard covers the whole lift and hold plus 80 more ticks, with tickDrops renewing a
            // shorter guard each tick.
            guardFall(target, lift + hold + 80);
            unfly(target);
        }

        // The visual uses the normal lift height even when bosses are lifted by bossLiftHeight.
        DROPS.add(new Drop(level, caster, source, center, level.getGameTime(), scale, seed, lifted));
        // mode 11; ticks = lift + hold; pos = warning center; w = radius; z = lift height
        fx(level, center, new GravityMagicFxPacket(11, caster.getId(), -1, center, center,
                lift + hold, (float) r, (float) Math.max(0, cfg.liftHeight), seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 1.6f, 0.4f);
    }

    private static void slamImpact(Drop drop, Lifted lifted, NightmareGravityMagicConfig.HeavenDrop cfg) {
        LivingEntity target = lifted.target;
        // Fall height is the highest Y seen while the target was held, minus its Y now, never
        // negative.
        double fallen = Math.max(0, lifted.highest - target.getY());
        // Damage is fallen × damagePerBlock × scale, capped at maxDamage × scale; with fallen 10,
        // 2 per block, max 15 and scale 1 it is min(15, 20) = 15.
        float damage = Math.min(cfg.maxDamage * drop.scale,
                (float) fallen * cfg.damagePerBlock * drop.scale);
        // Fall distance is cleared and a 10-tick fall guard is set, so the slam damage is the only
        // damage from this landing.
        target.fallDistance = 0;
        guardFall(target, 10);
        SplitMagicDamage.hurt(target, drop.source, damage, true);
        Vec3 at = target.position();
        double shock = Math.max(0, cfg.shockwaveRadius);
        if (shock > 0) {
            // The slammed target is left out of its own shockwave; other enemies inside the radius
            // are hurt and pushed away from the landing point.
            for (LivingEntity other : drop.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(shock + 1.0),
                    e -> e != target && ExplosionBlasts.enemy(drop.caster, e))) {
                if (!ExplosionBlasts.inside(other, at, shock)) continue;
                SplitMagicDamage.hurt(other, drop.source, cfg.shockwaveDamage * drop.scale, true);
                ExplosionBlasts.push(other, at, Math.max(0, cfg.shockwaveKnockback));
            }
        }
        // impact strength as a fraction of the configured lift height
        float power = (float) Mth.clamp(fallen / Math.max(1.0, cfg.liftHeight), 0.15, 1.0);
        fx(drop.level, at, new GravityMagicFxPacket(12, drop.caster.getId(), target.getId(), at,
                new Vec3(target.getBbWidth(), target.getBbHeight(), 0), 0, power, (float) shock, drop.seed + target.getId()));
        drop.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f + power, 0.5f);
        drop.level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2f, 0.4f);
    }

    private static void tickDrops(MinecraftServer server) {
        if (DROPS.isEmpty()) return;
        NightmareGravityMagicConfig.HeavenDrop cfg = cfg().HeavenDrop;
        int lift = Math.max(1, cfg.liftTicks);
        int hold = Math.max(0, cfg.holdTicks);
        int timeout = 60; // no-ground safety: force-impact after three seconds of slam
        Iterator<Drop> it = DROPS.iterator();
        while (it.hasNext()) {
            Drop drop = it.next();
            if (drop.level.getServer() != server) continue;
            // Ticks since cast: the lift phase runs for ticks up to lift, the hold phase up to
            // lift + hold, and the slam after that.
            long t = drop.level.getGameTime() - drop.start;
            boolean pending = false;

            for (Lifted lifted : drop.lifted) {
                if (lifted.landed) continue;
                LivingEntity target = lifted.target;
                // A dead, removed or level-changed target is marked landed without a slam.
                if (!target.isAlive() || target.isRemoved() || target.level() != drop.level) {
                    lifted.landed = true;
                    continue;
                }
                pending = true;
                lifted.highest = Math.max(lifted.highest, target.getY());
                target.fallDistance = 0;
                // Renews a 20-tick guard every tick for as long as the target is held.
                guardFall(target, 20);
                if (target instanceof Mob mob) mob.getNavigation().stop();

                if (t <= lift) {
                    // Ease-out cubic: k = 1 − (1 − t/lift)³. With lift 20 at t=10, k is 0.875, so
                    // the target rises fast and slows near the peak.
                    double k = 1 - Math.pow(1 - (double) t / lift, 3);
                    double desired = lifted.startY + (lifted.peakY - lifted.startY) * k;
                    // Vertical speed closes the gap to the eased height, capped at 2 up and 1
                    // down, with no horizontal motion.
                    target.setDeltaMovement(0, Mth.clamp(desired - target.getY(), -1.0, 2.0), 0);
                    target.hurtMarked = true;
                    unfly(target);
                } else if (t <= lift + hold) {
                    // During the hold, half the gap to the peak is closed each tick, capped at
                    // ±0.5.
                    target.setDeltaMovement(0, Mth.clamp((lifted.peakY - target.getY()) * 0.5, -0.5, 0.5), 0);
                    target.hurtMarked = true;
                } else if ((t > lift + hold + 1 && (target.onGround() || target.isInWater()))
                        || t > lift + hold + timeout) {
                    lifted.landed = true;
                    slamImpact(drop, lifted, cfg);
                } else {
                    unfly(target);
                    // Downward slam speed is at least 0.2 blocks per tick.
                    target.setDeltaMovement(0, -Math.max(0.2, cfg.slamSpeed), 0);
                    target.hurtMarked = true;
                }
            }

            // A drop stays while targets are pending, for at most timeout + 5 ticks past the hold.
            // With lift 20 and hold 10 it is removed by t = 96.
            if (pending && t <= lift + hold + timeout + 5) continue;
            it.remove();
        }
    }

    // ------------------------------------------------------------------
    //  CRUSHING DOMAIN — sustained pin (flatten + anti-jump + no rise)
    // ------------------------------------------------------------------

    public static void startDomain(ServerLevel level, LivingEntity caster, DamageSource source,
                                   float damage, long seed) {
        NightmareGravityMagicConfig.CrushingDomain cfg = cfg().CrushingDomain;
        int ticks = Math.max(1, cfg.durationTicks);
        long now = level.getGameTime();
        // The first damage pulse comes 20 ticks after the cast. A replaced domain's targets are
        // released on the next tick unless the new domain holds them.
        Domain old = DOMAINS.put(caster.getUUID(), new Domain(level, caster, source, damage,
                now + ticks, now + 20, seed));
        if (old != null) {
            Vec3 at = caster.position(); // domains don't stack: the old one collapses out
            fx(level, at, new GravityMagicFxPacket(14, caster.getId(), -1, at, at, 0, 0f, 0, old.seed));
        }
        Vec3 at = caster.position();
        // mode 13; ticks = duration; pos = center; w = radius
        fx(level, at, new GravityMagicFxPacket(13, caster.getId(), -1, at, at,
                ticks, (float) Math.max(1, cfg.radius), 0, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1f, 0.4f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE, SoundSource.PLAYERS, 2f, 0.4f);
    }

    private static void pin(LivingEntity target) {
        AttributeInstance jump = target.getAttribute(Attributes.JUMP_STRENGTH);
        // ADD_MULTIPLIED_TOTAL with −1 multiplies the final jump strength by 0, so the target
        // cannot jump; the check keeps the modifier from being added twice.
        if (jump != null && !jump.hasModifier(DOMAIN_PIN)) {
            jump.addTransientModifier(new AttributeModifier(DOMAIN_PIN, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Recorded so tickDomains can release the target once no domain holds it, and so clear can
        // strip the modifier.
        PINNED.put(target.getUUID(), target);
    }

    private static void unpin(LivingEntity target) {
        AttributeInstance jump = target.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(DOMAIN_PIN);
    }

    private static void tickDomains(MinecraftServer server) {
        // Still runs with no domains left while pins remain, so the release loop below can remove
        // them.
        if (DOMAINS.isEmpty() && PINNED.isEmpty()) return;
        NightmareGravityMagicConfig.CrushingDomain cfg = cfg().CrushingDomain;
        // UUIDs pinned during this pass; any pinned target missing from it on this server gets
        // released.
        Set<UUID> held = new HashSet<>();
        Iterator<Domain> it = DOMAINS.values().iterator();
        while (it.hasNext()) {
            Domain domain = it.next();
            if (domain.level.getServer() != server) continue;
            LivingEntity caster = domain.caster;
            long now = domain.level.getGameTime();
            // The domain ends on caster death, removal or level change, or when its time runs out;
            // the collapse visual is sent at the caster.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != domain.level || now >= domain.until) {
                it.remove();
                Vec3 at = caster.position();
                fx(domain.level, at, new GravityMagicFxPacket(14, caster.getId(), -1, at, at, 0, 0f, 0, domain.seed));
                continue;
            }

            // One damage pulse every 20 ticks. Adding 20 to nextHit, instead of resetting it from
            // now, keeps the pulses on a fixed beat.
            boolean hit = now >= domain.nextHit;
            if (hit) domain.nextHit += 20;
            Vec3 c = caster.position();
            double r = Math.max(1, cfg.radius);
            // Search box: radius sideways, half the radius below the caster and the full radius
            // above, then a horizontal cylinder test.
            AABB box = new AABB(c.x - r, c.y - r * 0.5, c.z - r, c.x + r, c.y + r, c.z + r);
            for (LivingEntity target : domain.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> ExplosionBlasts.enemy(caster, e))) {
                double dx = target.getX() - c.x;
                double dz = target.getZ() - c.z;
                double reach = r + target.getBbWidth() * 0.5;
                if (dx * dx + dz * dz > reach * reach) continue;

                // Slowness of 25 ticks every 10 ticks keeps it on; flight is cancelled and the
                // pulse damage is dealt even for immovable targets.
                if (now % 10 == 0) effect(target, MobEffects.MOVEMENT_SLOWDOWN, 25, cfg.slownessAmplifier);
                unfly(target); // fly → fall: the pin mechanic's prerequisite
                if (hit) SplitMagicDamage.hurt(target, domain.source, domain.damage, true);

                if (immovable(target)) continue;
                if (WoodMagic.isBoss(target)) { // boss limit on the pin itself
                    int used = domain.bossTicks.merge(target.getId(), 1, Integer::sum);
                    // A boss is pinned only for its first bossPinTicks ticks in this domain; after
                    // that it is still slowed and damaged.
                    if (used > Math.max(0, cfg.bossPinTicks)) continue;
                }
                held.add(target.getUUID());
                pin(target);
                target.setJumping(false);
                Vec3 v = target.getDeltaMovement();
                // A grounded target that is not rising keeps its motion but stays in held and
                // keeps the jump modifier.
                if (target.onGround() && !(v.y > 0)) continue; // already pinned flat
                // Slows horizontal motion to 60% and forces a fixed downward speed; a negative
                // config value becomes 0.
                target.setDeltaMovement(v.x * 0.6, -Math.max(0.0, cfg.downwardSpeed), v.z * 0.6);
                target.hurtMarked = true;
            }
        }

        // release every pin on this server no longer held by a domain
        Iterator<Map.Entry<UUID, LivingEntity>> pins = PINNED.entrySet().iterator();
        while (pins.hasNext()) {
            Map.Entry<UUID, LivingEntity> entry = pins.next();
            // Only pins on this server are released; entries whose level belongs to another server
            // wait for that server's tick.
            if (!held.contains(entry.getKey()) && entry.getValue().level().getServer() == server) {
                unpin(entry.getValue());
                pins.remove();
            }
        }
    }

    // ------------------------------------------------------------------
    //  Tick driver + lifecycle
    // ------------------------------------------------------------------

    public static void tickAll(MinecraftServer server) {
        // Each spell's tick runs in a fixed order; bullets go first, so a shot fired this tick
        // moves before zones and orbits act.
        tickBullets(server);
        tickZones(server);
        tickOrbits(server);
        tickDrops(server);
        tickDomains(server);
        // Every 200 server ticks, expired fall guards are swept out, measured by the overworld's
        // game time.
        if (!FALL_GUARD.isEmpty() && server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            FALL_GUARD.values().removeIf(until -> until < now);
        }
    }

    /**
     * Resets all spell state, for example between server sessions; nothing in flight survives a
     * call.
     */
    public static void clear() {
        BULLETS.clear();
        ZONES.clear();
        ORBITS.clear();
        DROPS.clear();
        DOMAINS.clear();
        FALL_GUARD.clear();
        // Pins are stripped before the map is cleared, so no target keeps the zero jump-strength
        // modifier.
        for (LivingEntity entity : PINNED.values()) unpin(entity);
        PINNED.clear();
    }
}
