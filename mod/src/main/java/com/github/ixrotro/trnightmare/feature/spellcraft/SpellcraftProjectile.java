package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A spell projectile. It moves in raycast segments on the server, strikes living entities along its
 * path, and can home, pierce, bounce off blocks, clash with hostile bolts and be reflected.
 */
public class SpellcraftProjectile extends Projectile {

    /**
     * The look is replaced as a whole tag. rebind copies it before changing it, so set() gets a
     * new tag.
     */
    private static final EntityDataAccessor<CompoundTag> LOOK = SynchedEntityData.defineId(
            SpellcraftProjectile.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Measured in ticks from bornAt. Held or countered ticks push bornAt forward, so that time
     * does not count toward the limit.
     */
    private static final int MAX_LIFE = 200;
    private static final double HOMING_RANGE = 16.0;
    /** Ticks a reflected bolt seeks its chosen target. */
    private static final int SEEK_TICKS = 80;
    /** Per-tick turn rate of a seeking bolt toward its target (0..1). */
    private static final double SEEK_TURN = 0.35;

    private @Nullable SpellContext ctx;
    /** A reflected bolt's chosen target. */
    private @Nullable LivingEntity seek;
    private int seekTicks;
    private int bornAt;
    private net.minecraft.world.phys.Vec3 velocity = net.minecraft.world.phys.Vec3.ZERO;
    private int pierceLeft;
    private int bounceLeft;
    private double travelled;
    /**
     * Each entity is struck at most once per binding; rebind clears the set.
     */
    private final Set<LivingEntity> struck = new HashSet<>();

    public SpellcraftProjectile(EntityType<? extends SpellcraftProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // Movement comes from the raycast in tick(), not from the entity's own physics.
        noPhysics = true;
    }

    /** Fire a bolt from {@code origin} along {@code dir}. */
    public static void spawn(SpellContext ctx, net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 dir) {
        SpellcraftProjectile bolt = new SpellcraftProjectile(NightmareEntityTypes.SPELLCRAFT_PROJECTILE.get(), ctx.level);
        bolt.ctx = ctx;
        bolt.setOwner(ctx.caster);
        // Velocity is added once per tick, so speed is in blocks per tick.
        bolt.velocity = dir.normalize().scale(ctx.spell.speed);
        bolt.pierceLeft = ctx.spell.pierce;
        bolt.bounceLeft = ctx.spell.bounce;
        bolt.setDeltaMovement(bolt.velocity);
        CompoundTag look = ctx.design.lookTag();
        // Scale the size modifier by the tier, so an upgraded spell's bolt grows with its power.
        look.putFloat("size", (0.25f + 0.06f * ctx.design.level) * ctx.spell.size);
        // Each bolt gets its own seed.
        look.putLong("seed", ctx.level.getRandom().nextLong());
        bolt.entityData.set(LOOK, look);
        bolt.setPos(origin);
        ctx.level.addFreshEntity(bolt);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOOK, new CompoundTag());
    }

    public CompoundTag look() {
        return entityData.get(LOOK);
    }

