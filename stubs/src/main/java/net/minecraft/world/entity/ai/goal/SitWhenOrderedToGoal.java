// Stand-in for Minecraft's SitWhenOrderedToGoal: keeps a tamed animal sitting when told to.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal mob;
    public SitWhenOrderedToGoal(TamableAnimal mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    @Override public boolean canContinueToUse() { return mob.isOrderedToSit(); }
    @Override public boolean canUse() {
        if (!mob.isTame() || mob.isInWaterOrBubble() || !mob.onGround()) return false;
        LivingEntity o = mob.getOwner();
        return o == null || (!(mob.distanceToSqr(o) < 144) || o.getLastHurtByMob() == null) && mob.isOrderedToSit();
    }
    @Override public void start() { mob.getNavigation().stop(); mob.setInSittingPose(true); }
    @Override public void stop() { mob.setInSittingPose(false); }
}
