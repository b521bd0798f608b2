/*
 * Drives courtship between two lineage mobs. canUse picks the nearest partner that canMate accepts
 * within eight blocks. tick then walks toward that partner and looks at it while counting ticks.
 * Once the courtship delay has passed and the pair stands within three blocks, tick calls
 * spawnChildFromBreeding on the server. The partner and the tick counter are the goal's only
 * state; stop clears both, so the next canUse searches afresh.
 */
package com.github.ixrotro.trnightmare.entity.lineage;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * Finds an in-love mate of the opposite sex and, after a short courtship, has one
 * of the pair compute the child on the spot ({@link LineageEntity#spawnChildFromBreeding}).
 */
public class LineageBreedGoal extends Goal {
    private static final double SEARCH_RANGE = 8.0;
    private static final int COURTSHIP_TICKS = 60;

    private final LineageEntity entity;
    @Nullable private LineageEntity partner;
    private int loveTime;

    public LineageBreedGoal(LineageEntity entity) {
        this.entity = entity;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Having a target blocks courtship, and the matching check in canContinueToUse ends a
        // courtship already under way once a target appears.
        if (!this.entity.isInLove() || this.entity.getTarget() != null) {
            return false;
        }
        this.partner = this.findPartner();
        return this.partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        // The 100-tick cap (five seconds) ends courtship even if the pair never gets close; stop
        // then resets the counter.
        return this.partner != null
                && this.partner.isAlive()
                && this.partner.isInLove()
                && this.loveTime < 20 * 5
                && this.entity.getTarget() == null;
    }

    @Override
    public void stop() {
        this.partner = null;
        this.loveTime = 0;
    }

    @Override
    public void tick() {
        if (this.partner == null) {
            return;
        }
        this.entity.getLookControl().setLookAt(this.partner, 10.0F, this.entity.getMaxHeadXRot());
        this.entity.getNavigation().moveTo(this.partner, 1.0);
        this.loveTime++;
        // 9.0 is a squared distance, so the pair must be under three blocks apart. Breeding resets
        // both parents' love, so canContinueToUse fails on the next tick and the goal stops.
        if (this.loveTime >= this.adjustedTickDelay(COURTSHIP_TICKS)
                && this.entity.distanceToSqr(this.partner) < 9.0
                && this.entity.level() instanceof ServerLevel level) {
            this.entity.spawnChildFromBreeding(level, this.partner);
        }
    }

    @Nullable
    private LineageEntity findPartner() {
        LineageEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The list includes this entity itself. canMate rejects it along with mismatched
        // candidates, the nearest remaining one by squared distance wins, and an empty or fully
        // rejected list yields null.
        List<LineageEntity> candidates = this.entity.level().getEntitiesOfClass(
                LineageEntity.class, this.entity.getBoundingBox().inflate(SEARCH_RANGE));
        for (LineageEntity candidate : candidates) {
            if (!this.entity.canMate(candidate)) {
                continue;
            }
            double distance = this.entity.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }
}
