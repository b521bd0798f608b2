// Stand-in for SmartBrainLib's ExtendedBehaviour: a brain task with a start condition and a run time; subclasses act in start/tick/stop.
package net.tslat.smartbrainlib.api.core.behaviour;

import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

public abstract class ExtendedBehaviour<E extends LivingEntity> {
    private Predicate<E> startCondition = e -> true;
    private Function<E, Integer> runtime = e -> 1;
    private boolean running;
    private int ticksLeft;

    public ExtendedBehaviour<E> startCondition(Predicate<E> condition) { this.startCondition = condition; return this; }
    public ExtendedBehaviour<E> runFor(Function<E, Integer> runtime) { this.runtime = runtime; return this; }

    public boolean isRunning() { return running; }

    /** Starts the behaviour when it is idle and both its own and the given start conditions hold. */
    public boolean tryStart(E entity) {
        if (running || !startCondition.test(entity) || !checkExtraStartConditions(entity)) return false;
        running = true;
        ticksLeft = Math.max(1, runtime.apply(entity));
        start(entity);
        return true;
    }

    /** One tick of a running behaviour; it stops when its time is up or it no longer wants to run. */
    public void tickOrStop(E entity) {
        if (!running) return;
        if (--ticksLeft <= 0 || !shouldKeepRunning(entity)) {
            running = false;
            stop(entity);
        } else {
            tick(entity);
        }
    }

    public void doStop(E entity) {
        if (!running) return;
        running = false;
        stop(entity);
    }

    protected boolean checkExtraStartConditions(E entity) { return true; }
    protected boolean shouldKeepRunning(E entity) { return true; }
    protected void start(E entity) {}
    protected void tick(E entity) {}
    protected void stop(E entity) {}
}
