/*
 * Each tick, gets the worker's server level and stops if there is none, then passes the worker,
 * anchor and a 32-block radius to LeaderJobWorkHelper.tryDepositNearbyDrops and then to
 * LeaderJobWorkHelper.patrolMove, in that order.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class LeaderJobOrganize implements ILeaderJob {
    /**
     * The same value goes to both helper calls and is reported by getWorkAreaRadius.
     */
    private static final int WORK_AREA_RADIUS = 32;

    @Override
    public void tick(LivingEntity worker, BlockPos anchor, UUID leaderUUID) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(worker);
        if (level == null) return;

        LeaderJobWorkHelper.tryDepositNearbyDrops(level, worker, anchor, WORK_AREA_RADIUS);
        LeaderJobWorkHelper.patrolMove(worker, anchor, WORK_AREA_RADIUS);
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.ORGANIZE;
    }
}
