package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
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
 * Chain Reaction — a two-part demolition.
 *
 * <p><b>Bomb:</b> hold to charge (a magic circle spins over the caster)
 * and release to launch a bomb along the caster's aim. It detonates on the
 * first enemy it meets, on terrain, or when its range runs out, blasting
 * the area and the terrain around that point.</p>
 *
 * <p><b>Sparks:</b> the detonation sends sparks to nearby enemies, spread
 * across targets with the fewest incoming sparks first, nearest breaking
 * ties. Each spark explodes on arrival and may hop on to a further target.
 * Every entity can be hit only a limited number of times per cast.
 * Mastered, enemies killed by a detonation burst again where they fell.
 * If the caster dies or leaves the level, the cast is dropped.</p>
 */
public class ChainReactionMagic extends AbstractExplosionMagic {

    /** Every live cast; the bomb flies and sparks fly. */
    private static final List<Cast> CASTS = new ArrayList<>();

    private record Burst(Vec3 at, float damage, double radius, long seed) {}

    private static final class Cast {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final boolean mastered;
        final long seed;

        /** Detonations each entity has already felt — the per-entity ceiling. */
        final Map<UUID, Integer> hits = new HashMap<>();
        /** Corpses that already burst this cast (mastery: burst only once). */
        final Set<UUID> burst = new HashSet<>();
        final List<Spark> sparks = new ArrayList<>();

        Vec3 bombPos, bombVel;     // the bomb's flight
        int bombAge, bombLife;
        boolean bombLive = true;
        int sparkCount;

        Cast(ServerLevel level, LivingEntity caster, DamageSource source, boolean mastered, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.mastered = mastered;
            this.seed = seed;
        }

        boolean canHit(LivingEntity e) {
            // A ceiling of zero or less still allows one hit.
            return hits.getOrDefault(e.getUUID(), 0) < Math.max(1, cfg().maxHitsPerTarget);
        }

        /** Sparks currently heading for {@code e}. */
        int incoming(LivingEntity e) {
            int n = 0;
            // Matches by reference, scanning every live spark.
            for (Spark spark : sparks) if (spark.target == e) n++;
            return n;
        }
    }

    private static final class Spark {
        final Vec3 from;
        final LivingEntity target;
        Vec3 aim;             // tracks the target while it lives
        int age;
        final int hopsLeft;   // hops remaining, this one included

        Spark(Vec3 from, LivingEntity target, int hopsLeft) {
            this.from = from;
            this.target = target;
            this.aim = target.getBoundingBox().getCenter();
            this.hopsLeft = hopsLeft;
        }
    }

    public ChainReactionMagic() {
        super("chain_reaction");
    }

    private static NightmareExplosionMagicConfig.ChainReaction cfg() {
        return config().ChainReaction;
    }

