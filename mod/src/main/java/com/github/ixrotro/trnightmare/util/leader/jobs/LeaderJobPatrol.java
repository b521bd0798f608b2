/*
 * Drives a worker that attacks Monster entities near its anchor and otherwise walks a square
 * circuit around it. Each tick it first reuses a cached target UUID, but only if that entity is
 * still a live Monster inside the work area. If there is no such target, it searches for a new one
 * when the helper's cooldown check on the scan tag passes. When it has a target, it caches it,
 * makes a Mob worker target it, approaches it and deals damage once it arrives. When it has none,
 * it cycles through four corner waypoints whose index is kept in the worker's persistent data.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LeaderJobPatrol implements ILeaderJob {
    /**
     * Waypoints sit exactly this far from the anchor on both x and z.
     */
    private static final int WORK_AREA_RADIUS = 32;
    /**
     * Passed with TAG_LAST_HOSTILE_SCAN_TICK to shouldRunCooldown to space out fresh hostile
     * searches.
     */
    private static final int HOSTILE_SCAN_COOLDOWN_TICKS = 40;
    /**
     * Compared as a squared distance, so the threshold is 4.
     */
    private static final int PATROL_WAYPOINT_REACHED_RADIUS = 2;
    private static final String TAG_LAST_HOSTILE_SCAN_TICK = "trnightmare_leader_patrol_last_scan_tick";
    /**
     * Holds the worker's current corner; it is written back modulo 4.
     */
    private static final String TAG_PATROL_WAYPOINT_INDEX = "trnightmare_leader_patrol_waypoint_index";

    @Override
    public void tick(LivingEntity worker, BlockPos anchor, UUID leaderUUID) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(worker);
        if (level == null) {
            return;
        }

        // Reuse the last patrol target until it dies, despawns, or leaves the work area.
        Monster target = null;
        UUID cachedTargetId = LeaderJobWorkHelper.getCachedEntityTarget(worker);
        if (cachedTargetId != null) {
            Entity cachedEntity = level.getEntity(cachedTargetId);
            // The self-check stops a worker that is itself a Monster from targeting itself.
            if (cachedEntity instanceof Monster cachedMonster
                && cachedMonster.isAlive()
                && cachedMonster != worker
                && LeaderJobWorkHelper.isInWorkArea(anchor, cachedMonster.blockPosition(), WORK_AREA_RADIUS)) {
                target = cachedMonster;
            } else {
                // Clearing the cache here lets a fresh scan run on this same tick.
                LeaderJobWorkHelper.clearCachedEntityTarget(worker);
            }
        }

        // The search box is the worker's bounding box grown by 12 blocks and filtered to the work
        // area; the first match in list order is taken, not the nearest.
        if (target == null && LeaderJobWorkHelper.shouldRunCooldown(worker, TAG_LAST_HOSTILE_SCAN_TICK, HOSTILE_SCAN_COOLDOWN_TICKS)) {
            // Poll for a fresh hostile on a steady cadence instead of scanning the patrol area every tick.
            target = level.getEntitiesOfClass(
                    Monster.class,
                    worker.getBoundingBox().inflate(12.0),
                    candidate -> candidate.isAlive()
                            && candidate != worker
                            && LeaderJobWorkHelper.isInWorkArea(anchor, candidate.blockPosition(), WORK_AREA_RADIUS)
            ).stream().findFirst().orElse(null);
        }

        if (target == null) {
            patrolMove(worker, anchor, level);
            return;
        }

        // The cache is refreshed every tick that has a target, so the target persists across
        // ticks.
        LeaderJobWorkHelper.setCachedEntityTarget(worker, target.getUUID());
        if (worker instanceof Mob mob) {
            mob.setTarget(target);
        }

        // Damage is applied only on ticks where moveOrReach returns true.
        if (!LeaderJobWorkHelper.moveOrReach(worker, target.blockPosition())) {
            return;
        }

        // There is no attack delay here, so 5 damage lands on every tick in which the target is
        // reached.
        target.hurt(level.damageSources().mobAttack(worker), 5.0f);
    }

    private static void patrolMove(LivingEntity worker, BlockPos anchor, ServerLevel level) {
        // Only Mob workers have navigation, so other workers do not patrol.
        if (!(worker instanceof Mob mob)) {
            return;
        }

        BlockPos patrolTarget = nextPatrolWaypoint(worker, anchor, level);
        if (patrolTarget == null) {
            return;
        }

        // The distance is measured to the block centre. Example: a worker at (10.5, 64, 10.5) and
        // a waypoint at (12, 64, 10) gives 4 + 0.25 + 0 = 4.25, which is above 4, so the waypoint
        // is not yet reached.
        double dx = worker.getX() - (patrolTarget.getX() + 0.5);
        double dy = worker.getY() - (patrolTarget.getY() + 0.5);
        double dz = worker.getZ() - (patrolTarget.getZ() + 0.5);
        if (dx * dx + dy * dy + dz * dz <= PATROL_WAYPOINT_REACHED_RADIUS * PATROL_WAYPOINT_REACHED_RADIUS) {
            // The waypoint is recomputed after advancing so the worker heads for the next corner
            // on the same tick.
            advancePatrolWaypoint(worker);
            patrolTarget = nextPatrolWaypoint(worker, anchor, level);
            if (patrolTarget == null) {
                return;
            }
        }

        // No +0.5 is added to Y because the heightmap Y is already the standing surface.
        mob.getNavigation().moveTo(patrolTarget.getX() + 0.5, patrolTarget.getY(), patrolTarget.getZ() + 0.5, 1.0);
    }

    private static BlockPos nextPatrolWaypoint(LivingEntity worker, BlockPos anchor, ServerLevel level) {
        CompoundTag tag = worker.getPersistentData();
        // A missing tag reads as 0, so patrols begin at the first corner.
        int waypointIndex = tag.getInt(TAG_PATROL_WAYPOINT_INDEX) % 4;
        int radius = WORK_AREA_RADIUS;

        // Four corner waypoints around the anchor; a nearby dirt path block is preferred at each one.
        int[] offsetsX = {radius, -radius, -radius, radius};
        // Index 0 gives (+32, +32), 1 gives (-32, +32), 2 gives (-32, -32) and 3 gives (+32, -32).
        int[] offsetsZ = {radius, radius, -radius, -radius};

        int targetX = anchor.getX() + offsetsX[waypointIndex];
        int targetZ = anchor.getZ() + offsetsZ[waypointIndex];
        // This heightmap returns the first Y above the top motion-blocking non-leaf block, so the
        // waypoint is a standing spot.
        int targetY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ);
        BlockPos basePatrolTarget = new BlockPos(targetX, targetY, targetZ);

        return findPreferredPatrolBlock(level, basePatrolTarget, anchor, radius);
    }

    private static void advancePatrolWaypoint(LivingEntity worker) {
        CompoundTag tag = worker.getPersistentData();
        int waypointIndex = tag.getInt(TAG_PATROL_WAYPOINT_INDEX) + 1;
        tag.putInt(TAG_PATROL_WAYPOINT_INDEX, waypointIndex % 4);
    }

    /**
     * Scans a 5x5 column grid around the target and skips columns outside the work area. It
     * returns the first dirt path found in dx-then-dz order; otherwise it falls back to the given
     * target.
     */
    private static BlockPos findPreferredPatrolBlock(ServerLevel level, BlockPos target, BlockPos anchor, int radius) {
        BlockPos preferred = target;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = target.getX() + dx;
                int z = target.getZ() + dz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);

                if (!LeaderJobWorkHelper.isInWorkArea(anchor, candidate, radius)) {
                    continue;
                }

                // The block below is checked because the heightmap position is the open space
                // above the surface.
                BlockState state = level.getBlockState(candidate.below());
                if (state.is(Blocks.DIRT_PATH)) {
                    return candidate.immutable();
                }

                double currentDistance = candidate.distSqr(target);
                double preferredDistance = preferred.distSqr(target);
                if (currentDistance < preferredDistance) {
                    preferred = candidate.immutable();
                }
            }
        }
        return preferred;
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.PATROL;
    }
}
