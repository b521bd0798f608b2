/*
 * Runs one step of a farming routine on each call. First it deposits nearby drops, then it keeps a
 * cached position of a fully grown crop or searches for a new one near the origin. It walks the
 * subordinate there, breaks the crop and replants it at age 0. The cached target is stored per
 * subordinate through the helper, so the single shared job instance can serve many workers.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LeaderJobFarm implements ILeaderJob {

	private static final int WORK_AREA_RADIUS = 32;

	@Override
	public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
		ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
		if (level == null) {
			return;
		}
		
		// Step 1: Handle drops first
		if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5D)
				&& LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
			return;
		}

		// Step 2: Validate or find cached crop
		BlockPos cropPos = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
		// The cache is dropped when it is empty or lies more than 32 blocks from the origin. A
		// moved origin can leave an old target outside the work area.
		if (cropPos == null || !LeaderJobWorkHelper.isInWorkArea(origin, cropPos, WORK_AREA_RADIUS)) {
			cropPos = null;
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
		}

		// Verify crop is still harvestable
		if (cropPos != null) {
			BlockState state = level.getBlockState(cropPos);
			// The crop may have been harvested or trampled since it was cached. Only a CropBlock
			// at max age stays as a target.
			if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
				cropPos = null;
				LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
			}
		}

		// Step 3: Search for mature crops
		if (cropPos == null) {
			// Searches from the subordinate's current position but keeps results inside the
			// origin's work area. The same mature-crop test is used here, so a freshly found
			// target is cached only when harvestable.
			cropPos = LeaderJobWorkHelper.findNearestBlock(level, subordinate.blockPosition(), origin,
					WORK_AREA_RADIUS, 8, -2, 3,
					state -> {
						Block block = state.getBlock();
						return block instanceof CropBlock cropBlock && cropBlock.isMaxAge(state);
					});
			if (cropPos != null) {
				LeaderJobWorkHelper.setCachedWorkTarget(subordinate, cropPos);
			}
		}

		// Step 4: No crop found - patrol
		if (cropPos == null) {
			LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
			return;
		}

		// Step 5: Move to crop
		if (!LeaderJobWorkHelper.moveOrReach(subordinate, cropPos)) {
			return;
		}

		// Step 6: Harvest at target
		BlockState state = level.getBlockState(cropPos);
		// The pattern match also binds crop, which the replant step below needs.
		if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
			return;
		}

		LeaderJobWorkHelper.breakBlockSafely(level, cropPos, subordinate, origin, WORK_AREA_RADIUS);
		// Replants only if the crop's default state can survive at that spot. The block is set to
		// age 0 of the same crop type that was just broken.
		if (crop.defaultBlockState().canSurvive(level, cropPos)) {
			level.setBlockAndUpdate(cropPos, crop.getStateForAge(0));
		}
		// Clearing the cache makes the next tick search again instead of revisiting the replanted
		// seedling.
		LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
		LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
	}

	@Override
	public int getWorkAreaRadius() {
		return WORK_AREA_RADIUS;
	}

	@Override
	public LeaderJob getJobType() {
		return LeaderJob.FARM;
	}
}
