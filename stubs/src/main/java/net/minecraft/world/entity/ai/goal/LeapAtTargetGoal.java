// Stand-in for Minecraft's LeapAtTargetGoal: makes a mob leap at its target.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LeapAtTargetGoal extends Goal {
    private final Mob mob;
    private LivingEntity target;
    private final float yd;
    public LeapAtTargetGoal(Mob mob, float yd) { this.mob = mob; this.yd = yd; setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE)); }
    /**
     * A mob carrying a rider may still leap here, unlike the game, which rules that case out.
     */
    @Override public boolean canUse() {
        target = mob.getTarget();
        if (target == null || !mob.onGround()) return false;
        double d = mob.distanceToSqr(target);
        return d >= 4 && d <= 16 && mob.getRandom().nextInt(reducedTickDelay(5)) == 0;
    }
    @Override public boolean canContinueToUse() { return !mob.onGround(); }
    @Override public void start() {
        Vec3 v = mob.getDeltaMovement(), d = new Vec3(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
        if (d.lengthSqr() > 1.0E-7) d = d.normalize().scale(0.4).add(v.scale(0.2));
        mob.setDeltaMovement(d.x, yd, d.z);
    }
}
