// Stand-in for SmartBrainLib's SmartBrain: holds an owner's sensors and behaviour groups and runs them each brain tick.
package net.tslat.smartbrainlib.api.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.util.BrainUtils;

public class SmartBrain<E extends LivingEntity & SmartBrainOwner<E>> {
    /**
     * This stub keeps brains in a weak map keyed by entity, while in SmartBrainLib the SmartBrain
     * is itself the entity's Brain.
     */
    private static final Map<LivingEntity, SmartBrain<?>> BRAINS = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<ExtendedSensor<? super E>> sensors = new ArrayList<>();
    private final List<BrainActivityGroup<? super E>> groups = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SmartBrain(E owner) {
        for (ExtendedSensor<? extends E> s : owner.getSensors()) sensors.add((ExtendedSensor<? super E>) (ExtendedSensor<?>) s);
        groups.add((BrainActivityGroup<? super E>) (BrainActivityGroup<?>) owner.getCoreTasks());
        groups.add((BrainActivityGroup<? super E>) (BrainActivityGroup<?>) owner.getIdleTasks());
        groups.add((BrainActivityGroup<? super E>) (BrainActivityGroup<?>) owner.getFightTasks());
    }

    @SuppressWarnings("unchecked")
    public static <E extends LivingEntity & SmartBrainOwner<E>> SmartBrain<E> of(E owner) {
        return (SmartBrain<E>) BRAINS.computeIfAbsent(owner, o -> new SmartBrain<>(owner));
    }

    public List<ExtendedSensor<? super E>> getSensors() { return sensors; }

    /** Sensors tick; core tasks always run; fight tasks run while there is an attack target, idle tasks otherwise. */
    @SuppressWarnings("unchecked")
    public void tick(E owner) {
        for (ExtendedSensor<? super E> s : sensors) ((ExtendedSensor<E>) s).tick(owner);
        // This stub picks fight or idle from the attack target alone, without the Brain's activity
        // and memory rules that SmartBrainLib uses.
        boolean fighting = BrainUtils.getTargetOfEntity(owner) != null;
        for (BrainActivityGroup<? super E> group : groups) {
            boolean active = switch (group.getActivity()) {
                case CORE -> true;
                case FIGHT -> fighting;
                case IDLE -> !fighting;
            };
            for (ExtendedBehaviour<?> b : group.getBehaviours()) {
                ExtendedBehaviour<E> behaviour = (ExtendedBehaviour<E>) b;
                if (!active) behaviour.doStop(owner);
                else if (behaviour.isRunning()) behaviour.tickOrStop(owner);
                else behaviour.tryStart(owner);
            }
        }
    }
}
