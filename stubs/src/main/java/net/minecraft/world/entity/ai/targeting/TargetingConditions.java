// Stand-in for Minecraft's TargetingConditions: range, sight and filter tests for picking targets.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1;
    private boolean checkLineOfSight = true, testInvisible = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { isCombat = combat; }
    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public TargetingConditions copy() { TargetingConditions t = new TargetingConditions(isCombat); t.range = range; t.checkLineOfSight = checkLineOfSight; t.testInvisible = testInvisible; t.selector = selector; return t; }
    public TargetingConditions range(double r) { range = r; return this; }
    public TargetingConditions ignoreLineOfSight() { checkLineOfSight = false; return this; }
    public TargetingConditions ignoreInvisibilityTesting() { testInvisible = false; return this; }
    public TargetingConditions selector(Predicate<LivingEntity> p) { selector = p; return this; }
    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return !isCombat || target.canBeSeenAsEnemy() && !target.level().getDifficulty().equals(net.minecraft.world.Difficulty.PEACEFUL);
        if (isCombat && (!attacker.canAttack(target) || !attacker.canAttackType(target.getType()) || attacker.isAlliedTo(target))) return false;
        // Minecraft scales range by getVisibilityPercent, which also weighs armor, sneaking and
        // worn heads; here an invisible target only cuts it to 0.7, e.g. range 16 becomes 11.2.
        if (range > 0) { double r = Math.max(range * (testInvisible && target.isInvisible() ? 0.7 : 1.0), 2.0); if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > r * r) return false; }
        return !checkLineOfSight || !(attacker instanceof Mob m) || m.getSensing().hasLineOfSight(target);
    }
}
