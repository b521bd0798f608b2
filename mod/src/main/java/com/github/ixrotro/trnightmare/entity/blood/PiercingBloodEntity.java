package com.github.ixrotro.trnightmare.entity.blood;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.registry.entity.BloodMagicRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Piercing Blood's beam — an unsaved anchor entity that follows the caster's eye position.
 * It stays alive while {@link #keepAlive()} keeps being called, and fades out and discards
 * itself a few ticks after renewal stops or the caster dies.
 */
public class PiercingBloodEntity extends Entity {

    /**
     * Ticks the fade-out lasts after end(). Discarding waits one tick past this.
     */
    public static final int FADE_TICKS = 6;

    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(
            PiercingBloodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RANGE = SynchedEntityData.defineId(
            PiercingBloodEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds the tickCount at which the beam ended, or -1 while it runs. It is synced so the client
     * fades in step.
     */
    private static final EntityDataAccessor<Integer> ENDED = SynchedEntityData.defineId(
            PiercingBloodEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side renewal clock. It is not synced and not saved.
     */
    private int lastKept;

    public PiercingBloodEntity(EntityType<? extends PiercingBloodEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawn a beam for this caster. */
    public static PiercingBloodEntity fire(ServerLevel level, LivingEntity caster, double range) {
        PiercingBloodEntity beam = new PiercingBloodEntity(BloodMagicRegistration.PIERCING_BLOOD.get(), level);
        Vec3 eye = caster.getEyePosition();
        beam.moveTo(eye.x, eye.y, eye.z, 0, 0);
        beam.entityData.set(OWNER, caster.getId());
        beam.entityData.set(RANGE, (float) range);
        // Starts the renewal window at spawn, so the beam is not ended before the first
        // keepAlive().
        beam.lastKept = beam.tickCount;
        level.addFreshEntity(beam);
        return beam;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 means no owner entity, so owner() yields null until fire() sets the id.
        builder.define(OWNER, -1);
        builder.define(RANGE, 32f);
        builder.define(ENDED, -1);
    }

    @Nullable
    public LivingEntity owner() {
        return this.level().getEntity(this.entityData.get(OWNER)) instanceof LivingEntity living ? living : null;
    }

    public double range() {
        return this.entityData.get(RANGE);
    }

    public void keepAlive() {
        this.lastKept = this.tickCount;
    }

    public boolean ending() {
        return this.entityData.get(ENDED) >= 0;
    }

    public void end() {
        // Only the first call records the end tick, so repeated calls don't restart the fade.
        if (!ending()) this.entityData.set(ENDED, this.tickCount);
    }

    /**
     * Fade envelope, 0..1: ramps in over the first 5 ticks and ramps out over
     * {@link #FADE_TICKS} after the beam ends.
     * @param partialTick partial tick; 0 server-side.
     */
    public float fade(float partialTick) {
        int ended = this.entityData.get(ENDED);
        float age = this.tickCount + partialTick;
        // Fade-in example: at age 2.5 the value is 0.5. Fade-out example: ended at 40, age 43
        // gives 1 - 3/6 = 0.5, and it reaches 0 at 46.
        float in = Math.min(1f, age / 5f);
        if (ended < 0) return in;
        float out = Math.max(0f, 1f - (age - ended) / FADE_TICKS);
        return in * out;
    }

    /** The emission point: the caster's hand, pushed slightly along the look direction. */
    public static Vec3 origin(LivingEntity caster, float partialTick) {
        Vec3 hand = NapalmBurstMagic.hand(caster, partialTick);
        Vec3 look = caster.getViewVector(partialTick);
        // Pushed 0.4 blocks ahead of the hand along the view.
        return hand.add(look.scale(0.4));
    }

    /**
     * Where the beam terminates: first solid block along the look ray, or the max range
     * if it meets nothing. Entities are not considered.
     */
    public static Vec3 end(LivingEntity caster, float partialTick, double range) {
        Vec3 from = origin(caster, partialTick);
        Vec3 look = caster.getViewVector(partialTick);
        BlockHitResult block = caster.level().clip(new ClipContext(
                from, from.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss falls back to the full-range point, so the beam always has finite length.
        return block.getType() == HitResult.Type.MISS ? from.add(look.scale(range)) : block.getLocation();
    }

    @Override
    public void tick() {
        super.tick();
        LivingEntity owner = owner();
        if (owner != null) {
            // stay anchored to the caster
            Vec3 eye = owner.getEyePosition();
            // Repositioning runs on both sides, so the client follows the caster without waiting
            // for sync.
            this.setPos(eye.x, eye.y, eye.z);
        }
        if (this.level().isClientSide()) return;
        if (owner == null || !owner.isAlive()) {
            // If keepAlive() last ran at tick 10, tick 14 ends the beam. Callers must renew within
            // 3 ticks.
            end();
        } else if (!ending() && this.tickCount - this.lastKept > 3) {
            // renewal stopped
            end();
        }
        // With an end at tick 40, the discard happens at tick 47, after fade() has already reached
        // 0.
        if (ending() && this.tickCount - this.entityData.get(ENDED) > FADE_TICKS) {
            this.discard();
        }
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The beam renders out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag compound) {
    }

    /**
     * The beam is never written to disk, so the empty save and load methods are enough.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
