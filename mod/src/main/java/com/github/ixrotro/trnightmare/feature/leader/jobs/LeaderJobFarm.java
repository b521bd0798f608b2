/*
 * Each tick drives one farm worker, with depositing nearby drops taking priority over field work.
 * Otherwise the worker keeps a cached target block plus a boosting flag in persistent data, and
 * the pair is dropped whenever the target stops fitting its mode. Ripe crops are searched first. A
 * bone-meal target is looked for only when nothing is ripe, the check cooldown has passed, and
 * bone meal is stored. On arrival the worker either fertilizes the target, or harvests it and up
 * to seven neighbours, replanting where the crop type allows. The cache is then cleared so the
 * next tick searches again.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LeaderJobFarm implements ILeaderJob {
    /**
     * Bounds every action: deposits, patrols, storage access and the isInWorkArea checks on
     * targets and neighbours.
     */
    private static final int WORK_AREA_RADIUS = 32;
    /**
     * Base search radius handed to LeaderProgression.workRange, which yields the range actually
     * searched.
     */
    private static final int SCAN_RADIUS = 8;
    /**
     * harvestAround checks a 5 by 5 square on each of three layers, which is 75 positions
     * including the center it skips.
     */
    private static final int HARVEST_REACH = 2;
    /**
     * Caps the neighbour harvests, so a single action harvests at most 8 blocks, counting the
     * target.
     */
    private static final int EXTRA_HARVESTS = 7;
    private static final int BONE_MEAL_CHECK_TICKS = 40;

    /**
     * Records whether the cached target was chosen for bone meal; without it, a cached growing
     * crop would be rechecked as a harvest target and dropped.
     */
    private static final String TAG_BOOSTING = "trnightmare_leader_farm_boosting";
    private static final String TAG_LAST_BONE_MEAL_CHECK = "trnightmare_leader_farm_last_bone_meal_check";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }

        // If drops lie nearby and are deposited, the whole tick goes to that.
        if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
            return;
        }

        CompoundTag data = subordinate.getPersistentData();
        boolean boosting = data.getBoolean(TAG_BOOSTING);
        BlockPos target = LeaderJobWorkHelper.getCachedWorkTarget(subordinate);
        // An invalid target clears the cache and the mode together, so the two never disagree.
        if (target != null && !isValidTarget(level, subordinate, origin, target, boosting)) {
            target = null;
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            data.remove(TAG_BOOSTING);
        }
        if (target == null) {
            boosting = false;
            target = LeaderJobWorkHelper.findNearestBlock(
                    level, subordinate, origin, WORK_AREA_RADIUS, LeaderProgression.workRange(subordinate, LeaderJob.FARM, SCAN_RADIUS),
                    -2, 3,
                    LeaderJobFarm::isHarvestCandidate,
                    pos -> isHarvestable(level, pos, level.getBlockState(pos))
            );
            // The conditions short-circuit in order, so stored bone meal is only looked up once a
            // harvest search has failed and the cooldown allows a check.
            if (target == null
                    && LeaderJobWorkHelper.shouldRunCooldown(subordinate, TAG_LAST_BONE_MEAL_CHECK, BONE_MEAL_CHECK_TICKS)
                    && LeaderJobWorkHelper.hasStoredItem(level, subordinate, origin, WORK_AREA_RADIUS, stack -> stack.is(Items.BONE_MEAL))) {
                target = LeaderJobWorkHelper.findNearestBlock(
                        level, subordinate, origin, WORK_AREA_RADIUS, LeaderProgression.workRange(subordinate, LeaderJob.FARM, SCAN_RADIUS),
                        -2, 3,
                        LeaderJobFarm::isGrowingCrop,
                        pos -> canBoost(level, pos)
                );
                // Boost mode is set only when a boostable crop was actually found.
                boosting = target != null;
            }
            if (target != null) {
                LeaderJobWorkHelper.setCachedWorkTarget(subordinate, target);
                data.putBoolean(TAG_BOOSTING, boosting);
            }
        }
        if (target == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_crops");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            // While idle it still tries to deposit, so drops picked up on patrol reach storage.
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
            return;
        }

        LeaderJobWorkHelper.Approach approach = LeaderJobWorkHelper.approachBlock(
                subordinate, target, 0
        );
        // A target the approach gave up on is forgotten along with its mode; a MOVING result just
        // waits for the next tick.
        if (approach == LeaderJobWorkHelper.Approach.GAVE_UP) {
            LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
            data.remove(TAG_BOOSTING);
            return;
        }
        if (approach == LeaderJobWorkHelper.Approach.MOVING) {
            return;
        }

        subordinate.swing(InteractionHand.MAIN_HAND);
        // Neither branch leaves the target cached, so the next action always starts with a fresh
        // search.
        if (boosting) {
            applyBoneMeal(level, subordinate, origin, target);
        } else {
            harvest(level, subordinate, origin, target);
            harvestAround(level, subordinate, origin, target);
        }
        LeaderJobWorkHelper.clearCachedWorkTarget(subordinate);
        data.remove(TAG_BOOSTING);
        LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
    }

    private static void harvestAround(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos center) {
        int harvested = 0;
        // Every loop checks the cap, so scanning stops right after the seventh extra harvest.
        for (int dy = -1; dy <= 1 && harvested < EXTRA_HARVESTS; dy++) {
            for (int dx = -HARVEST_REACH; dx <= HARVEST_REACH && harvested < EXTRA_HARVESTS; dx++) {
                for (int dz = -HARVEST_REACH; dz <= HARVEST_REACH && harvested < EXTRA_HARVESTS; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    // The center was already handled by tick, and positions outside the work area
                    // are left alone even when within reach.
                    if (pos.equals(center) || !LeaderJobWorkHelper.isInWorkArea(origin, pos, WORK_AREA_RADIUS)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // harvest re-reads the state and repeats these checks itself, so this test
                    // only decides what counts toward the cap.
                    if (isHarvestCandidate(state) && isHarvestable(level, pos, state)) {
                        harvest(level, subordinate, origin, pos);
                        harvested++;
                    }
                }
            }
        }
    }

    /** A cached work target is only reused while it still matches the job's purpose. */
    private static boolean isValidTarget(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos target, boolean boosting) {
        if (!LeaderJobWorkHelper.isInWorkArea(origin, target, WORK_AREA_RADIUS)
                || LeaderJobWorkHelper.isUnreachable(subordinate, target)) {
            return false;
        }
        BlockState state = level.getBlockState(target);
        // The mode picks which pair of checks applies, so one block can be valid in one mode and
        // invalid in the other.
        return boosting
                ? isGrowingCrop(state) && canBoost(level, target)
                : isHarvestCandidate(state) && isHarvestable(level, target, state);
    }

    private static boolean isHarvestCandidate(BlockState state) {
        // Ripe thresholds are maxed crops, nether wart age 3 and more, cocoa 2 and more, and berry
        // bushes 2 and more; melon, pumpkin and sugar cane qualify by block alone and are filtered
        // further by isHarvestable.
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (state.getBlock() instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (state.getBlock() instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        if (state.getBlock() instanceof SweetBerryBushBlock) {
            return state.getValue(SweetBerryBushBlock.AGE) >= 2;
        }
        return state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN) || state.getBlock() instanceof SugarCaneBlock;
    }

    private static boolean isHarvestable(ServerLevel level, BlockPos pos, BlockState state) {
        // Only melons and pumpkins that a stem points at are taken, so unattached ones are left.
        if (state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)) {
            return hasAttachedStem(level, pos);
        }
        if (state.getBlock() instanceof SugarCaneBlock) {
            // Only cane standing on cane is taken, so the bottom block stays to regrow.
            return level.getBlockState(pos.below()).getBlock() instanceof SugarCaneBlock;
        }
        return true;
    }

    private static boolean hasAttachedStem(ServerLevel level, BlockPos pos) {
        // A stem on the east side must face west, the opposite of the direction walked, for the
        // fruit to count as its own.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            if (neighbor.getBlock() instanceof AttachedStemBlock
                    && neighbor.getValue(AttachedStemBlock.FACING) == direction.getOpposite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A berry bush at age 2 is both ripe and growing, so it can be picked or boosted; nether wart
     * is never a boost target.
     */
    private static boolean isGrowingCrop(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            return !crop.isMaxAge(state);
        }
        if (state.getBlock() instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) < 2;
        }
        if (state.getBlock() instanceof SweetBerryBushBlock) {
            return state.getValue(SweetBerryBushBlock.AGE) < 3;
        }
        return state.getBlock() instanceof StemBlock;
    }

    private static boolean canBoost(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BonemealableBlock bonemealable && bonemealable.isValidBonemealTarget(level, pos, state);
    }

    private static void applyBoneMeal(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Rechecked here because the block may have changed between the search and arrival.
        if (!(state.getBlock() instanceof BonemealableBlock bonemealable) || !bonemealable.isValidBonemealTarget(level, pos, state)) {
            return;
        }

        // The bone meal is taken before the success roll, so a failed roll still uses one item and
        // still earns the credit below.
        ItemStack boneMeal = LeaderJobWorkHelper.takeStoredItem(
                level, subordinate, origin, WORK_AREA_RADIUS, stack -> stack.is(Items.BONE_MEAL)
        );
        if (boneMeal.isEmpty()) {
            return;
        }
        if (bonemealable.isBonemealSuccess(level, level.random, pos, state)) {
            bonemealable.performBonemeal(level, level.random, pos, state);
        }
        level.levelEvent(1505, pos, 15);
        LeaderJobWorkHelper.credit(subordinate, 1);
    }

    private static void harvest(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!isHarvestCandidate(state) || !isHarvestable(level, pos, state)) {
            return;
        }

        // Berry bushes are picked rather than broken; if placing is not allowed there, the
        // position is marked unreachable so searches skip it.
        if (state.getBlock() instanceof SweetBerryBushBlock) {
            if (!LeaderJobWorkHelper.isPlaceAllowed(level, pos, subordinate)) {
                LeaderJobWorkHelper.markUnreachable(subordinate, pos);
                return;
            }
            pickBerries(level, subordinate, origin, pos, state);
            return;
        }

        // Crops, nether wart and cocoa get a replant state; melon, pumpkin and sugar cane get none
        // and are only broken.
        BlockState replant = replantState(state);
        Item seed = replant == null ? null : replant.getBlock().asItem();
        LeaderJobWorkHelper.BreakResult result = LeaderJobWorkHelper.breakBlock(
                level, pos, subordinate, origin, WORK_AREA_RADIUS, seed
        );
        // Replanting needs an actual break, a replant state, and a spot where that state can
        // survive.
        if (result == LeaderJobWorkHelper.BreakResult.NOT_BROKEN || replant == null || !replant.canSurvive(level, pos)) {
            return;
        }

        // No item needs to be taken when the seed is AIR or the break result was BROKEN_RESERVED;
        // otherwise one seed must come from storage, and the short-circuit ensures storage is only
        // touched in that case.
        boolean hasSeed = seed == Items.AIR
                || result == LeaderJobWorkHelper.BreakResult.BROKEN_RESERVED
                || !LeaderJobWorkHelper.takeStoredItem(
                        level, subordinate, origin, WORK_AREA_RADIUS, stack -> stack.is(seed)
                ).isEmpty();
        if (hasSeed) {
            // Without a seed the plot is left empty.
            level.setBlockAndUpdate(pos, replant);
        }
    }

    @Nullable
    private static BlockState replantState(BlockState harvested) {
        if (harvested.getBlock() instanceof CropBlock crop) {
            // Crops restart from the block's own age-0 state, while nether wart and cocoa keep
            // their other properties, such as cocoa's facing, and only reset age.
            return crop.getStateForAge(0);
        }
        if (harvested.getBlock() instanceof NetherWartBlock) {
            return harvested.setValue(NetherWartBlock.AGE, 0);
        }
        if (harvested.getBlock() instanceof CocoaBlock) {
            return harvested.setValue(CocoaBlock.AGE, 0);
        }
        return null;
    }

    private static void pickBerries(ServerLevel level, LivingEntity subordinate, BlockPos origin, BlockPos pos, BlockState state) {
        int age = state.getValue(SweetBerryBushBlock.AGE);
        // nextInt(2) adds 0 or 1, so an age-2 bush yields 1 or 2 berries and an age-3 bush yields
        // 2 or 3.
        int count = 1 + level.random.nextInt(2) + (age == 3 ? 1 : 0);
        // The bush drops back to age 1 instead of being removed, so it regrows in place.
        level.setBlock(pos, state.setValue(SweetBerryBushBlock.AGE, 1), 2);
        LeaderJobWorkHelper.storeOrDrop(level, subordinate, origin, WORK_AREA_RADIUS, new ItemStack(Items.SWEET_BERRIES, count), pos);
        LeaderJobWorkHelper.credit(subordinate, 1);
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
