/*
 * Runs one step of a fishing routine on each call. Water is not cached, so every tick the
 * subordinate looks for the nearest water source block, walks to it and, once there, produces a
 * fish at most once per 6000 game ticks. The last fishing time lives in the entity's persistent
 * data, so the cooldown is kept per subordinate.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LeaderJobFish implements ILeaderJob {

	private static final int WORK_AREA_RADIUS = 32;
	private static final int FISH_INTERVAL_TICKS = 6000;
	private static final String TAG_LAST_FISH_TIME = "trnightmare_leader_last_fish_time";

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

		// Step 2: Find nearest water source (not cached)
		BlockPos water = LeaderJobWorkHelper.findNearestBlock(level, subordinate.blockPosition(), origin,
				WORK_AREA_RADIUS, 8, -2, 2,
				state -> state.getFluidState().is(FluidTags.WATER) && state.getFluidState().isSource());
		if (water == null) {
			LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
			return;
		}

		// Step 3: Move to water
		if (!LeaderJobWorkHelper.moveOrReach(subordinate, water)) {
			return;
		}

		// Step 4: Check cooldown
		CompoundTag data = subordinate.getPersistentData();
		long now = level.getGameTime();
		// getLong yields 0 when the tag is absent, so a subordinate that has never fished can fish
		// as soon as game time reaches 6000.
		long lastFishTime = data.getLong(TAG_LAST_FISH_TIME);
		// Example: the last catch was at 10000. At 15000 the difference is 5000 < 6000, so the
		// call returns. At 16000 the difference is 6000 and fishing proceeds.
		if ((now - lastFishTime) < FISH_INTERVAL_TICKS) {
			return;
		}

		// Step 5: Spawn fish drop
		data.putLong(TAG_LAST_FISH_TIME, now);
		// nextFloat gives values from 0 to 1, so about 75% of catches are cod and 25% are salmon.
		ItemStack fish = subordinate.getRandom().nextFloat() < 0.75F
				? new ItemStack(Items.COD)
				: new ItemStack(Items.SALMON);
		// The fish is dropped as an item entity at the subordinate's feet and then handed to the
		// deposit step below.
		level.addFreshEntity(new ItemEntity(level, subordinate.getX(), subordinate.getY(), subordinate.getZ(), fish));
		LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
	}

	@Override
	public int getWorkAreaRadius() {
		return WORK_AREA_RADIUS;
	}

	@Override
	public LeaderJob getJobType() {
		return LeaderJob.FISH;
	}
}
