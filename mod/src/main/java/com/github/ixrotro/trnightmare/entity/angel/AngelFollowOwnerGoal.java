/*
 * Walks a mob toward its strongest effective owner in the same level, and teleports it onto the
 * owner when farther than maxDistance. It runs while the mob has no target, or has one but is
 * beyond 1.5 times maxDistance, and ends within stopDistance. Starting while over that leash also
 * clears the target, pulling the mob out of combat. Paths are recomputed on a short cooldown while
 * the mob looks at the owner every tick.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

public class AngelFollowOwnerGoal extends Goal {
    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;
    private final float maxDistance;

    @Nullable private LivingEntity owner;
    private int recalcCooldown;

    public AngelFollowOwnerGoal(Mob mob, double speedModifier, float stopDistance, float maxDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        this.maxDistance = maxDistance;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Nullable
    private LivingEntity resolveOwner() {
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(mob);
        if (owner == null || owner == mob || !owner.isAlive() || owner.isSpectator()) return null;
        // An owner in another level is ignored, so the teleport below never crosses levels.
        if (owner.level() != mob.level()) return null;
        return owner;
    }

    private boolean tooFarFromOwner(LivingEntity owner) {
        // For example, maxDistance 12 gives an 18-block leash, compared as squared distance.
        double leash = maxDistance * 1.5D;
        return mob.distanceToSqr(owner) > leash * leash;
    }

    @Override
    public boolean canUse() {
        if (SentientAiBehaviorHelper.blocksOwnerFollow(mob)) return false;
        LivingEntity owner = resolveOwner();
        if (owner == null) return false;
        // A mob with a target keeps fighting unless it has strayed past the leash.
        if (mob.getTarget() != null && !tooFarFromOwner(owner)) return false;
        if (mob.distanceToSqr(owner) <= stopDistance * stopDistance) return false;
        this.owner = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return owner != null
                && owner.isAlive()
                && owner.level() == mob.level()
                && !SentientAiBehaviorHelper.blocksOwnerFollow(mob)
                && (mob.getTarget() == null || tooFarFromOwner(owner))
                && mob.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    @Override
    public void start() {
        recalcCooldown = 0;
        if (owner != null && tooFarFromOwner(owner)) {
            mob.setTarget(null);
        }
    }

    @Override
    public void stop() {
        owner = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (owner == null) return;

        mob.getLookControl().setLookAt(owner, 10.0F, mob.getMaxHeadXRot());

        // start() zeroes the cooldown, so the first tick acts immediately.
        if (--recalcCooldown > 0) return;
        recalcCooldown = adjustedTickDelay(10);

        double distSq = mob.distanceToSqr(owner);
        if (distSq > maxDistance * maxDistance) {
            // Teleports to the owner's exact position with no check for a safe landing spot.
            mob.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            mob.getNavigation().stop();
        } else {
            mob.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
