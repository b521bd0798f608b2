/*
 * Makes a mob walk to, or teleport to, its strongest effective owner while it has no target, owner
 * following is not blocked, and it is farther away than the stop distance. canUse stores the
 * resolved owner in a field that tick and canContinueToUse reuse until stop clears it. Each tick
 * the mob faces the owner and renews its path on a short cooldown; beyond maxDistance it teleports
 * instead. For flying sentient bosses, gravity is switched to match whether they should fly while
 * following.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Follows the effective owner while the mob has no target and owner following is not blocked.
 */
public class SentientBossFollowOwnerGoal extends Goal {
    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;
    private final float maxDistance;
    private LivingEntity owner;
    private int recalcCooldown;

    public SentientBossFollowOwnerGoal(Mob mob, double speedModifier, float stopDistance, float maxDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        this.maxDistance = maxDistance;
        // Claims MOVE and LOOK so that other goals needing those controls cannot run at the same
        // time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private LivingEntity resolveOwner() {
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(this.mob);
        // Rejects the mob itself, dead owners and spectators.
        if (owner == null || owner == this.mob || !owner.isAlive() || owner.isSpectator()) {
            return null;
        }
        return owner;
    }

    @Override
    public boolean canUse() {
        if (this.mob.getTarget() != null || SentientAiBehaviorHelper.blocksOwnerFollow(this.mob)) {
            return false;
        }
        LivingEntity owner = resolveOwner();
        if (owner == null) return false;
        // Distances are compared squared: a stop distance of 4 means the goal starts only when the
        // squared distance is above 16.
        if (this.mob.distanceToSqr(owner) <= this.stopDistance * this.stopDistance) {
            return false;
        }
        this.owner = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return this.owner != null
            && this.owner.isAlive()
            && this.mob.getTarget() == null
            && !SentientAiBehaviorHelper.blocksOwnerFollow(this.mob)
            && this.mob.distanceToSqr(this.owner) > this.stopDistance * this.stopDistance;
    }

    @Override
    public void start() {
        // Starting at 0 makes the first tick's pre-decrement reach -1, so a path is issued at
        // once.
        this.recalcCooldown = 0;
        this.syncFollowGravity();
    }

    @Override
    public void stop() {
        this.owner = null;
        this.mob.getNavigation().stop();
        if (this.mob instanceof AbstractTrFlyingSentientBossEntity flying && !flying.keepAirborneByDefault()) {
            this.mob.setNoGravity(false);
        }
    }

    @Override
    public void tick() {
        if (this.owner == null) {
            return;
        }
        syncFollowGravity();
        this.mob.getLookControl().setLookAt(this.owner, 10.0F, this.mob.getMaxHeadXRot());
        if (--this.recalcCooldown > 0) {
            return;
        }
        // adjustedTickDelay scales the 10 ticks to how often this goal actually ticks.
        this.recalcCooldown = this.adjustedTickDelay(10);
        double distSq = this.mob.distanceToSqr(this.owner);
        if (distSq > this.maxDistance * this.maxDistance) {
            // The mob lands on the owner's exact position, and navigation is stopped so an old
            // path does not pull it away.
            this.mob.teleportTo(this.owner.getX(), this.owner.getY(), this.owner.getZ());
            this.mob.getNavigation().stop();
        } else {
            this.mob.getNavigation().moveTo(this.owner, this.speedModifier);
        }
    }

    private void syncFollowGravity() {
        if (!(this.mob instanceof AbstractTrFlyingSentientBossEntity flying)) {
            return;
        }
        if (flying.keepAirborneByDefault() || flying.shouldUseFlightForOwner()) {
            this.mob.setNoGravity(true);
        } else if (this.mob.onGround() || this.mob.getDeltaMovement().y <= 0.0D) {
            this.mob.setNoGravity(false);
        }
    }
}
