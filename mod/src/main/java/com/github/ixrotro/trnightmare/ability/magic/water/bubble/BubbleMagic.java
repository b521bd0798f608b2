/*
 * Runs the server-side state for six bubble spells. Each cast entry stores a record in a static
 * list or a UUID-keyed map, and tickAll advances all of them once per server tick. A record is
 * removed on expiry, on loss of its caster or target, or on a hit. Pop, detonate and implode
 * effects are often collected in a local list and run after the loop. All spell damage goes
 * through hurt, which resets invulnerability frames and applies the Hit's mastered scale. Damage
 * handling calls absorb, shieldMelee and fallGuarded, and absorb depends on selfHit being set
 * around prison tick damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBubbleMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.BubbleMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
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
 * Server-side tracker/emitter for the water "Bubble" spells: the shared
 * hit payload, the per-tick simulation of every live spell, and the hooks
 * used by damage handling (prison shell absorption, shield melee
 * reduction, fall guard).
 *
 * <p>Per spell:</p>
 * <ul>
 *   <li><b>Bubble Shot</b> - a fan of water balls along the aim, each
 *       hurting and knocking back the first enemy on its line and
 *       popping against blocks or at the end of its range.</li>
 *   <li><b>Pop Barrage</b> - a spray cone that sticks bubbles on enemies
 *       in view; popping the barrage (or its expiry) deals per-bubble
 *       damage times the bubble count. A recast drops the previous
 *       barrage without damage.</li>
 *   <li><b>Bubble Prison</b> - a bubble around one target. Movable targets
 *       are lifted and held at an anchor; immovable ones are slowed in
 *       place. The shell absorbs incoming damage; it hurts the target
 *       every second and pops when broken or expired.</li>
 *   <li><b>Bubble Shield</b> - a dome around the caster that reduces melee
 *       damage and deflects projectiles; it pops on expiry, hurting and
 *       pushing nearby enemies.</li>
 *   <li><b>Sea of Foam</b> - a round foam field: enemies inside get
 *       Slowness, periodic damage and a sliding push; allies get Speed
 *       and optionally Dolphin's Grace.</li>
 *   <li><b>Abyssal Bubble</b> - a bubble that holds and bobs enemies
 *       inside, hurts them every second and implodes on expiry.</li>
 * </ul>
 */
public final class BubbleMagic {

    /** Attribute modifier id for the prison's movement and jump penalties. */
    public static final ResourceLocation PRISON_ROOT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bubble_prison_root");

    /**
     * World up axis, used as the reference vector in fireShots to build the sideways axis of the
     * fan.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A list rather than a map because one caster can have many balls in flight at once; each tick
     * advances only the entries whose level belongs to the ticking server.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Keyed by caster UUID, so each caster has at most one barrage; put in startBarrage replaces
     * and returns the previous one.
     */
    private static final Map<UUID, Barrage> BARRAGES = new HashMap<>();
    /**
     * Keyed by the target's UUID, not the caster's, so a target holds at most one prison no matter
     * who cast it.
     */
    private static final Map<UUID, Prison> PRISONS = new HashMap<>();
    /**
     * Keyed by caster UUID; a recast overwrites the entry and so moves the end time forward.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    /**
     * A list, so several foam fields from the same caster can run side by side.
     */
    private static final List<Foam> FOAMS = new ArrayList<>();
    /**
     * A list, so several abyssal bubbles from the same caster can run side by side.
     */
    private static final List<Abyss> ABYSSES = new ArrayList<>();
    /** Fall-damage guard for lifted/dragged/imploded victims. */
    private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();

    /**
     * Re-entrancy guard for the prison's keep-alive ticks (absorb()
     * must not eat its own tick damage).
     */
    private static boolean selfHit;

    /**
     * Never instantiated; everything here is static state plus static methods.
     */
    private BubbleMagic() {
    }

    /**
     * Fetched on every use rather than kept in a field.
     */
    private static NightmareBubbleMagicConfig cfg() {
        return NightmareBubbleMagicConfig.get();
    }

    /**
     * The shared hit payload: the casting spell, its instance, who cast
     * it, the channel mode, and the mastered damage scale (folded into
     * every instance at hurt time).
     */
    public record Hit(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode,
                      float scale) {}

    /**
     * The scale is fixed at cast time. With mastery and a multiplier of 1.5, a 10-damage instance
     * reaches SplitMagicDamage as 15. Without mastery the scale is 1, and a negative configured
     * multiplier is floored to 0.
     */
    public static Hit hit(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode) {
        float scale = instance.isMastered(caster)
                ? Math.max(0f, cfg().General.masteredDamageMultiplier) : 1f;
        return new Hit(magic, instance, caster, mode, scale);
    }

    /** The one seam for water fx. */
    public static void fx(ServerLevel level, Vec3 at, BubbleMagicFxPacket pkt) {
        // Every packet in this class is sent through this method, with the same position passed as
        // the origin.
        BubbleMagicFxPacket.send(level, at, pkt);
    }

    // ------------------------------------------------------------------
    // Shared hit resolution (element-split damage with the i-frame reset)
    // ------------------------------------------------------------------

    /**
     * Resolve one water-elemental instance against {@code target} for
     * an already-folded total: i-frames are reset first so back-to-back
     * hits are not swallowed, then the shared skill-damage split.
     * Returns whether anything landed.
     */
    public static boolean hurt(Hit hit, LivingEntity target, float total) {
        // Zero or negative totals and dead targets return before the invulnerability reset, so a
        // damage config of 0 leaves the target's i-frames alone. The scale is applied after this
        // check, so a scale of 0 still reaches the split call with 0.
        if (total <= 0f || !target.isAlive()) return false;
        // Pop Barrage detonation, prison pop after a tick hit, and several shots in one tick can
        // all land on the same target inside the vanilla invulnerability window. Clearing it first
        // lets each of them count.
        target.invulnerableTime = 0;
        // The element share is clamped to 0..1 before being handed to the shared split.
        return SplitMagicDamage.hurt(hit.magic(), hit.instance(), hit.caster(), hit.mode(),
                target, TensuraDamageTypes.WATER_ELEMENTAL,
                total * hit.scale(),
                Mth.clamp(cfg().General.elementShare, 0f, 1f));
    }

    // ------------------------------------------------------------------
    // Movement helpers (immovable check, status helpers, flight safety)
    // ------------------------------------------------------------------

    private static Vec3 chest(LivingEntity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
    }

    /** Delegates to the wood cluster's immovable rule. */
    private static boolean immovable(LivingEntity entity) {
        return WoodMagic.immovable(entity);
    }

    /**
     * Fraction of a push that still applies. A knockback resistance of 0.6 gives 0.4, and a
     * resistance of 1 or more gives 0, which makes slip and implode apply nothing.
     */
    private static double resist(LivingEntity entity) {
        return Math.max(0.0, 1.0
                - entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
    }

    private static void effect(LivingEntity entity, Holder<MobEffect> effect,
                               int duration, int amplifier) {
        // A non-positive duration or a negative amplifier skips the effect, so an amplifier config
        // of -1 turns off Speed or Slowness on the foam.
        if (duration <= 0 || amplifier < 0) return;
        // Not ambient, particles visible, icon shown.
        entity.addEffect(new MobEffectInstance(effect, duration, amplifier, false, true, true));
    }

    /**
     * Players only: ends elytra gliding and ability flight, so the velocity set by hold and the
     * abyss is not overridden by flight movement. Non-players are left alone.
     */
    private static void unfly(LivingEntity entity) {
        if (entity instanceof Player player) {
            if (player.isFallFlying()) {
                player.stopFallFlying();
            }
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                // Pushes the changed ability flags to the player's client.
                player.onUpdateAbilities();
            }
        }
    }

    /**
     * The guard lasts until a game tick; merging with max means a shorter guard never shortens a
     * longer one. For example, an abyss guard to now+80 followed by a prison pop guard to now+60
     * on the same tick keeps now+80. Negative ticks clamp to the current tick.
     */
    private static void guardFall(LivingEntity entity, int ticks) {
        long until = entity.level().getGameTime() + Math.max(0, ticks);
        FALL_GUARD.merge(entity.getUUID(), until, Math::max);
    }

