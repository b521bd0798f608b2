// Stand-in for Minecraft's NearestAttackableTargetGoal: targets the nearest entity of a kind.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, type, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, boolean mustReach) { this(mob, type, 10, mustSee, mustReach, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach); targetType = type; randomInterval = reducedTickDelay(interval); setFlags(EnumSet.of(Flag.TARGET));
        targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
    }
    @Override public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }
    protected AABB getTargetSearchArea(double d) { return mob.getBoundingBox().inflate(d, 4, d); }
    protected void findTarget() {
        TargetingConditions c = targetConditions.copy().range(getFollowDistance());
        if (!mustSee) c.ignoreLineOfSight();
        // Measures from the mob's feet, where Minecraft's nearest-entity search measures from its
        // eye height.
        target = mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> c.test(mob, e))
                .stream().min(java.util.Comparator.comparingDouble((LivingEntity e) -> mob.distanceToSqr(e))).orElse(null);
    }
    @Override public void start() { mob.setTarget(target); super.start(); }
    public void setTarget(LivingEntity t) { target = t; }
}
