/*
 * Maps each LeaderJob constant to a single ILeaderJob implementation, built once in a static
 * initializer when the class loads. getJob is a plain lookup that returns null for any job without
 * an entry, so callers must handle a missing implementation.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobBuild;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobCraft;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobFarm;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobFish;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobHuntFood;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobLumberjack;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobMine;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobOrganize;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobPatrol;
import com.github.ixrotro.trnightmare.feature.leader.jobs.LeaderJobRepair;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Factory for creating job assignments.
 * 
 * Job instances are singletons and registered here.
 */
public class LeaderJobFactory {

    /**
     * Filled only during class initialization and only read after that. Each job has one shared
     * instance, so any state that instance keeps is shared by every worker doing that job.
     */
    private static final Map<LeaderJob, ILeaderJob> JOB_INSTANCES = new HashMap<>();

    static {
        // Register all job instances
        JOB_INSTANCES.put(LeaderJob.ORGANIZE, new LeaderJobOrganize());
        JOB_INSTANCES.put(LeaderJob.FISH, new LeaderJobFish());
        JOB_INSTANCES.put(LeaderJob.HUNT_FOOD, new LeaderJobHuntFood());
        JOB_INSTANCES.put(LeaderJob.PATROL, new LeaderJobPatrol());
        JOB_INSTANCES.put(LeaderJob.MINE, new LeaderJobMine());
        JOB_INSTANCES.put(LeaderJob.FARM, new LeaderJobFarm());
        JOB_INSTANCES.put(LeaderJob.LUMBERJACK, new LeaderJobLumberjack());
        JOB_INSTANCES.put(LeaderJob.BUILD, new LeaderJobBuild());
        JOB_INSTANCES.put(LeaderJob.CRAFT, new LeaderJobCraft());
        JOB_INSTANCES.put(LeaderJob.REPAIR, new LeaderJobRepair());
    }

    /**
     * Gets the job instance for a job type.
     * 
     * @param jobType the job type
     * @return the job instance, or null if not implemented
     */
    @Nullable
    public static ILeaderJob getJob(LeaderJob jobType) {
        // HashMap.get returns null both for a job that was never registered and for a null
        // jobType.
        return JOB_INSTANCES.get(jobType);
    }
}
