package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Common base for Asriel's projectiles. A subclass supplies its lifetime,
 * whether it passes through blocks, optional steering ({@link #steer}) and
 * what a hit does ({@link #hitLiving}). Movement, wall impact and entity hits
 * are shared here.
 */
public abstract class AsrielProjectile extends Projectile {

    protected AsrielProjectile(EntityType<? extends AsrielProjectile> type, Level level) {
        super(type, level);
        // This runs inside the super constructor chain, before subclass fields are set.
        // passesThroughBlocks() must therefore return a constant and not read instance state.
        this.noPhysics = this.passesThroughBlocks();
    }

    /** Ticks before the projectile despawns on its own. */
    protected abstract int lifetime();

    /** Whether the projectile ignores block collisions. */
    protected abstract boolean passesThroughBlocks();

    /** What a hit on a living target does. */
    protected abstract void hitLiving(LivingEntity target, LivingEntity owner);

    /**
     * Optional per-tick steering, applied before movement. Default: fly
     * straight. Implementations set this step's velocity via
     * {@link #setDeltaMovement}.
     */
    protected void steer(LivingEntity owner) {
    }

    @Nullable
    protected LivingEntity livingOwner() {
        return this.getOwner() instanceof LivingEntity living ? living : null;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = this.getDeltaMovement();

        if (!this.level().isClientSide()) {
            LivingEntity owner = this.livingOwner();
            // With no living owner there is nothing to credit a hit to, so the projectile is
            // removed.
            if (owner == null || this.tickCount > this.lifetime()) {
                this.discard();
                return;
            }
            this.steer(owner);
            if (this.isRemoved()) {
                return; // steering may have removed it
            }
            // Motion is read again because steer() may have replaced the velocity.
            motion = this.getDeltaMovement();

            // Cut the path short at the first block so entities behind a wall
            // are not hit.
            Vec3 from = this.position();
            Vec3 to = from.add(motion);
            boolean blocked = false;
            if (!this.passesThroughBlocks()) {
                BlockHitResult block = this.level().clip(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (block.getType() != HitResult.Type.MISS) {
                    to = block.getLocation();
                    blocked = true;
                }
            }
            // The search box is the swept box grown by 1 block. The segment ends at the wall when
            // blocked.
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(this.level(), this, from, to,
                    this.getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity);
            // An entity hit wins over a wall hit in the same tick. Only one target is ever hit.
            if (hit != null && hit.getEntity() instanceof LivingEntity target) {
                this.hitLiving(target, owner);
                this.discard();
                return;
            }
            if (blocked) {
                this.discard();
                return;
            }
        }
        // The client also moves by plain motion, without steering or hit tests.
        this.setPos(this.getX() + motion.x, this.getY() + motion.y, this.getZ() + motion.z);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        LivingEntity owner = this.livingOwner();
        // With no living owner, nothing can be hit.
        return owner != null && super.canHitEntity(target) && AsrielDamage.canTarget(owner, target);
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // never saved with the world
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so ray picks such as player attacks skip it.
        return false;
    }
}
