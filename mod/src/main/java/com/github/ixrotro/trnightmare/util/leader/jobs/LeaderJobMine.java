/*
 * Runs one step of a mining routine on each call over a 64-block area around the origin. It
 * deposits drops first and keeps a cached ore or stone block. When the cache is empty, it searches
 * at most once per 20-tick cooldown. It walks to the block and breaks it over several ticks
 * through the helper's mining animation. The search prefers ores, then closer blocks, and uses
 * stone within 30 blocks of a bed only when nothing else qualifies.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

public class LeaderJobMine implements ILeaderJob {

	private static final int WORK_AREA_RADIUS = 64;
	private static final int BED_SAFE_RADIUS = 30;
	private static final int TARGET_SEARCH_COOLDOWN_TICKS = 20;
	private static final int BED_CHECK_COOLDOWN_TICKS = 40;
	private static final int TARGET_SCAN_RADIUS = 12;
	private static final int TARGET_CANDIDATE_LIMIT = 48;
	private static final String TAG_LAST_TARGET_SEARCH_TICK = "trnightmare_leader_last_mine_search_tick";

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

		// Step 2: Validate cached target
		BlockPos target = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
		if (target == null || !LeaderJobWorkHelper.isInWorkArea(origin, target, WORK_AREA_RADIUS)) {
			target = null;
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
		}

		// Verify target is still mineable
		if (target != null) {
			BlockState state = level.getBlockState(target);
			if (!isMineable(state)) {
				target = null;
				LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
			}
		}

		// Step 3: Search for mining target
		if (target == null && LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_TARGET_SEARCH_TICK, TARGET_SEARCH_COOLDOWN_TICKS)) {
			target = findMineTarget(level, subordinate, subordinate.blockPosition(), origin);
			if (target != null) {
				LeaderJobWorkHelper.setCachedWorkTarget(subordinate, target);
			}
		}

		// Double-check cached target after potential update
		if (target != null) {
			BlockState state = level.getBlockState(target);
			if (!isMineable(state)) {
				target = null;
				LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
			}
		}

		// Step 4: No target found - clear animation and patrol
		if (target == null) {
			LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
			LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
			return;
		}

		// Step 5: Move to target
		if (!LeaderJobWorkHelper.moveOrReach(subordinate, target)) {
			return;
		}

		// Step 6: Mine target with animation
		boolean broken = LeaderJobWorkHelper.mineBlockWithAnimation(level, subordinate, target, 8, origin, WORK_AREA_RADIUS);
		if (broken) {
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
		}
	}

	/**
	 * Scans a box of 25 by 21 by 25 positions (13125 blocks) around center, skipping anything
	 * outside the work area. It keeps at most the 48 closest mineable positions.
	 */
	private static BlockPos findMineTarget(ServerLevel level, LivingEntity subordinate, BlockPos center, BlockPos origin) {
		List<BlockPos> candidates = new ArrayList<>(TARGET_CANDIDATE_LIMIT);
		for (int x = -TARGET_SCAN_RADIUS; x <= TARGET_SCAN_RADIUS; x++) {
			for (int y = -10; y <= 10; y++) {
				for (int z = -TARGET_SCAN_RADIUS; z <= TARGET_SCAN_RADIUS; z++) {
					BlockPos pos = center.offset(x, y, z);
					if (!LeaderJobWorkHelper.isInWorkArea(origin, pos, WORK_AREA_RADIUS)) {
						continue;
					}
					BlockState state = level.getBlockState(pos);
					if (!isMineable(state)) {
						continue;
					}

					BlockPos candidate = pos.immutable();
					if (candidates.size() < TARGET_CANDIDATE_LIMIT) {
						candidates.add(candidate);
						continue;
					}

					// List is full: replace the farthest candidate if this one is closer
					int farthestIndex = 0;
					double farthestDist = center.distSqr(candidates.get(0));
					for (int i = 1; i < candidates.size(); i++) {
						double dist = center.distSqr(candidates.get(i));
						if (dist > farthestDist) {
							farthestIndex = i;
							farthestDist = dist;
						}
					}

					double candidateDist = center.distSqr(candidate);
					if (candidateDist < farthestDist) {
						candidates.set(farthestIndex, candidate);
					}
				}
			}
		}

		// Ores get priority 0 and stone gets 1, so every ore sorts ahead of every stone, and
		// within each group nearer blocks come first.
		candidates.sort(Comparator.<BlockPos>comparingInt(candidate -> targetPriority(level.getBlockState(candidate)))
				.thenComparingDouble(center::distSqr));

		BlockPos fallbackStone = null;
		for (BlockPos candidate : candidates) {
			BlockState state = level.getBlockState(candidate);
			// Ores are taken even next to a bed.
			if (isOre(state)) {
				return candidate;
			}
			// Stone at least 30 blocks from any bed is taken at once. Stone closer to a bed is
			// remembered only as a fallback, and the first such one in sorted order wins.
			if (!LeaderJobWorkHelper.hasBedNearby(level, candidate, BED_SAFE_RADIUS)) {
				return candidate;
			}
			if (fallbackStone == null) {
				fallbackStone = candidate;
			}
		}
		// Null when no mineable block was found in the scan.
		return fallbackStone;
	}

	/**
	 * Ores, plus the base stone of the overworld and the nether by block tag, count as mineable.
	 */
	private static boolean isMineable(BlockState state) {
		return isOre(state) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER);
	}

	private static boolean isOre(BlockState state) {
		return state.is(Tags.Blocks.ORES);
	}

	private static int targetPriority(BlockState state) {
		return isOre(state) ? 0 : 1;
	}

	@Override
	public int getWorkAreaRadius() {
		return WORK_AREA_RADIUS;
	}

	@Override
	public LeaderJob getJobType() {
		return LeaderJob.MINE;
	}

	/**
	 * Clears the break animation so a cancelled job leaves no cracked block behind.
	 */
	@Override
	public void onCancelled(LivingEntity subordinate) {
		ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
		if (level != null) {
			LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
		}
	}
}
