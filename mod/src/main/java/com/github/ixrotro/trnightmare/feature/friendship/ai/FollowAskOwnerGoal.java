/*
 * Moves a mob toward the player recorded as its follow owner while the mob has no attack target.
 * canUse resolves that player from the mob's persistent data and caches it in followTarget. tick
 * then works only from that cached player: it turns the head every tick but computes a new path or
 * teleports only when the cooldown runs out. canContinueToUse checks the stored follow mode on
 * every call, so a stay or free order ends the goal. stop clears the cached player and halts
 * navigation.
 */
package com.github.ixrotro.trnightmare.feature.friendship.ai;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Makes a mob follow its asking player (stored in persistent data by
 * {@link FriendshipAskState}). Stops once the mob is within the stop distance or gets a target,
 * and teleports the mob to the player when it falls behind beyond the max distance.
 */
public class FollowAskOwnerGoal extends Goal {

    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;
    private final float maxDistance;

    private Player followTarget;
    /**
     * Starts at 0, so the first tick after the goal starts decrements it to -1 and repaths at
     * once.
     */
    private int recalcCooldown;

    public FollowAskOwnerGoal(Mob mob, double speedModifier, float stopDistance, float maxDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        this.maxDistance = maxDistance;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private Player resolveOwner() {
        UUID owner = FriendshipAskState.getFollowOwner(this.mob);
        if (owner == null) return null;
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) return null;

        Player player = serverLevel.getPlayerByUUID(owner);
        // An owner who is dead or spectating counts as absent, so the goal won't start.
        if (player == null || !player.isAlive() || player.isSpectator()) return null;
        return player;
    }

    @Override
    public boolean canUse() {
        if (this.mob.getTarget() != null) return false;
        Player owner = resolveOwner();
        if (owner == null) return false;
        // The start test is strict less-than and the continue test is strict greater-than. At
        // exactly stopDistance the goal can start but ends on the next continue check.
        if (this.mob.distanceTo(owner) < this.stopDistance) return false;
        this.followTarget = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Checks the follow-mode flag instead of resolving the owner again, so clearing or
        // changing the mode through FriendshipAskState ends the goal.
        return this.mob.getTarget() == null
                && this.followTarget != null
                && this.followTarget.isAlive()
                && FriendshipAskState.isFollowing(this.mob)
                && this.mob.distanceTo(this.followTarget) > this.stopDistance;
    }

    @Override
    public void stop() {
        this.followTarget = null;
        this.mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (this.followTarget == null) {
            return;
        }

        this.mob.getLookControl().setLookAt(this.followTarget, 10.0f, this.mob.getMaxHeadXRot());
        if (--this.recalcCooldown > 0) {
            return;
        }
        // Limits path recalculation to about once every 10 ticks, scaled by adjustedTickDelay.
        this.recalcCooldown = this.adjustedTickDelay(10);

        double dist = this.mob.distanceTo(this.followTarget);
        // The teleport lands on the player's exact position. Navigation is stopped afterwards so a
        // path computed before the jump doesn't keep steering the mob.
        if (dist > this.maxDistance && this.mob.level() instanceof ServerLevel) {
            this.mob.teleportTo(this.followTarget.getX(), this.followTarget.getY(), this.followTarget.getZ());
            this.mob.getNavigation().stop();
        } else {
            this.mob.getNavigation().moveTo(this.followTarget, this.speedModifier);
        }
    }
}
