// Stand-in for Vampirism's MinionTasks: the built-in task this mod gives minions.
package de.teamlapen.vampirism.entity.minion.management;

import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import java.util.function.Supplier;

public final class MinionTasks {
    private static final IMinionTask<Object, MinionData> STAY_TASK = new IMinionTask<>() {};
    public static final Supplier<IMinionTask<Object, MinionData>> STAY = () -> STAY_TASK;

    private MinionTasks() {}
}
