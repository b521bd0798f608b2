package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Command resolution for Golemancy constructs: {@link #lookedAtConstruct} picks the construct
 * you're aiming at, {@link #lookedAtGround} picks your ground point, and {@link #issue} applies a
 * mode to a set of constructs.
 */
public final class GolemCommands {

    private GolemCommands() {}

    /** Every live, non-split construct of {@code owner} within {@code radius}. */
    public static List<AbstractConstructEntity> owned(LivingEntity owner, double radius) {
        // This is a box search, not a sphere, so a construct near a corner can be farther away
        // than radius.
        return owner.level().getEntitiesOfClass(AbstractConstructEntity.class,
                owner.getBoundingBox().inflate(radius),
                c -> c.isAlive() && !c.isSplit() && c.isOwnedBy(owner));
    }

    /** The owned construct under the owner's crosshair, or {@code null}. */
    @Nullable
    public static AbstractConstructEntity lookedAtConstruct(LivingEntity owner, double range) {
        Entity hit = lookedAt(owner, range,
                e -> e instanceof AbstractConstructEntity c && c.isOwnedBy(owner));
        return hit instanceof AbstractConstructEntity c ? c : null;
    }

    /** The living entity (not one of the owner's constructs) under the owner's crosshair, or {@code null}. */
    @Nullable
    public static LivingEntity lookedAtTarget(LivingEntity owner, double range) {
        Entity hit = lookedAt(owner, range, e -> e instanceof LivingEntity living && living.isAlive()
                && !(e instanceof AbstractConstructEntity c && c.isOwnedBy(owner)));
        return hit instanceof LivingEntity living ? living : null;
    }

    /** Raycast the entity under the owner's crosshair that passes {@code filter}, bounded by the block in the way. */
    @Nullable
    public static Entity lookedAt(LivingEntity owner, double range, Predicate<Entity> filter) {
        Vec3 eye = owner.getEyePosition();
        Vec3 view = owner.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(range));

        // A solid block in the way stops the look-at: we don't select what's behind a wall.
        BlockHitResult block = owner.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The ray is cut short at the block hit, so entities beyond it are never candidates.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // The search box covers the whole shortened ray plus a one-block margin, so entities
        // touching the ray near its ends are still checked.
        AABB search = owner.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(owner.level(), owner, eye, end,
                search, e -> e != owner && !e.isSpectator() && e.isPickable() && filter.test(e), 0.3F);
        return hit == null ? null : hit.getEntity();
    }

    /** The ground point the owner is looking at: the free block against the hit face, else the owner's own position. */
    public static BlockPos lookedAtGround(LivingEntity owner, double range) {
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(owner.getViewVector(1.0F).scale(range));
        BlockHitResult hit = owner.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // On a miss GUARD still gets a point: the owner's own block.
        if (hit.getType() == HitResult.Type.MISS) return owner.blockPosition();
        // This is the block in front of the face that was hit, for example the top face of a block
        // at y=64 gives y=65.
        return hit.getBlockPos().relative(hit.getDirection());
    }

    // ---- mode application ----

    public static int follow(Collection<? extends AbstractConstructEntity> constructs) {
        int n = 0;
        for (AbstractConstructEntity c : constructs) {
            // The count covers only constructs actually ordered. Dormant ones and those that
            // SubordinateLife.refuses rejects are left unchanged.
            if (!c.isDormant() && !SubordinateLife.refuses(c, null)) { c.commandFollow(); n++; }
        }
        return n;
    }

    public static int guard(Collection<? extends AbstractConstructEntity> constructs, BlockPos point) {
        int n = 0;
        for (AbstractConstructEntity c : constructs) {
            if (!c.isDormant() && !SubordinateLife.refuses(c, null)) { c.commandGuard(point); n++; }
        }
        return n;
    }

    public static int attack(Collection<? extends AbstractConstructEntity> constructs, LivingEntity target) {
        int n = 0;
        for (AbstractConstructEntity c : constructs) {
            // wantsToAttack is checked before refusal, so a construct that won't fight this target
            // is not counted.
            if (!c.isDormant() && c.wantsToAttack(target)
                    && !SubordinateLife.refuses(c, null)) { c.commandAttack(target); n++; }
        }
        return n;
    }

    public static int recall(Collection<? extends AbstractConstructEntity> constructs) {
        int n = 0;
        for (AbstractConstructEntity c : constructs) {
            if (!c.isDormant() && !SubordinateLife.refuses(c, null)) { c.commandReturn(); n++; }
        }
        return n;
    }

    /** Send the given constructs to work; only constructs that have work respond. */
    public static int work(Collection<? extends AbstractConstructEntity> constructs) {
        int n = 0;
        for (AbstractConstructEntity c : constructs) {
            if (!c.isDormant() && c.hasWork()
                    && !SubordinateLife.refuses(c, null)) {
                c.commandWork();
                n++;
            }
        }
        return n;
    }

    /** Apply {@code mode} to {@code constructs}, resolving the aimed target or ground point. */
    public static int issue(LivingEntity owner, Collection<? extends AbstractConstructEntity> constructs,
                            GolemMode mode, double range) {
        return switch (mode) {
            case FOLLOW -> follow(constructs);
            case GUARD -> guard(constructs, lookedAtGround(owner, range));
            case RETURN -> recall(constructs);
            case WORK -> work(constructs);   // not aim-driven
            case ATTACK -> {
                // Without an aimed target no construct is ordered.
                LivingEntity target = lookedAtTarget(owner, range);
                yield target == null ? 0 : attack(constructs, target);
            }
        };
    }

    /** The closest non-dormant construct in {@code constructs} to {@code target}, or {@code null}. */
    @Nullable
    public static AbstractConstructEntity closestTo(Collection<? extends AbstractConstructEntity> constructs, Entity target) {
        // Ties go to the first construct in iteration order. An empty collection, or one with only
        // dormant constructs, gives null.
        return constructs.stream().filter(c -> !c.isDormant())
                .min(Comparator.comparingDouble(c -> c.distanceToSqr(target))).orElse(null);
    }
}
