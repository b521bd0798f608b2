/*
 * Keeps a timed gate entity on the server and syncs its fixed aim to clients. The full constructor
 * stores the owner's UUID, the sky flag, the life, the position and the aim. setPortalAim
 * normalizes the aim and writes it, with the yaw and pitch derived from it, into synced data,
 * which clients read through the getters. Each server tick counts down either the linger timer or
 * the life timer and discards the gate at zero; beginLinger takes priority and turns the life
 * timer off. Callers step a per-gate fire cooldown, all state round-trips through save data, and
 * resolveOwner looks the owner up again by UUID.
 */
package com.github.ixrotro.trnightmare.main.entity.mysticism;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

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

/**
 * Gate summoned by Gate of Babylon.
 * <p>
 * The server stores a fixed world-space look vector at spawn, then mirrors it to
 * synced client data together with the derived yaw and pitch.
 */
public class GateOfBabylonPortalEntity extends AbstractMysticismGeoEntity {

    /**
     * Five synced float slots: yaw and pitch in degrees, then the three components of the unit
     * look vector; the code here writes them only through setPortalAim and setPortalRotation.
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

    private static final RawAnimation ROTATE =
            RawAnimation.begin().thenLoop("animation.gate_of_babylon.gate_rotation");

    @Nullable
    private UUID ownerUuid;
    /**
     * -1 means no life countdown, because tick only decrements when lifeTicks is at least 0; the
     * type-only constructor and beginLinger both leave it at -1.
     */
    private int lifeTicks = -1;
    /**
     * While positive, this countdown replaces the life timer in tick.
     */
    private int lingerTicks;
    private boolean skyGate;
    private int gateIndex;
    /**
     * Calls left before tickAndReadyFire next returns true.
     */
    private int fireCooldown;

    public GateOfBabylonPortalEntity(EntityType<? extends GateOfBabylonPortalEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The owner is kept only as a UUID, so it survives save and load and is found again through
     * resolveOwner.
     */
    public GateOfBabylonPortalEntity(Level level, LivingEntity owner, Vec3 pos, Vec3 aim, boolean skyGate, int lifeTicks) {
        this(NeoNightmareEntityTypes.GATE_OF_BABYLON.get(), level);
        this.ownerUuid = owner.getUUID();
        this.skyGate = skyGate;
        this.lifeTicks = lifeTicks;
        this.setPos(pos.x, pos.y, pos.z);
        this.setPortalAim(aim);
    }

    /** Normalize the aim, sync it as the look vector and derive yaw/pitch from it. */
    public void setPortalAim(Vec3 aim) {
        // A near-zero vector has no usable direction, so it falls back to +Z, the same default
        // look set in defineSynchedData.
        if (aim.lengthSqr() < 1.0e-6) {
            aim = new Vec3(0.0D, 0.0D, 1.0D);
        }
        aim = aim.normalize();
        this.entityData.set(SYNC_LOOK_X, (float) aim.x);
        this.entityData.set(SYNC_LOOK_Y, (float) aim.y);
        this.entityData.set(SYNC_LOOK_Z, (float) aim.z);

        // Yaw is atan2(x, z) in degrees: +Z gives 0, +X gives 90 and -X gives -90.
        float yaw = (float) (Math.atan2(aim.x, aim.z) * (180.0D / Math.PI));
        // Pitch is minus asin(y) in degrees, so straight up (y = 1) gives -90 and straight down
        // gives 90; the clamp keeps rounding after normalize inside asin's domain of [-1, 1].
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1.0D, Math.min(1.0D, aim.y))));
        this.setPortalRotation(yaw, pitch);
    }

    /** Mirror server-computed yaw/pitch into synced entity data for clients. */
    public void setPortalRotation(float yaw, float pitch) {
        // Sets both the live rotation and the synced copies; the getters and the save data read
        // the synced copies.
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.entityData.set(SYNC_YAW, yaw);
        this.entityData.set(SYNC_PITCH, pitch);
    }

    /** Fixed aim captured when the gate spawned. */
    public Vec3 getSyncedLook() {
        return new Vec3(
                this.entityData.get(SYNC_LOOK_X),
                this.entityData.get(SYNC_LOOK_Y),
                this.entityData.get(SYNC_LOOK_Z));
    }

    public float getSyncedYaw() {
        return this.entityData.get(SYNC_YAW);
    }

    public float getSyncedPitch() {
        return this.entityData.get(SYNC_PITCH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Look (0, 0, 1) with yaw 0 and pitch 0 is exactly what setPortalAim derives for +Z, so a
        // gate built without an aim is still consistent.
        builder.define(SYNC_YAW, 0.0f)
                .define(SYNC_PITCH, 0.0f)
                .define(SYNC_LOOK_X, 0.0f)
                .define(SYNC_LOOK_Y, 0.0f)
                .define(SYNC_LOOK_Z, 1.0f);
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

    /**
     * Moving life to -1 stops the life branch in tick. A linger of 0 or less skips the linger
     * branch too, so tick never discards the gate.
     */
    public void beginLinger(int ticks) {
        this.lingerTicks = ticks;
        this.lifeTicks = -1;
    }

    /**
     * Draws 0 to 5 only when no cooldown is pending, so a repeat call does not reset a running
     * cooldown.
     */
    public void seedFireCooldown(LivingEntity owner) {
        if (fireCooldown <= 0) {
            fireCooldown = owner.getRandom().nextInt(6);
        }
    }

    /**
     * Example: with a cooldown of 2 the calls return false, false, then true, and the reload to 4
     * to 6 means another 4 to 6 false calls before the next true.
     */
    public boolean tickAndReadyFire(LivingEntity owner) {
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
        // Timers run only on the server; the client does nothing beyond the superclass tick.
        if (this.level().isClientSide()) return;
        if (lingerTicks > 0) {
            lingerTicks--;
            if (lingerTicks <= 0) discard();
            return;
        }
        // Pre-decrement: a life of 1 or of 0 both discard on the first tick, and a negative life
        // never counts down.
        if (lifeTicks >= 0 && --lifeTicks <= 0) discard();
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
        // Missing keys read as 0 or false, so a tag without Life gives lifeTicks 0, which the next
        // server tick discards.
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner");
        lifeTicks = tag.getInt("Life");
        lingerTicks = tag.getInt("Linger");
        skyGate = tag.getBoolean("Sky");
        gateIndex = tag.getInt("GateIndex");
        fireCooldown = tag.getInt("FireCooldown");
        // The stored look vector wins and yaw and pitch are derived again from it; saved yaw and
        // pitch are applied directly only when no look vector is stored.
        if (tag.contains("LookX")) {
            setPortalAim(new Vec3(
                    tag.getFloat("LookX"),
                    tag.getFloat("LookY"),
                    tag.getFloat("LookZ")));
        } else if (tag.contains("SyncYaw")) {
            setPortalRotation(tag.getFloat("SyncYaw"), tag.getFloat("SyncPitch"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        tag.putInt("Life", lifeTicks);
        tag.putInt("Linger", lingerTicks);
        tag.putBoolean("Sky", skyGate);
        tag.putInt("GateIndex", gateIndex);
        tag.putInt("FireCooldown", fireCooldown);
        // Both the look vector and the yaw and pitch are written, so either branch of
        // readAdditionalSaveData can restore the rotation.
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
        if (level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(ownerUuid);
            return e instanceof LivingEntity living ? living : null;
        }
        return null;
    }
}
