/*
 * Holds a player's pose as a still, non-colliding copy used as a trail afterimage. A caller sets
 * up a new entity with applyFromOwner, or reuses a pooled one with refreshFromSnapshot. Both write
 * the owner's UUID, name, slim flag and alpha into synced data, then applySnapshot places the
 * entity and stores the walk, attack, sprint and ground values. The getters expose those synced
 * values to the client. Each tick keeps the entity frozen at full health and discards it when its
 * lifetime runs out, its owner fails the checks, or the owner comes too close.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Non-interactive afterimage: no pathing, no AI, cannot be hurt.
 * Vanishes when its life ticks run out, when the source player is missing/dead, or when
 * the player comes within {@link #VANISH_NEAR_PLAYER_DIST} of it.
 */
public class ProjectionAfterimageEntity extends PathfinderMob {

    /**
     * Owner UUID. On the server, tick discards the entity if this is still empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_SOURCE_PLAYER =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Owner profile name, synced so the client can read it through getSourcePlayerName.
     */
    private static final EntityDataAccessor<String> DATA_SOURCE_NAME =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.STRING);
    /**
     * This field and the next two hold the walk-animation position, walk speed and attack swing
     * copied from the snapshot. They are only read back through the getSnap getters.
     */
    private static final EntityDataAccessor<Float> DATA_WALK_POS =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WALK_SPEED =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ATTACK =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.FLOAT);
    /**
     * This and DATA_ON_GROUND back the isSprinting and onGround overrides, so those return the
     * snapshot's values instead of the entity's own state.
     */
    private static final EntityDataAccessor<Boolean> DATA_SPRINTING =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ON_GROUND =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.BOOLEAN);
    /** 0 = transparent, 1 = opaque. Pushed by the trail ring buffer. */
    private static final EntityDataAccessor<Float> DATA_TRAIL_ALPHA =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Whether the owner's profile uses the slim arm model. It is computed again on every apply or
     * refresh.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.defineId(ProjectionAfterimageEntity.class, EntityDataSerializers.BOOLEAN);

    /** Afterimage vanishes the moment the player comes this close. */
    private static final double VANISH_NEAR_PLAYER_DIST = 0.1D;

    /**
     * Tick count at which the entity discards itself. tick only checks lifeTicks when it is above
     * 0, so this default of -1, or any value of 0 or below, means no time limit.
     */
    private int lifeTicks = -1;

    /**
     * Turns off collision, gravity, AI, loot pickup and sound and makes the entity invulnerable,
     * so it only moves when a snapshot is applied.
     */
    public ProjectionAfterimageEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setNoGravity(true);
        this.setNoAi(true);
        this.setCanPickUpLoot(false);
    }

    /**
     * Very high max health, full knockback resistance and zero speed. tick also resets health to
     * the maximum every tick.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1_000_000.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * No goals are registered; together with setNoAi this leaves the mob with no behaviour at all.
     */
    @Override
    protected void registerGoals() {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SOURCE_PLAYER, Optional.empty());
        builder.define(DATA_SOURCE_NAME, "");
        builder.define(DATA_WALK_POS, 0.0F);
        builder.define(DATA_WALK_SPEED, 0.0F);
        builder.define(DATA_ATTACK, 0.0F);
        builder.define(DATA_SPRINTING, false);
        // Until the first snapshot arrives, the defaults describe a grounded, fully opaque,
        // wide-model pose with no owner.
        builder.define(DATA_ON_GROUND, true);
        builder.define(DATA_TRAIL_ALPHA, 1.0F);
        builder.define(DATA_SLIM, false);
    }

    /**
     * Setup for a freshly created entity. It always sets alpha to 1, so a caller that wants a
     * faded slot must call setTrailAlpha afterwards.
     */
    public void applyFromOwner(Player owner, PoseSnapshot snap) {
        this.entityData.set(DATA_SOURCE_PLAYER, Optional.of(owner.getUUID()));
        this.entityData.set(DATA_SOURCE_NAME, owner.getGameProfile().getName());
        this.entityData.set(DATA_TRAIL_ALPHA, 1.0F);
        this.entityData.set(DATA_SLIM, PlayerSkinProfileUtil.hasSlimSkinModel(owner.getGameProfile()));
        applySnapshot(snap);
    }

    /** Re-push pose + alpha onto a pooled afterimage (trail ring buffer reuse). */
    public void refreshFromSnapshot(Player owner, PoseSnapshot snap, float trailAlpha) {
        // Same steps as applyFromOwner except that the alpha comes from the caller. The owner
        // fields are rewritten each time, so a reused entity takes the current owner's name and
        // skin model.
        this.entityData.set(DATA_SOURCE_PLAYER, Optional.of(owner.getUUID()));
        this.entityData.set(DATA_SOURCE_NAME, owner.getGameProfile().getName());
        this.entityData.set(DATA_TRAIL_ALPHA, trailAlpha);
        this.entityData.set(DATA_SLIM, PlayerSkinProfileUtil.hasSlimSkinModel(owner.getGameProfile()));
        applySnapshot(snap);
    }

    /** Slim skin model arms (true) vs default wide (false). */
    public boolean isSlimModel() {
        // Boolean.TRUE.equals returns false for a null value instead of throwing.
        return Boolean.TRUE.equals(this.entityData.get(DATA_SLIM));
    }

    /**
     * Copies position, rotations and stance first, then the animation values.
     */
    private void applySnapshot(PoseSnapshot snap) {
        this.moveTo(snap.position().x, snap.position().y, snap.position().z, snap.yRot(), snap.xRot());
        this.setYBodyRot(snap.yBodyRot());
        // Each previous-tick rotation is set equal to the current one, so there is no difference
        // to interpolate across and the pose changes in one step instead of sweeping from the old
        // angle.
        this.yBodyRotO = snap.yBodyRot();
        this.setYHeadRot(snap.yHeadRot());
        this.yHeadRotO = snap.yHeadRot();
        this.yRotO = snap.yRot();
        this.xRotO = snap.xRot();
        this.setPose(snap.stancePose());
        this.entityData.set(DATA_WALK_POS, snap.walkPos());
        this.entityData.set(DATA_WALK_SPEED, snap.walkSpeed());
        this.entityData.set(DATA_ATTACK, snap.attackAnim());
        this.entityData.set(DATA_SPRINTING, snap.sprinting());
        this.entityData.set(DATA_ON_GROUND, snap.grounded());
        // Besides the synced copies, the walk speed is also fed into walkAnimation and the
        // grounded flag into the entity's own ground state.
        this.walkAnimation.setSpeed(snap.walkSpeed());
        this.setOnGround(snap.grounded());
    }

    @Override
    public boolean isSprinting() {
        return Boolean.TRUE.equals(this.entityData.get(DATA_SPRINTING));
    }

    @Override
    public boolean onGround() {
        return Boolean.TRUE.equals(this.entityData.get(DATA_ON_GROUND));
    }

    public float getTrailAlpha() {
        return this.entityData.get(DATA_TRAIL_ALPHA);
    }

    public void setTrailAlpha(float alpha) {
        this.entityData.set(DATA_TRAIL_ALPHA, alpha);
    }

    public Optional<UUID> getSourcePlayerUuid() {
        return this.entityData.get(DATA_SOURCE_PLAYER);
    }

    public String getSourcePlayerName() {
        return this.entityData.get(DATA_SOURCE_NAME);
    }

    public float getSnapWalkPos() {
        return this.entityData.get(DATA_WALK_POS);
    }

    public float getSnapWalkSpeed() {
        return this.entityData.get(DATA_WALK_SPEED);
    }

    public float getSnapAttackAnim() {
        return this.entityData.get(DATA_ATTACK);
    }

    public void setLifeTicks(int lifeTicks) {
        this.lifeTicks = lifeTicks;
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity and health are reset every tick, before any discard check, so nothing can move
        // the image or wear it down.
        this.setDeltaMovement(Vec3.ZERO);
        this.setHealth(this.getMaxHealth());
        // Runs on both sides. With lifeTicks 40, the entity is discarded on the first tick where
        // tickCount reaches 40.
        if (this.lifeTicks > 0 && this.tickCount >= this.lifeTicks) {
            this.discard();
            return;
        }
        // Owner checks run only on the server; a client copy disappears when the server removes
        // the entity.
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel server) {
            Optional<UUID> id = this.getSourcePlayerUuid();
            if (id.isEmpty()) {
                this.discard();
                return;
            }
            Player p = server.getPlayerByUUID(id.get());
            if (p == null || !p.isAlive()) {
                this.discard();
                return;
            }
            // At 0.1 blocks this fires only when the owner's position almost matches the image's,
            // for example when a stationary player's oldest trail pose equals their current one.
            if (p.distanceTo(this) < VANISH_NEAR_PLAYER_DIST) {
                this.discard();
                return;
            }
        }
    }

    /**
     * Returns false for every damage source, whether or not the owner caused it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity directEntity = source.getDirectEntity();
        if (isOwnedBySource(directEntity)) {
            return false;
        }
        Entity sourceEntity = source.getEntity();
        if (isOwnedBySource(sourceEntity)) {
            return false;
        }
        return false;
    }

    /**
     * True only when the entity is non-null, an owner UUID is stored, and the two UUIDs match.
     */
    private boolean isOwnedBySource(Entity sourceEntity) {
        if (sourceEntity == null) return false;
        Optional<UUID> ownerId = this.getSourcePlayerUuid();
        return ownerId.isPresent() && ownerId.get().equals(sourceEntity.getUUID());
    }

    /**
     * This override and the next three keep the image out of attack targeting, ray picking,
     * pushing and projectile hits.
     */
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

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    /**
     * Render range scales with the bounding box. Math.max returns NaN for a NaN size, which is why
     * the size is reset to 1. For a box under 1 block at view scale 1, the image renders while
     * distanceSq is below 4096, that is, within 64 blocks.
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
}