    /**
     * Settles clashes with nearby OFFENSIVE bolts of other, non-friendly casters: the heavier bolt
     * survives with reduced power, an even clash removes both. True when this bolt was removed.
     */
    private boolean clashed(SpellContext mine) {
        if (mine.design.type != SpellType.OFFENSIVE) return false;
        for (SpellcraftProjectile other : level().getEntitiesOfClass(SpellcraftProjectile.class,
                getBoundingBox().inflate(0.6 + 0.35 * mine.spell.size),
                p -> p != this && !p.isRemoved() && p.ctx != null && p.ctx.design.type == SpellType.OFFENSIVE
                        && p.ctx.caster != mine.caster && !mine.friendly(p.ctx.caster))) {
            // This reads ctx, not mine. The loop goes on after a win, so one bolt can clash with
            // several in a tick, and each clash reduces its power further.
            float own = SpellClash.weight(ctx, other.ctx);
            float theirs = SpellClash.weight(other.ctx, ctx);
            net.minecraft.world.phys.Vec3 at = position().lerp(other.position(), 0.5);
            SpellExecutor.send(ctx, 2, at, at, 0.9f + 0.1f * ctx.design.level, 12);
            SpellExecutor.send(other.ctx, 2, at, at, 0.9f + 0.1f * other.ctx.design.level, 12);
            SpellExecutor.sound(ctx, at, 0.7f);
            if (own > theirs) {
                // For example, weights 3 against 1 give withPower(1 - 1/3 ≈ 0.67), and the lighter
                // bolt is removed.
                ctx = ctx.withPower(1f - theirs / own);
                other.discard();
            } else if (theirs > own) {
                other.ctx = other.ctx.withPower(1f - own / theirs);
                discard();
                return true;
            } else {
                other.discard();
                discard();
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        SpellContext current = ctx;
        // The context is not saved, so a bolt loaded from disk has none and is removed on its
        // first server tick.
        if (current == null || !current.caster.isAlive() || current.caster.level() != level()) { discard(); return; }

        // This runs before clashes and travel; a reflected owner rebinds ctx here.
        if (heldInPlace(current)) return;

        // Clashes are checked every other tick.
        if (tickCount % 2 == 0 && clashed(current)) return;
        // Re-read after the clash check, since a won clash replaces ctx with a weaker one.
        SpellContext c = ctx;

        // A reflected bolt seeks its chosen target for a while; otherwise homing steers at a nearby one.
        boolean guided = seek != null && seekTicks > 0 && seek.isAlive() && seek.level() == level();
        if (guided) {
            seekTicks--;
            net.minecraft.world.phys.Vec3 want = seek.getBoundingBox().getCenter().subtract(position());
            if (want.lengthSqr() > 1.0e-6) {
                // Speed never drops below 0.6 while seeking.
                double speed = Math.max(velocity.length(), 0.6);
                velocity = velocity.normalize().lerp(want.normalize(), SEEK_TURN).normalize().scale(speed);
            }
        } else if (c.spell.homing > 0 && tickCount % 2 == 0) {
            steer(c);
        }
        // Gravity builds up in the velocity every tick; it is not a fixed drop.
        if (c.spell.gravity > 0) velocity = velocity.add(0, -c.spell.gravity, 0);

        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 to = from.add(velocity);

        // Stop the segment at the first solid block.
        net.minecraft.world.phys.BlockHitResult block = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = block.getType() != HitResult.Type.MISS;
        if (blocked) to = block.getLocation();

        net.minecraft.world.phys.Vec3 end = to;
        double reach = 0.35 * c.spell.size;
        // The box is widened by the size reach, and each candidate is tested exactly below.
        net.minecraft.world.phys.AABB sweep = new net.minecraft.world.phys.AABB(from, end).inflate(0.45 + reach);
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class, sweep, e -> canStrike(c, e));
        // Targets are taken nearest first, so pierce is used up in travel order.
        candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        for (LivingEntity target : candidates) {
            // This skips targets the segment does not cross unless the start is already inside
            // them, and skips targets already struck.
            if (target.getBoundingBox().inflate(reach).clip(from, end).isEmpty()
                    && !target.getBoundingBox().inflate(reach).contains(from) || struck.contains(target)) continue;
            // A harmful bolt reaching a target with an active counter halts here this tick.
            if (SpellCounters.harmful(c, target) && SpellCounters.active(target) != null) {
                // The bolt is re-asserted in place and its lifetime paused, so it waits on the
                // counter without expiring.
                setDeltaMovement(velocity);
                bornAt++;
                return;
            }
            SpellExecutor.strike(c, target, struck);
            // Pierce 0 ends at the first hit, and pierce 2 ends at the third.
            if (pierceLeft-- <= 0) { finish(c, target.getBoundingBox().getCenter()); return; }
        }

        // This counts only the clipped length, so a segment stopped by a block adds less.
        travelled += from.distanceTo(end);
        if (blocked && bounceLeft > 0) {
            // Ricochet off the surface: reflect the travel direction about the face normal and fly on.
            bounceLeft--;
            net.minecraft.world.phys.Vec3 normal = net.minecraft.world.phys.Vec3.atLowerCornerOf(block.getDirection().getNormal());
            // Mirror the velocity about the face as v - 2(v·n)n. For example, (1,-1,0) off a floor
            // (0,1,0) becomes (1,1,0).
            velocity = velocity.subtract(normal.scale(2.0 * velocity.dot(normal)));
            // The bolt is lifted 0.1 off the face so the next clip does not start inside the
            // block.
            net.minecraft.world.phys.Vec3 at = end.add(normal.scale(0.1));
            setPos(at);
            setDeltaMovement(velocity);
            SpellExecutor.ricochet(c, at);
            return;
        }
        setPos(end);
        setDeltaMovement(velocity);
        // The end effect is pulled back 0.3 along the travel so it happens outside the block.
        if (blocked) { finish(c, end.subtract(velocity.normalize().scale(0.3))); return; }
        if (travelled >= c.spell.range || tickCount - bornAt > MAX_LIFE) finish(c, position());
    }

    /**
     * Hands the bolt to a living owner other than its caster, and keeps it in place while it has no
     * external motion. True when held this tick (skip the rest of travel); otherwise a changed motion
     * becomes the bolt's velocity.
     */
    private boolean heldInPlace(SpellContext c) {
        // A living owner other than the caster means something else has set the owner, so the bolt
        // is rebound to them. The multiplier defaults to 1 when the key is absent.
        if (getOwner() instanceof LivingEntity owner && owner != c.caster && owner.isAlive()) {
            float mult = getPersistentData().contains("trnightmare.balin_reflect_mult")
                    ? getPersistentData().getFloat("trnightmare.balin_reflect_mult") : 1f;
            if (c.reflections >= 3) {
                // A bolt reflected three times is spent.
                discard();
                return true;
            }
            rebind(c.reflected(owner, mult));
            seek = null;
            seekTicks = 0;
        }
        net.minecraft.world.phys.Vec3 external = getDeltaMovement();
        // Zero outside motion means the bolt is held. Its own velocity is put back, and lifetime
        // is paused while it waits.
        if (external.lengthSqr() < 1.0e-8) { // held, not released
            if (velocity.lengthSqr() > 1.0e-8) { setDeltaMovement(velocity); bornAt++; }
            return true;
        }
        if (external.distanceToSqr(velocity) > 1.0e-6) {
            // An outside push becomes the new velocity, at no less than 0.6 per tick.
            velocity = external.normalize().scale(Math.max(external.length(), 0.6));
        }
        return false;
    }

    /**
     * Bind the bolt to a new context: owner, struck set, travel, lifetime, pierce and bounce are reset,
     * and the look is marked as reflected.
     */
    private void rebind(SpellContext next) {
        ctx = next;
        setOwner(next.caster);
        struck.clear();
        travelled = 0;
        // A new binding gets a full MAX_LIFE and full range.
        bornAt = tickCount;
        pierceLeft = next.spell.pierce;
        bounceLeft = next.spell.bounce;
        CompoundTag look = look().copy();
        look.putBoolean("reflected", true);
        entityData.set(LOOK, look);
    }

    /**
     * Reflect the bolt for {@code reflector}: it is rebound to them and sent toward {@code target}
     * (seeking it for a while), or along {@code fallback} or their look when there is no target.
     * False when the bolt has no context or has been reflected three times.
     */
    public boolean reflect(LivingEntity reflector, float multiplier, @Nullable LivingEntity target,
            net.minecraft.world.phys.Vec3 fallback) {
        SpellContext c = ctx;
        if (c == null) return false;
        // A bolt reflected three times is spent.
        if (c.reflections >= 3) { discard(); return false; }
        rebind(c.reflected(reflector, multiplier));
        seek = target;
        seekTicks = target != null ? SEEK_TICKS : 0;
        net.minecraft.world.phys.Vec3 dir = target != null
                ? target.getBoundingBox().getCenter().subtract(position()) : fallback;
        // With no usable direction it falls back to fallback, then to the reflector's look.
        if (dir.lengthSqr() < 1.0e-6) dir = fallback.lengthSqr() < 1.0e-6 ? reflector.getLookAngle() : fallback;
        // A reflected bolt travels at least 1.6 blocks per tick.
        velocity = dir.normalize().scale(Math.max(ctx.spell.speed, 1.6f));
        setDeltaMovement(velocity);
        return true;
    }

    private boolean canStrike(SpellContext c, LivingEntity entity) {
        return !struck.contains(entity) && SpellExecutor.affects(c, entity);
    }

    /** Homing: bend the flight direction a step toward the nearest in-front target. */
    private void steer(SpellContext c) {
        net.minecraft.world.phys.Vec3 pos = position();
        net.minecraft.world.phys.Vec3 heading = velocity.normalize();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(HOMING_RANGE),
                entity -> canStrike(c, entity))) {
            net.minecraft.world.phys.Vec3 to = e.getBoundingBox().getCenter().subtract(pos);
            double dist = to.length();
            // Targets almost at the bolt are skipped, as are targets more than about 78° off the
            // heading (cos < 0.2).
            if (dist < 1.0e-3 || to.normalize().dot(heading) < 0.2) continue;
            if (dist < bestScore) { bestScore = dist; best = e; }
        }
        if (best == null) return;
        net.minecraft.world.phys.Vec3 want = best.getBoundingBox().getCenter().subtract(pos).normalize();
        // homing is the lerp fraction per step: 0 keeps the heading and 1 turns straight at the
        // target. The speed is reset to the spell's speed.
        velocity = heading.lerp(want, c.spell.homing).normalize().scale(c.spell.speed);
    }

    private void finish(SpellContext c, net.minecraft.world.phys.Vec3 at) {
        SpellExecutor.projectileEnd(c, at);
        discard();
    }

    /**
     * Nothing is saved or loaded, so ctx is null after a reload.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
