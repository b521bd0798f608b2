/*
 * Keeps a subordinate's assigned job as a compound in its entity persistent data: job id, origin,
 * owner UUID split into two longs, state, failure count, last error, assign time, and an optional
 * fallback job with its active flag and waiting time. assignJob, clearJob and completeJob notify
 * the ILeaderJob implementation from LeaderJobFactory, reset transient work state through
 * LeaderJobWorkHelper, and update a static in-memory set of subordinate UUIDs. Reads go through
 * getJobTag, which upgrades old tags in place and returns the live compound, so setters change
 * stored data directly. hasActiveJob consults both the in-memory set and the stored tag.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobWorkHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class LeaderJobAssignmentHelper {
    private static final String TAG_LEADER_JOB = "trnightmare_leader_job";
    private static final String TAG_JOB_ID = "job_id";
    private static final String TAG_ORIGIN_X = "origin_x";
    private static final String TAG_ORIGIN_Y = "origin_y";
    private static final String TAG_ORIGIN_Z = "origin_z";
    private static final String TAG_ASSIGNED_TIME = "assigned_time";
    private static final String TAG_OWNER_UUID_MSB = "owner_uuid_msb";
    private static final String TAG_OWNER_UUID_LSB = "owner_uuid_lsb";
    private static final String TAG_JOB_STATE = "job_state";
    private static final String TAG_FAILURE_COUNT = "failure_count";
    private static final String TAG_LAST_ERROR = "last_error";
    private static final String TAG_DATA_VERSION = "data_version";
    private static final String TAG_FALLBACK_JOB = "fallback_job";
    private static final String TAG_FALLBACK_ACTIVE = "fallback_active";
    private static final String TAG_WAITING_SINCE = "waiting_since";

    /**
     * Tags whose data_version is below this are migrated when read.
     */
    private static final int CURRENT_VERSION = 1;

    /**
     * In-memory only and not saved; registerActiveJob and clearActiveJobs maintain it apart from
     * the stored tags.
     */
    private static final Set<UUID> ACTIVE_JOB_SUBORDINATES = new HashSet<>();

    private LeaderJobAssignmentHelper() {}

    @Nullable
    public static LeaderJob getAssignedJob(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;
        int jobId = tag.getInt(TAG_JOB_ID);
        return LeaderJob.byId(jobId);
    }

    @Nullable
    public static BlockPos getJobOrigin(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;
        return new BlockPos(
            tag.getInt(TAG_ORIGIN_X),
            tag.getInt(TAG_ORIGIN_Y),
            tag.getInt(TAG_ORIGIN_Z)
        );
    }

    public static void assignJob(LivingEntity subordinate, LeaderJob job, BlockPos origin, UUID ownerUuid) {
        // Read before the tag is replaced, since the new compound overwrites the whole old one.
        LeaderJob previousFallback = getFallbackJob(subordinate);
        LeaderJob previousJob = getAssignedJob(subordinate);
        // The old job's implementation is cancelled first so it can clean up before its data is
        // gone.
        if (previousJob != null) {
            ILeaderJob existingImpl = LeaderJobFactory.getJob(previousJob);
            if (existingImpl != null) existingImpl.onCancelled(subordinate);
        }
        LeaderJobWorkHelper.resetTransientState(subordinate);
        CompoundTag jobTag = new CompoundTag();
        jobTag.putInt(TAG_JOB_ID, job.getId());
        jobTag.putInt(TAG_ORIGIN_X, origin.getX());
        jobTag.putInt(TAG_ORIGIN_Y, origin.getY());
        jobTag.putInt(TAG_ORIGIN_Z, origin.getZ());
        jobTag.putLong(TAG_OWNER_UUID_MSB, ownerUuid.getMostSignificantBits());
        jobTag.putLong(TAG_OWNER_UUID_LSB, ownerUuid.getLeastSignificantBits());
        jobTag.putInt(TAG_JOB_STATE, JobState.IDLE.getId());
        // Wall-clock milliseconds, not game time; getTicksSinceAssignment divides this span by 50.
        jobTag.putLong(TAG_ASSIGNED_TIME, System.currentTimeMillis());
        jobTag.putInt(TAG_FAILURE_COUNT, 0);
        jobTag.putString(TAG_LAST_ERROR, "");
        jobTag.putInt(TAG_DATA_VERSION, CURRENT_VERSION);
        // Keep the previous fallback job unless it is the newly assigned job
        if (previousFallback != null && previousFallback != job) {
            jobTag.putInt(TAG_FALLBACK_JOB, previousFallback.getId());
        }
        subordinate.getPersistentData().put(TAG_LEADER_JOB, jobTag);
        ACTIVE_JOB_SUBORDINATES.add(subordinate.getUUID());
        ILeaderJob impl = LeaderJobFactory.getJob(job);
        // Called after the tag is stored, so the implementation sees the new job data.
        if (impl != null) impl.onAssigned(subordinate, origin, ownerUuid);
    }

    public static void clearJob(LivingEntity subordinate) {
        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) impl.onCancelled(subordinate);
        }
        LeaderJobWorkHelper.resetTransientState(subordinate);
        // Unlike completeJob, clearing also removes the subordinate's home.
        NationHousing.clearHome(subordinate);
        subordinate.getPersistentData().remove(TAG_LEADER_JOB);
        ACTIVE_JOB_SUBORDINATES.remove(subordinate.getUUID());
    }

    public static void completeJob(LivingEntity subordinate) {
        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) impl.onCompleted(subordinate);
        }
        LeaderJobWorkHelper.resetTransientState(subordinate);
        subordinate.getPersistentData().remove(TAG_LEADER_JOB);
        ACTIVE_JOB_SUBORDINATES.remove(subordinate.getUUID());
    }

    public static boolean recordJobFailure(LivingEntity subordinate, String reason) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return false;

        // Increments the stored count and marks the job FAILED before notifying the
        // implementation.
        int failureCount = tag.getInt(TAG_FAILURE_COUNT) + 1;
        tag.putInt(TAG_FAILURE_COUNT, failureCount);
        tag.putString(TAG_LAST_ERROR, reason);
        tag.putInt(TAG_JOB_STATE, JobState.FAILED.getId());

        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) {
                impl.onFailed(subordinate, reason);
            }
        }

        // True while retries remain: failures 1 and 2 return true, the third returns false.
        return failureCount < 3;
    }

    @Nullable
    public static UUID getOwnerUuid(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;
        
        // Null only when both halves are absent; a tag with one half reads the other as 0.
        if (!tag.contains(TAG_OWNER_UUID_MSB) && !tag.contains(TAG_OWNER_UUID_LSB)) {
            return null;
        }
        long msb = tag.getLong(TAG_OWNER_UUID_MSB);
        long lsb = tag.getLong(TAG_OWNER_UUID_LSB);
        // Migrated tags store zeros for both halves, which is treated as having no owner.
        if (msb == 0L && lsb == 0L) return null;
        return new UUID(msb, lsb);
    }

    public static JobState getJobState(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        // Subordinates with no job report IDLE rather than null.
        if (tag == null) return JobState.IDLE;
        int stateId = tag.getInt(TAG_JOB_STATE);
        return JobState.byId(stateId);
    }

    public static void setJobState(LivingEntity subordinate, JobState state) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag != null) {
            tag.putInt(TAG_JOB_STATE, state.getId());
        }
    }

    public static int getFailureCount(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return 0;
        return tag.getInt(TAG_FAILURE_COUNT);
    }

    @Nullable
    public static BlockPos getOriginPosition(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;
        
        // Null only if all three coordinates are missing, whereas getJobOrigin reads missing ones
        // as 0.
        if (!tag.contains(TAG_ORIGIN_X) && !tag.contains(TAG_ORIGIN_Y) && !tag.contains(TAG_ORIGIN_Z)) {
            return null;
        }
        int x = tag.getInt(TAG_ORIGIN_X);
        int y = tag.getInt(TAG_ORIGIN_Y);
        int z = tag.getInt(TAG_ORIGIN_Z);
        return new BlockPos(x, y, z);
    }

    public static String getLastError(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return "";
        return tag.getString(TAG_LAST_ERROR);
    }

    public static boolean hasActiveJob(LivingEntity subordinate) {
        // The stored-tag check lets an entity loaded from saved data count as active before it is
        // re-registered in the set.
        return ACTIVE_JOB_SUBORDINATES.contains(subordinate.getUUID()) || hasStoredJob(subordinate);
    }

    public static boolean hasStoredJob(LivingEntity subordinate) {
        return getJobTag(subordinate) != null;
    }

    public static long getAssignedTime(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return 0;
        return tag.getLong(TAG_ASSIGNED_TIME);
    }

    public static List<UUID> getActiveJobIds() {
        // A copy, so callers can iterate while the set is being changed.
        return new ArrayList<>(ACTIVE_JOB_SUBORDINATES);
    }

    public static void registerActiveJob(LivingEntity subordinate) {
        ACTIVE_JOB_SUBORDINATES.add(subordinate.getUUID());
    }

    public static void unregisterActiveJob(UUID entityId) {
        ACTIVE_JOB_SUBORDINATES.remove(entityId);
    }

    public static void clearActiveJobs() {
        ACTIVE_JOB_SUBORDINATES.clear();
    }

    public static void markWorking(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag != null) {
            tag.putInt(TAG_JOB_STATE, JobState.WORKING.getId());
            tag.putString(TAG_LAST_ERROR, "");
        }
    }

    public static void markWaiting(LivingEntity subordinate, String reason) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag != null) {
            tag.putInt(TAG_JOB_STATE, JobState.WAITING.getId());
            // The waiting reason reuses the last-error field; markWorking clears it again.
            tag.putString(TAG_LAST_ERROR, reason);
        }
    }

    // ── Fallback job ──────────────────────────────────────────────────────────

    @Nullable
    public static LeaderJob getFallbackJob(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null || !tag.contains(TAG_FALLBACK_JOB)) return null;
        return LeaderJob.byId(tag.getInt(TAG_FALLBACK_JOB));
    }

    public static void setFallbackJob(LivingEntity subordinate, @Nullable LeaderJob fallback) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return;
        // Read from the raw id so the fallback is compared with the current primary job.
        LeaderJob primary = LeaderJob.byId(tag.getInt(TAG_JOB_ID));
        // A null fallback, or one equal to the primary job, clears the stored fallback.
        if (fallback == null || fallback == primary) {
            tag.remove(TAG_FALLBACK_JOB);
        } else {
            tag.putInt(TAG_FALLBACK_JOB, fallback.getId());
        }
        // Changing the fallback always resets its active flag and waiting timer.
        tag.remove(TAG_FALLBACK_ACTIVE);
        tag.remove(TAG_WAITING_SINCE);
    }

    public static boolean isFallbackActive(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        return tag != null && tag.getBoolean(TAG_FALLBACK_ACTIVE);
    }

    public static void setFallbackActive(LivingEntity subordinate, boolean active) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag != null) {
            tag.putBoolean(TAG_FALLBACK_ACTIVE, active);
            // Switching fallback on or off restarts the waiting timer.
            tag.remove(TAG_WAITING_SINCE);
        }
    }

    /**
     * Returns the stored waiting-since game time, or -1 if none is stored.
     */
    public static long getWaitingSince(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        // -1 marks "not waiting" since game times are never negative.
        return tag != null && tag.contains(TAG_WAITING_SINCE) ? tag.getLong(TAG_WAITING_SINCE) : -1L;
    }

    public static void setWaitingSince(LivingEntity subordinate, long gameTime) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return;
        // A negative argument clears the timer, matching the -1 sentinel returned by
        // getWaitingSince.
        if (gameTime < 0L) {
            tag.remove(TAG_WAITING_SINCE);
        } else {
            tag.putLong(TAG_WAITING_SINCE, gameTime);
        }
    }

    public static void setOrigin(LivingEntity subordinate, BlockPos origin) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return;
        tag.putInt(TAG_ORIGIN_X, origin.getX());
        tag.putInt(TAG_ORIGIN_Y, origin.getY());
        tag.putInt(TAG_ORIGIN_Z, origin.getZ());
    }

    public static void resetFailureCount(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        // Writes only when the count is nonzero, leaving the tag untouched otherwise.
        if (tag != null && tag.getInt(TAG_FAILURE_COUNT) != 0) {
            tag.putInt(TAG_FAILURE_COUNT, 0);
        }
    }

    public static long getTimeSinceAssignment(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return 0;
        long assignedTime = tag.getLong(TAG_ASSIGNED_TIME);
        return System.currentTimeMillis() - assignedTime;
    }

    public static long getTicksSinceAssignment(LivingEntity subordinate) {
        // Assumes 50 ms per tick (20 ticks per second); for example 1000 ms gives 20 ticks.
        return getTimeSinceAssignment(subordinate) / 50L;
    }

    @Nullable
    private static CompoundTag getJobTag(LivingEntity subordinate) {
        if (!subordinate.getPersistentData().contains(TAG_LEADER_JOB, Tag.TAG_COMPOUND)) {
            return null;
        }
        // getCompound returns the stored child itself, so changes made to it by callers persist.
        CompoundTag tag = subordinate.getPersistentData().getCompound(TAG_LEADER_JOB);

        int version = tag.getInt(TAG_DATA_VERSION);
        // A missing data_version reads as 0, so tags written before versioning are migrated here.
        if (version < CURRENT_VERSION) {
            tag = migrateData(tag, version, CURRENT_VERSION);
        }
        return tag;
    }

    private static CompoundTag migrateData(CompoundTag tag, int fromVersion, int toVersion) {
        // The only upgrade path is 0 to 1; it adds default values for fields absent in older tags
        // and keeps any that exist.
        if (fromVersion == 0 && toVersion >= 1) {
            if (!tag.contains(TAG_OWNER_UUID_MSB)) {
                tag.putLong(TAG_OWNER_UUID_MSB, 0L);
                tag.putLong(TAG_OWNER_UUID_LSB, 0L);
            }
            if (!tag.contains(TAG_JOB_STATE)) {
                tag.putInt(TAG_JOB_STATE, JobState.IDLE.getId());
            }
            if (!tag.contains(TAG_FAILURE_COUNT)) {
                tag.putInt(TAG_FAILURE_COUNT, 0);
            }
            if (!tag.contains(TAG_LAST_ERROR)) {
                tag.putString(TAG_LAST_ERROR, "");
            }
        }

        // The version is stamped so the same tag is not migrated again on later reads.
        tag.putInt(TAG_DATA_VERSION, toVersion);
        return tag;
    }
}
