// Stand-in for Minecraft's HurtByTargetGoal: targets whoever last hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.forCombat().ignoreLineOfSight().ignoreInvisibilityTesting();
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert;
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnore) { super(mob, true); toIgnoreDamage = toIgnore; setFlags(EnumSet.of(Flag.TARGET)); }
    @Override public boolean canUse() {
        int ts = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        // Minecraft also refuses a player attacker when the universalAnger game rule is on.
        if (ts == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker, HURT_BY_TARGETING);
    }
    @Override public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }
    protected void alertOthers() {
        double d = getFollowDistance();
        // Minecraft also skips mobs tamed by another owner or of classes set to ignore.
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(d, 10, d), e -> e != mob && e.getTarget() == null && !e.isAlliedTo(mob.getLastHurtByMob())))
            alertOther(other, mob.getLastHurtByMob());
    }
    protected void alertOther(Mob other, LivingEntity target) { other.setTarget(target); }
}