    /** Cross-cluster hook: is this victim fall-immune right now? */
    public static boolean fallGuarded(LivingEntity entity) {
        // Fast path for the usual case where no victim is guarded.
        if (FALL_GUARD.isEmpty()) return false;
        Long until = FALL_GUARD.get(entity.getUUID());
        if (until == null) return false;
        // The comparison is strict, so the guard still holds on the tick equal to its end. Expired
        // entries are removed here when queried and also swept in tickAll.
        if (entity.level().getGameTime() > until) {
            FALL_GUARD.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    /** Set the caster's cooldown for this spell mode to the given seconds. */
    private static void endCooldown(Hit hit, int seconds) {
        // Looks up the caster's own instance of the spell rather than using hit.instance(), and
        // sets the cooldown for the Hit's channel mode only. If the caster no longer has the
        // skill, no cooldown is set, but the skill storage is still marked dirty.
        SkillAPI.getSkillsFrom(hit.caster()).getSkill(hit.magic()).ifPresent(instance -> {
            instance.setCoolDown(Math.max(0, seconds), hit.mode());
            instance.markDirty();
        });
        SkillAPI.getSkillsFrom(hit.caster()).markDirty();
    }

    /** Distance from a point to a 3D segment (for capsule sweeps). */
    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 p) {
        // Projects p onto segment ab and clamps the parameter to 0..1. For a=(0,0,0), b=(10,0,0),
        // p=(4,3,0): t=0.4, the nearest point is (4,0,0), distance 3. For p=(-2,1,0), t clamps to
        // 0, giving √5. A near-zero segment falls back to the distance from a.
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0E-8) return a.distanceTo(p);
        double t = Mth.clamp(p.subtract(a).dot(ab) / len, 0.0, 1.0);
        return a.add(ab.scale(t)).distanceTo(p);
    }

    /** True when no block collider interrupts the line between points. */
    private static boolean sees(ServerLevel level, Vec3 from, Vec3 to) {
        // Only block colliders count and fluids are ignored, so water between the points does not
        // block sight.
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS;
    }

    // ==================================================================
    // Bubble Shot
    // ==================================================================

    /** One travelling water ball. */
    private static final class Shot {
        /**
         * Stored so tickShots can skip shots whose level belongs to another server.
         */
        final ServerLevel level;
        final Hit hit;
        /**
         * Advanced by dir times speed on every tick in which nothing is hit.
         */
        Vec3 pos;
        /**
         * Unit-length flight direction fixed at cast time; it also sets the push direction and the
         * pop position.
         */
        final Vec3 dir;
        /**
         * Blocks moved per tick, already including the random per-ball jitter.
         */
        final double speed;
        /**
         * Total distance after which the ball pops harmlessly.
         */
        final double range;
        final float damage;
        /**
         * Per-ball seed shared by the cast packet and the pop packet, and also used for the pop
         * sound's pitch.
         */
        final long seed;
        /**
         * Sum of the speed steps taken; compared against range rather than measuring the straight
         * distance from the start.
         */
        double traveled;

        Shot(ServerLevel level, Hit hit, Vec3 pos, Vec3 dir, double speed,
             double range, float damage, long seed) {
            this.level = level;
            this.hit = hit;
            this.pos = pos;
            this.dir = dir;
            this.speed = speed;
            this.range = range;
            this.damage = damage;
            this.seed = seed;
        }
    }

