/*
 * Non-colliding entity that follows a living host carrying the projection glass effect.
 * ProjectionGlassFrameHooks creates it and sets the host UUID. Each server tick looks up the host
 * and discards the frame if the host is missing, dead or no longer has the effect. Otherwise it
 * places the frame through ProjectionGlassFramePosition and copies the host's body yaw. The host
 * UUID is not synced; it is only saved to and loaded from NBT.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Frame entity for {@link com.github.ixrotro.trnightmare.registry.NightmareMobEffects#PROJECTION_GLASS}.
 * It only tracks the host; the server moves it onto the host every tick and discards it
 * once the host is gone or no longer has the effect.
 */
public class ProjectionGlassFrameEntity extends Entity {

    /**
     * NBT key under which the host UUID is saved.
     */
    public static final String TAG_HOST = "Host";

    /**
     * Null until the hooks set it or it is loaded from save data. A frame whose host is still null
     * discards itself on its next server tick.
     */
    @Nullable
    private UUID hostUuid;

    public ProjectionGlassFrameEntity(EntityType<? extends ProjectionGlassFrameEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // noCulling lets the renderer skip the view-frustum test for this entity.
        this.noCulling = true;
        this.setInvulnerable(true);
        this.setNoGravity(true);
    }

    /**
     * Same scaling as the afterimage: NaN or sizes under one block fall back to 1, which gives a
     * 64-block range at view scale 1.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        double size = Math.max(1.0D, this.getBoundingBox().getSize());
        if (Double.isNaN(size)) {
            size = 1.0D;
        }
        size *= 64.0D * getViewScale();
        return distanceSq < size * size;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        /* Fixed box around the frame, reaching well above it, so it is not culled early. */
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        return new AABB(x - 2.5D, y - 1.0D, z - 2.5D, x + 2.5D, y + 5.0D, z + 2.5D);
    }

    /**
     * No synced fields, so the host UUID does not reach the client through entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setHostUuid(UUID hostUuid) {
        this.hostUuid = hostUuid;
    }

    @Nullable
    public UUID getHostUuid() {
        return hostUuid;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (this.hostUuid == null) {
            this.discard();
            return;
        }
        // The host is looked up only in this server level; a host that is not found there counts
        // as gone.
        Entity hostEntity = serverLevel.getEntity(this.hostUuid);
        if (!(hostEntity instanceof LivingEntity living) || !living.isAlive()) {
            this.discard();
            return;
        }
        if (!living.hasEffect(NightmareMobEffects.PROJECTION_GLASS)) {
            this.discard();
            return;
        }
        // Leaves any vehicle so that the frame's position comes only from the host.
        if (this.isPassenger()) {
            this.stopRiding();
        }
        ProjectionGlassFramePosition.applyWorldPosition(this, living);
        // Previous yaw is copied from the host's previous body yaw, so the frame turns in step
        // with the host. Pitch is fixed at 0 and velocity is zeroed.
        this.setYRot(living.yBodyRot);
        this.yRotO = living.yBodyRotO;
        this.setXRot(0.0F);
        this.xRotO = 0.0F;
        this.setDeltaMovement(0.0D, 0.0D, 0.0D);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isAttackable() {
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

    /**
     * The host UUID is written only when set. On load, a missing key leaves hostUuid null, so the
     * frame discards itself on its first server tick.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.hostUuid != null) {
            tag.putUUID(TAG_HOST, this.hostUuid);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID(TAG_HOST)) {
            this.hostUuid = tag.getUUID(TAG_HOST);
        }
    }
}
