// Stand-in for Vampirism's CollectResourcesTask: a minion task that yields weighted items after a cooldown, gated by a skill.
package de.teamlapen.vampirism.entity.minion.management;

import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import de.teamlapen.vampirism.api.entity.player.skills.ISkill;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.item.ItemStack;

public class CollectResourcesTask<Q extends MinionData> implements IMinionTask<Object, Q> {
    private final IPlayableFaction<?> faction;
    private final Function<Q, Integer> coolDownSupplier;

    /**
     * Resources and required skill are ignored here, so nothing is collected or skill-checked,
     * unlike in Vampirism.
     */
    public CollectResourcesTask(IPlayableFaction<?> faction, Function<Q, Integer> coolDownSupplier, List<WeightedEntry.Wrapper<ItemStack>> resources, Supplier<? extends ISkill<?>> requiredSkill) {
        this.faction = faction; this.coolDownSupplier = coolDownSupplier;
    }

    public IPlayableFaction<?> getFaction() { return faction; }
    public int getCoolDown(Q data) { return coolDownSupplier.apply(data); }
}
