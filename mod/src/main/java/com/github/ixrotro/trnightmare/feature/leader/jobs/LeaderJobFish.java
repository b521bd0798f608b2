/*
 * Runs one fishing step each time tick is called for a subordinate mob. Drops near the work area
 * are deposited first. Then the nearest source water within the scaled range is found and walked
 * to. Once the catch interval has passed, the fishing loot table is rolled and each resulting
 * stack is stored or dropped. The only state is the last-catch game time kept in the subordinate's
 * persistent data, so the class holds nothing between calls.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Makes the subordinate fish: it walks to nearby source water and, on an interval, rolls a
 * catch from the server's {@link BuiltInLootTables#FISHING} loot table. Holding a fishing rod
 * halves the interval and costs the rod durability per catch.
 */
public class LeaderJobFish implements ILeaderJob {

    /**
     * Bounds the water search, drop handling and patrol around the origin, and is the value
     * getWorkAreaRadius reports.
     */
    private static final int WORK_AREA_RADIUS = 32;
    private static final int CATCH_CREDIT = 10;
    /**
     * Chance per catch that an expert rolls the table twice: a random 0.13 gives two catches,
     * while 0.5 gives one.
     */
    private static final float EXPERT_DOUBLE_CATCH = 0.20F;
    /**
     * Base wait between catches in game ticks; a held rod halves it to 1500.
     */
    private static final int FISH_INTERVAL_TICKS = 3000;
    private static final String TAG_LAST_FISH_TIME = "trnightmare_leader_last_fish_time";

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }
        // When loot lies near the subordinate and depositing it succeeds, the whole tick goes to
        // that and fishing waits.
        if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5D)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
            return;
        }

        // Only source water matches, so flowing water never becomes a fishing spot; the base range
        // of 8 is scaled by the subordinate's progression.
        BlockPos water = LeaderJobWorkHelper.findNearestBlock(level, subordinate, origin, WORK_AREA_RADIUS,
                LeaderProgression.workRange(subordinate, LeaderJob.FISH, 8), -2, 2,
                state -> state.getFluidState().is(FluidTags.WATER) && state.getFluidState().isSource(), pos -> true);
        if (water == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_water");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            return;
        }
        // Reach 0 means the water block itself must be reached; any other result ends the tick,
        // and the search repeats on the next call.
        if (LeaderJobWorkHelper.approachBlock(subordinate, water, 0) != LeaderJobWorkHelper.Approach.REACHED) {
            return;
        }

        ItemStack rod = LeaderToolSupply.effectiveTool(subordinate, LeaderJob.FISH);
        boolean hasRod = rod.getItem() instanceof FishingRodItem;
        int baseInterval = hasRod ? FISH_INTERVAL_TICKS / 2 : FISH_INTERVAL_TICKS;
        // Work speed below 1 is clamped, so it never lengthens the wait; with a rod and speed 1.5,
        // 1500 / 1.5 gives 1000 ticks.
        int interval = Math.round(baseInterval / Math.max(1.0F, LeaderProgression.workSpeed(subordinate, LeaderJob.FISH)));

        CompoundTag data = subordinate.getPersistentData();
        long now = level.getGameTime();
        long lastFishTime = data.getLong(TAG_LAST_FISH_TIME);
        // A missing tag reads as 0, and a stored time later than now fails the first test, so
        // fishing goes ahead instead of waiting.
        if (now >= lastFishTime && now - lastFishTime < interval) {
            return;
        }
        // The time is saved before the roll, so the next interval counts from this catch whatever
        // it yields.
        data.putLong(TAG_LAST_FISH_TIME, now);

        subordinate.swing(InteractionHand.MAIN_HAND);

        // The rod is passed as TOOL only when it is a fishing rod; otherwise the table sees an
        // empty tool.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(water))
                .withParameter(LootContextParams.TOOL, hasRod ? rod : ItemStack.EMPTY)
                .withParameter(LootContextParams.THIS_ENTITY, subordinate)
                .create(LootContextParamSets.FISHING);
        LootTable table = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING);
        int rolls = LeaderJobExperience.isExpert(subordinate, LeaderJob.FISH)
                && subordinate.getRandom().nextFloat() < EXPERT_DOUBLE_CATCH ? 2 : 1;
        for (int roll = 0; roll < rolls; roll++) {
            for (ItemStack catchStack : table.getRandomItems(params)) {
                LeaderJobWorkHelper.storeOrDrop(level, subordinate, origin, WORK_AREA_RADIUS, catchStack,
                        subordinate.blockPosition());
            }
        }

        // Credit is given once per catch, even when two rolls were made.
        LeaderJobWorkHelper.credit(subordinate, CATCH_CREDIT);
        // The rod is damaged only while the supplied tool is still the held stack.
        if (hasRod && LeaderToolSupply.isHeld(subordinate, rod)) {
            rod.hurtAndBreak(1, subordinate, EquipmentSlot.MAINHAND);
        }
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
