/*
 * Short-lived visual-effect entity whose parameters reach clients through synced entity data
 * rather than save data. Callers create it with spawn, which writes kind, technique, scale,
 * lifetime and a direction reduced to yaw and pitch degrees, then positions it and adds it to the
 * level. The server counts ticks and discards it once its lifetime is passed, while the getters
 * read the synced values on either side. It has no physics, is never picked or saved, and has
 * culling turned off.
 */
package com.github.ixrotro.trnightmare.entity.boundless;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LimitlessVfxEntity extends Entity {
    /**
     * Named values for the KIND field; spawn itself accepts any int.
     */
    public static final int KIND_RIPPLE = 0;
    public static final int KIND_BURST = 1;

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TECHNIQUE = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_YAW = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(LimitlessVfxEntity.class, EntityDataSerializers.INT);

    public LimitlessVfxEntity(EntityType<? extends LimitlessVfxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public static LimitlessVfxEntity spawn(Level level, int kind, Vec3 pos, Vec3 direction, float scale, int technique, int life) {
        LimitlessVfxEntity vfx = new LimitlessVfxEntity(NightmareEntityTypes.LIMITLESS_VFX.get(), level);
        vfx.entityData.set(KIND, kind);
        vfx.entityData.set(TECHNIQUE, technique);
        vfx.entityData.set(SCALE, scale);
        vfx.entityData.set(LIFE, life);

        // A near-zero direction (squared length under 1e-6) cannot be normalized, so it falls back
        // to facing +Z, which yields yaw 0 and pitch 0.
        Vec3 d = direction.lengthSqr() < 1.0e-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        // The factor converts radians to degrees; direction (1,0,0) gives yaw atan2(-1,0) = -90,
        // and pitch 0 because it has no vertical part, while straight up (0,1,0) gives pitch -90.
        vfx.entityData.set(DIR_YAW, (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875D));
        vfx.entityData.set(DIR_PITCH, (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875D));

        vfx.setPos(pos.x, pos.y, pos.z);
        level.addFreshEntity(vfx);
        return vfx;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults hold only for an instance not set up through spawn.
        builder.define(KIND, KIND_RIPPLE);
        builder.define(TECHNIQUE, 3);
        builder.define(SCALE, 1.0F);
        builder.define(DIR_YAW, 0.0F);
        builder.define(DIR_PITCH, 0.0F);
        builder.define(LIFE, 10);
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only on the server, on the first tick where tickCount exceeds life, so
        // the default life of 10 is discarded at tickCount 11.
        if (!this.level().isClientSide() && this.tickCount > this.getLife()) {
            this.discard();
        }
    }

    public int getKind() { return this.entityData.get(KIND); }
    public int getTechnique() { return this.entityData.get(TECHNIQUE); }
    public float getScale() { return this.entityData.get(SCALE); }
    public float getDirYaw() { return this.entityData.get(DIR_YAW); }
    public float getDirPitch() { return this.entityData.get(DIR_PITCH); }
    public int getLife() { return this.entityData.get(LIFE); }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
