package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.HashSet;
import java.util.List;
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

/**
 * A slash plane that travels along its facing direction and damages each living entity it sweeps
 * through once, ignoring invulnerability frames. It stops at terrain and lingers for
 * {@link #FADE_TICKS} ticks before being removed.
 */
public class CleaveSlashEntity extends Entity {

    /**
     * Synced so clients can render the plane with the same facing, width and speed. Damage and
     * height stay server-only.
     */
    private static final EntityDataAccessor<Vector3f> FACING = SynchedEntityData.defineId(CleaveSlashEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(CleaveSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(CleaveSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(CleaveSlashEntity.class, EntityDataSerializers.INT);

    /** Ticks the slash lingers after it stops travelling, so the swing finishes visibly. */
    public static final int FADE_TICKS = 5;

    @Nullable
    private LivingEntity owner;
    @Nullable
    private Supplier<DamageSource> damageSource;
    private float damage;
    private double height;
    /** Server-only: true once terrain stopped the plane. */
    private boolean stopped;
    /**
     * UUIDs of entities already hit, so each one takes damage at most once per slash.
     */
    private final Set<UUID> struck = new HashSet<>();

    public CleaveSlashEntity(EntityType<? extends CleaveSlashEntity> type, Level level) {
        super(type, level);
        // noPhysics means vanilla movement is skipped and tick() moves the slash itself. noCulling
        // keeps a wide plane drawn when its centre is off-screen.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * Spawns a slash travelling from {@code origin} along {@code facing} for about {@code range} blocks.
     */
    public static CleaveSlashEntity fire(
            Level level,
            LivingEntity owner,
            Vec3 origin,
            Vec3 facing,
            float width,
            double height,
            float speed,
            double range,
            float damage,
            Supplier<DamageSource> damageSource
    ) {
        CleaveSlashEntity slash = new CleaveSlashEntity(NightmareEntityTypes.CLEAVE_SLASH.get(), level);
        // Normalised so that speed is exactly the distance moved per tick.
        Vec3 dir = facing.normalize();
        slash.owner = owner;
        slash.damageSource = damageSource;
        slash.damage = damage;
        slash.height = height;
        slash.setPos(origin.x, origin.y, origin.z);
        slash.entityData.set(FACING, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        slash.entityData.set(WIDTH, width);
        slash.entityData.set(SPEED, speed);
        // Travel ticks are the range divided by the speed, rounded up, with speed floored at 0.05
        // and at least 1 tick, plus the fade. For example, range 24 at speed 1.6 gives 15 + 5 = 20
        // ticks.
        slash.entityData.set(LIFE, Math.max(1, (int) Math.ceil(range / Math.max(0.05, (double) speed))) + FADE_TICKS);
        level.addFreshEntity(slash);
        return slash;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Placeholders that fire() overwrites.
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
        // Movement and damage happen only on the server; clients just follow the synced position.
        if (!(this.level() instanceof ServerLevel level)) return;
        // Past the travel budget (incl. fade) → gone.
        if (this.tickCount > this.getLife() || this.owner == null || this.damageSource == null) {
            this.discard();
            return;
        }
        // Stopped or inside the fade window: stay in place, sweeping nothing.
        if (this.stopped || this.tickCount > this.getLife() - FADE_TICKS) return;

        Vec3 from = this.position();
        Vec3 to = from.add(this.getFacing().scale(this.getSpeed()));
        // Stop at terrain: clip the forward step against blocks; entities pass through.
        BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) {
            to = wall.getLocation();
            this.stopped = true;
            // Shorten the remaining life to exactly the fade window.
            this.entityData.set(LIFE, this.tickCount + FADE_TICKS);
        }
        // Uses the clipped end point, so nothing behind the wall is cut.
        this.cut(level, from, to);
        // Advance to the end of this tick's step.
        this.setPos(to.x, to.y, to.z);
    }

    /** Damage every un-struck living entity inside the band swept this tick. */
    private void cut(ServerLevel level, Vec3 from, Vec3 to) {
        double reach = this.getWidth() * 0.5;
        // The sweep box covers this tick's step, widened by half the width sideways and half the
        // height vertically.
        AABB sweep = new AABB(from, to).inflate(reach, this.height * 0.5, reach);
        Vec3 f = this.getFacing();
        // Horizontal sideways axis, used to limit hits to half the width on either side.
        Vec3 side = f.cross(new Vec3(0.0, 1.0, 0.0));
        // A facing straight up or down has a zero cross product, so the X axis is used instead.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, sweep, e ->
                e != this.owner && e.isAlive() && !e.isAlliedTo(this.owner) && !this.struck.contains(e.getUUID()));
        for (LivingEntity target : targets) {
            // Keep only targets whose center lies within the slash's sideways reach.
            Vec3 rel = target.getBoundingBox().getCenter().subtract(from);
            // For example, width 5 gives a reach of 2.5; a 0.6-wide mob counts if its centre is
            // within 2.8 sideways.
            if (Math.abs(rel.dot(side)) > reach + target.getBbWidth() * 0.5) continue;
            // Recorded before hurt(), so a hit that deals no damage is not retried.
            this.struck.add(target.getUUID());
            // Bypass invulnerability frames so the hit always lands.
            target.invulnerableTime = 0;
            target.hurt(this.damageSource.get(), this.damage);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128², so the slash renders within 128 blocks.
        return distance < 16384.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, which is why the save methods are empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