    /** Cast-time fan: volley aim plus random per-ball pitch scatter. */
    public static void fireShots(ServerLevel level, Hit hit, long seed) {
        // All per-ball randomness comes from a RandomSource seeded by the cast seed, so the same
        // seed gives the same fan.
        NightmareBubbleMagicConfig.BubbleShot cfg = cfg().BubbleShot;
        LivingEntity caster = hit.caster();
        // The ball count is clamped to 1..16 whatever the config says.
        int count = Mth.clamp(cfg.bubbleCount, 1, 16);
        Vec3 look = caster.getLookAngle().normalize();
        // look × up is horizontal to the right. When looking straight up or down the cross product
        // is near zero, so +X is used instead of normalizing a zero vector.
        Vec3 side = look.cross(UP);
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Completes an orthogonal frame with look and side, and is used as the axis for the
        // vertical scatter.
        Vec3 up = side.cross(look).normalize();
        double fan = Math.toRadians(Math.max(0f, cfg.fanDegrees));
        double range = Math.max(1, cfg.range);
        RandomSource rnd = RandomSource.create(seed);
        Vec3 eye = caster.getEyePosition();

        for (int i = 0; i < count; i++) {
            // Spreads balls evenly from -0.5 to +0.5 of the fan. With 5 balls t is -0.5, -0.25, 0,
            // 0.25, 0.5, and a 30° fan gives yaws from -15° to +15°. A single ball goes straight
            // along the aim.
            double t = count == 1 ? 0 : (i / (count - 1.0) - 0.5);
            double yaw = t * fan;
            // The scatter is up to ±0.15 of the fan in radians, added as an offset along up before
            // normalizing rather than applied as a true rotation.
            double pitch = (rnd.nextDouble() - 0.5) * fan * 0.3;
            Vec3 dir = look.scale(Math.cos(yaw))
                    .add(side.scale(Math.sin(yaw)))
                    .add(up.scale(pitch))
                    .normalize();
            // Start in front of the caster, slightly below the eyes,
            // spread sideways along the fan.
            Vec3 start = eye.add(look.scale(0.8))
                    .add(0, -0.25, 0)
                    .add(side.scale(t * 0.6));
            // Configured speed with a floor of 0.05, times a random 0.85..1.15. At speed 1.0 each
            // ball moves between 0.85 and 1.15 blocks per tick.
            double speed = Math.max(0.05, cfg.speed)
                    * (0.85 + 0.30 * rnd.nextDouble());
            // Derived per ball as seed*31+i, so balls of one cast get distinct but reproducible
            // seeds.
            long s = seed * 31L + i;
            SHOTS.add(new Shot(level, hit, start, dir, speed, range,
                    cfg.damage, s));
            // The visual lifetime is ceil(range/speed) ticks. Range 20 at speed 1.5 gives 14,
            // matching the tick at which traveled reaches range.
            fx(level, start, new BubbleMagicFxPacket(
                    0, caster.getId(), -1, start, dir.scale(speed),
                    Mth.ceil(range / speed), 0.22f + 0.06f * rnd.nextFloat(), 0, s));
        }
        // Both sounds play once per cast at the caster's eyes, not once per ball.
        level.playSound(null, eye.x, eye.y, eye.z,
                SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS, 1.2f, 1.4f);
        level.playSound(null, eye.x, eye.y, eye.z,
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * Nearest enemy (by distance to {@code from}) whose inflated box the
     * segment touches.
     */
    @Nullable
    private static LivingEntity firstAlong(ServerLevel level, LivingEntity caster,
                                           Vec3 from, Vec3 to, double radius) {
        // Returns null when nothing qualifies; the winner is the closest body centre to the
        // segment start, not the first point of contact.
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The query box around the segment is inflated by radius+1, so bodies whose inflated box
        // only just reaches the segment are still fetched for the exact test.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1.0),
                candidate -> ExplosionBlasts.enemy(caster, candidate))) {
            // The hit radius is added to the body, which turns the ball into a sphere of that
            // radius swept along the segment.
            AABB body = e.getBoundingBox().inflate(radius);
            // Containment is tested separately, so a segment that begins inside the inflated box
            // also counts as touching it.
            if (!body.contains(from) && body.clip(from, to).isEmpty()) continue;
            double d = e.getBoundingBox().getCenter().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Each step runs in this order: block clip, entity sweep up to the clip point, then advance. A
     * ball therefore hits an enemy standing in front of a wall, but never one behind it.
     */
    private static void tickShots(MinecraftServer server) {
        if (SHOTS.isEmpty()) return;
        NightmareBubbleMagicConfig.BubbleShot cfg = cfg().BubbleShot;
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // Shots owned by another server's levels are left untouched for that server's tick.
            if (s.level.getServer() != server) continue;
            Vec3 next = s.pos.add(s.dir.scale(s.speed));
            // Solid wall stops the shot first.
            BlockHitResult block = s.level.clip(new ClipContext(s.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            // Any block collider on the step ends the flight this tick.
            boolean blocked = block.getType() != HitResult.Type.MISS;
            // The entity sweep is cut at the wall hit, so it cannot reach through blocks.
            Vec3 end = blocked ? block.getLocation() : next;
            LivingEntity struck = firstAlong(s.level, s.hit.caster(), s.pos, end,
                    Math.max(0f, cfg.hitRadius));
            // Tested before the blocked case, so an enemy between the ball and a wall takes the
            // hit rather than the wall.
            if (struck != null) {
                // Removed through the iterator before damage, push and effects run.
                it.remove();
                Vec3 at = struck.getBoundingBox().getCenter();
                hurt(s.hit, struck, s.damage);
                // The push origin is two blocks back along the flight direction from the hit
                // centre, so knockback follows the ball's path rather than the line from the
                // caster.
                ExplosionBlasts.push(struck, at.subtract(s.dir.scale(2)),
                        Math.max(0f, cfg.knockback));
                popShot(s, at, true);
            } else if (blocked) {
                it.remove();
                // The pop is drawn 0.15 back from the wall so it does not sit inside the block.
                popShot(s, end.subtract(s.dir.scale(0.15)), false);
            } else {
                s.pos = next;
                s.traveled += s.speed;
                // A ball also pops as soon as its new position is in an unloaded chunk. With range
                // 20 and speed 1.5 it pops on the 14th step, when traveled is 21.
                if (s.traveled >= s.range || !s.level.isLoaded(BlockPos.containing(s.pos))) {
                    it.remove();
                    popShot(s, s.pos, false);
                }
            }
        }
    }

    private static void popShot(Shot s, Vec3 at, boolean struck) {
        fx(s.level, at, new BubbleMagicFxPacket(
                1, s.hit.caster().getId(), -1, at, s.dir, 0,
                struck ? 1f : 0f, 0, s.seed));
        // A ball that hit something gets a louder pop. Pitch comes from the seed's low two bits:
        // 0.9 + 0.4*(0..3)/3, so between 0.9 and about 1.3.
        s.level.playSound(null, at.x, at.y, at.z,
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS,
                struck ? 1.2f : 0.7f, 0.9f + 0.4f * (s.seed & 3) / 3f);
    }

    // ==================================================================
    // Pop Barrage
    // ==================================================================

    private static final class Cling {
        /**
         * Held as the entity object; detonate later checks that it is alive and still in the
         * barrage's level.
         */
        final LivingEntity target;
        /**
         * Bubbles stuck on this target, raised by one per spray tick up to maxPerTarget.
         */
        int count;

        Cling(LivingEntity target) {
            this.target = target;
        }
    }

    /**
     * One barrage per caster (a recast replaces the previous one without
     * damage). Spraying stops at {@code sprayUntil}; at {@code until}
     * the barrage detonates.
     */
    private static final class Barrage {
        final ServerLevel level;
        final Hit hit;
        /**
         * Spray ticks are counted from here, so the spray cadence is relative to the cast, not to
         * absolute game time.
         */
        final long start;
        /**
         * Exclusive end of spraying; once it is reached the bubbles only wait for the detonation.
         */
        final long sprayUntil;
        /**
         * Tick at which tickBarrages detonates the barrage if it was not popped by hand.
         */
        final long until;
        final long seed;
        /**
         * Keyed by entity id. Insertion order is kept, so detonation damages targets in the order
         * they were first sprayed.
         */
        final Map<Integer, Cling> clings = new LinkedHashMap<>();

        Barrage(ServerLevel level, Hit hit, long start, long sprayUntil,
                long until, long seed) {
            this.level = level;
            this.hit = hit;
            this.start = start;
            this.sprayUntil = sprayUntil;
            this.until = until;
            this.seed = seed;
        }
    }

    public static boolean hasBarrage(LivingEntity caster) {
        if (BARRAGES.isEmpty()) return false;
        Barrage b = BARRAGES.get(caster.getUUID());
        // The identity check rejects a different entity object that happens to carry the same
        // UUID.
        return b != null && b.hit.caster() == caster;
    }

    /** Cast entry: register the barrage + ship the spray fx. */
    public static void startBarrage(ServerLevel level, Hit hit, long seed) {
        NightmareBubbleMagicConfig.PopBarrage cfg = cfg().PopBarrage;
        LivingEntity caster = hit.caster();
        long now = level.getGameTime();
        // Spray lasts at least one tick, and the lifetime is never shorter than the spray. For
        // example, sprayTicks 20 and lifeTicks 10 give a life of 20, so detonation lands right
        // when spraying ends.
        int spray = Math.max(1, cfg.sprayTicks);
        int life = Math.max(spray, cfg.lifeTicks);
        // A barrage replaced here is never detonated, so its bubbles deal no damage and the
        // cooldown is not set.
        Barrage old = BARRAGES.put(caster.getUUID(),
                new Barrage(level, hit, now, now + spray, now + life, seed));
        if (old != null) {
            // A recast: the old bubbles vanish without damage.
            fx(level, caster.position(), new BubbleMagicFxPacket(
                    5, caster.getId(), -1, caster.position(),
                    caster.position(), 0, 0f, 0f, old.seed));
        }
        Vec3 eye = caster.getEyePosition();
        // Range and cone are clamped the same way spray() clamps them, so the visual cone matches
        // the hit test.
        fx(level, eye, new BubbleMagicFxPacket(
                2, caster.getId(), -1, eye,
                caster.getLookAngle(), spray, (float) Math.max(1, cfg.range),
                (float) Mth.clamp(cfg.coneDegrees, 1, 170), seed));
        level.playSound(null, eye.x, eye.y, eye.z,
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.0f, 1.5f);
        level.playSound(null, eye.x, eye.y, eye.z,
                SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS, 1.0f, 1.8f);
    }

    /**
     * Pops EVERY bubble of the caster's barrage at once (count times
     * per-bubble damage).
     */
    public static void popBarrage(LivingEntity caster) {
        Barrage b = BARRAGES.get(caster.getUUID());
        // Nothing happens when the caster has no barrage or the entry belongs to another entity
        // object.
        if (b == null || b.hit.caster() != caster) return;
        // Removed before detonating, so the next tick cannot detonate the same barrage a second
        // time.
        BARRAGES.remove(caster.getUUID());
        detonate(b);
    }

    private static void detonate(Barrage b) {
        NightmareBubbleMagicConfig.PopBarrage cfg = cfg().PopBarrage;
        LivingEntity caster = b.hit.caster();
        for (Cling c : b.clings.values()) {
            LivingEntity e = c.target;
            // Targets that died, changed level or never got a bubble are skipped without damage or
            // effects.
            if (!e.isAlive() || e.level() != b.level || c.count <= 0) continue;
            Vec3 at = e.getBoundingBox().getCenter();
            // Linear: per-bubble damage times the bubble count.
            hurt(b.hit, e, cfg.damagePerBubble * c.count);
            fx(b.level, at, new BubbleMagicFxPacket(
                    4, caster.getId(), e.getId(), at,
                    new Vec3(e.getBbWidth(), e.getBbHeight(), 0), 0, c.count, 0,
                    b.seed + e.getId()));
            b.level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.4f, 0.8f);
            b.level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        // A closing packet is sent at the caster even if no target took damage.
        Vec3 at = caster.position();
        fx(b.level, at, new BubbleMagicFxPacket(
                5, caster.getId(), -1, at, at, 0,
                0, 0, b.seed));
        // Apply the configured cooldown once the barrage has popped.
        endCooldown(b.hit, cfg.cooldown);
    }

    /**
     * One spray tick: add a bubble to every enemy inside the view cone
     * that is in line of sight, up to the per-target cap.
     */
    private static void spray(Barrage b, NightmareBubbleMagicConfig.PopBarrage cfg, long now) {
        LivingEntity caster = b.hit.caster();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        double range = Math.max(1, cfg.range);
        // Tangent of the half-angle. A 60° cone gives tan 30° ≈ 0.577, so 10 blocks along the aim
        // a target may be up to 5.77 blocks off-axis, plus half its width and 0.3.
        double tan = Math.tan(Math.toRadians(
                Mth.clamp(cfg.coneDegrees, 1, 170) * 0.5));
        int max = Math.max(1, cfg.maxPerTarget);
        // The query is a cube of half-size range+2 around the eyes; the cone test below does the
        // exact filtering.
        for (LivingEntity e : b.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye).inflate(range + 2.0),
                candidate -> ExplosionBlasts.enemy(caster, candidate))) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 to = c.subtract(eye);
            double along = to.dot(look);
            // Targets behind the caster, or farther along the aim than range plus half their
            // width, are rejected.
            if (along <= 0 || along > range + e.getBbWidth() * 0.5) continue;
            double perp = to.subtract(look.scale(along)).length();
            if (perp > along * tan + e.getBbWidth() * 0.5 + 0.3) continue;
            // Sight is traced from the eyes to the target's centre; blocks in the way stop the
            // bubble, water does not.
            if (!sees(b.level, eye, c)) continue;
            // The cling is created before the cap check, so a target at the cap keeps its entry
            // unchanged.
            Cling cling = b.clings.computeIfAbsent(e.getId(), id -> new Cling(e));
            // With maxPerTarget 10, further spray ticks add nothing to that target once it has 10
            // bubbles.
            if (cling.count >= max) continue;
            cling.count++;
            // The packet lifetime is the number of ticks left until the detonation tick, at least
            // 1.
            fx(b.level, c, new BubbleMagicFxPacket(
                    3, caster.getId(), e.getId(), c,
                    new Vec3(e.getBbWidth(), e.getBbHeight(), 0),
                    (int) Math.max(1, b.until - now), cling.count, 0,
                    b.seed + e.getId()));
        }
    }

