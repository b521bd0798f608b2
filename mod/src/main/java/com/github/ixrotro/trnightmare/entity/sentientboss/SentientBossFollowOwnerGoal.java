/*
 * Goal that walks a mob back to its effective owner while it has no target, and teleports it onto
 * the owner when it falls too far behind. canUse() resolves the owner and stores it for the
 * running goal, tick() repaths every 10 ticks, and stop() clears the stored owner and halts
 * navigation. For flying bosses, flight mode is switched on while following and dropped afterwards
 * unless the boss stays airborne by default.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Follows the mob's effective owner while it has no target, teleporting to the
 * owner when it falls too far behind.
 */
public class SentientBossFollowOwnerGoal extends Goal {

    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;
    private final float maxDistance;
    private LivingEntity owner;
    /**
     * Ticks left until the next path or teleport check; 0 on start so the first tick acts at once.
     */
    private int recalcCooldown;

    public SentientBossFollowOwnerGoal(Mob mob, double speedModifier, float stopDistance, float maxDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        this.maxDistance = maxDistance;
        // Claims movement and looking, so goals needing either cannot run alongside.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private LivingEntity resolveOwner() {
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(mob);
        // The mob itself, dead owners and spectators do not count as owners.
        if (owner == null || owner == mob || !owner.isAlive() || owner.isSpectator()) return null;
        return owner;
    }

    @Override
    public boolean canUse() {
        // Any target or a behaviour block takes priority over following.
        if (mob.getTarget() != null || SentientAiBehaviorHelper.blocksOwnerFollow(mob)) return false;
        LivingEntity owner = resolveOwner();
        if (owner == null) return false;
        // Squared distances avoid a square root. Example: stopDistance 4 means the goal only
        // starts beyond 4 blocks.
        if (mob.distanceToSqr(owner) <= stopDistance * stopDistance) return false;
        this.owner = owner;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps the owner found in canUse() and does not resolve it again while running.
        return owner != null
                && owner.isAlive()
                && mob.getTarget() == null
                && !SentientAiBehaviorHelper.blocksOwnerFollow(mob)
                && mob.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    @Override
    public void start() {
        recalcCooldown = 0;
        syncFollowGravity();
    }

    @Override
    public void stop() {
        owner = null;
        mob.getNavigation().stop();
        // A flyer that normally lands drops its flight mode once it stops following.
        if (mob instanceof AbstractTrFlyingSentientBossEntity flyer && !flyer.keepAirborneByDefault()) {
            flyer.setFlightMode(false);
        }
    }

    @Override
    public void tick() {
        if (owner == null) return;
        syncFollowGravity();
        // Facing the owner is updated every tick; only pathing waits on the cooldown.
        mob.getLookControl().setLookAt(owner, 10.0F, mob.getMaxHeadXRot());
        if (--recalcCooldown > 0) return;
        recalcCooldown = adjustedTickDelay(10);
        double distSq = mob.distanceToSqr(owner);
        // Example: with maxDistance 24 an owner 30 blocks away triggers a teleport onto the
        // owner's position; at 20 blocks the mob paths instead.
        if (distSq > maxDistance * maxDistance) {
            mob.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            // Clears any old path so the mob does not walk back toward a stale destination.
            mob.getNavigation().stop();
        } else {
            mob.getNavigation().moveTo(owner, speedModifier);
        }
    }

    private void syncFollowGravity() {
        if (mob instanceof AbstractTrFlyingSentientBossEntity flyer) {
            // Flies while following if it always stays airborne or if reaching the owner calls for
            // flight.
            flyer.setFlightMode(flyer.keepAirborneByDefault() || flyer.shouldUseFlightForOwner());
        }
    }
}
