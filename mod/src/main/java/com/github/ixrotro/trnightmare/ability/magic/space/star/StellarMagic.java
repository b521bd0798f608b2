/*
 * Runs the server-side state of six timed spells: each start or cast method records an entry in a
 * static map keyed by UUID or in a list kept in cast order, may apply attribute modifiers, and
 * sends an effect packet and sounds. tickAll, called with the running server, advances each
 * collection in a fixed order. It skips entries whose level belongs to a different server and
 * applies damage, pulls and expiries once game time reaches the stored deadlines. Damage goes
 * through SplitMagicDamage, and enemy filtering goes through ExplosionBlasts.enemy. The static
 * collections persist across calls and levels until clear empties them.
 */
package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.StellarMagicFxPacket;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Shared runtime for the stellar-magic skill tree (Starfall Rush, Starlight Blessing, Constellation
 * Mark, Black Star, Seven-Star Judgement, Falling Heaven).
 *
 * Each spell schedules its work here; all of the tick/expire logic lives in {@link #tickAll} so it
 * runs in exactly one place. Active schedules are kept in static maps and lists, dropped by {@link #clear}.
 */
public final class StellarMagic {

    // Stable ResourceLocations for the transient attribute modifiers this file owns, so they can be
    // removed by id.
    public static final ResourceLocation RUSH_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "starfall_rush_speed");
    public static final ResourceLocation RUSH_STEP = ResourceLocation.fromNamespaceAndPath("trnightmare", "starfall_rush_step");
    /**
     * Because modifier removes any modifier with the same id before adding, recasting replaces
     * these bonuses rather than stacking them.
     */
    public static final ResourceLocation BLESSING_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "starlight_blessing_speed");

    /**
     * Keyed by caster UUID, so a second startRush for the same caster replaces the running rush,
     * including its struck set and deadline.
     */
    private static final Map<UUID, Rush> RUSHES = new HashMap<>();
    /**
     * Game-time deadline for fall immunity per entity; entries are dropped lazily by safeFall once
     * passed, or by the periodic prune in tickAll.
     */
    private static final Map<UUID, Long> SAFE_FALL = new HashMap<>();
    /**
     * One blessing per entity UUID; blessing again overwrites the previous damage and deadline.
     */
    private static final Map<UUID, Blessing> BLESSINGS = new HashMap<>();
    /**
     * Caster UUID to target network id to that target's stacks; MarkSet also holds the entity
     * itself so mark can tell when an id now belongs to a different object.
     */
    private static final Map<UUID, Map<Integer, MarkSet>> MARKS = new HashMap<>();
    /**
     * Black stars, judgements and meteors are lists in cast order, so one caster may have several
     * at once; each entry is removed through its iterator when it resolves.
     */
    private static final List<BlackStar> BLACK_STARS = new ArrayList<>();
    private static final List<Judgement> JUDGEMENTS = new ArrayList<>();
    private static final List<Meteor> METEORS = new ArrayList<>();

    private StellarMagic() {
    }

    /**
     * Read fresh on every start and tick, so a config reload affects the next cast or tick of
     * running effects.
     */
    private static NightmareStellarMagicConfig cfg() {
        return NightmareStellarMagicConfig.get();
    }

    // ---------------------------------------------------------------- schedule records

    private static final class Rush {
        final LivingEntity caster;
        final DamageSource source;
        final float damage;
        /**
         * Game time at which tickRushes ends the rush (checked with now >= until).
         */
        final long until;
        /**
         * Entity ids already damaged, so each enemy is hit at most once per rush.
         */
        final Set<Integer> struck = new HashSet<>();
        /**
         * Caster position at the previous tick; the start of the segment swept for hits.
         */
        Vec3 last;

        Rush(LivingEntity caster, DamageSource source, float damage, long until, Vec3 last) {
            this.caster = caster;
            this.source = source;
            this.damage = damage;
            this.until = until;
            this.last = last;
        }
    }

    /**
     * damage is what sparkle deals to each lane target; until is checked both by tickBlessings and
     * directly in sparkle.
     */
    private record Blessing(LivingEntity entity, DamageSource source, float damage, long until) {
    }

    private static final class MarkSet {
        final LivingEntity target;
        /**
         * Kept so packets about these stacks can name the caster without holding the caster
         * entity.
         */
        final int casterId;
        /**
         * One game-time deadline per stack, newest added last; the front is the stack polled first
         * on cap and expiry.
         */
        final ArrayDeque<Long> expiries = new ArrayDeque<>();

        MarkSet(LivingEntity target, int casterId) {
            this.target = target;
            this.casterId = casterId;
        }
    }

    /**
     * center is fixed at cast; implodeAt is the game time at which the pull ends and the implosion
     * fires.
     */
    private record BlackStar(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, long implodeAt,
                             float damage, long seed) {
    }

    private static final class Judgement {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final Vec3[] points;
        final long[] fireAt;
        /**
         * Per-point flag so each point fires once even if several become due in the same tick.
         */
        final boolean[] fired;
        final float damage;
        /**
         * Count of unfired points; the judgement is removed from the list when it reaches zero.
         */
        int left;

        Judgement(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, Vec3[] points,
                  long[] fireAt, float damage) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.points = points;
            this.fireAt = fireAt;
            this.fired = new boolean[points.length];
            this.damage = damage;
            this.left = points.length;
        }
    }

    /**
     * Only impact point and time are stored; the slanted spawn point computed in startMeteor is
     * sent to clients and not kept.
     */
    private record Meteor(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 impact, long impactAt,
                          float damage, long seed) {
    }

    // ---------------------------------------------------------------- shared helpers

    public static void fx(ServerLevel level, Vec3 at, StellarMagicFxPacket packet) {
        StellarMagicFxPacket.send(level, at, packet);
    }

    /** Settle a column point onto the highest solid block within {@code up}/{@code down}. */
    public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
        // Casts a ray from up blocks above at down to down blocks below it, ignoring fluids; the
        // first collider struck is the topmost one in that span, e.g. at y=70 with up 1 and down
        // 32 the ray runs from 71 to 38. On a miss the input point is returned unchanged.
        Vec3 from = at.add(0.0, up, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(from, at.add(0.0, -down, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    /** The point a caster is aiming at: a targeted entity's position if any, else a block hit, else the ray's end, settled onto the ground. */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity entity, double range) {
        // Mobs not aiming at anything fall back to their current AI target, but only within range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, range, 1.5, true, true, true);
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        Vec3 point;
        if (target != null) {
            // An entity target gives its feet position; ground below still settles it onto the
            // surface.
            point = target.position();
        } else {
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(range));
            // Using the caster as collision context lets the block clip treat shapes as that
            // entity would.
            BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            point = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        // A point in open air (the ray's end) drops by up to 32 blocks; one already on a surface
        // stays put because the clip starts just 1 block above it.
        return ground(level, point, 1.0, 32.0);
    }

    /** The enemy the caster is aiming at (or, for mobs, their target within range), or {@code null}. */
    @Nullable
    public static LivingEntity aimedEnemy(LivingEntity entity, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, range, 1.0, true, true, true);
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        // Unlike aimPoint, the result must pass the enemy check, including the mob-target
        // fallback; a non-enemy gives null.
        return target != null && ExplosionBlasts.enemy(entity, target) ? target : null;
    }

    /**
     * Replaces the modifier with this id: the old one is removed first, an amount of 0 leaves it
     * removed, and an entity lacking the attribute is left untouched.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount,
                                 AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Removes only the modifier with this id; a missing attribute or modifier is a no-op.
     */
    private static void unmodify(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    // =================================================================================
    // 1. Starfall Rush
    // =================================================================================

    public static void startRush(ServerLevel level, LivingEntity caster, DamageSource source, float damage, long seed) {
        // Duration is clamped to at least 1 tick; e.g. durationTicks 20 cast at game time 1000
        // gives until 1020 and, with fallImmunityTicks 40, safe fall until 1060.
        NightmareStellarMagicConfig.StarfallRush cfg = cfg().StarfallRush;
        long now = level.getGameTime();
        int ticks = Math.max(1, cfg.durationTicks);
        // last starts at the cast position, so the first tick sweeps from where the dash began.
        RUSHES.put(caster.getUUID(), new Rush(caster, source, damage, now + ticks, caster.position()));
        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 + speedBonus after other modifiers.
        modifier(caster, Attributes.MOVEMENT_SPEED, RUSH_SPEED, cfg.speedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(caster, Attributes.STEP_HEIGHT, RUSH_STEP, cfg.stepHeight,
                AttributeModifier.Operation.ADD_VALUE);
        // Immunity outlasts the rush so a landing after the dash ends is still covered; a negative
        // config extension counts as 0.
        SAFE_FALL.put(caster.getUUID(), now + ticks + Math.max(0, cfg.fallImmunityTicks));
        caster.fallDistance = 0.0f;
        Vec3 at = caster.position();
        fx(level, at, new StellarMagicFxPacket(0, caster.getId(), -1,
                at, at, ticks, caster.getBbHeight(), seed));
    }

    public static boolean rushing(LivingEntity entity) {
        // The isEmpty check skips the UUID lookup in the common case of no active rush.
        return !RUSHES.isEmpty() && RUSHES.containsKey(entity.getUUID());
    }

    /**
     * Returns true up to and including the tick equal to the deadline, using the entity's own
     * level time, and deletes the entry on the first call after it.
     */
    public static boolean safeFall(LivingEntity entity) {
        if (SAFE_FALL.isEmpty()) {
            return false;
        }
        Long until = SAFE_FALL.get(entity.getUUID());
        if (until == null) {
            return false;
        }
        if (entity.level().getGameTime() > until) {
            SAFE_FALL.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    private static void tickRushes(MinecraftServer server) {
        if (RUSHES.isEmpty()) {
            return;
        }
        NightmareStellarMagicConfig.StarfallRush cfg = cfg().StarfallRush;
        Iterator<Map.Entry<UUID, Rush>> it = RUSHES.entrySet().iterator();
        while (it.hasNext()) {
            Rush rush = it.next().getValue();
            LivingEntity caster = rush.caster;
            // Entries from another server are left in the map untouched for that server's tick.
            if (!(caster.level() instanceof ServerLevel level) || level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            // The entry is removed before endRush so the iterator stays valid and the modifiers
            // are cleared only once.
            if (!caster.isAlive() || caster.isRemoved() || now >= rush.until) {
                it.remove();
                endRush(level, caster);
                continue;
            }
            // Reset every tick so the dash itself never builds up fall damage.
            caster.fallDistance = 0.0f;
            // Sweep the part of the dash covered since last tick so fast movement can't tunnel through a target.
            Vec3 to = caster.position();
            // A move of more than 16 blocks (256 is 16 squared) since the last tick is not swept;
            // only the current position is tested, so a teleport does not drag a hit line across
            // the map.
            Vec3 from = rush.last.distanceToSqr(to) > 256.0 ? to : rush.last;
            rush.last = to;
            // The segment is raised to half the caster's height so hits are tested at body middle
            // rather than at the feet.
            double lift = caster.getBbHeight() * 0.5;
            Vec3 a = from.add(0.0, lift, 0.0);
            Vec3 b = to.add(0.0, lift, 0.0);
            // e.g. caster width 0.6 and hitRadius 1.0 give reach 1.3; a negative hitRadius counts
            // as 0.
            double reach = caster.getBbWidth() * 0.5 + Math.max(0.0, cfg.hitRadius);
            // Coarse box for the entity query, padded one extra block horizontally; the exact test
            // follows per target.
            AABB sweep = new AABB(a, b).inflate(reach + 1.0, lift + reach, reach + 1.0);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> ExplosionBlasts.enemy(caster, e) && !rush.struck.contains(e.getId()))) {
                // Growing the target's box by the caster's reach and half height turns the test
                // into a plain segment check: hit if either endpoint lies inside or the segment
                // crosses the grown box.
                AABB box = target.getBoundingBox().inflate(reach, lift, reach);
                if (box.contains(a) || box.contains(b) || !box.clip(a, b).isEmpty()) {
                    // Recorded before damage so the id is excluded by the query filter on later
                    // ticks.
                    rush.struck.add(target.getId());
                    SplitMagicDamage.hurt(target, rush.source, rush.damage, true);
                    // Knockback is away from the caster's current position, not the segment start.
                    ExplosionBlasts.push(target, to, cfg.knockback);
                    Vec3 hit = target.getBoundingBox().getCenter();
                    fx(level, hit, new StellarMagicFxPacket(1, caster.getId(),
                            target.getId(), hit, b, 0, 1.0f, now * 31 + target.getId()));
                    level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                            SoundSource.PLAYERS, 1.2f, 1.5f);
                }
            }
        }
    }

    /**
     * Called after the rush is removed from RUSHES; the SAFE_FALL entry is kept so immunity runs
     * on past the end.
     */
    private static void endRush(ServerLevel level, LivingEntity caster) {
        unmodify(caster, Attributes.MOVEMENT_SPEED, RUSH_SPEED);
        unmodify(caster, Attributes.STEP_HEIGHT, RUSH_STEP);
        Vec3 at = caster.position();
        fx(level, at, new StellarMagicFxPacket(2, caster.getId(), -1, at, at, 0, 0.0f, 0L));
    }

    // =================================================================================
    // 2. Starlight Blessing
    // =================================================================================

    public static void bless(ServerLevel level, LivingEntity entity, DamageSource source, float damage, int ticks, long seed) {
        // Duration comes from the caller, clamped to at least 1 tick; only speedBonus is read from
        // the config here.
        NightmareStellarMagicConfig.StarlightBlessing cfg = cfg().StarlightBlessing;
        int life = Math.max(1, ticks);
        BLESSINGS.put(entity.getUUID(), new Blessing(entity, source, damage, level.getGameTime() + life));
        // ADD_MULTIPLIED_BASE adds base speed times the bonus, e.g. base 0.1 with bonus 0.2 adds
        // 0.02, ignoring other modifiers.
        modifier(entity, Attributes.MOVEMENT_SPEED, BLESSING_SPEED, cfg.speedBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        Vec3 at = entity.position();
        fx(level, at, new StellarMagicFxPacket(10, entity.getId(), -1,
                at, at, life, entity.getBbHeight(), seed));
    }

    public static boolean blessed(LivingEntity entity) {
        return !BLESSINGS.isEmpty() && BLESSINGS.containsKey(entity.getUUID());
    }

    /**
     * Blessings only expire here; their per-hit effect happens in sparkle, which checks the
     * deadline itself for ticks where this has not yet run.
     */
    private static void tickBlessings(MinecraftServer server) {
        if (BLESSINGS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Blessing>> it = BLESSINGS.entrySet().iterator();
        while (it.hasNext()) {
            Blessing blessing = it.next().getValue();
            LivingEntity entity = blessing.entity();
            if (!(entity.level() instanceof ServerLevel level) || level.getServer() != server) {
                continue;
            }
            if (!entity.isAlive() || entity.isRemoved() || level.getGameTime() >= blessing.until()) {
                it.remove();
                unmodify(entity, Attributes.MOVEMENT_SPEED, BLESSING_SPEED);
                Vec3 at = entity.position();
                fx(level, at, new StellarMagicFxPacket(11, entity.getId(), -1,
                        at, at, 0, 0.0f, 0L));
            }
        }
    }

    /**
     * Sparkle: while a blessed attacker strikes {@code target}, lets several enemies standing in a short,
     * narrow lane ahead of the target take full spell damage too.
     */
    private static boolean sparkling;
    // Dedup: skip a hit already handled this tick for the same (attacker, target).
    private static long lastSparkleTick = -1;
    /**
     * Starting at -1 means the first call never matches, since game time does not go negative.
     */
    private static int lastSparkleAttacker = -1;
    private static int lastSparkleTarget = -1;

    public static void sparkle(ServerLevel level, LivingEntity attacker, LivingEntity target, Vec3 direction) {
        // sparkling is set during the damage loop below, so a sparkle triggered by one of those
        // hurts returns immediately instead of chaining.
        if (sparkling || BLESSINGS.isEmpty()) {
            return;
        }
        Blessing blessing = BLESSINGS.get(attacker.getUUID());
        // The stored entity must be this exact object, the deadline must not have passed even if
        // tickBlessings has not removed it yet, and the damage must be positive.
        if (blessing == null || blessing.entity() != attacker || level.getGameTime() >= blessing.until()
                || blessing.damage() <= 0.0f) {
            return;
        }
        long sparkleTick = level.getGameTime();
        // Only the same attacker on the same target in the same tick is deduplicated; hitting a
        // different target that tick still sparkles.
        if (sparkleTick == lastSparkleTick && attacker.getId() == lastSparkleAttacker && target.getId() == lastSparkleTarget) {
            return; // already sparkled for this exact hit this tick
        }
        // Recorded before the config check, so a call that then exits on sparkleTargets <= 0 still
        // counts as handled.
        lastSparkleTick = sparkleTick;
        lastSparkleAttacker = attacker.getId();
        lastSparkleTarget = target.getId();
        NightmareStellarMagicConfig.StarlightBlessing cfg = cfg().StarlightBlessing;
        int max = cfg.sparkleTargets;
        if (max <= 0) {
            return;
        }
        Vec3 origin = target.getBoundingBox().getCenter();
        // Vertical aim is halved to keep the lane near horizontal; a zero direction falls back to
        // the line from attacker centre to target centre.
        Vec3 dir = new Vec3(direction.x, direction.y * 0.5, direction.z);
        if (dir.lengthSqr() < 1.0E-6) {
            dir = origin.subtract(attacker.getBoundingBox().getCenter());
        }
        if (dir.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 d = dir.normalize();
        // Range and width are floored at 0.5 and 0.1 so a zero config still yields a tiny lane.
        double range = Math.max(0.5, cfg.sparkleRange);
        double width = Math.max(0.1, cfg.sparkleWidth);
        // Coarse query box spanning the lane, padded by width plus one block on every side.
        AABB box = new AABB(origin, origin.add(d.scale(range))).inflate(width + 1.0);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != target && ExplosionBlasts.enemy(attacker, e))) {
            Vec3 to = other.getBoundingBox().getCenter().subtract(origin);
            double along = to.dot(d);
            // along is the distance ahead of the target along the lane; anything behind it or past
            // range is skipped.
            if (along <= 0.0 || along > range) {
                continue;
            }
            // Perpendicular distance from the lane axis must fit within width plus half the
            // entity's width, e.g. width 0.5 and entity width 0.6 accept up to 0.8 off axis.
            if (to.subtract(d.scale(along)).length() > width + other.getBbWidth() * 0.5) {
                continue;
            }
            found.add(other);
        }
        // One seed per hit, offset by index below so each bolt differs.
        long seed = level.getGameTime() * 17 + target.getId();
        if (found.isEmpty()) {
            // With no target, a half-length spark is still shown along the lane.
            Vec3 end = origin.add(d.scale(range * 0.5)); // a short spark with nothing in it
            fx(level, origin, new StellarMagicFxPacket(12, attacker.getId(), -1,
                    origin, end, 0, 0.6f, seed));
            return;
        }
        // Sorted by distance ahead, so when more enemies qualify than sparkleTargets the nearest
        // ones are hit.
        found.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().subtract(origin).dot(d)));
        sparkling = true;
        try {
            int count = Math.min(max, found.size());
            for (int i = 0; i < count; i++) {
                LivingEntity hit = found.get(i);
                // Each chosen enemy takes the full blessing damage; it is not divided among them.
                SplitMagicDamage.hurt(hit, blessing.source(), blessing.damage(), true);
                Vec3 end = hit.getBoundingBox().getCenter();
                fx(level, origin, new StellarMagicFxPacket(12, attacker.getId(),
                        hit.getId(), origin, end, i, 1.0f, seed + i));
            }
        } finally {
            sparkling = false;
        }
        // The sound plays only when at least one enemy was hit.
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.9f, 1.7f);
    }

    // =================================================================================
    // 3. Constellation Mark
    // =================================================================================

    public static int mark(ServerLevel level, LivingEntity caster, LivingEntity target, long seed) {
        // Adds one stack to the caster's set on this target and returns the stack count after
        // adding.
        NightmareStellarMagicConfig.ConstellationMark cfg = cfg().ConstellationMark;
        long now = level.getGameTime();
        Map<Integer, MarkSet> sets = MARKS.computeIfAbsent(caster.getUUID(), k -> new HashMap<>());
        MarkSet set = sets.get(target.getId());
        // A missing set, or one whose id now points to a different entity object, is replaced with
        // a fresh empty set.
        if (set == null || set.target != target) {
            set = new MarkSet(target, caster.getId());
            sets.put(target.getId(), set);
        }
        int max = Math.max(1, cfg.maxMarks);
        // Drops the oldest stacks until there is room, so at the cap each new stack replaces the
        // oldest; e.g. maxMarks 3 with 3 stacks polls one and the count stays 3.
        while (set.expiries.size() >= max) {
            set.expiries.pollFirst();
        }
        // Seconds are converted to ticks at 20 per second; e.g. markSeconds 5 gives 100 ticks, and
        // each stack gets its own deadline.
        int life = Math.max(1, cfg.markSeconds) * 20;
        set.expiries.addLast(now + life);
        Vec3 at = target.getBoundingBox().getCenter();
        fx(level, at, new StellarMagicFxPacket(6, caster.getId(), target.getId(),
                at, at, life, set.expiries.size(), seed));
        return set.expiries.size();
    }

    /**
     * True while any set exists for the caster; sets are removed only when tickMarks empties them
     * or detonate takes them.
     */
    public static boolean hasMarks(LivingEntity caster) {
        if (MARKS.isEmpty()) {
            return false;
        }
        Map<Integer, MarkSet> sets = MARKS.get(caster.getUUID());
        return sets != null && !sets.isEmpty();
    }

    public static int detonate(ServerLevel level, LivingEntity caster, DamageSource source, float perMark) {
        // Removing the whole caster entry first means a detonation consumes every mark at once,
        // even those that end up dealing no damage.
        Map<Integer, MarkSet> sets = MARKS.remove(caster.getUUID());
        if (sets == null) {
            return 0;
        }
        int total = 0;
        for (MarkSet set : sets.values()) {
            LivingEntity target = set.target;
            int count = set.expiries.size();
            Vec3 at = target.getBoundingBox().getCenter();
            // Targets that are dead, have no stacks, or stand in another level take no damage; a
            // packet with zero life and count is sent in their own level if it is a server level.
            if (count <= 0 || !target.isAlive() || target.level() != level) {
                if (target.level() instanceof ServerLevel there) {
                    fx(there, at, new StellarMagicFxPacket(6, set.casterId,
                            target.getId(), at, at, 0, 0.0f, 0L));
                }
                continue; // dead / empty / off-dimension marks clear silently, no damage
            }
            // All stacks land as one hit, e.g. 3 stacks at 4.0 per mark deal 12.0.
            SplitMagicDamage.hurt(target, source, perMark * count, true);
            fx(level, at, new StellarMagicFxPacket(7, caster.getId(),
                    target.getId(), at, at, 0, count, level.getGameTime() * 13 + target.getId()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4f, 1.2f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1.0f, 1.0f);
            // The return value counts only stacks that dealt damage.
            total += count;
        }
        return total;
    }

    /** Expire individual stacks (per-stack expiry) the moment they lapse, re-rendering the remaining stars. */
    private static void tickMarks(MinecraftServer server) {
        if (MARKS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Map<Integer, MarkSet>>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            Map<Integer, MarkSet> sets = it.next().getValue();
            Iterator<MarkSet> setIt = sets.values().iterator();
            while (setIt.hasNext()) {
                MarkSet set = setIt.next();
                LivingEntity target = set.target;
                // Sets whose target is in another server's level are left for that server's tick.
                if (!(target.level() instanceof ServerLevel level) || level.getServer() != server) {
                    continue;
                }
                // Dead or removed targets drop their set without a packet.
                if (!target.isAlive() || target.isRemoved()) {
                    setIt.remove();
                    continue;
                }
                long now = level.getGameTime();
                int before = set.expiries.size();
                // Polls lapsed deadlines from the front; a deadline equal to now counts as lapsed.
                while (!set.expiries.isEmpty() && set.expiries.peekFirst() <= now) {
                    set.expiries.pollFirst();
                }
                int after = set.expiries.size();
                if (after != before) {
                    Vec3 at = target.getBoundingBox().getCenter();
                    // Remaining life is the time left on the newest stack, at least 1; e.g. newest
                    // deadline 1100 at now 1040 sends 60.
                    int remaining = after == 0 ? 0 : (int) Math.max(1L, set.expiries.peekLast() - now);
                    fx(level, at, new StellarMagicFxPacket(6, set.casterId,
                            target.getId(), at, at, remaining, after, 0L));
                    // An emptied set is removed after its zero-count packet has been sent.
                    if (after == 0) {
                        setIt.remove();
                    }
                }
            }
            // Drops the caster entry once all its sets are gone, so hasMarks turns false.
            if (sets.isEmpty()) {
                it.remove();
            }
        }
    }

    // =================================================================================
    // 4. Black Star
    // =================================================================================

    public static void startBlackStar(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
                                      float damage, long seed) {
        NightmareStellarMagicConfig.BlackStar cfg = cfg().BlackStar;
        // e.g. pullTicks 60 cast at tick 1000 implodes on the first tick at or after 1060; the
        // packet gets the raw pullRadius while pull clamps it to at least 0.5.
        int ticks = Math.max(1, cfg.pullTicks);
        BLACK_STARS.add(new BlackStar(level, caster, source, center, level.getGameTime() + ticks, damage, seed));
        fx(level, center, new StellarMagicFxPacket(3, caster.getId(), -1,
                center, center, ticks, (float) cfg.pullRadius, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.6f, 0.6f);
    }

    private static void tickBlackStars(MinecraftServer server) {
        if (BLACK_STARS.isEmpty()) {
            return;
        }
        NightmareStellarMagicConfig.BlackStar cfg = cfg().BlackStar;
        Iterator<BlackStar> it = BLACK_STARS.iterator();
        while (it.hasNext()) {
            BlackStar star = it.next();
            ServerLevel level = star.level();
            // Stars in another server's level are skipped and kept.
            if (level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            if (now >= star.implodeAt()) {
                it.remove();
                // Removed before implode runs, so the star resolves once.
                implode(level, star, cfg);
                continue;
            }
            pull(level, star, cfg);
            // Counted back from the implosion: with 60 pull ticks the sound plays when 60, 40 and
            // 20 ticks remain; at 0 the implosion happens instead.
            if ((star.implodeAt() - now) % 20 == 0) {
                Vec3 c = star.center();
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 1.5f, 0.5f);
            }
        }
    }

    private static void pull(ServerLevel level, BlackStar star, NightmareStellarMagicConfig.BlackStar cfg) {
        double radius = Math.max(0.5, cfg.pullRadius);
        Vec3 center = star.center();
        LivingEntity caster = star.caster();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 1.0), e -> ExplosionBlasts.enemy(caster, e))) {
            // Entity types tagged NO_FORCED_MOVE are never pulled.
            if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                continue;
            }
            Vec3 to = center.subtract(target.getBoundingBox().getCenter());
            double dist = to.length();
            // Measured centre to centre, with the target's half width added so large bodies at the
            // edge still count.
            if (dist > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // Full knockback resistance (1.0 or more) gives 0, and those targets are not moved.
            double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (resist <= 0.0) {
                continue;
            }
            Vec3 motion = target.getDeltaMovement();
            if (dist < 0.75) {
                // Damping motion to 30% each tick keeps a target near the centre instead of
                // overshooting it.
                target.setDeltaMovement(motion.scale(0.3)); // caged at the centre, ready to implode
            } else {
                // Pull harder the closer they get, but never close the whole gap in a single tick.
                double strength = cfg.pullStrength * resist * (0.6 + 0.4 * (1.0 - Math.min(1.0, dist / radius)));
                // Strength rises from 0.6 times pullStrength times resist at the edge to 1.0 times
                // at the centre, and is capped at half the remaining distance; e.g. pullStrength
                // 1, resist 1, radius 8 and dist 4 give 0.8 toward the centre, added to 55% of the
                // current motion.
                Vec3 pull = to.scale(Math.min(strength, dist * 0.5) / dist);
                target.setDeltaMovement(motion.scale(0.55).add(pull));
            }
            // Flags the velocity change so the server sends it to clients.
            target.hurtMarked = true;
            // Pulled targets do not store fall distance from the lift.
            target.fallDistance = 0.0f;
        }
    }

    private static void implode(ServerLevel level, BlackStar star, NightmareStellarMagicConfig.BlackStar cfg) {
        Vec3 c = star.center();
        // The blast uses zero knockback and a filter that accepts everything; the radius is
        // clamped to at least 0.5 here but sent raw in the packet.
        SplitMagicDamage.blast(level, star.caster(), c, Math.max(0.5, cfg.implosionRadius), star.damage(),
                star.source(), 0.0, e -> true);
        fx(level, c, new StellarMagicFxPacket(4, star.caster().getId(), -1,
                c, c, 0, (float) cfg.implosionRadius, star.seed()));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    // =================================================================================
    // 5. Seven-Star Judgement
    // =================================================================================

    public static void startJudgement(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
                                      float yaw, float damage, long seed) {
        NightmareStellarMagicConfig.SevenStarJudgement cfg = cfg().SevenStarJudgement;
        // Point layout comes from StarConstellation.dipper; everything below works for any number
        // of points it returns.
        Vec3[] points = StarConstellation.dipper(center, yaw, cfg.spread);
        long now = level.getGameTime();
        int delay = Math.max(0, cfg.firstPillarDelay);
        int interval = Math.max(0, cfg.pillarInterval);
        long[] fireAt = new long[points.length];
        for (int i = 0; i < points.length; i++) {
            // Firing times are staggered; e.g. now 500, delay 20, interval 5 gives 520, 525, 530
            // and so on, and interval 0 fires every point on the same tick.
            fireAt[i] = now + delay + (long) i * interval;
        }
        JUDGEMENTS.add(new Judgement(level, caster, source, center, points, fireAt, damage));
        // The pillar interval goes in the target-id slot and yaw, spread and height in the vector
        // slot so the client can lay out and time the pillars.
        fx(level, center, new StellarMagicFxPacket(5, caster.getId(), interval,
                center, new Vec3(yaw, cfg.spread, cfg.height), delay, (float) cfg.pillarRadius, seed));
        level.playSound(null, center.x, center.y + cfg.height, center.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 2.5f, 1.4f);
    }

    private static void tickJudgements(MinecraftServer server) {
        if (JUDGEMENTS.isEmpty()) {
            return;
        }
        NightmareStellarMagicConfig.SevenStarJudgement cfg = cfg().SevenStarJudgement;
        Iterator<Judgement> it = JUDGEMENTS.iterator();
        while (it.hasNext()) {
            Judgement judgement = it.next();
            if (judgement.level.getServer() != server) {
                continue;
            }
            long now = judgement.level.getGameTime();
            for (int i = 0; i < judgement.points.length; i++) {
                // Every due point fires in one pass, so a judgement whose times have all passed
                // resolves in a single tick.
                if (!judgement.fired[i] && now >= judgement.fireAt[i]) {
                    judgement.fired[i] = true;
                    judgement.left--;
                    firePillar(judgement, judgement.points[i], cfg);
                }
            }
            // Removed only after every point has fired.
            if (judgement.left <= 0) {
                it.remove();
            }
        }
    }

    private static void firePillar(Judgement judgement, Vec3 point, NightmareStellarMagicConfig.SevenStarJudgement cfg) {
        ServerLevel level = judgement.level;
        // Radius is floored at 0.25; the column is tested with 2D distance only.
        double r = Math.max(0.25, cfg.pillarRadius);
        double top = judgement.center.y + Math.max(2.0, cfg.height);
        // The column spans from 4 blocks below the judgement centre to at least 2 blocks above it,
        // measured from the centre's height rather than the point's.
        double bottom = judgement.center.y - 4.0;
        AABB box = new AABB(point.x - r - 1.0, bottom, point.z - r - 1.0, point.x + r + 1.0, top, point.z + r + 1.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ExplosionBlasts.enemy(judgement.caster, e))) {
            double dx = target.getX() - point.x;
            double dz = target.getZ() - point.z;
            // e.g. pillar radius 1.5 and target width 0.6 hit anything whose feet are within 1.8
            // blocks horizontally of the point.
            if (Math.sqrt(dx * dx + dz * dz) > r + target.getBbWidth() * 0.5) {
                continue; // outside the pillar's diameter
            }
            SplitMagicDamage.hurt(target, judgement.source, judgement.damage, true);
        }
        // Both sounds play at the centre's height above each pillar point.
        level.playSound(null, point.x, judgement.center.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.6f, 1.5f);
        level.playSound(null, point.x, judgement.center.y, point.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.6f, 0.8f);
    }

    // =================================================================================
    // 6. Falling Heaven
    // =================================================================================

    public static void startMeteor(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 impact,
                                   float damage, long seed) {
        NightmareStellarMagicConfig.FallingHeaven cfg = cfg().FallingHeaven;
        // Slant the fall away from the caster so it reads as a meteor streaking in rather than dropping straight down.
        Vec3 flat = impact.subtract(caster.position()).multiply(1.0, 0.0, 1.0);
        // When the impact is directly under the caster, the horizontal look direction is used, and
        // if that is also vertical the slant defaults to +Z.
        if (flat.lengthSqr() < 1.0E-4) {
            flat = caster.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        if (flat.lengthSqr() < 1.0E-4) {
            flat = new Vec3(0.0, 0.0, 1.0);
        }
        flat = flat.normalize();
        // spawnHeight is floored at 8.
        double height = Math.max(8.0, cfg.spawnHeight);
        // The spawn point sits height blocks above the impact and 0.45 of that back toward the
        // caster; e.g. height 20 gives 20 up and 9 back.
        Vec3 spawn = impact.add(0.0, height, 0.0).subtract(flat.scale(height * 0.45));
        int ticks = Math.max(1, cfg.fallTicks);
        // fallTicks is clamped to at least 1, so impact happens no earlier than the next tick.
        METEORS.add(new Meteor(level, caster, source, impact, level.getGameTime() + ticks, damage, seed));
        fx(level, impact, new StellarMagicFxPacket(8, caster.getId(), -1,
                spawn, impact, ticks, Math.max(0.5f, cfg.size), seed));
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 3.0f, 0.5f);
    }

    private static void tickMeteors(MinecraftServer server) {
        if (METEORS.isEmpty()) {
            return;
        }
        NightmareStellarMagicConfig.FallingHeaven cfg = cfg().FallingHeaven;
        Iterator<Meteor> it = METEORS.iterator();
        while (it.hasNext()) {
            Meteor meteor = it.next();
            ServerLevel level = meteor.level();
            if (level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();
            if (now >= meteor.impactAt()) {
                it.remove();
                meteorImpact(level, meteor, cfg);
                continue;
            }
            // Whistle every 10 ticks counted back from impact, 12 blocks above the impact point.
            if ((meteor.impactAt() - now) % 10 == 0) {
                Vec3 at = meteor.impact();
                level.playSound(null, at.x, at.y + 12.0, at.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                        SoundSource.PLAYERS, 3.0f, 0.4f);
            }
        }
    }

    private static void meteorImpact(ServerLevel level, Meteor meteor, NightmareStellarMagicConfig.FallingHeaven cfg) {
        Vec3 c = meteor.impact();
        LivingEntity caster = meteor.caster();
        double radius = Math.max(0.5, cfg.radius);
        // The blast returns who it struck; those are excluded from the shockwave so no one takes
        // both hits.
        List<LivingEntity> struck = SplitMagicDamage.blast(level, caster, c, radius, meteor.damage(), meteor.source(),
                cfg.knockback, e -> true);
        double shock = cfg.shockwaveRadius;
        // With shockwaveRadius not above the clamped blast radius, there is no shockwave.
        if (shock > radius) {
            // Uniform shockwave ring out to shockwaveRadius, for anyone the close blast missed.
            Set<LivingEntity> hit = new HashSet<>(struck);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(shock + 2.0), e -> ExplosionBlasts.enemy(caster, e) && !hit.contains(e))) {
                if (!ExplosionBlasts.inside(target, c, shock)) {
                    continue;
                }
                // Ring targets take the flat shockwaveDamage rather than the meteor's damage, and
                // 70% of the blast knockback.
                SplitMagicDamage.hurt(target, meteor.source(), cfg.shockwaveDamage, true);
                ExplosionBlasts.push(target, c, cfg.knockback * 0.7);
            }
        }
        // The packet carries the clamped blast radius.
        fx(level, c, new StellarMagicFxPacket(9, caster.getId(), -1,
                c, c, 0, (float) radius, meteor.seed()));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.0f, 0.7f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 3.0f, 0.5f);
    }

    // =================================================================================
    // shared ticking + lifetime
    // =================================================================================

    /** Advance every active stellar effect; stale safe-fall entries are pruned every 200 ticks. */
    public static void tickAll(MinecraftServer server) {
        tickRushes(server);
        tickBlessings(server);
        tickMarks(server);
        tickBlackStars(server);
        tickJudgements(server);
        tickMeteors(server);
        // Every 200 server ticks, safe-fall deadlines earlier than the overworld's game time are
        // dropped so entries never queried again do not pile up.
        if (server.getTickCount() % 200 == 0 && !SAFE_FALL.isEmpty()) {
            long now = server.overworld().getGameTime();
            SAFE_FALL.values().removeIf(until -> until < now);
        }
    }

    /**
     * Empties all seven collections at once; no end packets are sent, and modifiers added by
     * startRush or bless are not removed here.
     */
    public static void clear() {
        RUSHES.clear();
        SAFE_FALL.clear();
        BLESSINGS.clear();
        MARKS.clear();
        BLACK_STARS.clear();
        JUDGEMENTS.clear();
        METEORS.clear();
    }
}