    private static void tickBarrages(MinecraftServer server) {
        if (BARRAGES.isEmpty()) return;
        NightmareBubbleMagicConfig.PopBarrage cfg = cfg().PopBarrage;
        // Expired barrages are collected here and detonated only after the loop has gone through
        // every barrage of this server.
        List<Barrage> done = new ArrayList<>();
        Iterator<Barrage> it = BARRAGES.values().iterator();
        while (it.hasNext()) {
            Barrage b = it.next();
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.hit.caster();
            long now = b.level.getGameTime();
            // Checked before expiry, so a caster who is dead, removed or in another level at
            // detonation time deals no damage and gets no cooldown.
            if (!caster.isAlive() || caster.isRemoved()
                    || caster.level() != b.level) {
                // Caster loss: the bubbles vanish without damage.
                it.remove();
                Vec3 at = caster.position();
                fx(b.level, at, new BubbleMagicFxPacket(
                        5, caster.getId(), -1, at, at, 0, 0, 0, b.seed));
                continue;
            }
            // Checked before spraying, so the detonation tick adds no new bubbles.
            if (now >= b.until) {
                // Lifetime over: the barrage detonates.
                it.remove();
                done.add(b);
                continue;
            }
            // Targets that died or changed level are dropped every tick, so they no longer receive
            // bubbles and detonate does not reach them.
            b.clings.values().removeIf(c -> !c.target.isAlive()
                    || c.target.level() != b.level);
            if (now < b.sprayUntil) {
                // Sprays on ticks whose offset from the start is a multiple of attachInterval.
                // With interval 3 and 20 spray ticks, it sprays at offsets 0, 3, …, 18, which is 7
                // times, so a target held in the cone gets at most 7 bubbles before the cap
                // applies.
                if ((now - b.start) % Math.max(1, cfg.attachInterval) == 0) {
                    spray(b, cfg, now);
                    // The sound plays only on spray ticks whose offset is also a multiple of 4.
                    if ((now - b.start) % 4 == 0) {
                        Vec3 eye = caster.getEyePosition();
                        b.level.playSound(null, eye.x, eye.y, eye.z,
                                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                                SoundSource.PLAYERS, 0.5f, 1.6f);
                    }
                }
            }
        }
        for (Barrage b : done) detonate(b);
    }

    // ==================================================================
    // Bubble Prison
    // ==================================================================

    /**
     * One live prison per target. {@code lifted} means the target is
     * movable: it is raised to {@code anchor} and held there.
     */
    private static final class Prison {
        final ServerLevel level;
        final Hit hit;
        final LivingEntity target;
        /**
         * True when the target was judged movable at cast time; only then does hold pull it to the
         * anchor and pop add a fall guard.
         */
        final boolean lifted;
        /**
         * The target's position at cast time raised by the clear lift height; for immovable
         * targets it is just the cast position.
         */
        final Vec3 anchor;
        /**
         * Starting shell, kept so absorb can send the remaining fraction.
         */
        final float maxShell;
        final long until;
        final long seed;
        /**
         * Remaining shell health, reduced by absorb.
         */
        float shell;
        /**
         * Game tick of the next damage tick; starts 20 ticks after the cast and advances by 20
         * each time.
         */
        long nextHit;
        /**
         * Set by absorb when the shell runs out; the next tickPrisons pass then pops the prison
         * with damage.
         */
        boolean broken;

        Prison(ServerLevel level, Hit hit, LivingEntity target, boolean lifted,
               Vec3 anchor, float shell, long until, long nextHit, long seed) {
            this.level = level;
            this.hit = hit;
            this.target = target;
            this.lifted = lifted;
            this.anchor = anchor;
            this.maxShell = shell;
            this.shell = shell;
            this.until = until;
            this.nextHit = nextHit;
            this.seed = seed;
        }
    }

    /**
     * A target without the attribute is skipped. The old modifier is removed first, so reapplying
     * replaces it instead of stacking a second one with the same id.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(PRISON_ROOT);
        if (amount != 0) {
            // ADD_MULTIPLIED_TOTAL multiplies the final value by 1+amount: -1.0 brings it to zero,
            // and -0.4 leaves 60%.
            instance.addTransientModifier(new AttributeModifier(PRISON_ROOT, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes the id from speed and jump, the only attributes modifier ever touches, whichever of
     * them were set.
     */
    private static void unmodify(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(PRISON_ROOT);
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(PRISON_ROOT);
    }

