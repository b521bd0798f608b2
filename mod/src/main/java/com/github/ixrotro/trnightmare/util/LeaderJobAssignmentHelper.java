/*
 * Stores a minion's leader-assigned job as one compound tag in the entity's persistent data, and
 * provides reads, writes and lifecycle transitions on it. Each lifecycle method (assign, clear,
 * complete, fail) first resolves the current job through getJobTag. It then calls the matching
 * ILeaderJob hook from LeaderJobFactory while the tag is still stored, so the hook can read it.
 * Every read goes through getJobTag, which upgrades older tags in place before returning them. A
 * static set of entity UUIDs mirrors which entities hold a job: assignJob and registerActiveJob
 * fill it, and clearJob, completeJob and unregisterActiveJob empty it, while the tag stays
 * authoritative.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.util.leader.LeaderJobFactory;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobWorkHelper;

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

/**
 * Helper для управления персистентными назначениями задач Миньонам.
 * Все данные сохраняются в persistent data сущности через NBT.
 * <p>
 * Формат NBT (data_version=1):
 * - job_id: int
 * - origin_x, origin_y, origin_z: int
 * - assigned_time: long (System.currentTimeMillis())
 * - owner_uuid_msb, owner_uuid_lsb: long (UUID владельца-Лидера)
 * - job_state: int (enum JobState)
 * - failure_count: int
 * - last_error: string
 * - data_version: int (текущая версия схемы)
 * <p>
 * Данные старых версий автоматически мигрируются при чтении в getJobTag().
 */
public final class LeaderJobAssignmentHelper {

    /**
     * Key under which the whole job compound lives in persistent data; removing this key is how a
     * job is dropped.
     */
    private static final String TAG_LEADER_JOB = "trnightmare_leader_job";

    /**
     * Per-field keys inside the job compound; a key missing from a stored tag reads back as 0 or
     * an empty string.
     */
    private static final String TAG_JOB_ID = "job_id";
    private static final String TAG_ORIGIN_X = "origin_x";
    private static final String TAG_ORIGIN_Y = "origin_y";
    private static final String TAG_ORIGIN_Z = "origin_z";
    private static final String TAG_ASSIGNED_TIME = "assigned_time";

    // ==================== ПОЛЯ ДЛЯ ПЕРСИСТЕНТНОСТИ ====================
    private static final String TAG_OWNER_UUID_MSB = "owner_uuid_msb";
    private static final String TAG_OWNER_UUID_LSB = "owner_uuid_lsb";
    private static final String TAG_JOB_STATE = "job_state";
    private static final String TAG_FAILURE_COUNT = "failure_count";
    private static final String TAG_LAST_ERROR = "last_error";
    /**
     * Stored schema version; a tag without it reads as 0, which getJobTag treats as the oldest
     * schema and migrates.
     */
    private static final String TAG_DATA_VERSION = "data_version";

    // Текущая версия схемы данных (увеличивать при breaking changes)
    private static final int CURRENT_VERSION = 1;

    // Кэш активных задач (для быстрого доступа, но NBT — source of truth)
    private static final Set<UUID> ACTIVE_JOB_SUBORDINATES = new HashSet<>();

    private LeaderJobAssignmentHelper() {
    }

    // ========== БАЗОВЫЕ МЕТОДЫ ДОСТУПА К ДАННЫМ ==========

    @Nullable
    public static LeaderJob getAssignedJob(LivingEntity subordinate) {
        // Null only when no job compound is stored; an unknown job_id still resolves, because
        // LeaderJob.byId falls back to ORGANIZE.
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;

        int jobId = tag.getInt(TAG_JOB_ID);
        return LeaderJob.byId(jobId);
    }

    @Nullable
    public static BlockPos getJobOrigin(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return null;

        // Missing coordinate keys read as 0, so a tag lacking them yields position 0,0,0 rather
        // than null.
        return new BlockPos(
                tag.getInt(TAG_ORIGIN_X),
                tag.getInt(TAG_ORIGIN_Y),
                tag.getInt(TAG_ORIGIN_Z)
        );
    }

    // ========== УПРАВЛЕНИЕ ЗАДАЧАМИ ==========

