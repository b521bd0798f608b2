// Stand-in for Minecraft's FollowOwnerGoal: makes a tamed animal follow its owner.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private LivingEntity owner;
    private final double speedModifier;
    private final float stopDistance, startDistance;
    private int timeToRecalcPath;
    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance) { this.tamable = tamable; speedModifier = speed; this.startDistance = startDistance; this.stopDistance = stopDistance; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean canUse() {
        LivingEntity o = tamable.getOwner();
        if (o == null || o.isSpectator() || tamable.unableToMoveToOwner() || tamable.distanceToSqr(o) < startDistance * startDistance) return false;
        owner = o; return true;
    }
    @Override public boolean canContinueToUse() { return !tamable.getNavigation().isDone() && !tamable.unableToMoveToOwner() && tamable.distanceToSqr(owner) > stopDistance * stopDistance; }
    @Override public void start() { timeToRecalcPath = 0; }
    @Override public void stop() { owner = null; tamable.getNavigation().stop(); }
    @Override public void tick() {
        tamable.getLookControl().setLookAt(owner, 10f, tamable.getMaxHeadXRot());
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            // The pet lands on the owner's exact spot, unlike the game, which tries safe blocks
            // nearby and may not move it at all.
            if (tamable.distanceToSqr(owner) >= 144) tamable.moveTo(owner.getX(), owner.getY(), owner.getZ(), tamable.getYRot(), tamable.getXRot());
            else tamable.getNavigation().moveTo(owner, speedModifier);
        }
    }
}
