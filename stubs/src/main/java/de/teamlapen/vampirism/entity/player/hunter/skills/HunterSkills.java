// Stand-in for Vampirism's HunterSkills: the hunter skills this mod checks.
package de.teamlapen.vampirism.entity.player.hunter.skills;

import de.teamlapen.vampirism.api.entity.player.skills.ISkill;
import java.util.function.Supplier;

public final class HunterSkills {
    private static final ISkill<?> STATS = ISkill.create(), COLLECT = ISkill.create();
    public static final Supplier<ISkill<?>> MINION_STATS_INCREASE = () -> STATS;
    public static final Supplier<ISkill<?>> MINION_COLLECT = () -> COLLECT;

    private HunterSkills() {}
}
