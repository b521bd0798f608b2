/*
 * Each call picks one huntable animal and attacks it. After the shared drop-deposit step, it
 * reuses the animal whose UUID is cached on the subordinate if isHuntable still accepts it;
 * otherwise it scans around the subordinate. It then caches the choice, sets it as the mob's
 * target, walks to it and strikes once it is reached. isHuntable is the single filter for both the
 * cached and the scanned path, and isFoodAnimal and isPenned feed into it.
 */
package com.github.ixrotro.trnightmare.feature.leader.jobs;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hunts wild food animals (pigs, sheep, cows, chickens and cattledeer-type species) inside the
 * work area. The subordinate itself, babies, named, leashed, tamed animals, animals with any
 * owner known to {@link OwnershipCompatHelper}, and animals that appear fenced in are skipped.
 */
public class LeaderJobHuntFood implements ILeaderJob {

    private static final int WORK_AREA_RADIUS = 32;
    /**
     * Blocks probed in each horizontal direction when testing for a pen; an animal with 16 open
     * blocks in any one direction counts as free.
     */
    private static final int PEN_SCAN_DISTANCE = 16;

    @Override
    public void tick(LivingEntity subordinate, BlockPos origin, UUID owner) {
        ServerLevel level = LeaderJobWorkHelper.getServerLevel(subordinate);
        if (level == null) {
            return;
        }
        if (LeaderJobWorkHelper.hasNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS, 3.5D)
                && LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS)) {
            return;
        }

        Animal target = null;
        // Keeping the target across calls stops the subordinate from switching animals each tick.
        // A cached animal that died, left the area or no longer qualifies is cleared, so the scan
        // below runs.
        UUID targetId = LeaderJobWorkHelper.getCachedEntityTarget(subordinate);
        if (targetId != null) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof Animal animal && isHuntable(level, subordinate, origin, animal)) {
                target = animal;
            } else {
                LeaderJobWorkHelper.clearCachedEntityTarget(subordinate);
            }
        }
        if (target == null) {
            // The box is the subordinate's bounding box grown by the scaled range (base 12).
            // findFirst takes whichever match the level lists first, not the nearest one.
            target = level.getEntitiesOfClass(Animal.class, subordinate.getBoundingBox()
                            .inflate(LeaderProgression.workRange(subordinate, LeaderJob.HUNT_FOOD, 12.0D)),
                    candidate -> isHuntable(level, subordinate, origin, candidate))
                    .stream()
                    .findFirst()
                    .orElse(null);
        }
        if (target == null) {
            LeaderJobWorkHelper.markWaiting(subordinate, "trnightmare.skill.leader.waiting.no_animals");
            LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
            // Deposits are still tried while idle, so loot from earlier kills gets collected.
            LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
            return;
        }

        LeaderJobWorkHelper.setCachedEntityTarget(subordinate, target.getUUID());
        // Only a Mob has an attack target; other living entities still walk and strike.
        if (subordinate instanceof Mob mob) {
            mob.setTarget(target);
        }
        // A false result means the animal is not reached yet, so the strike waits for a later
        // call.
        if (!LeaderJobWorkHelper.moveOrReach(subordinate, target.blockPosition())) {
            return;
        }

        LeaderJobWorkHelper.strike(level, subordinate, target, 4.0F);
        // Depositing right after the strike can pick up drops from a kill in the same call.
        LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
    }

    private static boolean isHuntable(ServerLevel level, LivingEntity subordinate, BlockPos origin, Animal animal) {
        // Cheap flag checks run first and the pen scan runs last, since it can read up to 4 × 16 ×
        // 2 = 128 block states.
        if (!animal.isAlive() || animal == subordinate || !isFoodAnimal(animal)
                || animal.isBaby() || animal.hasCustomName() || animal.isLeashed()) {
            return false;
        }
        if (animal instanceof TamableAnimal tamable && tamable.isTame()) {
            return false;
        }
        if (!LeaderJobWorkHelper.isInWorkArea(origin, animal.blockPosition(), WORK_AREA_RADIUS)) {
            return false;
        }
        if (OwnershipCompatHelper.hasAnyOwner(animal)) {
            return false;
        }
        return !isPenned(level, animal.blockPosition());
    }

    // Penned means every horizontal direction is blocked within the scan distance and at least one by a fence or wall.
    private static boolean isPenned(ServerLevel level, BlockPos pos) {
        boolean sawFence = false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            boolean blocked = false;
            for (int step = 1; step <= PEN_SCAN_DISTANCE && !blocked; step++) {
                BlockPos probe = pos.relative(direction, step);
                // Both the animal's level and the block above are tested. Fences are checked
                // before blocksMotion, so a fence marks sawFence rather than counting as a plain
                // obstacle.
                for (int dy = 0; dy <= 1; dy++) {
                    BlockState state = level.getBlockState(probe.above(dy));
                    if (isFenceLike(state)) {
                        sawFence = true;
                        blocked = true;
                        break;
                    }
                    if (state.blocksMotion()) {
                        blocked = true;
                        break;
                    }
                }
            }
            // One open direction is enough to call the animal free.
            if (!blocked) {
                return false;
            }
        }
        // Example: an animal walled in only by stone is blocked on all four sides, but sawFence
        // stays false, so it is still huntable.
        return sawFence;
    }

    private static boolean isFenceLike(BlockState state) {
        return state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS);
    }

    private static boolean isFoodAnimal(Animal animal) {
        if (animal instanceof Pig || animal instanceof Sheep || animal instanceof Cow || animal instanceof Chicken) {
            return true;
        }
        // Other species pass only when the lower-cased string form of their entity type contains
        // the substring.
        String typePath = animal.getType().toString().toLowerCase();
        return typePath.contains("cattledeer");
    }

    @Override
    public int getWorkAreaRadius() {
        return WORK_AREA_RADIUS;
    }

    @Override
    public LeaderJob getJobType() {
        return LeaderJob.HUNT_FOOD;
    }
}
