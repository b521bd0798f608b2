// Stand-in for Minecraft's MeleeAttackGoal: walks a mob to its target and hits it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) { this.mob = mob; speedModifier = speed; followingTargetEvenIfNotSeen = followEvenIfNotSeen; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /**
     * There is no path check or call throttle, unlike the game, which starts only if a path exists
     * or the target is in reach.
     */
    @Override public boolean canUse() { LivingEntity t = mob.getTarget(); return t != null && t.isAlive(); }
    @Override public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) return false;
        if (!followingTargetEvenIfNotSeen) return !mob.getNavigation().isDone();
        return !(t instanceof net.minecraft.world.entity.player.Player p) || !p.isSpectator() && !p.isCreative();
    }
    @Override public void start() { mob.getNavigation().moveTo(mob.getTarget(), speedModifier); mob.setAggressive(true); ticksUntilNextAttack = 0; }
    @Override public void stop() { mob.setAggressive(false); mob.getNavigation().stop(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30f, 30f);
        // The path is renewed only once the old one ends, unlike the game, which recomputes it on
        // a timer as the target moves.
        if (mob.getNavigation().isDone()) mob.getNavigation().moveTo(t, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(t);
    }
    protected void checkAndPerformAttack(LivingEntity t) {
        if (canPerformAttack(t)) { resetAttackCooldown(); mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND); mob.doHurtTarget(t); }
    }
    protected void resetAttackCooldown() { ticksUntilNextAttack = adjustedTickDelay(20); }
    protected boolean isTimeToAttack() { return ticksUntilNextAttack <= 0; }
    protected boolean canPerformAttack(LivingEntity t) { return isTimeToAttack() && mob.isWithinMeleeAttackRange(t) && mob.getSensing().hasLineOfSight(t); }
    protected int getTicksUntilNextAttack() { return ticksUntilNextAttack; }
}
