// Stand-in for SmartBrainLib's SmartBrainOwner: an entity whose brain is built from its sensors and task groups.
package net.tslat.smartbrainlib.api;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.SmartBrain;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

public interface SmartBrainOwner<T extends LivingEntity & SmartBrainOwner<T>> {
    List<? extends ExtendedSensor<? extends T>> getSensors();

    default BrainActivityGroup<? extends T> getCoreTasks() { return BrainActivityGroup.empty(); }
    default BrainActivityGroup<? extends T> getIdleTasks() { return BrainActivityGroup.empty(); }
    default BrainActivityGroup<? extends T> getFightTasks() { return BrainActivityGroup.empty(); }

    /**
     * This stub ticks its own SmartBrain, kept per entity, while SmartBrainLib ticks the entity's
     * Brain.
     */
    default void tickBrain(T entity) { SmartBrain.of(entity).tick(entity); }
}
