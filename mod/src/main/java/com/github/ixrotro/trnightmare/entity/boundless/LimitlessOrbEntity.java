/*
 * Abstract base for the orb projectiles. It keeps size, power, a trail length and a travel
 * direction, stored as yaw and pitch, in synced entity data that subclasses set on the server. The
 * constructor turns off physics and gravity, so each subclass moves the orb itself. Orbs are never
 * saved, picked or pushed, so they vanish when unloaded. setDirection turns a vector into angles
 * for client orientation. Each subclass reports a technique id from LimitlessHelper.
 */
package com.github.ixrotro.trnightmare.entity.boundless;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the Limitless projectiles. Carries a synced size, power, travel-trail length and travel
 * direction (for client orientation), plus an owner.
 */
public abstract class LimitlessOrbEntity extends Projectile {

    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(LimitlessOrbEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(LimitlessOrbEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_YAW =
            SynchedEntityData.defineId(LimitlessOrbEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH =
            SynchedEntityData.defineId(LimitlessOrbEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TRAIL =
            SynchedEntityData.defineId(LimitlessOrbEntity.class, EntityDataSerializers.FLOAT);

    /**
     * With noPhysics and no gravity, the orb moves only where a subclass places it.
     */
    protected LimitlessOrbEntity(EntityType<? extends LimitlessOrbEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override public boolean fireImmune() { return true; }
    @Override public boolean displayFireAnimation() { return false; }

    /** Technique id (see {@link LimitlessHelper}). */
    public abstract int technique();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The size starts at 0.1 and the other values at zero until a subclass sets them.
        builder.define(SIZE, 0.1f);
        builder.define(POWER, 0f);
        builder.define(DIR_YAW, 0f);
        builder.define(DIR_PITCH, 0f);
        builder.define(TRAIL, 0f);
    }

    // --- owner / saves ----------------------------------------------------------------------

    public @Nullable LivingEntity ownerLiving() {
        // Null when there is no owner or the owner is not a living entity; subclasses take null as
        // a reason to end.
        return (getOwner() instanceof LivingEntity le) ? le : null;
    }

    /**
     * Orbs are left out of saves, so none survive a chunk unload or a restart.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }

    // --- synced fields ----------------------------------------------------------------------

    public float getSize() { return entityData.get(SIZE); }
    public void setSize(float size) { entityData.set(SIZE, size); }

    /** Technique power, clamped to 0..1. */
    public float getPower() { return entityData.get(POWER); }
    /**
     * Power is clamped, so 1.7 is stored as 1 and -0.2 as 0.
     */
    public void setPower(float power) { entityData.set(POWER, Mth.clamp(power, 0f, 1f)); }

    /** Trail length, such as the distance travelled from the origin. */
    public float getTrail() { return entityData.get(TRAIL); }
    public void setTrail(float trail) { entityData.set(TRAIL, trail); }

    public float getDirYaw() { return entityData.get(DIR_YAW); }
    public float getDirPitch() { return entityData.get(DIR_PITCH); }

    /** Set travel direction (degrees, MC convention) on the server before/at spawn. */
    public void setDirection(Vec3 dir) {
        // A near-zero vector falls back to +Z, so the angles never come from a zero vector.
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        // The constant converts radians to degrees. For the direction (1,0,0), atan2(-1,0) is
        // -90°, so the yaw is -90.
        entityData.set(DIR_YAW, (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875));
        // Pitch is negative when the direction points up: for (0,1,0) the pitch is -90.
        entityData.set(DIR_PITCH, (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875));
    }

    /** Move the entity to {@code pos}. */
    protected void placeAt(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** The point the model should be drawn about each frame — override for a non-centred pivot. */
    protected Vec3 center() {
        // Returns the entity position by default, so the model pivots on the entity's own
        // position.
        return position();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The orb is drawn within 160 blocks; the check compares squared distances to avoid a
        // square root.
        return distance < 160.0 * 160.0;
    }
}
