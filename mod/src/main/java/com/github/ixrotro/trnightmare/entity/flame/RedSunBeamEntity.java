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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Render proxy for the red or blue sun beam, animated through GeckoLib
 * with the looping {@code animation.red_sun_beam.loop}. It is never
 * saved and discards itself once it stops being followed.
 */
public class RedSunBeamEntity extends Entity implements GeoEntity {

    private static final RawAnimation LOOP =
            RawAnimation.begin().thenLoop("animation.red_sun_beam.loop");

    /** True for the blue variant, false for the red one. */
    private static final EntityDataAccessor<Boolean> BLUE =
            SynchedEntityData.defineId(RedSunBeamEntity.class, EntityDataSerializers.BOOLEAN);
    /** Beam width. */
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(RedSunBeamEntity.class, EntityDataSerializers.FLOAT);
    /** Beam length. */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(RedSunBeamEntity.class, EntityDataSerializers.FLOAT);
    /** Beam direction as yaw and pitch, in degrees. */
    private static final EntityDataAccessor<Float> DIR_YAW =
            SynchedEntityData.defineId(RedSunBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH =
            SynchedEntityData.defineId(RedSunBeamEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Server ticks left before the beam discards itself unless {@link #follow} refreshes it. */
    private int keepAlive = 3;

    public RedSunBeamEntity(EntityType<? extends RedSunBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // The beam reaches far past its own position, so frustum culling on its small box would
        // hide it.
        this.noCulling = true;
    }

    /** Spawn a beam at {@code pos} pointing along {@code direction} with length 1, and return it
     *  so the caller can keep it following. */
    public static RedSunBeamEntity spawn(Level level, Vec3 pos, Vec3 direction, float width, boolean blue) {
        RedSunBeamEntity beam = new RedSunBeamEntity(NightmareEntityTypes.RED_SUN_BEAM.get(), level);
        beam.entityData.set(BLUE, blue);
        beam.entityData.set(WIDTH, width);
        // follow() sets the direction, a starting length of 1 and a fresh keep-alive before the
        // entity is added.
        beam.follow(pos, direction, 1.0f);
        level.addFreshEntity(beam);
        return beam;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLUE, false);
        builder.define(WIDTH, 1.0f);
        builder.define(LENGTH, 1.0f);
        builder.define(DIR_YAW, 0f);
        builder.define(DIR_PITCH, 0f);
    }

    @Override
    public void tick() {
        super.tick();
        // Discard once follow() has stopped refreshing the keep-alive.
        if (!level().isClientSide() && --keepAlive < 0) {
            discard();
        }
    }

    /** Re-place this beam at {@code pos} along {@code direction} for {@code length}, and reset
     *  its keep-alive. */
    public void follow(Vec3 pos, Vec3 direction, float length) {
        setPos(pos.x, pos.y, pos.z);
        // 1.0e-6 squared means a length under 0.001. A zero direction falls back to +Z.
        Vec3 d = direction.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : direction.normalize();
        // This uses the game's yaw convention: +Z is 0° and +X is -90°.
        entityData.set(DIR_YAW, (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        // Pitch is negative looking up: straight up gives -90°.
        entityData.set(DIR_PITCH, (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG));
        entityData.set(LENGTH, length);
        keepAlive = 3;
    }

    public boolean isBlue() {
        return entityData.get(BLUE);
    }

    public float getWidth() {
        return entityData.get(WIDTH);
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

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 ticks, with the loop restarted or continued every frame.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(LOOP)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean shouldBeSaved() {
        // The beam is never written to disk, so the save hooks below stay empty.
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