    @Override
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int castingTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(livingEntity, mode)) {
            return false;
        }
        // Blocking is checked only on the first held tick.
        if (castingTicks == 0 && isCastingBlocked(instance, livingEntity)) {
            return false;
        }
        // The client keeps the hold going; everything below runs on the server only.
        if (!(livingEntity.level() instanceof ServerLevel level)) return true;
        int fullTime = getCastingTime(instance, livingEntity);
        // The offset is relative to the eye. Height 1.8 with eye 1.62 gives -0.27, placing the
        // circle at three-quarters height.
        Vec3 center = new Vec3(0, livingEntity.getBbHeight() * 3f / 4 - livingEntity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(1.6F, 25, MagicCircleVariant.EXPLOSION, livingEntity, instance.getOrCreateTag(), 0.5F,
                center, instance, mode,
                Pair.of(0.0, getMagiculeCost(livingEntity, instance, mode)));
        applyCastingVisual(instance, livingEntity, castingTicks, mode);
        // The primed sound plays once, on the exact tick the charge completes.
        if (castingTicks == fullTime) {
            level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.TNT_PRIMED, SoundSource.PLAYERS, 1f, 1.4f);
        } else if (castingTicks < fullTime) {
            // A fuse hissing up — ambient fire-ish ticks while charging.
            if (castingTicks % 8 == 0) {
                level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.6f, 1.5f);
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int castingTicks, int keyNumber, int mode) {
        if (!(livingEntity.level() instanceof ServerLevel level)) return;
        // An early release or one still on cooldown does nothing: no cost, no cooldown.
        if (castingTicks < getCastingTime(instance, livingEntity)
                || (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(livingEntity, mode))) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(livingEntity, instance, mode)) return;

        NightmareExplosionMagicConfig.ChainReaction c = cfg();
        Vec3 look = livingEntity.getLookAngle();
        Vec3 eye = livingEntity.getEyePosition();
        // Spawn just ahead of the face.
        Vec3 spawn = eye.add(look.scale(0.8)).add(0, -0.25, 0);

        long seed = livingEntity.getRandom().nextLong();
        Cast cast = new Cast(level, livingEntity,
                blastSource(instance, livingEntity, mode, false),
                instance.isMastered(livingEntity), seed);
        cast.bombPos = spawn;
        // Speed is floored at 0.2 so the bomb always moves and bombLife never divides by zero.
        // Range 24 at speed 1.5 gives ceil(16) = 16 steps. A speed of 0.1 becomes 0.2, giving 120
        // steps.
        cast.bombVel = look.scale(Math.max(0.2, c.bombSpeed));
        cast.bombLife = Mth.ceil(c.bombRange / Math.max(0.2, c.bombSpeed));
        CASTS.add(cast);

        // Bomb launch FX and sounds.
        ExplosionBlasts.fx(level, spawn, new ExplosionMagicFxPacket(
                3, livingEntity.getId(), -1, spawn,
                cast.bombVel, cast.bombLife, 0, seed));
        level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.2f, 1.2f);
        level.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.8f);

        instance.addMasteryPoint(livingEntity);
        // The cooldown starts at release, not at detonation.
        instance.setCoolDown(c.cooldown, mode);
    }

    /** Advance every live cast's bomb and sparks. */
    public static void tickAll(MinecraftServer server) {
        if (CASTS.isEmpty()) return;
        var it = CASTS.iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            if (cast.level.getServer() != server) {
                if (!cast.level.getServer().isRunning()) it.remove();
                continue;
            }
            // A dead or departed caster drops the whole cast, sparks in flight included.
            if (!cast.caster.isAlive() || cast.caster.level() != cast.level) {
                // Caster gone — fizzle a bomb still in flight and drop the cast.
                if (cast.bombLive) {
                    ExplosionBlasts.fx(cast.level, cast.bombPos, new ExplosionMagicFxPacket(
                            8, -1, -1, cast.bombPos, cast.bombPos, 0, 0.6f, cast.seed));
                }
                it.remove();
                continue;
            }
            if (cast.bombLive) flyBomb(cast);
            tickSparks(cast);
            // The cast stays alive after detonation until its last spark lands.
            if (!cast.bombLive && cast.sparks.isEmpty()) it.remove();
        }
    }

    private static void flyBomb(Cast cast) {
        ServerLevel level = cast.level;
        Vec3 from = cast.bombPos;
        Vec3 to = from.add(cast.bombVel);
        BlockHitResult terrain = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        Vec3 farEnd = terrain.getType() == HitResult.Type.MISS ? to : terrain.getLocation();
        // The bomb pops on the first enemy along this step's path.
        EntityHitResult beast = ProjectileUtil.getEntityHitResult(level, cast.caster, from, farEnd,
                new AABB(from, farEnd).inflate(0.6),
                e -> e instanceof LivingEntity living && ExplosionBlasts.enemy(cast.caster, living));

        // Age counts before the range check: with bombLife 16, the bomb pops at the end of its
        // 16th step if nothing was hit.
        cast.bombAge++;
        if (beast != null) impact(cast, beast.getLocation());
        else if (terrain.getType() != HitResult.Type.MISS) {
            // Nudged 0.2 out along the hit face so the blast centre sits outside the block.
            impact(cast, terrain.getLocation().add(
                    Vec3.atLowerCornerOf(terrain.getDirection().getNormal()).scale(0.2)));
        }
        else if (cast.bombAge >= cast.bombLife) impact(cast, to);   // range gives out: here
        else cast.bombPos = to;
    }

    /** The bomb detonates: blast and break terrain where it lies, then
     *  send up to {@code sparks} sparks to nearby enemies. */
    private static void impact(Cast cast, Vec3 at) {
        NightmareExplosionMagicConfig.ChainReaction c = cfg();
        cast.bombLive = false;
        cast.bombPos = at;
        explode(cast, at, c.bombRadius, c.bombDamage, cast.seed);
        ExplosionBlasts.terrain(cast.level, cast.caster, at, c.terrainRadius, c.bombDamage);
        ExplosionBlasts.boom(cast.level, at, 2.0f, 1.0f);

        // At least one hop, so every spark explodes at least once.
        int hops = Math.max(1, cast.mastered ? c.masteredHops : c.hops);
        // One spark at a time, best target first: sparks scatter
        // across distinct targets instead of stacking on one.
        for (int i = 0; i < Math.max(0, c.sparks); i++) {
            // Each pick sees the sparks already launched through incoming(). Say A is nearer than
            // B and 3 sparks are sent: they go to A, then B, then A again on the tie, if the
            // ceiling allows.
            LivingEntity target = nextTarget(cast, at, null);
            if (target == null) break;
            launchSpark(cast, at, target, hops);
        }
    }

    private static void launchSpark(Cast cast, Vec3 from, LivingEntity target, int hopsLeft) {
        Spark spark = new Spark(from, target, hopsLeft);
        cast.sparks.add(spark);
        cast.sparkCount++;
        ExplosionBlasts.fx(cast.level, from, new ExplosionMagicFxPacket(
                4, cast.caster.getId(), target.getId(), from,
                spark.aim, Math.max(1, cfg().hopTicks), 0, cast.seed * 31 + cast.sparkCount));
        cast.level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    /** Advance sparks; explode the ones that arrived and chain onward. */
    private static void tickSparks(Cast cast) {
        if (cast.sparks.isEmpty()) return;
        NightmareExplosionMagicConfig.ChainReaction c = cfg();
        // Travel takes the same number of ticks whatever the distance. Hop ticks of zero or less
        // counts as 1.
        int travel = Math.max(1, c.hopTicks);
        List<Spark> arrived = new ArrayList<>();
        for (Spark spark : cast.sparks) {
            spark.age++;
            // Once the target dies or leaves, aim freezes at its last spot and the spark still
            // explodes there.
            if (spark.target.isAlive() && spark.target.level() == cast.level) {
                spark.aim = spark.target.getBoundingBox().getCenter();
            }
            if (spark.age >= travel) arrived.add(spark);
        }
        // Arrivals are removed before they explode, so sparks launched below can be added to the
        // list safely. The new ones start at age 0 on the next tick.
        cast.sparks.removeAll(arrived);

        for (Spark spark : arrived) {
            explode(cast, spark.aim, c.sparkRadius, c.sparkDamage,
                    cast.seed * 131 + cast.sparkCount + spark.age);
            cast.level.playSound(null, spark.aim.x, spark.aim.y, spark.aim.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1f, 0.8f);
            // hopsLeft counts this spark, so 3 means it explodes and then two more hops follow.
            if (spark.hopsLeft > 1) {
                // Arrived sparks stop counting in incoming(), so `exclude`
                // + the load sort give each onward spark the next free spot.
                LivingEntity next = nextTarget(cast, spark.aim, spark.target);
                if (next != null) launchSpark(cast, spark.aim, next, spark.hopsLeft - 1);
            }
        }
    }

    /** Next target near a detonation point — the load-balancing dispatch:
     *  least-incoming-sparks wins, nearest to the blast breaks the tie.
     *  {@code exclude} keeps a spark from picking the target it just hit. */
    private static @Nullable LivingEntity nextTarget(Cast cast, Vec3 from, @Nullable LivingEntity exclude) {
        double range = cfg().hopRange;
        int max = Math.max(1, cfg().maxHitsPerTarget);
        return cast.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, from).inflate(range),
                        e -> e != exclude
                                && ExplosionBlasts.enemy(cast.caster, e)
                                && e.getBoundingBox().getCenter().distanceTo(from) <= range
                                && cast.hits.getOrDefault(e.getUUID(), 0) + cast.incoming(e) < max)
                .stream().min(Comparator.<LivingEntity>comparingDouble(cast::incoming)
                        .thenComparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(from)))
                .orElse(null);
    }

    /** A detonation: blast at {@code at}; mastered, corpses it drops burst
     *  again (queued, so chained bursts run one after another). */
    private static void explode(Cast cast, Vec3 at, double radius, float damage, long seed) {
        NightmareExplosionMagicConfig.ChainReaction c = cfg();
        // Breadth-first: corpse bursts run after the blast that caused them, and a burst can drop
        // further corpses that burst in turn.
        Deque<Burst> queue = new ArrayDeque<>();
        queue.add(new Burst(at, damage, radius, seed));
        while (!queue.isEmpty()) {
            Burst burst = queue.poll();
            List<LivingEntity> hit = ExplosionBlasts.blast(cast.level, cast.caster,
                    burst.at(), burst.radius(), burst.damage(), cast.source,
                    0.35, cast::canHit);
            ExplosionBlasts.blastFx(cast.level, cast.caster, burst.at(), burst.radius(), burst.seed());
            for (LivingEntity e : hit) {
                // Only entities the blast returned are counted, and bomb hits count too. With a
                // ceiling of 1, an enemy hit by the bomb is never chosen for a spark.
                cast.hits.merge(e.getUUID(), 1, Integer::sum);
                // The set add is false for a corpse that already burst this cast, so each corpse
                // bursts at most once.
                if (cast.mastered && !e.isAlive() && cast.burst.add(e.getUUID())) {
                    queue.add(new Burst(e.getBoundingBox().getCenter(), c.corpseDamage, c.corpseRadius,
                            burst.seed() * 17 + e.getId()));
                    ExplosionBlasts.boom(cast.level, e.position(), 1.2f, 1.4f);
                }
            }
        }
    }
}
