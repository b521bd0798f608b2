/*
 * Runs one step of a woodcutting routine on each call. It deposits drops first, then keeps or
 * finds a log block, walks to it and breaks it over several ticks through the helper's mining
 * animation. After a bottom log is cut, it replants a matching sapling. The cached target and the
 * mining animation are per subordinate, so the animation is cleared when no log exists or the job
 * is cancelled.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LeaderJobLumberjack implements ILeaderJob {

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

		// Step 2: Validate or find cached log
		BlockPos target = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
		if (target == null || !LeaderJobWorkHelper.isInWorkArea(origin, target, WORK_AREA_RADIUS)) {
			target = null;
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
		}

		// Verify log is still there
		if (target != null && !level.getBlockState(target).is(BlockTags.LOGS)) {
			target = null;
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
		}

		// Step 3: Search for nearest log
		if (target == null) {
			// Uses the same search helper as the farm job, but with a larger final argument (10
			// instead of 3).
			target = LeaderJobWorkHelper.findNearestBlock(level, subordinate.blockPosition(), origin,
					WORK_AREA_RADIUS, 8, -2, 10,
					state -> state.is(BlockTags.LOGS));
			if (target != null) {
				LeaderJobWorkHelper.setCachedWorkTarget(subordinate, target);
			}
		}

		// Step 4: No log found - clear animation and patrol
		if (target == null) {
			// With no log to cut, any break animation in progress is cleared so it does not stay
			// on a block.
			LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
			LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
			return;
		}

		// Step 5: Move to log
		if (!LeaderJobWorkHelper.moveOrReach(subordinate, target)) {
			return;
		}

		// Step 6: Mine log with animation
		BlockState targetState = level.getBlockState(target);
		// Returns true only on the tick the block actually breaks. Earlier ticks just advance the
		// animation.
		boolean broken = LeaderJobWorkHelper.mineBlockWithAnimation(level, subordinate, target, 6, origin, WORK_AREA_RADIUS);
		if (broken) {
			tryReplantSapling(level, target, targetState);
			LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
		}
	}

	@Override
	public int getWorkAreaRadius() {
		return WORK_AREA_RADIUS;
	}

	@Override
	public LeaderJob getJobType() {
		return LeaderJob.LUMBERJACK;
	}

	/**
	 * Cancelling mid-chop would otherwise leave the crack animation in place, so it is cleared
	 * here.
	 */
	@Override
	public void onCancelled(LivingEntity subordinate) {
		ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
		if (level != null) {
			LeaderJobWorkHelper.clearMiningAnimation(level, subordinate);
		}
	}

	/**
	 * Replants only at the base of a trunk. Example: chopping a log at height 65 with another log
	 * at 64 does nothing, while chopping the log at 64 with dirt below can plant. The spot must
	 * now be air, and the sapling must be able to survive there.
	 */
	private void tryReplantSapling(ServerLevel level, BlockPos stumpPos, BlockState choppedState) {
		if (!choppedState.is(BlockTags.LOGS)) {
			return;
		}

		BlockPos groundPos = stumpPos.below();
		if (level.getBlockState(groundPos).is(BlockTags.LOGS)) {
			return;
		}

		Block sapling = saplingForLog(choppedState);
		if (sapling == null || sapling == Blocks.AIR) {
			return;
		}

		if (!level.getBlockState(stumpPos).isAir()) {
			return;
		}

		BlockState saplingState = sapling.defaultBlockState();
		if (!saplingState.canSurvive(level, stumpPos)) {
			return;
		}

		level.setBlockAndUpdate(stumpPos, saplingState);
	}

	/**
	 * Derives the sapling from the log's registry id, inside the same namespace. Example:
	 * "stripped_oak_log" loses "stripped_" and then "_log", giving "oak", which maps to
	 * "oak_sapling". "crimson_stem" gives "crimson", which maps to "crimson_fungus". Ids without
	 * one of the four suffixes return null.
	 */
	private static Block saplingForLog(BlockState choppedState) {
		ResourceLocation logId = BuiltInRegistries.BLOCK.getKey(choppedState.getBlock());
		if (logId == null) {
			return null;
		}

		String path = logId.getPath();
		if (path.startsWith("stripped_")) {
			path = path.substring("stripped_".length());
		}

		String baseName;
		if (path.endsWith("_log")) {
			baseName = path.substring(0, path.length() - "_log".length());
		} else if (path.endsWith("_wood")) {
			baseName = path.substring(0, path.length() - "_wood".length());
		} else if (path.endsWith("_hyphae")) {
			baseName = path.substring(0, path.length() - "_hyphae".length());
		} else if (path.endsWith("_stem")) {
			baseName = path.substring(0, path.length() - "_stem".length());
		} else {
			return null;
		}

		String saplingPath = switch (baseName) {
			case "mangrove" -> "mangrove_propagule";
			case "warped" -> "warped_fungus";
			case "crimson" -> "crimson_fungus";
			default -> baseName + "_sapling";
		};

		// The block registry returns air for an id it does not know, which is checked next.
		Block sapling = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(logId.getNamespace(), saplingPath));
		if (sapling == Blocks.AIR) {
			return null;
		}

		// Rejects blocks that merely share the derived name. Only SaplingBlock instances, blocks
		// tagged as saplings, or the mangrove propagule and the two fungi are accepted.
		if (sapling instanceof SaplingBlock
				|| sapling.defaultBlockState().is(BlockTags.SAPLINGS)
				|| sapling == Blocks.MANGROVE_PROPAGULE
				|| sapling == Blocks.WARPED_FUNGUS
				|| sapling == Blocks.CRIMSON_FUNGUS) {
			return sapling;
		}
		return null;
	}
}
