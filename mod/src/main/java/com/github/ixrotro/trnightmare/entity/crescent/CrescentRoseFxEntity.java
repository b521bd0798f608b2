/*
 * Spawns short-lived Crescent Rose visual effects of three kinds (shot, swap and trail), each
 * described by synced data: its kind, its birth game time, a reach vector and a tint. The static
 * shot, trail and swap helpers all go through spawn, which fills every synced field before adding
 * the entity to the level. The server discards the entity once its age reaches the lifetime for
 * its kind, and the effect is never persisted.
 */
package com.github.ixrotro.trnightmare.entity.crescent;

import com.github.ixrotro.trnightmare.registry.entity.CrescentRoseRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Crescent Rose's transient visuals in one entity: shot, swap and trail.
 *
 * <p>The spawn position is the near end and the {@link #REACH} vector the offset to the
 * far end.
 */
public class CrescentRoseFxEntity extends Entity {
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(CrescentRoseFxEntity.class, EntityDataSerializers.INT);
    /**
     * Birth game time; age is measured against the level's current game time rather than a
     * per-entity tick counter.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(CrescentRoseFxEntity.class, EntityDataSerializers.INT);
    /**
     * Offset from the spawn position to the far end, which stays zero for swaps.
     */
    private static final EntityDataAccessor<Vector3f> REACH =
            SynchedEntityData.defineId(CrescentRoseFxEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * The caller's colour for shots; trails and swaps always store -1.
     */
    private static final EntityDataAccessor<Integer> TINT =
            SynchedEntityData.defineId(CrescentRoseFxEntity.class, EntityDataSerializers.INT);

    public static final int SHOT = 0;
    public static final int SWAP = 1;
    public static final int TRAIL = 2;

    /**
     * Lifetimes in ticks: a shot born at game time 100 is discarded on the first server tick at or
     * after game time 112.
     */
    private static final int SHOT_LIFE = 12;
    private static final int SWAP_LIFE = 18;
    private static final int TRAIL_LIFE = 18;

    public CrescentRoseFxEntity(EntityType<? extends CrescentRoseFxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static void shot(Level level, Vec3 muzzle, Vec3 end, int tint) {
        spawn(level, muzzle, SHOT, end.subtract(muzzle), tint);
    }

    /** A trail from one point to another. */
    public static void trail(Level level, Vec3 from, Vec3 to) {
        spawn(level, from, TRAIL, to.subtract(from), -1);
    }

    public static void swap(Level level, Vec3 at) {
        spawn(level, at, SWAP, Vec3.ZERO, -1);
    }

    private static void spawn(Level level, Vec3 at, int kind, Vec3 reach, int tint) {
        CrescentRoseFxEntity fx = new CrescentRoseFxEntity(
                CrescentRoseRegistration.CRESCENT_ROSE_FX.get(), level);
        fx.setPos(at.x, at.y, at.z);
        fx.entityData.set(KIND, kind);
        // The long game time is narrowed to int, and age subtracts this value from the live game
        // time.
        fx.entityData.set(BORN, (int) level.getGameTime());
        fx.entityData.set(REACH, new Vector3f((float) reach.x, (float) reach.y, (float) reach.z));
        fx.entityData.set(TINT, tint);
        level.addFreshEntity(fx);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, SHOT);
        builder.define(BORN, 0);
        builder.define(REACH, new Vector3f());
        builder.define(TINT, -1);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    /** Game-time age with the render partial tick folded in. */
    public float age(float partialTick) {
        // For example, born at 100 with game time 105 and partial tick 0.5, the age is 5.5.
        return level().getGameTime() - entityData.get(BORN) + partialTick;
    }

    public int tint() {
        return entityData.get(TINT);
    }

    public Vec3 reach() {
        Vector3f reach = entityData.get(REACH);
        return new Vec3(reach.x(), reach.y(), reach.z());
    }

    @Override
    public void tick() {
        super.tick();
        // Any kind other than shot or trail, including swap, falls through to SWAP_LIFE.
        if (!level().isClientSide() && age(0) >= (kind() == SHOT ? SHOT_LIFE
                : kind() == TRAIL ? TRAIL_LIFE : SWAP_LIFE)) {
            discard();
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 128 blocks.
        return distance < 128.0 * 128.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An effect loaded from a save is discarded at once, so it never outlives a reload.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }
}
