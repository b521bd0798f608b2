// Stand-in for SmartBrainLib's BrainActivityGroup: the behaviours of one activity (core, idle or fight).
package net.tslat.smartbrainlib.api.core;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class BrainActivityGroup<T extends LivingEntity> {
    /**
     * This stub has only three activities of its own, while SmartBrainLib uses Minecraft's
     * Activity type.
     */
    public enum Activity { CORE, IDLE, FIGHT }

    private final Activity activity;
    private final List<ExtendedBehaviour<? super T>> behaviours;

    public BrainActivityGroup(Activity activity, List<ExtendedBehaviour<? super T>> behaviours) { this.activity = activity; this.behaviours = behaviours; }

    public Activity getActivity() { return activity; }
    public List<ExtendedBehaviour<? super T>> getBehaviours() { return behaviours; }

    public static <T extends LivingEntity> BrainActivityGroup<T> empty() { return new BrainActivityGroup<>(Activity.IDLE, List.of()); }

    /**
     * This stub keeps only the behaviour list, with no priorities or memory requirements per group
     * as SmartBrainLib has.
     */
    @SafeVarargs public static <T extends LivingEntity> BrainActivityGroup<T> coreTasks(ExtendedBehaviour<? super T>... b) { return new BrainActivityGroup<T>(Activity.CORE, List.<ExtendedBehaviour<? super T>>of(b)); }
    @SafeVarargs public static <T extends LivingEntity> BrainActivityGroup<T> idleTasks(ExtendedBehaviour<? super T>... b) { return new BrainActivityGroup<T>(Activity.IDLE, List.<ExtendedBehaviour<? super T>>of(b)); }
    @SafeVarargs public static <T extends LivingEntity> BrainActivityGroup<T> fightTasks(ExtendedBehaviour<? super T>... b) { return new BrainActivityGroup<T>(Activity.FIGHT, List.<ExtendedBehaviour<? super T>>of(b)); }
}
