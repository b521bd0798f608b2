/*
 * Creates a short-lived display entity that sits on a living target and carries a level count for
 * rendering. `mark` stores the target's network ID, spawn game time and level count in synced data
 * so clients can read them. The server `tick` snaps it to the target each tick and discards it
 * once it is older than `LIFE` ticks or the target is gone. It has no physics or gravity, cannot
 * be picked and is never saved.
 */
package com.github.ixrotro.trnightmare.entity.disaster;

import com.github.ixrotro.trnightmare.registry.entity.DisasterEntityRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Cosmetic {@code +N} levels marker that follows its target entity and is discarded after
 * {@link #LIFE} ticks.
 */
public class PromotionMarkEntity extends Entity {

    /**
     * Lifetime in ticks; `tick` discards the mark once its age exceeds 34.
     */
    public static final int LIFE = 34;

    /**
     * Network entity ID rather than UUID; -1 until `mark` sets it.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(PromotionMarkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(PromotionMarkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LEVELS =
            SynchedEntityData.defineId(PromotionMarkEntity.class, EntityDataSerializers.INT);

    public PromotionMarkEntity(EntityType<? extends PromotionMarkEntity> type, Level level) {
        super(type, level);
        // No physics or gravity, so its position changes only through `setPos`.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Places a {@code +levels} marker over {@code target}. */
    public static void mark(LivingEntity target, int levels) {
        PromotionMarkEntity mark = new PromotionMarkEntity(DisasterEntityRegistration.PROMOTION_MARK.get(), target.level());
        mark.entityData.set(TARGET, target.getId());
        // Spawn time, stored as an int for the INT synced field; `age` measures from it.
        mark.entityData.set(BORN, (int) target.level().getGameTime());
        mark.entityData.set(LEVELS, levels);
        mark.setPos(target.getX(), target.getY(), target.getZ());
        target.level().addFreshEntity(mark);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, -1);
        builder.define(BORN, 0);
        // Defaults only matter before `mark` sets the real values.
        builder.define(LEVELS, 2);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /** Ticks since the mark was placed, fractional between ticks. */
    public float age(float partialTick) {
        // Example: born at 500, game time 510 and partialTick 0.25 give an age of 10.25.
        return level().getGameTime() - entityData.get(BORN) + partialTick;
    }

    public int levels() {
        return entityData.get(LEVELS);
    }

    @Nullable
    public Entity target() {
        // Null when no entity with that ID exists in this level.
        return level().getEntity(entityData.get(TARGET));
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime and following run only on the server; clients just read the synced data.
        if (!(level() instanceof ServerLevel)) return;
        Entity target = target();
        // Also discards when the target is removed or cannot be found by ID.
        if (age(0) > LIFE || target == null || target.isRemoved()) {
            discard();
            return;
        }
        setPos(target.getX(), target.getY(), target.getZ()); // follow the target
    }
}