    public static void assignJob(LivingEntity subordinate, LeaderJob job, BlockPos origin, UUID ownerUuid) {

        // The previous job is cancelled before its tag is overwritten; once the new tag is put,
        // the old job id can no longer be read and its onCancelled hook could not run.
        LeaderJob previous = getAssignedJob(subordinate);
        if (previous != null) {
            ILeaderJob prevImpl = LeaderJobFactory.getJob(previous);
            if (prevImpl != null) {
                prevImpl.onCancelled(subordinate);
            }
        }

        // 0) Перед назначением новой задачи очищаем задачу Leadership.
        LeadershipTaskHelper.clearTask(subordinate);

        // 1) Сбрасываем временное состояние через общий helper.
        LeaderJobWorkHelper.resetTransientState(subordinate);

        // 2) Создаём новый NBT-тег со всеми данными
        CompoundTag jobTag = new CompoundTag();
        // Every field is written explicitly, including zero failures and an empty error, so the
        // fresh tag is complete at CURRENT_VERSION and is never migrated on read.
        jobTag.putInt(TAG_JOB_ID, job.getId());
        jobTag.putInt(TAG_ORIGIN_X, origin.getX());
        jobTag.putInt(TAG_ORIGIN_Y, origin.getY());
        jobTag.putInt(TAG_ORIGIN_Z, origin.getZ());
        jobTag.putLong(TAG_OWNER_UUID_MSB, ownerUuid.getMostSignificantBits());
        jobTag.putLong(TAG_OWNER_UUID_LSB, ownerUuid.getLeastSignificantBits());
        jobTag.putInt(TAG_JOB_STATE, JobState.IDLE.getId());
        jobTag.putLong(TAG_ASSIGNED_TIME, System.currentTimeMillis());
        jobTag.putInt(TAG_FAILURE_COUNT, 0);
        jobTag.putString(TAG_LAST_ERROR, "");

        jobTag.putInt(TAG_DATA_VERSION, CURRENT_VERSION);

        // 3) Сохраняем тег в persistent data сущности
        subordinate.getPersistentData().put(TAG_LEADER_JOB, jobTag);
        // The cache is updated after the tag is stored, so hasActiveJob sees the entity through
        // either path.
        ACTIVE_JOB_SUBORDINATES.add(subordinate.getUUID());

        // onAssigned runs last, after the tag and cache are in place, so the implementation can
        // read its own origin, owner and state through this helper.
        ILeaderJob impl = LeaderJobFactory.getJob(job);
        if (impl != null) {
            impl.onAssigned(subordinate, origin, ownerUuid);
        }
    }

