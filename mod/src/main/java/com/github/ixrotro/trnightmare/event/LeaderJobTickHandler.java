/*
 * Runs subordinate jobs on the server side. Entities that carry a stored job are added to a shared
 * active registry when they join a level, and every server tick visits a rotating slice of at most
 * twelve registry ids. Each visited worker is throttled by a game-time stamp in its persistent
 * data and an interval derived from its work speed. tickJobForEntity then passes the worker
 * through a chain of gates (job state, defences, owner, handler, construct, strike, retreat,
 * alarm, curfew) before runJob runs either the assigned job or the fallback job. The registry and
 * the cursor are static, are reset when the server stops, and are also used by the work-log hooks
 * for login, logout, periodic reports and peak worker counts.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobFactory;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.leader.LeaderSafety;
import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateBehaviours;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateBuffs;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobWorkHelper;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderToolSupply;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.feature.nation.NationLaws;
import com.github.ixrotro.trnightmare.feature.nation.NationProvisions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks all assigned subordinate jobs at fixed intervals, throttled by worker speed.
 *
 * <p>Uses a game-time delta ({@code getGameTime() - lastJobTick}) per worker. The
 * JOB_TICK_INTERVAL is a divisor baseline — actual interval is
 * {@code round(JOB_TICK_INTERVAL / workerSpeed)}, clamped to a minimum of MIN_JOB_TICK_INTERVAL.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LeaderJobTickHandler {

    /**
     * Baseline interval in game ticks, divided by work speed. Speed 2.0 gives 10/2 = 5 ticks.
     * Speed 3.0 gives round(3.33) = 3, which is raised to the floor of 4. Speeds below 1 count as
     * 1, so no worker waits longer than 10.
     */
    private static final int JOB_TICK_INTERVAL = 10;
    private static final int MIN_JOB_TICK_INTERVAL = 4;
    /**
     * Upper bound on registry ids visited per server tick. With 30 ids the slices start at 0, 12,
     * 24, 6 and so on, so each id comes up roughly every two to three server ticks.
     */
    private static final int JOBS_PER_SERVER_TICK = 12;
    /**
     * Game ticks a primary job must keep reporting WAITING before the worker switches to its
     * fallback job.
     */
    private static final int FALLBACK_AFTER_TICKS = 600;
    /** How often a worker on its fallback job re-checks its assigned job. */
    private static final int PRIMARY_RECHECK_TICKS = 200;
    /** How often the server samples the per-leader concurrent-worker peak. */
    private static final int PEAK_WORKER_SCAN_TICKS = 200;
    /** How often an online leader's work log is ticked. */
    private static final int OWNER_REPORT_TICKS = 100;
    /**
     * Persistent-data key for the game time of the worker's last processed visit. getLong reads 0
     * when the key is absent, so a new worker is processed on its first visit once game time
     * passes its interval.
     */
    private static final String TAG_LAST_JOB_TICK = "trnightmare_last_job_tick";
    /** Rolling read head over the active-job registry so no worker is starved. */
    private static int nextJobCursor = 0;

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only server-side living entities are registered, so the registry never holds client
        // copies.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)) return;
        // Workers that already carry a stored job re-enter the rotation whenever they join a level
        // again.
        if (LeaderJobAssignmentHelper.hasStoredJob(entity)) {
            LeaderJobAssignmentHelper.registerActiveJob(entity);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The registry and cursor are static, so without this reset they would carry over into the
        // next server started in the same process.
        LeaderJobAssignmentHelper.clearActiveJobs();
        nextJobCursor = 0;
    }

    // ── Leader work log ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LeaderWorkLog.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LeaderWorkLog.onLogout(player);
        }
    }

    /** Ticks the work log of every online leader once every OWNER_REPORT_TICKS ticks. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Uses the player's own tick counter, so each online leader gets a report every 100 of its
        // ticks, on its own phase.
        if (player.tickCount % OWNER_REPORT_TICKS != 0) return;
        if (LeaderProgression.leaderInstance(player).isEmpty()) return;
        LeaderWorkLog.tickOwner(player);
    }

    // ── Job ticking ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<UUID> active = LeaderJobAssignmentHelper.getActiveJobIds();
        if (active.isEmpty()) return;

        // The peak scan covers the whole registry, not just this tick's slice, and runs before any
        // unregistering below.
        if (event.getServer().getTickCount() % PEAK_WORKER_SCAN_TICKS == 0) {
            notePeakWorkers(event.getServer(), active);
        }

        int total = active.size();
        // Taking the cursor modulo the current size keeps it in range after the registry shrinks.
        // Example: 5 ids, cursor 0 gives start 0 and next cursor 12 % 5 = 2, and this tick visits
        // all 5 ids once.
        int start = nextJobCursor % total;
        nextJobCursor = (start + JOBS_PER_SERVER_TICK) % total;
        // The ids are collected before the loop, so unregistering during the loop does not change
        // which ids this tick visits.
        List<UUID> slice = new ArrayList<>();
        for (int i = 0; i < Math.min(JOBS_PER_SERVER_TICK, total); i++) {
            slice.add(active.get((start + i) % total));
        }

        for (UUID entityId : slice) {
            Entity entity = findEntityById(event.getServer(), entityId);
            // Workers not found in any loaded level, dead, or without an active job are dropped.
            // onEntityJoinLevel re-adds them if they load again with a stored job.
            if (!(entity instanceof LivingEntity livingEntity)
                    || !livingEntity.isAlive()
                    || !LeaderJobAssignmentHelper.hasActiveJob(livingEntity)) {
                LeaderJobAssignmentHelper.unregisterActiveJob(entityId);
                continue;
            }

            CompoundTag tag = livingEntity.getPersistentData();
            long now = livingEntity.level().getGameTime();
            long lastTick = tag.getLong(TAG_LAST_JOB_TICK);
            // Speed is taken for the job actually being run, so an active fallback job sets its
            // own pace.
            float workerSpeed = LeaderProgression.workSpeed(livingEntity, effectiveJob(livingEntity));
            int workerInterval = Math.max(MIN_JOB_TICK_INTERVAL,
                    Math.round((float) JOB_TICK_INTERVAL / Math.max(1.0f, workerSpeed)));

            // A stamp later than the current time does not throttle. The worker is processed at
            // once and re-stamped, instead of waiting for game time to catch up.
            if (now >= lastTick && now - lastTick < workerInterval) continue;
            // The stamp is written before the job tick, so visits that stop at a gate or fail
            // inside runJob still use up the interval.
            tag.putLong(TAG_LAST_JOB_TICK, now);

            // The interval is passed along so the work log can credit the elapsed ticks to this
            // step.
            tickJobForEntity(livingEntity, workerInterval);
        }
    }

    /**
     * Checks each loaded level in turn and returns the first match. Null means the entity is not
     * loaded anywhere.
     */
    private static Entity findEntityById(MinecraftServer server, UUID entityId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * The fallback counts only when a fallback job exists and its flag is set; otherwise the
     * assigned job is returned, which may be null.
     */
    private static LeaderJob effectiveJob(LivingEntity worker) {
        LeaderJob fallback = LeaderJobAssignmentHelper.getFallbackJob(worker);
        if (fallback != null && LeaderJobAssignmentHelper.isFallbackActive(worker)) {
            return fallback;
        }
        return LeaderJobAssignmentHelper.getAssignedJob(worker);
    }

    /**
     * The gates run in a fixed order, and every early return leaves the worker registered. Only
     * clearJob paths drop the assignment, so a later visit unregisters the worker only when
     * hasActiveJob is false.
     */
    private static void tickJobForEntity(LivingEntity worker, int workerInterval) {
        LeaderJob job = LeaderJobAssignmentHelper.getAssignedJob(worker);
        if (job == null || !(worker.level() instanceof ServerLevel level)) return;

        // A cancelled or failed job has nothing to tick. A waiting job still ticks so the
        // worker can retry its assignment.
        JobState state = LeaderJobAssignmentHelper.getJobState(worker);
        if (state == JobState.CANCELLED || state == JobState.FAILED) return;

        // A worker manning the nation's defences skips its job tick.
        if (NationDefenses.manning(worker)) return;

        UUID ownerUuid = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        // A worker with no recorded owner has its job cleared, because the owner checks below
        // cannot run.
        if (ownerUuid == null) {
            LeaderJobAssignmentHelper.clearJob(worker);
            return;
        }

        ServerPlayer owner = getOnlineOwner(worker, ownerUuid);
        // Jobs only tick while the owner is online and alive.
        if (owner == null) {
            // An offline or dead owner only pauses the worker; the job is kept and resumes once
            // the owner is online again.
            return;
        }
        // If the worker is no longer this owner's subordinate, the assignment is discarded.
        if (!OwnershipCompatHelper.isSubordinate(owner, worker)) {
            LeaderJobAssignmentHelper.clearJob(worker);
            return;
        }

        ILeaderJob jobImpl = LeaderJobFactory.getJob(job);
        BlockPos origin = LeaderJobAssignmentHelper.getOriginPosition(worker);
        // Without a job implementation or an origin there is nothing to run and no work area to
        // search, so the job is cleared.
        if (jobImpl == null || origin == null) {
            LeaderJobAssignmentHelper.clearJob(worker);
            return;
        }
        // A subordinate that needs a handler waits instead of working.
        if (SubordinateBuffs.needsHandler(worker)) {
            // Transient work state is reset before waiting, so the next working tick starts fresh.
            LeaderJobWorkHelper.resetTransientState(worker);
            LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.needs_handler");
            return;
        }
        // A construct that has been switched off stands down.
        if (worker instanceof AbstractConstructEntity construct && !construct.canWork()) {
            LeaderJobWorkHelper.resetTransientState(worker);
            LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.golemancy.waiting.not_working");
            return;
        }
        // A striking subordinate stops working; the waiting reason tells whether it is
        // berserk, resting or sulking.
        if (SubordinateLife.striking(worker)) {
            LeaderJobWorkHelper.resetTransientState(worker);
            // Berserk takes precedence over resting, and resting over sulking, when choosing the
            // waiting key.
            LeaderJobAssignmentHelper.markWaiting(worker,
                    SubordinateLife.isBerserk(worker)
                            ? "trnightmare.sublife.waiting.berserk"
                            : SubordinateLife.isResting(worker)
                            ? "trnightmare.sublife.waiting.resting"
                            : "trnightmare.sublife.waiting.sulking");
            return;
        }

        // Store any items owed by the work log before anything else ticks.
        List<ItemStack> caughtUp = LeaderWorkLog.catchUp(worker, owner, job);
        // Owed items are stored from the worker's current position, searching the job's work
        // radius around the origin, before retreat can end the tick.
        for (ItemStack stack : caughtUp) {
            LeaderJobWorkHelper.storeItem(level, worker, worker.blockPosition(),
                    origin, jobImpl.getWorkAreaRadius(), stack);
        }

        // While the worker retreats, housing, provisions and the job itself are all skipped for
        // this tick.
        if (LeaderSafety.handleRetreat(level, worker, owner, origin)) return;

        NationHousing.tick(level, worker, owner, origin);
        NationProvisions.tick(level, worker, owner);
        // Under conscription, an active alarm redirects the worker to patrol.
        boolean alert = LeaderSafety.activeAlarm(worker) != null;
        // Conscription runs PATROL in place of the job without changing the stored assignment.
        // Fallback bookkeeping and postWork are skipped on this path.
        if (job != LeaderJob.PATROL && alert
                && NationLaws.conscription(level.getServer(), ownerUuid)) {
            ILeaderJob patrolImpl = LeaderJobFactory.getJob(LeaderJob.PATROL);
            if (patrolImpl != null) {
                runJob(level, worker, LeaderJob.PATROL, patrolImpl, origin, ownerUuid);
                LeaderWorkLog.noteJobTick(worker, workerInterval);
                return;
            }
        }
        // An active alarm overrides curfew, and PATROL workers and workers that ignore curfew keep
        // working through it.
        if (job != LeaderJob.PATROL && !alert && NationLaws.curfew(owner, level)
                && !LeaderProgression.ignoresCurfew(worker)) {
            LeaderJobWorkHelper.resetTransientState(worker);
            NationHousing.goHome(level, worker, origin);
            LeaderJobAssignmentHelper.markWaiting(worker, "trnightmare.skill.leader.waiting.curfew");
            return;
        }
        SubordinateBuffs.applyWorkEffects(worker);
        // When preWork handles the tick it still counts as work time, but the job, the fallback
        // logic and postWork do not run.
        if (SubordinateBehaviours.preWork(level, worker, owner, origin)) {
            LeaderWorkLog.noteJobTick(worker, workerInterval);
            return;
        }

        LeaderJob fallbackJob = LeaderJobAssignmentHelper.getFallbackJob(worker);
        ILeaderJob fallbackImpl = fallbackJob == null ? null : LeaderJobFactory.getJob(fallbackJob);
        long now = level.getGameTime();

        // Switch to the fallback only after the primary stays blocked, but re-probe the primary
        // regularly so the worker returns to its main task once the blocker is removed. A waiting
        // timestamp that lies in the future is treated as invalid and restarted.
        if (fallbackImpl != null && LeaderJobAssignmentHelper.isFallbackActive(worker)) {
            long waitingSince = LeaderJobAssignmentHelper.getWaitingSince(worker);
            // Re-probes the primary when the wait clock is unset, in the future, or at least 200
            // ticks old. Example: waiting since 1000, now 1200 gives 200, so the primary is tried
            // again.
            if (waitingSince < 0L || now < waitingSince || now - waitingSince >= PRIMARY_RECHECK_TICKS) {
                LeaderJobWorkHelper.resetTransientState(worker);
                runJob(level, worker, job, jobImpl, origin, ownerUuid);
                if (LeaderJobAssignmentHelper.getJobState(worker) != JobState.WAITING) {
                    // The primary has recovered, so the fallback is switched off and the tick ends
                    // without postWork.
                    LeaderJobAssignmentHelper.setFallbackActive(worker, false);
                    LeaderWorkLog.noteJobTick(worker, workerInterval);
                    return;
                }
                // The primary is still blocked, so the recheck clock restarts and state is reset.
                // The fallback then runs in the same tick, after the primary's attempt.
                LeaderJobAssignmentHelper.setWaitingSince(worker, now);
                LeaderJobWorkHelper.resetTransientState(worker);
            }
            runJob(level, worker, fallbackJob, fallbackImpl, origin, ownerUuid);
        } else {
            runJob(level, worker, job, jobImpl, origin, ownerUuid);
            // With no fallback, or once the primary is not WAITING, -1 clears the wait clock.
            if (fallbackImpl == null || LeaderJobAssignmentHelper.getJobState(worker) != JobState.WAITING) {
                LeaderJobAssignmentHelper.setWaitingSince(worker, -1L);
            } else {
                long waitingSince = LeaderJobAssignmentHelper.getWaitingSince(worker);
                // The first WAITING tick, or a stamp in the future, starts the clock at the
                // current time.
                if (waitingSince < 0L || now < waitingSince) {
                    LeaderJobAssignmentHelper.setWaitingSince(worker, now);
                } else if (now - waitingSince >= FALLBACK_AFTER_TICKS) {
                    LeaderJobAssignmentHelper.setFallbackActive(worker, true);
                    LeaderJobAssignmentHelper.setWaitingSince(worker, now);
                    LeaderJobWorkHelper.resetTransientState(worker);
                }
            }
        }
        // postWork receives the assigned job even when the fallback ran this tick.
        SubordinateBehaviours.postWork(level, worker, owner, job);
        LeaderWorkLog.noteJobTick(worker, workerInterval);
    }

    /**
     * runJob marks the worker as working, resupplies tools for its work area, then runs the job's
     * tick. The running job is published globally and cleared in finally, so work-log attribution
     * never leaks past this call, even when an Error propagates.
     */
    private static void runJob(ServerLevel level, LivingEntity worker, LeaderJob job, ILeaderJob impl,
                               BlockPos origin, UUID ownerUuid) {
        // Publish which job is running so the work log can attribute work done inside the tick.
        LeaderWorkLog.setRunningJob(job);
        try {
            LeaderJobAssignmentHelper.markWorking(worker);
            LeaderToolSupply.resupply(level, worker, job, origin, impl.getWorkAreaRadius());
            impl.tick(worker, origin, ownerUuid);
            // Only a tick that completes without throwing resets the failure count.
            LeaderJobAssignmentHelper.resetFailureCount(worker);
        } catch (RuntimeException exception) {
            // Exceptions without a message are recorded by their class's simple name.
            String reason = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            boolean requestRetry = LeaderJobAssignmentHelper.recordJobFailure(worker, reason);
            // recordJobFailure decides the state. WAITING lets later ticks retry and can count
            // toward the fallback switch. FAILED makes tickJobForEntity skip this worker from then
            // on.
            LeaderJobAssignmentHelper.setJobState(worker, requestRetry ? JobState.WAITING : JobState.FAILED);
        } finally {
            LeaderWorkLog.setRunningJob(null);
        }
    }

    /**
     * Counts the living workers of each leader and hands the counts of online leaders to
     * {@link LeaderWorkLog}. Only workers found in loaded levels count.
     */
    private static void notePeakWorkers(MinecraftServer server, List<UUID> active) {
        // Unlike onServerTick, this scan does not unregister missing workers. It only counts
        // living workers per owner and skips workers without an owner.
        Map<UUID, Integer> working = new HashMap<>();
        for (UUID entityId : active) {
            Entity entity = findEntityById(server, entityId);
            if (!(entity instanceof LivingEntity worker) || !worker.isAlive()) continue;
            UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
            if (owner != null) working.merge(owner, 1, Integer::sum);
        }
        working.forEach((ownerUuid, count) -> {
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerUuid);
            // Leaders who are offline get no report, and leaders with no living worker are never
            // called here.
            if (owner != null) LeaderWorkLog.notePeakWorkers(owner, count);
        });
    }

    private static ServerPlayer getOnlineOwner(LivingEntity worker, UUID ownerUuid) {
        if (!(worker.level() instanceof ServerLevel level)) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerUuid);
        // A dead owner is treated the same as an offline one.
        return player != null && player.isAlive() ? player : null;
    }
}
