// Stand-in for Vampirism's VampireSkills: the vampire skills this mod checks.
package de.teamlapen.vampirism.entity.player.vampire.skills;

import de.teamlapen.vampirism.api.entity.player.skills.ISkill;
import java.util.function.Supplier;

public final class VampireSkills {
    private static final ISkill<?> STATS = ISkill.create(), COLLECT = ISkill.create();
    public static final Supplier<ISkill<?>> MINION_STATS_INCREASE = () -> STATS;
    public static final Supplier<ISkill<?>> MINION_COLLECT = () -> COLLECT;

    private VampireSkills() {}
}
