// Stand-in for Minecraft's TargetGoal: a goal that picks and keeps a mob's attack target.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    private final boolean mustReach;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;
    private int unseenTicks;
    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.mob = mob; this.mustSee = mustSee; this.mustReach = mustReach; }
    @Override public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null) t = targetMob;
        if (t == null || !mob.canAttack(t) || mob.isAlliedTo(t)) return false;
        double d = getFollowDistance();
        if (mob.distanceToSqr(t) > d * d) return false;
        if (mustSee) { if (mob.getSensing().hasLineOfSight(t)) unseenTicks = 0; else if (++unseenTicks > reducedTickDelay(unseenMemoryTicks)) return false; }
        mob.setTarget(t);
        return true;
    }
    /**
     * Minecraft has no 16 fallback and throws when the mob lacks FOLLOW_RANGE.
     */
    protected double getFollowDistance() { return mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeValue(Attributes.FOLLOW_RANGE) : 16; }
    @Override public void start() { unseenTicks = 0; }
    @Override public void stop() { mob.setTarget(null); targetMob = null; }
    protected boolean canAttack(LivingEntity t, TargetingConditions c) {
        // mustReach is ignored; Minecraft then also rejects targets it cannot path to.
        if (t == null || !c.test(mob, t) || !mob.isWithinRestriction(t.blockPosition())) return false;
        return true;
    }
}