    /**
     * Cast entry: imprison (replacing any previous prison of this
     * target). Movable targets are lifted up to the configured height
     * and fully rooted; immovable ones are slowed in place.
     *
     * @return whether the prison landed
     */
    public static boolean imprison(ServerLevel level, Hit hit, LivingEntity target, long seed) {
        NightmareBubbleMagicConfig.BubblePrison cfg = cfg().BubblePrison;
        boolean boss = WoodMagic.isBoss(target);
        // A boss gets the shorter of the two durations: 200 normal and 60 boss gives 60, while a
        // boss duration above the normal one has no effect.
        int ticks = boss ? Math.min(cfg.bossDurationTicks, cfg.durationTicks)
                : cfg.durationTicks;
        // Returns before changing any state, so the old prison stays in place when the new cast
        // fails.
        if (ticks <= 0 || !target.isAlive()) return false;

        // An existing prison on this target is replaced; its modifiers come off here, and it gets
        // no pop damage and no effect.
        Prison old = PRISONS.remove(target.getUUID());
        if (old != null) unmodify(old.target);

        boolean lifted = !immovable(target);
        double free = 0;
        if (lifted) {
            // Lift up to liftHeight, stopping 0.2 below any ceiling.
            double height = Math.max(0, cfg.liftHeight);
            Vec3 top = target.position().add(0, target.getBbHeight(), 0);
            BlockHitResult ceiling = level.clip(new ClipContext(top,
                    top.add(0, height, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            free = ceiling.getType() == HitResult.Type.MISS
                    ? height
                    : Math.max(0, ceiling.getLocation().y - top.y - 0.2);
            // Fully rooted in the bubble: no walking or jumping.
            modifier(target, Attributes.MOVEMENT_SPEED, -1.0);
            modifier(target, Attributes.JUMP_STRENGTH, -1.0);
            unfly(target);
        } else {
            // Immovable targets stay in place and only lose the clamped fraction of their speed; a
            // config of 0.3 leaves 70% speed and jump untouched.
            modifier(target, Attributes.MOVEMENT_SPEED,
                    -Mth.clamp(cfg.immovableSlow, 0.0, 1.0));
        }

        // The shell is the larger of minShellHealth (at least 1) and the fraction of max health. A
        // 40-health target with fraction 0.5 and minimum 10 gets 20.
        float shell = Math.max(Math.max(1f, cfg.minShellHealth),
                target.getMaxHealth() * Math.max(0f, cfg.shellHealthFraction));
        long now = level.getGameTime();
        Vec3 anchor = target.position().add(0, free, 0);
        // The first damage tick is set 20 ticks after the cast.
        PRISONS.put(target.getUUID(), new Prison(level, hit, target, lifted,
                anchor, shell, now + ticks, now + 20, seed));

        // Stops pathing so a mob does not keep walking against the hold.
        if (target instanceof Mob mob) mob.getNavigation().stop();
        Vec3 at = target.position();
        // The packet's size vector carries width, height and the lift height.
        fx(level, at, new BubbleMagicFxPacket(
                6, hit.caster().getId(), target.getId(),
                at, new Vec3(target.getBbWidth(), target.getBbHeight(), free),
                ticks, 1f, 0, seed));
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.4f, 0.8f);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    public static boolean imprisoned(LivingEntity entity) {
        if (PRISONS.isEmpty()) return false;
        Prison p = PRISONS.get(entity.getUUID());
        // Matches only the same entity object, as in hasBarrage.
        return p != null && p.target == entity;
    }

    /**
     * Shell interception: damage to an imprisoned target chips the shell
     * instead (sources that bypass invulnerability pass through).
     * Carry-over damage breaks the prison and lands normally.
     * Own keep-alive ticks bypass the shell buffer.
     */
    public static float absorb(LivingEntity victim, DamageSource source, float amount) {
        // Prison tick damage passes through untouched while selfHit is set, so the prison does not
        // wear down its own shell.
        if (selfHit || PRISONS.isEmpty()) return amount;
        Prison p = PRISONS.get(victim.getUUID());
        // Once broken, further hits in the same tick land in full, because the prison is only
        // removed on the next tick pass.
        if (p == null || p.target != victim || p.broken) return amount;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // Negative amounts are treated as 0, so they cannot repair the shell.
        p.shell -= Math.max(0, amount);
        Vec3 at = victim.getBoundingBox().getCenter();
        // Example: shell 5 and an incoming 12 give -7, so the prison breaks and 7 carries through
        // to the target. A hit that leaves exactly 0 also breaks it, with 0 carried.
        if (p.shell <= 0f) {
            p.broken = true;
            float carry = -p.shell;
            p.shell = 0f;
            return carry; // the tick pass pops the broken prison
        }
        // The packet carries the remaining shell fraction, so at 20 of 40 it sends 0.5.
        fx(p.level, at, new BubbleMagicFxPacket(
                7, -1, victim.getId(), at, at, 0,
                p.shell / p.maxShell, 0, p.seed));
        p.level.playSound(null, at.x, at.y, at.z,
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.0f, 0.6f);
        // A hit the shell fully absorbs reaches the target as zero damage.
        return 0f;
    }

    /** Keep a lifted victim pinned to its anchor. */
    private static void hold(Prison p) {
        LivingEntity e = p.target;
        Vec3 to = p.anchor.subtract(e.position());
        // More than 3 blocks from the anchor (a squared distance over 9): the target is snapped
        // back and the pull below starts from zero offset.
        if (to.lengthSqr() > 9.0) { // >3 blocks off: rubber-band home
            // Players are moved through their connection so the client position follows; other
            // entities use teleportTo.
            if (e instanceof ServerPlayer sp) {
                sp.connection.teleport(p.anchor.x, p.anchor.y, p.anchor.z,
                        sp.getYRot(), sp.getXRot());
            } else {
                e.teleportTo(p.anchor.x, p.anchor.y, p.anchor.z);
            }
            to = Vec3.ZERO;
        }
        // Velocity is 35% of the offset each tick, plus a 0.08 upward bias clamped to -0.3..0.35.
        // Two blocks below the anchor gives 0.78, clamped to 0.35; at the anchor 0.08 roughly
        // cancels vanilla gravity.
        e.setDeltaMovement(to.x * 0.35, Mth.clamp(to.y * 0.35 + 0.08, -0.3, 0.35),
                to.z * 0.35);
        // Forces the new velocity to be sent to clients on this tick.
        e.hurtMarked = true;
        // Clears fall distance and the jump flag, and ends flight, every tick, so none of them
        // build up while the target is held.
        e.fallDistance = 0f;
        e.setJumping(false);
        unfly(e);
        if (e instanceof Mob mob) mob.getNavigation().stop();
    }

    private static void tickPrisons(MinecraftServer server) {
        if (PRISONS.isEmpty()) return;
        NightmareBubbleMagicConfig.BubblePrison cfg = cfg().BubblePrison;
        List<Prison> popped = new ArrayList<>();
        Iterator<Prison> it = PRISONS.values().iterator();
        while (it.hasNext()) {
            Prison p = it.next();
            if (p.level.getServer() != server) continue;
            LivingEntity e = p.target;
            // A target that died, was removed or changed level drops the prison without pop damage
            // or a fall guard; only the modifiers are cleared and a closing packet is sent.
            if (!e.isAlive() || e.isRemoved() || e.level() != p.level) {
                it.remove();
                unmodify(e);
                Vec3 at = e.position();
                fx(p.level, at, new BubbleMagicFxPacket(
                        8, -1, e.getId(), at,
                        new Vec3(e.getBbWidth(), e.getBbHeight(), 0), 0, 0, 0, p.seed));
                continue;
            }
            long now = p.level.getGameTime();
            // Broken and expired prisons are collected and popped after the loop; a broken one
            // pops on the tick after absorb breaks it.
            if (p.broken || now >= p.until) {
                it.remove();
                popped.add(p);
                continue;
            }
            // Only lifted targets are pinned; immovable ones are left to the speed modifier.
            if (p.lifted) hold(p);
            if (now >= p.nextHit) {
                // The schedule advances by 20 from its own previous value rather than from now,
                // keeping damage at once per 20 ticks.
                p.nextHit += 20;
                // absorb passes this damage straight through while the flag is set; the finally
                // block clears it even if hurt throws.
                selfHit = true;
                try {
                    hurt(p.hit, e, cfg.damagePerSecond);
                } finally {
                    selfHit = false;
                }
            }
        }
        // Pops run after the map iteration. Each pop removes the modifiers, grants a lifted target
        // a 60-tick fall guard for the drop from the anchor, then applies pop damage.
        for (Prison p : popped) {
            LivingEntity e = p.target;
            unmodify(e);
            if (p.lifted) guardFall(e, 60);
            // A broken shell always deals pop damage; a plain expiry does so only when popOnExpire
            // is set. The packet's flag mirrors that choice.
            boolean damaging = p.broken || cfg.popOnExpire;
            if (damaging) hurt(p.hit, e, cfg.popDamage);
            Vec3 at = e.position();
            fx(p.level, at, new BubbleMagicFxPacket(
                    8, -1, e.getId(), at,
                    new Vec3(e.getBbWidth(), e.getBbHeight(), 0), 0,
                    damaging ? 1f : 0f, 0, p.seed));
            p.level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.2f, 1.1f);
            p.level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.6f, 0.6f);
        }
    }

    // ==================================================================
    // Bubble Shield
    // ==================================================================

    private record Shield(ServerLevel level, Hit hit, long until, long seed) {
    }

    /**
     * True only while the stored end tick is still ahead; an expired shield still sits in the map
     * until tickShields removes it.
     */
    public static boolean shielded(LivingEntity entity) {
        if (SHIELDS.isEmpty()) return false;
        Shield s = SHIELDS.get(entity.getUUID());
        return s != null && s.hit().caster() == entity
                && s.until() > entity.level().getGameTime();
    }

    /** The dome radius: the configured radius, at least enough to cover the body. */
    private static double shieldRadius(LivingEntity caster) {
        // At least 0.6, and large enough to cover the body. With a configured radius of 1 and a
        // 1.8-tall caster, 1.8*0.6+0.3 = 1.38 is used.
        return Math.max(Math.max(0.6, cfg().BubbleShield.radius),
                caster.getBbHeight() * 0.6 + 0.3);
    }

    /** Cast entry: raise (or refresh) the dome. */
    public static void startShield(ServerLevel level, Hit hit, long seed) {
        NightmareBubbleMagicConfig.BubbleShield cfg = cfg().BubbleShield;
        LivingEntity caster = hit.caster();
        // At least one tick; the packet also gets the dome radius at cast time.
        int ticks = Math.max(1, cfg.durationTicks);
        // Replacing the entry refreshes the duration and the Hit. The old shield does not pop and
        // deals no damage.
        SHIELDS.put(caster.getUUID(), new Shield(level, hit,
                level.getGameTime() + ticks, seed));
        Vec3 c = caster.getBoundingBox().getCenter();
        fx(level, c, new BubbleMagicFxPacket(
                9, caster.getId(), -1, c, c, ticks,
                (float) shieldRadius(caster), 0, seed));
        level.playSound(null, c.x, c.y, c.z,
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.2f, 1.2f);
        level.playSound(null, c.x, c.y, c.z,
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    /**
     * Damage multiplier for melee against a shielded caster
     * (meleeReduction 0.5 = take half). Only a player or mob attack
     * whose source entity is a living non-self attacker and whose
     * direct entity is that same attacker counts; everything else
     * returns 1.
     */
    public static float shieldMelee(LivingEntity victim, DamageSource source) {
        Shield s = SHIELDS.get(victim.getUUID());
        NightmareBubbleMagicConfig.BubbleShield cfg = cfg().BubbleShield;
        // Expired shields, casters who do not own the entry, or a reduction of 0 or less leave the
        // damage unchanged.
        if (s == null || s.hit().caster() != victim
                || s.until() <= victim.level().getGameTime()
                || cfg.meleeReduction <= 0f) return 1f;
        Entity attacker = source.getEntity();
        // The attacker must be living and not the victim itself.
        if (!(attacker instanceof LivingEntity living) || attacker == victim) return 1f;
        // The direct entity must be the attacker, and the type must be a player or mob attack.
        // This excludes projectiles, thorns-like indirect damage and spells even when they come
        // from the same attacker.
        if (source.getDirectEntity() != attacker
                || !(source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK))) return 1f;
        Vec3 c = victim.getBoundingBox().getCenter();
        Vec3 to = living.getBoundingBox().getCenter().subtract(c);
        // Direction from the victim toward the attacker; if the two centres coincide, the victim's
        // look direction is used.
        Vec3 n = to.lengthSqr() < 1.0E-6 ? victim.getLookAngle() : to.normalize();
        // The ripple is placed on the dome surface, one dome radius out along that direction.
        Vec3 at = c.add(n.scale(shieldRadius(victim)));
        fx(s.level(), at, new BubbleMagicFxPacket(
                12, victim.getId(), -1, at, n, 0,
                1f, 0, s.seed() * 13L + victim.level().getGameTime()));
        s.level().playSound(null, at.x, at.y, at.z,
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.9f, 0.7f);
        // For example, a reduction of 0.3 returns 0.7, and a reduction of 1 or more returns 0.
        return Mth.clamp(1f - cfg.meleeReduction, 0f, 1f);
    }

    private static boolean deflectable(LivingEntity caster, Projectile p,
                                       NightmareBubbleMagicConfig.BubbleShield cfg) {
        // Dead projectiles, shield entities, fishing hooks, beams, and anything riding or carrying
        // another entity are never deflected.
        if (!p.isAlive() || p instanceof ShieldEntity
                || p instanceof FishingHook || p instanceof BeamProjectile
                || p.isPassenger() || p.isVehicle()) return false;
        boolean spell = p instanceof TensuraProjectile;
        // Projectiles that are TensuraProjectile are gated by deflectSpells, and all others by
        // deflectProjectiles.
        if (spell ? !cfg.deflectSpells : !cfg.deflectProjectiles) return false;
        // Projectiles moving slower than 0.01 blocks per tick are left alone.
        if (p.getDeltaMovement().lengthSqr() < 1.0E-4) return false;
        Entity owner = p.getOwner();
        // A projectile qualifies if it has no owner, or if its owner is neither the caster nor one
        // of the caster's allies.
        return owner == null || (owner != caster
                && !(owner instanceof LivingEntity o && ExplosionBlasts.ally(caster, o)));
    }

    private static void tickShields(MinecraftServer server) {
        if (SHIELDS.isEmpty()) return;
        NightmareBubbleMagicConfig.BubbleShield cfg = cfg().BubbleShield;
        List<Shield> popped = new ArrayList<>();
        Iterator<Shield> it = SHIELDS.values().iterator();
        while (it.hasNext()) {
            Shield s = it.next();
            if (s.level().getServer() != server) continue;
            LivingEntity caster = s.hit().caster();
            long now = s.level().getGameTime();
            // If the caster is lost, the dome disappears without pop damage.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != s.level()) {
                it.remove();
                Vec3 at = caster.getBoundingBox().getCenter();
                fx(s.level(), at, new BubbleMagicFxPacket(
                        11, caster.getId(), -1, at, at, 0, 0, 0, s.seed()));
                continue;
            }
            // Expired shields are popped after the loop, each one hurting and pushing enemies.
            if (now >= s.until()) {
                it.remove();
                popped.add(s);
                continue;
            }
            // Deflect projectiles whose path crosses the dome.
            Vec3 c = caster.getBoundingBox().getCenter();
            double radius = shieldRadius(caster);
            // The query reaches 6 blocks past the dome, so fast projectiles are found before they
            // arrive.
            for (Projectile p : s.level().getEntitiesOfClass(Projectile.class,
                    new AABB(c, c).inflate(radius + 6.0),
                    candidate -> deflectable(caster, candidate, cfg))) {
                Vec3 vel = p.getDeltaMovement();
                Vec3 prev = new Vec3(p.xo, p.yo, p.zo);
                Vec3 pos = p.position();
                double reach = radius + p.getBbWidth() * 0.5;
                // The path is tested from the last-tick position to one tick ahead. Only
                // projectiles whose path comes within the dome radius plus half their width of the
                // centre are considered.
                if (segmentDistance(prev, pos.add(vel), c) > reach) continue;
                Vec3 n = pos.subtract(c);
                // The normal points from the dome centre to the projectile; a projectile sitting
                // on the centre uses its reversed velocity instead.
                n = n.lengthSqr() < 1.0E-4 ? vel.scale(-1.0).normalize() : n.normalize();
                double into = vel.dot(n);
                // Projectiles already moving outward are skipped. This also prevents a projectile
                // that was just reflected from being caught again on the next tick.
                if (into >= 0) continue;
                // Mirror reflection v − 2(v·n)n, then scaled by deflectSpeedMultiplier (at least
                // 0.1). For v=(0,0,-1) and n=(0,0,1): into=-1 and out=(0,0,1).
                Vec3 out = vel.subtract(n.scale(2.0 * into))
                        .scale(Math.max(0.1, cfg.deflectSpeedMultiplier));
                // The projectile is moved 0.15 beyond its reach distance, so it starts outside the
                // dome.
                Vec3 at = c.add(n.scale(reach + 0.15));
                p.setPos(at.x, at.y, at.z);
                // Clearing the owner leaves the projectile ownerless, so its later hits are not
                // credited to whoever fired it.
                p.setOwner(null);
                if (p instanceof TensuraProjectile) {
                    p.setDeltaMovement(out);
                } else {
                    // Other projectiles are relaunched with shoot at the reflected speed (at least
                    // 0.2) and with no inaccuracy.
                    p.shoot(out.x, out.y, out.z, (float) Math.max(0.2, out.length()), 0f);
                }
                // Marks the projectile's motion change so the new velocity is sent to clients.
                p.hasImpulse = true;
                p.hurtMarked = true;
                fx(s.level(), at, new BubbleMagicFxPacket(
                        10, caster.getId(), -1, at, n, 0,
                        1f, 0, s.seed() * 7L + p.getId()));
                s.level().playSound(null, at.x, at.y, at.z,
                        SoundEvents.SLIME_JUMP_SMALL, SoundSource.PLAYERS, 1.0f, 1.4f);
            }
        }
        // Expired shields are popped after iteration.
        for (Shield s : popped) popShield(s, cfg);
    }

    private static void popShield(Shield s, NightmareBubbleMagicConfig.BubbleShield cfg) {
        LivingEntity caster = s.hit().caster();
        Vec3 c = caster.getBoundingBox().getCenter();
        // The pop radius is at least 0.5. The query box adds 2 blocks, and the inside test does
        // the exact check.
        double radius = Math.max(0.5, cfg.popRadius);
        for (LivingEntity e : s.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius + 2.0),
                victim -> ExplosionBlasts.enemy(caster, victim))) {
            if (!ExplosionBlasts.inside(e, c, radius)) continue;
            hurt(s.hit(), e, cfg.popDamage);
            // Each enemy inside is damaged, then pushed from the dome centre with non-negative
            // knockback.
            ExplosionBlasts.push(e, c, Math.max(0f, cfg.popKnockback));
        }
        fx(s.level(), c, new BubbleMagicFxPacket(
                11, caster.getId(), -1, c, c, 0,
                (float) radius, 0, s.seed()));
        s.level().playSound(null, c.x, c.y, c.z,
                SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.4f, 0.9f);
        s.level().playSound(null, c.x, c.y, c.z,
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    // ==================================================================
    // Sea of Foam
    // ==================================================================

    /** One foam field with a round horizontal footprint around {@code center}. */
    private static final class Foam {
        final ServerLevel level;
        final Hit hit;
        final Vec3 center;
        final double radius;
        final long until;
        final long seed;
        long nextHit;

        Foam(ServerLevel level, Hit hit, Vec3 center, double radius,
             long until, long nextHit, long seed) {
            this.level = level;
            this.hit = hit;
            this.center = center;
            this.radius = radius;
            this.until = until;
            this.nextHit = nextHit;
            this.seed = seed;
        }
    }

    /**
     * The sliding push: a grounded, movable target is pushed along its
     * current horizontal motion (or a random direction when standing
     * still), scaled by its knockback resistance.
     */
    private static void slip(LivingEntity e, double strength) {
        // Only grounded, movable targets slide; airborne or immovable ones, or a strength of 0 or
        // less, get nothing.
        if (strength <= 0 || !e.onGround() || immovable(e)) return;
        Vec3 vel = e.getDeltaMovement();
        Vec3 flat = new Vec3(vel.x, 0, vel.z);
        // A target standing nearly still (horizontal speed below about 0.03) is pushed in a random
        // horizontal direction from its own random source.
        if (flat.lengthSqr() < 1.0E-3) {
            double ang = e.getRandom().nextDouble() * (float) (Math.PI * 2);
            flat = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        }
        double resist = resist(e);
        // Strength is scaled by the knockback factor: strength 0.3 with resistance 0.5 pushes
        // 0.15.
        Vec3 push = flat.normalize().scale(strength * resist);
        e.push(push.x, 0, push.z);
        e.hurtMarked = true;
    }

    /**
     * Centre, radius and duration are fixed at cast time; the field does not follow the caster.
     */
    public static void startFoam(ServerLevel level, Hit hit, Vec3 center, long seed) {
        NightmareBubbleMagicConfig.SeaOfFoam cfg = cfg().SeaOfFoam;
        int ticks = Math.max(1, cfg.durationTicks);
        // Duration is at least one tick and radius at least one block.
        double radius = Math.max(1, cfg.radius);
        long now = level.getGameTime();
        // Damage starts 20 ticks after the cast.
        FOAMS.add(new Foam(level, hit, center, radius,
                now + ticks, now + 20, seed));
        fx(level, center, new BubbleMagicFxPacket(
                13, hit.caster().getId(), -1, center, center,
                ticks, (float) radius, 0, seed));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 2.0f, 0.8f);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1.6f, 0.6f);
    }

    private static void tickFoams(MinecraftServer server) {
        if (FOAMS.isEmpty()) return;
        NightmareBubbleMagicConfig.SeaOfFoam cfg = cfg().SeaOfFoam;
        Iterator<Foam> it = FOAMS.iterator();
        while (it.hasNext()) {
            Foam f = it.next();
            if (f.level.getServer() != server) continue;
            LivingEntity caster = f.hit.caster();
            long now = f.level.getGameTime();
            // The field ends silently on expiry, or on the caster's death or level change; no
            // ending effect is sent.
            if (now >= f.until || !caster.isAlive() || caster.level() != f.level) {
                it.remove();
                continue;
            }
            // Damage is scheduled once per 20 ticks from the cast, separately from the effect
            // refresh.
            boolean hit = now >= f.nextHit;
            if (hit) f.nextHit += 20;
            // Refreshes every 10 ticks of absolute game time with 30-tick effects, so Speed and
            // Slowness overlap and do not lapse while a target stays in the field.
            boolean refresh = now % 10 == 0;
            // Sliding runs on ticks that are a multiple of slideInterval in absolute game time; an
            // interval of 1 or less slides every tick.
            boolean slide = now % Math.max(1, cfg.slideInterval) == 0;
            Vec3 c = f.center;
            double r = f.radius;
            // The vertical reach comes only from this box, 2 blocks below to 3.5 above the centre;
            // the round test below is horizontal only.
            AABB box = new AABB(c.x - r - 1, c.y - 2.0, c.z - r - 1,
                    c.x + r + 1, c.y + 3.5, c.z + r + 1);
            for (LivingEntity e : f.level.getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> candidate.isAlive() && !candidate.isSpectator())) {
                double dx = e.getX() - c.x;
                double dz = e.getZ() - c.z;
                // For example, a radius of 4 and a 0.6-wide target give a reach of 4.3 from the
                // centre to the target's feet position.
                double reach = r + e.getBbWidth() * 0.5; // generous rim
                if (dx * dx + dz * dz > reach * reach) continue;
                // Allies only get buffs. Every other living, non-spectator entity in the field is
                // treated as an enemy below.
                if (ExplosionBlasts.ally(caster, e)) {
                    if (refresh) {
                        effect(e, MobEffects.MOVEMENT_SPEED, 30, cfg.allySpeedAmplifier);
                        if (cfg.allyDolphinsGrace) {
                            effect(e, MobEffects.DOLPHINS_GRACE, 30, 0);
                        }
                    }
                    continue;
                }
                // Enemies get Slowness, forced sprint stop, the slide and damage, each on its own
                // cadence.
                if (refresh) {
                    effect(e, MobEffects.MOVEMENT_SLOWDOWN, 30, cfg.slownessAmplifier);
                }
                // Wet floor: no sprinting on the foam.
                if (e.isSprinting()) e.setSprinting(false);
                if (slide) slip(e, cfg.slideStrength);
                if (hit) hurt(f.hit, e, cfg.damagePerSecond);
            }
            // Ambient churn every 30 ticks.
            if (now % 30L == 0) {
                f.level.playSound(null, c.x, c.y, c.z,
                        SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS, 1.4f, 1.2f);
            }
        }
    }

    // ==================================================================
    // Abyssal Bubble
    // ==================================================================

    /**
     * The abyssal bubble, centered 0.45 of its radius above the ground
     * point; {@code nextHit} schedules the once-per-second damage.
     */
    private static final class Abyss {
        final ServerLevel level;
        final Hit hit;
        final Vec3 center;
        final double radius;
        final long until;
        final long seed;
        long nextHit;

        Abyss(ServerLevel level, Hit hit, Vec3 center, double radius,
              long until, long nextHit, long seed) {
            this.level = level;
            this.hit = hit;
            this.center = center;
            this.radius = radius;
            this.until = until;
            this.nextHit = nextHit;
            this.seed = seed;
        }
    }

    public static void startAbyss(ServerLevel level, Hit hit, Vec3 ground, long seed) {
        NightmareBubbleMagicConfig.AbyssalBubble cfg = cfg().AbyssalBubble;
        int ticks = Math.max(1, cfg.durationTicks);
        double radius = Math.max(1, cfg.radius);
        // The centre sits 0.45 radius above the ground point; radius 5 puts it 2.25 up.
        Vec3 center = ground.add(0, radius * 0.45, 0);
        long now = level.getGameTime();
        // Damage starts 20 ticks after the cast.
        ABYSSES.add(new Abyss(level, hit, center, radius, now + ticks, now + 20, seed));
        fx(level, center, new BubbleMagicFxPacket(
                14, hit.caster().getId(), -1, center, ground,
                ticks, (float) radius, 0, seed));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    private static void tickAbysses(MinecraftServer server) {
        if (ABYSSES.isEmpty()) return;
        NightmareBubbleMagicConfig.AbyssalBubble cfg = cfg().AbyssalBubble;
        List<Abyss> done = new ArrayList<>();
        Iterator<Abyss> it = ABYSSES.iterator();
        while (it.hasNext()) {
            Abyss a = it.next();
            if (a.level.getServer() != server) continue;
            LivingEntity caster = a.hit.caster();
            long now = a.level.getGameTime();
            // Only removal or a level change ends the bubble early. The caster's death alone does
            // not, so a dead but not yet removed caster's bubble keeps running.
            if (caster.isRemoved() || caster.level() != a.level) {
                // Caster removed or gone to another level: dropped without implosion.
                it.remove();
                continue;
            }
            // Expired bubbles are imploded after the loop.
            if (now >= a.until) {
                it.remove();
                done.add(a);
                continue;
            }
            boolean hit = now >= a.nextHit;
            if (hit) a.nextHit += 20;
            Vec3 c = a.center;
            double r = a.radius;
            // The fraction of horizontal velocity kept each tick; 0 stops horizontal motion
            // outright and 1 keeps it.
            double damp = Mth.clamp(cfg.horizontalDamping, 0.0, 1.0);
            for (LivingEntity e : a.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(r + 1.0),
                    candidate -> ExplosionBlasts.enemy(caster, candidate))) {
                // Enemies inside get damaged every second, including immovable ones and bosses;
                // only the movement below is skipped for them.
                if (!ExplosionBlasts.inside(e, c, r)) continue;
                if (hit) hurt(a.hit, e, cfg.damagePerSecond);
                if (immovable(e) || WoodMagic.isBoss(e)) continue;
                // Bob the victim around the core height.
                double aim = c.y - e.getBbHeight() * 0.5
                        + Math.sin((now + e.getId() * 7L) * 0.08) * 0.6;
                // Example: 1 block below the aim gives 0.08 upward; 3 blocks above gives -0.24,
                // clamped to -0.12. Sinking is capped harder than rising.
                double vy = Mth.clamp((aim - e.getY()) * 0.08, -0.12, 0.16);
                // Horizontal: damp with a gentle drift toward the core
                // axis. Vertical is set directly, not damped.
                Vec3 drift = new Vec3(c.x - e.getX(), 0,
                        c.z - e.getZ()).scale(0.006);
                Vec3 v = e.getDeltaMovement();
                e.setDeltaMovement(v.x * damp + drift.x, vy, v.z * damp + drift.z);
                e.fallDistance = 0f;
                e.hurtMarked = true;
                e.setJumping(false);
                unfly(e);
                // Renewed every tick for 80 ticks, so the victim stays fall-immune for 4 seconds
                // after last being held.
                guardFall(e, 80);
                if (e instanceof Mob mob) mob.getNavigation().stop();
            }
            if (now % 25L == 0) {
                a.level.playSound(null, c.x, c.y, c.z,
                        SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 1.6f, 0.6f);
            }
        }
        // Implosions run after every abyss for this server has been iterated.
        for (Abyss a : done) implode(a, cfg);
    }

    private static void implode(Abyss a, NightmareBubbleMagicConfig.AbyssalBubble cfg) {
        LivingEntity caster = a.hit.caster();
        Vec3 c = a.center;
        double r = a.radius;
        for (LivingEntity e : a.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r + 2.0),
                victim -> ExplosionBlasts.enemy(caster, victim))) {
            // Reaches one block beyond the bubble's radius, so victims right at the rim are still
            // hit.
            if (!ExplosionBlasts.inside(e, c, r + 1.0)) continue;
            hurt(a.hit, e, cfg.implosionDamage);
            // Immovable targets and bosses take the implosion damage but are neither pulled nor
            // given a fall guard.
            if (immovable(e) || WoodMagic.isBoss(e)) continue;
            // One heavy pressure slam toward the core.
            double resist = resist(e);
            Vec3 in = c.subtract(e.getBoundingBox().getCenter());
            // Fully knockback-resistant targets, and targets already at the core, get no pull;
            // they still get the fall guard below.
            if (resist > 0 && in.lengthSqr() > 1.0E-4) {
                Vec3 pull = in.normalize().scale(Math.max(0, cfg.implosionPull) * resist);
                // The pull is the configured strength times the knockback factor. Its vertical
                // part is halved and capped at 0.3, so victims below the core are not thrown high.
                e.setDeltaMovement(pull.x, Math.min(0.3, pull.y * 0.5), pull.z);
                e.hurtMarked = true;
            }
            guardFall(e, 60);
        }
        // The closing packet and sounds play even if no enemy was inside.
        fx(a.level, c, new BubbleMagicFxPacket(
                15, caster.getId(), -1, c, c, 0,
                (float) r, 0, a.seed));
        a.level.playSound(null, c.x, c.y, c.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.6f);
        a.level.playSound(null, c.x, c.y, c.z,
                SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 2.0f, 0.5f);
        a.level.playSound(null, c.x, c.y, c.z,
                SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 2.0f, 0.5f);
    }

    // ==================================================================
    // Aggregate tick + lifecycle
    // ==================================================================

    /** Advance every live water spell one tick. */
    public static void tickAll(MinecraftServer server) {
        // Spell kinds are advanced in a fixed order each tick: shots, barrages, prisons, shields,
        // foam, abysses.
        tickShots(server);
        tickBarrages(server);
        tickPrisons(server);
        tickShields(server);
        tickFoams(server);
        tickAbysses(server);
        // Every 200 server ticks, expired fall guards are swept using the overworld's game time,
        // even for victims that were never queried through fallGuarded.
        if (!FALL_GUARD.isEmpty() && server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            FALL_GUARD.values().removeIf(until -> until < now);
        }
    }

    /** Drop all water state. */
    public static void clear() {
        // Drops all spells at once without pops, damage or closing packets.
        SHOTS.clear();
        BARRAGES.clear();
        // Prison modifiers are removed before the map is cleared; otherwise no remaining record
        // would point at those targets.
        for (Prison p : PRISONS.values()) unmodify(p.target);
        PRISONS.clear();
        SHIELDS.clear();
        FOAMS.clear();
        ABYSSES.clear();
        FALL_GUARD.clear();
        // Reset in case a prison tick was interrupted while the flag was set.
        selfHit = false;
    }
}
