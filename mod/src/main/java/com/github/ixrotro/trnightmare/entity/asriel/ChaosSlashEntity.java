/*
 * Spawns a short-lived, purely visual slash whose look comes from four synced values. `spawn`
 * turns the aim direction into yaw and pitch and sets the scale and roll, then adds the slash to
 * the level. The server removes it after its lifetime. The getters expose the synced values for
 * rendering. The slash is never saved, never collides and cannot be targeted or pushed.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The aimed slash of a Chaos Saber blade. Pure visual — it is rendered from the synced data
 * and lives a few ticks, dealing no damage itself.
 */
public class ChaosSlashEntity extends Entity {
    public static final int LIFETIME_TICKS = 9;

    /**
     * These four are synced entity data, so clients receive the values spawn sets on the server
     * and can draw the slash without any saved state.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(ChaosSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_YAW = SynchedEntityData.defineId(ChaosSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH = SynchedEntityData.defineId(ChaosSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(ChaosSlashEntity.class, EntityDataSerializers.FLOAT);

    public ChaosSlashEntity(EntityType<? extends ChaosSlashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // never collides
        this.noCulling = true;
    }

    /**
     * Spawn an aimed slash. {@code scale} sizes the slash; {@code roll} is its angle about
     * its aim line.
     */
    public static void spawn(Level level, Vec3 pos, Vec3 direction, float scale, float roll) {
        ChaosSlashEntity slash = new ChaosSlashEntity(NightmareEntityTypes.CHAOS_SLASH.get(), level);
        slash.setPos(pos.x, pos.y, pos.z);
        // Index 0 of the returned pair is used as yaw and index 1 as pitch, so the direction is
        // reduced once to two angles and need not be normalised here.
        float[] yp = AsrielVfxMath.yawPitch(direction);
        slash.entityData.set(DIR_YAW, yp[0]);
        slash.entityData.set(DIR_PITCH, yp[1]);
        slash.entityData.set(SCALE, scale);
        slash.entityData.set(ROLL, roll);
        // All synced values are set before addFreshEntity, so clients get them with the spawn
        // rather than in a later update.
        level.addFreshEntity(slash);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults for a slash made without spawn: unit scale, zero yaw, pitch and roll.
        builder.define(SCALE, 1.0F);
        builder.define(DIR_YAW, 0.0F);
        builder.define(DIR_PITCH, 0.0F);
        builder.define(ROLL, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards, and removal reaches clients through normal entity tracking.
        // The test is strictly greater than, so the slash is still alive at tick count 9.
        if (!this.level().isClientSide() && this.tickCount > LIFETIME_TICKS) this.discard();
    }

    public float getScale() {
        return this.entityData.get(SCALE);
    }

    public float getDirYaw() {
        return this.entityData.get(DIR_YAW);
    }

    public float getDirPitch() {
        return this.entityData.get(DIR_PITCH);
    }

    public float getRoll() {
        return this.entityData.get(ROLL);
    }

    /**
     * Nothing is read or written, because shouldBeSaved returns false and a slash never outlives
     * its few ticks.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {}

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
