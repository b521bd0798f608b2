/*
 * A stationary, rotating gate owned by one living entity and aimed along a direction synced to
 * clients as a unit vector plus yaw and pitch. On the server it counts down a lifetime and
 * discards itself at zero, or, once beginLinger is called, counts down a separate linger timer
 * instead. Callers pace shots with seedFireCooldown and tickAndReadyFire, which keep a random
 * per-gate cooldown. The owner UUID, timers, sky flag, index, cooldown and aim are saved to and
 * restored from NBT.
 */
package com.github.ixrotro.trnightmare.entity.mysticism;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/** Rotating gate portal for Gate of Babylon. */
public class GateOfBabylonPortalEntity extends AbstractMysticismGeoEntity {

    /**
     * Five synced floats carry the aim to clients, so the renderer sees the direction and angles
     * set on the server.
     */
    private static final EntityDataAccessor<Float> SYNC_YAW =
            SynchedEntityData.defineId(GateOfBabylonPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SYNC_PITCH =
            SynchedEntityData.defineId(GateOfBabylonPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SYNC_LOOK_X =
            SynchedEntityData.defineId(GateOfBabylonPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SYNC_LOOK_Y =
            SynchedEntityData.defineId(GateOfBabylonPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SYNC_LOOK_Z =
            SynchedEntityData.defineId(GateOfBabylonPortalEntity.class, EntityDataSerializers.FLOAT);

    private static final RawAnimation ROTATE = RawAnimation.begin().thenLoop("animation.gate_of_babylon.gate_rotation");

    @Nullable
    private UUID ownerUuid;
    /**
     * A negative lifetime means no limit; tick only counts it down while it is 0 or more.
     */
    private int lifeTicks = -1;
    /**
     * Zero means not lingering; while positive, this timer replaces the lifetime countdown.
     */
    private int lingerTicks;
    private boolean skyGate;
    private int gateIndex;
    private int fireCooldown;

    public GateOfBabylonPortalEntity(EntityType<? extends GateOfBabylonPortalEntity> type, Level level) {
        super(type, level);
    }

    public GateOfBabylonPortalEntity(Level level, LivingEntity owner, Vec3 pos, Vec3 aim, boolean skyGate, int lifeTicks) {
        this(NightmareEntityTypes.GATE_OF_BABYLON.get(), level);
        this.ownerUuid = owner.getUUID();
        this.skyGate = skyGate;
        this.lifeTicks = lifeTicks;
        this.setPos(pos.x, pos.y, pos.z);
        this.setPortalAim(aim);
    }

    public void setPortalAim(Vec3 aim) {
        // A zero or near-zero aim, length under 0.001, falls back to facing +Z so normalizing
        // always has a direction.
        if (aim.lengthSqr() < 1.0E-6) {
            aim = new Vec3(0, 0, 1);
        }
        aim = aim.normalize();
        entityData.set(SYNC_LOOK_X, (float) aim.x);
        entityData.set(SYNC_LOOK_Y, (float) aim.y);
        entityData.set(SYNC_LOOK_Z, (float) aim.z);
        // Yaw is atan2(x, z) in degrees, so aim (1, 0, 0) gives 90 and (0, 0, 1) gives 0.
        float yaw = (float) (Math.atan2(aim.x, aim.z) * (180D / Math.PI));
        // Pitch is the negated arcsine of y, so straight up (0, 1, 0) gives -90; the clamp keeps
        // float rounding just past ±1 from making asin return NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, aim.y))));
        setPortalRotation(yaw, pitch);
    }

    public void setPortalRotation(float yaw, float pitch) {
        // The entity's own rotation and the synced copies are set together, so the server's
        // rotation and what clients receive agree.
        this.setYRot(yaw);
        this.setXRot(pitch);
        entityData.set(SYNC_YAW, yaw);
        entityData.set(SYNC_PITCH, pitch);
    }

    public Vec3 getSyncedLook() {
        return new Vec3(entityData.get(SYNC_LOOK_X), entityData.get(SYNC_LOOK_Y), entityData.get(SYNC_LOOK_Z));
    }

    public float getSyncedYaw() {
        return entityData.get(SYNC_YAW);
    }

    public float getSyncedPitch() {
        return entityData.get(SYNC_PITCH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SYNC_YAW, 0.0F);
        builder.define(SYNC_PITCH, 0.0F);
        builder.define(SYNC_LOOK_X, 0.0F);
        builder.define(SYNC_LOOK_Y, 0.0F);
        // The default look is +Z, the same direction setPortalAim falls back to, and yaw and pitch
        // of 0 match it.
        builder.define(SYNC_LOOK_Z, 1.0F);
    }

    public boolean isSkyGate() {
        return skyGate;
    }

    public int getGateIndex() {
        return gateIndex;
    }

    public void setGateIndex(int gateIndex) {
        this.gateIndex = gateIndex;
    }

    public void beginLinger(int ticks) {
        this.lingerTicks = ticks;
        // Clearing the lifetime means only the linger timer can end the gate from now on.
        this.lifeTicks = -1;
    }

    public void seedFireCooldown(LivingEntity owner) {
        // A cooldown is seeded only if none is pending, with a random start of 0 to 5 to stagger
        // gates.
        if (fireCooldown <= 0) {
            fireCooldown = owner.getRandom().nextInt(6);
        }
    }

    public boolean tickAndReadyFire(LivingEntity owner) {
        // Example: at cooldown 2 this returns false twice, dropping to 1 and then 0, and the third
        // call returns true and resets the cooldown to 4 to 6.
        if (fireCooldown > 0) {
            fireCooldown--;
            return false;
        }
        fireCooldown = 4 + owner.getRandom().nextInt(3);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Both timers run only on the server; clients see the discard through normal entity
        // removal.
        if (level().isClientSide()) return;

        if (lingerTicks > 0) {
            lingerTicks--;
            if (lingerTicks <= 0) {
                this.discard();
            }
            return;
        }

        // Example: a lifetime of 3 reaches 2, 1, then 0 and is discarded on the third tick; a
        // lifetime of 0 drops to -1 and is discarded on the first.
        if (lifeTicks >= 0 && --lifeTicks <= 0) {
            this.discard();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "rotate", 0, state -> {
            state.setAnimation(ROTATE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUuid = tag.getUUID("Owner");
        }
        lifeTicks = tag.getInt("Life");
        lingerTicks = tag.getInt("Linger");
        skyGate = tag.getBoolean("Sky");
        gateIndex = tag.getInt("GateIndex");
        fireCooldown = tag.getInt("FireCooldown");
        // The saved look vector wins, and setPortalAim recomputes yaw and pitch from it; saved
        // angles are used only for tags with no look vector.
        if (tag.contains("LookX")) {
            setPortalAim(new Vec3(tag.getFloat("LookX"), tag.getFloat("LookY"), tag.getFloat("LookZ")));
        } else if (tag.contains("SyncYaw")) {
            setPortalRotation(tag.getFloat("SyncYaw"), tag.getFloat("SyncPitch"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
        }
        tag.putInt("Life", lifeTicks);
        tag.putInt("Linger", lingerTicks);
        tag.putBoolean("Sky", skyGate);
        tag.putInt("GateIndex", gateIndex);
        tag.putInt("FireCooldown", fireCooldown);
        // Both the vector and the angles are saved, so either branch of the read side can restore
        // the aim.
        Vec3 look = getSyncedLook();
        tag.putFloat("LookX", (float) look.x);
        tag.putFloat("LookY", (float) look.y);
        tag.putFloat("LookZ", (float) look.z);
        tag.putFloat("SyncYaw", getSyncedYaw());
        tag.putFloat("SyncPitch", getSyncedPitch());
    }

    @Nullable
    public LivingEntity resolveOwner() {
        if (ownerUuid == null) return null;
        // Owner lookup by UUID works only on a ServerLevel; on a client this always returns null.
        if (level() instanceof ServerLevel sl) {
            Entity entity = sl.getEntity(ownerUuid);
            return entity instanceof LivingEntity living ? living : null;
        }
        return null;
    }
}
