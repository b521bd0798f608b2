/*
 * Sends a flat, server-driven slash along a fixed facing and damages each living entity in its
 * path once. fire builds and spawns it; it stores facing, width, speed and life as synced data so
 * clients can read them. Owner, damage source, damage and height are kept only on the server
 * object. Each server tick moves the slash speed blocks along its facing and clips against block
 * colliders. A block hit stops travel and ends life FADE_TICKS later, and the entity is discarded
 * once tickCount passes life. It is never saved, and any instance without an owner or damage
 * source discards itself on its first server tick.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class CleaveSlashEntity extends Entity {
    /**
     * Ticks the slash lingers after it stops moving; fire adds it to the travel time, and a block
     * hit resets life to now plus this value.
     */
    public static final int FADE_TICKS = 5;
    private static final EntityDataAccessor<Vector3f> FACING = SynchedEntityData.defineId(CleaveSlashEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(CleaveSlashEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(CleaveSlashEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(CleaveSlashEntity.class,
            EntityDataSerializers.INT);

    @Nullable
    private LivingEntity owner;
    @Nullable
    private Supplier<DamageSource> damageSource;
    private float damage;
    /**
     * Full vertical extent of the cut box; half of it is applied above and below the swept
     * segment.
     */
    private double height;
    private boolean stopped;
    /**
     * UUIDs already damaged by this slash, so a target inside the box on several ticks is hurt
     * only once.
     */
    private final Set<UUID> struck = new HashSet<>();

    public CleaveSlashEntity(EntityType<? extends CleaveSlashEntity> type, Level level) {
        super(type, level);
        // noPhysics keeps the entity from colliding itself; tick does its own block clipping.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    public static CleaveSlashEntity fire(Level level, LivingEntity owner, Vec3 start, Vec3 facing,
                                         float width, double height, float speed, double distance,
                                         float damage, Supplier<DamageSource> damageSource) {
        CleaveSlashEntity slash = new CleaveSlashEntity(NeoNightmareEntityTypes.CLEAVE_SLASH.get(), level);
        // With a normalized facing, speed is exactly blocks per tick.
        Vec3 facingNorm = facing.normalize();
        slash.owner = owner;
        slash.damageSource = damageSource;
        slash.damage = damage;
        slash.height = height;
        slash.setPos(start.x, start.y, start.z);
        slash.getEntityData().set(FACING, new Vector3f((float) facingNorm.x, (float) facingNorm.y, (float) facingNorm.z));
        slash.getEntityData().set(WIDTH, width);
        slash.getEntityData().set(SPEED, speed);
        // Life is travel ticks plus the fade; for example, distance 30 at speed 1.6 gives
        // ceil(18.75) = 19, plus 5 = 24 ticks. Speed is floored at 0.05 to avoid dividing by zero,
        // and travel is at least one tick.
        slash.getEntityData().set(LIFE, Math.max(1, (int) Math.ceil(distance / Math.max(0.05, speed))) + FADE_TICKS);
        level.addFreshEntity(slash);
        return slash;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults only; fire overwrites all four values before the entity is added.
        builder.define(FACING, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(WIDTH, 5.0F);
        builder.define(SPEED, 1.6F);
        builder.define(LIFE, 20);
    }

    public Vec3 getFacing() {
        Vector3f f = this.entityData.get(FACING);
        return new Vec3(f.x, f.y, f.z);
    }

    public float getWidth() {
        return this.entityData.get(WIDTH);
    }

    public float getSpeed() {
        return this.entityData.get(SPEED);
    }

    public int getLife() {
        return this.entityData.get(LIFE);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Owner and damage source are set only by fire and never saved, so any other instance is
        // discarded here on the server.
        if (this.tickCount > this.getLife() || this.owner == null || this.damageSource == null) {
            this.discard();
            return;
        }
        // Movement stops at life minus FADE_TICKS or after a block hit; the remaining ticks only
        // let the slash linger.
        if (!this.stopped && this.tickCount <= this.getLife() - FADE_TICKS) {
            Vec3 from = this.position();
            Vec3 to = from.add(this.getFacing().scale(this.getSpeed()));
            BlockHitResult clip = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (clip.getType() != HitResult.Type.MISS) {
                to = clip.getLocation();
                this.stopped = true;
                // Pulls the end of life forward so the fade starts at the impact, not at the
                // planned end of travel.
                this.entityData.set(LIFE, this.tickCount + FADE_TICKS);
            }
            // The cut uses the old and new positions, so the whole stretch covered this tick is
            // swept before the entity moves.
            this.cut(level, from, to);
            this.setPos(to.x, to.y, to.z);
        }
    }

    private void cut(ServerLevel level, Vec3 from, Vec3 to) {
        double half = this.getWidth() * 0.5;
        // The box surrounds the segment and is inflated by half the width on both x and z,
        // whatever the facing; the side-distance test below trims it back to the blade's width.
        AABB swept = new AABB(from, to).inflate(half, this.height * 0.5, half);
        Vec3 facing = this.getFacing();
        // Crossing the facing with world up gives a horizontal vector across the blade. For a
        // straight up or down facing the cross product is near zero, so the x axis is used
        // instead.
        Vec3 side = facing.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, swept,
                e -> e != this.owner && e.isAlive() && !e.isAlliedTo(this.owner) && !this.struck.contains(e.getUUID()))) {
            Vec3 relative = target.getBoundingBox().getCenter().subtract(from);
            // The lateral offset from the segment start is compared to half the width plus half
            // the target's width; for width 5 and a 0.6-wide target, anything more than 2.8 blocks
            // to either side is missed.
            if (Math.abs(relative.dot(side)) > half + target.getBbWidth() * 0.5) continue;
            this.struck.add(target.getUUID());
            // Clearing invulnerableTime lets the hit land even if the target was hurt moments
            // earlier by something else.
            target.invulnerableTime = 0;
            target.hurt(this.damageSource.get(), this.damage);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so the slash renders out to 128 blocks.
        return distance < 16384.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the slash out of chunk saves.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
