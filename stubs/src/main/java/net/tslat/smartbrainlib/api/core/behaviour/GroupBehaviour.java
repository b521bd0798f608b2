// Stand-in for SmartBrainLib's GroupBehaviour: a behaviour that runs one of its children.
package net.tslat.smartbrainlib.api.core.behaviour;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public abstract class GroupBehaviour<E extends LivingEntity> extends ExtendedBehaviour<E> {
    protected final List<ExtendedBehaviour<? super E>> behaviours;
    protected ExtendedBehaviour<? super E> running;

    @SafeVarargs
    protected GroupBehaviour(ExtendedBehaviour<? super E>... behaviours) { this.behaviours = List.of(behaviours); }

    public List<ExtendedBehaviour<? super E>> getBehaviours() { return behaviours; }

    protected abstract ExtendedBehaviour<? super E> pickBehaviour(E entity);

    @Override protected boolean checkExtraStartConditions(E entity) { return (running = pickBehaviour(entity)) != null; }
    @Override protected boolean shouldKeepRunning(E entity) { return running != null && running.isRunning(); }
    @SuppressWarnings("unchecked") @Override protected void tick(E entity) { if (running != null) ((ExtendedBehaviour<E>) running).tickOrStop(entity); }
    @SuppressWarnings("unchecked") @Override protected void stop(E entity) { if (running != null) ((ExtendedBehaviour<E>) running).doStop(entity); running = null; }
}
