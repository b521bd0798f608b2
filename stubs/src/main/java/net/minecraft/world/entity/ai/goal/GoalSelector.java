// Stand-in for Minecraft's GoalSelector: holds a mob's goals and runs them by priority and flags.
package net.minecraft.world.entity.ai.goal;

import java.util.*;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private int tickCount;

    public GoalSelector() {}
    /**
     * The profiler supplier is ignored here, unlike the game, which uses it for profiling.
     */
    public GoalSelector(java.util.function.Supplier<?> profiler) {}
    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void tick() {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
                w.getFlags().forEach(f -> lockedFlags.remove(f, w));
            }
        }
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() || !canReplaceAll(w) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) { WrappedGoal old = lockedFlags.get(f); if (old != null) old.stop(); lockedFlags.put(f, w); }
            w.start();
        }
        tickRunningGoals(true);
        tickCount++;
    }
    private boolean canReplaceAll(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) { WrappedGoal old = lockedFlags.get(f); if (old != null && old.isRunning() && !old.canBeReplacedBy(w)) return false; }
        return true;
    }
    public void tickRunningGoals(boolean all) {
        for (WrappedGoal w : List.copyOf(availableGoals)) if (w.isRunning() && (all || w.requiresUpdateEveryTick())) w.tick();
    }
}