    /**
     * The hook runs while the tag still exists; then transient state, the stored tag and the cache
     * entry are removed. With no stored job, only the cleanup runs.
     */
    public static void clearJob(LivingEntity subordinate) {

        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) {
                impl.onCancelled(subordinate);
            }
        }

        LeaderJobWorkHelper.resetTransientState(subordinate);
        subordinate.getPersistentData().remove(TAG_LEADER_JOB);
        ACTIVE_JOB_SUBORDINATES.remove(subordinate.getUUID());
    }

    /**
     * Same teardown as clearJob, but it fires onCompleted instead of onCancelled.
     */
    public static void completeJob(LivingEntity subordinate) {

        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) {
                impl.onCompleted(subordinate);
            }
        }

        LeaderJobWorkHelper.resetTransientState(subordinate);
        subordinate.getPersistentData().remove(TAG_LEADER_JOB);
        ACTIVE_JOB_SUBORDINATES.remove(subordinate.getUUID());
    }

    /**
     * Keeps the job stored and marks it FAILED, increments failure_count and saves the reason;
     * returns whether another attempt is allowed.
     */
    public static boolean recordJobFailure(LivingEntity subordinate, String reason) {

        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return false;

        // These writes land in the entity's stored compound, because getJobTag returns the
        // instance held in persistent data rather than a copy.
        int failures = tag.getInt(TAG_FAILURE_COUNT) + 1;
        tag.putInt(TAG_FAILURE_COUNT, failures);
        tag.putString(TAG_LAST_ERROR, reason);
        tag.putInt(TAG_JOB_STATE, JobState.FAILED.getId());

        // The tag already says FAILED when onFailed runs.
        LeaderJob job = getAssignedJob(subordinate);
        if (job != null) {
            ILeaderJob impl = LeaderJobFactory.getJob(job);
            if (impl != null) {
                impl.onFailed(subordinate, reason);
            }
        }

        // Example: a fresh job has failure_count 0, so the first failure stores 1 and returns
        // true, the second stores 2 and returns true, and the third stores 3 and returns false.
        return failures < 3;
    }

    // ========== МЕТОДЫ ДЛЯ ДОСТУПА К ДОПОЛНИТЕЛЬНЫМ ПОЛЯМ ==========

    @Nullable
    public static UUID getOwnerUuid(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        // Null when there is no job or when neither UUID half is stored.
        if (tag == null || (!tag.contains(TAG_OWNER_UUID_MSB) && !tag.contains(TAG_OWNER_UUID_LSB))) {
            return null;
        }

        long msb = tag.getLong(TAG_OWNER_UUID_MSB);
        long lsb = tag.getLong(TAG_OWNER_UUID_LSB);

        // fallback: нулевой UUID (например, после миграции) — не можем определить владельца
        if (msb == 0 && lsb == 0) return null;

        return new UUID(msb, lsb);
    }

    /**
     * With no stored job the state reads as IDLE, the same value a freshly assigned job starts
     * with.
     */
    public static JobState getJobState(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return JobState.IDLE;

        int stateId = tag.getInt(TAG_JOB_STATE);
        return JobState.byId(stateId);
    }

    /**
     * Does nothing when no job is stored; otherwise the write goes straight into the persistent
     * compound.
     */
    public static void setJobState(LivingEntity subordinate, JobState state) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag != null) {
            tag.putInt(TAG_JOB_STATE, state.getId());
        }
    }

    /**
     * Returns 0 both without a job and for a job that has never failed.
     */
    public static int getFailureCount(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return 0;
        return tag.getInt(TAG_FAILURE_COUNT);
    }

    @Nullable
    public static BlockPos getOriginPosition(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        // Null when there is no job or none of the three coordinates is stored; otherwise any
        // missing axis reads as 0.
        if (tag == null || (!tag.contains(TAG_ORIGIN_X) && !tag.contains(TAG_ORIGIN_Y) && !tag.contains(TAG_ORIGIN_Z))) {
            return null;
        }

        int x = tag.getInt(TAG_ORIGIN_X);
        int y = tag.getInt(TAG_ORIGIN_Y);
        int z = tag.getInt(TAG_ORIGIN_Z);

        return new BlockPos(x, y, z);
    }

    /**
     * Returns an empty string both with no job and with a job that has not failed yet.
     */
    public static String getLastError(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return "";
        return tag.getString(TAG_LAST_ERROR);
    }

    // ========== ПРОВЕРКИ СОСТОЯНИЯ ==========

    public static boolean hasActiveJob(LivingEntity subordinate) {
        // Проверяем либо кэш, либо NBT (NBT — source of truth)
        return ACTIVE_JOB_SUBORDINATES.contains(subordinate.getUUID()) || hasStoredJob(subordinate);
    }

    /**
     * Checks the persistent compound only and ignores the cache; the key must hold a compound for
     * the job to count.
     */
    public static boolean hasStoredJob(LivingEntity subordinate) {
        return getJobTag(subordinate) != null;
    }

    /**
     * Returns a copy, so callers can iterate while jobs are being assigned or cleared.
     */
    public static List<UUID> getActiveJobIds() {
        return new ArrayList<>(ACTIVE_JOB_SUBORDINATES);
    }

    /**
     * Adds the UUID to the cache only; no job tag is written or checked.
     */
    public static void registerActiveJob(LivingEntity subordinate) {
        ACTIVE_JOB_SUBORDINATES.add(subordinate.getUUID());
    }

    /**
     * Removes the UUID from the cache only; a stored job tag stays, and hasActiveJob still reports
     * it.
     */
    public static void unregisterActiveJob(UUID subordinateId) {
        ACTIVE_JOB_SUBORDINATES.remove(subordinateId);
    }

    /**
     * Wall-clock milliseconds since assignment, from System.currentTimeMillis; 0 when no job is
     * stored.
     */
    public static long getTimeSinceAssignment(LivingEntity subordinate) {
        CompoundTag tag = getJobTag(subordinate);
        if (tag == null) return 0;

        long assignedTime = tag.getLong(TAG_ASSIGNED_TIME);
        return System.currentTimeMillis() - assignedTime;
    }

    public static long getTicksSinceAssignment(LivingEntity subordinate) {
        // Converts at 50 ms per tick (20 ticks per second); for example, 5000 ms gives 100. The
        // source is wall-clock time, so the count also grows while the game is paused or lagging.
        return getTimeSinceAssignment(subordinate) / 50L;
    }

    // ========== ВНУТРЕННИЕ HELPER-МЕТОДЫ ==========

    @Nullable
    private static CompoundTag getJobTag(LivingEntity subordinate) {
        // Any other tag type stored under this key counts as no job.
        if (!subordinate.getPersistentData().contains(TAG_LEADER_JOB, Tag.TAG_COMPOUND)) {
            return null;
        }

        CompoundTag oldTag = subordinate.getPersistentData().getCompound(TAG_LEADER_JOB);
        // A tag without data_version reads as version 0 and is migrated.
        int tagVersion = oldTag.getInt(TAG_DATA_VERSION);

        // Migration mutates and returns the same stored compound, so the upgrade persists with the
        // entity and later reads skip it.
        if (tagVersion < CURRENT_VERSION) {
            return migrateData(oldTag, tagVersion, CURRENT_VERSION);
        }

        return oldTag;
    }

    /**
     * Only the 0-to-1 step adds fields; for any other fromVersion nothing is added, but the
     * version is still set to toVersion.
     */
    private static CompoundTag migrateData(CompoundTag oldData, int fromVersion, int toVersion) {
        // Миграция v0 → v1: добавляем отсутствующие поля
        if (fromVersion == 0 && toVersion >= 1) {
            // Both owner halves are written as zero together, and getOwnerUuid reads that back as
            // an unknown owner (null).
            if (!oldData.contains(TAG_OWNER_UUID_MSB)) {
                oldData.putLong(TAG_OWNER_UUID_MSB, 0L);
                oldData.putLong(TAG_OWNER_UUID_LSB, 0L);
            }
            if (!oldData.contains(TAG_JOB_STATE)) {
                oldData.putInt(TAG_JOB_STATE, JobState.IDLE.getId());
            }
            if (!oldData.contains(TAG_FAILURE_COUNT)) {
                oldData.putInt(TAG_FAILURE_COUNT, 0);
            }
            if (!oldData.contains(TAG_LAST_ERROR)) {
                oldData.putString(TAG_LAST_ERROR, "");
            }
        }

        // Обновляем версию
        oldData.putInt(TAG_DATA_VERSION, toVersion);
        return oldData;
    }
}
