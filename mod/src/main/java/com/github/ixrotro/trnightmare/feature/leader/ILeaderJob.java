package com.github.ixrotro.trnightmare.feature.leader;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/**
 * Strategy interface for a leader-assigned job implementation.
 * Each leader job class implements this interface.
 */
public interface ILeaderJob {

    /** Called once when this job is assigned to a subordinate. */
    default void onAssigned(LivingEntity entity, BlockPos origin, UUID ownerUUID) {
        // no-op default
    }

    /**
     * Called each server tick while this job is active.
     */
    void tick(LivingEntity entity, BlockPos origin, UUID ownerUUID);

    /** Called when the job completes successfully. */
    default void onCompleted(LivingEntity entity) { }

    /** Called when the job fails with a reason code. */
    default void onFailed(LivingEntity entity, String reason) { }

    /** Called when the job is cancelled. */
    default void onCancelled(LivingEntity entity) { }

    /** The work area radius in blocks for this job. */
    int getWorkAreaRadius();

    /** The enum type for this job. */
    LeaderJob getJobType();

    /**
     * Validate that the entity is suitable to perform this job.
     */
    default boolean validateSubordinate(LivingEntity entity) {
        // Any entity is accepted unless a job overrides this check.
        return true;
    }
}
