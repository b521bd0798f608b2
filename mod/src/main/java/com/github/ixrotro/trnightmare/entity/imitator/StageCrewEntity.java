package com.github.ixrotro.trnightmare.entity.imitator;

import com.github.ixrotro.trnightmare.feature.imitator.StageCrewAppearanceHelper;

import dev.shadowako.nightmareutils.morph.MimicShapeAccess;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Stage crew entity built on Tensura's CloneEntity.
 *
 * The entity stores a mimic shape that defines its visual appearance and dimensions.
 * The mimic shape is kept in sync with this entity every tick, and the server
 * periodically re-sends the shape to tracking clients.
 */
public class StageCrewEntity extends CloneEntity implements MimicShapeAccess {

    public static final String TAG = "trnightmare_stage_crew";

    /** The entity used as this crew member's visual shape. May be null. */
    @Nullable
    private LivingEntity mimicShape;

    /**
     * Stays -1 until one of the setters supplies a variant.
     */
    private int mimicShapeVariant = -1;

    public StageCrewEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
        // Every instance carries this tag in its persistent data, so isStageCrew() reads true for
        // anything built through this constructor.
        this.getPersistentData().putBoolean(TAG, true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // Runs after the parent's spawn setup and marks this entity to skip its EP drop.
        TensuraEPCapability.setSkippingEPDrop(this, true);
        return data;
    }

    public boolean isStageCrew() {
        return this.getPersistentData().getBoolean(TAG);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The hitbox follows the mimic shape while one is set. refreshDimensions() must run after
        // a change before the new size applies.
        if (this.mimicShape != null) {
            return this.mimicShape.getDimensions(pose);
        }
        return super.getDefaultDimensions(pose);
    }

    @Override
    public void tick() {
        super.tick();
        this.syncMimicShapeTick();
    }

    /**
     * Keeps the mimic shape's position, rotation and state in sync with this entity every tick.
     * On the client, animation fields (swing, attack, hurt and age counters) are copied as well;
     * on the server, the shape is re-sent to tracking clients every 20 ticks.
     */
    private void syncMimicShapeTick() {
        LivingEntity shape = this.mimicShape;
        if (shape == null) return;

        shape.setPos(this.getX(), this.getY(), this.getZ());
        shape.setYRot(this.getYRot());
        shape.setXRot(this.getXRot());
        shape.setYHeadRot(this.getYHeadRot());
        shape.yBodyRot = this.yBodyRot;
        shape.yBodyRotO = this.yBodyRotO;

        shape.setPose(this.getPose());
        shape.setShiftKeyDown(this.isShiftKeyDown());
        shape.setSprinting(this.isSprinting());
        shape.setSwimming(this.isSwimming());
        shape.setOnGround(this.onGround());
        // These are reapplied every tick, so any shape passed to either setter stays invulnerable,
        // ignores gravity and runs no AI.
        shape.setInvulnerable(true);
        shape.setNoGravity(true);

        if (shape instanceof Mob mob) mob.setNoAi(true);

        // Animation counters are copied only on the client. The return skips the periodic server
        // resend.
        if (this.level().isClientSide()) {
            shape.tickCount = this.tickCount;
            shape.hurtTime = this.hurtTime;
            shape.deathTime = this.deathTime;
            shape.swingTime = this.swingTime;
            shape.swinging = this.swinging;
            shape.swingingArm = this.swingingArm;
            shape.attackAnim = this.attackAnim;
            shape.oAttackAnim = this.oAttackAnim;
            return;
        }

        // Resends every 20 ticks, so clients that start tracking later get the shape within one
        // second at the normal tick rate.
        if (this.tickCount % 20 == 0) {
            StageCrewAppearanceHelper.syncShapeToTracking(this);
        }
    }

    // ── MimicShapeAccess ───────────────────────────────────────────────────

    @Nullable
    @Override
    public LivingEntity nightmareutils$getMimicShape() {
        return this.mimicShape;
    }

    @Override
    public int nightmareutils$getMimicShapeVariant() {
        return this.mimicShapeVariant;
    }

    @Override
    public void nightmareutils$setMimicShape(@Nullable LivingEntity shape, int variant) {
        // Stores the shape only. Unlike applyMimicShape, this neither refreshes dimensions nor
        // syncs to tracking clients.
        this.mimicShape = shape;
        this.mimicShapeVariant = variant;
    }

    @Override
    public void nightmareutils$applyMimicShape(@Nullable LivingEntity shape, int variant) {
        this.mimicShape = shape;
        this.mimicShapeVariant = variant;
        this.refreshDimensions();
        if (!this.level().isClientSide()) {
            StageCrewAppearanceHelper.syncShapeToTracking(this);
        }
    }
}
