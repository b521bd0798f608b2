/*
 * Runs one step of a food-hunting routine on each call. It deposits drops first, then reuses a
 * cached animal UUID or picks a new animal near the subordinate. It marks that animal as the
 * combat target, walks to it and deals damage once it is in reach. Every candidate must be alive,
 * be a food animal and stand inside the 32-block area around the origin.
 */
package com.github.ixrotro.trnightmare.util.leader.jobs;

import com.github.ixrotro.trnightmare.feature.leader.ILeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;

public class LeaderJobHuntFood implements ILeaderJob {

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

		// Step 2: Validate or find cached target
		Animal target = null;
		UUID targetId = LeaderJobWorkHelper.getCachedEntityTarget(subordinate);
		if (targetId != null) {
			// level.getEntity resolves the cached UUID. If the entity is gone or no longer passes
			// every check, the cache is cleared and a fresh search follows.
			Entity entity = level.getEntity(targetId);
			if (entity instanceof Animal animal
					&& animal.isAlive()
					&& animal != subordinate
					&& isFoodAnimal(animal)
					&& LeaderJobWorkHelper.isInWorkArea(origin, animal.blockPosition(), WORK_AREA_RADIUS)) {
				target = animal;
			} else {
				LeaderJobWorkHelper.clearCachedEntityTarget(subordinate);
			}
		}

		// Step 3: Search for nearby animals
		if (target == null) {
			// Looks in the subordinate's bounding box grown by 12 blocks on each side. It takes
			// the first match in the returned list, not necessarily the nearest one.
			target = level.getEntitiesOfClass(
					Animal.class,
					subordinate.getBoundingBox().inflate(12.0D),
					candidate -> candidate.isAlive()
							&& candidate != subordinate
							&& isFoodAnimal(candidate)
							&& LeaderJobWorkHelper.isInWorkArea(origin, candidate.blockPosition(), WORK_AREA_RADIUS))
					.stream()
					.findFirst()
					.orElse(null);
		}

		// Step 4: No animal found - patrol
		if (target == null) {
			LeaderJobWorkHelper.patrolMove(subordinate, origin, WORK_AREA_RADIUS);
			LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
			return;
		}

		// Step 5: Cache target and set combat target
		LeaderJobWorkHelper.setCachedEntityTarget(subordinate, target.getUUID());
		// Only Mob subclasses have a combat target, so other living entities just walk to the
		// animal.
		if (subordinate instanceof Mob mob) {
			mob.setTarget(target);
		}

		// Step 6: Approach target
		if (!LeaderJobWorkHelper.moveOrReach(subordinate, target.blockPosition())) {
			return;
		}

		// Step 7: Attack target
		target.hurt(level.damageSources().mobAttack(subordinate), 4.0F);
		LeaderJobWorkHelper.tryDepositNearbyDrops(level, subordinate, origin, WORK_AREA_RADIUS);
	}

	/**
	 * Accepts pigs, sheep, cows and chickens by class. It also accepts any entity type whose
	 * lowercased string form contains "cattledeer".
	 */
	private static boolean isFoodAnimal(Animal animal) {
		return animal instanceof Pig
				|| animal instanceof Sheep
				|| animal instanceof Cow
				|| animal instanceof Chicken
				|| animal.getType().toString().toLowerCase().contains("cattledeer");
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
