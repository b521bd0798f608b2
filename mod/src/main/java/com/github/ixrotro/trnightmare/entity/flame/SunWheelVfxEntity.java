package com.github.ixrotro.trnightmare.entity.flame;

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

/**
 * Render proxy for the sun flame effects - ring, crescent, wall, burst
 * and slash - chosen by its synced kind. It is never saved; it ends
 * on its life limit or when its keep-alive runs out.
 */
public class SunWheelVfxEntity extends Entity {

    public static final int KIND_RING = 0;
    public static final int KIND_CRESCENT = 1;
    public static final int KIND_WALL = 2;
    public static final int KIND_BURST = 4;
    public static final int KIND_SLASH = 5;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BLUE =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.BOOLEAN);
    /** Render scale. */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.FLOAT);
    /** Effect length. */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.FLOAT);
    /** Facing as yaw and pitch, in degrees. */
    private static final EntityDataAccessor<Float> DIR_YAW =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.FLOAT);
    /** Server discard limit in ticks; -1 = no limit. */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.INT);
    /** Set by {@link #launch()}. */
    private static final EntityDataAccessor<Boolean> LAUNCHED =
            SynchedEntityData.defineId(SunWheelVfxEntity.class, EntityDataSerializers.BOOLEAN);

    /** Server keep-alive countdown; -1 = disabled. */
    private int keepAlive = -1;
    /** Local tick on which the launch flag was seen set; -1 until then. */
    private int launchTick = -1;

    public SunWheelVfxEntity(EntityType<? extends SunWheelVfxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Effects extend past the entity's small box, so frustum culling is switched off.
        this.noCulling = true;
    }

    /** Spawn an effect proxy and return it so the caller can keep it
     *  following. */
    public static SunWheelVfxEntity spawn(Level level, int kind, Vec3 pos, Vec3 direction,
                                          float scale, boolean blue, int life) {
        SunWheelVfxEntity vfx = new SunWheelVfxEntity(NightmareEntityTypes.SUN_WHEEL_VFX.get(), level);
        vfx.entityData.set(KIND, kind);
        vfx.entityData.set(BLUE, blue);
        vfx.entityData.set(SCALE, scale);
        // Every field is set before addFreshEntity, so the first sync already carries kind, look
        // and life.
        vfx.entityData.set(LIFE, life);
        vfx.setPos(pos.x, pos.y, pos.z);
        vfx.setDirection(direction);
        level.addFreshEntity(vfx);
        return vfx;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, KIND_RING);
        builder.define(BLUE, false);
        builder.define(SCALE, 1f);
        builder.define(LENGTH, 0f);
        builder.define(DIR_YAW, 0f);
        builder.define(DIR_PITCH, 0f);
        builder.define(ROLL, 0f);
        builder.define(LIFE, -1);
        builder.define(LAUNCHED, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Setting the flag triggers this on both sides, so each records its own local tick. The
        // launchTick < 0 guard keeps the first one, so a repeated launch() never restarts the age.
        if (LAUNCHED.equals(key) && entityData.get(LAUNCHED) && launchTick < 0) {
            launchTick = tickCount;
        }
    }

    /** Mark the effect as launched; the launch age counts from here. */
    public void launch() {
        entityData.set(LAUNCHED, true);
    }

    /** Ticks since the launch was seen, -1 before it. */
    public float launchAge(float partialTick) {
        // With launchTick 10, tickCount 14 and partialTick 0.5, the age is 4.5.
        return launchTick < 0 ? -1f : (tickCount - launchTick) + partialTick;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        int life = getLife();
        // The life limit is checked first. A life of 20 discards on tick 21, and -1 never does.
        if (life >= 0 && tickCount > life) {
            discard();
            return;
        }
        // -1 skips this countdown. keepAliveFor(2) counts 1, 0, -1 and discards on the third tick.
        // follow() does not refresh it, so callers must call keepAliveFor again.
        if (keepAlive >= 0 && --keepAlive < 0) {
            discard();
        }
    }

    /** Move to {@code pos} and face along {@code direction}. */
    public void follow(Vec3 pos, Vec3 direction) {
        setPos(pos.x, pos.y, pos.z);
        setDirection(direction);
    }

    /** Keep-alive window in server ticks (negative = disabled). */
    public void keepAliveFor(int ticks) {
        this.keepAlive = ticks;
    }

    /** Store {@code direction} as yaw and pitch in degrees. */
    public void setDirection(Vec3 direction) {
        // Same conversion as the beam: a zero direction becomes +Z, +Z is yaw 0°, and up is pitch
        // -90°.
        Vec3 d = direction.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : direction.normalize();
        entityData.set(DIR_YAW, (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        entityData.set(DIR_PITCH, (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG));
    }

    public void setScale(float scale) {
        entityData.set(SCALE, scale);
    }

    public void setLength(float length) {
        entityData.set(LENGTH, length);
    }

    public void setRoll(float roll) {
        entityData.set(ROLL, roll);
    }

    public int getKind() {
        return entityData.get(KIND);
    }

    public boolean isBlue() {
        return entityData.get(BLUE);
    }

    public float getScale() {
        return entityData.get(SCALE);
    }

    public float getLength() {
        return entityData.get(LENGTH);
    }

    public float getDirYaw() {
        return entityData.get(DIR_YAW);
    }

    public float getDirPitch() {
        return entityData.get(DIR_PITCH);
    }

    public float getRoll() {
        return entityData.get(ROLL);
    }

    public int getLife() {
        return entityData.get(LIFE);
    }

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

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
