/*
 * Maps each job type to one shared job object, built once when the class loads, so all
 * subordinates with the same job use the same instance. The job classes keep only static
 * constants, and any per-subordinate progress is stored on the subordinate entity through the
 * helper or its persistent data.
 */
package com.github.ixrotro.trnightmare.util.leader;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.util.LeaderJob;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobFarm;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobFish;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobHuntFood;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobLumberjack;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobMine;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobOrganize;
import com.github.ixrotro.trnightmare.util.leader.jobs.LeaderJobPatrol;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class LeaderJobFactory {

	private static final Map<LeaderJob, ILeaderJob> JOB_INSTANCES = new HashMap<>();

	static {
		// Pre-instantiate all job implementations
		JOB_INSTANCES.put(LeaderJob.ORGANIZE, new LeaderJobOrganize());
		JOB_INSTANCES.put(LeaderJob.FISH, new LeaderJobFish());
		JOB_INSTANCES.put(LeaderJob.HUNT_FOOD, new LeaderJobHuntFood());
		JOB_INSTANCES.put(LeaderJob.PATROL, new LeaderJobPatrol());
		JOB_INSTANCES.put(LeaderJob.MINE, new LeaderJobMine());
		JOB_INSTANCES.put(LeaderJob.FARM, new LeaderJobFarm());
		JOB_INSTANCES.put(LeaderJob.LUMBERJACK, new LeaderJobLumberjack());
	}

	@Nullable
	public static ILeaderJob getJob(LeaderJob jobType) {
		// Returns null for a job type with no entry, and for a null key, because HashMap.get does
		// so.
		return JOB_INSTANCES.get(jobType);
	}
}
