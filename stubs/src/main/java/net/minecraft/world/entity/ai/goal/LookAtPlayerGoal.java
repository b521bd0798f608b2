// Stand-in for Minecraft's LookAtPlayerGoal: makes a mob look at a nearby entity of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected Entity lookAt;
    protected final float lookDistance, probability;
    protected final Class<? extends LivingEntity> lookAtType;
    private int lookTime;
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this(mob, type, distance, 0.02f); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) { this.mob = mob; lookAtType = type; lookDistance = distance; this.probability = probability; setFlags(EnumSet.of(Flag.LOOK)); }
    @Override public boolean canUse() {
        if (mob.getRandom().nextFloat() >= probability) return false;
        // With no target, this stub takes the nearest live entity of the kind in the box;
        // Minecraft's goal also applies a range check and skips entities riding with the mob.
        if (mob.getTarget() != null) lookAt = mob.getTarget();
        else lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3, lookDistance), e -> e != mob && e.isAlive())
                .stream().min(java.util.Comparator.comparingDouble((LivingEntity e) -> mob.distanceToSqr(e))).orElse(null);
        return lookAt != null;
    }
    @Override public boolean canContinueToUse() { return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0; }
    @Override public void start() { lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40)); }
    @Override public void stop() { lookAt = null; }
    @Override public void tick() { if (lookAt.isAlive()) { mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ()); lookTime--; } }
}
