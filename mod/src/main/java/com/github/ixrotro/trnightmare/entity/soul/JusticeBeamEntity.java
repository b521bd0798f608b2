/*
 * Stores a beam's geometry as synced entity data so clients can draw it between two points. spawn
 * turns the two endpoints into an origin position, a length and a yaw/pitch pair, fills the synced
 * fields, then adds the entity to the level. On the server, tick removes the entity once its age
 * reaches the synced lifetime. The entity has no collision and ignores damage, so it exists only
 * to be drawn until it expires.
 */
package com.github.ixrotro.trnightmare.entity.soul;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Entity that only holds the data needed to render a beam. The server discards it after
 * {@link #getLifetime()} ticks.
 */
public class JusticeBeamEntity extends Entity {

    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(JusticeBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(JusticeBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_YAW =
            SynchedEntityData.defineId(JusticeBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_PITCH =
            SynchedEntityData.defineId(JusticeBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(JusticeBeamEntity.class, EntityDataSerializers.INT);

    public JusticeBeamEntity(EntityType<? extends JusticeBeamEntity> type, Level level) {
        super(type, level);
        // The drawn beam reaches far past the entity's own position, so culling is turned off to
        // keep it from vanishing when that position is off-screen.
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Spawns a beam from {@code from} to {@code to} in {@code level}. Lifetime in server ticks.
     * Returns the spawned entity (already added to the level).
     */
    public static JusticeBeamEntity spawn(Level level, Vec3 from, Vec3 to, float width, int lifetime) {
        JusticeBeamEntity beam = new JusticeBeamEntity(NightmareEntityTypes.JUSTICE_BEAM.get(), level);
        Vec3 delta = to.subtract(from);
        // When the endpoints coincide (squared length under 1e-6), +Z is used so normalize is
        // never called on a zero vector; the stored length is then near zero.
        Vec3 dir = delta.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : delta.normalize();
        beam.setPos(from.x, from.y, from.z);
        beam.entityData.set(LENGTH, (float) delta.length());
        beam.entityData.set(WIDTH, width);
        // Yaw comes from atan2(-x, z) in degrees, so a beam along +Z gives 0 and one along +X
        // gives atan2(-1, 0) = -90.
        beam.entityData.set(DIR_YAW, (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG));
        // The elevation angle is negated, so a beam pointing straight up, (0,1,0), gets pitch -90.
        beam.entityData.set(DIR_PITCH, (float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG));
        beam.entityData.set(LIFETIME, lifetime);
        // All synced fields are set before the entity joins the level.
        level.addFreshEntity(beam);
        return beam;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply to a beam built from its type alone: length 1, width 0.3, lifetime
        // 8 ticks.
        builder.define(LENGTH, 1.0f);
        builder.define(WIDTH, 0.3f);
        builder.define(DIR_YAW, 0.0f);
        builder.define(DIR_PITCH, 0.0f);
        builder.define(LIFETIME, 8);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards, and clients follow that removal; a lifetime of 0 or less
        // removes the beam on its first server tick.
        if (!this.level().isClientSide() && this.tickCount >= this.getLifetime()) {
            this.discard();
        }
    }

    public float getLength() { return this.entityData.get(LENGTH); }
    public float getWidth() { return this.entityData.get(WIDTH); }
    public float getDirYaw() { return this.entityData.get(DIR_YAW); }
    public float getDirPitch() { return this.entityData.get(DIR_PITCH); }
    public int getLifetime() { return this.entityData.get(LIFETIME); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
    /**
     * Beams are never written to disk, which is why both save methods are empty.
     */
    @Override
    public boolean shouldBeSaved() { return false; }
    @Override
    public boolean isPickable() { return false; }
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }
}
