/*
 * Runs a breeding behaviour for ogres. canUse stores the closest mateable ogre found by
 * findPartner in partner. tick then looks at and walks toward that partner while counting
 * loveTime, and it spawns a child on the server once courtship has lasted long enough and the pair
 * are close. canContinueToUse drops the goal when the partner dies, can no longer mate or loveTime
 * reaches the cap. stop resets both fields so the next run starts fresh.
 */
package com.github.ixrotro.trnightmare.entity.ogre;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * Vanilla-style breeding for ogres: an ogre in love that has no target seeks
 * the closest compatible partner, walks up, and after a short courtship a
 * child spawns.
 */
public class OgreBreedGoal extends Goal {
    /**
     * The bounding box is inflated by this amount on every side, so the search covers a box and
     * not a sphere.
     */
    private static final double SEARCH_RANGE = 8.0;
    /**
     * This value caps raw loveTime in canContinueToUse and, after adjustedTickDelay, gates the
     * spawn in tick.
     */
    private static final int COURTSHIP_TICKS = 60;

    private final AbstractOgreEntity ogre;
    @Nullable private AbstractOgreEntity partner;
    private int loveTime;

    public OgreBreedGoal(AbstractOgreEntity ogre) {
        this.ogre = ogre;
        // Claiming MOVE and LOOK keeps other goals that need these controls from running at the
        // same time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // An ogre with an attack target never courts, and the partner search runs only after both
        // checks pass.
        if (!ogre.isInLove() || ogre.getTarget() != null) return false;
        partner = findPartner();
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        // canMate is checked again on each continuation check, so a partner that stops qualifying
        // ends the goal.
        return partner != null && partner.isAlive() && ogre.canMate(partner) && loveTime < COURTSHIP_TICKS;
    }

    @Override
    public void stop() {
        partner = null;
        // Resetting loveTime to zero stops the next courtship from inheriting progress from an
        // earlier one.
        loveTime = 0;
    }

    @Override
    public void tick() {
        if (partner == null) return;
        ogre.getLookControl().setLookAt(partner, 10.0F, ogre.getMaxHeadXRot());
        ogre.getNavigation().moveTo(partner, 1.0);
        loveTime++;
        // The value 9.0 is a squared distance, so the partner must be under 3 blocks away. The
        // ServerLevel pattern restricts spawning to the server side and also binds the level that
        // spawnChildFromBreeding needs.
        if (loveTime >= adjustedTickDelay(COURTSHIP_TICKS)
                && ogre.distanceToSqr(partner) < 9.0
                && ogre.level() instanceof ServerLevel level) {
            ogre.spawnChildFromBreeding(level, partner);
        }
    }

    @Nullable
    private AbstractOgreEntity findPartner() {
        AbstractOgreEntity closest = null;
        double distance = Double.MAX_VALUE;
        // Keeps the candidate with the smallest squared distance. Skipping the square root does
        // not change which candidate is closest.
        for (AbstractOgreEntity other : ogre.level().getEntitiesOfClass(
                AbstractOgreEntity.class, ogre.getBoundingBox().inflate(SEARCH_RANGE))) {
            if (!ogre.canMate(other)) continue;
            double d = ogre.distanceToSqr(other);
            if (d < distance) {
                distance = d;
                closest = other;
            }
        }
        return closest;
    }
}
