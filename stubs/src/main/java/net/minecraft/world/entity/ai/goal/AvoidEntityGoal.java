// Stand-in for Minecraft's AvoidEntityGoal: makes a mob flee from nearby entities of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected T toAvoid;
    protected final float maxDist;
    protected final Class<T> avoidClass;
    private final double walkSpeedModifier, sprintSpeedModifier;
    private final Predicate<LivingEntity> avoidPredicate;
    public AvoidEntityGoal(PathfinderMob mob, Class<T> cls, float maxDist, double walk, double sprint) { this(mob, cls, e -> true, maxDist, walk, sprint, e -> true); }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> cls, Predicate<LivingEntity> avoid, float maxDist, double walk, double sprint, Predicate<LivingEntity> selector) {
        this.mob = mob; avoidClass = cls; avoidPredicate = avoid.and(selector); this.maxDist = maxDist; walkSpeedModifier = walk; sprintSpeedModifier = sprint; setFlags(EnumSet.of(Flag.MOVE));
    }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> cls, float maxDist, double walk, double sprint, Predicate<LivingEntity> selector) { this(mob, cls, e -> true, maxDist, walk, sprint, selector); }
    @Override public boolean canUse() {
        // Any match in the box counts, with no line-of-sight test, unlike the game's
        // nearest-entity search with targeting conditions.
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3, maxDist), e -> e != mob && avoidPredicate.test(e))
                .stream().min(java.util.Comparator.comparingDouble((LivingEntity e) -> mob.distanceToSqr(e))).orElse(null);
        if (toAvoid == null) return false;
        Vec3 p = DefaultRandomPos.getPosAway(mob, 16, 7, toAvoid.position());
        // Navigation starts here in canUse, unlike the game, which only builds a path here and
        // starts moving in start.
        return p != null && toAvoid.distanceToSqr(p.x, p.y, p.z) >= toAvoid.distanceToSqr(mob) && mob.getNavigation().moveTo(p.x, p.y, p.z, walkSpeedModifier);
    }
    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
    @Override public void stop() { toAvoid = null; }
    @Override public void tick() { mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49 ? sprintSpeedModifier : walkSpeedModifier); }
}
