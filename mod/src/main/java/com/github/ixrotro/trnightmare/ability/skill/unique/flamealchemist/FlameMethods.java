/*
 * Runs the server side of the flame skill casts and keeps the state for its timed effects. Each
 * cast method takes a cast context and applies its damage, ground fire, client effect packets and
 * sounds at once. Lasting effects are stored in two places: a Zone added to the shared list, or a
 * per-player Mark for a delayed detonation. tick(server) must be called every server tick. It
 * explodes due marks, ticks each live zone with its age, then removes expired or invalid zones and
 * calls their finish hook. All damage goes through burn, which splits it into magic with a
 * configured fire share.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FlameMethods {
    private FlameMethods() { }

    /**
     * A timed effect bound to its caster. Owner, level, start and end ticks, fire damage source,
     * power and tint are all captured once at construction. tick receives the age in ticks since
     * start. valid decides whether the zone should be removed early. finish runs once, after the
     * zone is taken out of the list.
     */
    private static abstract class Zone {
        final ServerPlayer owner;
        final ServerLevel level;
        final long start;
        final long end;
        final DamageSource source;
        final double power;
        final int tint;

        Zone(FlameCasting.Ctx ctx, int ticks) {
            this.owner = ctx.player();
            this.level = ctx.level();
            this.start = ctx.level().getGameTime();
            // end is always at least one tick past start, so a zero or negative duration still
            // gives a one-tick zone (ticks 0 gives end = start + 1).
            this.end = start + Math.max(1, ticks);
            this.source = fireSource(ctx);
            this.power = ctx.power();
            this.tint = ctx.tint();
        }

        /**
         * A zone also ends when its owner is removed, dies or changes dimension. The runtime loop
         * drops it once now >= end as well, so tick only sees ages below end - start.
         */
        boolean valid(long now) {
            return now <= end && !owner.isRemoved() && owner.isAlive() && owner.level() == level;
        }

        abstract void tick(long age);

        void finish() { }
    }

    /**
     * A pending detonation. It stores the cast's power, area and duration multipliers, so the
     * explosion scales by the cast-time values while its base radius and damage are read from
     * config when it goes off.
     */
    private record Mark(ServerPlayer owner, ServerLevel level, Vec3 point, long end,
                        DamageSource source, double power, double area, double duration, int tint) {
    }

    /**
     * Holds active zones of every player. They are added by cast methods and removed only by tick,
     * clear and clearAll.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * Holds one mark per player UUID. A new detonation cast replaces the old mark without
     * exploding it.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    /**
     * Fire-element damage source built from the cast's skill, skill instance and player. It is
     * used by every fire effect here except the suffocation in oxygen.
     */
    public static DamageSource fireSource(FlameCasting.Ctx ctx) {
        return ctx.skill().createSource(ctx.instance(), ctx.player(), TensuraDamageTypes.FIRE_ELEMENTAL, 0);
    }

    /**
     * Clamps the configured fire element share into [0, 1], so 1.5 becomes 1.0 and -0.2 becomes
     * 0.0.
     */
    private static float share() {
        return (float) Mth.clamp(FlameAlchemistConfig.get().fireElementShare, 0.0, 1.0);
    }

    /**
     * Converts seconds to game ticks at 20 per second, rounded, with a floor of one tick: 2.5 s
     * gives 50, and 0.01 s rounds to 0 and becomes 1.
     */
    private static int ticks(double seconds) {
        return Math.max(1, (int) Math.round(seconds * 20.0));
    }

    /** Burn hit: Magic with a fire element share, plus optional ignition. */
    public static void burn(LivingEntity target, DamageSource source, float amount, int igniteSeconds) {
        // Zero or negative amounts and dead targets are skipped, so a zero-power cast does
        // nothing. Ignition is skipped along with the damage.
        if (amount <= 0.0F || !target.isAlive()) {
            return;
        }
        SplitMagicDamage.hurt(target, source, amount, share(), true);
        // Ignition needs a positive number of seconds and is skipped for fire-immune targets,
        // while the split damage above still lands.
        if (igniteSeconds > 0 && !target.fireImmune()) {
            target.igniteForSeconds(igniteSeconds);
        }
    }

    /**
     * Every damaging effect picks its victims through this filter, so all of them share the one
     * target rule from ElectromasterWorld.valid for the owner.
     */
    private static List<LivingEntity> enemies(ServerLevel level, ServerPlayer owner, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> ElectromasterWorld.valid(owner, e));
    }

    private static List<LivingEntity> sphere(ServerLevel level, ServerPlayer owner, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The search box is padded by radius + 2 so that large entities whose body reaches into
        // the sphere are candidates. ExplosionBlasts.inside then makes the actual test.
        for (LivingEntity e : enemies(level, owner, new AABB(center, center).inflate(radius + 2.0))) {
            if (ExplosionBlasts.inside(e, center, radius)) out.add(e);
        }
        return out;
    }

    /**
     * Horizontal distance with Y ignored. Wall, ring, pillar and storm use it so targets at any
     * height inside their vertical box count.
     */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void launch(LivingEntity target, double up) {
        // Entities tagged NO_FORCED_MOVE are left unmoved.
        if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) return;
        Vec3 v = target.getDeltaMovement();
        // Raises vertical speed to at least up and never slows a target already rising faster.
        // hurtMarked makes the server send the new motion to clients.
        target.setDeltaMovement(v.x, Math.max(v.y, up), v.z);
        target.hurtMarked = true;
    }

    /** Ignites a disc of ground at ground level. */
    private static void scorch(FlameTerrain.Batch batch, Vec3 ground, double radius, RandomSource random, double density) {
        // Walks the square of side 2r+1 around the ground cell and keeps cells inside the circle.
        // For radius 2.4, r is 3, so 7x7 cells are tested: offset (2,1) gives 5 <= 5.76 and is
        // kept, while (2,2) gives 8 and is skipped.
        int r = Mth.ceil(radius);
        int gx = Mth.floor(ground.x);
        int gy = Mth.floor(ground.y);
        int gz = Mth.floor(ground.z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                // Stops the whole disc as soon as the batch reports full, so any cells after that
                // are never lit.
                if (batch.full()) return;
                // Below density 1 each cell is lit at random; density 0.75 lights about three in
                // four.
                if (density < 1.0 && random.nextDouble() > density) continue;
                batch.ignite(new BlockPos(gx + dx, gy, gz + dz), 3, 4);
            }
        }
    }

    // -- Instants -------------------------------------------------------

    /** Flame Snap. */
    public static boolean snapFlame(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 center = ctx.aim().point();
        // Radius scales with the area multiplier and damage with power. For example, snapRadius 3
        // with area 1.5 gives a 4.5-block sphere.
        double radius = cfg.snapRadius * ctx.area();
        float damage = (float) (cfg.snapDamage * ctx.power());
        DamageSource source = fireSource(ctx);
        for (LivingEntity target : sphere(level, ctx.player(), center, radius)) {
            burn(target, source, damage, 4);
            ExplosionBlasts.push(target, center, 0.35);
        }
        // Ground fire is only placed when the aimed point lies within radius + 1.5 of the ground
        // beneath it, so a burst high in the air does not set fire far below.
        if (center.distanceTo(ctx.aim().ground()) < radius + 1.5) {
            FlameTerrain.Batch batch = new FlameTerrain.Batch(level, ctx.player(),
                    ticks(cfg.snapFireSeconds * ctx.duration()), 0);
            // The scorched disc is 60% of the blast radius, at 75% density.
            scorch(batch, ctx.aim().ground(), radius * 0.6, level.getRandom(), 0.75);
        }
        FlameAlchemyFxPacket.send(level, ctx.player().getId(), 3, center, ctx.aim().look(),
                (float) radius, 22, ctx.tint(), 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.75F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    /** Flame Lance. */
    public static boolean flameLance(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        ServerPlayer player = ctx.player();
        // The beam starts at the hand and runs along the look vector for lanceLength times area.
        // The wall check below traces from the eye instead.
        Vec3 from = FlameCasting.hand(player);
        Vec3 dir = ctx.aim().look();
        Vec3 end = from.add(dir.scale(cfg.lanceLength * ctx.area()));

        // Stop the beam at the first wall.
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // When a block is hit, the beam end is pulled back to the hit point, which shortens both
        // the damage segment and the fire line.
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();

        double width = cfg.lanceWidth;
        float damage = (float) (cfg.lanceDamage * ctx.power());
        DamageSource source = fireSource(ctx);
        // A coarse box around the segment finds candidates. A target is hit when its box, grown by
        // half the lance width, crosses the segment or already contains the start point, which
        // covers targets right at the hand.
        for (LivingEntity target : enemies(level, player, new AABB(from, end).inflate(width + 1.0))) {
            if (target.getBoundingBox().inflate(width * 0.5).clip(from, end).isPresent()
                    || target.getBoundingBox().inflate(width * 0.5).contains(from)) {
                burn(target, source, damage, 5);
            }
        }

        FlameTerrain.Batch batch = new FlameTerrain.Batch(level, player,
                ticks(cfg.lanceFireSeconds * ctx.duration()), 0);
        double len = from.distanceTo(end);
        // Fire is placed one block apart along the look direction, from 1.5 blocks out up to the
        // beam length.
        for (double d = 1.5; d <= len; d += 1.0) {
            Vec3 p = from.add(dir.scale(d));
            batch.ignite(BlockPos.containing(p.x, p.y, p.z), 0, 4);
        }

        FlameAlchemyFxPacket.send(level, player.getId(), 4, from, end, (float) width, 18, ctx.tint(), 0);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.3F, 0.6F);
        return true;
    }

    // -- Timed effects --------------------------------------------------

    /**
     * Burning Point: requires a target. After the delay the foe burns and bursts,
     * with the hit bypassing dodge.
     */
    public static boolean burningPoint(FlameCasting.Ctx ctx) {
        LivingEntity target = ctx.aim().entity();
        // Returns false when no entity is aimed at, and nothing is scheduled.
        if (target == null) return false;
        FlameAlchemistConfig cfg = ctx.cfg();
        int delay = Math.max(1, cfg.burningDelayTicks);
        DamageSource pointSource = fireSource(ctx);
        // The dodge bypass is only set when the source is a TensuraDamageSource; otherwise the
        // burst uses the plain fire source.
        if (pointSource instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
        float damage = (float) (cfg.burningDamage * ctx.power());

        FlameAlchemyFxPacket.send(ctx.level(), ctx.player().getId(), 12,
                target.getBoundingBox().getCenter(), Vec3.ZERO,
                Math.max(0.6F, target.getBbHeight() * 0.6F), delay, ctx.tint(), target.getId());
        final int tint = ctx.tint();
        // This zone does nothing per tick and all its work is in finish. Its validity follows the
        // target rather than the owner, so the burst still happens if the caster dies. Removal for
        // any reason calls finish, which is why finish checks again that the delay has really
        // elapsed and the target is alive in the same level.
        ZONES.add(new Zone(ctx, delay) {
            @Override void tick(long age) { }
            @Override boolean valid(long now) { return now <= end && target.isAlive() && target.level() == level; }
            @Override void finish() {
                if (!target.isAlive() || target.level() != level || level.getGameTime() < end) return;
                burn(target, pointSource, damage, 6);
                Vec3 at = target.getBoundingBox().getCenter();
                FlameAlchemyFxPacket.send(level, owner.getId(), 3, at, Vec3.ZERO,
                        Math.max(1.0F, target.getBbHeight() * 0.75F), 22, tint, 0);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.2F);
            }
        });
        return true;
    }

    /** Fire Wall. */
    public static boolean fireWall(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 center = ctx.aim().ground();
        Vec3 flat = ctx.aim().flat();
        // Rotates the horizontal facing by 90 degrees: facing (1,0,0) gives side (0,0,1), so the
        // wall runs across the caster's line of sight.
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x); // perpendicular to facing, horizontal
        // Half the wall length, at least 0.5. For wallWidth 8 and area 1, half is 4, and a and b
        // sit 4 blocks either side of the aimed ground.
        double half = Math.max(1.0, cfg.wallWidth * ctx.area()) * 0.5;
        Vec3 a = center.add(side.scale(-half));
        Vec3 b = center.add(side.scale(half));
        int life = ticks(cfg.wallSeconds * ctx.duration());

        FlameTerrain.Batch batch = new FlameTerrain.Batch(level, ctx.player(), life, 0);
        // Lights one point per block along the wall. With half 4 that is s = -3.5 to 3.5, eight
        // points.
        for (double s = -half + 0.5; s <= half; s += 1.0) {
            batch.ignite(center.add(side.scale(s)), 2, 3);
        }

        double height = cfg.wallHeight;
        // Half the damage per second, applied every 10 ticks, gives wallDps times power per second
        // in total.
        float tick = (float) (cfg.wallDps * ctx.power() * 0.5); // applied every 10 ticks below
        ZONES.add(new Zone(ctx, life) {
            @Override void tick(long age) {
                if (age % 10 != 0) return;
                // The box spans the wall segment, padded 1.2 horizontally, reaching wallHeight up
                // and starting half a block below the endpoints.
                AABB box = new AABB(a, b).inflate(1.2, 0.0, 1.2).expandTowards(0.0, height, 0.0).move(0.0, -0.5, 0.0);
                Vec3 seg = b.subtract(a);
                double len2 = Math.max(1.0e-6, seg.lengthSqr());
                for (LivingEntity target : enemies(level, owner, box)) {
                    Vec3 p = target.position();
                    // Projects the target onto segment a-b, clamping t to [0, 1] to get the
                    // nearest wall point. A target beyond b gets t = 1, so it is measured to b.
                    double t = net.minecraft.util.Mth.clamp(p.subtract(a).dot(seg) / len2, 0.0, 1.0);
                    Vec3 near = a.add(seg.scale(t));
                    // Hits targets whose horizontal distance to the wall is at most 0.9 plus half
                    // their width.
                    if (flatDist(p, near) <= 0.9 + target.getBbWidth() * 0.5) {
                        burn(target, source, tick, 3);
                    }
                }
            }
        });

        FlameAlchemyFxPacket.send(level, ctx.player().getId(), 6, a, b, (float) height, life, ctx.tint(), 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.5F);
        return true;
    }

    /** Flame Ring. */
    public static boolean flameRing(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        // The ring is centered on the caster's position at cast time and does not follow later
        // movement.
        Vec3 center = ctx.player().position();
        double radius = cfg.ringRadius * ctx.area();
        int life = ticks(cfg.ringSeconds * ctx.duration());

        FlameTerrain.Batch batch = new FlameTerrain.Batch(level, ctx.player(), life, 0);
        // Uses about 1.25 points per block of circumference, at least 12. Radius 6 gives
        // ceil(47.1) = 48 points.
        int points = Math.max(12, Mth.ceil(Mth.TWO_PI * radius * 1.25));
        // Packed block positions stop neighbouring angles that round into the same block from
        // being lit twice.
        Set<Long> done = new HashSet<>();
        for (int i = 0; i < points; i++) {
            double ang = Mth.TWO_PI * i / points;
            BlockPos pos = BlockPos.containing(center.x + Math.cos(ang) * radius,
                    center.y, center.z + Math.sin(ang) * radius);
            if (done.add(pos.asLong())) batch.ignite(pos, 2, 3);
        }

        // A quarter of the damage per second every 5 ticks, four pulses a second, sums to ringDps
        // times power.
        float tick = (float) (cfg.ringDps * ctx.power() * 0.25); // below every 5 ticks
        double push = cfg.ringPush;
        ZONES.add(new Zone(ctx, life) {
            @Override void tick(long age) {
                if (age % 5 != 0) return;
                for (LivingEntity target : enemies(level, owner,
                        new AABB(center, center).inflate(radius + 2.0, 4.0, radius + 2.0))) {
                    double d = flatDist(target.position(), center);
                    if (d > radius + 1.5) continue;
                    // Only targets in a band around the ring line burn. Everyone within radius +
                    // 1.5 is pushed, with full strength inside the ring and 60% outside. With
                    // radius 6 and push 1, a target at d = 4 is pushed 1.0 but not burned (2 > 1.3
                    // + half width), while one at d = 6.8 burns and gets 0.6.
                    if (Math.abs(d - radius) <= 1.3 + target.getBbWidth() * 0.5) burn(target, source, tick, 3);
                    ExplosionBlasts.push(target, center, d < radius ? push : push * 0.6);
                }
            }
        });

        FlameAlchemyFxPacket.send(level, ctx.player().getId(), 7, center, Vec3.ZERO, (float) radius, life, ctx.tint(), 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** Detonation. */
    public static boolean detonation(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 point = ctx.aim().point();
        // The fuse comes straight from config seconds and is not scaled by the duration
        // multiplier.
        int fuse = ticks(cfg.detonationFuseSeconds);

        MARKS.put(ctx.player().getUUID(), new Mark(ctx.player(), level, point, level.getGameTime() + fuse,
                fireSource(ctx), ctx.power(), ctx.area(), ctx.duration(), ctx.tint()));

        FlameAlchemyFxPacket.send(level, ctx.player().getId(), 5, point, Vec3.ZERO, 1.0F, fuse, ctx.tint(), 0);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    public static boolean hasMark(Player player) {
        Mark mark = MARKS.get(player.getUUID());
        // A mark only counts while the player is in the mark's level.
        return mark != null && mark.level() == player.level();
    }

    /** Early detonation: removes the player's mark and explodes it right away. */
    public static void detonateMark(Player player) {
        // The mark is removed before exploding, so tick can never explode it a second time.
        Mark mark = MARKS.remove(player.getUUID());
        if (mark != null) explode(mark);
    }

    private static void explode(Mark mark) {
        // Base radius, damage and fire seconds are read from config now; the area, power and
        // duration multipliers come from the mark.
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        ServerLevel level = mark.level();
        Vec3 center = mark.point();
        double radius = cfg.detonationRadius * mark.area();
        float damage = (float) (cfg.detonationDamage * mark.power());

        for (LivingEntity target : sphere(level, mark.owner(), center, radius)) {
            burn(target, mark.source(), damage, 5);
            ExplosionBlasts.push(target, center, 1.2);
        }

        // Ground fire is skipped once the owner is removed, because the fire batch is tied to the
        // owner. The damage above still applies.
        if (!mark.owner().isRemoved()) {
            Vec3 ground = FlameCasting.groundUnder(level, center);
            // As with snapFlame, ground fire is only placed when the ground under the mark is
            // within radius + 1. Its lifetime reuses snapFireSeconds.
            if (center.distanceTo(ground) < radius + 1.0) {
                FlameTerrain.Batch batch = new FlameTerrain.Batch(level, mark.owner(),
                        ticks(cfg.snapFireSeconds * mark.duration()), 0);
                scorch(batch, ground, radius * 0.5, level.getRandom(), 0.6);
            }
        }

        FlameAlchemyFxPacket.send(level, mark.owner().getId(), 13, center, Vec3.ZERO, 0, 0, 0, 5);
        FlameAlchemyFxPacket.send(level, mark.owner().getId(), 3, center, Vec3.ZERO,
                (float) radius, 26, mark.tint(), 1);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6F, 0.9F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /**
     * Oxygen Reversal: targets only. Drains the target's air, damages it every second while
     * choked, and applies Magic Interference (or Silence when configured) plus optional slowness.
     */
    public static boolean oxygen(FlameCasting.Ctx ctx) {
        LivingEntity target = ctx.aim().entity();
        // Returns false without an aimed entity.
        if (target == null) return false;
        FlameAlchemistConfig cfg = ctx.cfg();
        int life = ticks(cfg.oxygenSeconds * ctx.duration());
        DamageSource suffocate = ctx.skill().createSource(ctx.instance(), ctx.player(),
                TensuraDamageTypes.SUFFOCATE, 0);
        float tick = (float) (cfg.oxygenDps * ctx.power());

        // Silence replaces Magic Interference when configured. The effect lasts exactly as long as
        // the zone.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                cfg.oxygenSilence ? TensuraMobEffects.SILENCE : TensuraMobEffects.MAGIC_INTERFERENCE),
                life, 0, false, true, true), ctx.player());
        // A negative slowness setting turns slowness off; zero or more is used as the amplifier.
        if (cfg.oxygenSlowness >= 0) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, life,
                    cfg.oxygenSlowness, false, false, true), ctx.player());
        }

        ZONES.add(new Zone(ctx, life) {
            // Ends early if the target dies or changes level, as well as on the usual owner
            // checks.
            @Override boolean valid(long now) { return super.valid(now) && target.isAlive() && target.level() == level; }
            @Override void tick(long age) {
                target.setSprinting(false);
                // Each tick sprinting is cancelled and air drops by 9, floored at 0. A full
                // vanilla air supply of 300 runs out in 34 ticks.
                target.setAirSupply(Math.max(0, target.getAirSupply() - 9));
                // Damage comes every 20 ticks after the first, whatever the remaining air.
                // Resetting invulnerableTime first keeps the hurt cooldown from absorbing these
                // hits.
                if (age > 0 && age % 20 == 0) {
                    target.invulnerableTime = 0;
                    target.hurt(suffocate, tick);
                }
            }
        });

        FlameAlchemyFxPacket.send(ctx.level(), ctx.player().getId(), 10, target.getBoundingBox().getCenter(),
                Vec3.ZERO, Math.max(0.8F, target.getBbHeight() * 0.7F), life, 0, target.getId());
        ctx.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 1.6F);
        return true;
    }

    // -- Lasting ZONES --------------------------------------------------

    /** Flame Shield. */
    public static boolean shield(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        int life = ticks(cfg.shieldSeconds * ctx.duration());
        double range = cfg.shieldRange;
        // The arc is clamped to 10..360 degrees and stored as the cosine of its half angle. 120
        // gives cos 60 = 0.5, and 360 gives -1, which accepts every direction.
        double cos = Math.cos(Math.toRadians(Mth.clamp(cfg.shieldArcDegrees, 10.0, 360.0) * 0.5));

        final int tint = ctx.tint();
        ZONES.add(new Zone(ctx, life) {
            @Override void tick(long age) {
                // The eye position and look direction are read every tick, so the shield turns
                // with the player.
                Vec3 eye = owner.getEyePosition();
                Vec3 look = owner.getViewVector(1.0F);
                for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                        owner.getBoundingBox().inflate(range),
                        p -> p.isAlive())) {
                    Entity shooter = projectile.getOwner();
                    // The owner's own projectiles pass, and so do projectiles from living shooters
                    // the target rule rejects. Projectiles with no shooter or a non-living one are
                    // blocked.
                    if (shooter == owner) continue;
                    if (shooter instanceof LivingEntity living && !ElectromasterWorld.valid(owner, living)) continue;
                    Vec3 to = projectile.position().subtract(eye);
                    double dist = to.length();
                    // The search box is a cube. This distance check narrows it to a sphere around
                    // the eye.
                    if (dist > range) continue;
                    // A projectile almost at the eye is not normalized and is always blocked.
                    // Others must lie within the arc around the look direction.
                    if (dist > 0.001 && to.scale(1.0 / dist).dot(look) < cos) continue;
                    Vec3 at = projectile.position();
                    projectile.discard();
                    FlameAlchemyFxPacket.send(level, owner.getId(), 3, at, Vec3.ZERO, 1.0F, 22, tint, 0);
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                            SoundSource.PLAYERS, 1.0F, 1.2F);
                }
            }
        });

        FlameAlchemyFxPacket.send(ctx.level(), ctx.player().getId(), 11, ctx.player().getEyePosition(),
                ctx.aim().look(), (float) range, life, ctx.tint(), 0);
        ctx.level().playSound(null, ctx.player().getX(), ctx.player().getY(), ctx.player().getZ(),
                SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.4F);
        return true;
    }

    // -- Grand ----------------------------------------------------------

    /** Pillar of Fire Explosion: a column on the reticle that detonates after the delay. */
    public static boolean pillar(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 base = ctx.aim().ground();
        double radius = cfg.pillarRadius * ctx.area();
        double height = cfg.pillarHeight;
        // The delay is at least one tick. The client effect is sent now and lasts 36 ticks beyond
        // it.
        int delay = Math.max(1, cfg.pillarDelayTicks);
        float damage = (float) (cfg.pillarDamage * ctx.power());
        int fire = ticks(cfg.pillarFireSeconds * ctx.duration());
        ServerPlayer owner = ctx.player();

        FlameAlchemyFxPacket.send(level, owner.getId(), 9, base, new Vec3(0.0, height, 0.0),
                (float) radius, delay + 36, ctx.tint(), delay);
        level.playSound(null, base.x, base.y, base.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.4F, 0.5F);

        ZONES.add(new Zone(ctx, delay) {
            @Override void tick(long age) { }
            // Unlike the default, the owner only has to stay present and in this level, not alive.
            @Override boolean valid(long now) { return now <= end && !owner.isRemoved() && owner.level() == level; }
            @Override void finish() {
                // finish also runs when the zone is dropped early, so the blast only happens once
                // end has been reached.
                if (level.getGameTime() < end) return;
                // The column box runs from one block below the base up to pillarHeight, padded one
                // block beyond the radius.
                AABB box = new AABB(base.x - radius - 1.0, base.y - 1.0, base.z - radius - 1.0,
                        base.x + radius + 1.0, base.y + height, base.z + radius + 1.0);
                for (LivingEntity target : enemies(level, owner, box)) {
                    // Targets inside the box are also kept only within the radius horizontally,
                    // plus half their width. Each one is burned for 8 seconds and launched upward.
                    if (flatDist(target.position(), base) > radius + target.getBbWidth() * 0.5) continue;
                    burn(target, source, damage, 8);
                    launch(target, 1.1);
                }
                FlameTerrain.Batch batch = new FlameTerrain.Batch(level, owner, fire, 0);
                // The outer fire ring uses at least 10 points at about 1.25 per block of
                // circumference. A sparser inner disc at 70% radius and 50% density follows.
                int points = Math.max(10, Mth.ceil(Mth.TWO_PI * radius * 1.25));
                for (int i = 0; i < points; i++) {
                    double ang = Mth.TWO_PI * i / points;
                    batch.ignite(BlockPos.containing(base.x + Math.cos(ang) * radius, base.y,
                            base.z + Math.sin(ang) * radius), 2, 3);
                }
                scorch(batch, base, radius * 0.7, level.getRandom(), 0.5);
                level.playSound(null, base.x, base.y, base.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 1.8F, 0.7F);
                level.playSound(null, base.x, base.y, base.z, SoundEvents.BLAZE_SHOOT,
                        SoundSource.PLAYERS, 1.6F, 0.4F);
            }
        });
        return true;
    }

    /** Air Fuel Explosion. */
    public static boolean storm(FlameCasting.Ctx ctx) {
        FlameAlchemistConfig cfg = ctx.cfg();
        ServerLevel level = ctx.level();
        Vec3 center = ctx.aim().ground();
        double radius = cfg.stormRadius * ctx.area();
        int life = ticks(cfg.stormSeconds * ctx.duration());

        // The fire lasts 20 ticks longer than the damage zone. Its last argument is the configured
        // stormFireMax, floored at 0.
        FlameTerrain.Batch batch = new FlameTerrain.Batch(level, ctx.player(), life + 20, Math.max(0, cfg.stormFireMax));
        scorch(batch, center, radius, level.getRandom(),
                Mth.clamp(cfg.stormFireDensity, 0.0, 1.0));

        // Half the damage per second every 10 ticks, twice a second, sums to stormDps times power.
        float tick = (float) (cfg.stormDps * ctx.power() * 0.5); // below every 10 ticks
        ZONES.add(new Zone(ctx, life) {
            @Override void tick(long age) {
                if (age % 10 != 0) return;
                // A square box from 4 below to 12 above the center. The flat distance check then
                // makes it a cylinder.
                AABB box = new AABB(center.x - radius, center.y - 4.0, center.z - radius,
                        center.x + radius, center.y + 12.0, center.z + radius);
                for (LivingEntity target : enemies(level, owner, box)) {
                    if (flatDist(target.position(), center) <= radius) burn(target, source, tick, 4);
                }
                // The ambient sound plays every 20 ticks, on every other damage pulse.
                if (age % 20 == 0) {
                    level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_BURN,
                            SoundSource.PLAYERS, 1.6F, 0.5F);
                }
            }
        });

        FlameAlchemyFxPacket.send(level, ctx.player().getId(), 8, center, Vec3.ZERO,
                (float) radius, life, ctx.tint(), 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F, 0.6F);
        return true;
    }

    // -- Runtime ---------------------------------------------------------

    public static void tick(MinecraftServer server) {
        if (!MARKS.isEmpty()) {
            List<Mark> due = new ArrayList<>();
            // Marks whose owner is removed or whose level belongs to another server are dropped
            // without exploding. Due marks are collected, and they explode only after removeIf
            // ends, outside the map iteration.
            MARKS.entrySet().removeIf(e -> {
                Mark mark = e.getValue();
                if (mark.owner().isRemoved() || mark.level().getServer() != server) return true;
                if (mark.level().getGameTime() >= mark.end()) {
                    due.add(mark);
                    return true;
                }
                return false;
            });
            for (Mark mark : due) safe(() -> explode(mark));
        }
        if (ZONES.isEmpty()) return;
        List<Zone> done = new ArrayList<>();
        // Iterates a snapshot of the list and removes afterwards, so ZONES is not changed during
        // the loop.
        for (Zone zone : List.copyOf(ZONES)) {
            // Zones from another server are removed, and their finish still runs.
            if (zone.level.getServer() != server) {
                done.add(zone);
                continue;
            }
            long now = zone.level.getGameTime();
            if (!zone.valid(now) || now >= zone.end) {
                done.add(zone);
                continue;
            }
            // age counts ticks since the cast. safe keeps one failing zone from stopping the rest.
            safe(() -> zone.tick(now - zone.start));
        }
        // finish runs for every removed zone, expired or invalid, so each override has to check
        // for itself whether its time really came.
        for (Zone zone : done) {
            ZONES.remove(zone);
            safe(zone::finish);
        }
    }

    /**
     * Catches and logs only RuntimeException. Other errors still propagate.
     */
    private static void safe(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ex) {
            TRNightmare.LOGGER.warn("Flame Alchemist task failed", ex);
        }
    }

    /**
     * Drops the player's mark and zones without calling finish, so pending bursts and pillars
     * never go off.
     */
    public static void clear(UUID owner) {
        MARKS.remove(owner);
        ZONES.removeIf(zone -> zone.owner.getUUID().equals(owner));
    }

    /**
     * Empties both stores, again without calling any finish.
     */
    public static void clearAll() {
        MARKS.clear();
        ZONES.clear();
    }
}
